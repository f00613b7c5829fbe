// Stand-in for the WhirlyGlobe-Maply SDK's LayerThread: runs the tasks it is given, in order, on one background thread.
package com.mousebird.maply;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LayerThread
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task ->
    {
        Thread thread = new Thread(task, "LayerThread");
        thread.setDaemon(true);
        return thread;
    });

    LayerThread()
    {
    }

    public void addTask(Runnable task, boolean now)
    {
        executor.execute(task);
    }
}
