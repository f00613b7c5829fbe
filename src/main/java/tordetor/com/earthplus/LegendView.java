/*
 * A WebView that shows a map legend in one of three forms: an image at a URL wrapped in a small
 * HTML page, a caller-supplied HTML fragment wrapped in a table-styled page, or a colour bar built
 * from a colour-map XML document fetched in the background. Each constructor makes the background
 * transparent, and each loader switches it to white. The colour-map path hands the URL to
 * LegendParser on the shared thread pool. LegendParser downloads the document, parses it with
 * VTD-XML, builds an HTML table and loads it on the UI thread, but only if the view still exists
 * and shouldShow is true.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class LegendView extends WebView
{
    /**
     * When false, setFrameSize leaves the layout alone and a finished colour-map result is
     * dropped; the URL and HTML loaders don't check it.
     */
    public boolean shouldShow = true;

    public LegendView(Context context)
    {
        super(context);
        // Stays transparent until one of the createLegend methods loads content and turns the
        // background white.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public LegendView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Set the width and height for this view
     * @param w The width
     * @param h The height
     */
    public void setFrameSize(int w, int h)
    {
        if (this.shouldShow)
        {
            // The view must already have layout parameters, as when it sits in a parent layout.
            // The new sizes are written into that object, and requestLayout makes the parent
            // measure again.
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.width = w;
            params.height = h;
            this.requestLayout();
        }
    }

    public void createLegendWithUrl(String url)
    {
        WebSettings settings = this.getSettings();
        // Built-in zoom enables pinch gestures, and hiding the display controls keeps the
        // on-screen zoom buttons off.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // The url goes into the img src as given, so it should be absolute, since a null base URL
        // gives relative paths nothing to resolve against. The CSS keeps the image within 95% of
        // the width and 90% of the height, centred.
        this.loadDataWithBaseURL(null, "<!DOCTYPE html>" +
                "<html>" +
                    "<head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                        "<style type=\"text/css\">" +
                            "body{padding:0;margin:0;top:0;left:0;width:100%;height:100%;}" +
                            "img{display:block;max-width:95%;max-height:90%;margin:auto;}" +
                        "</style>" +
                    "</head>" +
                    "<body>" +
                        "<div id=\"content\">" +
                            String.format(Locale.US, "<img src=\"%s\" />", url) +
                        "</div>" +
                    "</body>" +
                "</html>", "text/html", "UTF-8", null);

        this.setBackgroundColor(Color.WHITE);
    }

    public void createLegendWithHTMLElement(String element)
    {
        // The fragment is inserted unescaped inside the content div. The styles only shape a table
        // and its cells, centring cell text at 8px.
        this.loadDataWithBaseURL(null, "<!DOCTYPE html>" +
                "<html>" +
                    "<head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                        "<style type=\"text/css\">" +
                            "body{padding:0;margin:0;top:0;left:0;width:100%;height:100%;}" +
                            "table{table-layout:fixed;width:95%;height:95%;margin:auto;}" +
                            "td{text-align:center;font-family:Arial,sans-serif;font-size:8px;line-height:9px;color:#FFFFFF;}" +
                        "</style>" +
                    "</head>" +
                    "<body>" +
                        "<div id=\"content\">" + element + "</div>" +
                    "</body>" +
                "</html>", "text/html", "UTF-8", null);

        this.setBackgroundColor(Color.WHITE);
    }

    public void createLegendWithColorMap(String url)
    {
        LegendParser parser = new LegendParser(this);
        // The view is held only weakly, and each call starts its own task without cancelling
        // earlier ones. When several run at once, whichever finishes last decides what is shown.
        parser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static class LegendParser extends AsyncTask<String, Void, String>
    {
        /**
         * Weak so a slow download does not keep a discarded view in memory.
         */
        private final WeakReference<LegendView> viewReference;

        public LegendParser(LegendView view)
        {
            this.viewReference = new WeakReference<>(view);
        }

        @Override
        protected String doInBackground(String... urls)
        {
            // Declared outside the try so the finally block can close whatever was opened,
            // including after a failure.
            HttpURLConnection connection = null;
            InputStream stream = null;
            String returnValue = null;

            try
            {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection)url.openConnection();
                // Ten-second connect and read limits. On expiry an exception is thrown and the
                // task returns null.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // process Statusline
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    // For 302, 301 and 303 it reads Location and opens one new connection to that
                    // address. Any other non-OK code falls through to getInputStream.
                    if ( responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER )
                    {
                        String redirectUrl = connection.getHeaderField("Location");
                        connection.disconnect();

                        url = new URL(redirectUrl);
                        connection = (HttpURLConnection)url.openConnection();
                    }
                }

                stream = connection.getInputStream();

                // The whole body is read into memory because VTDGen parses a byte buffer;
                // parse(true) turns on namespace awareness.
                byte[] docBytes = IOUtils.toByteArray(stream);
                VTDGen contents = new VTDGen();
                contents.setDoc(docBytes);
                contents.parse(true);
                VTDNav nav = contents.getNav();

                // Picks the title and how many sibling steps lead to the ColorMap whose entries
                // are drawn. For example, titles "No Data", "Classifications", "Temperature" give
                // name "Temperature" and level 2, and a single "Salinity" gives level 0. Level
                // becomes 1 once a second ColorMap exists, even if it lacks a title.
                String name = "";
                int level = 0;

                if (nav.toElement(VTDNav.FC, "ColorMap"))
                {
                    int itemIndex = nav.getAttrVal("title");
                    if (itemIndex != -1)
                    {
                        name = nav.toNormalizedString(itemIndex);

                        if (name.equals("No Data") && nav.toElement(VTDNav.NS, "ColorMap"))
                        {
                            level = 1;
                            itemIndex = nav.getAttrVal("title");
                            if (itemIndex != -1)
                            {
                                name = nav.toNormalizedString(itemIndex);

                                if (name.equals("Classifications")
                                        && nav.toElement(VTDNav.NS, "ColorMap"))
                                {
                                    itemIndex = nav.getAttrVal("title");
                                    if (itemIndex != -1)
                                    {
                                        name = nav.toNormalizedString(itemIndex);
                                    }
                                    level = 2;
                                }
                            }
                        }
                    }
                }

                // Read from wherever the cursor stopped above, normally the ColorMap that supplied
                // the name; units="K" gives " (K)".
                int itemIndex = nav.getAttrVal("units");
                String units;
                if (itemIndex != -1)
                {
                    units = String.format(Locale.US, " (%s)", nav.toNormalizedString(itemIndex));
                } else
                {
                    units = "";
                }

                String minLabel;
                String maxLabel;
                // Legend is searched among the children of that same element; a missing Legend or
                // missing attributes leave the labels empty.
                if (nav.toElement(VTDNav.FC, "Legend"))
                {
                    itemIndex = nav.getAttrVal("minLabel");
                    if (itemIndex != -1)
                    {
                        minLabel = nav.toNormalizedString(itemIndex);
                    } else
                    {
                        minLabel = "";
                    }

                    itemIndex = nav.getAttrVal("maxLabel");
                    if (itemIndex != -1)
                    {
                        maxLabel = nav.toNormalizedString(itemIndex);
                    } else
                    {
                        maxLabel = "";
                    }
                } else
                {
                    minLabel = "";
                    maxLabel = "";
                }

                // The Legend lookup moved the cursor down a level, so it restarts at the root and
                // walks back to the chosen ColorMap.
                nav.toElement(VTDNav.ROOT);
                nav.toElement(VTDNav.FC, "ColorMap");
                for (int d = 0; d < level; d++)
                {
                    // Step across to the sibling colormap that holds the entries
                    nav.toElement(VTDNav.NS, "ColorMap");
                }

                // items counts every ColorMapEntry, but only entries with an rgb attribute add a
                // cell. The value is placed inside rgb(...) as is, so "255,0,0" gives a red cell.
                int items = 0;
                // This row is left open here and closed after it is appended to the table below.
                StringBuilder rowsHTML = new StringBuilder("<tr style=\"height:12px;\">");
                if (nav.toElement(VTDNav.FC, "Entries") && nav.toElement(VTDNav.FC, "ColorMapEntry"))
                {
                    do
                    {
                        items += 1;
                        int thisColorIndex = nav.getAttrVal("rgb");
                        if (thisColorIndex != -1)
                        {
                            rowsHTML.append("<td style=\"background-color:rgb(")
                                    .append(nav.toNormalizedString(thisColorIndex))
                                    .append(");\"></td>");
                        }
                    } while (nav.toElement(VTDNav.NS, "ColorMapEntry"));
                }

                StringBuilder builder = new StringBuilder("<!DOCTYPE html>" +
                        "<html>" +
                            "<head>" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                                "<style type=\"text/css\">" +
                                    "body{padding:0;margin:0;top:0;left:0;width:100%;height:100%;}" +
                                    "table{border-collapse:collapse;table-layout:fixed;width:95%;height:95%;margin:auto;}" +
                                    "td{text-align:center;font-family:\"Droid Sans\",sans-serif;font-size:10px;line-height:10px;color:#000000;}" +
                                "</style>" +
                            "</head>" +
                            "<body>" +
                                "<div id=\"content\">" +
                                    "<table>");

                // The title spans all items columns and is skipped only for "Unknown"; an empty
                // name still produces an empty title row.
                if (!name.equals("Unknown"))
                {
                    builder.append("<tr><td colspan=\"")
                            .append(items)
                            .append("\">").append(name)
                            .append(units)
                            .append("</td></tr>");
                }

                // Two label cells each span items/2 columns, min on the left and max on the right.
                // With 10 entries that is 5 and 5; with 7 it is 3 and 3, covering 6 columns.
                builder.append("<tr>")
                        .append("<td colspan=\"").append(items/2)
                        .append("\" style=\"text-align:left;\">").append(minLabel)
                        .append("</td>")
                        .append("<td colspan=\"").append(items/2)
                        .append("\" style=\"text-align:right;\">").append(maxLabel)
                        .append("</td>")
                        .append("</tr>")
                        .append(rowsHTML)
                        .append("</tr>")
                        .append("</table>")
                        .append("</div>")
                        .append("</body>")
                        .append("</html>");

                // Only reached when every step succeeded. Any exception above skips it, and
                // onPostExecute ignores the resulting null.
                returnValue = builder.toString();
            } catch (Exception ex)
            {
                // NOP
            } finally
            {
                if (stream != null)
                {
                    try
                    {
                        // Close failures are ignored so that the disconnect below still runs.
                        stream.close();
                    }
                    catch(Exception ex)
                    {
                        // NOP
                    }
                }

                if (connection != null)
                {
                    // This is the connection in use at the end, which is the redirect target if
                    // one was followed.
                    connection.disconnect();
                }
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Do nothing if the request failed or the view is gone or hidden
            LegendView view = viewReference.get();
            if (view == null || result == null || !view.shouldShow)
            {
                return;
            }

            // onPostExecute runs on the UI thread, so the view can be updated directly.
            view.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
            view.setBackgroundColor(Color.WHITE);
        }
    }
}
