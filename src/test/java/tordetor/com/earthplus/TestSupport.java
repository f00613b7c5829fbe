package tordetor.com.earthplus;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import datahost.DataHostServer;

/** Shared by the tests: the data-host stand-in with the files under src/test/data, and waiting for the app. */
final class TestSupport
{
    private TestSupport()
    {
    }

    /** Serves src/test/data/<host>/<path> on the app's https and http URLs. */
    static void startHosts() throws IOException
    {
        DataHostServer.start(new File("src/test/data"));
    }

    static int requests(String hostAndPath) throws IOException
    {
        return DataHostServer.requestCount(hostAndPath);
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the launcher as the app does and waits until the globe has started. */
    static MainActivity startMain() throws Exception
    {
        startHosts();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> globe(activity).getGlobeControl() != null);
        return activity;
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
}
