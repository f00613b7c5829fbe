// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): events of a fullscreen placement.
package com.intentsoftware.addapptr;

public interface FullscreenPlacementListener
{
    void onHaveAd(Placement placement);

    void onNoAd(Placement placement);

    void onPauseForAd(Placement placement);

    void onResumeAfterAd(Placement placement);
}
