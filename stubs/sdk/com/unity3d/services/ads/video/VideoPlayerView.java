// Stand-in for the Unity Ads SDK's video player (com.unity3d.services.ads.video): a plain VideoView.
package com.unity3d.services.ads.video;

import android.content.Context;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView
{
    public VideoPlayerView(Context context)
    {
        super(context);
    }
}
