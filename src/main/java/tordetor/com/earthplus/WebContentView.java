/*
 * A WebView that renders either an HTML fragment or a two-column key/value table inside a fixed
 * page with inline CSS. The "DARK" flag is read once from "PrefsFile" in the constructor and swaps
 * the background and text colours for every page this view later loads. Changing the preference
 * does not affect a view that already exists.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WebContentView extends WebView {
    /**
     * Dark pages use a #4A4A4A background with #F9F9F9 text, and light pages use the reverse.
     */
    private final boolean darkModeEnabled;

    public WebContentView(Context context) {
        super(context);
        SharedPreferences prefs = context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        darkModeEnabled = prefs.getBoolean("DARK", false);
    }

    /**
     * htmlString is inserted as markup, without escaping, into a paragraph inside a centred
     * holder, where images are scaled to at most 98% of the width.
     */
    public void loadHTMLString(String htmlString) {
        String containerColor = darkModeEnabled ? "#4A4A4A" : "#F9F9F9";
        String textColor = darkModeEnabled ? "#F9F9F9" : "#4A4A4A";
        String htmlContent = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;font-family:\"Roboto Bold\",\"Droid Sans\",sans-serif;font-size:100%;line-height:1.2em;background-color:"
                + containerColor
                + ";}#holder{min-width:100%;min-height:100%;text-align:center;}h1,h2,h3,h4{text-align:left;color:"
                + textColor
                + ";}p{color:"
                + textColor
                + ";}img{margin:0 auto;max-width:98%;height:auto;}#content{display:inline-block;}</style></head><body><div id=\"holder\"><div id=\"content\"><p>"
                + htmlString
                + "</p></div></div></body></html>";
        // The base URL and history URL are null, and the page is passed as a UTF-8 string.
        loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
    }

    /**
     * Rows come from the object's top-level keys in iteration order, with keys and values
     * HTML-escaped before insertion.
     */
    public void loadProperties(JSONObject properties) {
        String containerColor = darkModeEnabled ? "#4A4A4A" : "#F9F9F9";
        String textColor = darkModeEnabled ? "#F9F9F9" : "#4A4A4A";
        String htmlString = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;background-color:"
                + containerColor
                + ";}table{display:block;border-collapse:collapse;color:"
                + textColor
                + ";}tr{color:"
                + textColor
                + ";}td{padding:3px;}td.key{padding-right:8px;}#content{font-size:1em;}</style></head><body><div id=\"content\">";
        StringBuilder tableString = new StringBuilder("<table>");
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (properties.has(key)) {
                    // The cast throws for numbers, booleans, nested objects and JSONObject.NULL,
                    // and the catch skips those keys, so only string values produce rows.
                    String value = (String) properties.get(key);
                    if (value != null) {
                        tableString.append("<tr><td class=\"key\">").append(TextUtils.htmlEncode(key)).append("</td><td>").append(TextUtils.htmlEncode(value)).append("</td></tr>");
                    }
                }
            } catch (Exception err) {
                // Non-string values are skipped
            }
        }
        tableString.append("</table>");
        htmlString += tableString + "</div></body></html>";
        loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
    }

    /**
     * Works like loadProperties over a map. Entries with a null value are skipped, a null key
     * gives an empty key cell, and rows follow the HashMap's unspecified iteration order.
     */
    public void loadMapProperties(HashMap<String, String> properties) {
        String containerColor = darkModeEnabled ? "#4A4A4A" : "#F9F9F9";
        String textColor = darkModeEnabled ? "#F9F9F9" : "#4A4A4A";
        String htmlString = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;background-color:"
                + containerColor
                + ";}table{display:block;border-collapse:collapse;color:"
                + textColor
                + ";}tr{color:"
                + textColor
                + ";}td{padding:3px;}td.key{padding-right:8px;}#content{font-size:1em;}</style></head><body><div id=\"content\">";
        StringBuilder tableString = new StringBuilder("<table>");
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null) {
                tableString.append("<tr><td class=\"key\">").append(key == null ? "" : TextUtils.htmlEncode(key)).append("</td><td>").append(TextUtils.htmlEncode(value)).append("</td></tr>");
            }
        }
        tableString.append("</table>");
        htmlString += tableString + "</div></body></html>";
        // Unlike the other loaders, this one Base64-encodes the page without padding and passes it
        // to loadData. getBytes uses the platform default charset, and no content charset is
        // declared.
        String encodedHTML = Base64.encodeToString(htmlString.getBytes(), Base64.NO_PADDING);
        this.loadData(encodedHTML, "text/html", "base64");
    }

}
