// Stand-in for the Smart AdServer SDK's video controls layer (com.smartadserver.android.library.ui): a plain
// RelativeLayout.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.RelativeLayout;

public class SASNativeVideoControlsLayer extends RelativeLayout
{
    public SASNativeVideoControlsLayer(Context context)
    {
        super(context);
    }
}
