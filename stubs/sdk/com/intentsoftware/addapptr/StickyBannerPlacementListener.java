// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): events of a banner placement.
package com.intentsoftware.addapptr;

public interface StickyBannerPlacementListener
{
    void onHaveAd(Placement placement);

    void onNoAd(Placement placement);
}
