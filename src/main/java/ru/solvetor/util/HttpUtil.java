package ru.solvetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.solvetor.Constants;

/**
 * Builds the site's API URLs and reads them.
 */
public class HttpUtil {
    /**
     * The site's address, Constants.SITE_URL unless this setting names another one.
     */
    public static final String KEY_SITE_URL = "site_url";

    /**
     * The site URL, the path, then the given params with the API key, the chosen currency and the
     * excluded shops, all URL-encoded.
     */
    public static String buildUrl(Context context, String path, Map<String, String> params) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Map<String, String> query = new LinkedHashMap<>(params);
        query.put("api_key", Constants.API_KEY);
        query.put("currency", preferences.getString("currency", "USD"));
        query.put("exclude_shops", preferences.getString("exclude_shops", ""));

        return preferences.getString(KEY_SITE_URL, Constants.SITE_URL) + path + "?" + urlEncodeUTF8(query);
    }

    /**
     * A GET of the url. A network failure or an HTTP error status throws.
     */
    public static InputStream retrieveStream(String url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setRequestMethod("GET");

        int status = urlConnection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            urlConnection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }

        return urlConnection.getInputStream();
    }

    /**
     * Gives a=1&b=2, each name and value URL-encoded as UTF-8. A null value is sent empty.
     */
    public static String urlEncodeUTF8(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncodeUTF8(entry.getKey())).append('=').append(urlEncodeUTF8(entry.getValue()));
        }
        return sb.toString();
    }

    private static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
