// Stand-in for the WhirlyGlobe-Maply SDK's MarkerInfo: marker display settings (none are set by the app).
package com.mousebird.maply;

public class MarkerInfo
{
}
