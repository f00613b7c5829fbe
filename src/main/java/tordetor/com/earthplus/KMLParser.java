/*
 * Downloads one layer's KML, or a KMZ archive that it unpacks into the app's files directory, and
 * turns its contents into globe objects. It runs as an AsyncTask. onPreExecute shows a loading
 * page. doInBackground fetches the bytes and walks them with a single VTDNav cursor. onPostExecute
 * adds the results to the GlobeController and hides the loading page. Style and StyleMap tables
 * are filled before any Folder's Placemarks are read, so placemark styleUrl lookups can resolve
 * against them. The parse helpers share the cursor and append to the marker, vector, label and
 * ground-overlay lists, which are only read after the background work ends.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.LabelInfo;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenLabel;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.Sticker;
import com.mousebird.maply.StickerInfo;
import com.mousebird.maply.VectorInfo;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

//Parses a KMZ or KML file and extracts all of its shape and marker information (to be added to the map) along with
//its balloon information (for when that shape is tapped) and icon-style information (if available).

public class KMLParser extends AsyncTask<Void, Void, Void> {
    /**
     * Markers from Point placemarks that resolved an icon; they are handed to the globe in one
     * addScreenMarkers call.
     */
    private final ArrayList<ScreenMarker> maplyMarkers;
    /**
     * Line strings and polygons, each paired with its own VectorInfo, so onPostExecute adds them
     * one addVector call at a time.
     */
    private final ArrayList<KMLObject> maplyVectors;
    /**
     * Text labels for named Point placemarks, created only when the enclosing folder allows
     * labels.
     */
    private final ArrayList<ScreenLabel> maplyLabels;
    /**
     * Ground overlays read from a root-level Folder; entries without a usable icon or LatLonBox
     * are still stored here and filtered out when stickers are built.
     */
    private final ArrayList<KMLGroundOverlay> groundOverlays;
    /**
     * Keyed by "#" plus the Style id attribute, which is the same form parsePlacemark builds from
     * a styleUrl before looking it up.
     */
    private final HashMap<String, KMLStyle> kmlStyles;
    /**
     * Keyed the same way as kmlStyles; a placemark falls back to this map when its styleUrl names
     * no Style, and then uses the map's "normal" entry.
     */
    private final HashMap<String, KMLStyleMap> kmlStyleMaps;
    /**
     * Holds only the most recent ScreenOverlay, because each parseScreenOverlay call replaces it.
     */
    private KMLScreenOverlay screenOverlay;

    /**
     * Held weakly so that the running task does not keep a closed activity alive; each phase
     * fetches it again and stops early when it is gone.
     */
    private final WeakReference<MainActivity> weakActivity;
    private final LayerItem layerItem;
    /**
     * When non-null, the download is treated as a zip archive and unpacked into a folder named
     * after this value.
     */
    private final String stormName;

    /**
     * Camera target for onPostExecute. A LookAt element sets it first, because LookAt is read
     * before any Placemark. Otherwise the first icon marker's location is used.
     */
    private Point2d animatePosition;
    /**
     * Display density, used to scale icon sizes and line widths so they keep the same physical
     * size across screens.
     */
    private final float screenScale;
    /**
     * Set by download failures, missing KML content and parse exceptions; onPostExecute then shows
     * a warning. A root with neither Document nor Folder returns without setting it.
     */
    private boolean finishedWithError;

    /**
     * Text of the Document id from "Valid" onward; onPostExecute passes it to the fragment as a
     * label.
     */
    public String name;

    public KMLParser(MainActivity mainActivity, LayerItem layerItem) {
        weakActivity = new WeakReference<>(mainActivity);
        this.layerItem = layerItem;
        stormName = layerItem.stormName;

        maplyMarkers = new ArrayList<>();
        maplyVectors = new ArrayList<>();
        maplyLabels = new ArrayList<>();
        groundOverlays = new ArrayList<>();

        kmlStyles = new HashMap<>();
        kmlStyleMaps = new HashMap<>();

        // Density is read once here, on the thread that builds the task, and is reused by the
        // background parse.
        Display display = ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenScale = outMetrics.density;

        // Objects are created when the constructor runs, so each task instance parses one layer
        // once.
        finishedWithError = false;
    }

    //expects that the current element is a <Placemark /> element.
    private void parsePlacemark(VTDNav vn, String baseUrl, boolean createLabel) {
        // Any exception, such as a number that fails to parse in a coordinate, ends the whole loop
        // silently. Later sibling placemarks are skipped, but items already appended stay in the
        // lists.
        try {
            // Handles the current Placemark and then each following sibling Placemark. The cursor
            // ends on the last one, so the caller's single toElement(P) returns to the enclosing
            // folder. Every child lookup below pairs an FC move with a P move back; a missing P
            // would leave later FC searches running inside the wrong element.
            do {
                KMLStyle style = null;

                //parse the style if it exists
                if (vn.toElement(VTDNav.FC, "styleUrl")) {
                    // getText returns -1 when the element has no text node, which is why each read
                    // below is guarded.
                    int t = vn.getText();//skip to text field in style url
                    if (t != -1) {
                        String objID = vn.toNormalizedString(t);
                        // A bare id such as "storm" becomes "#storm", the key form used by
                        // kmlStyles and kmlStyleMaps; a value that already contains "#" is used as
                        // written.
                        if (!objID.contains("#")) {
                            objID = "#" + objID;
                        }

                        // A direct Style match wins. Otherwise the StyleMap's "normal" styleUrl is
                        // used verbatim as a kmlStyles key, so it only matches when it has the
                        // "#id" form.
                        style = kmlStyles.get(objID);
                        if (style == null) {
                            KMLStyleMap sm = kmlStyleMaps.get(objID);
                            if (sm != null) {
                                String normalStyleUrl = sm.styleUrlForKey("normal");
                                style = kmlStyles.get(normalStyleUrl);
                            }
                        }
                    }

                    // Moves back up from styleUrl so the following FC searches look among the
                    // Placemark's children.
                    vn.toElement(VTDNav.P);//return to Placemark element
                }

                //Parse the name property
                String name = null;
                if (vn.toElement(VTDNav.FC, "name")) {
                    int t = vn.getText();//skip to text field in name
                    if (t != -1) name = vn.toNormalizedString(t);
                    vn.toElement(VTDNav.P);//return to Placemark element
                }

                //Get the description for tapping
                String description = null;
                // Description text becomes the tap text when no balloon style applies.
                if (vn.toElement(VTDNav.FC, "description")) {
                    int t = vn.getText();//skip to text field in description
                    if (t != -1) description = vn.toNormalizedString(t);

                    // A <pre> child exists only when the description holds raw XML markup rather
                    // than text. Its text then replaces the description, wrapped in pre tags so
                    // line breaks are kept when shown.
                    if (vn.toElement(VTDNav.FC, "pre")) {
                        int textT = vn.getText();//skip to text field in pre
                        if (textT != -1) {
                            description = "<pre>" + vn.toNormalizedString(textT) + "</pre>";
                        }
                        vn.toElement(VTDNav.P);//return to description element
                    }

                    vn.toElement(VTDNav.P); //return to placemark element
                }

                //check for an inline <Style> element with an IconStyle
                KMLIconStyle styleIndividual = null;
                // Only the IconStyle of an inline Style is read. It overrides the shared style's
                // icon and scale, while the balloon still comes from the shared style.
                if (vn.toElement(VTDNav.FC, "Style")) {

                    //Parse the icon's style
                    if (vn.toElement(VTDNav.FC, "IconStyle")) {
                        styleIndividual = new KMLIconStyle();

                        if (vn.toElement(VTDNav.FC, "color")) {
                            int textIndex = vn.getText();//skip to text field in color
                            if (textIndex != -1) {
                                styleIndividual.color = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "scale")) {
                            int textIndex = vn.getText();//skip to text field in scale
                            if (textIndex != -1) {
                                // Replaces the icon style's default scale; the value multiplies
                                // the 30-unit base icon size further down.
                                styleIndividual.scale = vn.parseFloat(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "Icon")) {
                            // KMLIcon is built with the cursor on the Icon element; baseUrl is the
                            // unzip folder path, or null for a plain KML download.
                            styleIndividual.icon = new KMLIcon(vn, baseUrl);
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        vn.toElement(VTDNav.P); //return to Style element
                    }
                    vn.toElement(VTDNav.P); //return to Placemark element
                }

                //Parse the point coordinates
                if (vn.toElement(VTDNav.FC, "Point")) {

                    if (vn.toElement(VTDNav.FC, "coordinates")) {
                        int t = vn.getText();//skip to text field in coordinates
                        if (t != -1) {
                            String coords = vn.toNormalizedString(t);
                            // Splits "lon,lat[,alt]" on commas with any surrounding whitespace.
                            // For example, "-80.1, 25.7,0" gives "-80.1", "25.7" and "0"; the
                            // first part is the longitude and the second the latitude.
                            List<String> coorList = Arrays.asList(coords.split("\\s*,\\s*"));

                            // A tuple with fewer than two parts produces neither a marker nor a
                            // label for this placemark.
                            if (coorList.size() > 1) {
                                Point2d loc = Point2d.FromDegrees(Double.valueOf(coorList.get(0)), Double.valueOf(coorList.get(1)));

                                KMLBalloonStyle balloon = null;
                                if (style != null) {
                                    balloon = style.balloonStyle;
                                }

                                KMLIcon icon = null;
                                float scale = 1f;

                                // The inline icon style takes precedence; the shared style is
                                // consulted only when there is no inline IconStyle.
                                if (styleIndividual != null) {
                                    icon = styleIndividual.icon;
                                    scale = styleIndividual.scale;
                                } else if (style != null) {
                                    icon = style.iconStyle.icon;
                                    scale = style.iconStyle.scale;
                                }

                                ScreenMarker marker = null;
                                // A marker is created only when an icon was resolved; a placemark
                                // without one can still yield a label below.
                                if (icon != null) {
                                    marker = new ScreenMarker();
                                    marker.loc = loc;
                                    marker.image = icon.image;

                                    // For example, a density of 2.0 and a scale of 1.5 give 2.0 *
                                    // 30 * 1.5 = 90 for both width and height.
                                    float iconSize = screenScale * 30 * scale;
                                    marker.size = new Point2d(iconSize, iconSize);
                                    marker.selectable = true;

                                    // Only the first icon marker sets the camera target, and only
                                    // if no LookAt set it earlier.
                                    if (animatePosition == null) {
                                        animatePosition = loc;
                                    }
                                }

                                VectorAttributes atr = null;
                                // Labels need both the createLabel flag and a name. The attributes
                                // built here are also attached to the marker, so tapping either
                                // one shows the same text; without a label, the marker carries no
                                // userObject.
                                if (createLabel && name != null) {
                                    ScreenLabel label = new ScreenLabel();
                                    label.text = name;
                                    label.loc = loc;

                                    atr = new VectorAttributes();
                                    if(balloon != null) {
                                        String balloonText = balloon.text;
                                        if (balloonText != null) {
                                            // Fills KML balloon placeholders. A text of
                                            // "<b>$[name]</b>" for a placemark named "Buoy 5"
                                            // becomes "<b>Buoy 5</b>". $[description] is replaced
                                            // only when a description exists; otherwise it stays
                                            // literal.
                                            balloonText = balloonText.contains("$[name]") ? balloonText.replace("$[name]", name) : balloonText;
                                            balloonText = balloonText.contains("$[description]") && description != null ? balloonText.replace("$[description]", description) : balloonText;
                                            atr.description = balloonText;
                                        }

                                        // Colors are converted by KMLBalloonStyle and are set even
                                        // when the balloon has no text element.
                                        atr.bgColor = balloon.getIntBgColor();
                                        atr.textColor = balloon.getWebTextColor();
                                    }
                                    else if (description != null) {
                                        // Without a balloon style, the raw description (or its
                                        // pre-wrapped form) becomes the tap text.
                                        atr.description = description;
                                    }
                                    // The placemark name becomes the title of whatever is shown on
                                    // tap.
                                    atr.objectTitle = name;

                                    label.selectable = true;
                                    label.userObject = atr;
                                    maplyLabels.add(label);
                                }

                                if (marker != null) {
                                    if (atr != null) {
                                        marker.userObject = atr;
                                    }
                                    maplyMarkers.add(marker);
                                }

                            }
                        }
                        // Moves back from coordinates to Point; the next line then returns to the
                        // Placemark.
                        vn.toElement(VTDNav.P);//return to Point element
                    }
                    vn.toElement(VTDNav.P); //return to Placemark element
                }

                //Parse Linestrings
                if (vn.toElement(VTDNav.FC, "LineString")) {
                    parseLineString(vn, style);
                    vn.toElement(VTDNav.P);
                }

                //Parse Polygons
                if (vn.toElement(VTDNav.FC, "Polygon")) {
                    parsePolygon(vn, style);
                    vn.toElement(VTDNav.P); //return to placemark element
                }

                //Parse multi-geometries
                if (vn.toElement(VTDNav.FC, "MultiGeometry")) {
                    //Parse Polygons
                    if (vn.toElement(VTDNav.FC, "Polygon")) {
                        // Each sibling Polygon is parsed with the same placemark style. The cursor
                        // stops on the last one, and the following P returns to MultiGeometry.
                        do {
                            parsePolygon(vn, style);
                        } while (vn.toElement(VTDNav.NS, "Polygon"));
                        vn.toElement(VTDNav.P);
                    }//Parse Linestrings
                    else if (vn.toElement(VTDNav.FC, "LineString")) {
                        // Reached only when the MultiGeometry has no Polygon child; each sibling
                        // LineString is parsed the same way.
                        do {
                            parseLineString(vn, style);
                        } while (vn.toElement(VTDNav.NS, "LineString"));
                        vn.toElement(VTDNav.P);
                    }

                    vn.toElement(VTDNav.P); //return to placemark element
                }

            } while (vn.toElement(VTDNav.NS, "Placemark")); //next Placemark element

        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Expects the cursor on a LineString element and leaves it there. It adds one styled linear
     * vector built from the coordinates child.
     */
    private void parseLineString(VTDNav vn, KMLStyle style) {
        try {
            if (vn.toElement(VTDNav.FC, "coordinates")) {
                int t = vn.getText();
                if (t != -1) {
                    String coordString = vn.toNormalizedString(t);
                    // Normalized text has runs of whitespace collapsed to single spaces, so each
                    // space-separated piece is one "lon,lat[,alt]" tuple.
                    String[] coords = coordString.split(" ");

                    //get coords in the line string
                    Point2d[] corArry = null;
                    int coordCount = coords.length;
                    if (coordCount > 0) {
                        corArry = new Point2d[coordCount];
                        // A tuple with fewer than two comma parts leaves a null slot in the array
                        // at that index.
                        for (int xx = 0; xx < coordCount; xx++) {
                            List<String> coor = Arrays.asList(coords[xx].split("\\s*,\\s*"));

                            if (coor.size() > 1) {
                                corArry[xx] = Point2d.FromDegrees(Double.valueOf(coor.get(0)), Double.valueOf(coor.get(1)));
                            }
                        }
                    }

                    //Set the vector line style
                    KMLObject obj = new KMLObject();
                    // Defaults of width 2 in white apply when the placemark has no style or its
                    // style has no LineStyle.
                    float width = 2;
                    int intColor = Color.WHITE;

                    if (style != null && style.lineStyle != null) {
                        intColor = style.lineStyle.getIntColor();
                        width = style.lineStyle.width;
                    }

                    obj.vectorInfo.setColor(intColor);
                    // Width is scaled by density; for example, a LineStyle width of 3 on a
                    // 2.0-density screen becomes 6.
                    obj.vectorInfo.setLineWidth(width * screenScale);

                    //Configure the actual line string
                    if (corArry != null) {
                        obj.object.addLinear(corArry);
                        // The vector is recorded here and reaches the globe only in onPostExecute.
                        maplyVectors.add(obj);
                    }
                }
                vn.toElement(VTDNav.P); //return to LineString element
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Expects the cursor on a Polygon element and returns it there. It builds one areal vector
     * from the outer boundary and any holes, and is also called once per Polygon inside a
     * MultiGeometry.
     */
    private void parsePolygon(VTDNav vn, KMLStyle style) {
        //holes collected from the inner boundaries
        ArrayList<Point2d[]> holes = new ArrayList<>();

        KMLObject obj = new KMLObject();

        if (style != null && style.polyStyle != null) {
            // A PolyStyle color string of exactly "ffffffff" is treated as "no fill color given":
            // the LineStyle color is used if one exists, and otherwise the VectorInfo keeps its
            // default color.
            if (!style.polyStyle.color.equals("ffffffff")) {
                obj.vectorInfo.setColor(style.polyStyle.getIntColor());
            } else if (style.lineStyle != null) { //absence of a color means we use the line style color to fill
                obj.vectorInfo.setColor(style.lineStyle.getIntColor());
            }

            // The fill flag comes from PolyStyle and is applied whether or not a color was set
            // above.
            obj.vectorInfo.setFilled(style.polyStyle.fill);
        }

        Point2d[] outerBoundry = null;

        // Exceptions while reading the boundaries are ignored. Any outer boundary already
        // collected is still added below, without the holes not yet read.
        try {
            //Get outerboundry
            if (vn.toElement(VTDNav.FC, "outerBoundaryIs")) {
                if (vn.toElement(VTDNav.FC, "LinearRing")) {
                    if (vn.toElement(VTDNav.FC, "coordinates")) {
                        int t = vn.getText();
                        if (t != -1) {
                            String coordString = vn.toNormalizedString(t);
                            // Uses the same tuple splitting as parseLineString; short tuples leave
                            // null entries in the ring.
                            String[] coords = coordString.split(" ");

                            //get coords in the linear ring
                            int coordCount = coords.length;
                            if (coordCount > 0) {
                                outerBoundry = new Point2d[coordCount];
                                for (int yy = 0; yy < coordCount; yy++) {
                                    List<String> coor = Arrays.asList(coords[yy].split("\\s*,\\s*"));

                                    if (coor.size() > 1) {
                                        outerBoundry[yy] = Point2d.FromDegrees(Double.valueOf(coor.get(0)), Double.valueOf(coor.get(1)));
                                    }
                                }
                            }
                        }
                        vn.toElement(VTDNav.P); //return to LinearRing element
                    }
                    vn.toElement(VTDNav.P); //return to outerBoundaryIs element
                }
                vn.toElement(VTDNav.P); //return to Polygon element
            }

            //Get inner boundries
            if (vn.toElement(VTDNav.FC, "innerBoundaryIs")) {
                do {
                    Point2d[] tempHole = null;
                    if (vn.toElement(VTDNav.FC, "LinearRing")) {
                        if (vn.toElement(VTDNav.FC, "coordinates")) {
                            int t = vn.getText();
                            if (t != -1) {
                                String coordString = vn.toNormalizedString(t);
                                String[] coords = coordString.split(" ");

                                //get coords in the linear ring
                                int coordCount = coords.length;
                                if (coordCount > 0) {
                                    tempHole = new Point2d[coordCount];
                                    for (int xx = 0; xx < coordCount; xx++) {
                                        List<String> coor = Arrays.asList(coords[xx].split("\\s*,\\s*"));

                                        if (coor.size() > 1) {
                                            tempHole[xx] = Point2d.FromDegrees(Double.valueOf(coor.get(0)), Double.valueOf(coor.get(1)));
                                        }
                                    }
                                }
                            }
                            vn.toElement(VTDNav.P); //return to LinearRing element
                        }

                        // Returns from LinearRing to innerBoundaryIs, so the NS move below looks
                        // for the next innerBoundaryIs sibling.
                        vn.toElement(VTDNav.P); //return to innerBoundaryIs element
                    }

                    if (tempHole != null) {
                        holes.add(tempHole);
                    }
                } while (vn.toElement(VTDNav.NS, "innerBoundaryIs"));

                vn.toElement(VTDNav.P); //return to Polygon element
            }
        } catch (Exception ignored) {
        }

        // A polygon with no outer boundary is dropped entirely, including any holes that were
        // read.
        if (outerBoundry != null) {

            int holeCount = holes.size();
            if (holeCount > 0) {
                // The holes are copied into a two-dimensional array for the addAreal overload that
                // accepts holes.
                Point2d[][] holeArry = new Point2d[holeCount][];
                for (int zz = 0; zz < holeCount; zz++) {
                    holeArry[zz] = holes.get(zz);
                }

                //set outerboundry with holes
                obj.object.addAreal(outerBoundry, holeArry);
            } else {
                //Set outerboundry
                obj.object.addAreal(outerBoundry);
            }

            // Appended after the geometry is set, so no vector with an empty shape reaches the
            // list.
            maplyVectors.add(obj);
        }
    }

    //expects that the current element is a <ScreenOverlay /> element.
    private void parseScreenOverlay(VTDNav vn, String baseUrl) {
        // The KMLScreenOverlay constructor reads from the cursor at the ScreenOverlay element.
        // Assigning it here discards any overlay parsed before.
        screenOverlay = new KMLScreenOverlay(vn);

        try {
            if (vn.toElement(VTDNav.FC, "Icon")) {
                // The icon is resolved against baseUrl; onPostExecute shows the overlay only when
                // this icon is set.
                screenOverlay.icon = new KMLIcon(vn, baseUrl);
                vn.toElement(VTDNav.P); //return to screen overlay element
            }
        } catch (Exception ignored) {

        }
    }

    //expects that the current element is a <GroundOverlay /> element.
    private void parseGroundOverlay(VTDNav vn, String baseUrl) {
        // The KMLGroundOverlay constructor reads its own fields from the cursor at the
        // GroundOverlay element.
        KMLGroundOverlay overlay = new KMLGroundOverlay(vn);

        try {
            if (vn.toElement(VTDNav.FC, "Icon")) {
                overlay.icon = new KMLIcon(vn, baseUrl);
                vn.toElement(VTDNav.P); //return to ground overlay element
            }
        } catch (Exception ignored) {

        }

        // The overlay is stored even if its Icon failed or is absent; onPostExecute skips such
        // entries when building stickers.
        groundOverlays.add(overlay);
    }

    /**
     * Runs on the main thread before doInBackground and shows the loading page in the activity's
     * WebView, if the activity and view still exist.
     */
    @Override
    protected void onPreExecute() {
        //display loading icon
        MainActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        WebView loading = activity.loading;
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
            loading.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Stays null on any failure path; the check after the download then flags an error and
        // skips parsing.
        byte[] kmlContent = null;
        // Folder of the unpacked archive, passed as the base for icon paths; null for a plain KML
        // download.
        String unzipPath = null;

        LayerData layer = layerItem.layerData;
        InputStream inputStream = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(layer.url);
            conn = (HttpURLConnection) url.openConnection();
            // Connect timeout is 5 seconds and read timeout 10 seconds, in milliseconds as
            // HttpURLConnection expects.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            // Getting the response code sends the request; statuses other than 200 and the three
            // redirects below surface later as an exception from getInputStream.
            int responseCode = conn.getResponseCode();

            // Follow redirects (301, 302, 303)
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // HttpURLConnection already follows same-protocol redirects by default, so a
                // redirect status that shows up here is one it did not follow, such as a change of
                // scheme. Exactly one hop is handled.
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                    // Get redirect URL
                    String newUrl = conn.getHeaderField("Location");
                    // The old connection is closed before the variable is replaced, since the
                    // finally block can only disconnect the last one.
                    conn.disconnect();

                    // Reopen connection to new URL
                    conn = (HttpURLConnection) new URL(newUrl).openConnection();
                }
            }

            inputStream = conn.getInputStream();

            // The activity is needed for its files directory; if it is gone, the zip branch is
            // skipped.
            MainActivity activity = weakActivity.get();

            // There are three paths. With a storm name, the archive is unpacked and read from
            // disk. Without one, the body is read directly as KML. With a storm name but no stream
            // or activity, a folder unpacked earlier is reread.
            if (stormName != null && inputStream != null && activity != null) {
                //unzip file
                try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
                    String filesPath = activity.getFilesDir().getPath();
                    // For example, a storm name of "al.track" gives a folder named "al_track"
                    // under the files directory.
                    String newDirName = stormName.replace('.', '_');
                    File unpackedFolder = new File(filesPath, newDirName);
                    unzipPath = unpackedFolder.getPath();

                    ZipEntry entry;

                    while ((entry = zipIn.getNextEntry()) != null) {
                        // Entry names are resolved against the unpack folder, so nested paths land
                        // in subfolders.
                        File newFile = new File(unpackedFolder, entry.getName());

                        //skip entries that would end up outside of the unpacked folder
                        if (!newFile.getCanonicalPath().startsWith(unpackedFolder.getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        // Directory entries only create folders; file entries below also create
                        // missing parents, because archives may omit directory entries.
                        if (entry.isDirectory()) {
                            if (!newFile.exists()) {
                                newFile.mkdirs();
                            }
                        } else {
                            if (newFile.getParentFile() != null && !newFile.getParentFile().exists()) {
                                newFile.getParentFile().mkdirs();
                            }

                            // An existing file from an earlier download is deleted and recreated
                            // before it is written.
                            if (newFile.exists()) {
                                if (newFile.delete()) {
                                    newFile.createNewFile();
                                }
                            } else {
                                newFile.createNewFile();
                            }

                            try (FileOutputStream fileOut = new FileOutputStream(newFile, false)) {
                                // ZipInputStream reports end of stream at the end of the current
                                // entry, so this copies exactly one entry. A failed copy is
                                // ignored and the loop moves on.
                                IOUtils.copy(zipIn, fileOut);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    //search through our unzipped folder and return the first kml found
                    String kmlFilename = null;
                    // Only the top level of the unpacked folder is scanned. The first name
                    // containing ".kml" in the order listFiles returns is chosen.
                    for (File file : new File(unpackedFolder.toString()).listFiles()) {
                        String fileName = file.getName();
                        if (fileName.contains(".kml")) {
                            kmlFilename = fileName;
                            break;
                        }
                    }

                    // An archive with no KML leaves kmlContent null, which becomes an error after
                    // the finally block.
                    if (kmlFilename == null) {
                        kmlContent = null;
                        inputStream = null;
                    } else {
                        // The file stream replaces the network stream in inputStream, so the
                        // finally block closes the file; the network stream was already closed
                        // along with zipIn.
                        inputStream = new FileInputStream(unpackedFolder + "/" + kmlFilename);
                        kmlContent = IOUtils.toByteArray(inputStream);
                    }

                } catch (Exception ignored) { }
            }

            else if (inputStream != null) {
                // Plain KML is read fully into memory, because VTDGen parses from a byte array.
                kmlContent = IOUtils.toByteArray(inputStream);
            }

            else if (stormName != null) {
                // Rebuilds the same folder path as the zip branch, so it finds a folder unpacked
                // by an earlier run.
                String filesPath = activity.getFilesDir().getPath();
                String newDirName = stormName.replace('.', '_');
                File unpackedFolder = new File(filesPath, newDirName);
                unzipPath = unpackedFolder.getPath();

                //search through our unzipped folder and return the first kml found
                String kmlFilename = null;
                for (File file : new File(unpackedFolder.toString()).listFiles()) {
                    String fileName = file.getName();
                    if (fileName.contains(".kml")) {
                        kmlFilename = fileName;
                        break;
                    }
                }

                if (kmlFilename == null) {
                    kmlContent = null;
                    inputStream = null;
                } else {
                    inputStream = new FileInputStream(unpackedFolder + "/" + kmlFilename);
                    kmlContent = IOUtils.toByteArray(inputStream);
                }
            }
        } catch (Exception e) {
            // Covers URL, connection and read failures; kmlContent is then normally still null, so
            // parsing is skipped as well.
            finishedWithError = true;
        } finally {
            // Close resources safely
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Stops before parsing so VTDGen never receives a null document.
        if (kmlContent == null) {
            finishedWithError = true;
            return null;
        }

        try {
            //Parsing file
            VTDGen vg = new VTDGen();
            vg.setDoc(kmlContent);
            // parse(true) enables namespace awareness; the whole document is indexed in memory
            // before navigation starts.
            vg.parse(true);
            VTDNav vn = vg.getNav();
            // The cursor starts at the root element; every later FC search is relative to wherever
            // the preceding steps leave it.
            vn.toElement(VTDNav.ROOT); //move cursor to the root, regardless of the current position.
            //Title and Description of kml file data
            if (vn.toElement(VTDNav.FC, "Document")) {
                int idIndex = vn.getAttrVal("id");
                if (idIndex != -1) {
                    String id = vn.toNormalizedString(idIndex);
                    int startValidIndex = id.indexOf("Valid");
                    // Requires "Valid" after the first character. For example, the id
                    // "Track_Valid_12Z" gives the name "Valid_12Z", while an id that begins with
                    // "Valid" gives no name.
                    if (startValidIndex > 0) {
                        this.name = id.substring(startValidIndex);
                    }
                }
            } else if (vn.toElement(VTDNav.FC, "Folder")) {
                //grab ground overlays
                if (vn.toElement(VTDNav.FC, "GroundOverlay")) {
                    // Reads every sibling GroundOverlay, passing the unzip path so image paths
                    // inside the archive resolve.
                    do {
                        parseGroundOverlay(vn, unzipPath);

                    } while (vn.toElement(VTDNav.NS, "GroundOverlay"));
                    vn.toElement(VTDNav.P); //return to folder element
                }
            } else {
                // A root with neither a Document nor a Folder ends the task with nothing collected
                // and without the error flag.
                return null;
            }

            //grab the camera view point if available
            if (vn.toElement(VTDNav.FC, "LookAt")) {

                String lookatLon = null;
                if (vn.toElement(VTDNav.FC, "longitude")) {
                    int t = vn.getText();//skip to text field in longitude
                    if (t != -1) lookatLon = vn.toNormalizedString(t);
                    vn.toElement(VTDNav.P); //return to lookat element
                }

                String lookatLat = null;
                if (vn.toElement(VTDNav.FC, "latitude")) {
                    int t = vn.getText();//skip to text field in latitude
                    if (t != -1) lookatLat = vn.toNormalizedString(t);
                    vn.toElement(VTDNav.P); //return to lookat element
                }

                // Both coordinates are needed; a missing one leaves the target to the first icon
                // marker.
                if (lookatLon != null && lookatLat != null) {
                    animatePosition = Point2d.FromDegrees(Double.valueOf(lookatLon), Double.valueOf(lookatLat));
                }
                vn.toElement(VTDNav.P); //return to document or folder element
            }

            //Grab screen overlay
            if (vn.toElement(VTDNav.FC, "ScreenOverlay")) {
                parseScreenOverlay(vn, unzipPath);
                vn.toElement(VTDNav.P); //return to document or folder element
            }

            //Gather up all the Style and StylMaps so that they can be applied to Placemarks below
            //Grab styles
            //By being able to give a style an id attribute, we can obtain a certain style with its objectID by
            //parsing the StyleMap element objects.
            if (vn.toElement(VTDNav.FC, "Style")) {

                do {
                    KMLStyle style = new KMLStyle();

                    //Look for id attribute
                    String id = null;
                    int idIndex = vn.getAttrVal("id");
                    if (idIndex != -1) {
                        id = vn.toNormalizedString(idIndex);
                    }

                    //Parse Icon properties
                    if (vn.toElement(VTDNav.FC, "IconStyle")) {
                        KMLIconStyle iconStyle = new KMLIconStyle();

                        if (vn.toElement(VTDNav.FC, "color")) {
                            int textIndex = vn.getText();//skip to text field in color
                            if (textIndex != -1) {
                                iconStyle.color = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "colorMode")) {
                            int textIndex = vn.getText();//skip to text field in colorMode
                            if (textIndex != -1) {
                                // applyColorMode receives the colorMode text after any color
                                // element has been read into the same style.
                                iconStyle.applyColorMode(vn.toNormalizedString(textIndex));
                            }
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "scale")) {
                            int textIndex = vn.getText();//skip to text field in scale
                            if (textIndex != -1) {
                                iconStyle.scale = vn.parseFloat(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "Icon")) {
                            // Icon paths in shared styles resolve against the unzip folder, as
                            // inline icons do.
                            iconStyle.icon = new KMLIcon(vn, unzipPath);
                            vn.toElement(VTDNav.P); //return to IconStyle element
                        }

                        style.iconStyle = iconStyle;
                        vn.toElement(VTDNav.P); //return to Style element
                    }

                    //Parse Label propertes
                    if (vn.toElement(VTDNav.FC, "LabelStyle")) {
                        KMLLabelStyle labelStyle = new KMLLabelStyle();

                        if (vn.toElement(VTDNav.FC, "color")) {
                            int textIndex = vn.getText();//skip to text field in color
                            if (textIndex != -1) {
                                labelStyle.color = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to LabelStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "colorMode")) {
                            int textIndex = vn.getText();//skip to text field in colorMode
                            if (textIndex != -1) {
                                labelStyle.applyColorMode(vn.toNormalizedString(textIndex));
                            }
                            vn.toElement(VTDNav.P); //return to LabelStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "scale")) {
                            int textIndex = vn.getText();//skip to text field in scale
                            if (textIndex != -1) {
                                labelStyle.scale = vn.parseFloat(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to LabelStyle element
                        }

                        style.labelStyle = labelStyle;
                        vn.toElement(VTDNav.P); //return to Style element
                    }

                    //Parse Ballon properties
                    if (vn.toElement(VTDNav.FC, "BalloonStyle")) {
                        KMLBalloonStyle balloonStyle = new KMLBalloonStyle();

                        if (vn.toElement(VTDNav.FC, "text")) {
                            int textIndex = vn.getText();//skip to text field in text
                            if (textIndex != -1) {
                                balloonStyle.text = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to BalloonStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "textColor")) {
                            int textIndex = vn.getText();//skip to text field in textColor
                            if (textIndex != -1) {
                                balloonStyle.textColor = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to BalloonStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "bgColor")) {
                            int textIndex = vn.getText();//skip to text field in bgColor
                            if (textIndex != -1) {
                                balloonStyle.bgColor = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to BalloonStyle element
                        }

                        style.balloonStyle = balloonStyle;
                        vn.toElement(VTDNav.P); //return to Style element
                    }

                    //Parse Linestyle properties
                    if (vn.toElement(VTDNav.FC, "LineStyle")) {
                        KMLLineStyle lineStyle = new KMLLineStyle();

                        int lineStyleIdIndex = vn.getAttrVal("id");
                        if (lineStyleIdIndex != -1) {
                            // The LineStyle's own id attribute is kept on the line style, separate
                            // from the id of the enclosing Style.
                            lineStyle.styleID = vn.toNormalizedString(lineStyleIdIndex);
                        }

                        if (vn.toElement(VTDNav.FC, "color")) {
                            int textIndex = vn.getText();//skip to text field in color
                            if (textIndex != -1) {
                                lineStyle.color = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to LineStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "colorMode")) {
                            int textIndex = vn.getText();//skip to text field in colorMode
                            if (textIndex != -1) {
                                lineStyle.applyColorMode(vn.toNormalizedString(textIndex));
                            }
                            vn.toElement(VTDNav.P); //return to LineStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "width")) {
                            int textIndex = vn.getText();//skip to text field in width
                            if (textIndex != -1) {
                                // This width is later multiplied by the display density in
                                // parseLineString.
                                lineStyle.width = vn.parseFloat(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to LineStyle element
                        }

                        style.lineStyle = lineStyle;
                        vn.toElement(VTDNav.P); //return to Style element
                    }

                    //Parse PolyStyle properties
                    if (vn.toElement(VTDNav.FC, "PolyStyle")) {
                        KMLPolyStyle polyStyle = new KMLPolyStyle();

                        if (vn.toElement(VTDNav.FC, "color")) {
                            int textIndex = vn.getText();//skip to text field in color
                            if (textIndex != -1) {
                                polyStyle.color = vn.toNormalizedString(textIndex);
                            }
                            vn.toElement(VTDNav.P); //return to PolyStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "colorMode")) {
                            int textIndex = vn.getText();//skip to text field in colorMode
                            if (textIndex != -1) {
                                polyStyle.applyColorMode(vn.toNormalizedString(textIndex));
                            }
                            vn.toElement(VTDNav.P); //return to PolyStyle element
                        }

                        if (vn.toElement(VTDNav.FC, "fill")) {
                            int textIndex = vn.getText();//skip to text field in fill
                            if (textIndex != -1) {
                                // A fill of 1 means filled and any other integer means unfilled.
                                // Text that is not an integer throws, and the outer catch then
                                // flags an error and ends parsing.
                                polyStyle.fill = vn.parseInt(textIndex) == 1;
                            }
                            vn.toElement(VTDNav.P); //return to PolyStyle element
                        }

                        style.polyStyle = polyStyle;
                        vn.toElement(VTDNav.P); //return to Style element
                    }

                    //Associate the style to its appropriate id so that its styleID can be obtained from the corresponding key
                    if (id != null) {
                        // The "#" prefix matches the normalized styleUrl keys that parsePlacemark
                        // looks up.
                        kmlStyles.put("#" + id, style);
                    }

                } while (vn.toElement(VTDNav.NS, "Style"));
                vn.toElement(VTDNav.P); //return to document or folder element
            }

            //Get styleMap ids ands all of their key/value pairs
            //By being able to give a StyleMap an id attribute, we can link its attached Pairs with their
            //objectID that coorsponds with a Style that has the same ID attribute
            if (vn.toElement(VTDNav.FC, "StyleMap")) {

                // Each StyleMap keeps its complete Pairs, but parsePlacemark only ever asks for
                // the "normal" key.
                do {
                    KMLStyleMap sm = new KMLStyleMap();

                    String id = null;
                    int idIndex = vn.getAttrVal("id");
                    if (idIndex != -1) {
                        id = vn.toNormalizedString(idIndex);
                    }

                    if (vn.toElement(VTDNav.FC, "Pair")) {
                        do {
                            String key = null;
                            if (vn.toElement(VTDNav.FC, "key")) {
                                int t = vn.getText();//skip to text field in key
                                if (t != -1) key = vn.toNormalizedString(t);
                                vn.toElement(VTDNav.P);// return to <Pair> element
                            }

                            String styleUrl = null;
                            if (vn.toElement(VTDNav.FC, "styleUrl")) {
                                int t = vn.getText();//skip to text field in style url
                                if (t != -1) styleUrl = vn.toNormalizedString(t);
                                vn.toElement(VTDNav.P);// return to <Pair> element
                            }

                            // A Pair missing either its key or its styleUrl is dropped.
                            if (key != null && styleUrl != null) {
                                KMLPair pair = new KMLPair(key, styleUrl);
                                sm.pairs.add(pair);
                            }

                        } while (vn.toElement(VTDNav.NS, "Pair"));
                        vn.toElement(VTDNav.P); //return to StyleMap element
                    }

                    if (id != null) {
                        sm.objectID = id;
                        // Stored under "#" plus the id; StyleMaps without an id are parsed and
                        // then discarded.
                        kmlStyleMaps.put("#" + id, sm);
                    }

                } while (vn.toElement(VTDNav.NS, "StyleMap"));
                vn.toElement(VTDNav.P); //return to document or folder element
            }

            // Only Placemarks inside Folders are read, either directly in a Folder under the
            // parent or one level deeper in a nested Folder.
            if (vn.toElement(VTDNav.FC, "Folder")) {
                // Not reset between folders. A nested Folder with visibility 0 turns labels off
                // for its Placemarks and for every later nested folder that has no visibility
                // element of its own.
                boolean addLabel = true;

                do {
                    // A ScreenOverlay inside a Folder replaces any one read earlier.
                    if (vn.toElement(VTDNav.FC, "ScreenOverlay")) {
                        parseScreenOverlay(vn, unzipPath);
                        vn.toElement(VTDNav.P); //return to folder element
                    }

                    if (vn.toElement(VTDNav.FC, "Placemark")) {
                        // Placemarks directly in a top-level Folder always get labels.
                        parsePlacemark(vn, unzipPath, true);
                        vn.toElement(VTDNav.P); //return to folder element
                    } else if (vn.toElement(VTDNav.FC, "Folder")) {
                        do {
                            if (vn.toElement(VTDNav.FC, "visibility")) {
                                int textIndex = vn.getText();//skip to text field in visibility
                                if (textIndex != -1) {
                                    // Visibility 1 enables labels and any other integer disables
                                    // them.
                                    addLabel = vn.parseInt(textIndex) == 1;
                                }
                                vn.toElement(VTDNav.P); //return to nested folder element
                            }

                            if (vn.toElement(VTDNav.FC, "Placemark")) {
                                parsePlacemark(vn, unzipPath, addLabel);
                                vn.toElement(VTDNav.P); //return to nested folder element
                            }
                        } while (vn.toElement(VTDNav.NS, "Folder")); //next sub Folder element

                        vn.toElement(VTDNav.P); //return to folder element
                    }

                } while (vn.toElement(VTDNav.NS, "Folder")); //next Folder element
            }

        } catch (Exception e) {
            // Everything collected before the exception stays in the lists and is still added by
            // onPostExecute, together with the warning.
            finishedWithError = true;
        }

        return null;
    }

    /**
     * Runs on the main thread after doInBackground, so the collected lists are read only after the
     * background writes are done.
     */
    @Override
    protected void onPostExecute(Void result) {
        MainActivity activity = weakActivity.get();
        // When the activity is gone or destroyed, nothing is added and the loading view is left
        // untouched.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        //add polygons to map
        GlobeFragment fragment = (GlobeFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.globefragment);

        // The fragment must be attached and have a globe controller; otherwise no objects are
        // added, but the loading view is still hidden below.
        if (fragment != null && fragment.isAdded()) {

            GlobeController globe = fragment.getGlobeControl();
            if (globe != null) {
                if (name != null) {
                    // The fragment receives the name taken from the Document id.
                    fragment.addValidLabel(name);
                }

                if (!maplyMarkers.isEmpty()) {
                    MarkerInfo markerInfo = new MarkerInfo();
                    // The handle list is created on first use; each addition below appends the
                    // objects the globe returns, so the layer item holds all of them.
                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }
                    // All markers go in one call with default MarkerInfo, since size and image are
                    // set per marker.
                    layerItem.maplyObjects.add(globe.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }

                if (!maplyVectors.isEmpty()) {
                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }

                    // Vectors are added one at a time because each carries its own color, width
                    // and fill settings.
                    for (KMLObject obj : maplyVectors) {
                        layerItem.maplyObjects.add(globe.addVector(obj.object, obj.vectorInfo, MaplyBaseController.ThreadMode.ThreadAny));
                    }
                }

                if (!maplyLabels.isEmpty()) {
                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }

                    // All labels share one style: size 14, white serif text with a 1-unit black
                    // outline, placed above the point.
                    LabelInfo labelInfos = new LabelInfo();
                    labelInfos.setFontSize(14);
                    labelInfos.setTextColor(Color.WHITE);
                    labelInfos.setTypeface(Typeface.SERIF);
                    labelInfos.setLayoutPlacement(LabelInfo.LayoutAbove);
                    labelInfos.setOutlineColor(Color.BLACK);
                    labelInfos.setOutlineSize(1);

                    layerItem.maplyObjects.add(globe.addScreenLabels(maplyLabels, labelInfos, MaplyBaseController.ThreadMode.ThreadAny));
                }

                if (animatePosition != null) {
                    // Uses the coordinates exactly as stored by Point2d.FromDegrees; the last two
                    // arguments are the target height and the animation time.
                    globe.animatePositionGeo(animatePosition.getX(), animatePosition.getY(), 0.5, 1.5);
                }

                if (screenOverlay != null && screenOverlay.icon != null) {
                    // A screen overlay is drawn only if its icon was resolved during parsing.
                    fragment.addOverlay(screenOverlay);
                }

                if (!groundOverlays.isEmpty()) {
                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }

                    List<Sticker> stickers = new ArrayList<>();

                    for (KMLGroundOverlay groundOverlay : groundOverlays) {
                        // Ground overlays without an Icon or a LatLonBox, or whose image failed
                        // to load, are skipped. Each remaining one becomes a textured sticker
                        // spanning its LatLonBox, turned by its rotation.
                        if (groundOverlay.icon != null && groundOverlay.icon.image != null && groundOverlay.latLonBox != null) {
                            ArrayList<MaplyTexture> texs = new ArrayList<>();
                            // Each ground overlay image becomes its own texture with default
                            // settings, and that texture is the sticker's single image.
                            texs.add(globe.addTexture(groundOverlay.icon.image, new MaplyBaseController.TextureSettings(), MaplyBaseController.ThreadMode.ThreadAny));

                            Sticker newSticker = new Sticker();
                            newSticker.setImages(texs);
                            newSticker.setLowerLeft(groundOverlay.latLonBox.west, groundOverlay.latLonBox.south);
                            newSticker.setUpperRight(groundOverlay.latLonBox.east, groundOverlay.latLonBox.north);
                            // The LatLonBox's west/south corner and east/north corner bound the
                            // sticker, and its rotation is applied on top of that.
                            newSticker.setRotation(groundOverlay.latLonBox.rotation);

                            stickers.add(newSticker);
                        }
                    }

                    StickerInfo info = new StickerInfo();
                    // Stickers get a draw priority 10 above the default vector priority.
                    info.setDrawPriority(VectorInfo.VectorPriorityDefault + 10);
                    layerItem.maplyObjects.add(globe.addStickers(stickers, info, MaplyBaseController.ThreadMode.ThreadAny));
                }
            }
        }

        // The loading page is hidden whether or not the fragment accepted the objects; the static
        // progress flag is cleared only when the view exists.
        WebView loading = activity.loading;
        //dismiss loading icon
        if (loading != null) {
            loading.setVisibility(View.GONE);
            MainActivity.showProgressDialog = false;
        }

        // The warning comes after the objects are added, so a partial parse still shows what was
        // collected.
        if (finishedWithError) {
            activity.showWarning();
        }
    }

}
