/*
 * Groups one style's balloon, icon, label, line and poly sub-styles; none of them are set here.
 */
package tordetor.com.earthplus;

public class KMLStyle {
	public KMLBalloonStyle balloonStyle;
	public KMLIconStyle iconStyle;
	public KMLLabelStyle labelStyle;
	public KMLLineStyle lineStyle;
	public KMLPolyStyle polyStyle;
}
