/*
 * Reads the overlayXY, screenXY, rotationXY and size children of a ScreenOverlay element into
 * KMLVec2 values; each is null when absent or unreadable. childElementNamed enters each child and
 * leaves it again, so every search starts from the overlay. The icon field is not set here.
 */
package tordetor.com.earthplus;

import com.ximpleware.VTDNav;

public class KMLScreenOverlay {
	public final KMLVec2 overlayXY;
	public final KMLVec2 screenXY;
	public final KMLVec2 rotationXY;
	public final KMLVec2 size;
	public KMLIcon icon;
	
	public KMLScreenOverlay (VTDNav screenOverlayNav) {
		overlayXY = childElementNamed("overlayXY",screenOverlayNav);
		screenXY = childElementNamed("screenXY",screenOverlayNav);
		rotationXY = childElementNamed("rotationXY",screenOverlayNav);
		size = childElementNamed("size",screenOverlayNav);
	}
	
	private KMLVec2 childElementNamed(String tagName, VTDNav overlayNav) {
		KMLVec2 vec2 = null;
		try {
			if (overlayNav.toElement(VTDNav.FIRST_CHILD, tagName)) {
				vec2 = new KMLVec2(overlayNav);
				overlayNav.toElement(VTDNav.PARENT);
			}
		}
		catch (Exception ignore) { }
		return vec2;
	}


}
