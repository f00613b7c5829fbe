/*
 * Adds four marker layers (earthquakes, marine, radiation, ports) through the real menu and
 * ServerView flow, with feeds served from src/test/data. Each test then checks the markers on the
 * globe in order, by position in radians and icon resource, and what a tap brings up: a toast for
 * earthquakes, and an alert dialog with a WebView page for the others. The layer model is reset
 * before each test and the default time zone is restored after it, because both are process-wide.
 * One test swaps in empty feeds and expects the layer warning toast with the loading view hidden
 * and no markers.
 */
package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordetor.com.earthplus.TestSupport.onGlobe;
import static tordetor.com.earthplus.TestSupport.startMain;
import static tordetor.com.earthplus.TestSupport.tap;
import static tordetor.com.earthplus.TestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.mousebird.maply.ScreenMarker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import datahost.DataHostServer;

/** The marker layers ServerView adds directly, drawn on the globe by their parsers, and their tap pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class PointLayersTest
{
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so substitute feeds
     * never reach another test.
     */
    @Rule
    public TemporaryFolder otherFeeds = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so this holds the zone from before that
     * test changed it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void resetModel()
    {
        TestSupport.resetModel();
    }

    /**
     * The radiation test changes the default zone, which would otherwise shift date formatting in
     * every later test.
     */
    @After
    public void restoreTimeZone()
    {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void earthquakesShowTheirMagnitudeOnTap() throws Exception
    {
        MainActivity main = addLayer(startMain(), R.string.earthquakes);
        // The feed is parsed off the main thread, so the test polls until both quakes have
        // markers.
        waitFor(() -> onGlobe(main, ScreenMarker.class).size() == 2);

        ScreenMarker quake = onGlobe(main, ScreenMarker.class).get(0);
        // Marker locations are in radians, longitude as X and latitude as Y: 142.3 degrees is
        // about 2.4836.
        assertEquals(Math.toRadians(142.3), quake.loc.getX(), 1e-9);
        assertEquals(Math.toRadians(38.1), quake.loc.getY(), 1e-9);
        assertEquals(R.drawable.target, shadowOf(quake.image).getCreatedFromResId());
        assertEquals(View.GONE, main.loading.getVisibility());

        tap(main, quake);
        // The expected text is formatted the same way from the epoch milliseconds, so it matches
        // in whatever locale and zone the tests run.
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(1700000000000L));
        assertEquals(when + "\nMagnitude: 4.6", ShadowToast.getTextOfLatestToast());
        // An earthquake tap shows only the toast and opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void marineMarkersTakeTheirStyleIconAndShowTheirDescription() throws Exception
    {
        MainActivity main = addLayer(startMain(), R.string.marine);
        waitFor(() -> onGlobe(main, ScreenMarker.class).size() == 3);

        List<ScreenMarker> markers = onGlobe(main, ScreenMarker.class);
        // The icons follow the marker order, one per style in the served feed.
        int[] icons = {R.drawable.buoy, R.drawable.ship, R.drawable.reddot};
        for (int i = 0; i < icons.length; i++)
        {
            assertEquals(icons[i], shadowOf(markers.get(i).image).getCreatedFromResId());
        }
        assertEquals(Math.toRadians(10.5), markers.get(2).loc.getX(), 1e-9);

        tap(main, markers.get(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Station 41001", shadowOf(dialog).getTitle());
        // The dialog's page is HTML handed to the WebView with a base URL, so its raw markup can
        // be searched.
        String page = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
        // The description is shown from its table on; the header before it is dropped.
        assertTrue(page.contains("<p><table border=\"1\"><tr><td>Wind 10 kt</td></tr></table></p>"));
        assertFalse(page.contains("<b>41001</b>"));
    }

    @Test
    public void radiationShowsOneMarkerPerDeviceAndItsReadingOnTap() throws Exception
    {
        // A device whose time zone is not UTC, the zone of the capture times
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity main = addLayer(startMain(), R.string.radiation);
        waitFor(() -> onGlobe(main, ScreenMarker.class).size() == 2);

        // Readings without a device or of another unit give no marker; each device keeps its last reading.
        List<ScreenMarker> markers = onGlobe(main, ScreenMarker.class);
        ScreenMarker fukushima = markers.get(0);
        ScreenMarker tokyo = markers.get(1);
        // The two devices get different icons, checked through the bitmap's source resource.
        assertEquals(Math.toRadians(141.1), fukushima.loc.getX(), 1e-9);
        assertEquals(R.drawable.radiation, shadowOf(fukushima.image).getCreatedFromResId());
        assertEquals(R.drawable.rad_warning, shadowOf(tokyo.image).getCreatedFromResId());

        tap(main, tokyo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tokyo", shadowOf(dialog).getTitle());
        String page = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
        // The capture time is parsed as UTC and shown in the New York default, so 12:30:05 UTC
        // must appear as 07:30:05 local time, five hours earlier. Printing the raw feed text would
        // fail this.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String updated = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(utc.parse("2024-03-09T12:30:05"));
        // The space before the value is part of the expected markup.
        assertTrue(page.contains("<td class=\"key\">Radiation level</td><td> 150.0cpm</td>"));
        assertTrue(page.contains("<td class=\"key\">Updated</td><td>" + updated + "</td>"));
        assertTrue(page.contains("<td class=\"key\">Location</td><td>Tokyo</td>"));
        assertTrue(page.contains("<td class=\"key\">Height</td><td>12</td>"));
    }

    @Test
    public void portsFromTheAssetShowTheirPropertiesOnTap() throws Exception
    {
        MainActivity main = addLayer(startMain(), R.string.port_index);
        // The ports come from the bundled asset; six of them are expected.
        waitFor(() -> onGlobe(main, ScreenMarker.class).size() == 6);

        ScreenMarker rotterdam = onGlobe(main, ScreenMarker.class).get(0);
        assertEquals(Math.toRadians(4.4833), rotterdam.loc.getX(), 1e-9);
        assertEquals(R.drawable.anchor, shadowOf(rotterdam.image).getCreatedFromResId());
        // Port markers are 20 pixels wide on screen.
        assertEquals(20, rotterdam.size.getX(), 0);
        // The loading view ServerView asked for is gone once the ports are drawn.
        assertFalse(MainActivity.showProgressDialog);
        assertEquals(View.GONE, main.loading.getVisibility());

        tap(main, rotterdam);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This page is passed through loadData base64-encoded, so it is decoded before searching,
        // unlike the other dialogs.
        String page = new String(Base64.decode(shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(page.contains("<td class=\"key\">PORT_NAME</td><td>Rotterdam</td>"));
        assertTrue(page.contains("<td class=\"key\">COUNTRY</td><td>Netherlands</td>"));
        assertTrue(page.contains("<td class=\"key\">HARBORSIZE</td><td>L</td>"));
    }

    @Test
    public void emptyFeedsShowTheWarning() throws Exception
    {
        // The main activity starts first because startMain points the data host at src/test/data;
        // the later starts switch it to the temporary folder.
        ActivityController<MainActivity> controller = startMain();
        // A marine feed with nested folders but no placemarks, followed by an empty JSON list for
        // the radiation readings.
        serveInstead("www.ndbc.noaa.gov/kml/marineobs_as_kml.php", "<kml><Document><Folder><Folder/></Folder></Document></kml>");
        serveInstead("api.safecast.org/measurements.json", "[]");
        String warning = controller.get().getString(R.string.layer_warning);

        MainActivity main = addLayer(controller, R.string.marine);
        waitFor(() -> warning.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.loading.getVisibility());

        // Clearing the toasts stops the second wait from matching the first warning.
        ShadowToast.reset();
        addLayer(controller, R.string.radiation);
        waitFor(() -> warning.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.loading.getVisibility());
        // Neither empty feed leaves a marker on the globe.
        assertTrue(onGlobe(main, ScreenMarker.class).isEmpty());
    }

    /** Adds the layer as the user does: the add-layer menu, the ServerView row, back to the globe. */
    private static MainActivity addLayer(ActivityController<MainActivity> controller, int title) throws InterruptedException
    {
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_add_layer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The globe is paused before ServerView starts, as when one activity covers another.
        controller.pause();
        ActivityController<ServerView> serverView = Robolectric.buildActivity(ServerView.class, intent).setup();
        TestSupport.clickServerRow(serverView.get(), title);
        serverView.pause();
        // The globe resumes only after the row click, so its resume sees the model as that click
        // left it.
        controller.resume();
        // ServerView is stopped and destroyed after the globe is back, the order Android uses when
        // returning.
        serverView.stop().destroy();
        return main;
    }

    /** Serves this body for the URL in place of the file under src/test/data, for this test only. */
    private void serveInstead(String hostAndPath, String body) throws IOException
    {
        // The file sits at host/path under the folder, the same layout as src/test/data.
        File file = new File(otherFeeds.getRoot(), hostAndPath);
        // Creates the host directory and any path directories above the file.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), body);
        DataHostServer.start(otherFeeds.getRoot());
    }
}
