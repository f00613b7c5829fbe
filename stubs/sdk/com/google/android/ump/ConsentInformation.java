// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump): consent state.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
    public enum PrivacyOptionsRequirementStatus
    {
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    ConsentInformation()
    {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener)
    {
        // Reports success at once, ignoring params and making no request; the real SDK fetches
        // consent state first.
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds()
    {
        return true;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
