// Stand-in for the WhirlyGlobe-Maply SDK's Sticker: keeps its images and corners; renders nothing.
package com.mousebird.maply;

import java.util.List;

public class Sticker
{
    private List<MaplyTexture> images;
    private Point2d lowerLeft;
    private Point2d upperRight;
    private double rotation;

    public void setImages(List<MaplyTexture> images)
    {
        this.images = images;
    }

    public void setLowerLeft(double x, double y)
    {
        lowerLeft = new Point2d(x, y);
    }

    public void setUpperRight(double x, double y)
    {
        upperRight = new Point2d(x, y);
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }
}
