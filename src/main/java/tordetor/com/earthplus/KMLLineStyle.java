/*
 * Adds a line width to the shared color style, defaulting to 2.
 */
package tordetor.com.earthplus;

public class KMLLineStyle extends KMLAbstractColorStyle {
	public float width = 2;

}
