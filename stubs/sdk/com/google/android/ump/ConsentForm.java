// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump): the form's dismiss callback.
package com.google.android.ump;

public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }
}
