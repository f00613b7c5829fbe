/*
 * Extends the colour style with balloon background and text colours, decoding the background to an
 * Android int and rewriting the text colour as a web RRGGBB string.
 */
package tordetor.com.earthplus;

import android.graphics.Color;

public class KMLBalloonStyle extends KMLAbstractColorStyle {
    public String bgColor;
    public String textColor;
    public String text;

    public KMLBalloonStyle()
    {
        super();
        // Text defaults to opaque black; bgColor stays null until set, and getIntBgColor treats
        // null like a malformed value.
        textColor = "ff000000";
    }

    public int getIntBgColor() {
        int colorIntRepresentation;
        if (bgColor == null || bgColor.length() != 8)
            colorIntRepresentation = Color.argb(1, 1, 1, 1);
        else {
            try {
                long colorLongHex = Long.parseLong(bgColor, 16);
                // Uses the same AABBGGRR to argb reordering as getIntColor, but non-hex text falls
                // back to the near-transparent colour instead of throwing.
                colorIntRepresentation = Color.argb(((int) (colorLongHex >> 24 & 0xffL)), ((int) (colorLongHex   & 0xffL)), ((int) (colorLongHex >> 8  & 0xffL)), ((int) (colorLongHex >> 16 & 0xffL)));
            } catch (NumberFormatException notHex) {
                colorIntRepresentation = Color.argb(1, 1, 1, 1);
            }
        }
        return colorIntRepresentation;
    }

    // KML colours are in AABBGGRR hex form; web colours are RRGGBB
    public String getWebTextColor() {
        // Any length other than eight gives black.
        if (textColor.length() != 8)
            return "000000";
        // Drops the alpha and reverses the colour bytes, so ff112233 becomes 332211.
        return textColor.substring(6) + textColor.substring(4,6) + textColor.substring(2,4);
    }
}
