/*
 * A Parceler-annotated holder of public fields that describes one map layer source: its tile URL
 * template, format, zoom range, attribution, time range and legend. Each constructor fills a
 * different subset of fields, and every field a constructor skips keeps its Java default or the
 * initial value given in its declaration. Callers read and write the fields directly, since there
 * are no getters or setters.
 */
package tordetor.com.earthplus;

import org.parceler.Parcel;

@Parcel
public class LayerData {
    /**
     * These String fields start as "", so they are never null after any constructor that skips
     * them; the String fields without an initial value start as null.
     */
    public String title = "";
    public String url = "";
    public String features;
    public String fileName;
    public String ext = "";
    public String layerAbstract = "";
    public String layerAttribution;
    public String legendURL;
    /**
     * Both stay 0 unless a constructor sets them; several constructors set a fixed range such as 0
     * to 9.
     */
    public int maxZoom, minZoom;
    public int id;
    /**
     * Filled from the int id parameter of the two constructors that take an anim flag; those
     * constructors leave the id field at 0.
     */
    public int arcgisLayer;
    public int tileSize, legendWidth, legendHeight;
    public boolean hasTimeDimension, isAnimated;
    /**
     * Stays the null char when the constructor used does not take an interval.
     */
    public char dateInterval;
    public String legendElement;

    public String epsg = "", layerType = "", layerName = "", stormName;
    public String startDate, endDate;
    /**
     * No constructor sets this, so it is null unless a caller assigns it directly.
     */
    public LayerData overlayedLayer;

    /**
     * Gson calls this no-argument constructor when it rebuilds a LayerItem's layerData from saved
     * JSON, so any field missing from the JSON keeps the defaults above.
     */
    public LayerData() {
        this.layerAttribution = "";
    }

    /**
     * This overload and the next one both take three Strings and one int; Java tells them apart by
     * where the int sits, here second.
     */
    public LayerData(String title, int id, String fileName, String attribution) {
        this.title = title;
        this.fileName = fileName;
        this.id = id;
        this.layerAttribution = attribution;
    }

    /**
     * Here the int sits third; url, ext and the zoom range keep their defaults.
     */
    public LayerData(String title, String features, int id, String attribution) {
        this.title = title;
        this.features = features;
        this.id = id;
        this.layerAttribution = attribution;
    }

    /**
     * Sets a fixed zoom range of 0 to 9 and a fixed attribution text; every other field keeps its
     * default.
     */
    public LayerData(String title, String url) {
        this.title = title;
        this.url = url;
        this.minZoom = 0;
        this.maxZoom = 9;
        this.layerAttribution = "Weather data from NOAA";
    }

    /**
     * tileSize stays 0 here, and setting hasTimeDimension to false only restates its default.
     */
    public LayerData(String title, String layerAbstract, String url, String features, String layerName, int minzoom, int maxzoom, String attribution) {
        this.title = title;
        this.layerAbstract = layerAbstract;
        this.url = url;
        this.features = features;
        this.layerName = layerName;
        this.minZoom = minzoom;
        this.maxZoom = maxzoom;
        this.layerAttribution = attribution;
        this.hasTimeDimension = false;
    }

    public LayerData(String title, String url, String features, String layerName, int minzoom, int maxzoom, int tilesize, String attribution) {
        this.title = title;
        this.url = url;
        this.features = features;
        this.layerName = layerName;
        this.minZoom = minzoom;
        this.maxZoom = maxzoom;
        this.tileSize = tilesize;
        this.layerAttribution = attribution;
        this.hasTimeDimension = false;
    }

    /**
     * The int parameter is stored in arcgisLayer, not in id.
     */
    public LayerData(String title, String url, String layerName, int id, boolean anim) {
        this.title = title;
        this.url = url;
        this.layerName = layerName;
        this.minZoom = 0;
        this.maxZoom = 9;
        this.layerAttribution = "Weather data from NOAA";
        this.arcgisLayer = id;
        this.isAnimated = anim;
    }

    /**
     * The order is four Strings, so title comes first and stormname second; the zoom range and
     * attribution are fixed.
     */
    public LayerData(String title, String stormname, String url, String layerAbstract) {
        this.stormName = stormname;
        this.title = title;
        this.url = url;
        this.layerAbstract = layerAbstract;
        this.minZoom = 0;
        this.maxZoom = 9;
        this.layerAttribution = "Storm Track from NRL";
    }

    /**
     * As with the five-argument constructor above, the int id goes to arcgisLayer.
     */
    public LayerData(String title, String url, String features, String layerName, int minzoom, int maxzoom, int tilesize, int id, String attribution, boolean anim) {
        this.title = title;
        this.url = url;
        this.features = features;
        this.layerName = layerName;
        this.minZoom = minzoom;
        this.maxZoom = maxzoom;
        this.layerAttribution = attribution;
        this.arcgisLayer = id;
        this.isAnimated = anim;
    }

    /**
     * LayerModel builds its basemaps with this constructor, for example ext "jpeg", zoom 1 to 8,
     * tile size 256, "EPSG:3857" and layer type "base".
     */
    public LayerData(String title, String url, String ext, int minZoom, int maxZoom, int tileSize, String epsg, String layerType, String attribution) {
        this.title = title;
        this.url = url;
        this.ext = ext;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSize = tileSize;
        this.epsg = epsg;
        this.layerType = layerType;
        this.layerAttribution = attribution;
    }

    public LayerData(String title, String url, String ext, int minZoom, int maxZoom, int tileSize, String epsg, String layerType, String attribution, boolean hasTimeDimension, String legendElement) {
        this.title = title;
        this.url = url;
        this.ext = ext;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSize = tileSize;
        this.epsg = epsg;
        this.layerType = layerType;
        this.layerAttribution = attribution;
        this.legendElement = legendElement;
        this.hasTimeDimension = hasTimeDimension;
    }

    /**
     * The most complete form: it adds a date range, an interval char, a legend URL and both the
     * time and animation flags.
     */
    public LayerData(String title, String url, String ext, int minZoom, int maxZoom, int tileSize, String epsg, String layerType, String attribution, String startDate, String endDate, char dateInterval, String legendURL, boolean hasTimeDimension, boolean isAnimated) {
        this.title = title;
        this.url = url;
        this.ext = ext;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSize = tileSize;
        this.epsg = epsg;
        this.layerType = layerType;
        this.layerAttribution = attribution;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateInterval = dateInterval;
        this.legendURL = legendURL;
        this.hasTimeDimension = hasTimeDimension;
        this.isAnimated = isAnimated;
    }

    /**
     * minZoom is fixed at 1 and the attribution is fixed text, while tileSize stays 0 and epsg and
     * layerType stay "".
     */
    public LayerData(String title, String url, String ext, int maxZoom, String startDate, String endDate, char interval, String legendURL) {
        this.title = title;
        this.url = url;
        this.ext = ext;
        this.minZoom = 1;
        this.maxZoom = maxZoom;
        this.layerAttribution = "Images from NASA LANCE";
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateInterval = interval;
        this.legendURL = legendURL;
    }

    /**
     * Describes only a legend image; title, url and the zoom fields keep their defaults.
     */
    public LayerData(String legendURL, int width, int height, String attribution) {
        this.legendURL = legendURL;
        this.legendWidth = width;
        this.legendHeight = height;
        this.layerAttribution = attribution;
    }
}
