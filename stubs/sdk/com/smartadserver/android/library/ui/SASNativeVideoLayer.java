// Stand-in for the Smart AdServer SDK's native video layer (com.smartadserver.android.library.ui): a plain FrameLayout.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class SASNativeVideoLayer extends FrameLayout
{
    public SASNativeVideoLayer(Context context)
    {
        super(context);
    }
}
