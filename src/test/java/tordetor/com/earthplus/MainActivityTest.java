/*
 * Robolectric tests, with native graphics, that start MainActivity through TestSupport.startMain
 * and drive it by clicking views, menu items and returned activity results. They then check the
 * LayerModel singleton, the objects on the globe (TestSupport.onGlobe) and the counters of served
 * requests. Each test begins from a reset model. Tile tests compare request counts before and
 * after an action, never absolute counts. Because drawing and fetching run asynchronously,
 * assertions on the globe are preceded by TestSupport.waitFor or by frames(), which advances the
 * main looper.
 */
package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordetor.com.earthplus.TestSupport.requests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyImageTile;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.Point3d;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.ScreenMarker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** MainActivity with the globe and the layer list, as the user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * Counted through requests(); the path has no scheme, and startShowsBaseMapsAndLoadsBlueMarble
     * only checks that its count rises above the value read before launch.
     */
    private static final String BLUE_MARBLE_TILE = "gibs.earthdata.nasa.gov/wmts/epsg3857/best/"
            + "BlueMarble_ShadedRelief_Bathymetry/default/GoogleMapsCompatible_Level8/1/0/0.jpeg";
    private static final String COASTLINES_TILE = "gibs.earthdata.nasa.gov/wmts/epsg3857/best/"
            + "OSM_Land_Water_Map/default/GoogleMapsCompatible_Level9/1/0/0.png";

    /**
     * LayerModel is a process-wide singleton, so without this reset a layer or marker added by one
     * test would change row counts and enabled flags in the next.
     */
    @Before
    public void resetModel()
    {
        TestSupport.resetModel();
    }

    @Test
    public void startShowsBaseMapsAndLoadsBlueMarble() throws Exception
    {
        // Read before the activity starts because launching it is what fetches this tile; an
        // earlier fetch would still leave the comparison valid.
        int before = requests(BLUE_MARBLE_TILE);
        MainActivity activity = TestSupport.startMain().get();
        GlobeFragment globe = TestSupport.globe(activity);
        // The fragment receives the globe's gestures, which is why
        // placemarkFromAnImageIsSizedAndPlacedByATap can call userDidTap on it directly.
        assertEquals(globe, globe.getGlobeControl().gestureDelegate);

        RecyclerView list = TestSupport.layerList(activity);
        // RecyclerView creates view holders only after layout, and
        // findViewHolderForAdapterPosition returns null until the looper has run.
        frames();
        assertEquals(4, list.getAdapter().getItemCount());
        // Only the first three rows are checked by name. Row 0, Blue Marble, is the only one whose
        // state image is VISIBLE, marking it as the enabled base map.
        String[] names = {"Blue Marble", "Coastlines", "Streets"};
        for (int i = 0; i < 3; i++)
        {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) row.findViewById(R.id.displayname)).getText().toString());
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.state_image).getVisibility());
        }
        // Tiles arrive asynchronously, so the test waits for at least one image tile on the globe
        // before checking the request count and the single tile layer.
        TestSupport.waitFor(() -> !TestSupport.onGlobe(activity, MaplyImageTile.class).isEmpty());
        assertTrue(requests(BLUE_MARBLE_TILE) > before);
        assertEquals(1, TestSupport.onGlobe(activity, QuadImageTileLayer.class).size());
        // The drawn layer's attribution is shown.
        assertEquals("Images from NASA LANCE", ((TextView) activity.findViewById(R.id.attribution)).getText().toString());
    }

    @Test
    public void choosingAnotherBaseMap() throws Exception
    {
        MainActivity activity = TestSupport.startMain().get();
        RecyclerView list = TestSupport.layerList(activity);
        frames();
        int before = requests(COASTLINES_TILE);

        // Tapping Coastlines turns Blue Marble off. The globe then holds exactly one tile layer,
        // the same object the model keeps as row 1's globeLayer.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        LayerModel model = LayerModel.getInstance();
        assertFalse(model.mLayerList.get(0).isEnabled);
        assertTrue(model.mLayerList.get(1).isEnabled);
        assertEquals(1, TestSupport.onGlobe(activity, QuadImageTileLayer.class).size());
        assertEquals(model.mLayerList.get(1).globeLayer, TestSupport.onGlobe(activity, QuadImageTileLayer.class).get(0));
        // Coastlines tiles are fetched in the background, so the test waits for its tile's count
        // to rise instead of asserting it straight away.
        TestSupport.waitFor(() -> requests(COASTLINES_TILE) > before);

        // Tapping the base map that is on turns every base map off.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(model.mLayerList.get(1).isEnabled);
        assertTrue(TestSupport.onGlobe(activity, QuadImageTileLayer.class).isEmpty());
    }

    @Test
    public void deleteModeNeedsSomethingToDelete() throws Exception
    {
        MainActivity activity = TestSupport.startMain().get();
        RecyclerView list = TestSupport.layerList(activity);
        // Cast to reach deleteMode, the flag the delete button toggles.
        MainLayerListRecyclerViewAdapter adapter = (MainLayerListRecyclerViewAdapter) list.getAdapter();

        // Only the base maps, so the error shows and delete mode stays off.
        activity.findViewById(R.id.delete_layer_button).performClick();
        // With only the three base maps in the list, the button shows an alert titled delete_error
        // instead of entering delete mode.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.delete_error), shadowOf(dialog).getTitle().toString());
        assertFalse(adapter.deleteMode);
        dialog.dismiss();

        // One custom layer gives delete mode something to remove, so the button now toggles the
        // mode on and off.
        LayerModel.getInstance().addLayer(customLayer("My layer"));
        View deleteButton = activity.findViewById(R.id.delete_layer_button);
        deleteButton.performClick();
        assertTrue(adapter.deleteMode);
        deleteButton.performClick();
        assertFalse(adapter.deleteMode);
        // The third press turns delete mode on again before the custom row is deleted.
        deleteButton.performClick();
        // Row 3 may be off screen; scrolling and running frames makes its view holder exist before
        // it is clicked.
        list.scrollToPosition(3);
        frames();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // In delete mode the tap removes the custom layer, leaving the three base maps.
        assertEquals(3, LayerModel.getInstance().mLayerList.size());
        // With the last one deleted, the button still turns delete mode off.
        deleteButton.performClick();
        assertFalse(adapter.deleteMode);
    }

    @Test
    public void legendShownHiddenAndShownFromTheMenu() throws Exception
    {
        // The controller is kept so the main activity can be paused while ServerView is in front
        // and resumed afterwards, the point at which it picks up the new layer.
        ActivityController<MainActivity> main = TestSupport.startMain();
        MainActivity activity = main.get();
        frames();
        // Blue Marble has no legend, so the menu does not offer it.
        assertFalse(TestSupport.legendItem(activity).isVisible());

        // Menu, Add layer, Air quality: back on the globe, its table is the legend, 70 px high.
        shadowOf(activity).clickMenuItem(R.id.menu_add_layer);
        Intent serverIntent = shadowOf(activity).getNextStartedActivity();
        main.pause();
        ActivityController<ServerView> server = Robolectric.buildActivity(ServerView.class, serverIntent).setup();
        // The row is chosen by its string resource, here the air quality entry.
        TestSupport.clickServerRow(server.get(), R.string.aqi);
        server.pause().stop().destroy();
        main.resume();
        frames();
        LegendView legend = activity.findViewById(R.id.legendview);
        assertTrue(shadowOf(legend).getLastLoadDataWithBaseURL().data.contains("Unhealthy for Sensitive Groups"));
        // The air quality table sets the legend's layout height to 70 px.
        assertEquals(70, legend.getLayoutParams().height);
        assertTrue(TestSupport.legendItem(activity).isVisible());
        assertEquals(activity.getString(R.string.hide_legend), TestSupport.legendItem(activity).getTitle().toString());

        // Hide slides it up by its height plus 2; Show brings it back. A WebView's frame is left to
        // its browser engine, which Robolectric lacks, so the legend is given the height it asks for.
        Field bottom = View.class.getDeclaredField("mBottom");
        bottom.setAccessible(true);
        // Sets mBottom to top + 70 so getHeight() reports 70. Hiding should then move the legend
        // to y = −(70 + 2) = −72.
        bottom.setInt(legend, legend.getTop() + legend.getLayoutParams().height);
        shadowOf(activity).clickMenuItem(R.id.menu_legend);
        frames();
        assertFalse(activity.legendIsVisible);
        // −72 is the 70 px height plus 2, applied upward, as traced above.
        assertEquals(-72f, legend.getY(), 0.01f);
        assertEquals(activity.getString(R.string.show_legend), TestSupport.legendItem(activity).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_legend);
        frames();
        assertTrue(activity.legendIsVisible);
        assertEquals(0f, legend.getY(), 0.01f);
        assertEquals(activity.getString(R.string.hide_legend), TestSupport.legendItem(activity).getTitle().toString());
    }

    @Test
    public void rotateAndZoomMoveTheGlobe() throws Exception
    {
        MainActivity activity = TestSupport.startMain().get();
        // The controller holds the camera position that the menu's rotate and zoom items change.
        GlobeController globe = TestSupport.globe(activity).getGlobeControl();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.menu_rotate_east);
        // From longitude 0, one east press leaves the camera at π/2 radians.
        assertEquals(Math.PI / 2, globe.getPositionGeo().getX(), 0.001);
        shadow.clickMenuItem(R.id.menu_rotate_up);
        assertEquals(1.5, globe.getPositionGeo().getY(), 0.001);
        shadow.clickMenuItem(R.id.menu_rotate_down);
        assertEquals(-1.5, globe.getPositionGeo().getY(), 0.001);
        // The user dragged the globe: the next press starts from where it is now.
        globe.setPositionGeo(0.5, 0.1, 1.5);
        shadow.clickMenuItem(R.id.menu_rotate_west);
        // After the drag, west leaves longitude at −π/2 while latitude keeps the dragged 0.1, not
        // the earlier −1.5.
        assertEquals(-Math.PI / 2, globe.getPositionGeo().getX(), 0.001);
        assertEquals(0.1, globe.getPositionGeo().getY(), 0.001);

        shadow.clickMenuItem(R.id.menu_zoom_in);
        // Zoom in lowers the height from 1.5 to 1.45; zoom out raises it back to 1.5.
        assertEquals(1.45, height(globe.getPositionGeo()), 0.001);
        shadow.clickMenuItem(R.id.menu_zoom_out);
        assertEquals(1.5, height(globe.getPositionGeo()), 0.001);
    }

    @Test
    public void shareHandsTheSavedPngToAChooser() throws Exception
    {
        // Storage is reported as mounted so that sharing proceeds to writing the PNG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = TestSupport.startMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://tordetor.com.earthplus.provider/EarthPlus.png", uri.toString());
        // The content resolver resolves the provider's URI to image/png, matching the type set on
        // the send intent.
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        View globeView = TestSupport.globe(activity).getView();
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            Bitmap png = BitmapFactory.decodeStream(in);
            // The decoded PNG has the globe view's width and height, so what is shared is the
            // globe view's image.
            assertEquals(globeView.getWidth(), png.getWidth());
            assertEquals(globeView.getHeight(), png.getHeight());
        }
    }

    @Test
    public void placemarkFromAnImageIsSizedAndPlacedByATap() throws Exception
    {
        MainActivity activity = TestSupport.startMain().get();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked))
        {
            // An 8×4 picture makes the later size check easy to trace: with scale 2 the marker
            // becomes 16×8.
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        shadowOf(activity).clickMenuItem(R.id.menu_add_placemark);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Delivers the picker's result as a file URI, as the content picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked image becomes the first entry in the model's marker list.
        MarkerItem marker = LayerModel.getInstance().mMarkerList.get(0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("MarkerDialog not opened", opened);
        assertEquals(new ComponentName(activity, MarkerDialog.class), opened.intent.getComponent());
        assertEquals(marker.displayName, opened.intent.getStringExtra("NAME"));
        // The marker image is stored under the marker's display name asynchronously, so the test
        // waits before opening MarkerDialog.
        TestSupport.waitFor(() -> MarkerItem.getMarkerImage(activity, marker.displayName) != null);

        // Cancelled: the placemark is on no globe, so its row is switched off; tapping it asks again.
        MarkerDialog cancelled = Robolectric.buildActivity(MarkerDialog.class, opened.intent).setup().get();
        cancelled.findViewById(R.id.cancel).performClick();
        // Feeds MarkerDialog's cancel result back to the main activity, which leaves the placemark
        // disabled.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertFalse(marker.isEnabled);
        RecyclerView list = TestSupport.layerList(activity);
        // The placemark's row is the last one in the list.
        int row = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(row);
        frames();
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.state_image).getVisibility());
        TestSupport.clickRow(list, row);
        opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(marker.displayName, opened.intent.getStringExtra("NAME"));

        MarkerDialog dialog = Robolectric.buildActivity(MarkerDialog.class, opened.intent).setup().get();
        // The slider at its smallest still previews the 8x4 image; then twice its size
        SeekBar slider = dialog.findViewById(R.id.seekBar);
        slider.setProgress(1);
        // Progress 200 comes back as a SCALE of exactly 2.0. The earlier setProgress(1) exercises
        // the smallest preview first.
        slider.setProgress(200);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        double scale = result.getDoubleExtra("SCALE", 0);
        assertEquals(2.0, scale, 0.0);
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        // After OK the placemark is not yet on the globe; it is placed only by the next tap.
        assertTrue(TestSupport.onGlobe(activity, ScreenMarker.class).isEmpty());

        GlobeFragment globe = TestSupport.globe(activity);
        // The first point is the tapped geographic location and the second a screen point; the
        // marker is placed at the geographic one.
        globe.userDidTap(globe.getGlobeControl(), new Point2d(0.2, 0.3), new Point2d(10, 10));
        ScreenMarker placed = TestSupport.onGlobe(activity, ScreenMarker.class).get(0);
        assertEquals(0.2, placed.loc.getX(), 0.0);
        // The size is the image's pixel size times the scale: 8 × 2 = 16 by 4 × 2 = 8.
        assertEquals(8 * scale, placed.size.getX(), 0.001);
        assertEquals(4 * scale, placed.size.getY(), 0.001);
    }

    @Test
    public void customLayersAndPlacemarksSurviveARestart() throws Exception
    {
        ActivityController<MainActivity> first = TestSupport.startMain();
        MainActivity activity = first.get();
        RecyclerView list = TestSupport.layerList(activity);
        frames();
        // Turns on Coastlines, and with it turns off Blue Marble, so the restart can show that the
        // enabled flags were restored.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        LayerModel.getInstance().addLayer(customLayer("My layer"));
        LayerModel.getInstance().addMarker(new MarkerItem("Pin"));
        activity.finish();
        // The activity is finished and destroyed before the model is reset, so what the restart
        // reads back is what was stored before this point.
        first.pause().stop().destroy();

        // Clears the in-memory singleton; the second launch therefore has to restore layers, flags
        // and the marker from stored data.
        TestSupport.resetModel();
        MainActivity restarted = TestSupport.startMain().get();
        LayerModel model = LayerModel.getInstance();
        assertEquals(4, model.mLayerList.size());
        assertEquals("My layer", model.mLayerList.get(3).displayName);
        assertEquals("https://example.invalid/{z}/{y}/{x}", model.mLayerList.get(3).layerData.url);
        assertTrue(model.mLayerList.get(1).isEnabled);
        assertFalse(model.mLayerList.get(0).isEnabled);
        assertEquals("Pin", model.mMarkerList.get(0).displayName);
        // The restored list shows 6 rows for these 4 layers and 1 marker.
        assertEquals(6, TestSupport.layerList(restarted).getAdapter().getItemCount());
    }

    /**
     * Builds a "wms" layer whose URL uses the reserved .invalid domain, so no real host serves its
     * tiles.
     */
    private static LayerItem customLayer(String name)
    {
        LayerItem layer = new LayerItem();
        layer.displayName = name;
        layer.layerType = "wms";
        layer.layerID = 1;
        layer.layerData = new LayerData(name, "https://example.invalid/{z}/{y}/{x}", "png", 1, 8, 256, "EPSG:3857", "wms", "Test");
        return layer;
    }

    /** Lets the main looper's clock run on, so layout and animation frames happen. */
    private static void frames()
    {
        // One second of looper time lets pending layout passes and animations, such as the
        // legend's slide, finish before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The camera height; the globe stand-in's Point3d offers only x and y to the app. */
    private static double height(Point3d position) throws ReflectiveOperationException
    {
        // z is read by reflection because nothing else in the test exposes the camera height.
        Field z = Point3d.class.getDeclaredField("z");
        z.setAccessible(true);
        return z.getDouble(position);
    }
}
