/*
 * Loads a seaport layer in three AsyncTask stages that share the activity reference and the marker
 * list. onPreExecute shows the loading page, doInBackground reads the asset named by
 * layerItem.layerData.fileName and builds ScreenMarkers, and onPostExecute adds them to the globe
 * in one batch. It then hides the loading page and clears MainActivity.showProgressDialog. Each
 * stage checks that the activity still exists.
 */
package tordetor.com.earthplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenMarker;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the seaport GeoJSON asset named by the layer off the UI thread and adds one anchor marker
 * per Point feature to the globe. Each marker carries the feature's properties as text for the tap
 * pop-up.
 */
public class PortParser extends AsyncTask<Void, Void, Void>
{
    /**
     * Held weakly so a pending task does not keep a closed activity alive; each stage quietly
     * skips its work when the reference is empty.
     */
    private final WeakReference<MainActivity> weakActivity;
    /**
     * Written only in doInBackground and read only in onPostExecute. AsyncTask runs the second
     * after the first returns, so no lock is used.
     */
    private final ArrayList<ScreenMarker> maplyMarkers;
    private final LayerItem layerItem;

    public PortParser(MainActivity mainActivity, LayerItem portLayerItem)
    {
        weakActivity = new WeakReference<>(mainActivity);
        layerItem = portLayerItem;
        maplyMarkers = new ArrayList<>();
    }

    @Override
    protected void onPreExecute()
    {
        MainActivity activity = weakActivity.get();
        if (activity != null && activity.loading != null)
        {
            activity.loading.setVisibility(View.VISIBLE);
            activity.loading.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        InputStream inputStream = null;
        try
        {
            MainActivity activity = weakActivity.get();
            // If the activity is already gone, no markers are made, and onPostExecute will find no
            // activity either.
            if (activity == null) return null;
            inputStream = activity.getAssets().open(layerItem.layerData.fileName);
            JSONObject geoJSONObj = new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            JSONArray features = geoJSONObj.getJSONArray("features");
            // Decoded once and shared by every marker in this layer.
            Bitmap anchor = BitmapFactory.decodeResource(activity.getResources(), R.drawable.anchor);
            int length = features.length();
            for (int i = 0; i < length; i++)
            {
                JSONObject feature = features.getJSONObject(i);
                JSONObject geometry = feature.getJSONObject("geometry");
                // Features of any other geometry type, such as lines or polygons, are skipped.
                if (!geometry.getString("type").equals("Point")) continue;
                // GeoJSON order is longitude then latitude; fewer than two values skips the point.
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if (coordinates.length() > 1)
                {
                    ScreenMarker marker = new ScreenMarker();
                    // For example, coordinates [4.4, 51.2] give longitude 4.4 and latitude 51.2.
                    marker.loc = Point2d.FromDegrees(coordinates.getDouble(0), coordinates.getDouble(1));
                    marker.image = anchor;
                    marker.selectable = true;
                    marker.size = new Point2d(20, 20);

                    // Every property is kept as text for the type 22 pop-up.
                    VectorAttributes attributes = new VectorAttributes(22);
                    attributes.mapProperties = new HashMap<>();
                    JSONObject properties = feature.optJSONObject("properties");
                    if (properties != null)
                    {
                        Iterator<String> keys = properties.keys();
                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            // optString stores non-text values as their text form, so a number 12
                            // is kept as "12".
                            attributes.mapProperties.put(key, properties.optString(key));
                        }
                    }
                    marker.userObject = attributes;
                    maplyMarkers.add(marker);
                }
            }
        }
        // A bad file or feature stops the parse, keeping the markers made so far.
        catch (Exception ignored) { }
        finally
        {
            if (inputStream != null)
            {
                try { inputStream.close(); }
                catch (Exception ignored) { }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        MainActivity activity = weakActivity.get();
        // A destroyed activity's fragment manager is not touched; the markers are then dropped.
        if (activity != null && !activity.isDestroyed())
        {
            GlobeFragment fragment = (GlobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.globefragment);
            if (fragment != null && fragment.isAdded())
            {
                GlobeController globeControl = fragment.getGlobeControl();
                // An empty parse adds nothing to the globe, but the loading page below is still
                // hidden.
                if (globeControl != null && !maplyMarkers.isEmpty())
                {
                    MarkerInfo markerInfo = new MarkerInfo();
                    // Created lazily, so a layer can collect several added objects over time.
                    if (layerItem.maplyObjects == null) layerItem.maplyObjects = new ArrayList<>();
                    // Kept in the layer so it can be removed later.
                    layerItem.maplyObjects.add(globeControl.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }
            }

            if (activity.loading != null)
            {
                activity.loading.setVisibility(View.GONE);
                // Clearing the flag keeps MainActivity.onResume from showing the loading page
                // again once this layer is drawn.
                MainActivity.showProgressDialog = false;
            }
        }
    }
}
