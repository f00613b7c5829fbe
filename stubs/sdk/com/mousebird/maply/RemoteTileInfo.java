// Stand-in for the WhirlyGlobe-Maply SDK's RemoteTileInfo: keeps a tile URL, extension and zoom range.
package com.mousebird.maply;

public class RemoteTileInfo
{
    final String baseURL;
    final String ext;
    final int minZoom;
    final int maxZoom;

    public RemoteTileInfo(String baseURL, String ext, int minZoom, int maxZoom)
    {
        this.baseURL = baseURL;
        this.ext = ext;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
