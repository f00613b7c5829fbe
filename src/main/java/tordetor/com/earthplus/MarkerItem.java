/*
 * Holds a marker's display name and scale plus runtime-only state marked transient, and loads the
 * marker's image from a PNG in the app's private file storage.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mousebird.maply.ComponentObject;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class MarkerItem {

    public String displayName;
    public double scaleValue;

    /**
     * A scale of 1.01 is the value MarkerDialog treats as not yet scaled.
     */
    public MarkerItem(String nameDisplay) {
        displayName = nameDisplay;
        // Don't scale at all by default
        scaleValue = 1.01;
    }

    public transient boolean isEnabled;
    public transient ComponentObject maplyObjects;

    /**
     * Opens the filename with ".png" appended through openFileInput. A missing file, a read error
     * or running out of memory while decoding returns null, so callers must handle a null bitmap.
     */
    public static Bitmap getMarkerImage(Context appContext, String filename) {
        try (InputStream fileStream = appContext.openFileInput(filename + ".png");
             BufferedInputStream bufferStream = new BufferedInputStream(fileStream, 8192)
        ) {
            return BitmapFactory.decodeStream(bufferStream);
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        }
        return null;
    }
}
