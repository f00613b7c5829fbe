// Stand-in for the WhirlyGlobe-Maply SDK's ScreenMarker: a plain holder of what a marker is given.
package com.mousebird.maply;

import android.graphics.Bitmap;

public class ScreenMarker
{
    public Point2d loc;
    public Bitmap image;
    public Point2d size;
    public boolean selectable;
    public Object userObject;
}
