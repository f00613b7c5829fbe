// Stand-in for the WhirlyGlobe-Maply SDK's VectorObject: keeps its shapes and attributes; renders nothing.
package com.mousebird.maply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parses GeoJSON with org.json into in-memory point rings and one attribute map, and takes the
 * centroid as a plain mean of outline points; nothing is drawn.
 */
public class VectorObject
{
    public boolean selectable;
    private final AttrDictionary attributes = new AttrDictionary();
    // Outer rings of areals and the points of linears; holes are kept apart.
    private final List<Point2d[]> outlines = new ArrayList<>();
    private final List<Point2d[]> holes = new ArrayList<>();

    /**
     * Reads a GeoJSON FeatureCollection of Polygon features: each feature's rings become areals
     * and its properties become attributes. False when the text is not such a document.
     */
    public boolean fromGeoJSON(String json)
    {
        try
        {
            JSONArray features = new JSONObject(json).getJSONArray("features");
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject feature = features.getJSONObject(i);
                JSONObject geometry = feature.getJSONObject("geometry");
                // A feature of another geometry type ends the parse with false, while Maply's
                // parser also reads other GeoJSON types; features read before it stay added.
                if (!geometry.getString("type").equals("Polygon"))
                {
                    return false;
                }
                JSONArray rings = geometry.getJSONArray("coordinates");
                Point2d[][] inner = new Point2d[rings.length() - 1][];
                for (int r = 1; r < rings.length(); r++)
                {
                    inner[r - 1] = ring(rings.getJSONArray(r));
                }
                addAreal(ring(rings.getJSONArray(0)), inner);
                JSONObject properties = feature.optJSONObject("properties");
                if (properties != null)
                {
                    Iterator<String> keys = properties.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        attributes.values.put(key, properties.get(key));
                    }
                }
            }
            return features.length() > 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static Point2d[] ring(JSONArray coordinates) throws JSONException
    {
        Point2d[] points = new Point2d[coordinates.length()];
        for (int i = 0; i < points.length; i++)
        {
            JSONArray coordinate = coordinates.getJSONArray(i);
            points[i] = Point2d.FromDegrees(coordinate.getDouble(0), coordinate.getDouble(1));
        }
        return points;
    }

    public void addAreal(Point2d[] pts)
    {
        outlines.add(pts);
    }

    public void addAreal(Point2d[] pts, Point2d[][] holes)
    {
        outlines.add(pts);
        for (Point2d[] hole : holes)
        {
            this.holes.add(hole);
        }
    }

    public void addLinear(Point2d[] pts)
    {
        outlines.add(pts);
    }

    public AttrDictionary getAttributes()
    {
        return attributes;
    }

    // The mean of the outline points; null when there are none.
    public Point2d centroid()
    {
        double x = 0;
        double y = 0;
        int count = 0;
        for (Point2d[] outline : outlines)
        {
            for (Point2d point : outline)
            {
                x += point.getX();
                y += point.getY();
                count++;
            }
        }
        return count > 0 ? new Point2d(x / count, y / count) : null;
    }
}
