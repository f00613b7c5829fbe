// Stand-in for the WhirlyGlobe-Maply SDK's LabelInfo: keeps the label settings it is given.
package com.mousebird.maply;

import android.graphics.Typeface;

/**
 * Stores each setting in a field nothing reads, so no label drawing follows them.
 */
public class LabelInfo
{
    public static final int LayoutAbove = 1;

    private float fontSize;
    private int textColor;
    private Typeface typeface;
    private int layoutPlacement;
    private int outlineColor;
    private float outlineSize;

    public void setFontSize(float fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }

    public void setLayoutPlacement(int placement)
    {
        layoutPlacement = placement;
    }

    public void setOutlineColor(int color)
    {
        outlineColor = color;
    }

    public void setOutlineSize(float size)
    {
        outlineSize = size;
    }
}
