package tordetor.com.earthplus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds a style map's id and its key/styleUrl pairs. styleUrlForKey returns the first url stored
 * under the key, or null if none is.
 */
public class KMLStyleMap {
	public final ArrayList<KMLPair> pairs;
	public String objectID;
	
	public KMLStyleMap () {
		pairs = new ArrayList<KMLPair>();
	}

	public String styleUrlForKey(String key) {
		String styleUrl = null;
		Iterator<KMLPair> iter = pairs.iterator();
		// Stops at the first match, so when a key appears in more than one pair, the earlier pair
		// wins.
		while (iter.hasNext() && styleUrl == null) {
			KMLPair thisPair = iter.next();
			String pairUrl = thisPair.styleUrlMap.get(key);
			if (pairUrl != null) {
				styleUrl = pairUrl;
			}
		}
		return styleUrl;
	}
}
