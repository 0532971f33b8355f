/*
 * Fetches one blog post by id and shows its title and HTML body. newInstance stores the id in the
 * arguments, and onCreate copies it into a static field. onCreateView inflates the layout and
 * starts a PostTask with that id. The task builds the request url and parses the JSON reply with
 * Gson on a background thread. Back on the main thread it puts the title in a TextView and the
 * body, wrapped in a small HTML page, in a WebView.
 */
package ru.solvetor;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ru.solvetor.model.Post;
import ru.solvetor.model.PostResponse;
import ru.solvetor.util.HttpUtil;

public class PostContentFragment extends Fragment {

    /**
     * Kept so that onPostExecute, which runs later, can find the title and content views.
     */
    private View view;
    private static int postId;

    private static final String ARGUMENT_POST_ID = "post_id";

    static PostContentFragment newInstance(int postId) {
        PostContentFragment fragment = new PostContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_POST_ID, postId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postId = getArguments().getInt(ARGUMENT_POST_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_post_content, null);

        // A task is started on every view creation, so the post is fetched again each time the
        // view is recreated.
        new PostTask(postId).execute();

        return view;
    }

    private class PostTask extends AsyncTask<String, Integer, PostResponse> {

        private final int postId;

        public PostTask(int postId) {
            this.postId = postId;
        }

        @Override
        protected PostResponse doInBackground(String... params) {
            // Skipped once the fragment is detached, because buildUrl needs the activity and
            // getActivity() returns null then.
            if (!isAdded()){
                return null;
            }

            Map<String, String> getData = new HashMap<>();
            getData.put("post_id", String.valueOf(postId));

            String apiUrl = HttpUtil.buildUrl(getActivity(), "/blog/api/get_post/", getData);
            // Date fields in the reply are parsed with this pattern: year first, then 24-hour
            // time.
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            PostResponse response;

            try (InputStream instr = retrieveStream(apiUrl);
                 Reader reader = new InputStreamReader(instr)) {
                // Any network, timeout or JSON failure becomes null. onPostExecute then shows the
                // no-response text in the title.
                response = gson.fromJson(reader, PostResponse.class);
            } catch(Exception e) {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(PostResponse response) {
            super.onPostExecute(response);

            // The fragment can be detached while the request runs, and its views must not be
            // touched after that.
            if (!isAdded()){
                return;
            }

            if (response == null) {
                ((TextView) view.findViewById(R.id.title)).setText(R.string.error_no_response);
                return;
            }

            Post post = response.getPost();

            // A reply that parses but holds no post leaves the views as inflated, with no error
            // text shown.
            if (post == null) {
                return;
            }

            // set title
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(Html.fromHtml(post.getTitle()));

            // set content
            String html = "<html>" +
                            "<meta http-equiv=\"content-type\" " +
                                "content=\"application/xhtml+xml; charset=utf-8\" />" +
                            "<body>" +
                                post.getContent() +
                            "</body>" +
                          "</html>"
            ;
            // The body is wrapped in a full page whose meta tag declares UTF-8, which matches the
            // encoding passed to loadDataWithBaseURL.
            WebView content = (WebView)view.findViewById(R.id.content);
            content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // With a null base URL, relative links and images in the body resolve against
            // about:blank.
            content.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            content.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Opens a GET request with a 15-second connect timeout and a 10-second read timeout.
         * getInputStream throws an IOException on a failed connection or an HTTP error status, and
         * doInBackground turns that into null.
         */
        protected InputStream retrieveStream(String url) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            return urlConnection.getInputStream();
        }
    }
}
