/*
 * Drives the app's WebView screens under Robolectric in the way a user reaches them. tapToStart
 * opens a list screen, taps a row by its title and returns the intent that the tap fired, and
 * start then launches that intent as the next screen. start keeps every ActivityController in
 * screens and pauses and stops the previous top screen first, so each test builds up a stack of
 * screens. Assertions read what the shadow WebView last loaded (a URL, or loadDataWithBaseURL
 * data) and compare request counts from TestSupport.requests taken before and after a step.
 * Preference flags such as STORMS and REMOVEADS are written before the screens that follow are
 * built.
 */
package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The screens that show the NOAA pages and loops in a WebView: cyclone feeds, radar, satellites, GOES. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
    /**
     * The expected loop calls put the image folder NEATL + "img/" in front of the frame names.
     */
    private static final String NEATL = "https://www.ssd.noaa.gov/eumet/neatl/";
    /**
     * Controllers in the order start built them; the last one is the screen on top, which start
     * and the leave-while-loading step pause, stop or destroy.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Each test starts with TestSupport's hosts running; every request count is compared with
        // a value read earlier in the same test, never with zero.
        TestSupport.startHosts();
    }

    @Test
    public void cycloneFeedsListedAndRowsOpenTheirPages() throws Exception
    {
        // Written before the first screen is built, so every screen in this test is created with
        // the flag already set.
        setFlag("STORMS");
        Intent feeds = tapToStart(ServerView.class, null, R.string.tropical_cyclone);
        Activity feedView = start(FeedView.class, feeds);
        WebView loading = feedView.findViewById(R.id.webview);
        assertEquals("file:///android_asset/loading.html", shadowOf(loading).getLastLoadedUrl());

        // The adapter is set only after the feeds are parsed, so the rows below exist once this
        // wait returns.
        TestSupport.waitFor(() -> ((RecyclerView) feedView.findViewById(R.id.list)).getAdapter() != null);
        assertEquals(View.GONE, loading.getVisibility());
        List<String> rows = new ArrayList<>();
        // Each row is joined as "title | subtitle", so one assertEquals checks the row order and
        // both texts.
        for (View row : rows(feedView)) rows.add(text(row, R.id.title) + " | " + text(row, R.id.subtitle));
        assertEquals(Arrays.asList("Tropical Storm Alpha | Atlantic Cyclone Basin",
                "No storms in the E. Pacific cyclone basin. | Eastern Pacific",
                "Hurricane Iona | Central Pacific Cyclone Basin"), rows);

        // The empty basin's row opens nothing; a row with only a link opens its page.
        tap(feedView, "No storms in the E. Pacific cyclone basin.");
        // null means the tap started no activity.
        assertNull(shadowOf(feedView).getNextStartedActivity());
        tap(feedView, "Hurricane Iona");
        // getNextStartedActivity removes the intent it returns, so each check sees only what the
        // latest tap started.
        Intent page = shadowOf(feedView).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.nhc.noaa.gov/refresh/graphics_cp1.shtml", page.getStringExtra("URL"));

        tap(feedView, "Tropical Storm Alpha");
        Intent summary = shadowOf(feedView).getNextStartedActivity();
        assertEquals(CycloneView.class.getName(), summary.getComponent().getClassName());
        assertEquals("https://www.nhc.noaa.gov/index-at.xml", summary.getStringExtra("URL"));
        // A row with a summary goes to CycloneView with SUMMARYLINK set, and its SUMMARY html
        // starts with a link wrapping an image.
        assertTrue(summary.getBooleanExtra("SUMMARYLINK", false));
        String html = summary.getStringExtra("SUMMARY");
        assertTrue(html, html.startsWith("<a href=\"https://www.nhc.noaa.gov/refresh/graphics_at1.shtml\"><img "));

        Activity cycloneView = start(CycloneView.class, summary);
        // The summary is shown through loadDataWithBaseURL with the feed URL as its base, and the
        // test checks that base below.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) cycloneView.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        assertEquals("https://www.nhc.noaa.gov/index-at.xml", shown.baseUrl);
        assertTrue(shown.data, shown.data.contains("<body>" + html + "</body>"));

        // Opened with no summary: the no-data message, not the loading page
        Activity noSummary = start(CycloneView.class, new Intent().putExtra("URL", "https://www.nhc.noaa.gov/index-at.xml"));
        // With no SUMMARY extra, the page data holds the no-data text.
        assertTrue(shadowOf((WebView) noSummary.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("There is currently no data"));

        // Left while the feeds load: the completion posted for the list finds no screen to tell
        FeedParserFragment loader = (FeedParserFragment) start(FeedView.class, feeds).getFragmentManager().findFragmentByTag("feed_task_fragment");
        // Polls with real sleeps for up to 10 s; the main looper is not idled in this loop, so
        // anything the loader posts to it stays queued.
        for (long end = System.currentTimeMillis() + 10000; !loader.loadedData && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue(loader.loadedData);
        // A short pause after loadedData turns true, so the loader's completion can be queued
        // before the screen is torn down.
        Thread.sleep(200);
        // The top screen is the FeedView just started; it is destroyed before the looper runs.
        screens.get(screens.size() - 1).pause().stop().destroy();
        // Runs the queued completion against the destroyed screen; the test passes only if this
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void radarLoopLoaded() throws Exception
    {
        // Started without extras: no page and no crash
        Activity empty = start(RadarView.class, null);
        // Without extras, the WebView received no data at all.
        assertNull(shadowOf((WebView) empty.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());

        Activity radarView = start(RadarView.class, tapToStart(ServerView.class, null, R.string.weather_radar));
        WebView webView = radarView.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://radar.weather.gov", page.baseUrl);
        assertTrue(page.data.contains("<img id=\"uvimage\" src=\"https://radar.weather.gov/ridge/standard/CONUS_loop.gif\""));
        // Robolectric's WebView never finishes a page, so the test calls onPageFinished itself;
        // the client then calls adjustImage through loadUrl.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://radar.weather.gov");
        assertEquals("javascript:adjustImage();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void satelliteLoopGetsTheLastEightFrames() throws Exception
    {
        // Read before the screen starts, so the +1 below proves the names file was fetched exactly
        // once.
        int fetched = TestSupport.requests("www.ssd.noaa.gov/eumet/neatl/txtfiles/rb_names.txt");
        Activity satelliteView = startSatelliteView();
        assertEquals(fetched + 1, TestSupport.requests("www.ssd.noaa.gov/eumet/neatl/txtfiles/rb_names.txt"));
        assertEquals("javascript:loadsatellite('" + NEATL + "img/'," + names("rb") + ");", lastUrl(satelliteView));
    }

    @Test
    public void changingTheInstrumentNeedsRemoveAds() throws Exception
    {
        int fetched = TestSupport.requests("www.ssd.noaa.gov/eumet/neatl/txtfiles/avn_names.txt");
        Activity satelliteView = startSatelliteView();
        pick(satelliteView, R.id.sat_avn);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertEquals(satelliteView.getString(R.string.sat_no_ads_removed_warning), shadowOf(warning).getMessage().toString());
        assertEquals(fetched, TestSupport.requests("www.ssd.noaa.gov/eumet/neatl/txtfiles/avn_names.txt"));

        // Committed before a new SatelliteView is started, so the new screen is created with the
        // flag set.
        setFlag("REMOVEADS");
        Activity paidView = startSatelliteView();
        // No names file for bd (404): the static page; the next instrument's loop still loads.
        pick(paidView, R.id.sat_bd);
        // With no names file for bd, the screen falls back to a loadstatic call instead of a loop.
        TestSupport.waitFor(() -> lastUrl(paidView).startsWith("javascript:loadstatic("));
        pick(paidView, R.id.sat_avn);
        TestSupport.waitFor(() -> lastUrl(paidView).contains("avn.jpg"));
        // One fetch in all: the paid screen's pick added it, and the refused pick on the first
        // screen added none.
        assertEquals(fetched + 1, TestSupport.requests("www.ssd.noaa.gov/eumet/neatl/txtfiles/avn_names.txt"));
        assertEquals("javascript:loadsatellite('" + NEATL + "img/'," + names("avn") + ");", lastUrl(paidView));
        // The picked instrument is also stored as SAT_INSTR.
        assertEquals("avn", prefs().getString("SAT_INSTR", null));
    }

    @Test
    public void goesLoopFromTheFolderListingOrTheStaticPage() throws Exception
    {
        Intent satellites = tapToStart(ServerView.class, null, R.string.weather_satellite);
        Activity conus = startWithPage(GOESView.class, tapToStart(SatelliteListView.class, satellites, R.string.conus));
        TestSupport.waitFor(() -> lastUrl(conus).startsWith("javascript:"));
        StringBuilder frames = new StringBuilder();
        // Builds the 12 frame minutes. The step is 5, except after a :55 minute, where it is 45:
        // 1205, 1210 … 1255, then 1255 + 45 = 1300, and the loop stops because 1305 > 1300.
        for (int minute = 1205; minute <= 1300; minute += minute % 100 == 55 ? 45 : 5)
        {
            frames.append(frames.length() == 0 ? "[" : ",").append("\"2025274").append(minute).append("_GOES19-ABI-CONUS-GEOCOLOR-1250x750.jpg\"");
        }
        // The loop call carries the folder URL and the frame list; `frames` lacks only its closing
        // bracket, which "]);" adds.
        assertEquals("javascript:loadsatellite('https://cdn.star.nesdis.noaa.gov/GOES19/ABI/CONUS/GEOCOLOR/'," + frames + "]);", lastUrl(conus));

        // No listing for the eastern US folder (404): the STAR page instead.
        int fetched = TestSupport.requests("cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/EUS/GEOCOLOR/");
        Activity east = startWithPage(GOESView.class, tapToStart(SatelliteListView.class, satellites, R.string.us_east));
        TestSupport.waitFor(() -> lastUrl(east).startsWith("javascript:"));
        // One request for the folder listing; the 404 leads to the loadstatic call checked next.
        assertEquals(fetched + 1, TestSupport.requests("cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/EUS/GEOCOLOR/"));
        assertEquals("javascript:loadstatic('https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=eus&band=GEOCOLOR&length=12');", lastUrl(east));
    }

    /** ServerView's satellite row, then the Northeastern Atlantic row; waits for the loop call. */
    private Activity startSatelliteView() throws Exception
    {
        Intent satellites = tapToStart(ServerView.class, null, R.string.weather_satellite);
        Activity satelliteView = startWithPage(SatelliteView.class, tapToStart(SatelliteListView.class, satellites, R.string.northeastern_atlantic));
        // Waits past the satloop.html load until the screen makes its javascript: loop call.
        TestSupport.waitFor(() -> lastUrl(satelliteView).startsWith("javascript:"));
        return satelliteView;
    }

    /** The last eight of the nine served names, as the loop page gets them. */
    private static String names(String instrument)
    {
        StringBuilder names = new StringBuilder();
        // i runs from 1 to 8: "[\"20251001_1201rb.jpg\"" first, then ",\"20251001_1202rb.jpg\"" up
        // to ",\"20251001_1208rb.jpg\"", then "]".
        for (int i = 1; i < 9; i++) names.append(i == 1 ? "[" : ",").append("\"20251001_120").append(i).append(instrument).append(".jpg\"");
        return names.append("]").toString();
    }

    /** Starts the screen, checks it loaded the loop page, and finishes that page as the WebView would. */
    private Activity startWithPage(Class<? extends Activity> type, Intent intent)
    {
        Activity activity = start(type, intent);
        WebView webView = activity.findViewById(R.id.webview);
        // The screen must have loaded the bundled loop page before any loop call can be made.
        assertEquals("file:///android_asset/satloop.html", shadowOf(webView).getLastLoadedUrl());
        // Robolectric never finishes pages, so the screen's onPageFinished logic runs only when
        // the test calls it here.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/satloop.html");
        return activity;
    }

    private static String lastUrl(Activity activity)
    {
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // An empty string instead of null lets the waitFor conditions call startsWith or contains
        // before anything has loaded.
        return url == null ? "" : url;
    }

    /** Taps an entry of the instrument submenu in the activity's options menu. */
    private static void pick(Activity activity, int itemId) throws InterruptedException
    {
        // Runs the menu item as a tap would; true means the window handled the item.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
        // The condition holds at once, so this returns after a single waitFor pass.
        TestSupport.waitFor(() -> true);
    }

    /** Starts the list screen (with the intent that started it, if any), taps a row and returns what it started. */
    private Intent tapToStart(Class<? extends Activity> type, Intent intent, int rowTitle)
    {
        Activity list = start(type, intent);
        tap(list, list.getString(rowTitle));
        Intent started = shadowOf(list).getNextStartedActivity();
        // A tap that started nothing fails here rather than as a null dereference later.
        assertNotNull(started);
        return started;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent)
    {
        // The screen on top goes to the background first, as when Android brings up the next one
        // (the app's one banner view moves with it).
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
        // setup() takes the screen through create, start, post-create, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Runs the work queued on the main looper during creation before the test inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The list's rows after laying it out tall enough for all of them. */
    private static List<View> rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.list);
        // The list is measured and laid out 480 by 8000 pixels; without a layout pass the
        // RecyclerView has no child rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        // Only rows that fit in the 8000-pixel height become children.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static void tap(Activity activity, String title)
    {
        for (View row : rows(activity))
        {
            // The first row whose title matches is clicked; if none matches, fail ends the test.
            if (title.equals(text(row, R.id.title)))
            {
                // true means a click listener ran.
                assertTrue(row.performClick());
                return;
            }
        }
        fail("no row " + title);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static android.content.SharedPreferences prefs()
    {
        // This is the preferences file that the flags and SAT_INSTR are written to and read from
        // in these tests.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
    }

    private static void setFlag(String flag)
    {
        // commit writes at once, unlike apply, so the flag is stored before the next screen
        // starts.
        prefs().edit().putBoolean(flag, true).commit();
    }
}
