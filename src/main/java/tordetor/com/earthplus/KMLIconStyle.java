package tordetor.com.earthplus;

/**
 * Icon style fields on top of the shared color style. scale defaults to 1 (KML's default) when it is not set.
 */
public class KMLIconStyle extends KMLAbstractColorStyle{
	public String href;
	public KMLIcon icon;
	public float scale = 1;
}
