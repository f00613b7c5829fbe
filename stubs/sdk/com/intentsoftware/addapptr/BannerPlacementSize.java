// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): banner sizes in dp.
package com.intentsoftware.addapptr;

public enum BannerPlacementSize
{
    Banner320x53(320, 53),
    Banner468x60(468, 60),
    Banner768x90(768, 90);

    final int width;
    final int height;

    BannerPlacementSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
