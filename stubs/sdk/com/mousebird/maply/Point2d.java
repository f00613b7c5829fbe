// Stand-in for the WhirlyGlobe-Maply SDK's Point2d: a plain x/y pair.
package com.mousebird.maply;

public class Point2d
{
    private double x;
    private double y;

    public Point2d()
    {
    }

    public Point2d(double x, double y)
    {
        setValue(x, y);
    }

    // Longitude and latitude in degrees become x and y in radians.
    public static Point2d FromDegrees(double lon, double lat)
    {
        return new Point2d(Math.toRadians(lon), Math.toRadians(lat));
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public void setValue(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
