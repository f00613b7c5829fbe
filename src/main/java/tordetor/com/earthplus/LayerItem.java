/*
 * One entry in the app's layer list: a LayerData paired with its display name, enabled state and
 * dates. Gson skips the transient fields, which hold live globe objects, when LayerModel saves an
 * item.
 */
package tordetor.com.earthplus;

import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.QuadImageTileLayer;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class LayerItem {
    public String displayName, layerType;
    public int layerID;
    public LayerData layerData;
    public boolean isEnabled;
    public String stormName;
    public Date currentStartDateSetting, currentEndDateSetting, layerDate;
    transient public ArrayList<ComponentObject> maplyObjects;
    transient public QuadImageTileLayer globeLayer;
    transient public boolean markedForDeletion;
}
