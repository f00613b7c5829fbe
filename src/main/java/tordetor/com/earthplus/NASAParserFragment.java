/*
 * Downloads a capabilities XML document from the URL given to newInstance, turns each
 * Contents/Layer entry into a LayerData in the public layerList, and then tells the host through
 * ParserCallback. onAttach stores the host as the callback. onCreate, which runs after it, starts
 * FeedParser only when both the arguments and a callback are present, and setRetainInstance keeps
 * this fragment and its list across configuration changes. The task holds the fragment weakly,
 * appends layers from the background thread, and sets loadedData and calls onTaskCompleted only if
 * the fragment is still attached.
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

import org.apache.commons.io.IOUtils;

public class NASAParserFragment extends Fragment {

    // Public parts of the Fragment as Fragments allow for public access
    // Storing the list here allows for easier async thread access to the layer list
    public final ArrayList<LayerData> layerList = new ArrayList<>();
    /**
     * Set false when a download starts and true just before onTaskCompleted. A failed download
     * still ends with true, leaving an empty or partial list.
     */
    public boolean loadedData;

    interface ParserCallback {
        void onTaskCompleted();
    }

    /**
     * Null when the host does not implement ParserCallback or after the fragment detaches;
     * onCreate and onPostExecute both check it before use.
     */
    private ParserCallback mCallback;

    /**
     * Android recreates fragments through this no-argument constructor, so the URL and animated
     * flag have to travel in the arguments Bundle set by newInstance.
     */
    public NASAParserFragment(){
        // Empty constructor
    }

    public static NASAParserFragment newInstance(String url, boolean animated) {
        NASAParserFragment fragment = new NASAParserFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("ANIMATED", animated);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // On API 23 and later this Context overload is called. A host that does not implement
        // ParserCallback gets a null callback, so onCreate starts no download.
        mCallback = (activity instanceof ParserCallback ? (ParserCallback)activity : null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Handle for older devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Limited to older API levels because on newer ones the Context overload has already
            // set the callback with a type check.
            mCallback = (ParserCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We need to set setRetainInstance to ensure that the async task is not destroyed on a config change
        setRetainInstance(true);

        Bundle bundle = getArguments();
        // With a retained instance, onCreate runs once for the fragment's lifetime, so a
        // configuration change does not start a second download.
        if (bundle != null && mCallback != null) {
            // Do the AsyncTask dance
            loadedData = false;
            final boolean animated = bundle.getBoolean("ANIMATED", false);
            // doInBackground reads only the first element of this array.
            String[] urlString = new String[] { bundle.getString("URL") };
            new FeedParser(NASAParserFragment.this, animated).execute(urlString);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Static, so it holds no hidden reference to the fragment; only the weak reference below
     * reaches it.
     */
    private static class FeedParser extends AsyncTask<String, Void, Void> {
        // Weak is used here so that the reference can be discarded per garbage collection when it goes away
        private final WeakReference<NASAParserFragment> fragmentReference;
        private final boolean isAnimated;

        public FeedParser(NASAParserFragment fragment, boolean isAnimated) {
            // Use a WeakReference to ensure the Fragment can be garbage collected
            this.fragmentReference = new WeakReference<>(fragment);
            this.isAnimated = isAnimated;
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            byte[] result = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A connection slower than 5 seconds, or a read stalling for 10 seconds, throws
                // and leaves result null.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // HttpURLConnection does not follow redirects that change protocol, such as
                    // http to https, so one 301, 302 or 303 hop is followed by hand. Other non-OK
                    // statuses make getInputStream throw, leaving result null.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        String newUrl = urlConnection.getHeaderField("Location");
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                    }
                }
                inputStream = urlConnection.getInputStream();
                // The whole body is read into one byte array because the VTD parser indexes a
                // complete in-memory document.
                result = IOUtils.toByteArray(inputStream);

            } catch (Exception ignore) {
            } finally {
                // Runs on both success and failure, and closes whichever connection is current,
                // including one opened for a redirect.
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

            // Do nothing when result is null
            if (result == null) {
                // Adds no layers, but onPostExecute still sets loadedData and reports completion.
                return null;
            }

            // Create a map with zoom levels to be used for the Epsg4326 tileset
            // Note that Epsg3857 uses velXX for zoom level
            final HashMap<String, Integer> zoomLevels = new HashMap<>(6);
            zoomLevels.put("16km", 2);
            zoomLevels.put("2km", 5);
            zoomLevels.put("1km", 6);
            zoomLevels.put("500m", 7);
            zoomLevels.put("250m", 8);
            zoomLevels.put("31.25m", 11);

            // Read once before the loop; if the fragment has been collected, the document is still
            // walked but no layer is stored.
            final NASAParserFragment fragment = fragmentReference.get();
            try {
                VTDGen vg = new VTDGen();
                vg.setDoc(result);
                vg.parse(true);
                VTDNav vn = vg.getNav();

                // Move to the root level element
                vn.toElement(VTDNav.ROOT);
                vn.toElement(VTDNav.FC, "Contents");
                // The loop assumes the cursor is on the first Layer under Contents. Each iteration
                // climbs back to that Layer before NS moves on to the next sibling.
                vn.toElement(VTDNav.FC, "Layer");

                // Walk through each Layer under Contents
                do {
                    String title = "";
                    String tileMatrixSet = "";
                    // A Layer whose tile matrix set is not recognised below keeps this default
                    // together with 256-pixel tiles and max zoom 1.
                    String crs = "EPSG:3857";
                    String url = "";
                    String metadataLocation = "";
                    String timePeriod = "";
                    boolean isTemporal = false;
                    boolean hasTileMatrixSet = false;
                    boolean hasResourceUrl = false;

                    if (vn.toElement(VTDNav.FC, "ows:Title")) {
                        int i = vn.getText();
                        if (i != -1)
                            title = vn.toNormalizedString(i);
                        vn.toElement(VTDNav.P);
                    }

                    if (vn.toElement(VTDNav.FC, "ows:Metadata")) {
                        // The metadata location comes from the element's xlink:href attribute, not
                        // from its text.
                        int i = vn.getAttrVal("xlink:href");
                        if (i != -1)
                            metadataLocation = vn.toNormalizedString(i);
                        vn.toElement(VTDNav.P);
                    }

                    // A Layer counts as temporal only when its Dimension has a Value element with
                    // text.
                    if (vn.toElement(VTDNav.FC, "Dimension")) {
                        if (vn.toElement(VTDNav.FC, "Value")) {
                            int i = vn.getText();
                            if (i != -1) {
                                timePeriod = vn.toNormalizedString(i);
                                isTemporal = true;
                            }
                            vn.toElement(VTDNav.P);
                        }
                        vn.toElement(VTDNav.P);
                    }

                    if (vn.toElement(VTDNav.FC, "TileMatrixSetLink")) {
                        if (vn.toElement(VTDNav.FC, "TileMatrixSet")) {
                            int i = vn.getText();
                            if (i != -1) {
                                tileMatrixSet = vn.toNormalizedString(i);
                                hasTileMatrixSet = true;
                            }
                            vn.toElement(VTDNav.P);
                        }
                        vn.toElement(VTDNav.P);
                    }

                    if (vn.toElement(VTDNav.FC, "ResourceURL")) {
                        // The tile URL pattern comes from the template attribute, taken from the
                        // first ResourceURL child only.
                        int i = vn.getAttrVal("template");
                        if (i != -1) {
                            url = vn.toNormalizedString(i);
                            hasResourceUrl = true;
                        }
                        vn.toElement(VTDNav.P);
                    }

                    String timeBegin = "";
                    String timeEnd = "";
                    char intervalType = ' ';
                    // A period "A/B/P1D" gives timeBegin "A", timeEnd "B" and intervalType 'D',
                    // its last character. With one slash, timeEnd stays empty and intervalType
                    // stays a space; a leading slash leaves all three unset.
                    if (isTemporal && timePeriod.length() > 0) {
                        // Find the first slash
                        int slashIndex = timePeriod.indexOf("/");
                        if (slashIndex > 0) {
                            timeBegin = timePeriod.substring(0, slashIndex);
                            int slashIndex2 = timePeriod.indexOf("/", slashIndex + 1);
                            if (slashIndex2 > 0) {
                                timeEnd = timePeriod.substring(slashIndex + 1, slashIndex2);
                                intervalType = timePeriod.charAt(timePeriod.length() - 1);
                            }
                        }
                    }

                    int maxZoomLevel = 1;
                    int tileSize = 256;
                    if (hasTileMatrixSet) {
                        // For a set like "GoogleMapsCompatible_Level9", indexOf finds the "vel"
                        // inside "Level" and the digits after it give max zoom 9. If the rest is
                        // not a number, max zoom stays 1.
                        if (tileMatrixSet.contains("Google")) {
                            crs = "EPSG:3857";
                            int zoomLevelIndex = tileMatrixSet.indexOf("vel");
                            if (zoomLevelIndex > 0) {
                                try {
                                    maxZoomLevel = Integer.parseInt(tileMatrixSet.substring(zoomLevelIndex + 3));
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            // An unknown name leaves the defaults in place; a known one switches
                            // to EPSG:4326 with 512-pixel tiles.
                            Integer tiledMapLevel = zoomLevels.get(tileMatrixSet);
                            if (tiledMapLevel != null) {
                                maxZoomLevel = tiledMapLevel;
                                crs = "EPSG:4326";
                                tileSize = 512;
                            }
                        }
                    }

                    // Clean up templates
                    String fileExtension = "";
                    if (hasResourceUrl) {
                        // Turn the template placeholders into {z}/{y}/{x} and split off the file extension
                        url = url.replace("{Time}/", "");
                        url = url.replace("{TileMatrixSet}", tileMatrixSet);
                        url = url.replace("{TileMatrix}", "{z}");
                        url = url.replace("{TileRow}", "{y}");
                        url = url.replace("{TileCol}", "{x}");

                        int j = url.indexOf("{x}.");
                        // When the template has no "{x}.", the URL is kept whole and the extension
                        // stays empty.
                        if (j > 0) {
                            fileExtension = url.substring(j + 4);
                            url = url.substring(0, j + 3);
                        }
                    }

                    if (fragment != null) {
                        // Every layer gets min zoom 1 and the fixed credit text, along with
                        // whatever time fields the period produced.
                        LayerData tempLayer = new LayerData(
                                title,
                                url, fileExtension, 1, maxZoomLevel, tileSize, crs,
                                "", "Images from NASA LANCE",
                                timeBegin, timeEnd, intervalType, metadataLocation, isTemporal, isAnimated);

                        // An animated list keeps only layers whose period yielded a begin, an end
                        // and an interval; a static list keeps every Layer, even one with an empty
                        // title or URL.
                        if (isAnimated) {
                            // For animations we only care about including the file in the layer list
                            // when there are temporal data
                            if (isTemporal && !timeBegin.isEmpty() && !timeEnd.isEmpty() && intervalType != ' ') {
                                fragment.layerList.add(tempLayer);
                            }
                        } else {
                            // For non-animated layers we don't care whether the layer is static or temporal
                            fragment.layerList.add(tempLayer);
                        }
                    }
                } while (vn.toElement(VTDNav.NS, "Layer"));

            } catch (Exception ignored) {
            }

            // A parse error stops the walk but keeps the layers already added to layerList.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            NASAParserFragment fragment = fragmentReference.get();
            // If the host detached or the fragment was removed, loadedData stays false and no
            // callback is made, though the parsed layers remain in layerList.
            if (fragment != null && fragment.mCallback != null && fragment.isAdded()) {
                fragment.loadedData = true;
                // onPostExecute runs on the UI thread after doInBackground returns, so the host
                // can read layerList here without racing the background writes.
                fragment.mCallback.onTaskCompleted();
            }
        }
    }
}
