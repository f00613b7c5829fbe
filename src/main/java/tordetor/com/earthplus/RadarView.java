/*
 * Shows an animated radar GIF in a WebView by loading a small inline HTML page, and shows ads
 * around it unless ads are off. onCreate reads the ad-free flags and sets up the WebView but loads
 * nothing. The page is loaded by getRadar from onResume, either at once when ads are off or when
 * no interstitial is ready. After each page load, a WebViewClient calls the page's adjustImage
 * script so the image fits the window. onPause undoes the banner set-up that onResume did.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

public class RadarView extends Activity {

    /*
     *  Displays the current radar loop from radar.weather.gov
     */

    private WebView webView;
    /**
     * A constant false, so the ad-free state depends only on the two stored purchase flags.
     */
    private final boolean isTV = false;
    /**
     * Set in onCreate, but only once extras are present. It stays false when the activity starts
     * without extras, so onResume and onPause still handle ads in that case.
     */
    private boolean removeAdsPurchased;
    private StickyBannerPlacement bannerPlacement;
    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        adContainerView = findViewById(R.id.ad_view_container);

        // Only the CONUS loop is displayed

        Bundle extras = getIntent().getExtras();
        // Returning here skips the WebView lookup, so webView stays null and getRadar's null check
        // makes it do nothing.
        if (extras == null) {
            return;
        }
        SharedPreferences userSettings = getSharedPreferences("PrefsFile", 0);
        boolean premiumPurchased = userSettings.getBoolean("PREMIUM", false);
        boolean noadsbought = userSettings.getBoolean("ADFREE", false);
        // Either purchase flag removes ads. Both default to false when they were never stored.
        removeAdsPurchased = premiumPurchased || noadsbought || isTV;
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript must be on for the adjustImage call made after each page load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Calls adjustImage from getRadar's HTML. In portrait the image height is set to
                // the window height with auto width; in landscape the width is set to the window
                // width with auto height. For example, a window 400 wide and 700 tall gives the
                // image a height of 700px.
                webView.loadUrl("javascript:adjustImage();");
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (!removeAdsPurchased) {

            final EarthPlusApp myApp = EarthPlusApp.getInstance();
            if (myApp != null) {
                final FullscreenPlacement fullscreenPlacement = myApp.getInterstitialIfAvailable();
                if (fullscreenPlacement != null) {
                    // getRadar is not called in this branch, so the page stays empty until a later
                    // onResume reaches getRadar.
                    fullscreenPlacement.show();
                } else {
                    // If interstitial not ready, load the radar now
                    getRadar();
                    // Show the banner
                    bannerPlacement = myApp.getBannerIfAvailable();
                    if (bannerPlacement != null) {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View bannerView = bannerPlacement.getPlacementView();
                        if (bannerView != null) {
                            // The banner is added on every resume that gets here. onPause removes
                            // all views from the container, so alternating resume and pause never
                            // stacks banners.
                            adContainerView.addView(bannerView);
                            bannerPlacement.startAutoReload();
                        }
                    }
                }
            }
        } else {
            getRadar();
        }
    }

    @Override
    protected void onPause() {
        if (!removeAdsPurchased) {
            if (bannerPlacement != null) {
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    private void getRadar() {
        // Started without extras, the WebView was never set up and the page stays empty.
        if (webView == null) {
            return;
        }
        // The base URL gives the inline page a radar.weather.gov origin, while the image uses an
        // absolute address. The img id uvimage must match the id that adjustImage looks up.
        webView.loadDataWithBaseURL("https://radar.weather.gov", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style type=\"text/css\">" +
                        "<meta http-equiv=\"cache-control\" content=\"max-age=10\" />" +
                        "body{margin:0;padding:0;left:0;top:0;width:100%;height:100%;background-color:#F9F9F9;}" +
                        "img{margin:0;padding:0;left:0;top:0;width:100%;height:100%;color:#4A4A4A;}" +
                        "#content{height:100%;overflow:scroll;}" +
                        "#radarprods{padding:0;margin:0;left:0;top:0;width:100%;height:100%;}" +
                        "</style>" +
                        "<script>" +
                        "function adjustImage(){var image = document.getElementById('uvimage');if(window.innerHeight > window.innerWidth)" +
                        "{image.style.height = window.innerHeight + 'px';image.style.width = 'auto';} else {image.style.width = window.innerWidth + 'px';" +
                        "image.style.height = 'auto';}}</script></head><body><div id=\"content\"><div id=\"radarprods\">" +
                        "<img id=\"uvimage\" src=\"https://radar.weather.gov/ridge/standard/CONUS_loop.gif\" alt=\"Radar is not curently available\">" +
                        "</div></div></body></html>",
                "text/html", "UTF-8", null);
    }
}
