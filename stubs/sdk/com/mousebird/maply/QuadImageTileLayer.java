// Stand-in for the WhirlyGlobe-Maply SDK's QuadImageTileLayer: keeps its settings and the tiles handed back; renders nothing.
package com.mousebird.maply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds its settings in fields that nothing reads, apart from imageDepth; tiles handed to
 * loadedTile pile up in tiles for getObjects instead of being drawn.
 */
public class QuadImageTileLayer implements QuadImageTileLayerInterface
{
    public enum ImageFormat
    {
        MaplyImageUShort5551
    }

    private final MaplyBaseController control;
    private final SphericalMercatorCoordSystem coordSys;
    final RemoteTileSource tileSource;
    int imageDepth = 1;
    private boolean singleLevelLoading;
    private boolean useTargetZoomLevel;
    private boolean coverPoles;
    private boolean handleEdges;
    private ImageFormat imageFormat;
    private double animationPeriod;
    // Tiles arrive on the layer thread.
    final List<MaplyImageTile> tiles = Collections.synchronizedList(new ArrayList<>());

    public QuadImageTileLayer(MaplyBaseController control, SphericalMercatorCoordSystem coordSys, RemoteTileSource tileSource)
    {
        this.control = control;
        this.coordSys = coordSys;
        this.tileSource = tileSource;
    }

    public void setImageDepth(int imageDepth)
    {
        this.imageDepth = imageDepth;
    }

    public void setSingleLevelLoading(boolean singleLevelLoading)
    {
        this.singleLevelLoading = singleLevelLoading;
    }

    public void setUseTargetZoomLevel(boolean useTargetZoomLevel)
    {
        this.useTargetZoomLevel = useTargetZoomLevel;
    }

    public void setCoverPoles(boolean coverPoles)
    {
        this.coverPoles = coverPoles;
    }

    public void setHandleEdges(boolean handleEdges)
    {
        this.handleEdges = handleEdges;
    }

    public void setImageFormat(ImageFormat imageFormat)
    {
        this.imageFormat = imageFormat;
    }

    public void setAnimationPeriod(double animationPeriod)
    {
        this.animationPeriod = animationPeriod;
    }

    @Override
    public LayerThread getLayerThread()
    {
        return control.layerThread;
    }

    // A null tile means the fetch failed; nothing is kept for it.
    @Override
    public void loadedTile(MaplyTileID tileID, int frame, MaplyImageTile imageTile)
    {
        if (imageTile != null)
        {
            tiles.add(imageTile);
        }
    }
}
