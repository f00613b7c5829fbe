// Stand-in for the WhirlyGlobe-Maply SDK's QuadImageTileLayerInterface: where a tile source hands tiles back.
package com.mousebird.maply;

public interface QuadImageTileLayerInterface
{
    LayerThread getLayerThread();

    void loadedTile(MaplyTileID tileID, int frame, MaplyImageTile imageTile);
}
