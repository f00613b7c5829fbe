/*
 * An empty public final class with no members.
 */
package tordetor.com.earthplus;

public final class EarthPlusApp$$ExternalSyntheticApiModelOutline0
{

}
