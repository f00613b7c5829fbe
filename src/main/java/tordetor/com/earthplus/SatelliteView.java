/*
 * Shows an animated loop of recent satellite images in a WebView, or a static view when the image
 * list can't be used. onCreate loads a bundled HTML page and, in parallel, fetches a text file of
 * image names from the server. The network callback extracts the newest names and turns them into
 * a JavaScript array. Once both the page and the list are ready, loadJScript calls the page's
 * loadsatellite or loadstatic function. The instrument code picks which names file is fetched. It
 * is saved per satellite family and can only be changed from the menu when the ad-removal purchase
 * is recorded; that purchase also turns off the ads set up in onResume.
 */
package tordetor.com.earthplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class SatelliteView extends Activity {
    /**
     * Matches a file name that directly follows "img/", and the lookbehind keeps "img/" itself out
     * of the match. For example, "img/123_ab.png" yields "123_ab.png". Upper-case letters, hyphens
     * or other extensions stop a match at that position.
     */
    private static final String IMAGE_PATTERN = "(?<=img/)[0-9]*_*[0-9a-z]*\\.(?:jpg|gif|png)";
    private WebView webView = null;
    /**
     * imageNames holds the chosen names as JSON array text that is spliced into the page's script
     * call. theURL is the layer base URL; relative paths such as "txtfiles/" and "img/" are
     * appended to it directly, so it needs a trailing slash.
     */
    private String imageNames, theURL;
    /**
     * The Meteo and Himawari flags select the menu and the preference key. The Himawari flag also
     * selects the image folder and the name swapping in onResponse.
     */
    private boolean imagelistLoaded, htmlLoaded, isMeteoSatellite,
            isHimawariSatellite, removeAdsPurchased;
    /**
     * Instrument code, used as the names-file prefix ("rb" gives "rb_names.txt") and matched
     * against the condensed titles of the instrument submenu.
     */
    private String satInstrument;
    private StickyBannerPlacement bannerPlacement;
    private FrameLayout adContainerView;
    /**
     * This is static, so one error flag is shared by every SatelliteView instance, and it is reset
     * to false each time loadSatellite asks for a names file.
     */
    private static boolean animationError;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences receivedPrefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        //dark page variant for the web view
        boolean darkTheme = receivedPrefs.getBoolean("DARK", false);
        // setTheme has to come before super.onCreate and setContentView for the theme to apply to
        // the inflated layout.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        adContainerView = findViewById(R.id.ad_view_container);
        Bundle extras = getIntent().getExtras();
        // Without extras the activity keeps its bare layout: no page is loaded, no list is fetched
        // and the web view field stays null.
        if (extras == null) {
            return;
        }
        //set the title
        String sTitle = extras.getString("TITLE");
        // TITLE may hold either a string or a string resource ID. getInt returns the -1 default
        // when the key is missing or holds a string, so only positive IDs are applied.
        if (sTitle != null) {
            setTitle(sTitle);
        } else {
            int iTitle = extras.getInt("TITLE", -1);
            if (iTitle > 0) {
                setTitle(iTitle);
            }
        }
        //get layer url and satellite type
        theURL = extras.getString("URL", "");
        isMeteoSatellite = extras.getBoolean("METEO", false);
        isHimawariSatellite = extras.getBoolean("HIMAWARI", false);
        // Reset here too because the flag is static and may still be set by an earlier instance.
        animationError = false;
        imagelistLoaded = false;
        htmlLoaded = false;
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        //enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        // Two async events, the page finishing and the name list arriving, can come in either
        // order. Each one sets its own flag on the UI thread and calls loadJScript only when the
        // other flag is already set, so the script runs once, after both have happened.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                htmlLoaded = true;
                if (imagelistLoaded) loadJScript();
            }
        });
        // Without the purchase the instrument is always "rb", whatever was saved under the
        // family's key earlier.
        removeAdsPurchased = receivedPrefs.getBoolean("REMOVEADS", false);
        if (isMeteoSatellite) {
            satInstrument = removeAdsPurchased ? receivedPrefs.getString("METEO_INSTR", "rb") : "rb";
        } else if (isHimawariSatellite) {
            satInstrument = removeAdsPurchased ? receivedPrefs.getString("HIMAWARI_INSTR", "rb") : "rb";
        } else {
            satInstrument = removeAdsPurchased ? receivedPrefs.getString("SAT_INSTR", "rb") : "rb";
        }
        // The asset page loads asynchronously, and its completion fires onPageFinished above.
        if (darkTheme) {
            webView.loadUrl("file:///android_asset/satloop_dark.html");
        } else {
            webView.loadUrl("file:///android_asset/satloop.html");
        }
        //fetch the list of satellite image names
        loadSatellite();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads run only when the ad-removal purchase is not recorded. An available interstitial is
        // shown in place of the banner, so each resume shows at most one of them.
        if (!removeAdsPurchased) {
            AATKit.onActivityResume(this);
            EarthPlusApp myApp = EarthPlusApp.getInstance();
            if (myApp != null) {
                FullscreenPlacement fullscreenPlacement = myApp.getInterstitialIfAvailable();
                if (fullscreenPlacement != null) {
                    fullscreenPlacement.show();
                } else {
                    bannerPlacement = myApp.getBannerIfAvailable();
                    if (bannerPlacement != null) {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View banner = bannerPlacement.getPlacementView();
                        // The banner is added on every resume and removed again in onPause, so it
                        // never has a parent when it is added here.
                        adContainerView.addView(banner);
                        bannerPlacement.startAutoReload();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the ad work is undone only when it was started, and auto reload is
        // stopped before the SDK pause.
        if (!removeAdsPurchased) {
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
        // Runs whatever the purchase flag is, emptying the container even when no banner was
        // added.
        adContainerView.removeAllViews();
        super.onDestroy();
    }

    /**
     * Picks the menu by satellite family. onPrepareOptionsMenu then looks up the satelliteinstr
     * item in whichever menu was inflated here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isMeteoSatellite) {
            //menu for Meteosat
            getMenuInflater().inflate(R.menu.meteo_sat_menu, menu);
        } else if (isHimawariSatellite) {
            //menu for Himawari
            getMenuInflater().inflate(R.menu.himawari_sat_menu, menu);
        } else {
            //default satellite menu
            getMenuInflater().inflate(R.menu.sat_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean isPrepared = super.onPrepareOptionsMenu(menu);
        if (isPrepared) {
            MenuItem instrumentItem = menu.findItem(R.id.satelliteinstr);
            SubMenu subMenu = instrumentItem.getSubMenu();
            int size = subMenu.size();
            // Checks the submenu item matching satInstrument. Both must share their first two
            // characters, and the third too when both are longer than two. For example, "ir"
            // matches "ir1", but "ir2" does not match "ir1". Titles or codes shorter than two
            // characters are skipped, and the loop stops at the first match.
            for (int i = 0; i < size; i++) {
                MenuItem item = subMenu.getItem(i);
                CharSequence itemTitle = item.getTitleCondensed();
                if (itemTitle.length() > 1 && satInstrument.length() > 1) {
                    if (satInstrument.charAt(0) == itemTitle.charAt(0) && satInstrument.charAt(1) == itemTitle.charAt(1)) {
                        boolean fullMatch;
                        if ((itemTitle.length() > 2) && (satInstrument.length() > 2)) {
                            fullMatch = satInstrument.charAt(2) == itemTitle.charAt(2);
                        } else {
                            fullMatch = true;
                        }
                        if (fullMatch) {
                            item.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
        return isPrepared;
    }

    /**
     * The satelliteinstr item only opens its submenu. Every other item is taken as an instrument
     * choice, and its condensed title becomes the new code.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.satelliteinstr) {
            return true;
        }
        // Changing the instrument needs the purchase. Without it, only a warning dialog appears
        // and the saved code stays as it was.
        if (removeAdsPurchased) {
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor prefsEditor = getSharedPreferences("PrefsFile", MODE_PRIVATE).edit();
            satInstrument = item.getTitleCondensed().toString();
            if (isMeteoSatellite) {
                prefsEditor.putString("METEO_INSTR", satInstrument);
            } else if (isHimawariSatellite) {
                prefsEditor.putString("HIMAWARI_INSTR", satInstrument);
            } else {
                prefsEditor.putString("SAT_INSTR", satInstrument);
            }
            prefsEditor.apply();
            // invalidateOptionsMenu reruns onPrepareOptionsMenu so the new item gets checked.
            // loadSatellite then fetches the new names file; htmlLoaded is already true, so the
            // script call follows as soon as that list arrives.
            invalidateOptionsMenu();
            loadSatellite();
        } else {
            removedAdsNotPurchased();
        }
        return true;
    }

    /**
     * Builds the names-file URL, for example theURL + "txtfiles/rb_names.txt", and fetches it
     * asynchronously with the app's OkHttp client. If the app instance is null, nothing is fetched
     * and the page keeps its current content.
     */
    private void loadSatellite() {
        EarthPlusApp myApp = EarthPlusApp.getInstance();
        if (myApp == null) return;
        OkHttpClient client = myApp.getOkhttpClient();
        final String namesURL = theURL +
                "txtfiles/" +
                satInstrument +
                "_names.txt";
        Request request = new Request.Builder().url(namesURL).build();
        animationError = false;
        final WeakReference<SatelliteView> weakActivity = new WeakReference<>(this);
        client.newCall(request).enqueue(new Callback() {
            // The activity is read from the weak reference once, when this callback object is
            // built, and both handlers test that value.
            final SatelliteView activity = weakActivity.get();

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (activity != null) {
                    // OkHttp calls back on a background thread, so the WebView is only touched
                    // through runOnUiThread.
                    activity.runOnUiThread(() -> {
                        final String mimeType = "text/html";
                        final String encoding = "UTF-8";
                        final String errorMsg = "<!DOCTYPE html><html><head><style type=\"text/css\">"
                                + "body{font-size:100%;line-height:1.25em;background-color:#F9F9F9;}"
                                + "h2{text-align:center;font-family:\"Droid Sans\",sans-serif;"
                                + "font-weight:bold;font-size:1.25em;color:#4A4A4A;}"
                                + "</style></head><body><h2>The Satellite view is currently unavailable.<br />" +
                                "Please try again later.</h2></body></html>";
                        // Replaces the loop page with an inline message; with a null base URL it
                        // loads as about:blank. imagelistLoaded is left unchanged, so this request
                        // never leads to a loadJScript call.
                        webView.loadDataWithBaseURL(null, errorMsg, mimeType, encoding, null);
                    });
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                if (activity != null) {
                    //extract filenames out of the returned names file
                    final StringBuilder satelliteArray = new StringBuilder("[");
                    // Parsing stays on the background thread. Any exception, including an
                    // IOException while reading the body, sets animationError instead of
                    // propagating to OkHttp.
                    try {
                        Pattern p = Pattern.compile(IMAGE_PATTERN);
                        String inputStr = response.body().string();
                        // For Himawari, every occurrence of the instrument code is replaced with
                        // "img" so IMAGE_PATTERN's lookbehind finds names after it. The code is
                        // put back into the built array further down.
                        if (isHimawariSatellite) {
                            inputStr = inputStr.replace(satInstrument, "img");
                        }
                        Matcher m = p.matcher(inputStr);
                        JSONArray jsonArray = new JSONArray();
                        while (m.find()) {
                            jsonArray.put(m.group(0));
                        }
                        String namesJson;
                        int jsonLength = jsonArray.length();
                        // Only the last eight matches are kept. With 12 names the loop copies
                        // indices 4 through 11, adding a comma after each one except index 11.
                        // With eight or fewer, JSONArray serialises the whole list.
                        if (jsonLength > 8) {
                            int last = jsonLength - 1;
                            for (int i = jsonLength - 8; i < jsonLength; i++) {
                                satelliteArray.append('\"');
                                satelliteArray.append(jsonArray.getString(i));
                                satelliteArray.append('\"');
                                if (i != last) satelliteArray.append(',');
                            }
                            namesJson = satelliteArray.append("]").toString();
                            if (isHimawariSatellite) {
                                namesJson = namesJson.replace("img", satInstrument);
                            }
                        } else {
                            namesJson = jsonArray.toString();
                        }
                        //keep the image names only if the list is long enough
                        if (namesJson.length() > 50) {
                            // Short results are rejected. An empty list gives "[]" (2 characters),
                            // while eight names of ten characters give 8 × 12 + 7 + 2 = 105
                            // characters.
                            imageNames = namesJson;
                        } else {
                            animationError = true;
                        }
                    } catch (Exception e) {
                        animationError = true;
                    }
                    // imagelistLoaded is set even when the list was too short or could not be
                    // read, so loadJScript will still run and show the static view.
                    activity.runOnUiThread(() -> {
                        imagelistLoaded = true;
                        if (htmlLoaded) loadJScript();
                    });
                }
            }
        });
    }

    /**
     * Wrapped in runOnUiThread, which runs at once when already on the UI thread, because the
     * method is reached from onPageFinished and from the callback's UI hop. The page then gets,
     * for example, loadsatellite('<theURL>img/',["a.png","b.png"]).
     */
    private void loadJScript() {
        runOnUiThread(() -> {
            //initiate the browser's javaScript to cycle through the images
            if (animationError) {
                // theURL and imageNames are concatenated straight into the JavaScript call, so they
                // must not contain unescaped quotes.
                webView.loadUrl("javascript:loadstatic('" + theURL + "');");
            } else {
                if (isHimawariSatellite) {
                    // Himawari images are read from a folder named after the instrument, for
                    // example theURL + "rb" + "/", instead of "img/".
                    String himawariURL = theURL + satInstrument;
                    webView.loadUrl("javascript:loadsatellite('" + himawariURL + "/'," + imageNames + ");");
                } else {
                    webView.loadUrl("javascript:loadsatellite('" + theURL + "img/'," + imageNames + ");");
                }
            }
        });
    }

    private void removedAdsNotPurchased() {
        // Building and showing a dialog for an already destroyed activity fails, so the warning is
        // skipped then.
        if (!isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sat_no_ads_removed_warning)
                    .setPositiveButton(R.string.dialog_positive, null)
                    .create()
                    .show();
        }
    }
}
