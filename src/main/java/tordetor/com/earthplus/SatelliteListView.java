/*
 * Shows a fixed menu of satellite image regions and opens the matching viewer when an item is
 * tapped. onCreate builds a RecyclerView from the TITLES string resource ids, with this activity
 * as the adapter's click listener. onItemClick maps the tapped item's resource id to the extras a
 * viewer needs and starts either GOESView or SatelliteView. onResume and onPause show an
 * interstitial or a sticky banner unless the stored REMOVEADS flag is set. The ad container is
 * emptied on create, pause and destroy.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.Intent;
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

public class SatelliteListView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener {

    /* This is a display class that lets the user choose which satellite regional feed
       (from NOAA) they wish to choose.  The user is directed to the
       actual satellite data.
     */

    private boolean removeAdsPurchased;
    /**
     * Kept from onResume so that onPause can stop its auto reload. It can still hold the banner
     * from an earlier resume.
     */
    private StickyBannerPlacement bannerPlacement;
    private FrameLayout adContainerView;
    /**
     * onItemClick needs it to turn a list position back into a string resource id.
     */
    private TitleRecyclerViewAdapter mRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences userSettings = getSharedPreferences("PrefsFile", 0);

        // Read only here, before super.onCreate, so a change to the stored value takes effect only
        // at the next onCreate.
        removeAdsPurchased = userSettings.getBoolean("REMOVEADS", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedslist);
        adContainerView = findViewById(R.id.ad_view_container);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // TITLE is a string resource id, the same kind of value this activity puts into the
            // extras it sends.
            setTitle(extras.getInt("TITLE"));
        }

        /* Display the MENULIST and allow the user to choose */
        RecyclerView satelliteListView = findViewById(R.id.list);
        satelliteListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the TITLES ids as its items. The third argument is passed as null.
        mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, null);
        mRecyclerAdapter.setClickListener(this);
        satelliteListView.setAdapter(mRecyclerAdapter);
        // Clears the ad container before onResume may add a banner.
        adContainerView.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!removeAdsPurchased) {
            // Show the interstitial
            AATKit.onActivityResume(this);
            final EarthPlusApp myApp = EarthPlusApp.getInstance();
            if (myApp != null) {
                final FullscreenPlacement fullscreenPlacement = myApp.getInterstitialIfAvailable();
                if (fullscreenPlacement != null) {
                    // An interstitial takes priority; when one is shown, no banner is added in
                    // this pass.
                    fullscreenPlacement.show();
                } else {
                    // Show the banner
                    bannerPlacement = myApp.getBannerIfAvailable();
                    if (bannerPlacement != null) {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View bannerView = bannerPlacement.getPlacementView();
                        if (bannerView != null) {
                            // The banner is added again on each resume. onPause clears the
                            // container, so there is at most one banner while resume and pause
                            // alternate.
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
        if (!removeAdsPurchased) {
            if (bannerPlacement != null) {
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);
            // Removing the views here pairs with addView in onResume.
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs whether or not ads are active, unlike the clearing in onPause.
        adContainerView.removeAllViews();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position) {
        Bundle bundle = new Bundle();
        Intent feedIntent = null;
        // The branches compare resource ids, not positions, so reordering TITLES does not change
        // where an item leads.
        int itemTitle = mRecyclerAdapter.getItemResourceID(position);
        if (itemTitle == R.string.us_east) {
            // Each GOESView entry puts three extras: URL for the sector_band page, CDNURL under
            // the cdn.star.nesdis.noaa.gov host, and TITLE as the tapped id. The entries differ
            // only in the sat value and the sector code, so a new sector follows the same three
            // puts.
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=eus&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/EUS/zz/");
            bundle.putInt("TITLE", R.string.us_east);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.conus) {
            // The CONUS and full-disk entries use their own conus_band and fulldisk_band pages
            // with band=14 and no sector parameter.
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/conus_band.php?sat=G19&band=14&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/CONUS/zz/");
            bundle.putInt("TITLE", R.string.conus);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.americas) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/fulldisk_band.php?sat=G19&band=14&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/FD/zz/");
            bundle.putInt("TITLE", R.string.americas);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.n_rockies) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=nr&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/nr/zz/");
            bundle.putInt("TITLE", R.string.n_rockies);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.s_rockies) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=sr&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/sr/zz/");
            bundle.putInt("TITLE", R.string.s_rockies);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.gulf_mexico) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=ga&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/ga/zz/");
            bundle.putInt("TITLE", R.string.gulf_mexico);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.caribbean) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=car&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/CAR/zz/");
            bundle.putInt("TITLE", R.string.caribbean);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.n_atl) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=na&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/na/zz/");
            bundle.putInt("TITLE", R.string.n_atl);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.trop_atlantic) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=taw&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/taw/zz/");
            bundle.putInt("TITLE", R.string.trop_atlantic);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.northeastern_atlantic) {
            // SatelliteView entries send URL and TITLE plus a boolean flag, and no CDNURL.
            bundle.putString("URL", "https://www.ssd.noaa.gov/eumet/neatl/");
            bundle.putInt("TITLE", R.string.northeastern_atlantic);
            bundle.putBoolean("METEO", false);
            feedIntent = new Intent(this, SatelliteView.class);
        } else if (itemTitle == R.string.us_west) {
            // This entry and the Pacific sectors below use sat=G18 and GOES18 paths; the other
            // GOES entries use G19.
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G18&sector=wus&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES18/ABI/SECTOR/WUS/zz/");
            bundle.putInt("TITLE", R.string.us_west);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.northeastern_pacific) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G18&sector=ak&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES18/ABI/SECTOR/ak/zz/");
            bundle.putInt("TITLE", R.string.northeastern_pacific);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.canada) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=can&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/CAN/zz/");
            bundle.putInt("TITLE", R.string.canada);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.mexico) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G19&sector=mex&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/MEX/zz/");
            bundle.putInt("TITLE", R.string.mexico);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.north_pacific) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G18&sector=np&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES18/ABI/SECTOR/np/zz/");
            bundle.putInt("TITLE", R.string.north_pacific);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.central_pacific) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G18&sector=tpw&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES18/ABI/SECTOR/tpw/zz/");
            bundle.putInt("TITLE", R.string.central_pacific);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.northwestern_pacific) {
            // Like the northeastern Atlantic entry, this sends METEO false with no CDNURL.
            bundle.putString("URL", "https://www.ssd.noaa.gov/jma/nwpac/");
            bundle.putInt("TITLE", R.string.northwestern_pacific);
            bundle.putBoolean("METEO", false);
            feedIntent = new Intent(this, SatelliteView.class);
        } else if (itemTitle == R.string.western_pacific) {
            bundle.putString("URL", "https://www.ssd.noaa.gov/jma/wpac/");
            bundle.putInt("TITLE", R.string.western_pacific);
            bundle.putBoolean("METEO", false);
            feedIntent = new Intent(this, SatelliteView.class);
        } else if (itemTitle == R.string.s_pac) {
            bundle.putString("URL", "https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G18&sector=tsp&band=zz&length=12");
            bundle.putString("CDNURL", "https://cdn.star.nesdis.noaa.gov/GOES18/ABI/SECTOR/tsp/zz/");
            bundle.putInt("TITLE", R.string.s_pac);
            feedIntent = new Intent(this, GOESView.class);
        } else if (itemTitle == R.string.aus) {
            // The only entry that sets HIMAWARI; it puts no METEO value at all.
            bundle.putString("URL", "https://www.ospo.noaa.gov/dimg/jma/fd/");
            bundle.putInt("TITLE", R.string.aus);
            bundle.putBoolean("HIMAWARI", true);
            feedIntent = new Intent(this, SatelliteView.class);
        } else if (itemTitle == R.string.indian_ocean) {
            bundle.putString("URL", "https://www.ssd.noaa.gov/eumet/indiano/");
            bundle.putInt("TITLE", R.string.indian_ocean);
            // The only SatelliteView entry with METEO set to true.
            bundle.putBoolean("METEO", true);
            feedIntent = new Intent(this, SatelliteView.class);
        }
        // An id with no matching branch leaves feedIntent null, so the tap does nothing. A new
        // TITLES entry therefore needs its own branch above.
        if (feedIntent != null) {
            // Copies all of the bundle's keys into the intent's extras before the viewer starts.
            feedIntent.putExtras(bundle);
            startActivity(feedIntent);
        }
    }

    /* Menu feeds */
    private static final int[] TITLES = {
            R.string.conus,
            R.string.americas,
            R.string.us_east,
            R.string.n_rockies,
            R.string.s_rockies,
            R.string.gulf_mexico,
            R.string.caribbean,
            R.string.n_atl,
            R.string.trop_atlantic,
            R.string.northeastern_atlantic,
            R.string.us_west,
            R.string.northeastern_pacific,
            R.string.canada,
            R.string.mexico,
            R.string.north_pacific,
            R.string.central_pacific,
            R.string.northwestern_pacific,
            R.string.western_pacific,
            R.string.s_pac,
            R.string.aus,
            R.string.indian_ocean};
}
