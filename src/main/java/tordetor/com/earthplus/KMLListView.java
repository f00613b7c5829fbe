/*
 * Shows a list of weekly tropical hazard titles under week-one and week-two section entries, and
 * turns a tapped title into a map layer. A tap maps the title and its position to a KML address,
 * adds an enabled layer for it to the shared LayerModel, sets static flags read by ServerView and
 * MainActivity, and finishes. Ads are set up in onResume and removed in onPause. Both steps are
 * skipped when the stored premium or ad-free flag is set; onCreate reads that flag once.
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
import java.util.Set;

public class KMLListView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener{
	/**
	 * Positions 0 and 6 are the section headers, 1 to 5 are week one and 7 to 11 are week two.
	 * onItemClick relies on this layout through its position > 6 test.
	 */
	private static final int [] TITLES = {R.string.wk1,
			R.string.cyclone_formation, R.string.upper_precip, R.string.lower_precip,
			R.string.above_temp,R.string.below_temp,
			R.string.wk2, R.string.cyclone_formation, R.string.upper_precip,
			R.string.lower_precip, R.string.above_temp, R.string.below_temp};
	private static int selectedPos = 1;
	private TitleRecyclerViewAdapter mRecyclerAdapter;

	private FrameLayout adContainerView;
	private StickyBannerPlacement bannerPlacement;
	private boolean removeAdsPurchased;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_view);
		adContainerView = findViewById(R.id.ad_view_container);

		setTitle(R.string.global_tropics);

		// Tells the adapter which title ids to draw as section headers.
		HashSet<Integer> sectionSet = new HashSet<Integer>(2);
		sectionSet.add(R.string.wk1);
		sectionSet.add(R.string.wk2);

		RecyclerView recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, sectionSet);//adapter built on array of titles & section ids
		mRecyclerAdapter.setClickListener(this);
		recyclerView.setAdapter(mRecyclerAdapter);

		// Either stored flag alone is enough to turn ads off for this screen.
		SharedPreferences prefs = getSharedPreferences("PrefsFile", 0);
		removeAdsPurchased = prefs.getBoolean("PREMIUM" ,false) ||
			prefs.getBoolean("ADFREE", false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!removeAdsPurchased)
		{
			// Resume AATKit only if ads are not removed
			AATKit.onActivityResume(this);

			// Try to display an interstitial if available; if there is no interstitial available,
			// try to display a banner placement if available
			EarthPlusApp application = EarthPlusApp.getInstance();
			if (application != null)
			{
				FullscreenPlacement fullscreenPlacement = application.getInterstitialIfAvailable();
				if (fullscreenPlacement != null)
				{
					fullscreenPlacement.show();
				}
				else
				{
					bannerPlacement = application.getBannerIfAvailable();
					if (bannerPlacement != null)
					{
						bannerPlacement.setContentGravity(Gravity.CENTER);
						View placementView = bannerPlacement.getPlacementView();
						if (placementView != null)
						{
							// onPause clears this container with removeAllViews, so the next
							// resume can add the view again without it being added twice.
							adContainerView.addView(placementView);

							// Start auto reload of the banner
							bannerPlacement.startAutoReload();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Uses the same guard as onResume, so the AATKit pause and banner teardown only happen
		// when the resume side ran.
		if (!removeAdsPurchased)
		{
			// Stop auto reload of the banner
			if (bannerPlacement != null)
				bannerPlacement.stopAutoReload();

			// Notify AATKit that activity was paused
			AATKit.onActivityPause(this);

			// Remove a placement from the application view hierarchy
			adContainerView.removeAllViews();
		}
		super.onPause();
	}

	@Override
	public void onItemClick(View view, int position) {
		String displayName = getString(mRecyclerAdapter.getItemResourceID(position));
		boolean nextWeekFlag = false;
		// Positions 7 to 11 select the week-two files. For example, position 8 (upper precip)
		// gives WET_WK2.kml, while position 2 gives WET_WK1.kml.
		if (position > 6) {
			nextWeekFlag = true;
		}
		// A header tap (position 0 or 6) matches none of the branches below, so urlStr stays
		// empty.
		String urlStr = "";
		int titleID = mRecyclerAdapter.getItemResourceID(position);
		if (titleID == R.string.cyclone_formation) {
			if (nextWeekFlag) {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/TC_WK2.kml";
			}
			else {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/TC_WK1.kml";

			}
		}
		else if (titleID == R.string.upper_precip) {
			if (nextWeekFlag) {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/WET_WK2.kml";

			}
			else {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/WET_WK1.kml";
			}
		}
		else if (titleID == R.string.lower_precip) {
			if (nextWeekFlag) {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/DRY_WK2.kml";
			}
			else {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/DRY_WK1.kml";
			}
		}
		else if (titleID == R.string.above_temp) {
			if (nextWeekFlag) {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/WARM_WK2.kml";
			}
			else {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/WARM_WK1.kml";
			}
		}
		else if (titleID == R.string.below_temp) {
			if (nextWeekFlag) {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/COLD_WK2.kml";
			}
			else {
				urlStr = "https://www.cpc.ncep.noaa.gov/products/precip/CWlink/ghazards/KMZs/COLD_WK1.kml";

			}
		}
		// The layer carries the title string both as its display name and in its LayerData.
		LayerData layerData = new LayerData(displayName, urlStr);
		LayerItem currentLayer = new LayerItem();
		currentLayer.layerID = 5;
		currentLayer.displayName = displayName;
		currentLayer.isEnabled = true;
		currentLayer.layerData = layerData;
		LayerModel layerModel = LayerModel.getInstance();
		layerModel.addLayer(currentLayer);
		ServerView.popToRootActivity = true;
		MainActivity.showProgressDialog = true;
		// Closing this activity returns control to the previous screen, which then reads the flags
		// set above.
		finish();
	}

}
