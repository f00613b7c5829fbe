// Stand-in for the WhirlyGlobe-Maply SDK's SphericalMercatorCoordSystem: names the tiles' projection.
package com.mousebird.maply;

public class SphericalMercatorCoordSystem
{
}
