/*
 * Fetches the last day of Safecast measurements on a background thread and turns them into
 * selectable screen markers for the globe, one per device. The constructor takes the shared OkHttp
 * client from EarthPlusApp, and onPreExecute shows the activity's loading page. doInBackground
 * downloads and parses the JSON into maplyMarkers, and onPostExecute passes that list to the globe
 * controller and stores the result on the given LayerItem. The activity is held only through a
 * WeakReference and is checked for null at each step, so a closed activity makes the task skip its
 * UI work.
 */
package tordetor.com.earthplus;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenMarker;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadiationParser extends AsyncTask<Void, Void, Integer> {

    /**
     * Stays null when EarthPlusApp has no instance. The request call in doInBackground then
     * throws, and the task ends with zero markers and the warning.
     */
    private OkHttpClient tlsClient;

    /**
     * A weak reference, so the running request does not keep a finished activity in memory.
     */
    private final WeakReference<MainActivity> weakActivity;
    /**
     * Filled only in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private final ArrayList<ScreenMarker> maplyMarkers;
    /**
     * Its maplyObjects list receives the object that addScreenMarkers returns.
     */
    private final LayerItem layerItem;


    public RadiationParser(MainActivity context, LayerItem layerIt) {
        weakActivity = new WeakReference<>(context);
        maplyMarkers = new ArrayList<>();
        layerItem = layerIt;
        final EarthPlusApp myApp = EarthPlusApp.getInstance();
        if (myApp == null) {
            return;
        }
        tlsClient = myApp.getOkhttpClient();
    }

    @Override
    protected void onPreExecute() {
        MainActivity context = weakActivity.get();
        if (context != null && context.loading != null) {
            context.loading.setVisibility(View.VISIBLE);
            context.loading.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            Calendar cal = Calendar.getInstance();
            // Goes one day back in the device's time zone. Only the date part is sent, with an
            // encoded 00:00, so the query starts at midnight of the previous calendar day.
            cal.add(Calendar.DATE, -1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String startdate = sdf.format(cal.getTime());
            String url = "https://api.safecast.org/measurements.json?captured_after=" + startdate + " 00%3A00";
            URL mapurl = new URL(url);
            Request request = new Request.Builder()
                    .url(mapurl)
                    .build();
            // Runs synchronously on the worker thread. A network error or a body that is not a
            // JSON array throws and ends in the catch below.
            Response response = tlsClient.newCall(request).execute();
            MainActivity context = weakActivity.get();

            if (context == null) {
                return 0;
            }

            final Resources resources = context.getResources();
            HashSet<Long> idList = new HashSet<>();
            SimpleDateFormat datetz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Capture times are UTC; the zone marker is cut off below, so the zone is set here.
            datetz.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            String json = response.body().string();
            JSONArray radarray = new JSONArray(json);

            // Walks the array from last to first. Together with the device set, this keeps, for
            // each device, the entry with the highest index.
            for (int i = radarray.length() - 1; i >= 0; --i) {
                JSONObject webItem = radarray.getJSONObject(i);
                if (webItem != null) {
                    String units = webItem.getString("unit");
                    // Entries with unit status or celcius are skipped. getString throws when unit
                    // is absent, and that ends the whole loop through the catch.
                    if (units == null || units.equals("status") || units.equals("celcius")) {
                        continue;
                    }
                    double value = webItem.getDouble("value");
                    double lon = webItem.getDouble("longitude");
                    double lat = webItem.getDouble("latitude");
                    String captdate = webItem.getString("captured_at");
                    // Cuts fractional seconds and anything after them, so a time ending in
                    // 12:34:56.789Z ends in 12:34:56 and fits the pattern.
                    int dotIndex = captdate.indexOf('.');
                    if (dotIndex > 0) {
                        captdate = captdate.substring(0, dotIndex);
                    }
                    Date captureDate = datetz.parse(captdate);
                    if (webItem.has("device_id") && !webItem.isNull("device_id")) {
                        long deviceID = webItem.getLong("device_id");
                        // One marker per device
                        if (context != null && idList.add(deviceID)) {
                            ScreenMarker mapScreenMarker = new ScreenMarker();
                            mapScreenMarker.selectable = true;
                            mapScreenMarker.size = new Point2d(20.0, 20.0);
                            // Only cpm readings above 100 get the warning icon. 150 cpm does; 100
                            // cpm, or 150 in another unit, does not.
                            if (units.equals("cpm") && value > 100.0) {
                                mapScreenMarker.image = BitmapFactory.decodeResource(resources, R.drawable.rad_warning);
                            } else {
                                mapScreenMarker.image = BitmapFactory.decodeResource(resources, R.drawable.radiation);
                            }
                            mapScreenMarker.loc = Point2d.FromDegrees(lon, lat);
                            JSONObject properties = new JSONObject();
                            // Value and unit are joined with no space, for example " 35.0cpm".
                            properties.put(resources.getString(R.string.radiation_level), " " + value + units);
                            properties.put(resources.getString(R.string.updated), formatter.format(captureDate));
                            VectorAttributes vectorAttributes = new VectorAttributes(26);
                            // Location and height are optional. A missing or null field leaves its
                            // row out, and the title is set only when a location name exists.
                            if (webItem.has("location_name") && !webItem.isNull("location_name")) {
                                properties.put(resources.getString(R.string.location), webItem.getString("location_name"));
                                vectorAttributes.objectTitle = webItem.getString("location_name");
                            }
                            if (webItem.has("height") && !webItem.isNull("height")) {
                                properties.put(resources.getString(R.string.height), String.valueOf(webItem.getInt("height")));
                            }
                            vectorAttributes.properties = properties;
                            mapScreenMarker.userObject = vectorAttributes;
                            maplyMarkers.add(mapScreenMarker);
                        }
                    }
                }
            }
            return maplyMarkers.size();
        } catch (Exception e) {
             // A failure partway through still returns the markers built so far, so a partial set
             // can be shown.
             return maplyMarkers.size();
        }
    }

    @Override
    protected void onPostExecute(Integer results) {
        MainActivity context = weakActivity.get();
        // isDestroyed keeps the task away from the fragments of an activity that finished while
        // the request ran.
        if (context != null && !context.isDestroyed()) {
            GlobeFragment globeFragment = (GlobeFragment) context.getSupportFragmentManager().findFragmentById(R.id.globefragment);
            if (globeFragment != null && globeFragment.isAdded()) {
                GlobeController control = globeFragment.getGlobeControl();
                // A zero result adds nothing to the globe, whether the fetch failed or every entry
                // was filtered out.
                if (control != null && results > 0) {
                    MarkerInfo markerInfo = new MarkerInfo();
                    // The list is created on first use. Each run that adds markers appends one
                    // more returned object and keeps the earlier ones.
                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }
                    layerItem.maplyObjects.add(control.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }
            }
            if (context.loading != null) {
                context.loading.setVisibility(View.GONE);
                // The activity-wide progress flag is cleared only when the loading view exists.
                MainActivity.showProgressDialog = false;
            }
            // The warning appears whenever no markers were built, whatever the globe fragment's
            // state.
            if (results == 0) {
                context.showWarning();
            }
        }
    }
}
