/*
 * A lazily created, app-wide singleton that holds the layer and marker lists shared by the rest of
 * the app. initLayers fills the layer list once: three hard-coded basemaps first, then custom
 * layers and markers read as Gson JSON from the "PrefsFile" preferences. The add, remove, enable
 * and rename calls change the lists in memory, notify the registered listener and mark the model
 * dirty. saveLayersAndMarkers writes the lists back under slot keys based on list index and clears
 * the dirty flag. That is why the first three list positions must stay the basemaps.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LayerModel {
    private static LayerModel mInstance = null;
    /**
     * Indexes 0 to 2 are always the basemaps, and custom layers start at index 3; addLayer and
     * saveLayersAndMarkers both rely on that boundary.
     */
    public final ArrayList<LayerItem> mLayerList = new ArrayList<>();
    public final ArrayList<MarkerItem> mMarkerList = new ArrayList<>();
    /**
     * Set by the add and remove calls and cleared only by saveLayersAndMarkers.
     */
    public boolean isDirty = false;

    public interface OnLayerSelectionListener {
        void layersChanged(MarkerItem marker);
    }
    private OnLayerSelectionListener mListener = null;

    private LayerModel() { }

    public static LayerModel getInstance() {
        if (mInstance == null) {
            mInstance = new LayerModel();
        }
        return mInstance;
    }

    public void initLayers(Context ctx) {
        // A second call does nothing once the list has entries, so preferences are read only the
        // first time.
        if (!mLayerList.isEmpty()) {
            return;
        }

        // ---- Define Basemaps ----
        SharedPreferences prefs = ctx.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        // Defaults to 0, which enables the first basemap; a saved value of -1 leaves all three
        // basemaps disabled.
        int baseLayerSelection = prefs.getInt("BASELAYERSELECTION", 0);
        for (int id = 0; id < 3; id++) {
            LayerItem layerItem = new LayerItem();
            switch (id) {
                case 0:
                    layerItem.displayName = ctx.getString(R.string.blue_marble);
                    layerItem.layerID = 1;

                    layerItem.layerData = new LayerData("BlueMarble_ShadedRelief_Bathymetry", "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/BlueMarble_ShadedRelief_Bathymetry/default/GoogleMapsCompatible_Level8/{z}/{y}/{x}", "jpeg", 1, 8, 256, "EPSG:3857", "base", "Images from NASA LANCE");
                    break;
                case 1:
                    layerItem.displayName = ctx.getString(R.string.coastlines);
                    layerItem.layerID = 1;

                    layerItem.layerData = new LayerData("OSM_Land_Water_Map", "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/OSM_Land_Water_Map/default/GoogleMapsCompatible_Level9/{z}/{y}/{x}", "png", 1, 9, 256, "EPSG:3857", "base", "Images from NASA LANCE");
                    break;
                case 2:
                    layerItem.displayName = ctx.getString(R.string.streets);
                    layerItem.layerID = 1;
                    layerItem.layerData = new LayerData("OpenStreetMap-HOT", "https://c.tile.openstreetmap.fr/hot/{z}/{x}/{y}", "png", 0, 20, 256, "EPSG:3857", "base", "Data © OpenStreetMap Contributors Tiles © HOT");
                    break;
            }
            layerItem.layerType = "base";
            layerItem.isEnabled = (id == baseLayerSelection);

            mLayerList.add(layerItem);
        }

        // ---- Get custom layers from app preferences ----
        for (int id = 3; id < 15; id++) {
            String customLayerID = "CUSTOMLAYER" + id;
            String layerJSON = prefs.getString(customLayerID, "");
            if (!layerJSON.isEmpty()) {
                Gson gson = new Gson();
                LayerItem layerItem = gson.fromJson(layerJSON, LayerItem.class);
                mLayerList.add(layerItem);
            }
        }

        // ---- Get custom markers from app preferences ----
        for (int id = 0; id < 12; id++) {
            String markerID = "MARKER" + id;
            String markerJSON = prefs.getString(markerID, "");
            if (!markerJSON.isEmpty()) {
                Gson gson = new Gson();
                MarkerItem markerItem = gson.fromJson(markerJSON, MarkerItem.class);
                mMarkerList.add(markerItem);
            }
        }
    }

    public void setListener(OnLayerSelectionListener listener) {
        mListener = listener;
    }

    public void addLayer(LayerItem layerItem) {
        // With no listener registered, this method adds and enables nothing.
        if (mListener != null) {
            // disable all other non-base layers as only 1 is allowed
            int layerCount = mLayerList.size();
            // Starts at index 3 so the basemaps keep their state; the listener is called once for
            // each layer that gets disabled.
            for (int idx = 3; idx < layerCount; idx++) {
                LayerItem item = mLayerList.get(idx);
                if (item.isEnabled) {
                    item.isEnabled = false;
                    mListener.layersChanged(null);
                }
            }

            // Make sure we don't add multiple instances of the same layerItem
            for (LayerItem item : mLayerList) {
                if (item.displayName.equals(layerItem.displayName)) {
                    if (!item.isEnabled) {
                        item.isEnabled = true;
                        mListener.layersChanged(null);
                        isDirty = true;
                    }
                    return;
                }
            }

            mLayerList.add(layerItem);
            mListener.layersChanged(null);
            isDirty = true;
        }
    }

    public void removeLayer(LayerItem layerItem) {
        // LayerItem does not override equals, so this removes that exact instance; the listener is
        // not notified.
        mLayerList.remove(layerItem);
        isDirty = true;
    }

    public void enableLayer(String layerName, boolean isEnabled) {
        // Changes only the first entry whose name matches; it neither notifies the listener nor
        // sets isDirty.
        for (LayerItem item: mLayerList) {
            if (item.displayName.equals(layerName)) {
                item.isEnabled = isEnabled;
                break;
            }
        }
    }

    public void saveLayersAndMarkers(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        // Save all custom layerItems, remove the rest
        int baseLayerSelection = -1;
        int layerCount = mLayerList.size();
        // Walks fixed slots 0 to 14; for example, with five layers, CUSTOMLAYER3 and CUSTOMLAYER4
        // are written and slots 5 to 14 are removed, while basemap slots only record which one is
        // enabled.
        for (int id = 0; id < 15; id++) {
            String customLayerID = "CUSTOMLAYER" + id;
            if (id < layerCount) {
                LayerItem item = mLayerList.get(id);
                if (id < 3) {
                    if (item.isEnabled)
                        baseLayerSelection = id;
                } else {
                    // This also disables the layer in the live list, not only in the saved copy.
                    item.isEnabled = false;
                    String layerJSON = gson.toJson(item);
                    editor.putString(customLayerID, layerJSON);
                }
            } else {
                editor.remove(customLayerID);
            }
        }

        // Save the BASELAYERSELECTION setting.
        editor.putInt("BASELAYERSELECTION", baseLayerSelection);

        // Save all custom markers, remove the rest
        int markerCount = mMarkerList.size();
        for (int id = 0; id < 12; id++) {
            String markerID = "MARKER" + id;
            if (id < markerCount) {
                MarkerItem item = mMarkerList.get(id);
                // As with layers, the in-memory marker is disabled too.
                item.isEnabled = false;
                String markerJSON = gson.toJson(item);
                editor.putString(markerID, markerJSON);
            } else {
                editor.remove(markerID);
            }
        }

        // apply writes the changes in the background; isDirty is cleared right away.
        editor.apply();
        isDirty = false;
    }

    public void addMarker(MarkerItem markerItem) {
        // As with addLayer, nothing happens without a listener.
        if (mListener != null) {
            // Make sure we don't add multiple instances of the same markerItem
            for (MarkerItem item : mMarkerList) {
                // A marker with the same displayName is re-enabled in place, and the passed one is
                // not added.
                if (item.displayName.equals(markerItem.displayName)) {
                    if (!item.isEnabled) {
                        item.isEnabled = true;
                        mListener.layersChanged(item);
                        isDirty = true;
                    }
                    return;
                }
            }

            mMarkerList.add(markerItem);
            mListener.layersChanged(markerItem);
            isDirty = true;
        }
    }

    public void removeMarker(MarkerItem markerItem) {
        // Removes that exact instance; it does not notify the listener, so removeFromGlobe is the
        // separate way to notify it.
        mMarkerList.remove(markerItem);
        isDirty = true;
    }

    /**
     * Notifies the listener with the marker but changes neither list nor isDirty.
     */
    public void removeFromGlobe(MarkerItem markerItem) {
        if (mListener != null) {
            mListener.layersChanged(markerItem);
        }
    }

    /**
     * Renames in place and notifies the listener with null, without setting isDirty.
     */
    public void renameMarker(MarkerItem markerItem, String displayName) {
        markerItem.displayName = displayName;

        if (mListener != null) {
            mListener.layersChanged(null);
        }
    }

    /**
     * Returns the first marker whose name matches, or null when none does.
     */
    public MarkerItem getMarker(String markerName) {
        for (MarkerItem item : mMarkerList) {
            if (item.displayName.equals(markerName)) {
                return item;
            }
        }

        return null;
    }
}
