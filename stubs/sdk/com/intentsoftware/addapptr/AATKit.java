// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): no ad network, only what the app calls.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.content.Context;

public final class AATKit
{
    static Context context;

    private AATKit()
    {
    }

    /**
     * Only keeps the application; unlike the real init, it starts no ad networks.
     */
    public static void init(AATKitConfiguration configuration)
    {
        context = configuration.application;
    }

    public static void onActivityResume(Activity activity)
    {
    }

    public static void onActivityPause(Activity activity)
    {
    }

    public static FullscreenPlacement createFullscreenPlacement(String name)
    {
        return new FullscreenPlacement(name);
    }

    public static StickyBannerPlacement createStickyBannerPlacement(String name, BannerPlacementSize size)
    {
        return new StickyBannerPlacement(name, size);
    }
}
