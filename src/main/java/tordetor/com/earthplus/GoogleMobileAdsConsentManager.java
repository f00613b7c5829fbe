package tordetor.com.earthplus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Google Mobile Ads SDK consent management. */
public class GoogleMobileAdsConsentManager {
    private final Activity activity;
    private final ConsentInformation consentInformation;

    /**
     * Consent state is cached by the UMP SDK per app, so separate instances see the same status.
     */
    public GoogleMobileAdsConsentManager(Activity activity) {
        this.activity = activity;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Helper method to call the UMP SDK methods to request consent information and load/show a consent
     * form if necessary.
     */
    public void gatherConsent(final OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {

        // Set tag for under age of consent.
        // Here false means users are not under age of consent.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // On a successful update, the form is shown only if required; either path ends in one
        // listener call with a null or non-null error.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () ->
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity, onConsentGatheringCompleteListener::consentGatheringComplete),
                onConsentGatheringCompleteListener::consentGatheringComplete);
    }

    /** Helper method to call the UMP SDK method to show the privacy options form. */
    public void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
    }

    // Helper methods for debugging
    private static String getEncodedDeviceId(Context context) {
        // Hashes the ANDROID_ID in upper case; emulators and a missing id hash a fixed string
        // instead.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || isEmulator()) // Check for an emulator
            deviceId = md5("emulator");
        else
            deviceId = md5(deviceId);

        if (deviceId == null)
            return null;
        else
            return deviceId.toUpperCase(Locale.US);
    }

    private static String md5(String in) {
        String digest;
        if (in == null || in.isEmpty())
            return null;

        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            // Passes the character count as a byte count, so hashing covers only part of the input
            // when it has multibyte characters.
            digester.update(in.getBytes(), 0, in.length());
            // Pads the digest to 32 hex digits so leading zero bytes are kept.
            digest = String.format("%032X", new BigInteger(1, digester.digest()));
        }
        catch (NoSuchAlgorithmException e) {
            // Fall back to the first 32 characters of the input
            digest = in.substring(0, 32);
        }

        return digest;
    }

    private static boolean isEmulator() {
        return Build.BOARD.equals("unknown")
                && Build.DEVICE.equals("generic")
                && Build.BRAND.equals("generic");
    }
}
