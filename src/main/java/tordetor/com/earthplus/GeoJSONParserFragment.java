/*
 * Retained fragment that downloads an event feed from the URL in its arguments, turns each event
 * into a LayerData entry in layerList, and tells the host through ParserCallback when the download
 * is done. onAttach stores the host as the callback. onCreate starts the background FeedParser
 * only when both an argument bundle and a callback exist, and the task's onPostExecute sets
 * loadedData and calls onTaskCompleted. Because the instance is retained, layerList and loadedData
 * survive configuration changes while the task runs.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoJSONParserFragment extends Fragment {

    /**
     * Filled by the background task; entries added before a failure stay in place, and nothing
     * here clears the list.
     */
    public final ArrayList<LayerData> layerList;
    /**
     * False from task start until the task finishes with the fragment still attached and a
     * callback set, then true.
     */
    public boolean loadedData;

    /**
     * Null when the host does not implement ParserCallback or after detach, which blocks both the
     * task start in onCreate and the completion call.
     */
    private ParserCallback mCallback;

    interface ParserCallback {
        void onTaskCompleted();
    }

    public GeoJSONParserFragment() {
        layerList = new ArrayList<>();
    }

    /**
     * Stores the URL under the URL key; onCreate starts a download only when this bundle is
     * present.
     */
    public static GeoJSONParserFragment newInstance(String url) {
        final GeoJSONParserFragment f = new GeoJSONParserFragment();

        final Bundle args = new Bundle();
        args.putString("URL", url);
        f.setArguments(args);

        return f;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ParserCallback) {
            mCallback = (ParserCallback) context;
        } else {
            mCallback = null;
        }
    }

    // onAttach(Context) not called on pre API 23
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // On older platforms only this overload runs, so the host is cast here; on M and later the
        // Context overload has already set the callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback = (ParserCallback) a;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, its list and its running task across configuration
        // changes, and onCreate is not repeated for them, so the download starts once.
        setRetainInstance(true);

        // Create and execute the background task when arguments and a callback are present
        Bundle args = getArguments();
        if (args != null && mCallback != null) {
            loadedData = false;
            FeedParser feedParser = new FeedParser(this);
            feedParser.execute(args.getString("URL"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback makes a task that finishes while detached skip the notification,
        // leaving loadedData false.
        mCallback = null;
    }

    private static class FeedParser extends AsyncTask<String, Void, Void> {
        /**
         * Weak so the task does not hold the fragment; if the fragment is gone, events are still
         * parsed but not stored.
         */
        private final WeakReference<GeoJSONParserFragment> fragmentReference;

        public FeedParser(GeoJSONParserFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(String... urls) {
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read timeouts of 5 and 10 seconds bound how long the first request
                // can hang.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                // Follow a single redirect
                int responseCode = connection.getResponseCode();
                // Only 301, 302 and 303 trigger a manual reconnect to the Location header value.
                // Other non-OK codes go straight to reading, which throws for error responses and
                // leaves the list empty.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        String newUrl = connection.getHeaderField("Location");

                        connection.disconnect();
                        connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    }
                }

                inputStream = connection.getInputStream();

                JSONObject geoJSONObject = new JSONObject(IOUtils.toString(inputStream, "UTF-8"));
                JSONArray geoJSONArray = geoJSONObject.getJSONArray("events");
                int geoJSONLength = geoJSONArray.length();
                GeoJSONParserFragment fragment = fragmentReference.get();

                for (int i = 0; i < geoJSONLength; i++) {

                    geoJSONObject = geoJSONArray.getJSONObject(i);

                    JSONArray eventCategoriesArray = geoJSONObject.getJSONArray("categories");
                    // Empty when no category is listed; otherwise the first category's id, read as
                    // text.
                    String type = "";
                    if (eventCategoriesArray != null && eventCategoriesArray.length() > 0) {
                        JSONObject categoryObject = eventCategoriesArray.getJSONObject(0);
                        type = categoryObject.getString("id");
                    }

                    // Each event becomes one LayerData built from its title, its geometry array
                    // written back out as JSON text, the category id and a fixed source label.
                    LayerData eventModel = new LayerData(geoJSONObject.getString("title"), geoJSONObject.getJSONArray("geometry").toString(), type, "Data from NASA EONET");

                    if (fragment != null) {
                        fragment.layerList.add(eventModel);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                // The stream and the connection are released in separate tries, so a failure
                // closing one still disconnects the other.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ignore1) {
                }

                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception ignore1) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            GeoJSONParserFragment activeFragment = fragmentReference.get();
            // Completion is reported only to a fragment that is still alive, attached and has a
            // callback; otherwise loadedData stays false.
            if (activeFragment != null && activeFragment.mCallback != null && activeFragment.isAdded()) {
                activeFragment.loadedData = true;
                activeFragment.mCallback.onTaskCompleted();
            }
        }
    }
}
