// Stand-in for the WhirlyGlobe-Maply SDK's MaplyTexture: keeps the image it was made from.
package com.mousebird.maply;

import android.graphics.Bitmap;

public class MaplyTexture
{
    final Bitmap image;

    MaplyTexture(Bitmap image)
    {
        this.image = image;
    }
}
