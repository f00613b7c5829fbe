/*
 * Lists ocean forecast chart titles in two groups, Atlantic and Pacific, each with a header row. A
 * tapped row becomes a KML map layer, which is added to the shared LayerModel before the activity
 * closes. The row's resource ID and its position together pick the URL and the region suffix.
 * Unless saved preferences mark the user ad-free, each resume shows an interstitial if one is
 * ready, otherwise an auto-reloading banner; each pause stops the banner and clears its container.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

import java.util.HashSet;

public class OceanForecastListView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener {
    private static int selectedPos;
    private TitleRecyclerViewAdapter mRecyclerAdapter;
    /**
     * The order here is what onItemClick relies on. Index 0 is unified, 1 is the Atlantic header
     * and 2–12 are Atlantic charts. Index 13 is the Pacific header and 14–24 repeat the same
     * eleven chart titles for the Pacific. Inserting or removing an entry shifts the position > 13
     * split used to pick the region.
     */
    private final static int[] TITLES = new int[]
            {R.string.unified, R.string.atlantic, R.string.wind_wave,
                    R.string.surface24, R.string.composite24, R.string.wind_wave24, R.string.ww_composite24,
                    R.string.surface48, R.string.composite48, R.string.ww_composite48,
                    R.string.surface96, R.string.composite96, R.string.ww_composite96,
                    R.string.pacific, R.string.wind_wave,
                    R.string.surface24, R.string.composite24, R.string.wind_wave24, R.string.ww_composite24,
                    R.string.surface48, R.string.composite48, R.string.ww_composite48,
                    R.string.surface96, R.string.composite96, R.string.ww_composite96,
            };
    private FrameLayout adContainerView;
    private StickyBannerPlacement bannerPlacement;
    /**
     * Set once in onCreate and read by both onResume and onPause, so ad setup and teardown always
     * follow the same decision.
     */
    private boolean isAdFree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedslist);
        adContainerView = findViewById(R.id.ad_view_container);

        // Both header IDs also appear in TITLES, at positions 1 and 13; the adapter receives them
        // alongside the titles.
        HashSet<Integer> headers = new HashSet<>(2);
        headers.add(R.string.atlantic);
        headers.add(R.string.pacific);

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, headers);
        mRecyclerAdapter.setClickListener(this);
        recyclerView.setAdapter(mRecyclerAdapter);

        setTitle(R.string.ocean_forecast);

        SharedPreferences sp = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        // Either flag turns ads off; a missing key counts as false, so a fresh install shows ads.
        isAdFree = sp.getBoolean("ADFREE", false) || sp.getBoolean("PREMIUM", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isAdFree) {
            AATKit.onActivityResume(OceanForecastListView.this);

            //show an interstitial, or else start auto-reloading the banner
            EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();
            if (earthPlusApp != null) {
                // The interstitial takes precedence; a banner is only fetched and attached when no
                // interstitial is available on this resume.
                FullscreenPlacement fullscreenPlacement = earthPlusApp.getInterstitialIfAvailable();
                if (fullscreenPlacement != null) {
                    fullscreenPlacement.show();
                } else {
                    bannerPlacement = earthPlusApp.getBannerIfAvailable();
                    if (bannerPlacement != null) {
                        bannerPlacement.setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        View bannerView = bannerPlacement.getPlacementView();
                        // The banner is attached before auto-reload starts, and nothing is started
                        // if the placement has no view.
                        if (bannerView != null) {
                            adContainerView.addView(bannerView);
                            bannerPlacement.startAutoReload();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        //stop auto-reloading the banner
        if (!isAdFree) {
            if (bannerPlacement != null) {
                bannerPlacement.stopAutoReload();
            }
            // Detaching the banner here lets the next onResume add it again, since Android refuses
            // to add a view that still has a parent.
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    @Override
    public void onItemClick(View view, int position) {
        int titleID = mRecyclerAdapter.getItemResourceID(position);
        String item = getString(titleID);
        String url = "";

        // Positions 14–24 are Pacific rows. Title IDs repeat across regions, so the ID alone
        // cannot pick the URL: position 2 and position 14 both hold wind_wave and map to ra1.kml
        // and rp1.kml respectively.
        boolean isPacificRegion = position > 13;

        // No branch matches the header IDs atlantic or pacific, so tapping a header row leaves url
        // empty.
        if (titleID == R.string.unified)
            url = "https://ocean.weather.gov/gis/UA_SFC_ANAL.kml";
        else if (titleID == R.string.wind_wave)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/rp1.kml"
                    : "https://ocean.weather.gov/gis/ra1.kml";
        else if (titleID == R.string.surface24)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/4SWPAC.kml"
                    : "https://ocean.weather.gov/gis/4SWATL.kml";
        else if (titleID == R.string.composite24)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/4SWPAC_COMPOSITE.kml"
                    : "https://ocean.weather.gov/gis/4SWATL_COMPOSITE.kml";
        else if (titleID == R.string.wind_wave24)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/4WWPAC.kml"
                    : "https://ocean.weather.gov/gis/4WWATL.kml";
        else if (titleID == R.string.ww_composite24)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/4WWPAC_COMPOSITE.kml"
                    : "https://ocean.weather.gov/gis/4WWATL_COMPOSITE.kml";
        else if (titleID == R.string.surface48)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/PAC_SFC_F48.kml"
                    : "https://ocean.weather.gov/gis/ATL_SFC_F48.kml";
        else if (titleID == R.string.composite48)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/PAC_SFC_F48_COMPOSITE.kml"
                    : "https://ocean.weather.gov/gis/ATL_SFC_F48_COMPOSITE.kml";
        else if (titleID == R.string.ww_composite48)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/PAC_WW_F48_COMPOSITE.kml"
                    : "https://ocean.weather.gov/gis/ATL_WW_F48_COMPOSITE.kml";
        else if (titleID == R.string.surface96)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/PAC_SFC_F96.kml"
                    : "https://ocean.weather.gov/gis/ATL_SFC_F96.kml";
        else if (titleID == R.string.composite96)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/PAC_SFC_F96_COMPOSITE.kml"
                    : "https://ocean.weather.gov/gis/ATL_SFC_F96_COMPOSITE.kml";
        else if (titleID == R.string.ww_composite96)
            url = isPacificRegion ? "https://ocean.weather.gov/gis/PAC_WW_F96_COMPOSITE.kml"
                    : "https://ocean.weather.gov/gis/ATL_WW_F96_COMPOSITE.kml";

        //add region identifier
        if (isPacificRegion)
            item += " - " + getString(R.string.pacific);
        else if (position > 0)
            item += " - " + getString(R.string.atlantic);

        // The display name carries the region suffix, so the Atlantic and Pacific versions of the
        // same chart stay distinguishable once added as layers.
        LayerData ld = new LayerData(item, url);
        LayerItem layerItem = new LayerItem();
        layerItem.layerID = 5;
        layerItem.displayName = item;
        layerItem.isEnabled = true;
        layerItem.layerData = ld;

        // The layer is registered and the two static flags are set before finish(), so they are
        // already in place when this activity closes.
        LayerModel.getInstance().addLayer(layerItem);
        ServerView.popToRootActivity = true;
        MainActivity.showProgressDialog = true;
        this.finish();
    }
}
