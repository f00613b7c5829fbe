/*
 * A plain holder of display and data fields for one vector object. The constructors set only the
 * type, and optionally the date, leaving every other field at its default.
 */
package tordetor.com.earthplus;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

class VectorAttributes {
    public String objectTitle;
    public String objectSubTitle;
    public String description;
    public int bgColor;
    public String textColor;
    public int type;
    public JSONObject properties;
    public HashMap<String, String> mapProperties;
    public Date date;
    public long time;
    public String url;

    public VectorAttributes() {}
    public VectorAttributes(Date inDate, int inType) {
        date = inDate;
        type = inType;
    }
    public VectorAttributes(int inType) {
        type = inType;
    }
}
