/*
 * Shows the page named by the "URL" intent extra in a JavaScript-enabled WebView and shows ads
 * unless a stored premium or ad-free flag is set. onResume either shows a ready interstitial or
 * adds a banner view to the ad container. onPause stops the banner's reload and empties the
 * container, so each resume starts from an empty container.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

public class WebContentActivity extends Activity {

    private FrameLayout adContainerView;
    private StickyBannerPlacement bannerPlacement;
    /**
     * True when "PREMIUM" or "ADFREE" is set in "PrefsFile". It is read in onCreate and checked by
     * onResume and onPause.
     */
    private boolean removeAdsPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        adContainerView = findViewById(R.id.ad_view_container);

        Bundle extras = getIntent().getExtras();
        // Without extras the activity returns before loading a page or reading the flags, so
        // removeAdsPurchased stays false and ads are still shown.
        if (extras == null) {
            return;
        }

        WebView myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(extras.getString("URL"));

        SharedPreferences prefs = getSharedPreferences("PrefsFile", 0);
        removeAdsPurchased = prefs.getBoolean("PREMIUM", false) || prefs.getBoolean("ADFREE", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!removeAdsPurchased) {
            AATKit.onActivityResume(this);
            EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();
            if (earthPlusApp != null) {
                FullscreenPlacement placement = earthPlusApp.getInterstitialIfAvailable();
                // A ready interstitial takes precedence; the banner is set up only when none is
                // available.
                if (placement != null) {
                    placement.show();
                } else {
                    bannerPlacement = earthPlusApp.getBannerIfAvailable();
                    if (bannerPlacement != null) {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View placementView = bannerPlacement.getPlacementView();
                        // The banner view is added and its auto reload started only when the
                        // placement supplies a view.
                        if (placementView != null) {
                            adContainerView.addView(placementView);
                            bannerPlacement.startAutoReload();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (!removeAdsPurchased) {
            if (bannerPlacement != null) {
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);
            // Emptying the container lets the next onResume add the banner view again.
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

}
