/*
 * Adds a fill flag to the shared color style, on by default.
 */
package tordetor.com.earthplus;

public class KMLPolyStyle extends KMLAbstractColorStyle{
	public boolean fill = true;

}
