package tordetor.com.earthplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static tordetor.com.earthplus.TestSupport.tilesOf;

import com.mousebird.maply.QuadImageTileLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * WMSTTileSource as the globe uses it for a base map (Coastlines, chosen in the layer list): tiles fetched
 * from the layer's URL template, kept in the Realm cache when they are images.
 * Native graphics, so that bytes which are not an image do not decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLayerTest
{
    // The Coastlines template .../GoogleMapsCompatible_Level9/{z}/{y}/{x} with ext "png", at its minimum zoom 1.
    private static final String TILES = "gibs.earthdata.nasa.gov/wmts/epsg3857/best/OSM_Land_Water_Map/default/GoogleMapsCompatible_Level9/1/";
    // Three tiles are images; 1/1.png is an HTML error page.
    private static final String[] IMAGES = { "0/0.png", "0/1.png", "1/0.png" };
    private static final String NOT_IMAGE = "1/1.png";

    @Before
    public void resetModel()
    {
        TestSupport.resetModel();
    }

    @Test
    public void tilesComeFromTheTemplateAndImagesAreCached() throws Exception
    {
        MainActivity activity = TestSupport.startMain().get();
        int[] before = counts();
        // Index 1 in the model is row 1 of the layer list, which is clicked below.
        LayerItem coastlines = LayerModel.getInstance().mLayerList.get(1);

        TestSupport.clickRow(TestSupport.layerList(activity), 1);
        // The page that is not an image never becomes a tile, so only its request count shows that
        // it was fetched.
        TestSupport.waitFor(() -> tilesOf(activity, coastlines.globeLayer).size() == 3 && counts()[3] == before[3] + 1);
        int[] first = counts();
        for (int i = 0; i < 4; i++)
        {
            // Order from counts(): 0 to 2 are IMAGES, 3 is NOT_IMAGE.
            assertEquals("first load asks once for " + TILES + (i < 3 ? IMAGES[i] : NOT_IMAGE), before[i] + 1, first[i]);
        }

        // Blue Marble, then Coastlines again: a new tile source for the same layer.
        QuadImageTileLayer firstLayer = coastlines.globeLayer;
        TestSupport.clickRow(TestSupport.layerList(activity), 0);
        TestSupport.clickRow(TestSupport.layerList(activity), 1);
        // Done when the three images are back and the fourth tile was asked for again or came from the cache
        TestSupport.waitFor(() -> coastlines.globeLayer != null && tilesOf(activity, coastlines.globeLayer).size() >= 3
                && (counts()[3] == first[3] + 1 || tilesOf(activity, coastlines.globeLayer).size() == 4));
        // A new layer object means the tile source was built again, so unchanged image counts come
        // from the cache.
        assertNotSame(firstLayer, coastlines.globeLayer);
        int[] second = counts();
        for (int i = 0; i < 3; i++)
        {
            assertEquals("cached image tile not asked for again: " + IMAGES[i], first[i], second[i]);
        }
        // It was not cached, so it is fetched a second time.
        assertEquals("the page that is not an image was not cached", first[3] + 1, second[3]);
    }

    private static int[] counts()
    {
        return new int[] { TestSupport.requests(TILES + IMAGES[0]), TestSupport.requests(TILES + IMAGES[1]),
                TestSupport.requests(TILES + IMAGES[2]), TestSupport.requests(TILES + NOT_IMAGE) };
    }
}
