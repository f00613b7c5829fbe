/*
 * Covers the catalog screen: which title rows it lists for each purchase flag stored in the
 * PrefsFile preferences, that a layer row finishes the screen and leaves only the picked layer
 * enabled with its expected layer ID, and that the banner appears in the ad container unless
 * PREMIUM or ADFREE is set. Each helper sets the flag, builds a fresh ServerView, reads what it
 * needs, and runs it through pause, stop and destroy before returning.
 */
package tordetor.com.earthplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The catalog screen: its rows by purchase flag, the rows that add a layer, and its banner. */
@RunWith(RobolectricTestRunner.class)
public class ServerViewTest
{
    /**
     * The row titles in screen order when no purchase flag is set.
     */
    private static final int[] BASE = {R.string.climate, R.string.nasa_imagery, R.string.marine, R.string.aqi,
            R.string.events, R.string.earthquakes, R.string.us_weather, R.string.weather_satellite,
            R.string.weather_radar, R.string.features, R.string.radiation, R.string.port_index};

    @Before
    public void resetModel()
    {
        TestSupport.resetModel();
    }

    @Test
    public void rowsFollowThePurchaseFlags()
    {
        // A null flag leaves the preferences cleared.
        assertArrayEquals(BASE, rows(null));
        // STORMS adds three rows right after earthquakes; ANIMATION and OCEAN each add one row
        // after their anchor.
        assertArrayEquals(insert(BASE, R.string.earthquakes, R.string.storm_coverage, R.string.tropical_cyclone,
                R.string.global_tropics), rows("STORMS"));
        assertArrayEquals(insert(BASE, R.string.nasa_imagery, R.string.animated_layers), rows("ANIMATION"));
        assertArrayEquals(insert(BASE, R.string.marine, R.string.ocean_forecast), rows("OCEAN"));
    }

    @Test
    public void layerRowsAddTheirLayerAndReturnToTheGlobe() throws Exception
    {
        MainActivity main = TestSupport.startMain().get();
        // Each pair is a row title and the layer ID that row must add.
        int[][] rows = {{R.string.earthquakes, 16}, {R.string.marine, 25}, {R.string.radiation, 26},
                {R.string.aqi, 1}, {R.string.port_index, 22}};
        for (int[] row : rows)
        {
            shadowOf(main).clickMenuItem(R.id.menu_add_layer);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ServerView.class.getName(), intent.getComponent().getClassName());
            ActivityController<ServerView> serverView = Robolectric.buildActivity(ServerView.class, intent).setup();
            TestSupport.clickServerRow(serverView.get(), row[0]);

            assertTrue(serverView.get().isFinishing());
            serverView.pause().stop().destroy();
            List<LayerItem> enabled = new ArrayList<>();
            List<LayerItem> layers = LayerModel.getInstance().mLayerList;
            // The first three model entries are skipped, so only layers added through ServerView
            // are counted.
            for (LayerItem item : layers.subList(3, layers.size()))
            {
                if (item.isEnabled) enabled.add(item);
            }
            // Only one added layer is on at a time: the one just picked.
            assertEquals(1, enabled.size());
            assertEquals(main.getString(row[0]), enabled.get(0).displayName);
            assertEquals(row[1], enabled.get(0).layerID);
        }
        // Three base entries plus one per row picked: 3 + 5 = 8, so an earlier pick stays in the
        // list after it is turned off.
        assertEquals(8, LayerModel.getInstance().mLayerList.size());
        // The port layer asks the globe to show its loading view on return.
        assertTrue(MainActivity.showProgressDialog);
    }

    @Test
    public void bannerShowsUnlessPremiumOrAdFree()
    {
        assertEquals(0, bannerViews("PREMIUM"));
        // With PREMIUM set, no banner is even loaded.
        assertNull(EarthPlusApp.getInstance().getBannerIfAvailable());
        assertEquals(1, bannerViews(null));
        // A banner loaded before the purchase is not shown either.
        assertEquals(0, bannerViews("ADFREE"));
    }

    /**
     * Counts the children the screen puts in its ad container under this flag.
     */
    private static int bannerViews(String flag)
    {
        setFlag(flag);
        ActivityController<ServerView> controller = Robolectric.buildActivity(ServerView.class).setup();
        FrameLayout container = controller.get().findViewById(R.id.ad_view_container);
        int count = container.getChildCount();
        if (count > 0)
        {
            // The child must be the app's own banner placement view.
            assertSame(EarthPlusApp.getInstance().getBannerIfAvailable().getPlacementView(), container.getChildAt(0));
        }
        // Back to no started activity, so the next start loads the banner again as the app does.
        controller.pause().stop().destroy();
        return count;
    }

    private static int[] rows(String flag)
    {
        setFlag(flag);
        ActivityController<ServerView> serverView = Robolectric.buildActivity(ServerView.class).setup();
        // The adapter's resource IDs are the row titles, read in display order.
        TitleRecyclerViewAdapter adapter = (TitleRecyclerViewAdapter) ((RecyclerView) serverView.get().findViewById(R.id.list)).getAdapter();
        int[] ids = new int[adapter.getItemCount()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = adapter.getItemResourceID(i);
        }
        serverView.pause().stop().destroy();
        return ids;
    }

    private static void setFlag(String flag)
    {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing first stops flags from an earlier call from adding up; commit writes
        // synchronously, so the ServerView built next reads the new value.
        context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
        if (flag != null)
        {
            context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().putBoolean(flag, true).commit();
        }
    }

    /** The base list with the given rows after the anchor row. */
    private static int[] insert(int[] base, int anchor, int... added)
    {
        // For example, inserting ocean_forecast after marine gives 13 entries, with ocean_forecast
        // at index 3 right after marine at index 2.
        int[] ids = new int[base.length + added.length];
        int at = 0;
        for (int id : base)
        {
            ids[at++] = id;
            // If the anchor is not in the list, the trailing slots stay 0.
            if (id == anchor)
            {
                for (int extra : added) ids[at++] = extra;
            }
        }
        return ids;
    }
}
