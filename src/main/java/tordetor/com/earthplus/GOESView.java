package tordetor.com.earthplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Loops the latest GOES frames of one sector. The frame names come from the CDN folder's
 * directory listing; when it can't be had, the STAR page is shown instead.
 */
public class GOESView extends Activity
{
    /**
     * Nothing offers a band choice, so the "zz" in the passed URLs always becomes GeoColor.
     */
    private static final String BAND = "GEOCOLOR";
    /**
     * A frame in the listing, such as "20261231200_GOES19-ABI-CONUS-GEOCOLOR-1250x750.jpg": an
     * 11-digit time (year, day of year, hour, minute), the band, then width x height.
     */
    private static final Pattern FRAME_PATTERN = Pattern.compile("[0-9]{11}_[A-Za-z0-9-]+-" + BAND + "-([0-9]+)x[0-9]+\\.jpg");
    /**
     * The URL's length=12 asks for 12 frames.
     */
    private static final int FRAME_COUNT = 12;
    /**
     * The listing has each frame in several sizes. The loop uses the smallest size at least this
     * wide (about a phone screen), or the largest listed when all are narrower.
     */
    private static final int MIN_FRAME_WIDTH = 1000;
    private WebView webView = null;
    private String frameNames, theURL, cdnURL;
    /**
     * All four flags are set only on the UI thread, so they need no locking.
     */
    private boolean imagelistLoaded, htmlLoaded, animationError, removeAdsPurchased;
    private StickyBannerPlacement bannerPlacement;
    private FrameLayout adContainerView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        SharedPreferences receivedPrefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        //dark page variant for the web view
        boolean darkTheme = receivedPrefs.getBoolean("DARK", false);
        removeAdsPurchased = receivedPrefs.getBoolean("REMOVEADS", false);
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        adContainerView = findViewById(R.id.ad_view_container);
        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            return;
        }
        setTitle(extras.getInt("TITLE"));
        // A missing URL becomes "", and every "zz" in it is replaced, not just the first.
        theURL = extras.getString("URL", "").replace("zz", BAND);
        cdnURL = extras.getString("CDNURL", "").replace("zz", BAND);
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript is needed for the loadsatellite and loadstatic calls made by loadJScript.
        webSettings.setJavaScriptEnabled(true);
        // The page finishing and the frame names arriving can come in either order; both run on
        // the UI thread, and whichever comes second calls loadJScript.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView webview, String url)
            {
                htmlLoaded = true;
                if (imagelistLoaded) loadJScript();
            }
        });
        if (darkTheme)
        {
            webView.loadUrl("file:///android_asset/satloop_dark.html");
        }
        else
        {
            webView.loadUrl("file:///android_asset/satloop.html");
        }
        // The request starts after the page starts loading, so either one may finish first.
        loadFrameNames();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Ads are shown only when REMOVEADS is false. The interstitial takes priority, and the
        // banner is attached only when no interstitial is available.
        if (!removeAdsPurchased)
        {
            AATKit.onActivityResume(this);
            EarthPlusApp myApp = EarthPlusApp.getInstance();
            if (myApp != null)
            {
                FullscreenPlacement fullscreenPlacement = myApp.getInterstitialIfAvailable();
                if (fullscreenPlacement != null)
                {
                    fullscreenPlacement.show();
                }
                else
                {
                    bannerPlacement = myApp.getBannerIfAvailable();
                    if (bannerPlacement != null)
                    {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View banner = bannerPlacement.getPlacementView();
                        adContainerView.addView(banner);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        if (!removeAdsPurchased)
        {
            if (bannerPlacement != null)
            {
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);
            // Clearing the container keeps the next onResume from adding a second banner view.
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // This runs whatever REMOVEADS says.
        adContainerView.removeAllViews();
        super.onDestroy();
    }

    private void loadFrameNames()
    {
        EarthPlusApp myApp = EarthPlusApp.getInstance();
        if (myApp == null) return;
        Request request = new Request.Builder().url(cdnURL).build();
        // A weak reference keeps a pending request from holding the activity; if the activity is
        // gone, framesReady drops the result.
        final WeakReference<GOESView> weakActivity = new WeakReference<>(this);
        myApp.getOkhttpClient().newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e)
            {
                // A failed request still counts as the list being loaded, with no names, so the
                // static page is shown.
                framesReady(weakActivity.get(), null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
            {
                String names = null;
                try
                {
                    // The body is read even for an error status; its text is then dropped and
                    // names stays null.
                    String listing = response.body().string();
                    if (response.isSuccessful()) names = lastFrames(listing);
                }
                catch (Exception ignored) { }
                framesReady(weakActivity.get(), names);
            }
        });
    }

    /**
     * Picks the frame names out of the folder listing: each name counts once, frames are grouped
     * by width, one width is chosen (see MIN_FRAME_WIDTH), and the last FRAME_COUNT names in time
     * order are returned as a JSON array, or null when the listing has no frames.
     */
    private static String lastFrames(String listing)
    {
        TreeMap<Integer, TreeSet<String>> framesByWidth = new TreeMap<>();
        Matcher m = FRAME_PATTERN.matcher(listing);
        while (m.find())
        {
            int width = Integer.parseInt(m.group(1));
            // The TreeSet keeps a name listed twice only once.
            if (!framesByWidth.containsKey(width)) framesByWidth.put(width, new TreeSet<>());
            framesByWidth.get(width).add(m.group(0));
        }
        if (framesByWidth.isEmpty()) return null;
        // For example, widths 416, 1250 and 2500 give 1250, and widths 416 and 625 give 625.
        Integer width = framesByWidth.ceilingKey(MIN_FRAME_WIDTH);
        if (width == null) width = framesByWidth.lastKey();
        // The names start with the time, so their sorted order is time order.
        ArrayList<String> frames = new ArrayList<>(framesByWidth.get(width));
        // With 30 frames, indexes 18 to 29 are kept; with fewer than 12, all are kept. The result
        // is a JSON array literal such as ["a.jpg","b.jpg"].
        return new JSONArray(frames.subList(Math.max(0, frames.size() - FRAME_COUNT), frames.size())).toString();
    }

    private static void framesReady(final GOESView activity, final String names)
    {
        // A collected activity means the result is dropped.
        if (activity == null) return;
        activity.runOnUiThread(() ->
        {
            activity.frameNames = names;
            // Without frame names the static page is shown instead of the loop.
            activity.animationError = names == null;
            activity.imagelistLoaded = true;
            if (activity.htmlLoaded) activity.loadJScript();
        });
    }

    private void loadJScript()
    {
        // The activity may have been destroyed between the post and this run.
        if (isDestroyed()) return;
        // The URLs and names are put straight into the JavaScript call, so they must not contain
        // unescaped quotes.
        if (animationError)
        {
            webView.loadUrl("javascript:loadstatic('" + theURL + "');");
        }
        else
        {
            webView.loadUrl("javascript:loadsatellite('" + cdnURL + "'," + frameNames + ");");
        }
    }
}
