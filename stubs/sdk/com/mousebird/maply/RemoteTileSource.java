// Stand-in for the WhirlyGlobe-Maply SDK's RemoteTileSource: a subclass fetches each tile it is asked for.
package com.mousebird.maply;

public abstract class RemoteTileSource
{
    final RemoteTileInfo info;

    public RemoteTileSource(MaplyBaseController control, RemoteTileInfo info)
    {
        this.info = info;
    }

    // Hands the tile back through layer.loadedTile on the layer's LayerThread.
    public abstract void startFetchForTile(QuadImageTileLayerInterface layer, MaplyTileID tileID, int frame);
}
