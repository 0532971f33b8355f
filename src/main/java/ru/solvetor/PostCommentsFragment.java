/*
 * Shows the comments for a post in a WebView. newInstance puts the post url and title into the
 * fragment's arguments, and onCreate copies them into static fields. onCreateView passes them as
 * query parameters of a page on the app's server, with the address built by HttpUtil.buildUrl, and
 * loads that page with JavaScript enabled.
 */
package ru.solvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import ru.solvetor.util.HttpUtil;

public class PostCommentsFragment extends Fragment {

    /**
     * Static, so these hold the values from the most recent onCreate of any instance of this
     * fragment, and every instance shares them.
     */
    private static String postUrl;
    private static String postTitle;

    private static final String ARGUMENT_POST_URL = "post_url";
    private static final String ARGUMENT_POST_TITLE = "post_title";

    static PostCommentsFragment newInstance(String postUrl, String postTitle) {
        PostCommentsFragment fragment = new PostCommentsFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_POST_URL, postUrl);
        args.putString(ARGUMENT_POST_TITLE, postTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postUrl = getArguments().getString(ARGUMENT_POST_URL);
        postTitle = getArguments().getString(ARGUMENT_POST_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_comments, null);

        WebView webView = (WebView) view.findViewById(R.id.comments);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.requestFocusFromTouch();
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // These three entries become the query parameters of the request. A null url or title from
        // the activity's intent is passed in unchanged.
        Map<String, String> params = new HashMap<>();
        params.put("shortname", "YOUR_DISQUS_SHORTNAME");
        params.put("url", postUrl);
        params.put("title", postTitle);

        String url = HttpUtil.buildUrl(getActivity(), "/api/disqus.php", params);

        webView.loadUrl(url);

        return view;
    }
}
