// Stand-in for the WhirlyGlobe-Maply SDK's VectorInfo: keeps the vector settings it is given.
package com.mousebird.maply;

public class VectorInfo
{
    public static final int VectorPriorityDefault = 0;

    private int color;
    private boolean filled;
    private float lineWidth;

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setFilled(boolean filled)
    {
        this.filled = filled;
    }

    public void setLineWidth(float lineWidth)
    {
        this.lineWidth = lineWidth;
    }
}
