/*
 * Reads the x, y, xunits and yunits attributes of the cursor's element into a KML point. A missing
 * x or y stays -1, and missing units stay 0, which matches none of the unit constants. Any unit
 * other than fraction or pixels is stored as inset pixels. An exception ends reading, keeping the
 * defaults for the remaining fields.
 */
package tordetor.com.earthplus;

import com.ximpleware.VTDNav;

public class KMLVec2 {
	public static final int kKMLUnitFraction = 1;
	public static final int kKMLUnitPixels = 2;
	public static final int kKMLUnitInsetPixels = 3;
	public float x = -1;
	public float y = -1;
	public int xUnits;
	public int yUnits;
	
	public KMLVec2 (VTDNav xyNav) {
		try {
			int attrIndx = xyNav.getAttrVal("x");
			if (attrIndx != -1) {
				// The value is parsed as a double and narrowed to float.
				x = (float) xyNav.parseDouble(attrIndx);
			}
			attrIndx = xyNav.getAttrVal("y");
			if (attrIndx != -1) {
				y = (float) xyNav.parseDouble(attrIndx);
			}
			attrIndx = xyNav.getAttrVal("xunits");
			if (attrIndx != -1) {
				String xunits = xyNav.toNormalizedString(attrIndx);
				if (xunits.equals("fraction")) {
					xUnits = kKMLUnitFraction;
				}
				else if (xunits.equals("pixels")) {
					xUnits = kKMLUnitPixels;
				}
				else { xUnits = kKMLUnitInsetPixels; }
			}
			attrIndx = xyNav.getAttrVal("yunits");
			if (attrIndx != -1) {
				String yunits = xyNav.toNormalizedString(attrIndx);
				if (yunits.equals("fraction")) {
					yUnits = kKMLUnitFraction;
				}
				else if (yunits.equals("pixels")) {
					yUnits = kKMLUnitPixels;
				}
				else { yUnits = kKMLUnitInsetPixels; }
			}

		}
		catch (Exception ignore) {}
	}
}
