/*
 * Supplies map tiles for one layer, first from a local Realm cache and otherwise by downloading
 * them over HTTP. The constructor reads the layer's title, URL template, extension and optional
 * date, and takes the shared HTTP client from the application. For each request, startFetchForTile
 * builds a cache key and answers from the cache when stored bytes exist. Otherwise it fills the
 * URL template, fetches asynchronously and caches responses that decode. Every result, including a
 * null tile on failure, goes back through a task queued on the layer's own thread.
 */
package tordetor.com.earthplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mousebird.maply.LayerThread;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyImageTile;
import com.mousebird.maply.MaplyTileID;
import com.mousebird.maply.QuadImageTileLayerInterface;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.RemoteTileSource;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WMSTTileSource extends RemoteTileSource {
    private final String layerName;
    private final String baseURL;
    private final String ext;
    /**
     * Holds the layer item's date as "yyyy-MM-dd" text, or stays null when the item has no date,
     * in which case no date suffix is added to keys.
     */
    private String layerDate;

    private OkHttpClient okhttpClient;
    /**
     * Shared by the cache lookup and by each response callback, which opens its own instance from
     * it.
     */
    private RealmConfiguration baseConfig;
    private final boolean keepTiles;
    /**
     * Time values for animated layers, filled by callers. When it is non-empty, every key and URL
     * carries one of its entries, chosen by the frame number.
     */
    public final ArrayList<String> tileTimes = new ArrayList<>();

    public WMSTTileSource(MaplyBaseController control, RemoteTileInfo info,
                          MainActivity activity, LayerItem layerItem) {
        super(control, info);

        // Building a configuration throws IllegalStateException before Realm is initialised, so
        // the catch initialises it with the application context and builds the same configuration
        // again. A schema change deletes the stored cache instead of migrating it.
        try {
            baseConfig = new RealmConfiguration.Builder()
                    .name("baserealm.realm")
                    .schemaVersion(2)
                    .deleteRealmIfMigrationNeeded()
                    .build();
        } catch (IllegalStateException oops) {
            // Realm has not been initialised yet
            Realm.init(activity.getApplicationContext());
            baseConfig = new RealmConfiguration.Builder()
                    .name("baserealm.realm")
                    .schemaVersion(2)
                    .deleteRealmIfMigrationNeeded()
                    .build();
        }

        LayerData layerData = layerItem.layerData;
        layerName = layerData.title;
        // Only layers of type "base" keep tiles; each fetch below narrows this further by its own
        // zoom level.
        keepTiles = layerData.layerType.equals("base");
        baseURL = layerData.url;
        ext = "." + layerData.ext;

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = layerItem.layerDate;
        if (date != null) {
            layerDate = sdf.format(date);
        }

        // Without an application instance the constructor returns early and assigns no HTTP
        // client.
        EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();
        if (earthPlusApp == null) {
            return;
        }
        okhttpClient = earthPlusApp.getOkhttpClient();
    }

    @Override
    public void startFetchForTile(final QuadImageTileLayerInterface layer, final MaplyTileID tileID, final int frame) {
        String tileName;
        String tileTime;
        String imagePath;
        // Untimed keys look like "title_3_4_5". Layers not kept as base tiles append the date when
        // one is set, so each date is cached under its own key.
        if (tileTimes.isEmpty()) {
            tileTime = "";
            tileName = !keepTiles && layerDate != null ? layerName + "_" + tileID.level +
                    "_" + tileID.x + "_" + tileID.y + "_" + layerDate : layerName + "_" + tileID.level +
                    "_" + tileID.x + "_" + tileID.y;
            imagePath = baseURL;
        } else {
            // A frame of -1 or lower picks the last time entry; any other frame must be a valid
            // index into tileTimes.
            tileTime = frame > -1 ? tileTimes.get(frame) : tileTimes.get(tileTimes.size() - 1);
            tileName = layerName + "_" + tileID.level +
                    "_" + tileID.x + "_" + tileID.y + "_" + tileTime;
            imagePath = baseURL;
        }
        final String tileKey = tileName;
        // Looks the key up on the calling thread. This instance is closed at the end of the
        // method, and the download callback opens its own.
        final Realm realm = Realm.getInstance(baseConfig);
        TileObject tileObject = realm.where(TileObject.class).equalTo("tileName", tileKey).findFirst();
        // A stored entry with bytes is decoded and delivered without any network request.
        if (tileObject != null && tileObject.realmGet$rawImage() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeByteArray(tileObject.realmGet$rawImage(), 0,
                    tileObject.realmGet$rawImage().length, options);
            LayerThread layerThread = layer.getLayerThread();
            // loadedTile is always called through the layer thread's task queue, here and in both
            // download callbacks.
            Runnable runnable = () -> {
                MaplyImageTile imageTile = new MaplyImageTile(bitmap);
                layer.loadedTile(tileID, frame, imageTile);
            };
            layerThread.addTask(runnable, true);
        } else {
            // TMS-style flipped y coordinate
            int flippedY = (1 << tileID.level) - tileID.y - 1;
            // The template's {x}, {y} and {z} become x, the flipped y and the level. For example,
            // at level 2 there are 4 rows, so y=1 becomes 4-1-1=2.
            String baseString = imagePath.replace("{x}", tileID.x + "");
            baseString = baseString.replace("{y}", flippedY + "");
            baseString = baseString.replace("{z}", tileID.level + "");
            baseString = baseString + ext;
            if (frame > -1) {
                // Insert the frame time after the "default" path segment
                int dateIndex = baseString.indexOf("default");
                // Requires dateIndex > 0, so a URL without "default", or one that starts with it,
                // is left unchanged.
                if (dateIndex > 0) {
                    // Keeps "default", drops the one character after it and puts the time between
                    // slashes. For example, ".../default/3/4/2.png" with time "t1" becomes
                    // ".../default/t1/3/4/2.png".
                    String baseTime = baseString.substring(0, dateIndex + 7);
                    String endTime = baseString.substring(dateIndex + 8);
                    baseString = baseTime + "/" + tileTime + "/" + endTime;
                }
            }
            // Tiles above level 8 are not kept; the layer's own flag stays as it is for later tiles.
            final boolean keepTile = keepTiles && tileID.level < 9;
            // Building and enqueueing the request are serialised on this source object. The call
            // itself runs asynchronously, and its callbacks run on the HTTP client's threads.
            synchronized(this) {
                Request request = new Request.Builder()
                        .url(baseString)
                        .build();
                okhttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure answers the requested tile and frame with a null tile.
                        LayerThread layerThread = layer.getLayerThread();
                        Runnable runnable = () -> layer.loadedTile(tileID, frame, null);
                        layerThread.addTask(runnable, true);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Try-with-resources closes this callback's own Realm instance on every
                        // path.
                        try (Realm realm = Realm.getInstance(baseConfig)) {
                            ResponseBody body = response.body();
                            byte[] bytes = body.bytes();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScaled = false;
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            // Only bytes that decode to a bitmap are cached. The write runs in an
                            // asynchronous transaction, and copyToRealmOrUpdate replaces any entry
                            // already stored under the same primary key.
                            if (bitmap != null) {
                                TileObject tileObject = new TileObject();
                                tileObject.realmSet$tileName(tileKey);
                                tileObject.realmSet$rawImage(bytes);
                                tileObject.realmSet$tileDate(null);
                                // Entries that are not kept get the tag "C"; kept ones carry a
                                // null layer name.
                                tileObject.realmSet$layerName(!keepTile ? "C" : null);
                                realm.executeTransactionAsync(r -> r.copyToRealmOrUpdate(tileObject));
                            }
                            LayerThread layerThread = layer.getLayerThread();
                            Runnable runnable = () -> {
                                if (bitmap != null) {
                                    MaplyImageTile imageTile = new MaplyImageTile(bitmap);
                                    layer.loadedTile(tileID, frame, imageTile);
                                } else {
                                    layer.loadedTile(tileID, frame, null);
                                }
                            };
                            layerThread.addTask(runnable, true);
                        } catch (Exception e) {
                            LayerThread layerThread = layer.getLayerThread();
                            Runnable runnable = () -> layer.loadedTile(tileID, frame, null);
                            layerThread.addTask(runnable, true);
                        }
                    }
                });
            }
        }
        // Closes the instance opened for the cache lookup; the queued tasks and callbacks do not
        // use it.
        realm.close();
    }

}
