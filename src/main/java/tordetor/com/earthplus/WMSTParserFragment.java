/*
 * A retained, headless fragment that downloads an XML capabilities document from its URL argument
 * on a background AsyncTask. It turns each Layer under Contents into a LayerData appended to
 * layerList, then tells the attached ParserCallback. The callback must be set in onAttach before
 * onCreate, since parsing starts only when one exists. The task holds the fragment weakly and
 * reports only if the fragment is still added and has a callback.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class WMSTParserFragment extends Fragment {
  /**
   * The host activity. It is cleared in onDetach, so a finished task reports only to a host that
   * is currently attached.
   */
  private ParserCallback mCallback;
  /**
   * Set false when a download starts and true once onPostExecute has notified the callback.
   */
  public boolean loadedData;
  /**
   * Filled on the background thread by FeedParser; it is final so a retained fragment keeps the
   * same list across host recreation.
   */
  public final ArrayList<LayerData> layerList = new ArrayList<>();
  public boolean isAnimated;

  interface ParserCallback {
    void onTaskCompleted();
  }

  public WMSTParserFragment() {
  }

  /**
   * Stores the URL and animation flag as arguments, where onCreate reads them back.
   */
  public static WMSTParserFragment newInstance(String url, boolean animated) {
    WMSTParserFragment fragment = new WMSTParserFragment();
    Bundle args = new Bundle();
    args.putString("URL", url);
    args.putBoolean("ANIMATED", animated);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mCallback = (context instanceof ParserCallback) ? (ParserCallback) context : null;
  }

  /**
   * Before Android M only this variant is called, so it sets the callback there. From M on,
   * onAttach(Context) sets it, and the SDK check stops this cast from running there.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      mCallback = (ParserCallback) activity;
    }
  }

  /**
   * setRetainInstance keeps this fragment across host recreation, and onCreate is not called again
   * for it, so the download starts once per fragment.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    Bundle args = getArguments();
    if (args != null && mCallback != null) {
      loadedData = false;
      boolean isAnim = args.getBoolean("ANIMATED", false);
      FeedParser parser = new FeedParser(this, isAnim);
      parser.execute(args.getString("URL"));
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallback = null;
  }

  /**
   * Static and holding only a weak reference, so the task does not keep a destroyed fragment
   * alive.
   */
  private static class FeedParser extends AsyncTask<String, Void, Void> {
    private final WeakReference<WMSTParserFragment> fragmentReference;
    private final boolean isAnimated;

    public FeedParser(WMSTParserFragment fragment, boolean isAnimated) {
      fragmentReference = new WeakReference<>(fragment);
      this.isAnimated = isAnimated;
    }

    /**
     * Any network failure leaves response null and returns early, so the list stays empty and
     * onPostExecute still notifies the host.
     */
    @Override
    protected Void doInBackground(String... urls) {
      byte[] response = null;
      InputStream inputStream = null;
      HttpURLConnection urlConnection = null;
      try {
        URL url = new URL(urls[0]);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(10000);
        int responseCode = urlConnection.getResponseCode();
        // A 301, 302 or 303 is followed once by opening the Location header; a second redirect is
        // not followed.
        if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
          String redirectUrl = urlConnection.getHeaderField("Location");
          urlConnection.disconnect();
          url = new URL(redirectUrl);
          urlConnection = (HttpURLConnection) url.openConnection();
        }
        inputStream = urlConnection.getInputStream();
        response = IOUtils.toByteArray(inputStream);

      } catch (Exception ignored) {
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (Exception ignored) {
          }
        }
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      if (response == null) {
        return null;
      }
      // Maps a tile matrix set name to a max zoom; "1km", for example, gives EPSG:4326, 512-pixel
      // tiles and max zoom 6.
      Map<String, Integer> tileMaps = new HashMap<String, Integer>(6);
      tileMaps.put("16km", 2);
      tileMaps.put("2km", 5);
      tileMaps.put("1km", 6);
      tileMaps.put("500m", 7);
      tileMaps.put("250m", 8);
      tileMaps.put("31.25m", 11);
      // Fetched once; when the fragment has been collected, layers are parsed but not stored.
      WMSTParserFragment pf = fragmentReference.get();
      try {
        VTDGen vg = new VTDGen();
        vg.setDoc(response);
        vg.parse(true);
        VTDNav vn = vg.getNav();
        // The cursor starts at the first Layer under Contents. The loop moves on to each next
        // sibling named Layer.
        vn.toElement(VTDNav.ROOT);
        vn.toElement(VTDNav.FC,"Contents");
        vn.toElement(VTDNav.FC,"Layer");
        // these values carry over from one layer to the next
        boolean hasDimension = false, hasTileMatrixSet = false;
        boolean hasResourceUrl = false;
        String title = "", srs = "EPSG:3857";
        String metaDataUrl = "", timeInterval = "", tileMatrixSet = "";
        String resourceUrl = "";
        // Each optional child is entered with FC and left with P, so the cursor is back on the
        // Layer element before the next lookup and before the sibling move.
        do {
          String description = "Images from NASA LANCE";
          String datePrefix = "", dateSuffix = "", fileExtension = "";
          int minZoom = 1, tileSize = 256,maxZoom = 1;
          char dateInterval = ' ';
          if (vn.toElement(VTDNav.FC,"Title")) {
            int textVal = vn.getText();
            if (textVal != -1) {  // there is text within the title
              title = vn.toNormalizedString(textVal);
            }
            vn.toElement(VTDNav.P);
          }
          if (vn.toElement(VTDNav.FC,"Metadata")) {
            int metaDataUrlVal = vn.getAttrVal("xlink:href");
            if (metaDataUrlVal != -1) {
              metaDataUrl = vn.toNormalizedString(metaDataUrlVal);
            }
            vn.toElement(VTDNav.P);
          }
          if (vn.toElement(VTDNav.FC,"Dimension")) {
            if (vn.toElement(VTDNav.FC,"Value")) {
              int textVal = vn.getText();
              if (textVal != -1) {  // there is text within the value
                timeInterval = vn.toNormalizedString(textVal);
                hasDimension = true;
              }
              vn.toElement(VTDNav.P);
            }
            vn.toElement(VTDNav.P);
          }
          if (vn.toElement(VTDNav.FC,"TileMatrixSetLink")) {
            if (vn.toElement(VTDNav.FC,"TileMatrixSet")) {
              int textVal = vn.getText();
              if (textVal != -1) {  // there is text within the tile matrix set
                tileMatrixSet = vn.toNormalizedString(textVal);
                hasTileMatrixSet = true;
              }
              vn.toElement(VTDNav.P);
            }
            vn.toElement(VTDNav.P);
          }
          if (vn.toElement(VTDNav.FC,"ResourceURL")) {
            int resourceUrlVal = vn.getAttrVal("template");
            if (resourceUrlVal != -1) {
              resourceUrl = vn.toNormalizedString(resourceUrlVal);
              hasResourceUrl = true;
            }
            vn.toElement(VTDNav.P);
          }
          if (hasDimension) {
            // For an interval such as "A/B/P1D": the prefix is "A", the suffix is "B" and the
            // interval is the last character, "D". Only a "/" past position 0 counts.
            int separatorPos = timeInterval.indexOf("/");
            if (separatorPos > 0) {
              datePrefix = timeInterval.substring(0, separatorPos);
              separatorPos++;
              int nextSeparator = timeInterval.indexOf("/", separatorPos);
              // Without a second slash the suffix and interval stay empty, which the animated
              // filter below rejects.
              if (nextSeparator > 0) {
                dateSuffix = timeInterval.substring(separatorPos, nextSeparator);
                dateInterval = timeInterval.charAt(timeInterval.length()-1);
              }
            }
          }

          if (hasTileMatrixSet) {
            // Max zoom is read after "vel": for "GoogleLevel6", "vel" is at 8, parsing starts at
            // 11 and gives 6. If the tail is not a number, max zoom stays 1.
            if (tileMatrixSet.contains("Google")) {
              srs = "EPSG:3857";
              tileSize = 256;
              maxZoom = 1;
              int stringBegin = tileMatrixSet.indexOf("vel");
              if (stringBegin > 0) {
                stringBegin += 3;
                try {
                  maxZoom = Integer.parseInt(tileMatrixSet.substring(stringBegin));
                } catch (Exception ignored) {

                }
              }
            } else {
              // A name not in the table keeps tile size 256 and max zoom 1 from this iteration,
              // and the srs from the last layer that set one.
              Integer value = tileMaps.get(tileMatrixSet);
              if (value != null) {
                srs = "EPSG:4326";
                tileSize = 512;
                maxZoom = value;
              }
            }
          }
          // A template like ".../{Time}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png"
          // becomes ".../SET/{z}/{y}/{x}", with "png" as the extension. tilePos+4 skips "{x}.",
          // and tilePos+3 keeps "{x}".
          if (hasResourceUrl) {
            resourceUrl = resourceUrl.replace("{Time}/","");
            resourceUrl = resourceUrl.replace("{TileMatrixSet}", tileMatrixSet);
            resourceUrl = resourceUrl.replace("{TileMatrix}", "{z}")
                .replace("{TileRow}", "{y}").replace("{TileCol}", "{x}");
            int tilePos = resourceUrl.indexOf("{x}.");
            if (tilePos > 0) {
              fileExtension = resourceUrl.substring(tilePos + 4);
              resourceUrl = resourceUrl.substring(0,tilePos + 3);
            }
          }
          if (pf != null) {
              LayerData layerData = new LayerData(title, resourceUrl, fileExtension, minZoom, maxZoom, tileSize, srs,
                  "", description, datePrefix, dateSuffix, dateInterval, metaDataUrl, hasDimension, isAnimated);
            if (isAnimated) {
              // Animated lists keep only layers whose time interval gives both dates and an
              // interval.
              if (hasDimension && !datePrefix.isEmpty() && !dateSuffix.isEmpty() && dateInterval != ' ') {
                pf.layerList.add(layerData);
              }
            } else {
              pf.layerList.add(layerData);
            }
          }
        } while (vn.toElement(VTDNav.NS,"Layer"));
      } catch (Exception ignored) {
      }
      return null;
    }

    /**
     * Notifies only when the fragment is alive, attached and added; otherwise loadedData stays
     * false.
     */
    @Override
    protected void onPostExecute(Void result) {
      WMSTParserFragment pf = fragmentReference.get();
      if (pf != null && pf.mCallback != null && pf.isAdded()) {
        pf.loadedData = true;
        pf.mCallback.onTaskCompleted();
      }
    }
  }
}
