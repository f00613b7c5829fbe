/*
 * A Realm-stored record holding image bytes, a layer name and a date under a tileName primary key.
 * The realmGet$ and realmSet$ methods read and write the public fields directly.
 */
package tordetor.com.earthplus;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class TileObject extends RealmObject {
    @PrimaryKey
    @Required
    public String tileName;
    public String layerName;
    public byte[] rawImage;
    public java.util.Date tileDate;

    public byte[] realmGet$rawImage() {
        return rawImage;
    }

    public void realmSet$tileName(String tileName) {
        this.tileName = tileName;
    }

    public void realmSet$layerName(String layerName) {
        this.layerName = layerName;
    }

    public void realmSet$rawImage(byte[] rawImage) {
        this.rawImage = rawImage;
    }

    public void realmSet$tileDate(java.util.Date tileDate) {
        this.tileDate = tileDate;
    }

}
