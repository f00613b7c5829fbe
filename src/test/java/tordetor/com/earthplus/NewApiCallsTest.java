/*
 * Checks two calls of the compat helper against ad SDK views hosted in a plain activity. The three
 * views are attached under one layout set as the activity's content, and the main looper is idled
 * before reading so each view has a window and insets. The insets getter must then return what
 * each view reports itself, and the audio-focus setter must leave the given focus type on a fresh
 * video player view.
 */
package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.melnoto.sdk.compat.NewApiCalls;
import com.smartadserver.android.library.ui.SASNativeVideoControlsLayer;
import com.smartadserver.android.library.ui.SASNativeVideoLayer;
import com.unity3d.services.ads.adunit.AdUnitRelativeLayout;
import com.unity3d.services.ads.video.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The compat helper's calls reach the ad SDK views they are given. */
@RunWith(RobolectricTestRunner.class)
public class NewApiCallsTest
{
    @Test
    public void callsReachTheViews()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdUnitRelativeLayout adUnit = new AdUnitRelativeLayout(activity);
        SASNativeVideoLayer videoLayer = new SASNativeVideoLayer(activity);
        SASNativeVideoControlsLayer controls = new SASNativeVideoControlsLayer(activity);
        LinearLayout root = new LinearLayout(activity);
        // Attaching all three to one root gives them the activity's window; a view that is not
        // attached reports null insets.
        for (View view : new View[] {adUnit, videoLayer, controls}) root.addView(view);
        activity.setContentView(root);
        // Runs the attach and layout work posted to the main looper, so insets exist before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Without this check, the equality below would also pass with null on both sides.
        assertNotNull(adUnit.getRootWindowInsets());
        assertEquals(adUnit.getRootWindowInsets(), NewApiCalls.getRootWindowInsets(adUnit));
        assertEquals(videoLayer.getRootWindowInsets(), NewApiCalls.getRootWindowInsets(videoLayer));
        assertEquals(controls.getRootWindowInsets(), NewApiCalls.getRootWindowInsets(controls));

        // VideoView keeps the focus type for its next playback and offers no getter, so it is read directly.
        VideoPlayerView video = new VideoPlayerView(activity);
        NewApiCalls.setAudioFocusRequest(video, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The field is private, so it is read by reflection; the cast unboxes the returned object.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, (int) ReflectionHelpers.getField(video, "mAudioFocusType"));
    }
}
