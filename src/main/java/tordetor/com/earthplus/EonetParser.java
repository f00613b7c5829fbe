/*
 * Fetches open natural events from the EONET v3 events API on a background thread and turns them
 * into selectable globe objects for one layer. onPreExecute shows the loading view on the UI
 * thread. doInBackground does the request and parsing, putting Point geometries into the marker
 * list and Polygon geometries into the vector list owned by this task. onPostExecute, back on the
 * UI thread, hands each non-empty list to the GlobeController and appends the returned objects to
 * the LayerItem's maplyObjects. Every stage fetches the activity again from the weak reference and
 * skips its work when the activity is gone.
 */
package tordetor.com.earthplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.VectorInfo;
import com.mousebird.maply.VectorObject;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EonetParser extends AsyncTask<Void, Void, Void> {

    /**
     * Each callback must re-read and null-check this, because the task can outlive the activity it
     * was started from.
     */
    private final WeakReference<MainActivity> weakActivity;
    /**
     * Filled only in doInBackground and read only in onPostExecute; AsyncTask runs these in that
     * order, so the lists are complete before the UI thread reads them.
     */
    private final ArrayList<ScreenMarker> maplyMarkers;
    private final ArrayList<VectorObject> maplyVectors;
    /**
     * Receives the handles the globe controller returns; its maplyObjects list is created lazily
     * in onPostExecute.
     */
    private final LayerItem layerItem;

    public EonetParser(MainActivity activity, LayerItem item) {
        // only retain a weak reference to the activity
        weakActivity = new WeakReference<>(activity);
        layerItem = item;
        maplyMarkers = new ArrayList<>();
        maplyVectors = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        MainActivity activity = weakActivity.get();
        // get a reference to the activity if it is still there
        if (activity != null && activity.loading != null) {
            activity.loading.setVisibility(View.VISIBLE);
            activity.loading.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Do an HTTP request to get feed data from eonet api v3
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // The query asks only for open events, at most 20 per request.
            URL url = new URL("https://eonet.gsfc.nasa.gov/api/v3/events?status=open&limit=20");

            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 5 s to connect, 10 s per read. A timeout throws into
            // the catch below, which leaves both lists empty so nothing is added to the globe.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);

            // Headers
            Map<String, String> headers = new HashMap<>();
            // The API reads its status and limit filters from the query above; these headers
            // repeat them.
            headers.put("status", "open");
            headers.put("limit", "20");
            // Request properties must be set before getResponseCode below, which sends the
            // request.
            setHeaders(urlConnection, headers);

            // Handle redirect
            int status = urlConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Only 301, 302 and 303 are handled, and only one hop. HttpURLConnection already
                // follows same-protocol redirects on its own, so this branch sees the ones it
                // leaves alone, such as a change of protocol.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER) {
                    // get redirect url from "location" header field
                    String newUrl = urlConnection.getHeaderField("Location");

                    // open the new connection again
                    urlConnection.disconnect();
                    // The new connection is not contacted until getInputStream below.
                    urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                }
            }
            // For an error status getInputStream throws, ending the task through the catch with
            // nothing parsed.
            inputStream = urlConnection.getInputStream();

            // Read in the whole response
            JSONObject topObject = new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            // Get events (containing title, categories, sources and geometry)
            JSONArray events = topObject.getJSONArray("events");

            // The activity is needed only to decode the marker images, so it is checked after the
            // network work; if it is gone, nothing is parsed.
            MainActivity activity = weakActivity.get();
            if (activity == null) {
                return null;
            }

            // Parse JSONArray events, get event title, category and geometry and create appropriate Maply vectors/markers
            for (int i = 0, size = events.length(); i < size; i++) {
                JSONObject event = events.getJSONObject(i);
                // title
                String title = event.getString("title");

                // category
                JSONArray categories = event.getJSONArray("categories");
                // Only the first category's id picks the icon and size; with no categories it
                // stays empty and falls to the default cases.
                String category = "";
                if (categories != null && categories.length() > 0) {
                    JSONObject categoryObj = categories.getJSONObject(0);
                    category = categoryObj.getString("id");
                }

                // Decoded once per event and shared by all of that event's Point markers.
                Bitmap markerImage;
                switch (category) {
                    case "severeStorms":
                        markerImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.storm);
                        break;
                    case "wildfires":
                        markerImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fire);
                        break;
                    case "volcanoes":
                        markerImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.volcano);
                        break;
                    case "seaLakeIce":
                        markerImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.iceberg);
                        break;
                    case "earthquakes":
                        markerImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.target);
                        break;
                    // Any other category, including the empty one, gets the red dot.
                    default:
                        markerImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.reddot);
                }

                // URL
                String sourceURL = "";
                JSONArray sources = event.getJSONArray("sources");
                // Only the first source's url is kept; with no sources the url stays empty.
                if (sources.length() > 0) {
                    JSONObject source = sources.getJSONObject(0);
                    sourceURL = source.getString("url");
                }

                JSONArray geometries = event.getJSONArray("geometry");
                // iterate geometries
                if (geometries.length() > 0) {
                    // Each Point geometry of an event becomes its own marker, so one event can
                    // give several markers.
                    for (int j = 0, geomsize = geometries.length(); j < geomsize; j++) {
                        JSONObject jsonObject = geometries.getJSONObject(j);
                        String geometryType = jsonObject.getString("type");

                        // Create Maply ScreenMarker
                        if (geometryType.equals("Point")) {
                            JSONArray coordinates = jsonObject.getJSONArray("coordinates");
                            // make sure size is 2 (long lat), altitude is optional and not used
                            if (coordinates.length() > 1) {
                                // get longitude latitude
                                Point2d point = Point2d.FromDegrees(coordinates.getDouble(0), coordinates.getDouble(1));
                                ScreenMarker maplyMarker = new ScreenMarker();
                                maplyMarker.loc = point;
                                // create marker image
                                maplyMarker.image = markerImage;
                                maplyMarker.selectable = true;

                                // Set user attributes on screen marker save data for later use when selected
                                VectorAttributes attributes = new VectorAttributes(4);
                                attributes.objectTitle = title;
                                attributes.url = sourceURL;
                                maplyMarker.userObject = attributes;

                                // Wildfire markers are 17 by 20, sea and lake ice markers are 31
                                // by 20, and all others are a square 20 by 20.
                                switch (category) {
                                    case "wildfires":
                                        maplyMarker.size = new Point2d(17, 20);
                                        break;
                                    case "seaLakeIce":
                                        maplyMarker.size = new Point2d(31, 20);
                                        break;
                                    default:
                                        maplyMarker.size = new Point2d(20, 20);
                                }

                                maplyMarkers.add(maplyMarker);
                            }

                            // Create Maply VectorObject from geoJSON
                        } else if (geometryType.equals("Polygon")) {
                            // fromGeoJSON takes a GeoJSON string, so the single Polygon is wrapped
                            // as
                            // {"type":"FeatureCollection","features":[{"type":"Feature","properties":{"url":…,"title":…},"geometry":<polygon>}]},
                            // which keeps url and title on the feature.
                            JSONObject newGeometry = new JSONObject();
                            newGeometry.put("type", "FeatureCollection");

                            JSONObject feature = new JSONObject();
                            feature.put("type", "Feature");

                            JSONObject properties = new JSONObject();
                            properties.put("url", sourceURL);
                            properties.put("title", title);

                            feature.put("properties", properties);
                            // The event's geometry object is passed in unchanged, extra keys
                            // included.
                            feature.put("geometry", jsonObject);

                            JSONArray features = new JSONArray();
                            features.put(feature);

                            newGeometry.put("features", features);

                            VectorObject vectorObject = new VectorObject();
                            vectorObject.selectable = true;
                            // A polygon the library cannot parse is dropped without stopping the
                            // loop; geometry types other than Point and Polygon are ignored.
                            if (vectorObject.fromGeoJSON(newGeometry.toString())) {
                                maplyVectors.add(vectorObject);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignored; whatever was parsed so far is still shown
        } finally {
            // A close failure is ignored so the connection below is still disconnected.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            if (urlConnection != null) {
                // If a redirect was followed, this is the second connection; the first was
                // disconnected before it was replaced.
                urlConnection.disconnect();
            }
        }
        // Results travel through the two list fields, not through this return value.
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        MainActivity activity = weakActivity.get();
        // get a reference to the activity if it is still there
        if (activity == null || activity.isDestroyed()) return;

        GlobeFragment globeFragment = (GlobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.globefragment);
        // The globe is touched only while its fragment is attached.
        if (globeFragment != null && globeFragment.isAdded()) {
            GlobeController globeControl = globeFragment.getGlobeControl();
            if (globeControl != null) {
                // Add markers and vectors to globe
                if (!maplyMarkers.isEmpty()) {
                    MarkerInfo markerInfo = new MarkerInfo();
                    if (layerItem.maplyObjects == null) layerItem.maplyObjects = new ArrayList<>();
                    layerItem.maplyObjects.add(globeControl.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }
                if (!maplyVectors.isEmpty()) {
                    VectorInfo vectorInfo = new VectorInfo();
                    // Every polygon from this task is drawn filled in red.
                    vectorInfo.setColor(Color.RED);
                    vectorInfo.setFilled(true);
                    if (layerItem.maplyObjects == null) layerItem.maplyObjects = new ArrayList<>();
                    layerItem.maplyObjects.add(globeControl.addVectors(maplyVectors, vectorInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }
            }
        }

        // The loading view is hidden even when the fetch failed or no globe was found; the static
        // showProgressDialog flag is cleared only when the loading view exists.
        if (activity.loading != null) {
            activity.loading.setVisibility(View.GONE);
            MainActivity.showProgressDialog = false;
        }
    }

    /**
     * Add passed In headers to the http url connection.
     *
     * @param conn    http url connection
     * @param headers Name-Value pairs of headers
     */
    private static void setHeaders(HttpURLConnection conn, Map<String, String> headers) {
        // HashMap gives no fixed order, and a repeated name replaces the earlier value on the
        // connection.
        for (String headerKey : headers.keySet()) {
            conn.setRequestProperty(headerKey, headers.get(headerKey));
        }
    }
}
