package tordetor.com.earthplus;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.mousebird.maply.MaplyImageTile;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.SelectedObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import datahost.DataHostServer;

/** Shared by the tests: the data-host stand-in with the files under src/test/data, and waiting for the app. */
final class TestSupport
{
    /**
     * Only static helpers; the class is never instantiated.
     */
    private TestSupport()
    {
    }

    /** LayerModel is a process-wide singleton: empties it as a new process would find it. */
    static void resetModel()
    {
        LayerModel model = LayerModel.getInstance();
        model.mLayerList.clear();
        model.mMarkerList.clear();
        // Drops a listener an earlier test's activity set, so model changes are not reported to a
        // screen that is gone.
        model.setListener(null);
        model.isDirty = false;
        // This static flag outlives each activity, so it is put back here along with the model.
        MainActivity.showProgressDialog = false;
    }

    /** Serves src/test/data/<host>/<path> on the app's https and http URLs. */
    static void startHosts() throws IOException
    {
        DataHostServer.start(new File("src/test/data"));
    }

    /** How often the app asked for host + path (no query). */
    static int requests(String hostAndPath)
    {
        try
        {
            return DataHostServer.requestCount(hostAndPath);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Allows 10 000 ms in all, counted from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Idling first lets work that background threads posted to the main looper run before
            // the condition is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The timeout is checked only after a failed check, so a condition met on the last
            // pass still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the launcher as the app does and waits until the globe has started. */
    static ActivityController<MainActivity> startMain() throws Exception
    {
        // The hosts are started before setup(), so downloads the launcher begins find the server
        // up.
        startHosts();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A non-null globe control is taken as the sign that the globe has started.
        waitFor(() -> globe(main.get()).getGlobeControl() != null);
        return main;
    }

    static GlobeFragment globe(MainActivity activity)
    {
        return (GlobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.globefragment);
    }

    /** What the globe holds now of one kind (markers, vectors, labels, tile layers, tiles). */
    static <T> List<T> onGlobe(MainActivity activity, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Object object : globe(activity).getGlobeControl().getObjects())
        {
            if (type.isInstance(object)) found.add(type.cast(object));
        }
        return found;
    }

    /** The tiles the globe stand-in was handed for one layer (its objects list each layer followed by its tiles). */
    static List<MaplyImageTile> tilesOf(MainActivity activity, QuadImageTileLayer layer)
    {
        List<MaplyImageTile> tiles = new ArrayList<>();
        boolean inLayer = false;
        for (Object object : globe(activity).getGlobeControl().getObjects())
        {
            // Relies on the order of getObjects(): each layer object switches inLayer, so tiles
            // are counted only up to the next layer.
            if (object instanceof QuadImageTileLayer) inLayer = object == layer;
            else if (inLayer && object instanceof MaplyImageTile) tiles.add((MaplyImageTile) object);
        }
        return tiles;
    }

    /** Taps the object on the globe as the globe SDK reports it. */
    static void tap(MainActivity main, Object object)
    {
        SelectedObject selected = new SelectedObject();
        selected.selObj = object;
        GlobeFragment globe = globe(main);
        globe.userDidSelect(globe.getGlobeControl(), new SelectedObject[] {selected}, new Point2d(), new Point2d(10, 20));
    }

    /** The layer list under the globe. */
    static RecyclerView layerList(MainActivity activity)
    {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.layerlistfragment).getView();
    }

    /** The model's layer with this display name. */
    static LayerItem layerNamed(String displayName)
    {
        for (LayerItem item : LayerModel.getInstance().mLayerList)
        {
            if (item.displayName.equals(displayName)) return item;
        }
        throw new AssertionError("no layer " + displayName);
    }

    /** Taps the row at the position as a user does, scrolling it into view first, and lets the app answer. */
    static void clickRow(RecyclerView list, int position) throws InterruptedException
    {
        // A RecyclerView holds view holders only for rows it has laid out, so an off-screen
        // position gives null until it is scrolled to.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A condition that is already true runs the main looper once, so what the click posted is
        // handled before this returns.
        waitFor(() -> true);
    }

    /** Taps the ServerView row with this title. */
    static void clickServerRow(ServerView serverView, int title) throws InterruptedException
    {
        RecyclerView list = serverView.findViewById(R.id.list);
        TitleRecyclerViewAdapter adapter = (TitleRecyclerViewAdapter) list.getAdapter();
        // Counts adapter positions from 0 up to the row whose title has this resource ID.
        int position = 0;
        while (adapter.getItemResourceID(position) != title) position++;
        clickRow(list, position);
    }

    /** The legend item of the options menu as the user is shown it. */
    static MenuItem legendItem(MainActivity activity)
    {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Prepared after it is created, so items the activity changes there are in the state the
        // user sees.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_legend);
    }
}
