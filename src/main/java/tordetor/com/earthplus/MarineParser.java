/*
 * Downloads a KML feed of marine observation stations in the background and turns each point
 * placemark into a globe screen marker. doInBackground fetches the bytes with the app's shared
 * OkHttp client. It then walks Document, the first Folder, its child Folders and their Placemarks
 * with a VTD-XML cursor, picking an icon from the icon href and storing the snippet and
 * description in a VectorAttributes object. onPostExecute adds the collected markers to the globe
 * controller in one batch, records the returned handle on the layer item, and then hides the
 * loading page or shows a warning.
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
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class MarineParser extends AsyncTask<Void, Void, Integer> {

	// Weak references will still allow the Activity to be garbage-collected
	private final WeakReference<MainActivity> weakActivity;
	private final LayerItem layerItem;
	/**
	 * Filled only by doInBackground and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has returned, so the two phases never use it at the same time.
	 */
	private final java.util.ArrayList<ScreenMarker> maplyMarkers;

	/**
	 * The activity is held weakly, and each phase fetches it again and skips its UI work once it
	 * has been collected.
	 */
	public MarineParser(MainActivity activity, LayerItem layerItem) {
		// Use a WeakReference to ensure the Activity can be garbage collected
		this.weakActivity = new WeakReference<MainActivity>(activity);
		this.layerItem = layerItem;
		this.maplyMarkers = new java.util.ArrayList<>();

		// Initialize the okhttpclient ASAP as well
		EarthPlusApp app = EarthPlusApp.getInstance();
		if (app == null) return;
		app.getOkhttpClient();
	}

	@Override
	protected void onPreExecute() {
		// get a reference to the activity if it is still there
		MainActivity activity = weakActivity.get();
		// The loading view is optional on the activity; when it is null nothing is shown, but the
		// task still runs.
		if (activity != null && activity.loading != null) {
		    activity.loading.setVisibility(View.VISIBLE);
            activity.loading.loadUrl("file:///android_asset/loading.html");
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
        URL url;
        byte[] result = null;
        try {
            // Any failure while building the request, making the call or reading the body leaves
            // result null, and the check below then turns that into a result of 0.
            url = new URL("https://www.ndbc.noaa.gov/kml/marineobs_as_kml.php?sort=owner");
            Request request = new Request.Builder().url(url).build();
            Response response = EarthPlusApp.getInstance().getOkhttpClient().newCall(request).execute();
            result = response.body().bytes();
        } catch (Exception e) {
        }

		// get a reference to the activity if it is still there
		MainActivity activity = weakActivity.get();

        // Do nothing when there is no result or no activity
        if (result == null || activity == null) {
            // A result of 0 makes onPostExecute add no markers and show the warning instead.
            return 0;
        }

        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(result);
            // The whole document is indexed in memory before navigation starts; a malformed
            // document throws here and ends the parse with no markers.
            vg.parse(true);
            VTDNav vn = vg.getNav();

            // Move to the root level element
            vn.toElement(VTDNav.ROOT);
            // toElement(FC, name) moves to the first child with that name, or returns false
            // without moving. Each successful descent below is matched by a toElement(P), so the
            // cursor is back on the enclosing element before the next search.
            if (vn.toElement(VTDNav.FC, "Document")) {
                if (vn.toElement(VTDNav.FC, "Folder")) {
                    // Overall there are a few folders to traverse
                    // The Placemarks live within these folders and are NOT interleaved among them
                    if (vn.toElement(VTDNav.FC, "Folder")) {
                        do {
                            // A Folder without Placemarks is passed over, and the loop moves on to
                            // its next sibling Folder.
                            if (vn.toElement(VTDNav.FC, "Placemark")) {
                                do {

                                    // Each Placemark gets a fresh marker, but it is kept only if
                                    // its coordinates parse. A kept marker without an icon href
                                    // has no image, no size and is not selectable.
                                    final ScreenMarker marker = new ScreenMarker();
                                    // We'll be pulling relevant data from Placemark
                                    // Snippet
                                    String markerName = null;
                                    // Because every FC search starts again from the Placemark's
                                    // first child, Snippet, description, Style and Point are found
                                    // in any order; a missing one just leaves its value null or
                                    // unset.
                                    if (vn.toElement(VTDNav.FC, "Snippet")) {
                                        int i = vn.getText();
                                        if (i != -1)
                                            markerName = vn.toNormalizedString(i);
                                        // Climbs back from Snippet to the Placemark so the next
                                        // child search starts from there.
                                        vn.toElement(VTDNav.P);
                                    }
                                    // Description
                                    String markerDescription = null;
                                    if (vn.toElement(VTDNav.FC, "description")) {
                                        int i = vn.getText();
                                        if (i != -1)
                                            markerDescription = vn.toNormalizedString(i);
                                        vn.toElement(VTDNav.P);
                                    }
                                    // Style/IconStyle/Icon/href
                                    if (vn.toElement(VTDNav.FC, "Style")) {
                                        if (vn.toElement(VTDNav.FC, "IconStyle")) {
                                            if (vn.toElement(VTDNav.FC, "Icon")) {
                                                if (vn.toElement(VTDNav.FC, "href")) {
                                                    int i = vn.getText();
                                                    // Only a marker whose href has text is made
                                                    // selectable at a fixed 20 by 20 size.
                                                    if (i != -1) {
                                                        marker.selectable = true;
                                                        marker.size = new Point2d(20, 20);

                                                        final Resources resources = activity.getResources();
                                                        final String iconStyle = vn.toNormalizedString(i);

                                                        // The first matching substring wins, so an href
                                                        // containing both "oilrig" and "ship" gets the oil
                                                        // rig icon, and one matching none gets the red dot.
                                                        // Each marker decodes its own bitmap from the
                                                        // resources.
                                                        if (iconStyle.contains("oilrig"))
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.oilrig);
                                                        else if (iconStyle.contains("mooredbuoy"))
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.buoy);
                                                        else if (iconStyle.contains("tsunami"))
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.tsunami);
                                                        else if (iconStyle.contains("fixed"))
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.lighthouse);
                                                        else if (iconStyle.contains("taoicon"))
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.taoicon);
                                                        else if (iconStyle.contains("ship"))
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.ship);
                                                        else
                                                            marker.image = BitmapFactory.decodeResource(resources, R.drawable.reddot);
                                                    }
                                                    // These four climbs return from href through Icon,
                                                    // IconStyle and Style to the Placemark. Each runs
                                                    // only when its matching descent succeeded, so the
                                                    // cursor always ends on the Placemark.
                                                    vn.toElement(VTDNav.P);
                                                }
                                                vn.toElement(VTDNav.P);
                                            }
                                            vn.toElement(VTDNav.P);
                                        }
                                        vn.toElement(VTDNav.P);
                                    }
                                    // Geometry
                                    // We expect this to only be a Point
                                    if (vn.toElement(VTDNav.FC, "Point")) {
                                        if (vn.toElement(VTDNav.FC, "coordinates")) {
                                            int i = vn.getText();
                                            if (i != -1) {
                                                final String coordinates = vn.toNormalizedString(i);
                                                // Splits on commas with any surrounding whitespace,
                                                // so "-70.5, 40.2,0" gives "-70.5", "40.2" and "0".
                                                // The first value is used as longitude, the second
                                                // as latitude, and any third value is ignored.
                                                final List<String> latlon = Arrays.asList(coordinates.split("\\s*,\\s*"));
                                                // A single value drops the placemark. A non-numeric
                                                // value makes parseDouble throw, and the outer catch
                                                // then ends the whole parse while keeping the
                                                // markers already collected.
                                                if (latlon.size() > 1) {
                                                    // Longitude is the easting and latitude is the northing
                                                    marker.loc = Point2d.FromDegrees(Double.parseDouble(latlon.get(0)), Double.parseDouble(latlon.get(1)));

                                                    // The title or description stays null when the
                                                    // Placemark had no Snippet or description text.
                                                    final VectorAttributes attr = new VectorAttributes(25);
                                                    attr.objectTitle = markerName;
                                                    attr.description = markerDescription;

                                                    // Save the attribute data in userObject
                                                    marker.userObject = attr;

                                                    // Keep the marker
                                                    maplyMarkers.add(marker);
                                                }
                                            }
                                            vn.toElement(VTDNav.P);
                                        }
                                        vn.toElement(VTDNav.P);
                                    }
                                } while (vn.toElement(VTDNav.NS, "Placemark"));
                                // Climbs back from the last Placemark to its Folder so the NS
                                // search can find the next sibling Folder.
                                vn.toElement(VTDNav.P);
                            }
                        } while (vn.toElement(VTDNav.NS, "Folder"));
                    }
                }
            }

        } catch (Exception e) {
        }
        // The task result is the count of kept markers, including those collected before a parse
        // exception.
        return maplyMarkers.size();
    }

	@Override
	protected void onPostExecute(Integer result) {
		// get a reference to the activity if it is still there
		MainActivity activity = weakActivity.get();
		// isDestroyed also catches an activity that is still referenced but already torn down,
		// whose views must not be touched.
		if (activity == null || activity.isDestroyed()) {
			return;
		}

        // Markers are added only while the globe fragment exists and is attached; otherwise they
        // are dropped, but the loading state below is still updated.
        GlobeFragment globeFragment = (GlobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.globefragment);
        if (globeFragment != null && globeFragment.isAdded()) {
            final GlobeController controller = globeFragment.getGlobeControl();
            // Make the markers active
            if (controller != null && result > 0) {
                // A MarkerInfo with no settings changed is used for the whole batch.
                final MarkerInfo markerInfo = new MarkerInfo();
                // Keep track of the added markers so that they can be removed if requested
                if (layerItem.maplyObjects == null) {
                    layerItem.maplyObjects = new ArrayList<>();
                }
                // One addScreenMarkers call returns one ComponentObject covering the whole batch,
                // and that handle is what the layer item keeps for later removal.
                layerItem.maplyObjects.add(controller.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
            }
        }

		// Dismiss the spinning arc and avoid showing the loading message if data exists
        if (result > 0) {
            // The static showProgressDialog flag is cleared only when there was a loading view to
            // hide.
            if (activity.loading != null) {
                activity.loading.setVisibility(View.GONE);
                MainActivity.showProgressDialog = false;
            }
        } else {
            // Zero markers, whether from a failed download, an early parse error or a feed without
            // usable points, shows the warning and leaves the loading view as it was.
            activity.showWarning();
        }

    }
}
