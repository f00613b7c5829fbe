/*
 * Loads one layer's GeoJSON or event data off the main thread and puts it on the globe as screen
 * markers and filled vector shapes. onPreExecute shows the loading page. doInBackground reads JSON
 * from the layer's inline features text or from a bundled asset, picks icon bitmaps, and fills the
 * marker and vector lists. onPostExecute hands both lists to the globe controller, keeps the
 * returned handles on the layer item and hides the loading view. The background step also returns
 * the last parsed location and sets a flag that makes the camera fly there when a non-event
 * layer's array held exactly one point or polygon entry.
 */
package tordetor.com.earthplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.mousebird.maply.AttrDictionary;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.VectorInfo;
import com.mousebird.maply.VectorObject;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class GeoJSONParser extends AsyncTask<Void, Void, Point2d> {

    /**
     * Held weakly so a running task does not keep a finished activity alive; the UI callbacks
     * fetch it and return early once it is gone.
     */
    private final WeakReference<MainActivity> weakActivity;
    /**
     * Set only in doInBackground, when the array has exactly one entry and that entry is a point
     * feature, a bare Point or a bare Polygon; onPostExecute reads it to decide whether to move
     * the camera.
     */
    private boolean animateToPosition = false;
    private final LayerItem layerItem;
    /**
     * Filled in the background and added to the globe as one batch each in onPostExecute; an
     * AsyncTask runs only once, so these lists serve a single load.
     */
    private final ArrayList<ScreenMarker> maplyMarkers;
    private final ArrayList<VectorObject> maplyVectors;

    public GeoJSONParser(MainActivity context, LayerItem layerItem) {
        weakActivity = new WeakReference<>(context);
        this.layerItem = layerItem;
        this.maplyMarkers = new ArrayList<>();
        this.maplyVectors = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        // Returns quietly if the activity is gone or has no loading view; the background work
        // still runs, but no loading page is shown.
        MainActivity activity = weakActivity.get();
        if (activity == null || activity.loading == null) {
            return;
        }

        activity.loading.setVisibility(View.VISIBLE);
        activity.loading.loadUrl("file:///android_asset/loading.html");
    }

    @Override
    protected Point2d doInBackground(Void... nothing) {
        // Data comes from the overlaid layer when one is set, otherwise from the layer itself, and
        // its id then decides icon, input key, attributes and marker size throughout.
        LayerData overlayedLayer = layerItem.layerData.overlayedLayer;
        if (overlayedLayer == null) {
            overlayedLayer = layerItem.layerData;
        }

        // Parses timestamps in the fixed form ending in a literal Z as UTC; Locale.US keeps
        // parsing independent of the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Starts as a default point and is replaced or updated by each location parsed, so the
        // value returned is the last marker position or polygon centre seen.
        Point2d locationCentroid = new Point2d();
        Bitmap pointMarker = null;
        InputStream inputStream = null;

        try {
            MainActivity activity = weakActivity.get();
            // Picks one icon for the whole layer; id 4 leaves it null because each event chooses
            // its own icon from its category inside the loop.
            switch (overlayedLayer.id) {
                case 4:
                    // Event markers are chosen per event below
                    pointMarker = null;
                    break;
                case 8:
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fire);
                    break;
                case 10:
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.storm);
                    break;
                case 12: // Volcanoes
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.volcano);
                    break;
                case 15: // Icebergs
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.iceberg);
                    break;
                case 21: // Airports
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.airplane);
                    break;
                case 22: // Seaports
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.anchor);
                    break;
                case 23: // Human Population
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.group);
                    break;
                default:
                    pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.reddot);
                    break;
            }

            JSONArray geoJSONArray;
            // Inline feature text takes precedence over the asset file; with neither, null is
            // returned, and onPostExecute adds nothing but still hides the loading view.
            if (overlayedLayer.features != null) {
                geoJSONArray = new JSONArray(overlayedLayer.features);
            } else if (overlayedLayer.fileName != null) {
                inputStream = activity.getAssets().open(overlayedLayer.fileName);

                JSONObject geoJSONObj = null;
                geoJSONObj = new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));

                // Event files keep their entries under events, while other layers use the standard
                // GeoJSON features array.
                if (overlayedLayer.id == 4) {
                    geoJSONArray = geoJSONObj.getJSONArray("events");
                } else {
                    geoJSONArray = geoJSONObj.getJSONArray("features");
                }
            } else {
                return null;
            }

            int geoJSONLength = 0;
            if (geoJSONArray != null) {
                geoJSONLength = geoJSONArray.length();
            }

            for (int i = 0; i < geoJSONLength; i++) {
                // Event layer: each entry carries a title, categories, sources and a list of
                // geometries, and every Point or Polygon geometry becomes its own marker or vector
                // sharing the event's title and link.
                if (overlayedLayer.id == 4) {
                    JSONObject featureObject = geoJSONArray.getJSONObject(i);
                    String title = featureObject.getString("title");

                    // Set marker icon based on categories id
                    JSONArray eventCategoriesArray = featureObject.getJSONArray("categories");
                    // Stays zero when there are no categories, which selects the red dot and the
                    // 20 by 20 size below; only the first category is consulted.
                    int categoryID = 0;
                    if (eventCategoriesArray != null && eventCategoriesArray.length() > 0) {
                        JSONObject categoryObject = eventCategoriesArray.getJSONObject(0);
                        categoryID = categoryObject.getInt("id");
                    }

                    switch (categoryID) {
                        case 8:
                            pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fire);
                            break;
                        case 10:
                            pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.storm);
                            break;
                        case 12:
                            pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.volcano);
                            break;
                        case 15:
                            pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.iceberg);
                            break;
                        default:
                            pointMarker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.reddot);
                            break;
                    }

                    // Empty unless the event lists a source, in which case the first source's url
                    // is used as the link for all of the event's shapes.
                    String link = "";
                    JSONArray sourcesArray = featureObject.getJSONArray("sources");
                    if (sourcesArray != null && sourcesArray.length() > 0) {
                        JSONObject sourcesObject = sourcesArray.getJSONObject(0);
                        link = sourcesObject.getString("url");
                    }

                    JSONArray geometriesArray = featureObject.getJSONArray("geometries");
                    // Events without geometries produce nothing and the loop moves on to the next
                    // event.
                    if (geometriesArray == null || geometriesArray.length() <= 0) {
                        continue;
                    }

                    int geometriesLength = geometriesArray.length();
                    for (int j = 0; j < geometriesLength; j++) {
                        JSONObject geometryObject = geometriesArray.getJSONObject(j);
                        String geometryType = geometryObject.getString("type");
                        if (geometryType.equals("Point")) {
                            JSONArray coordinates = geometryObject.getJSONArray("coordinates");
                            if (coordinates != null && coordinates.length() > 1) {
                                double lon = coordinates.getDouble(0);
                                double lat = coordinates.getDouble(1);
                                // GeoJSON puts longitude first, so a position [lon, lat] maps
                                // straight onto FromDegrees(lon, lat).
                                locationCentroid = Point2d.FromDegrees(lon, lat);

                                // Create the marker
                                ScreenMarker marker = new ScreenMarker();
                                marker.loc = locationCentroid;
                                marker.image = pointMarker;
                                marker.selectable = true;

                                // Set up user data related to the event
                                VectorAttributes userAttributes = new VectorAttributes(4);
                                userAttributes.objectTitle = title;
                                userAttributes.url = link;
                                marker.userObject = userAttributes;

                                // Marker width and height follow the first category: 17 by 20 for
                                // id 8, 31 by 20 for id 15, and 20 by 20 otherwise, so an event
                                // whose first category is 15 gets the wider marker.
                                switch (categoryID) {
                                    case 8:
                                        marker.size = new Point2d(17, 20);
                                        break;
                                    case 15:
                                        marker.size = new Point2d(31, 20);
                                        break;
                                    default:
                                        marker.size = new Point2d(20, 20);
                                        break;
                                }

                                maplyMarkers.add(marker);
                            }

                        } else if (geometryType.equals("Polygon")) {
                            // Wraps the bare geometry in a one-feature FeatureCollection carrying
                            // url and title properties, so VectorObject.fromGeoJSON can parse it
                            // and the properties travel with the shape.
                            JSONObject tempGeoJSON = new JSONObject();
                            tempGeoJSON.put("type", "FeatureCollection");

                            JSONObject tempFeature = new JSONObject();
                            tempFeature.put("type", "Feature");

                            JSONObject properties = new JSONObject();
                            properties.put("url", link);
                            properties.put("title", title);
                            tempFeature.put("properties", properties);

                            tempFeature.put("geometry", geometryObject);

                            JSONArray features = new JSONArray();
                            features.put(tempFeature);
                            tempGeoJSON.put("features", features);

                            VectorObject tempVector = new VectorObject();
                            tempVector.selectable = true;
                            // Only shapes that parse successfully are kept; a failed parse drops
                            // this geometry while the loop carries on with the rest.
                            if (tempVector.fromGeoJSON(tempGeoJSON.toString())) {
                                maplyVectors.add(tempVector);
                            }
                        }
                    }

                } else {

                    JSONObject jsonObject = geoJSONArray.getJSONObject(i);
                    String type = jsonObject.getString("type");
                    // Non-event layers accept three kinds of entry: a Feature whose geometry is a
                    // Point, a bare Point with a date, and a bare Polygon with a date; any other
                    // type or geometry is skipped.
                    if (type.equals("Feature")) {
                        JSONObject geometry = jsonObject.getJSONObject("geometry");
                        JSONObject property = jsonObject.getJSONObject("properties");
                        String geometryType = geometry.getString("type");
                        if (geometryType.equals("Point")) {
                            // With a single-entry array, the camera flies to this point once
                            // loading finishes.
                            if (geoJSONLength == 1) {
                                animateToPosition = true;
                            }

                            JSONArray coordinates = geometry.getJSONArray("coordinates");
                            if (coordinates.length() > 1) {
                                double lon = coordinates.getDouble(0);
                                double lat = coordinates.getDouble(1);
                                locationCentroid = Point2d.FromDegrees(lon, lat);

                                // Create the marker
                                ScreenMarker marker = new ScreenMarker();
                                marker.loc = locationCentroid;
                                marker.image = pointMarker;
                                marker.selectable = true;

                                // Set up user data related to the event
                                VectorAttributes userAttributes = new VectorAttributes(overlayedLayer.id);
                                // Layer 21 uses the ICAO_Code and Sample_Ima properties as title
                                // and url. Layer 23 keeps every property, and any other id keeps
                                // all properties except COUNTRY, which is removed from the parsed
                                // object before it is attached.
                                switch (overlayedLayer.id) {
                                    case 21: // Airports
                                        userAttributes.objectTitle = property.getString("ICAO_Code");
                                        userAttributes.url = property.getString("Sample_Ima");
                                        marker.size = new Point2d(20, 22);
                                        break;
                                    case 23: // Human Population
                                        userAttributes.properties = property;
                                        marker.size = new Point2d(29, 20);
                                        break;
                                    default: // Seaports etc
                                        property.remove("COUNTRY");
                                        userAttributes.properties = property;
                                        marker.size = new Point2d(20, 20);
                                        break;
                                }

                                marker.userObject = userAttributes;

                                maplyMarkers.add(marker);
                            }
                        }
                    } else if (type.equals("Point")) {
                        if (geoJSONLength == 1) {
                            animateToPosition = true;
                        }

                        JSONArray coordinates = jsonObject.getJSONArray("coordinates");
                        if (coordinates.length() > 1) {
                            double lon = coordinates.getDouble(0);
                            double lat = coordinates.getDouble(1);
                            locationCentroid = Point2d.FromDegrees(lon, lat);
                            // The date text must match the pattern above; a parse failure throws
                            // and ends the whole load through the catch below.
                            Date date = simpleDateFormat.parse(jsonObject.getString("date"));
                            VectorAttributes userAttributes = new VectorAttributes(date, overlayedLayer.id);

                            ScreenMarker marker = new ScreenMarker();
                            marker.loc = locationCentroid;
                            marker.image = pointMarker;
                            marker.userObject = userAttributes;
                            marker.selectable = true;

                            // Size follows the layer: 17 by 20 for id 8, 29 by 20 for id 23, and
                            // 20 by 20 otherwise.
                            switch (overlayedLayer.id) {
                                case 8:
                                    marker.size = new Point2d(17, 20);
                                    break;
                                case 23: // Human Population
                                    marker.size = new Point2d(29, 20);
                                    break;
                                default:
                                    marker.size = new Point2d(20, 20);
                                    break;
                            }

                            maplyMarkers.add(marker);
                        }
                    } else if (type.equals("Polygon")) {
                        if (geoJSONLength == 1) {
                            animateToPosition = true;
                        }

                        JSONArray coordinates = jsonObject.getJSONArray("coordinates");
                        // A polygon given as one ring nested inside the outer array is unwrapped,
                        // so each element read below is a [lon, lat] position.
                        if (coordinates.length() == 1) {
                            coordinates = coordinates.getJSONArray(0);
                        }
                        int length = coordinates.length();

                        VectorObject geoJSONVector = new VectorObject();
                        Point2d[] coordinateArray = new Point2d[length];
                        for (int j = 0; j < length; j++) {
                            JSONArray tempArray = coordinates.getJSONArray(j);
                            double lon = tempArray.getDouble(0);
                            double lat = tempArray.getDouble(1);
                            coordinateArray[j] = Point2d.FromDegrees(lon, lat);
                        }
                        geoJSONVector.addAreal(coordinateArray);
                        geoJSONVector.selectable = true;
                        AttrDictionary vectorAttributes = geoJSONVector.getAttributes();
                        // The raw date text is stored as the DATE attribute on the vector, whereas
                        // point entries carry a parsed Date in their user object.
                        vectorAttributes.setString("DATE", jsonObject.getString("date"));
                        Point2d locationCentroidTemp = geoJSONVector.centroid();
                        // Copies the polygon centre into the existing locationCentroid object
                        // instead of replacing the reference, so the returned point is this
                        // centre.
                        locationCentroid.setValue(locationCentroidTemp.getX(), locationCentroidTemp.getY());
                        maplyVectors.add(geoJSONVector);
                    }
                }
            }

        } catch (Exception ignore) {
            // Any parse, I/O or missing-key error returns null, so the camera does not move, but
            // entries already added to the lists before the failure are still put on the globe.
            return null;
        } finally {
            // The asset stream is closed whether parsing succeeded or not, and a failure while
            // closing is swallowed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignore) {
            }
        }

        return locationCentroid;
    }

    @Override
    protected void onPostExecute(Point2d locationCentroid) {

        MainActivity activity = weakActivity.get();
        // If the activity was collected or destroyed while parsing, nothing is added and the
        // loading view is left as it is.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        GlobeFragment globeFragment = (GlobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.globefragment);
        // The globe is touched only when its fragment is attached and has a controller; otherwise
        // the parsed objects are dropped, but the loading view is still hidden below.
        if (globeFragment != null && globeFragment.isAdded()) {
            GlobeController globeControl = globeFragment.getGlobeControl();
            if (globeControl != null) {
                if (!maplyMarkers.isEmpty()) {
                    MarkerInfo markerInfo = new MarkerInfo();

                    // The list is created lazily and shared by markers and vectors, and each add
                    // keeps the handle the controller returns on the layer item.
                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }
                    // All markers go in one call with default marker settings; ThreadAny leaves
                    // the choice of thread to the controller.
                    layerItem.maplyObjects.add(globeControl.addScreenMarkers(maplyMarkers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }

                if (!maplyVectors.isEmpty()) {
                    // Colour the vectors red and fill them
                    VectorInfo vectorInfo = new VectorInfo();
                    vectorInfo.setColor(Color.RED);
                    vectorInfo.setFilled(true);

                    if (layerItem.maplyObjects == null) {
                        layerItem.maplyObjects = new ArrayList<>();
                    }
                    layerItem.maplyObjects.add(globeControl.addVectors(maplyVectors, vectorInfo, MaplyBaseController.ThreadMode.ThreadAny));
                }

                // Moving the camera needs both the single-entry flag and a successful parse; a
                // failed load returns null and never animates.
                if (animateToPosition && locationCentroid != null) {
                    // Point2d holds x as longitude and y as latitude.
                    double longitude = locationCentroid.getX();
                    double latitude = locationCentroid.getY();

                    // Flies to the point at height 0.5 over a duration of 2.0.
                    globeControl.animatePositionGeo(longitude, latitude, 0.5, 2.0);
                }
            }
        }

        // The loading view is hidden and the shared progress flag cleared only when a loading view
        // exists.
        if (activity.loading != null) {
            activity.loading.setVisibility(View.GONE);
            MainActivity.showProgressDialog = false;
        }
    }
}
