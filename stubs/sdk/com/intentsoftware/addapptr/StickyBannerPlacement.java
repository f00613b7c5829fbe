// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): a banner whose ad is a placeholder view.
package com.intentsoftware.addapptr;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Serves a gray TextView reading Ad, sized from the dp size by screen density, in place of a
 * banner AATKit would fetch from ad networks.
 */
public class StickyBannerPlacement implements Placement
{
    private final String name;
    private final BannerPlacementSize size;
    private StickyBannerPlacementListener listener;
    private int contentGravity = Gravity.CENTER;
    private TextView view;

    StickyBannerPlacement(String name, BannerPlacementSize size)
    {
        this.name = name;
        this.size = size;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setListener(StickyBannerPlacementListener listener)
    {
        this.listener = listener;
    }

    public void setContentGravity(int gravity)
    {
        contentGravity = gravity;
        if (view != null) view.setGravity(gravity);
    }

    public void startAutoReload()
    {
        // The placeholder is the ad, so it is always there.
        if (listener != null) listener.onHaveAd(this);
    }

    public void stopAutoReload()
    {
    }

    public View getPlacementView()
    {
        if (view == null)
        {
            float density = AATKit.context.getResources().getDisplayMetrics().density;
            view = new TextView(AATKit.context);
            view.setText("Ad");
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.GRAY);
            view.setGravity(contentGravity);
            view.setLayoutParams(new ViewGroup.LayoutParams((int)(size.width * density), (int)(size.height * density)));
        }
        return view;
    }
}
