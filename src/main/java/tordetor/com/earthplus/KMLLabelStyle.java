/*
 * Adds a label scale to the shared color style; an unset scale stays 0.
 */
package tordetor.com.earthplus;

public class KMLLabelStyle extends KMLAbstractColorStyle{
	public float scale;
}
