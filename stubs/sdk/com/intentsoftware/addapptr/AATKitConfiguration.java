// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): the settings handed to AATKit.init.
package com.intentsoftware.addapptr;

import android.app.Application;

public class AATKitConfiguration
{
    final Application application;
    SimpleConsent consent;

    public AATKitConfiguration(Application application)
    {
        this.application = application;
    }

    public void setConsent(SimpleConsent consent)
    {
        this.consent = consent;
    }
}
