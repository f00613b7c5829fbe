package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordetor.com.earthplus.TestSupport.requests;
import static tordetor.com.earthplus.TestSupport.tilesOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mousebird.maply.QuadImageTileLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * NASA imagery and animated layers: ServerView row -> WMSTLayerListView (NASAParserFragment reading the
 * served WMTS capabilities: Sea Ice daily 2020-01-01..03, Coastlines static, SST monthly) -> the globe.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NasaImageryTest
{
    private static final String SEA_ICE = "gibs.earthdata.nasa.gov/wmts/epsg3857/best/Sea_Ice_Daily/default/";
    // Only tile 1/0/0 (z/y/x) of each Sea Ice date is served; the other three tiles of zoom 1 are missing.
    private static final String TILE = "GoogleMapsCompatible_Level6/1/0/0.png";
    private static final String COLOR_MAP = "gibs.earthdata.nasa.gov/colormaps/v1.3/Sea_Ice_Daily.xml";

    /**
     * Kept as fields so each helper can pause and resume the globe and the list around the screens
     * it opens.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<WMSTLayerListView> listScreen;
    // The intent with which the globe started the AnimationDateDialog on screen
    private Intent dialogRequest;

    @Before
    public void startApp() throws Exception
    {
        // Runs before startMain so every test starts the globe from a reset layer model.
        TestSupport.resetModel();
        main = TestSupport.startMain();
    }

    @Test
    public void listComesFromTheCapabilitiesAndSearchNarrowsIt() throws Exception
    {
        WMSTLayerListView list = openList(R.string.nasa_imagery);

        // Rows keep the order of the layers in the capabilities.
        assertEquals(Arrays.asList("Sea Ice Extent (Daily)", "Coastlines (Static)", "Sea Surface Temperature (Monthly)"), titles(list));
        LayerData seaIce = adapter(list).getItem(0);
        assertEquals("https://" + COLOR_MAP, seaIce.legendURL);
        // The template has {y} before {x}, matching the z/y/x order of TILE. Without a chosen date
        // it has no date segment.
        assertEquals("https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/Sea_Ice_Daily/default/GoogleMapsCompatible_Level6/{z}/{y}/{x}", seaIce.url);
        assertEquals("png", seaIce.ext);
        // Taken from the tile matrix set name, GoogleMapsCompatible_Level6.
        assertEquals(6, seaIce.maxZoom);
        assertTrue(seaIce.hasTimeDimension);
        assertEquals("2020-01-01", seaIce.startDate);
        assertEquals("2020-01-03", seaIce.endDate);
        // 'D' for the daily layer; the Sea Surface Temperature layer is monthly.
        assertEquals('D', seaIce.dateInterval);
        // The static layer after a temporal one starts from the defaults
        LayerData coastlines = adapter(list).getItem(1);
        assertEquals("https://gibs.earthdata.nasa.gov/legends/Coastlines_H.svg", coastlines.legendURL);
        assertFalse(coastlines.hasTimeDimension);
        // Empty strings, not the dates of the Sea Ice layer parsed just before it.
        assertEquals("", coastlines.startDate);
        assertEquals("", coastlines.endDate);

        // SearchDialog: OK returns the text, which the list filters its titles by (case ignored)
        ShadowActivity.IntentForResult search = startSearch(list);
        // Built from the intent the list started, so the dialog sees the same extras it would on a
        // device.
        SearchDialog dialog = Robolectric.buildActivity(SearchDialog.class, search.intent).setup().get();
        ((EditText) dialog.findViewById(R.id.searchtext)).setText("sea");
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("sea", shadowOf(dialog).getResultIntent().getStringExtra("SEARCHTEXT"));
        // Passes the request intent so the list can match the result to its search request.
        shadowOf(list).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals(Arrays.asList("Sea Ice Extent (Daily)", "Sea Surface Temperature (Monthly)"), titles(list));

        // Cancel returns RESULT_CANCELED without text; the list stays as it was
        search = startSearch(list);
        dialog = Robolectric.buildActivity(SearchDialog.class, search.intent).setup().get();
        ((EditText) dialog.findViewById(R.id.searchtext)).setText("coast");
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertNull(shadowOf(dialog).getResultIntent());
        // The result carries no data, so the "sea" filter from the first search must survive it.
        shadowOf(list).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Sea Ice Extent (Daily)", "Sea Surface Temperature (Monthly)"), titles(list));
    }

    @Test
    public void pickedLayerIsDrawnAndItsChosenDateGoesIntoTheTileUrl() throws Exception
    {
        // Baselines are read first because the served request counts are not reset between tests.
        // The assertions check the increase only.
        int undated = requests(SEA_ICE + TILE);
        int dated = requests(SEA_ICE + "2020-01-02/" + TILE);
        pick(openList(R.string.nasa_imagery), "Sea Ice Extent (Daily)");
        // openList left the globe paused; resuming it makes the globe draw the picked layer.
        main.resume();

        LayerItem seaIce = TestSupport.layerNamed("Sea Ice Extent (Daily)");
        // One tile is expected because only one tile of zoom 1 is served.
        TestSupport.waitFor(() -> seaIce.globeLayer != null && tilesOf(main.get(), seaIce.globeLayer).size() == 1);
        assertEquals(undated + 1, requests(SEA_ICE + TILE));

        // The date button offers the layer's dates; the chosen day goes into the URL and the tiles are fetched again
        DateButton dateButton = main.get().findViewById(R.id.date_button);
        assertTrue(dateButton.isEnabled());
        assertSame(seaIce, dateButton.topLayer);
        dateButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2020, 0, 2) is 2020-01-02.
        picker.updateDate(2020, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the new tile and the dated request together, since the old tile may still
        // count as one.
        TestSupport.waitFor(() -> seaIce.globeLayer != null && tilesOf(main.get(), seaIce.globeLayer).size() == 1
                && requests(SEA_ICE + "2020-01-02/" + TILE) == dated + 1);
        assertEquals("https://" + SEA_ICE + "2020-01-02/GoogleMapsCompatible_Level6/{z}/{y}/{x}", seaIce.layerData.url);
        // Unchanged: reloading asks only for the dated URL, never the undated one again.
        assertEquals(undated + 1, requests(SEA_ICE + TILE));
    }

    @Test
    public void pickedLayerShowsItsColourMapAsTheLegend() throws Exception
    {
        int fetched = requests(COLOR_MAP);
        pick(openList(R.string.nasa_imagery), "Sea Ice Extent (Daily)");
        main.resume();

        LegendView legend = main.get().findViewById(R.id.legendview);
        // The legend is loaded asynchronously. Reading the HTML before it is loaded would give
        // null.
        TestSupport.waitFor(() -> shadowOf(legend).getLastLoadDataWithBaseURL() != null);
        assertEquals(fetched + 1, requests(COLOR_MAP));
        // The map after "No Data": its title and units, its labels and one cell per entry
        String html = shadowOf(legend).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(">Sea Ice Concentration (%)</td>"));
        assertTrue(html, html.contains(">15 %</td>") && html.contains(">100 %</td>"));
        assertTrue(html, html.contains("rgb(0,0,128);") && html.contains("rgb(255,255,255);"));
        assertTrue(TestSupport.legendItem(main.get()).isVisible());
        assertEquals(main.get().getString(R.string.hide_legend), TestSupport.legendItem(main.get()).getTitle().toString());
    }

    @Test
    public void animatedLayerGetsOneFramePerDateAndIsReplacedAndRemoved() throws Exception
    {
        // Set before openList, because ServerView shows the animated layers row only with this
        // flag. commit() writes synchronously.
        main.get().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().putBoolean("ANIMATION", true).commit();
        // One baseline per frame date, in range order.
        int[] frames = { requests(SEA_ICE + "2020-01-01/" + TILE), requests(SEA_ICE + "2020-01-02/" + TILE), requests(SEA_ICE + "2020-01-03/" + TILE) };
        WMSTLayerListView list = openList(R.string.animated_layers);
        // Only layers with a time range, the static one left out
        assertEquals(Arrays.asList("Sea Ice Extent (Daily)", "Sea Surface Temperature (Monthly)"), titles(list));
        pick(list, "Sea Ice Extent (Daily)");
        main.resume();
        // The animated layer is a separate model entry, named with the " - animated" suffix.
        LayerItem seaIce = TestSupport.layerNamed("Sea Ice Extent (Daily) - animated");

        // Drawing the layer asks for the date range; the dialog offers the whole range, by day,
        // and a picked start date is a frame too
        AnimationDateDialog dialog = dateDialog();
        dialog.findViewById(R.id.startdatevalue).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picking the first day of the range must keep it as the first frame, not skip it.
        picker.updateDate(2020, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        dialog.findViewById(R.id.ok).performClick();
        // Daily steps from 2020-01-01 to 2020-01-03, both ends included, give three frames.
        assertEquals(Arrays.asList("2020-01-01", "2020-01-02", "2020-01-03"),
                shadowOf(dialog).getResultIntent().getStringArrayListExtra("DATES"));
        returnToGlobe(dialog);
        // Kept to check later that a new animation replaces this layer object and removes it from
        // the globe.
        QuadImageTileLayer first = seaIce.globeLayer;
        assertNotNull("the model's layer holds the animation", first);
        // Three tiles, one per frame, since each date serves only tile 1/0/0.
        TestSupport.waitFor(() -> tilesOf(main.get(), first).size() == 3);
        assertEquals(frames[0] + 1, requests(SEA_ICE + "2020-01-01/" + TILE));
        assertEquals(frames[1] + 1, requests(SEA_ICE + "2020-01-02/" + TILE));
        assertEquals(frames[2] + 1, requests(SEA_ICE + "2020-01-03/" + TILE));

        // Dates chosen again from the date button, monthly: one frame, and it replaces the first animation
        main.get().findViewById(R.id.date_button).performClick();
        dialog = dateDialog();
        dialog.findViewById(R.id.monthinterval).performClick();
        dialog.findViewById(R.id.ok).performClick();
        // A monthly step over a three-day range leaves a single frame.
        assertEquals(Arrays.asList("2020-01-03"), shadowOf(dialog).getResultIntent().getStringArrayListExtra("DATES"));
        returnToGlobe(dialog);
        QuadImageTileLayer second = seaIce.globeLayer;
        // The model must hold a new layer object, not a reloaded first one.
        TestSupport.waitFor(() -> second != first && tilesOf(main.get(), second).size() == 1);
        assertFalse(globeObjects().contains(first));

        // A range the dialog can't read (a month alone) ends it as Cancel does; the animation stays
        seaIce.layerData.startDate = "2020-01";
        main.get().findViewById(R.id.date_button).performClick();
        dialog = dateDialog();
        // The dialog ends during setup without a click. It still returns LAYERNAME so the globe
        // can tell which layer was asked about.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertEquals(seaIce.displayName, shadowOf(dialog).getResultIntent().getStringExtra("LAYERNAME"));
        returnToGlobe(dialog);
        // The cancelled request leaves the model's layer untouched.
        assertSame(second, seaIce.globeLayer);

        // Switched off in the layer list, changeLayers takes it off the globe
        TestSupport.clickRow(TestSupport.layerList(main.get()), LayerModel.getInstance().mLayerList.indexOf(seaIce));
        assertFalse(seaIce.isEnabled);
        assertNull(seaIce.globeLayer);
        assertFalse(globeObjects().contains(second));
    }

    /** Menu "add layer", then the ServerView row with that title; returns the layer list once it has loaded. */
    private WMSTLayerListView openList(int rowTitle) throws Exception
    {
        shadowOf(main.get()).clickMenuItem(R.id.menu_add_layer);
        Intent serverIntent = shadowOf(main.get()).getNextStartedActivity();
        // Paused as a device would be while another activity covers the globe.
        main.pause();
        ActivityController<ServerView> server = Robolectric.buildActivity(ServerView.class, serverIntent).setup();
        TestSupport.clickServerRow(server.get(), rowTitle);

        Intent listIntent = shadowOf(server.get()).getNextStartedActivity();
        server.pause();
        listScreen = Robolectric.buildActivity(WMSTLayerListView.class, listIntent).setup();
        WMSTLayerListView list = listScreen.get();
        // The adapter is set only after the capabilities are parsed, so the list is empty until
        // then.
        TestSupport.waitFor(() -> ((RecyclerView) list.findViewById(R.id.list)).getAdapter() != null);
        return list;
    }

    /** Taps the row with that title; the list adds the layer and closes. */
    private void pick(WMSTLayerListView list, String title) throws Exception
    {
        TestSupport.clickRow(list.findViewById(R.id.list), titles(list).indexOf(title));
        assertTrue(list.isFinishing());
        // The list has finished. Pausing it lets the globe resume in its place.
        listScreen.pause();
    }

    /** WMSTLayerListView's code that starts SearchDialog (the menu it shows leaves the search item out). */
    private static ShadowActivity.IntentForResult startSearch(WMSTLayerListView list)
    {
        // clickMenuItem calls the options handler directly, so the item works even though the
        // shown menu omits it.
        shadowOf(list).clickMenuItem(R.id.menusearch);
        ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SearchDialog.class.getName(), search.intent.getComponent().getClassName());
        return search;
    }

    /** The AnimationDateDialog the globe started, given its intent as delivered to another activity. */
    private AnimationDateDialog dateDialog()
    {
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(AnimationDateDialog.class.getName(), started.intent.getComponent().getClassName());
        main.pause();
        // Gets the parcelled copy, so the dialog cannot change the model's LayerItem through a
        // shared reference.
        AnimationDateDialog dialog = Robolectric.buildActivity(AnimationDateDialog.class, delivered(started.intent)).setup().get();
        // Kept as the request that returnToGlobe hands back with the dialog's result.
        dialogRequest = started.intent;
        return dialog;
    }

    private void returnToGlobe(AnimationDateDialog dialog) throws Exception
    {
        assertTrue(dialog.isFinishing());
        // The result is parcelled too, so the globe receives copies, as on a device.
        shadowOf(main.get()).receiveResult(dialogRequest, shadowOf(dialog).getResultCode(), delivered(shadowOf(dialog).getResultIntent()));
        main.resume();
        TestSupport.waitFor(() -> true);
    }

    /** The intent as another activity gets it: marshalled, so its LayerItem is a copy, as on a device. */
    private static Intent delivered(Intent intent)
    {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the beginning and not where writing stopped.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Needed so the LayerItem extra is unmarshalled with the test's class loader. Without it,
        // reading the app's Parcelable fails.
        copy.setExtrasClassLoader(NasaImageryTest.class.getClassLoader());
        return copy;
    }

    private static LayerItemFeedRecyclerViewAdapter adapter(WMSTLayerListView list)
    {
        return (LayerItemFeedRecyclerViewAdapter) ((RecyclerView) list.findViewById(R.id.list)).getAdapter();
    }

    private static List<String> titles(WMSTLayerListView list)
    {
        List<String> titles = new ArrayList<>();
        // Reads the adapter rows, so the titles reflect any search filter in force.
        for (int i = 0; i < adapter(list).getItemCount(); i++) titles.add(adapter(list).getItem(i).title);
        return titles;
    }

    private List<Object> globeObjects()
    {
        return TestSupport.globe(main.get()).getGlobeControl().getObjects();
    }
}
