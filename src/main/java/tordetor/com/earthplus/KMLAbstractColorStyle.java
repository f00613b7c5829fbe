/*
 * Holds a KML colour as an eight-digit AABBGGRR hex string plus a colour mode, and converts it to
 * an Android ARGB int in getIntColor. applyColorMode switches between decoding the stored string
 * and producing a fresh random opaque colour on every call.
 */
package tordetor.com.earthplus;

import android.graphics.Color;

import java.util.Random;

public class KMLAbstractColorStyle {
    private static final int KML_COLORMODE_NORMAL = 0;
    private static final int KML_COLORMODE_RANDOM = 1;

    private int colorMode;
    public String color;
    public String styleID;

    public KMLAbstractColorStyle()
    {
        colorMode = KML_COLORMODE_NORMAL;
        // Defaults to opaque white; all four channels are ff, so the byte order does not matter.
        color = "ffffffff";
    }

    /**
     * Only the exact text random selects random mode; null or any other value resets to normal.
     */
    public void applyColorMode(String mode) {
        if (mode != null && mode.equals("random"))
            colorMode = KML_COLORMODE_RANDOM;
        else
            colorMode = KML_COLORMODE_NORMAL;
    }

    public  int getIntColor() {
        int colorIntRepresentation;
        switch (colorMode) {
            case KML_COLORMODE_NORMAL:
                // Strings that are not exactly eight characters give the fallback colour, with
                // every channel set to 1, which is almost fully transparent.
                if (color.length() != 8)
                    colorIntRepresentation = Color.argb(1, 1, 1, 1);
                else {
                    // KML colours are in AABBGGRR hex form
                    long colorLongHex = Long.parseLong(color, 16);
                    // Reorders the bytes from AABBGGRR to argb: for ff0000ff, alpha is ff from
                    // bits 24 to 31, red is ff from the low byte, and green and blue are 00,
                    // giving opaque red.
                    colorIntRepresentation = Color.argb(((int) (colorLongHex >> 24 & 0xffL)), ((int) (colorLongHex   & 0xffL)), ((int) (colorLongHex >> 8  & 0xffL)), ((int) (colorLongHex >> 16 & 0xffL)));
                }
                break;
            case KML_COLORMODE_RANDOM:
                byte[] byteArray = new byte[3];
                // Each call draws new bytes, so the same style returns a different colour every
                // time, always with alpha fixed at 255.
                new Random().nextBytes(byteArray);

                int alpha = 255;
                int red = byteArray[0] & 0xff;
                int green = byteArray[1] & 0xff;
                int blue = byteArray[2] & 0xff;

                colorIntRepresentation = Color.argb(alpha, red, green, blue);
                break;
            default:
                colorIntRepresentation = Color.argb(1, 1, 1, 1);
                break;
        }
        return colorIntRepresentation;
    }
}
