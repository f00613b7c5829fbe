// Stand-in for the WhirlyGlobe-Maply SDK's StickerInfo: keeps the sticker settings it is given.
package com.mousebird.maply;

public class StickerInfo
{
    private int drawPriority;

    public void setDrawPriority(int drawPriority)
    {
        this.drawPriority = drawPriority;
    }
}
