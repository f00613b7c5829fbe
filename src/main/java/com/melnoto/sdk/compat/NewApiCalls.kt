@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.melnoto.sdk.compat

import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import com.smartadserver.android.library.ui.SASNativeVideoControlsLayer
import com.smartadserver.android.library.ui.SASNativeVideoLayer
import com.unity3d.services.ads.adunit.AdUnitRelativeLayout
import com.unity3d.services.ads.video.VideoPlayerView

/**
 * Every method suppresses the NewApi lint check, so lint does not guard these calls. Each caller
 * must check Build.VERSION.SDK_INT itself; on an older device the call fails at runtime. Keeping
 * each call in its own static method keeps the newer API out of the caller's body.
 */
object NewApiCalls {
    /**
     * Returns the [WindowInsets] dispatched to the root of the view hierarchy
     * that contains [layout].
     *
     * Callers are expected to check the API level before calling.
     */
    @JvmStatic
    @Suppress("NewApi")
    fun getRootWindowInsets(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? =
        layout.rootWindowInsets

    /**
     *
     * @see [getRootWindowInsets]
     */
    @JvmStatic
    @Suppress("NewApi")
    fun getRootWindowInsets(layout: AdUnitRelativeLayout): WindowInsets? =
        layout.rootWindowInsets

    /**
     *
     * @see [getRootWindowInsets]
     */
    @JvmStatic
    @Suppress("NewApi")
    fun getRootWindowInsets(layer: SASNativeVideoControlsLayer): WindowInsets? =
        layer.rootWindowInsets

    /**
     *
     * @see [getRootWindowInsets]
     */
    @JvmStatic
    @Suppress("NewApi")
    fun getRootWindowInsets(layer: SASNativeVideoLayer): WindowInsets? =
        layer.rootWindowInsets

    /**
     * Returns the [AutofillId] of the given [TextInputLayout].
     */
    @JvmStatic
    @Suppress("NewApi")
    fun getAutofillId(textInputLayout: TextInputLayout): AutofillId? =
        textInputLayout.autofillId

    /**
     * Calls [TextInputLayout.onProvideAutofillVirtualStructure] with the given
     * [structure] and [flags].
     */
    @JvmStatic
    @Suppress("NewApi")
    fun onProvideAutofillVirtualStructure(
        textInputLayout: TextInputLayout,
        structure: ViewStructure,
        flags: Int
    ) {
        // Virtual autofill structure needs API 26; the flags are forwarded unchanged.
        textInputLayout
            .onProvideAutofillVirtualStructure(
                structure,
                flags
            )
    }

    /**
     * Calls [TextInputLayout.onProvideAutofillStructure] with the given
     * [structure] and [flags].
     */
    @JvmStatic
    @Suppress("NewApi")
    fun onProvideAutofillStructure(
        textInputLayout: TextInputLayout,
        structure: ViewStructure,
        flags: Int
    ) {
        // This follows the same API 26 rule as the virtual variant, and flags are forwarded
        // unchanged.
        textInputLayout
            .onProvideAutofillStructure(
                structure,
                flags
            )
    }

    /**
     * Enables or disables the default focus highlight of the given [NavigationBarItemView].
     */
    @JvmStatic
    @Suppress("NewApi")
    fun setDefaultFocusHighlightEnabled(
        navigationBarItemView: NavigationBarItemView,
        enabled: Boolean
    ) {
        // Default focus highlight was added in API 26, so the caller must check the version first.
        navigationBarItemView
            .setDefaultFocusHighlightEnabled(enabled)
    }

    /**
     * Sets the handwriting delegator callback of the given [SearchBar].
     */
    @JvmStatic
    @Suppress("NewApi")
    fun setHandwritingDelegatorCallback(
        searchBar: SearchBar,
        runnable: Runnable?
    ) {
        // Handwriting delegation needs API 34, the newest level in this object, so the caller's
        // version check must be at least that high. A null runnable is passed through unchanged.
        searchBar.setHandwritingDelegatorCallback(runnable)
    }

    /**
     * Passes [focus] to [VideoPlayerView.setAudioFocusRequest].
     */
    @JvmStatic
    @Suppress("NewApi")
    fun setAudioFocusRequest(videoPlayerView: VideoPlayerView, focus: Int) {
        // The NewApi suppression here means lint does not check this call either, so the caller
        // handles the version check.
        videoPlayerView
            .setAudioFocusRequest(focus)
    }
}
