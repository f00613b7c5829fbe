// Stand-in for the WhirlyGlobe-Maply SDK's MaplyImageTile: keeps the image of one loaded tile.
package com.mousebird.maply;

import android.graphics.Bitmap;

public class MaplyImageTile
{
    final Bitmap bitmap;

    public MaplyImageTile(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}
