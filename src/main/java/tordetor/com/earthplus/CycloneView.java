/*
 * Shows a storm summary as HTML in a WebView, with ads unless ad removal was bought. onCreate
 * reads the "URL", "SUMMARY" and "SUMMARYLINK" extras and shows a local loading page. showContent
 * then loads either the summary wrapped in styled HTML or a no-data message, both with theUrl as
 * base URL. onResume shows an interstitial when one is available, or else attaches an
 * auto-reloading sticky banner, and onPause and onDestroy take it down. The "REMOVEADS" flag in
 * the "PrefsFile" preferences gates every ad call.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

public class CycloneView extends Activity {
	private WebView webView;
	/**
	 * Closes both the summary page and the no-data page.
	 */
	private static final String ENDING = "</body></html>";
    private static final String NO_CONTENT = "<h4>There is currently no data for the ";
	private String theUrl = null;
    private boolean removeAdsPurchased;
    private FrameLayout adContainerView;
    private StickyBannerPlacement bannerPlacement;
    /**
     * Static, so its value is shared by every instance and set by whichever onCreate ran last.
     */
    private static boolean summaryLink;
    private String summary;
    private int cycloneBasin;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	SharedPreferences prefs;
    	prefs = getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        adContainerView = findViewById(R.id.ad_view_container);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded, and webView and theUrl stay unset.
        if(extras == null) {
        	return;
        }
        theUrl = extras.getString("URL");
        summary = extras.getString("SUMMARY");
        summaryLink = extras.getBoolean("SUMMARYLINK");
		webView = findViewById(R.id.webview);
        // Read once here; onResume, onPause and onDestroy all consult this value.
        removeAdsPurchased = prefs.getBoolean("REMOVEADS", false);
		// A local loading page is shown first, until the summary or the no-data message replaces it.
		webView.loadUrl("file:///android_asset/loading.html");
        showContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!removeAdsPurchased) {
            AATKit.onActivityResume(this);
            EarthPlusApp app = EarthPlusApp.getInstance();

            if (app != null) {
                // An interstitial takes priority; the banner is set up only when none is
                // available.
                FullscreenPlacement interstitialPlacement = app.getInterstitialIfAvailable();

                if (interstitialPlacement != null) {
                    interstitialPlacement.show();
                } else {
                    bannerPlacement = app.getBannerIfAvailable();
                    if (bannerPlacement != null) {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View bannerPlacementView = bannerPlacement.getPlacementView();
                        // onPause removes all views from the container, which lets the banner view
                        // be added again on the next resume, since a view can have only one
                        // parent.
                        adContainerView.addView(bannerPlacementView);
                        bannerPlacement.startAutoReload();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if(!removeAdsPurchased) {

            // Null when an interstitial was shown instead or no banner was available.
            if (bannerPlacement != null) {
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);

            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(!removeAdsPurchased) {
            adContainerView.removeAllViews();
        }
        super.onDestroy();
    }

	private void showContent() {
		// The summary is shown only when "SUMMARYLINK" was true and a summary was passed.
		if(summaryLink && summary != null) {
			String htmlBeginning = "<!DOCTYPE html><html><head><style type=\"text/css\">body{text-align:center;word-wrap:break-word;overflow-x:hidden;font-family:\"Droid Sans\",sans-serif;font-size:1.75em;background-color:#F9F9F9;}a{text-decoration:none;color:#4A4A4A;-webkit-tap-highlight-color:#4A4A4A;}img{display:block;width:100%;height:auto;margin:0 auto;}</style></head><body>";
            String html = htmlBeginning + summary + ENDING;
			WebSettings webSettings = webView.getSettings();
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			// theUrl as base lets relative links and images in the summary resolve against it.
			webView.loadDataWithBaseURL(theUrl, html, "text/html", "utf-8", null);
        } else {
			// Any other case ends with this message.
			webView.loadDataWithBaseURL(theUrl, "<!DOCTYPE html><html><body>" + NO_CONTENT + "storm.</h4>" + ENDING, "text/html", "utf-8", null);
        }
    }

}
