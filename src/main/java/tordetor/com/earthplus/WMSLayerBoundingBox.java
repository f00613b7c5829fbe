package tordetor.com.earthplus;

/**
 * Layer extent from the miny, minx, maxy and maxx attributes. Any attribute that is missing stays
 * at 0.0.
 */
class WMSLayerBoundingBox {
    // Properties ============================================================================================================
    public double miny;
    public double minx;
    public double maxy;
    public double maxx;
    public String crs;   // Coordinate reference system (may be null)
}
