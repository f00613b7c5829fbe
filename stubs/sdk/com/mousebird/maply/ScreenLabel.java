// Stand-in for the WhirlyGlobe-Maply SDK's ScreenLabel: a plain holder of what a label is given.
package com.mousebird.maply;

public class ScreenLabel
{
    public String text;
    public Point2d loc;
    public boolean selectable;
    public Object userObject;
}
