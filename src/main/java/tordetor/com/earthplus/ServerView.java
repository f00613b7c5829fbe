/*
 * Lists the map data categories the user can open, with the list chosen by purchase flags stored
 * in preferences. onCreate picks one of eight fixed title arrays from the storms, animation and
 * ocean flags and hands it to a RecyclerView adapter. onItemClick maps the tapped title's resource
 * ID either to another screen, with its settings in the Intent extras, or to a layer added
 * straight to LayerModel, after which this screen closes. The static popToRootActivity flag lets
 * another screen make this one finish the next time it starts. Banner and interstitial ads run in
 * onResume and onPause unless the ad-free or premium flag is set.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

import java.util.HashSet;

//provides a list of map servers and layers which can be selected and downloaded
public class ServerView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener {
    /**
     * Eight title arrays, one per combination of the storms, animation and ocean flags; each entry
     * is a string resource ID that onItemClick compares against. They share one order:
     * animated_layers follows nasa_imagery, ocean_forecast follows marine, and the three storm
     * rows follow earthquakes. This base array has the 12 rows that every user sees.
     */
    private static final int BASE_TITLES[] = {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.marine,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Base rows plus storm_coverage, tropical_cyclone and global_tropics after earthquakes.
     */
    private static final int STORM_IAP_TITLES[] = {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.marine,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.storm_coverage,
            R.string.tropical_cyclone,
            R.string.global_tropics,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Base rows plus animated_layers after nasa_imagery.
     */
    private static final int ANIMATED_IAP_TITLES[] = {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.animated_layers,
            R.string.marine,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Base rows plus animated_layers and the three storm rows.
     */
    private static final int ANIMATED_STORM_IAP_TITLES[] = {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.animated_layers,
            R.string.marine,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.storm_coverage,
            R.string.tropical_cyclone,
            R.string.global_tropics,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Base rows plus ocean_forecast after marine.
     */
    private static final int OCEAN_TITLES[] = {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.marine,
            R.string.ocean_forecast,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
      };
    /**
     * Base rows plus ocean_forecast and the three storm rows.
     */
    private static final int OCEAN_STORM_IAP_TITLES[] = {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.marine,
            R.string.ocean_forecast,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.storm_coverage,
            R.string.tropical_cyclone,
            R.string.global_tropics,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Base rows plus animated_layers and ocean_forecast.
     */
    private static final int OCEAN_ANIMATED_IAP_TITLES[]= {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.animated_layers,
            R.string.marine,
            R.string.ocean_forecast,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Every optional row, giving 12 + 1 + 1 + 3 = 17 entries.
     */
    private static final int OCEAN_ANIMATED_STORM_IAP_TITLES[]= {
            R.string.climate,
            R.string.nasa_imagery,
            R.string.animated_layers,
            R.string.marine,
            R.string.ocean_forecast,
            R.string.aqi,
            R.string.events,
            R.string.earthquakes,
            R.string.storm_coverage,
            R.string.tropical_cyclone,
            R.string.global_tropics,
            R.string.us_weather,
            R.string.weather_satellite,
            R.string.weather_radar,
            R.string.features,
            R.string.radiation,
            R.string.port_index
    };
    /**
     * Kept so onItemClick can map a tapped position back to its title resource ID.
     */
    private TitleRecyclerViewAdapter mRecyclerAdapter;
    private StickyBannerPlacement bannerPlacement;
    private FrameLayout adContainerView;
    //the server list state to preserve
    private static int selectedPos = 0;
    /**
     * Static so another activity can set it. onCreate clears it before the first onStart, so only
     * an existing instance that is restarted can see it set and finish.
     */
    public static boolean popToRootActivity;
    /**
     * Recomputed in onCreate: true with PREMIUM, otherwise the stored ADFREE value.
     */
    private boolean isAdFree = false;

    @Override
    //set the layout contentView
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_view);
        adContainerView = findViewById(R.id.ad_view_container);
        SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        boolean hasStorms;
        boolean hasAnimation;
        boolean hasOcean;
        isAdFree = false;
        // PREMIUM unlocks every optional row and turns ads off, whatever the individual flags
        // hold.
        if (prefs.getBoolean("PREMIUM", false)) {
            hasStorms = true;
            hasAnimation = true;
            hasOcean = true;
            isAdFree = true;
        } else {
            isAdFree = prefs.getBoolean("ADFREE", false);
            hasStorms = prefs.getBoolean("STORMS", false);
            hasAnimation = prefs.getBoolean("ANIMATION", false);
            hasOcean = prefs.getBoolean("OCEAN", false);
        }
        int[] titleIDs;
        // The fullest combinations are tested first. For example, storms with ocean but no
        // animation fails the first test and picks OCEAN_STORM_IAP_TITLES, while storms alone
        // falls through to STORM_IAP_TITLES.
        if (hasStorms && hasAnimation && hasOcean) {
            titleIDs = OCEAN_ANIMATED_STORM_IAP_TITLES;
        } else if (hasStorms && hasOcean) {
            titleIDs = OCEAN_STORM_IAP_TITLES;
        } else if (hasAnimation && hasOcean) {
            titleIDs = OCEAN_ANIMATED_IAP_TITLES;
        } else if (hasStorms && hasAnimation) {
            titleIDs = ANIMATED_STORM_IAP_TITLES;
        }  else if (hasOcean) {
            titleIDs = OCEAN_TITLES;
        } else if (hasStorms) {
            titleIDs = STORM_IAP_TITLES;
        } else if (hasAnimation) {
            titleIDs = ANIMATED_IAP_TITLES;
        } else {
            titleIDs = BASE_TITLES;
        }
        // Title IDs handed to the adapter as a separate set. storm_coverage is added even when the
        // chosen array lacks it, and the capacity of 5 matches the five entries.
        HashSet<Integer> groupHeadNames = new HashSet<>(5);
        groupHeadNames.add(R.string.climate);
        groupHeadNames.add(R.string.us_weather);
        groupHeadNames.add(R.string.events);
        groupHeadNames.add(R.string.features);
        groupHeadNames.add(R.string.storm_coverage);

        RecyclerView recyclerView = findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Draws a divider between rows along the layout manager's orientation, which is vertical
        // by default.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));
        // set up the RecyclerView
        mRecyclerAdapter = new TitleRecyclerViewAdapter(this, titleIDs, groupHeadNames);
        // Taps on rows come back to this activity through onItemClick.
        mRecyclerAdapter.setClickListener(this);
        recyclerView.setAdapter(mRecyclerAdapter);
        // Both static flags are cleared for this new instance, so the onStart that follows does
        // not finish it.
        MainActivity.showProgressDialog = ServerView.popToRootActivity = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finishing here closes the screen before it becomes visible again when another screen has
        // asked to unwind past it.
        if (ServerView.popToRootActivity) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same ad flow as the satellite screen: an available interstitial replaces the banner for
        // this resume.
        if (!isAdFree) {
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
                        if (banner != null) {
                            // Unlike SatelliteView, this class checks for a null banner view.
                            adContainerView.addView(banner);
                            bannerPlacement.startAutoReload();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (!isAdFree) {
            if (bannerPlacement != null) {
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);
            // Removing the banner here lets onResume add it again without it still having a
            // parent.
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    /**
     * Every branch keys on the tapped row's title resource ID. Rows that open a screen set intent
     * and fill the bundle. Rows that add a layer to LayerModel, and any title without a branch,
     * leave intent null, so this screen finishes instead.
     */
    @Override
    public void onItemClick(View view, int position) {
        //create the bundle to pass on to next activity
        Bundle bundle = new Bundle();
        EarthPlusApp myApp = EarthPlusApp.getInstance();
        // With no app instance the tap is ignored and the screen stays open.
        if (myApp == null) return;
        int itemResourceID = mRecyclerAdapter.getItemResourceID(position);
        Intent intent = null;
        if (itemResourceID == R.string.nasa_imagery) {
            // The NASA imagery and animated rows open the same capabilities list and differ only
            // in TITLE and the ANIMATED flag.
            bundle.putString("URL", "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/1.0.0/WMTSCapabilities.xml");
            bundle.putInt("LAYERTYPE", 1);
            bundle.putInt("TITLE", R.string.nasa_imagery);
            bundle.putBoolean("ANIMATED", false);
            intent = new Intent(this, WMSTLayerListView.class);
        } else if (itemResourceID == R.string.animated_layers) {
            bundle.putString("URL", "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/1.0.0/WMTSCapabilities.xml");
            bundle.putInt("LAYERTYPE", 1);
            bundle.putInt("TITLE", R.string.animated_layers);
            bundle.putBoolean("ANIMATED", true);
            intent = new Intent(this, WMSTLayerListView.class);
        } else if (itemResourceID == R.string.aqi) {
            // The air-quality layer is built here from a tile URL template with {z}/{x}/{y}
            // placeholders, an EPSG:3857 projection name, an attribution line and an HTML colour
            // table as legend. The legend height is then overridden after construction.
            LayerData layerData = new LayerData(getString(R.string.aqi),
                    "http://tiles.aqicn.org/tiles/usepa-aqi/{z}/{x}/{y}",
                    "png?token=YOUR_AQICN_TOKEN",
                    2,
                    14,
                    256,
                    "EPSG:3857",
                    "",
                    "Air Quality Tiles \u00a9 waqi.info",
                    false,
                    "<table><tr><td style=\"background-color:#009966;\">Good</td><td style=\"background-color:#FFDE33;\">Moderate</td><td style=\"background-color:#FF9933;\">Unhealthy for Sensitive Groups</td></tr><tr><td style=\"background-color:#CC0033;\">Unhealthy</td><td style=\"background-color:#660099;\">Very Unhealthy</td><td style=\"background-color:#7E0023;\">Hazardous</td></tr></table>");
            //set a smaller legend height
            layerData.legendHeight = 70;
            // Each directly added layer gets a LayerItem with a fixed layerID, its display name,
            // the enabled flag and its data, and is handed to the LayerModel singleton.
            LayerItem myLayerItem = new LayerItem();
            myLayerItem.layerID = 1;
            myLayerItem.displayName = getString(R.string.aqi);
            myLayerItem.isEnabled = true;
            myLayerItem.layerData = layerData;
            LayerModel.getInstance().addLayer(myLayerItem);
        } else if (itemResourceID == R.string.global_tropics) {
            // This screen, like radar and ocean forecast below, is started with an empty bundle.
            intent = new Intent(this, KMLListView.class);
        } else if (itemResourceID == R.string.tropical_cyclone) {
            // The feed screen gets the same URL, TITLE, LAYERTYPE and ANIMATED keys as the NASA
            // rows, plus GRANDPARENT.
            bundle.putString("URL", "https://www.nhc.noaa.gov/index-at.xml");
            bundle.putInt("TITLE", R.string.tropical_cyclone);
            bundle.putInt("LAYERTYPE", 10);
            bundle.putBoolean("GRANDPARENT", false);
            bundle.putBoolean("ANIMATED", false);
            intent = new Intent(this, FeedView.class);
        } else if (itemResourceID == R.string.weather_radar) {
            intent = new Intent(this, RadarView.class);
        } else if (itemResourceID == R.string.weather_satellite) {
            // The satellite list is titled with R.string.satellite rather than the row's own
            // weather_satellite string.
            bundle.putInt("TITLE", R.string.satellite);
            intent = new Intent(this, SatelliteListView.class);
        } else if (itemResourceID == R.string.ocean_forecast) {
            intent = new Intent(this, OceanForecastListView.class);
        } else if (itemResourceID == R.string.earthquakes) {
            LayerItem myLayerItem = new LayerItem();
            myLayerItem.layerID = 16;
            myLayerItem.displayName = getString(R.string.earthquakes);
            myLayerItem.isEnabled = true;
            // The earthquake, marine and radiation layers use the shorter LayerData constructor,
            // passing the same number as layerID and an empty third argument.
            myLayerItem.layerData = new LayerData(getString(R.string.earthquakes), 16, "", "Data from USGS");
            LayerModel.getInstance().addLayer(myLayerItem);
        } else if (itemResourceID == R.string.marine) {
            LayerItem myLayerItem = new LayerItem();
            myLayerItem.layerID = 25;
            myLayerItem.displayName = getString(R.string.marine);
            myLayerItem.isEnabled = true;
            myLayerItem.layerData = new LayerData(getString(R.string.marine), 25, "", "Marine data from NDBC");
            LayerModel.getInstance().addLayer(myLayerItem);
        } else if (itemResourceID == R.string.radiation) {
            LayerItem myLayerItem = new LayerItem();
            myLayerItem.layerID = 26;
            myLayerItem.displayName = getString(R.string.radiation);
            myLayerItem.isEnabled = true;
            myLayerItem.layerData = new LayerData(getString(R.string.radiation), 26, "", "Radiation data from SafeCast");
            LayerModel.getInstance().addLayer(myLayerItem);
        } else if (itemResourceID == R.string.port_index) {
            // Only the port index sets MainActivity.showProgressDialog, the flag that onCreate
            // resets to false. Its LayerData names a GeoJSON file where the other short-form
            // layers pass an empty string.
            MainActivity.showProgressDialog = true;
            LayerItem myLayerItem = new LayerItem();
            myLayerItem.layerID = 22;
            myLayerItem.displayName = getString(R.string.port_index);
            myLayerItem.isEnabled = true;
            myLayerItem.layerData = new LayerData(getString(R.string.port_index), 22, "wpi_features.geojson", "Port Data from NRL");
            LayerModel.getInstance().addLayer(myLayerItem);
        }
        // The bundle is attached only here; for rows that finish, it is dropped.
        if (intent != null) {
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
