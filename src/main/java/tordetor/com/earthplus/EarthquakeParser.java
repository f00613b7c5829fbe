/*
 * Downloads a public GeoJSON earthquake feed and adds it to the globe as one batch of selectable
 * screen markers owned by the given layer item. onPreExecute shows the activity's loading page,
 * and doInBackground downloads and parses the feed into maplyMarkers off the main thread.
 * onPostExecute then adds the markers through the globe fragment's controller and hides the
 * loading view. The activity is held weakly, so each step checks that it still exists and skips
 * its work if it is gone. A download or parse error is ignored, and any markers built before it
 * are kept.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EarthquakeParser extends AsyncTask<Void, Void, Void>
{
	/**
	 * Weak, so a running task does not keep a closed activity in memory.
	 */
	private final WeakReference<MainActivity> weakActivity;

	/**
	 * Filled on the background thread and read in onPostExecute, which runs only after
	 * doInBackground returns.
	 */
	private final ArrayList<ScreenMarker> maplyMarkers;

	private final LayerItem layerItem;

	public EarthquakeParser(MainActivity mainActivity, LayerItem defaultLayerItem)
	{
		weakActivity = new WeakReference<>(mainActivity);
		layerItem = defaultLayerItem;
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
		HttpURLConnection conn = null;

		try
		{
			URL url = new URL("https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_month.geojson");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			int responseCode = conn.getResponseCode();
			// Only 301, 302 and 303 are followed, and only once; other non-200 codes go on to
			// getInputStream, which throws for error codes and ends in the catch.
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				if (responseCode ==  HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER)
				{
					String newUrl = conn.getHeaderField("Location");
					conn.disconnect();
					conn = (HttpURLConnection) new URL(newUrl).openConnection();
				}
			}
			inputStream = conn.getInputStream();
			String dataString = IOUtils.toString(inputStream, "UTF-8");
			JSONObject jsonObject = new JSONObject(dataString);
			JSONArray features = jsonObject.getJSONArray("features");

			MainActivity activity = weakActivity.get();
			if (activity != null && features != null)
			{
				// Decoded once and shared by every marker.
				Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.target);
				int length = features.length();
				for (int i = 0; i < length; ++i)
				{
					JSONObject feature = features.getJSONObject(i);

					JSONObject geometry = feature.getJSONObject("geometry");
					JSONObject properties = feature.getJSONObject("properties");
					JSONArray coords = geometry.getJSONArray("coordinates");

					// GeoJSON point coordinates are longitude, latitude and depth, so the first
					// two give x and y; features with fewer than two values are skipped.
					if (coords.length() > 1)
					{
						Point2d loc = Point2d.FromDegrees(coords.getDouble(0), coords.getDouble(1));

						ScreenMarker screenMarker = new ScreenMarker();
						screenMarker.loc = loc;
						screenMarker.image = bitmap;
						screenMarker.selectable = true;

						VectorAttributes attributes = new VectorAttributes(16);
						attributes.objectSubTitle = properties.getString("mag");
						attributes.time = properties.getLong("time");

						screenMarker.size = new Point2d(20, 20);
						// With selectable set, this object travels with the marker, so the
						// magnitude and time can be read from a selected marker.
						screenMarker.userObject = attributes;
						maplyMarkers.add(screenMarker);
					}
				}
			}
		}
		catch (Exception ignored) { }
		finally
		{
			if (inputStream != null)
			{
				try { inputStream.close(); }
				catch (Exception ignored) { }
			}
			if (conn != null) conn.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		MainActivity activity = weakActivity.get();
		// The activity may have been destroyed while the download ran.
		if (activity != null && !activity.isDestroyed())
		{
			GlobeFragment fragment = (GlobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.globefragment);
			if (fragment != null && fragment.isAdded())
			{
				GlobeController globeControl = fragment.getGlobeControl();
				// If no markers were built, nothing is added and the layer item is left unchanged.
				if (globeControl != null && !maplyMarkers.isEmpty())
				{
					MarkerInfo markerInfo = new MarkerInfo();
					// The list is created on first use, and the returned object is kept with the
					// layer's other globe objects.
					if (layerItem.maplyObjects == null) layerItem.maplyObjects = new ArrayList<>();
					layerItem.maplyObjects.add(globeControl.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
				}
			}

			// The loading view is hidden even when no markers were added, and the static progress
			// flag is cleared with it.
			if (activity.loading != null)
			{
				activity.loading.setVisibility(View.GONE);
				MainActivity.showProgressDialog = false;
			}
		}
	}
}
