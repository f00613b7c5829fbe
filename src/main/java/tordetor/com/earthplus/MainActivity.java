package tordetor.com.earthplus;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;

/**
 * Launcher: hosts the globe and the layer list, listens to LayerModel and owns the options menu.
 */
public class MainActivity extends FragmentActivity implements LayerModel.OnLayerSelectionListener,
        MainLayerListFragment.OnLayerSelectionListener
{
    /**
     * Request codes are told apart in onActivityResult and the permission request, so each must be
     * distinct.
     */
    private static final int PICK_IMAGE = 1;
    private static final int MARKER_DIALOG = 2;
    private static final int LOCATION_PERMISSION = 3;

    /**
     * Set by the list screens just before they return here while a layer loads, cleared by the
     * parsers once it has loaded; onResume shows the loading view while it is set.
     */
    public static boolean showProgressDialog = false;

    public WebView loading;
    public boolean legendIsVisible = false;

    private GlobeFragment globeFragment;
    private GoogleMobileAdsConsentManager consentManager;
    /**
     * True from onPause to onResume; layersChanged reads it to put off the globe redraw.
     */
    private boolean paused = false;
    private boolean layersAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loading = findViewById(R.id.loading);
        globeFragment = (GlobeFragment) getSupportFragmentManager().findFragmentById(R.id.globefragment);
        // LayerModel is a singleton, so each new MainActivity replaces the previous listener.
        LayerModel.getInstance().setListener(this);

        // Read by EarthPlusApp to decide when interstitials start.
        SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        // Counts every onCreate, so a recreation such as a rotation also adds one; a first launch
        // stores 1.
        prefs.edit().putInt("TIMESOPENED", prefs.getInt("TIMESOPENED", 0) + 1).apply();

        consentManager = new GoogleMobileAdsConsentManager(this);
        // The menu is rebuilt after consent so the privacy item follows isPrivacyOptionsRequired;
        // the error itself is not used.
        consentManager.gatherConsent(error -> invalidateOptionsMenu());

        // GlobeFragment only checks this permission when it starts the globe.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        // The loading view is hidden elsewhere, by the parsers or showWarning, not in this method.
        if (showProgressDialog)
        {
            loading.setVisibility(View.VISIBLE);
            loading.loadUrl("file:///android_asset/loading.html");
        }
        // Layers added while another screen was in front are drawn once, here.
        if (layersAdded)
        {
            layersAdded = false;
            globeFragment.changeLayers();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        // Only when leaving for good, since saving switches the custom layers off in memory.
        if (isFinishing())
        {
            LayerModel.getInstance().saveLayersAndMarkers(this);
        }
    }

    @Override
    public void layersChanged(MarkerItem marker)
    {
        if (marker != null)
        {
            // A non-null marker is handled as a selection of that placemark, never as a deletion.
            onLayerSelection(false, marker);
            return;
        }
        // LayerModel.addLayer calls back several times for one addition, so the globe is not
        // redrawn here but once in onResume.
        if (paused)
        {
            layersAdded = true;
        }
        // The list is refreshed even while paused; only the globe redraw waits.
        refreshLayerList();
    }

    @Override
    public void onLayerSelection(boolean deleteMode, MarkerItem marker)
    {
        if (marker == null)
        {
            // Also removes a layer marked for deletion.
            globeFragment.changeLayers();
        }
        else if (deleteMode)
        {
            LayerModel.getInstance().removeMarker(marker);
            globeFragment.removeMarker(marker);
        }
        else if (marker.isEnabled)
        {
            Intent intent = new Intent(this, MarkerDialog.class);
            intent.putExtra("NAME", marker.displayName);
            intent.putExtra("SCALE", marker.scaleValue);
            startActivityForResult(intent, MARKER_DIALOG);
        }
        else
        {
            globeFragment.removeMarker(marker);
        }
        refreshLayerList();
    }

    private void refreshLayerList()
    {
        // The list may not have its view yet when the globe starts first.
        MainLayerListFragment listFragment = (MainLayerListFragment) getSupportFragmentManager().findFragmentById(R.id.layerlistfragment);
        if (listFragment != null && listFragment.mainLayerListRecyclerViewAdapter != null)
        {
            listFragment.mainLayerListRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // This is checked before the RESULT_OK test below, which returns early for a cancel.
        if (requestCode == MARKER_DIALOG && resultCode == RESULT_CANCELED && data != null)
        {
            // Cancel sends the placemark's name back; it is on no globe, so it is switched off.
            MarkerItem marker = LayerModel.getInstance().getMarker(data.getStringExtra("NAME"));
            if (marker != null) marker.isEnabled = false;
            refreshLayerList();
        }
        // Any other cancel, or a result with no data, ends here.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == MARKER_DIALOG)
        {
            // The next tap on the globe places the placemark at the chosen scale.
            MarkerItem marker = LayerModel.getInstance().getMarker(data.getStringExtra("NAME"));
            if (marker != null)
            {
                // If the SCALE extra is missing, the current scale is kept.
                marker.scaleValue = data.getDoubleExtra("SCALE", marker.scaleValue);
                globeFragment.selectedMarker = marker;
            }
        }
        else if (requestCode == PICK_IMAGE && data.getData() != null)
        {
            Bitmap image = null;
            // The stream is closed after decoding. Any failure leaves image null, and no placemark
            // is added.
            try (InputStream stream = getContentResolver().openInputStream(data.getData()))
            {
                image = BitmapFactory.decodeStream(stream);
            }
            catch (Exception ignored) { }
            if (image != null)
            {
                DocObject doc = new DocObject();
                doc.markerImage = image;
                doc.saveDocument(this);
                // Calls back layersChanged(marker), which opens MarkerDialog for an enabled placemark.
                MarkerItem marker = new MarkerItem(doc.getDocName());
                marker.isEnabled = true;
                LayerModel.getInstance().addMarker(marker);
            }
        }
    }

    public void showWarning()
    {
        loading.setVisibility(View.GONE);
        Toast.makeText(this, R.string.layer_warning, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The legend item is offered while a legend is loaded and shows or hides it.
        LegendView legendView = findViewById(R.id.legendview);
        MenuItem legendItem = menu.findItem(R.id.menu_legend);
        // The menu relies on the layout having a legendview.
        legendItem.setVisible(legendView.shouldShow);
        legendItem.setTitle(legendIsVisible ? R.string.hide_legend : R.string.show_legend);
        menu.findItem(R.id.menu_privacy_options).setVisible(consentManager.isPrivacyOptionsRequired());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_add_layer)
        {
            startActivity(new Intent(this, ServerView.class));
        }
        else if (id == R.id.menu_legend)
        {
            globeFragment.toggleLegend(!legendIsVisible);
            // The menu is rebuilt so the title reads legendIsVisible again.
            invalidateOptionsMenu();
        }
        else if (id == R.id.menu_share)
        {
            globeFragment.shareScreen();
        }
        else if (id == R.id.menu_add_placemark)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE);
        }
        else if (id == R.id.menu_privacy_options)
        {
            consentManager.showPrivacyOptionsForm(this, error -> invalidateOptionsMenu());
        }
        else if (id == R.id.menu_rotate_up) moveGlobe(1, 0);
        else if (id == R.id.menu_rotate_down) moveGlobe(2, 0);
        else if (id == R.id.menu_rotate_west) moveGlobe(3, 0);
        else if (id == R.id.menu_rotate_east) moveGlobe(4, 0);
        // zoomLevel is the camera height: 7 lowers it (closer), 6 raises it (farther).
        else if (id == R.id.menu_zoom_in) moveGlobe(0, 7);
        else if (id == R.id.menu_zoom_out) moveGlobe(0, 6);
        else return super.onOptionsItemSelected(item);
        // true marks the item as handled; unknown ids go to super instead.
        return true;
    }

    private void moveGlobe(int direction, int zoom)
    {
        // Rotating and zooming start from the cached position, so it is first resynced with the
        // globe, which the user may have dragged (any direction other than 1-4 does that).
        globeFragment.rotateGlobe(0);
        // A call either rotates or zooms, never both; direction 0 means zoom.
        if (direction > 0)
        {
            globeFragment.rotateGlobe(direction);
        }
        else
        {
            globeFragment.zoomGlobe(zoom);
        }
    }
}
