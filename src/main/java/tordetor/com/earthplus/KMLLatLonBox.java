/*
 * Reads the north, south, east, west and rotation children of a LatLonBox element, converting each
 * from degrees to radians. Each child is entered, read and left before the next one is sought, so
 * the cursor ends on the LatLonBox element. A missing child or empty text leaves that field at 0,
 * and an exception ends reading, leaving the later fields at 0.
 */
package tordetor.com.earthplus;

import com.ximpleware.VTDNav;

public class KMLLatLonBox {
	public double west;
	public double north;
	public double south;
	public double east;
	public double rotation;
	
	public KMLLatLonBox(VTDNav latLonNav)
	{
		try {
			if (latLonNav.toElement(VTDNav.FIRST_CHILD, "north"))
			{
				int textInd = latLonNav.getText();
				if (textInd != -1)  {  
					// Degrees are converted to radians. For example, north 45 becomes about 0.785.
					north = latLonNav.parseFloat(textInd);
					north = Math.toRadians(north);
				}
				// Stepping back up is needed so the next FIRST_CHILD search starts from LatLonBox
				// rather than from inside north.
				latLonNav.toElement(VTDNav.PARENT);				
			}
			if (latLonNav.toElement(VTDNav.FIRST_CHILD, "south"))
			{
				int textInd = latLonNav.getText();
				if (textInd != -1)  {  
					south = latLonNav.parseFloat(textInd);
					south = Math.toRadians(south);
				}
				latLonNav.toElement(VTDNav.PARENT);				
			}
			if (latLonNav.toElement(VTDNav.FIRST_CHILD, "east"))
			{
				int textInd = latLonNav.getText();
				if (textInd != -1)  {  
					east = latLonNav.parseFloat(textInd);
					east = Math.toRadians(east);
				}
				latLonNav.toElement(VTDNav.PARENT);				
			}
			if (latLonNav.toElement(VTDNav.FIRST_CHILD, "west"))
			{
				int textInd = latLonNav.getText();
				if (textInd != -1)  {  
					west = latLonNav.parseFloat(textInd);
					west = Math.toRadians(west);
				}
				latLonNav.toElement(VTDNav.PARENT);				
			}
			if (latLonNav.toElement(VTDNav.FIRST_CHILD, "rotation"))
			{
				int textInd = latLonNav.getText();
				if (textInd != -1)  {  
					rotation = latLonNav.parseFloat(textInd);
					rotation = Math.toRadians(rotation);
				}
				latLonNav.toElement(VTDNav.PARENT);				
			}
		}
		catch (Exception ignore) {}
		
	}
}
