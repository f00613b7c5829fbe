// Stand-in for the WhirlyGlobe-Maply SDK's MaplyBaseController: keeps what it is given; renders nothing.
package com.mousebird.maply;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaplyBaseController
{
    public enum ThreadMode
    {
        ThreadAny
    }

    public static class TextureSettings
    {
    }

    public interface ScreenshotListener
    {
        void onScreenshot(Bitmap screenshot);
    }

    final LayerThread layerThread = new LayerThread();
    private final View view;
    private final List<ComponentObject> components = new ArrayList<>();
    private final List<QuadImageTileLayer> layers = new ArrayList<>();

    MaplyBaseController(View view)
    {
        this.view = view;
    }

    public ComponentObject addScreenMarker(ScreenMarker marker, MarkerInfo markerInfo, ThreadMode mode)
    {
        return keep(Collections.singletonList(marker), markerInfo);
    }

    public ComponentObject addScreenMarkers(List<ScreenMarker> markers, MarkerInfo markerInfo, ThreadMode mode)
    {
        return keep(markers, markerInfo);
    }

    public ComponentObject addVector(VectorObject vector, VectorInfo vectorInfo, ThreadMode mode)
    {
        return keep(Collections.singletonList(vector), vectorInfo);
    }

    public ComponentObject addVectors(List<VectorObject> vectors, VectorInfo vectorInfo, ThreadMode mode)
    {
        return keep(vectors, vectorInfo);
    }

    public ComponentObject addScreenLabels(List<ScreenLabel> labels, LabelInfo labelInfo, ThreadMode mode)
    {
        return keep(labels, labelInfo);
    }

    public ComponentObject addStickers(List<Sticker> stickers, StickerInfo stickerInfo, ThreadMode mode)
    {
        return keep(stickers, stickerInfo);
    }

    private synchronized ComponentObject keep(List<?> objects, Object info)
    {
        ComponentObject compObj = new ComponentObject(objects, info);
        components.add(compObj);
        return compObj;
    }

    public synchronized void removeObject(ComponentObject compObj, ThreadMode mode)
    {
        components.remove(compObj);
    }

    public synchronized void removeObjects(List<ComponentObject> compObjs, ThreadMode mode)
    {
        components.removeAll(compObjs);
    }

    public MaplyTexture addTexture(Bitmap image, TextureSettings settings, ThreadMode mode)
    {
        return new MaplyTexture(image);
    }

    // Asks the layer's tile source, on the layer thread, for every tile of its minimum zoom
    // level: once per frame when the image depth is over 1, once with frame -1 otherwise.
    public void addLayer(final QuadImageTileLayer layer)
    {
        synchronized (this)
        {
            layers.add(layer);
        }
        // Fetches only the minimum zoom level, all at once; the real layer loads tiles as the view
        // needs them.
        layerThread.addTask(() ->
        {
            int level = layer.tileSource.info.minZoom;
            int frames = layer.imageDepth > 1 ? layer.imageDepth : 1;
            for (int f = 0; f < frames; f++)
            {
                int frame = layer.imageDepth > 1 ? f : -1;
                for (int x = 0; x < 1 << level; x++)
                {
                    for (int y = 0; y < 1 << level; y++)
                    {
                        layer.tileSource.startFetchForTile(layer, new MaplyTileID(x, y, level), frame);
                    }
                }
            }
        }, true);
    }

    public synchronized void removeLayer(QuadImageTileLayer layer)
    {
        layers.remove(layer);
    }

    // Draws the globe's view into a bitmap and hands it over straight away.
    public void takeScreenshot(ScreenshotListener listener)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Called before returning; the real SDK renders and calls back later.
        listener.onScreenshot(bitmap);
    }

    /**
     * For tests: what is on the globe now, i.e. the markers, vectors, labels and stickers of every
     * ComponentObject not removed, and each added layer followed by the tiles it was handed.
     */
    public synchronized List<Object> getObjects()
    {
        List<Object> objects = new ArrayList<>();
        for (ComponentObject compObj : components)
        {
            objects.addAll(compObj.objects);
        }
        for (QuadImageTileLayer layer : layers)
        {
            objects.add(layer);
            objects.addAll(layer.tiles);
        }
        return objects;
    }
}
