/*
 * Sets up the database and ad libraries, and counts started activities to learn when the app comes
 * to the foreground and when it leaves. It keeps the banner and full-screen ad placements, plus
 * flags that the ad library's listener callbacks set and that the getters check before handing a
 * placement out. It also offers a static thread pool, a main-thread handler and a lazily built
 * HTTP client. getNowcoastCapabilities uses that client to fetch a map service's capabilities
 * document and passes the resulting LayerItem, or null, to the single registered listener.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKitConfiguration;
import com.intentsoftware.addapptr.BannerPlacementSize;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.FullscreenPlacementListener;
import com.intentsoftware.addapptr.NonIABConsent;
import com.intentsoftware.addapptr.Placement;
import com.intentsoftware.addapptr.SimpleConsent;
import com.intentsoftware.addapptr.StickyBannerPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacementListener;

import io.realm.Realm;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EarthPlusApp extends Application implements Application.ActivityLifecycleCallbacks, StickyBannerPlacementListener, FullscreenPlacementListener
{
    /**
     * Null until onCreate runs, and returned by getInstance.
     */
    private static EarthPlusApp sInstance;
    /**
     * Creates threads as they are needed and reuses idle ones; it is shared app-wide through
     * getExecutor.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private StickyBannerPlacement mBannerAd;
    private FullscreenPlacement mInterstitialAd;
    private OkHttpClient okhttpClient;
    private OnServerListener mListener;
    /**
     * interstitialDisplayed stays true from the first pause or resume for the full-screen ad until
     * the app goes to the background; bannerReady follows the latest banner load result.
     */
    private boolean interstitialDisplayed = false, bannerReady = false;

    /**
     * Handler on the main looper whose messages are asynchronous, so sync barriers do not hold
     * them back.
     */
    public final Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    public interface OnServerListener
    {
        void dataReady(LayerItem data);
    }

    @NonNull
    public static Executor getExecutor()
    {
        return executorService;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so getInstance works for everything that runs after application start.
        sInstance = this;

        registerActivityLifecycleCallbacks(this);
        Realm.init(this);

        // Initialise the Ad SDK.
        final AATKitConfiguration configuration = new AATKitConfiguration(this);
        // Consent is put on the configuration before AATKit.init, which receives the whole
        // configuration at once.
        SimpleConsent consent = new SimpleConsent(NonIABConsent.OBTAINED);
        configuration.setConsent(consent);

        // Initialize the Ad SDK
        AATKit.init(configuration);
    }

    /**
     * Number of activities that are started and not yet stopped; a change from 0 to 1 means the
     * app came to the foreground.
     */
    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations = false;


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Opening activity B from A starts B before stopping A, so the count goes 1, 2, 1 and ads
        // are not reloaded. After a rotation the flag is true, so the restart from 0 to 1 is
        // skipped as well.
        if (++activityReferences == 1 && !isActivityChangingConfigurations)
        {
            final SharedPreferences pref = getSharedPreferences("PrefsFile", MODE_PRIVATE);
            // Read here with a default of 0 but not written here; a value of 4 or more adds an
            // interstitial to the banner.
            final int timesOpened = pref.getInt("TIMESOPENED", 0);
            final boolean noAds = pref.getBoolean("PREMIUM", false) || pref.getBoolean("ADFREE", false);
            if (!noAds)
            {
                if (timesOpened > 3) loadInterstitial();
                loadBannerAd(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Recorded before the count drops, so a stop caused by a configuration change is not taken
        // as leaving the app.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        if (--activityReferences == 0 && !isActivityChangingConfigurations)
        {
            // we are in the background now.
            interstitialDisplayed = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onHaveAd(Placement placement)
    {
        // Both placements share this listener, so the placement name decides which flag changes.
        if (placement.getName().equals("BannerPlacement")) bannerReady = true;
    }

    @Override
    public void onNoAd(Placement placement)
    {
        if (placement.getName().equals("BannerPlacement")) bannerReady = false;
    }

    @Override
    public void onPauseForAd(Placement placement)
    {
        // Once set, getInterstitialIfAvailable returns null until onActivityStopped clears the
        // flag.
        if (placement.getName().equals("InterstitialPlacement")) interstitialDisplayed = true;
    }

    @Override
    public void onResumeAfterAd(Placement placement)
    {
        if (placement.getName().equals("InterstitialPlacement")) interstitialDisplayed = true;
    }


    public static EarthPlusApp getInstance()
    {
        return sInstance;
    }

    public FullscreenPlacement getInterstitialIfAvailable()
    {
        // Returns a placement only when no interstitial has shown in this foreground stay, one was
        // created, and it has an ad loaded.
        return (!interstitialDisplayed && mInterstitialAd != null && mInterstitialAd.hasAd() ? mInterstitialAd : null);
    }

    public StickyBannerPlacement getBannerIfAvailable()
    {
        return (bannerReady && mBannerAd != null ? mBannerAd : null);
    }

    public void loadInterstitial()
    {
        // Each call replaces the previous placement reference, and the null check keeps a failed
        // creation from getting a listener or a reload.
        mInterstitialAd = AATKit.createFullscreenPlacement("InterstitialPlacement");
        if (mInterstitialAd != null)
        {
            mInterstitialAd.setListener(this);
            mInterstitialAd.reload();
        }
    }

    public void loadBannerAd(Activity activity)
    {
        mBannerAd = AATKit.createStickyBannerPlacement("BannerPlacement", getAdSize(activity));
        if (mBannerAd != null)
        {
            mBannerAd.setListener(this);
            // The placement keeps reloading on its own, and onHaveAd and onNoAd keep bannerReady
            // in step with it.
            mBannerAd.startAutoReload();
        }
    }

    private BannerPlacementSize getAdSize(Activity activity)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width in density-independent units: 1080 px at density 2.625 gives 411, which falls in
        // the 468x60 range.
        int adWidth = (int)(displayMetrics.widthPixels / displayMetrics.density);

        // On API 30 and up, the current window bounds are used instead, so a split-screen window
        // gets a banner that fits its own width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            adWidth = (int)(activity.getWindowManager().getCurrentWindowMetrics().getBounds().width() / displayMetrics.density);

        if (adWidth > 320 && adWidth < 468) return BannerPlacementSize.Banner468x60;
        else if (adWidth > 468) return BannerPlacementSize.Banner768x90;

        // Widths of 320 or less fall through to the smallest banner.
        return BannerPlacementSize.Banner320x53;
    }

    public OkHttpClient getOkhttpClient()
    {
        // Built on first use and then reused, with 10-second connect and read timeouts, no
        // response cache, and retries on connection failure.
        if (okhttpClient == null)
        {
            okhttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true).followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cache(null)
                    .build();
        }

        return okhttpClient;
    }

    public void setListener(OnServerListener listener)
    {
        // Only one listener is held; a later call replaces the earlier one.
        mListener = listener;
    }

    public void getNowcoastCapabilities(final String endpoint, final String title, final String layerID, final int minZoom,
                                        final int maxZoom, final int layerCounter, final int arcgisID,
                                        final String attribution, final boolean animated)
    {
        StringBuilder urlString = new StringBuilder("https://nowcoast.noaa.gov/arcgis/services/nowcoast/");
        // The endpoint is spliced into the service path, and the query asks for a WMS 1.3.0
        // capabilities document.
        urlString.append(endpoint).append("/MapServer/WMSServer?service=WMS&VERSION=1.3.0&REQUEST=GetCapabilities");

        Request request = new Request.Builder().url(urlString.toString()).build();
        // enqueue returns at once, and both callbacks run on an HTTP client thread, so the
        // listener is called off the main thread.
        getOkhttpClient().newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e)
            {
                if (mListener != null) mListener.dataReady(null);
            }

            @Override
            public void onResponse(@NonNull Call call, final @NonNull Response response) throws IOException
            {
                try
                {
                    // An error page is no capabilities document: the listener gets null as for a
                    // failed request.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // The whole body is read and encoded as one Base64 string with no line breaks.
                    String capabilitiesBase64 = Base64.encodeToString(response.body().bytes(), Base64.NO_WRAP);

                    LayerItem layerItem = new LayerItem();
                    // The layer counter becomes the layer ID, and the title names both the item
                    // and its layer data.
                    layerItem.layerID = layerCounter;
                    layerItem.displayName = title;
                    layerItem.isEnabled = true;
                    layerItem.layerData = new LayerData(title, endpoint, capabilitiesBase64, layerID, minZoom, maxZoom, 256, arcgisID, attribution, animated);
                    if (mListener != null) mListener.dataReady(layerItem);
                }
                catch (Exception ignored)
                {
                    // Any failure here, including the HTTP status error above, reaches the
                    // listener as null, just as onFailure does.
                    if (mListener != null) mListener.dataReady(null);
                }
            }
        });
    }
}
