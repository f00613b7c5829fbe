// Stand-in for the WhirlyGlobe-Maply SDK's GlobeController: keeps what it is given; renders nothing.
package com.mousebird.maply;

import android.view.View;

public class GlobeController extends MaplyBaseController
{
    public interface GestureDelegate
    {
        void userDidSelect(GlobeController globeControl, SelectedObject[] selObjs, Point2d loc, Point2d screenLoc);

        void userDidTap(GlobeController globeControl, Point2d loc, Point2d screenLoc);
    }

    public GestureDelegate gestureDelegate;
    private Point3d position;
    private double minHeight;
    private double maxHeight;

    GlobeController(View view)
    {
        super(view);
    }

    // x is longitude, y latitude (radians), z the height; the move is immediate.
    public void animatePositionGeo(double x, double y, double z, double howLong)
    {
        setPositionGeo(x, y, z);
    }

    public synchronized void setPositionGeo(double x, double y, double z)
    {
        position = new Point3d(x, y, z);
    }

    // Null until a position has been set.
    public synchronized Point3d getPositionGeo()
    {
        return position;
    }

    /**
     * Stored but never applied; the real controller limits zoom height to them.
     */
    public void setZoomLimits(double inMin, double inMax)
    {
        minHeight = inMin;
        maxHeight = inMax;
    }
}
