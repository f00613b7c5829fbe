// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump): debug settings (none set).
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings
{
    private ConsentDebugSettings()
    {
    }

    /**
     * Lacks UMP's debug-geography and test-device setters.
     */
    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings();
        }
    }
}
