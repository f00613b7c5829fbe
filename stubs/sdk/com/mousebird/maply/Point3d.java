// Stand-in for the WhirlyGlobe-Maply SDK's Point3d: a plain x/y/z triple.
package com.mousebird.maply;

public class Point3d
{
    private final double x;
    private final double y;
    private final double z;

    Point3d(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }
}
