package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.mousebird.maply.Point2d;
import com.mousebird.maply.Point3d;
import com.mousebird.maply.ScreenLabel;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.Sticker;
import com.mousebird.maply.VectorObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * KML layers picked from Global Tropics (KMLListView) and Ocean Forecasts (OceanForecastListView):
 * MainActivity -> ServerView -> list screen -> back to MainActivity, whose GlobeFragment.changeLayers
 * starts KMLParser on the picked row's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlLayerTest
{
    private static final String KMZS = "www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/";

    @Before
    public void resetModel()
    {
        // Each test starts from the model's first state, so layers picked by an earlier test
        // cannot shift rows or ids here.
        TestSupport.resetModel();
    }

    @Test
    public void tropicsRowDrawsItsKmlOnTheGlobe() throws Exception
    {
        MainActivity activity = pickLayer("STORMS", R.string.global_tropics, KMLListView.class, 7);

        // Row 7 is week 2's cyclone formation (rows after the header at 6 are week 2).
        LayerItem layer = TestSupport.layerNamed(activity.getString(R.string.cyclone_formation));
        assertTrue(layer.isEnabled);
        // Both KML lists give layerID 5; the ocean test checks the same value.
        assertEquals(5, layer.layerID);
        assertEquals("https://" + KMZS + "TC_WK2.kml", layer.layerData.url);
        // Exactly one request: a second fetch of the same KML would break this count.
        assertEquals(1, TestSupport.requests(KMZS + "TC_WK2.kml"));

        // Marker from the shared IconStyle (no <scale>: KML's default 1, 30 dp per side)
        List<ScreenMarker> markers = TestSupport.onGlobe(activity, ScreenMarker.class);
        assertEquals(1, markers.size());
        ScreenMarker marker = markers.get(0);
        assertEquals(-45, Math.toDegrees(marker.loc.getX()), 1e-6);
        assertEquals(10, Math.toDegrees(marker.loc.getY()), 1e-6);
        assertNotNull(marker.image);
        // The density turns 30 dp into pixels; at density 1.5 that is 45 px per side.
        float side = 30 * activity.getResources().getDisplayMetrics().density;
        assertEquals(side, marker.size.getX(), 1e-3);
        assertEquals(side, marker.size.getY(), 1e-3);

        // The point's name as a label, carrying the tap attributes shared with the marker
        List<ScreenLabel> labels = TestSupport.onGlobe(activity, ScreenLabel.class);
        assertEquals(1, labels.size());
        assertEquals("Storm A", labels.get(0).text);
        // The marker's title is checked against the label's text to prove both carry the same
        // attributes.
        assertEquals("Storm A", ((VectorAttributes) marker.userObject).objectTitle);

        // The line, and the polygon with its inner boundary as a hole
        List<VectorObject> vectors = TestSupport.onGlobe(activity, VectorObject.class);
        assertEquals(2, vectors.size());
        assertEquals(0, holes(vectors.get(0)).size());
        assertEquals(1, holes(vectors.get(1)).size());
        assertEquals(4, holes(vectors.get(1)).get(0).length);
        // A tap on the polygon, which has no url, opens nothing
        shadowOf(activity).clearNextStartedActivities();
        TestSupport.tap(activity, vectors.get(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The Document id's "Valid ..." part in the time label
        assertEquals("Valid Jan 8 - Jan 14", ((TextView) activity.findViewById(R.id.timeLabel)).getText().toString());

        // The ScreenOverlay as the legend; its size of 0 keeps the image's 40 px width
        LegendView legend = activity.findViewById(R.id.legendview);
        assertTrue(legend.shouldShow);
        // 40 is in pixels: the image's own width is used unscaled.
        assertEquals(40, legend.getLayoutParams().width);
        assertTrue(activity.legendIsVisible);
        assertTrue(shadowOf(legend).getLastLoadDataWithBaseURL().data.contains("https://" + KMZS + "legend.png"));

        // The camera flies to the LookAt point
        Point3d camera = TestSupport.globe(activity).getGlobeControl().getPositionGeo();
        assertEquals(-60, Math.toDegrees(camera.getX()), 1e-6);
        assertEquals(15, Math.toDegrees(camera.getY()), 1e-6);

        assertEquals(View.GONE, activity.loading.getVisibility());
        // The static flag lives beyond this activity, so it is checked apart from the loading
        // view.
        assertFalse(MainActivity.showProgressDialog);
    }

    @Test
    public void iconThatCannotBeFetchedLeavesTheRestOfTheKmlDrawn() throws Exception
    {
        // Row 1 is week 1's cyclone formation; its first Style's icon is missing (404).
        MainActivity activity = pickLayer("STORMS", R.string.global_tropics, KMLListView.class, 1);
        // The icon is asked for once even though it fails; a retry would make this 2.
        assertEquals(1, TestSupport.requests(KMZS + "missing.png"));

        // The marker without an image, its label with the BalloonStyle's bgColor (aabbggrr), the line
        assertNull(TestSupport.onGlobe(activity, ScreenMarker.class).get(0).image);
        ScreenLabel label = TestSupport.onGlobe(activity, ScreenLabel.class).get(0);
        assertEquals("Storm B", label.text);
        assertEquals(Color.RED, ((VectorAttributes) label.userObject).bgColor);
        assertEquals(1, TestSupport.onGlobe(activity, VectorObject.class).size());
        // The LookAt still moves the camera after the failed icon.
        assertEquals(-30, Math.toDegrees(TestSupport.globe(activity).getGlobeControl().getPositionGeo().getX()), 1e-6);

        // The legend's size in fraction units is that fraction of the globe view's width
        LegendView legend = activity.findViewById(R.id.legendview);
        // The fraction is applied before the int cast, so a view width of 1081 gives 270 and not
        // 270.25.
        assertEquals((int) (0.25f * TestSupport.globe(activity).getView().getWidth()), legend.getLayoutParams().width);
    }

    @Test
    public void oceanForecastChartIsDrawnFromItsGroundOverlay() throws Exception
    {
        // Row 0 is the unified analysis: a chart image over a LatLonBox, and an overlay with no Icon.
        MainActivity activity = pickLayer("OCEAN", R.string.ocean_forecast, OceanForecastListView.class, 0);

        assertEquals(1, TestSupport.requests("ocean.weather.gov/gis/UA_SFC_ANAL.kml"));
        assertEquals(1, TestSupport.onGlobe(activity, Sticker.class).size());
        // No toast means no load warning, unlike the failing ocean forecast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void oceanForecastThatFailsToLoadShowsTheWarning() throws Exception
    {
        // Row 14 is the Pacific's wind & wave analysis; the data host has no such file (404).
        MainActivity activity = pickLayer("OCEAN", R.string.ocean_forecast, OceanForecastListView.class, 14);

        LayerItem layer = TestSupport.layerNamed(activity.getString(R.string.wind_wave) + " - " + activity.getString(R.string.pacific));
        assertTrue(layer.isEnabled);
        assertEquals(5, layer.layerID);
        assertEquals("https://ocean.weather.gov/gis/rp1.kml", layer.layerData.url);
        assertEquals(1, TestSupport.requests("ocean.weather.gov/gis/rp1.kml"));

        assertEquals(activity.getString(R.string.layer_warning), ShadowToast.getTextOfLatestToast());
        // The loading view is hidden on failure too, or the spinner would stay up.
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertTrue(TestSupport.onGlobe(activity, ScreenMarker.class).isEmpty());
        assertTrue(TestSupport.onGlobe(activity, VectorObject.class).isEmpty());
    }

    /**
     * As the user does it, with the purchase flag that shows the list: the menu's add layer on the globe,
     * the list's row in ServerView, the row at the position in the list screen; then back to the globe,
     * and waits until the KML layer has loaded (the loading view hidden again).
     */
    private MainActivity pickLayer(String flag, int serverRow, Class<? extends Activity> listClass, int position) throws Exception
    {
        ActivityController<MainActivity> main = TestSupport.startMain();
        MainActivity activity = main.get();
        // The flag must be stored before the menu opens so ServerView lists the row; commit()
        // writes it synchronously.
        activity.getSharedPreferences("PrefsFile", 0).edit().putBoolean(flag, true).commit();

        shadowOf(activity).clickMenuItem(R.id.menu_add_layer);
        Intent serverIntent = shadowOf(activity).getNextStartedActivity();
        // Main is paused and stopped as Android does when ServerView covers it, so the later
        // restart and resume replay the real return.
        main.pause().stop();
        ActivityController<ServerView> server = Robolectric.buildActivity(ServerView.class, serverIntent).setup();
        TestSupport.clickServerRow(server.get(), serverRow);

        Intent listIntent = shadowOf(server.get()).getNextStartedActivity();
        // This guards against the server row opening a different list screen, which would make the
        // row position meaningless.
        assertEquals(listClass.getName(), listIntent.getComponent().getClassName());
        server.pause().stop();
        ActivityController<? extends Activity> list = Robolectric.buildActivity(listClass, listIntent).setup();
        TestSupport.clickRow(list.get().findViewById(R.id.list), position);
        assertTrue(list.get().isFinishing());
        list.pause();

        // ServerView comes back only to pop itself, then the globe resumes and draws the new layer.
        server.restart();
        assertTrue(server.get().isFinishing());
        list.stop().destroy();
        server.pause().stop().destroy();
        main.restart().resume();
        // Visible right after resume shows the KML loads off the main thread; waitFor then blocks
        // until it is hidden.
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
        TestSupport.waitFor(() -> activity.loading.getVisibility() == View.GONE);
        return activity;
    }

    /** The holes the globe stand-in keeps apart from the outline (it has no accessor for them). */
    @SuppressWarnings("unchecked")
    private static List<Point2d[]> holes(VectorObject vector) throws Exception
    {
        // This depends on VectorObject's private field name "holes"; renaming it breaks the lookup
        // at run time.
        Field field = VectorObject.class.getDeclaredField("holes");
        field.setAccessible(true);
        // The list is copied so checks on the result cannot change the object's own list.
        return new ArrayList<>((List<Point2d[]>) field.get(vector));
    }
}
