/*
 * Holds a new VectorObject and its VectorInfo, created together and never reassigned.
 */
package tordetor.com.earthplus;

import com.mousebird.maply.VectorInfo;
import com.mousebird.maply.VectorObject;

public class KMLObject {
	public final VectorInfo vectorInfo;
	public final VectorObject object;
	
	public KMLObject() {
		vectorInfo = new VectorInfo();
		object = new VectorObject();
	}
}
