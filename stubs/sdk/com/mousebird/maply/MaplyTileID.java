// Stand-in for the WhirlyGlobe-Maply SDK's MaplyTileID: a tile's x, y and zoom level.
package com.mousebird.maply;

public class MaplyTileID
{
    public final int x;
    public final int y;
    public final int level;

    MaplyTileID(int x, int y, int level)
    {
        this.x = x;
        this.y = y;
        this.level = level;
    }
}
