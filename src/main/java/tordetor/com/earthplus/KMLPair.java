/*
 * Wraps one key-to-styleUrl entry in a map; KMLStyleMap searches these by key.
 */
package tordetor.com.earthplus;

import java.util.HashMap;

public class KMLPair {
	public final HashMap<String, String> styleUrlMap;
	
	public KMLPair(String key, String value) { 
		styleUrlMap = new HashMap<String, String>(3);
		styleUrlMap.put(key,value); 
	}
}
