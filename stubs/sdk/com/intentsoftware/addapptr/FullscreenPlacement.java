// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): an interstitial that never has an ad.
package com.intentsoftware.addapptr;

public class FullscreenPlacement implements Placement
{
    private final String name;
    private FullscreenPlacementListener listener;

    FullscreenPlacement(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setListener(FullscreenPlacementListener listener)
    {
        this.listener = listener;
    }

    public void reload()
    {
        // There is no ad network, so a reload always ends without an ad.
        if (listener != null) listener.onNoAd(this);
    }

    public boolean hasAd()
    {
        return false;
    }

    public void show()
    {
    }
}
