/*
 * Builds latLonBox from a LatLonBox child of the cursor's element, then moves the cursor back;
 * icon is left null here.
 */
package tordetor.com.earthplus;

import com.ximpleware.VTDNav;

public class KMLGroundOverlay {
	public KMLIcon icon;
	public KMLLatLonBox latLonBox;
	
	public KMLGroundOverlay(VTDNav overlayNav) {
		try { 
			if (overlayNav.toElement(VTDNav.FIRST_CHILD, "LatLonBox")) {
				latLonBox = new KMLLatLonBox(overlayNav);
				overlayNav.toElement(VTDNav.PARENT);
			}
		}
		catch (Exception ignore) { }

	}

}
