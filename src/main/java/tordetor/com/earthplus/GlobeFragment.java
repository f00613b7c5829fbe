/*
 * Puts a Maply globe on screen and keeps it in step with the activity's LayerModel.
 * controlHasStarted sets up the layers, picks a start position and records the view size.
 * changeLayers then removes every drawn object and tile layer and redraws each enabled layer
 * through layerDetail, which either starts a background parser or builds a tiled image layer
 * before setDateAndLabels updates the shared legend, attribution and date button. Selections and
 * taps open dialogs, toasts, browser intents or markers. Date-button clicks come back through
 * onClick, a date picker or AnimationDateDialog, then updateLayerDate or onActivityResult. The
 * radian latitude, longitude and zoomLevel fields feed the rotate, zoom and position calls.
 */
package tordetor.com.earthplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mousebird.maply.AttrDictionary;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.GlobeMapFragment;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.Point3d;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.ScreenLabel;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.SelectedObject;
import com.mousebird.maply.SphericalMercatorCoordSystem;
import com.mousebird.maply.VectorObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.parceler.Parcels;

/**
 * Implements OnClickListener because setDateAndLabels registers this fragment as the date button's
 * listener, so onClick receives those presses.
 */
public class GlobeFragment extends GlobeMapFragment implements View.OnClickListener {

    /**
     * Base animation time in seconds for rotateGlobe. At zoomLevel 1.0, a latitude sweep of
     * HALF_PI or a longitude sweep of PI lasts this long, and the result is divided by zoomLevel.
     */
    private static final double  HALF_GLOBE_TIME   = 3.0;

    /**
     * Each value serves as the date button's tag in onClick and as the request code checked in
     * onActivityResult, so the two values must stay distinct.
     */
    private static final int DATE_RANGE = 101;
    private static final int STATIC_DATE = 100;
    /**
     * Radian approximations of pi/2 and 3pi/4, used as latitude bounds and longitude targets in
     * rotateGlobe.
     */
    private static final double HALF_PI = 1.5708;
    private static final double THREE_QUARTERS_PI = 2.3562;
    /**
     * Starting zoom set in controlHasStarted and the upper zoom limit applied in changeLayers;
     * zoomGlobe stops adding once it reaches this value.
     */
    private static final double MAX_ZOOM = 1.5;

    /**
     * Stored position in radians. It is written only in controlHasStarted, rotateGlobe's default
     * branch and setPosition, so other globe movement leaves it unchanged until one of those runs.
     */
    private double latitude;
    private double longitude;
    /**
     * Set to MAX_ZOOM in controlHasStarted and stepped by zoomGlobe. rotateGlobe divides durations
     * by it, and setPosition acts only while it exceeds 0.1.
     */
    private double zoomLevel = 0.0;
    /**
     * Globe view size in pixels, captured on the first layout pass. addOverlay uses it to scale
     * fractional KML sizes and to cap the legend width; it is zero until that layout happens.
     */
    private int globeViewWidth;
    private int globeViewHeight;
    /**
     * Legend height as last measured by toggleLegend when hiding it.
     */
    private float adjustedHeight;
    /**
     * A marker waiting to be placed. The next userDidTap drops it at the tapped point and then
     * clears this field.
     */
    public MarkerItem selectedMarker;

    /**
     * Reset to false by changeLayers on every redraw.
     */
    public boolean layerHasDate;


    /**
     * Makes the base fragment build a globe rather than a flat map.
     */
    @Override
    protected MapDisplayType chooseDisplayType() {
        return MapDisplayType.Globe;
    }


    //Called before the globe gets turned on to let you still modify the viewcStart with things like initial location and tilt
    @Override
    protected void controlHasStarted()
    {
        // Without a controller nothing can be drawn, so setup stops before delegates or layers are
        // touched.
        if(globeControl == null) return;
        // Registering as gesture delegate routes selections and taps to userDidSelect and
        // userDidTap.
        globeControl.gestureDelegate = this;
        //get a handle on our main activity
        MainActivity activity = (MainActivity) getActivity();
        // The layer model and view lookups below all need the activity, so setup stops when the
        // fragment is detached.
        if(activity == null) return;
        //tell the layer manager to initialize its layers
        LayerModel.getInstance().initLayers(activity);
        //add the enabled layers to the globe
        changeLayers();
        //notify the activity that the layers changed
        activity.layersChanged(null);


        // If we have permissions, animate to last known location
        int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only coarse location permission is checked. Without it, or without a last known network
        // fix, the fixed fallback position below is used.
        if (hasPermission == PackageManager.PERMISSION_GRANTED){
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null) {
                Location bestLocation;
                //get last position from location manager rather than waiting for an update, which might not come
                bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (bestLocation != null)
                {
                    // Dividing degrees by 57.296 (degrees per radian) gives the radians the
                    // controller expects; for example, 45 degrees becomes about 0.785.
                    latitude = bestLocation.getLatitude() / 57.296;
                    longitude = bestLocation.getLongitude() / 57.296;
                }
                else
                {
                    // Fixed fallback coordinates in radians. The same pair is repeated in all
                    // three no-fix branches, so a change must be made in each one.
                    latitude = 0.4527;
                    longitude = -1.4261;
                }
            }
            else {
                latitude = 0.4527;
                longitude = -1.4261;
            }
        }
        else{
            latitude = 0.4527;
            longitude = -1.4261;
        }

        // Animate to the initial location
        zoomLevel = MAX_ZOOM ;
        // The controller takes longitude before latitude; the move animates over 1.0 second.
        globeControl.animatePositionGeo(longitude, latitude, zoomLevel, 1.0);

        // This one-shot listener removes itself after the first layout, so only the first measured
        // size is kept and later resizes are not recorded.
        final View view = activity.findViewById(R.id.globeview);
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        globeViewWidth = view.getWidth();
                        globeViewHeight = view.getHeight();
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }


    @Override
    public void userDidSelect(GlobeController globeControl, SelectedObject selectedObjects[], Point2d loc, Point2d touchLoc)
    {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;
        // Only the first selected object is examined; any other hits in the array are ignored.
        SelectedObject selectedObject = selectedObjects[0];
        if(selectedObject == null)
        {
            return;
        }
        // The client keeps link navigation inside the dialog's web view instead of handing it to a
        // browser, and shows load errors as a toast.
        WebViewClient viewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(mainActivity, description, Toast.LENGTH_SHORT).show();
            }
        };

        // A new web view and dialog builder are made for each selection and shared by the branches
        // below; a dialog appears only where a branch calls show.
        WebContentView infoWebView = new WebContentView(mainActivity);
        infoWebView.setWebViewClient(viewClient);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mainActivity);
        dlgBuilder.setPositiveButton(R.string.close, (dialog, which) -> {
            dialog.dismiss();
        });

        // A marker's userObject is cast to VectorAttributes, so markers added elsewhere must carry
        // that type or null.
        if (selectedObject.selObj instanceof ScreenMarker) {
            ScreenMarker marker = (ScreenMarker) selectedObject.selObj;
            VectorAttributes vecAttrs = (VectorAttributes) marker.userObject;
            if (vecAttrs != null) {
                // Types without their own case take the default path. Types 4, 16 and 22 are
                // handled separately.
                switch (vecAttrs.type) {
                    default:
                    {
                        String title = vecAttrs.objectTitle;
                        String body = vecAttrs.description;
                        // Content comes from the description HTML first, then the properties
                        // table, then the URL. With none of these, the dialog still opens with
                        // only the title.
                        if (body == null) {
                            if (vecAttrs.properties != null)
                                infoWebView.loadProperties(vecAttrs.properties);
                            else if (vecAttrs.url != null) {
                                WebSettings settings = infoWebView.getSettings();
                                settings.setSupportZoom(true);
                                settings.setBuiltInZoomControls(true);
                                settings.setDisplayZoomControls(false);
                                infoWebView.loadUrl(vecAttrs.url);
                            }
                        } else {
                            //get rid of header html
                            int startPt = body.indexOf("<table ");
                            // Trimming happens only when "<table " occurs after position 0. For
                            // example, "<html><head>…</head><table …" is cut to begin at "<table
                            // ", while a body starting with the table is kept whole.
                            if (startPt > 0) {
                                body = body.substring(startPt);
                            }

                            infoWebView.loadHTMLString(body);
                        }
                        dlgBuilder.setTitle(title);
                        break;
                    }
                    // Type 4 opens its URL in an outside app rather than in the web view. A URL
                    // containing "download" ends the handler with no dialog.
                    case 4:
                        String url = vecAttrs.url;
                        if (url.contains("download"))
                            return;
                        Uri webpage = Uri.parse(vecAttrs.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        PackageManager pm = mainActivity.getPackageManager();
                        // resolveActivity guards startActivity, which would otherwise throw when
                        // no installed app handles the URL.
                        if( pm != null && intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                        }
                        break;
                    case 16:
                    {
                        //use a toast to show the single line info
                        Date d = new Date(vecAttrs.time);
                        DateFormat formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                        String finalDateText = formattedDate.format(d);
                        // The time is taken as epoch milliseconds and formatted in the device
                        // locale. Locale.US fixes only the surrounding format string, and the
                        // subtitle is shown as the magnitude value.
                        Toast toast = Toast.makeText(mainActivity, String.format(Locale.US, "%s\n%s: %s", finalDateText, getString(R.string.magnitude), vecAttrs.objectSubTitle), Toast.LENGTH_SHORT);
                        // The toast's gravity offsets are the touch point's pixel coordinates, so
                        // it appears near where the user tapped.
                        toast.setGravity(Gravity.TOP|Gravity.START, (int)touchLoc.getX(), (int)touchLoc.getY());
                        toast.show();
                        // Nulling the view stops the dialog below from showing, since this type is
                        // shown only as a toast.
                        infoWebView = null;
                        break;
                    }
                    case 22:
                    {
                        // Type 22 fills the web view from its map properties; when they are null,
                        // the dialog opens empty.
                        if (vecAttrs.mapProperties != null)
                            infoWebView.loadMapProperties(vecAttrs.mapProperties);
                        break;
                    }
                }
                // infoWebView is null only after the type 16 branch, so every other type reaches
                // the dialog.
                if (infoWebView != null) {
                    dlgBuilder.setView(infoWebView);
                    dlgBuilder.show();
                }
            }
        } else if (selectedObject.selObj instanceof VectorObject) {
            VectorObject vecObj = (VectorObject) selectedObject.selObj;
            AttrDictionary vecAttrs = vecObj.getAttributes();
            // A vector without a url, such as a KML line or polygon, opens nothing.
            if (vecAttrs == null || vecAttrs.getString("url") == null) return;
                // The attribute dictionary's "url" string is opened with the same
                // resolve-then-start pattern used for type 4 markers.
                Uri webpage = Uri.parse(vecAttrs.getString("url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                PackageManager pm = mainActivity.getPackageManager();
            if( pm != null && intent.resolveActivity(pm) != null) {
                startActivity(intent);
            }
        } else if (selectedObject.selObj instanceof ScreenLabel) {
            // Labels open a dialog only when their VectorAttributes carry a non-empty description.
            ScreenLabel label = (ScreenLabel) selectedObject.selObj;

            VectorAttributes vecAttrs = (VectorAttributes) label.userObject;
            if (vecAttrs == null || vecAttrs.description == null || vecAttrs.description.isEmpty()) {
                return;
            }
            int backgroundColor = vecAttrs.bgColor;
            String textColor = vecAttrs.textColor;
            String body = vecAttrs.description;
            String updatedHTML;
            String searchPattern = "<head>";
            // When "<head>" occurs after position 0, everything up to and including it is swapped
            // for a head with a viewport and styling, and "<body>" is inserted after "</head>".
            // For example, "<html><head><title>x</title></head>…" loses its "<html><head>" prefix.
            // String.replace swaps every occurrence of that prefix text, not just the first.
            int startPt = body.indexOf(searchPattern);
            if (startPt > 0) {
                if(textColor != null)
                {
                    String tempHtml = "<!DOCTYPE html><html><head>";
                    tempHtml += "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\">";
                    // textColor is placed right after '#', so it is expected as bare hex digits
                    // such as "ff0000".
                    tempHtml += "<style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;color:#";
                    tempHtml += textColor;
                    tempHtml += ";}table{left:10%;font-size:1em;}td{padding:3px;}</style>";
                    updatedHTML = body.replace(body.substring(0, startPt + searchPattern.length()), tempHtml);
                    if (updatedHTML.contains("</head>")) {
                        updatedHTML = updatedHTML.replace("</head>", "</head><body>");
                    }
                }
                else
                {
                    updatedHTML = body.replace(body.substring(0, startPt + searchPattern.length()), "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;}table{left:10%;font-size:1em;}td{padding:3px;}</style>");                    if (updatedHTML.contains("</head>")) {
                        updatedHTML = updatedHTML.replace("</head>", "</head><body>");
                    }
                }

                // The label's background color is applied only in this branch, which handles
                // descriptions with their own head.
                infoWebView.setBackgroundColor(backgroundColor);
            } else {
                // Without a head, every "size=" is removed (so "<font size=3>" becomes "<font 3>")
                // and the text is wrapped in monospace, centered pre styling. Only the colored
                // variant starts with a doctype and html tag.
                updatedHTML = body.replace("size=","");

                if(textColor != null) {
                    updatedHTML = "<!DOCTYPE html><html><head>" +
                            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\">" +
                            "<style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;font-family:\"Courier New\",Courier,monospace;font-weight:bold;font-size:100%;color:#" + textColor + ";}pre{overflow:hidden;text-align:center;white-space:pre-wrap;font-size:1em;line-height:1.25em;}</style>" +
                            updatedHTML + "</body></html>";
                } else{
                    updatedHTML = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style type=\"text/css\">body{top:0;left:0;width:100%;height:100%;font-family:\"Courier New\",Courier,monospace;font-weight:bold;font-size:100%;}pre{overflow:hidden;text-align:center;white-space:pre-wrap;font-size:1em;line-height:1.25em;}</style>" +
                    updatedHTML + "</body></html>";
                }
            }
            // The web view and dialog are reused from the top of the method, so the label's dialog
            // gets the same link-handling client and Close button.
            infoWebView.loadHTMLString(updatedHTML);
            dlgBuilder.setTitle(vecAttrs.objectTitle);
            dlgBuilder.setView(infoWebView);
            dlgBuilder.show();
        }
    }


    /**
     * Places the pending marker at the tapped geographic point and stores the returned objects so
     * removeMarker can take them off later.
     */
    @Override
    public void userDidTap(GlobeController globeControl, Point2d loc, Point2d touchLoc) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if(selectedMarker != null  && mainActivity != null) {
            // The marker image is looked up by the pending marker's display name; when it is
            // missing, no marker is added.
            Bitmap markerBitmap = MarkerItem.getMarkerImage(mainActivity.getApplicationContext(), selectedMarker.displayName);
            if (markerBitmap != null) {
                ScreenMarker marker = new ScreenMarker();
                MarkerInfo markerInfo = new MarkerInfo();
                double scaleValue = selectedMarker.scaleValue;

                marker.loc = loc;
                marker.image = markerBitmap;
                // The on-screen size is the bitmap size times the item's scale; for example, a
                // 64x64 image at scale 0.5 is drawn at 32x32.
                marker.size = new Point2d(markerBitmap.getWidth() * scaleValue, markerBitmap.getHeight() * scaleValue);

                selectedMarker.maplyObjects = globeControl.addScreenMarker(marker, markerInfo, MaplyBaseController.ThreadMode.ThreadAny);
            }
            // Cleared even when no bitmap was found, so a failed lookup cancels placement rather
            // than retrying on the next tap.
            selectedMarker = null;
        }
    }


    @Override
    public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        // The view must be a DateButton whose Integer tag was set by setDateAndLabels; topLayer
        // names the layer the dates apply to.
        int tag = (int) v.getTag();
        DateButton btn = (DateButton) v;
        LayerItem l = btn.topLayer;

        switch (tag) {
            case STATIC_DATE:
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date startDate;
                Date endDate;
                // A missing or unparsable startDate ends the click silently, because parse throws
                // and the catch returns.
                try {
                    startDate = dateFormat.parse(l.layerData.startDate);
                    if (l.layerData.endDate != null) {
                        endDate = dateFormat.parse(l.layerData.endDate);
                    } else
                        endDate = null;
                } catch (Exception e) {
                    return;
                }

                // The picker opens on today's date. The chosen day is passed to updateLayerDate,
                // which rewrites the layer and redraws.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dateDialog = new DatePickerDialog(mainActivity, (view, year, monthOfYear, dayOfMonth) -> {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    updateLayerDate(newDate);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                if (startDate != null)
                    dateDialog.getDatePicker().setMinDate(startDate.getTime());
                if (endDate != null)
                    dateDialog.getDatePicker().setMaxDate(endDate.getTime());
                else
                    dateDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

                // Preselects the layer's current date when it already has one, within the bounds
                // set above.
                if (l.layerDate != null) {
                    calendar.setTimeInMillis(l.layerDate.getTime());
                    dateDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                dateDialog.show();
                break;
            case DATE_RANGE:
                // The layer travels as a Parceler-wrapped copy; AnimationDateDialog returns it
                // with the chosen dates, and onActivityResult handles it under DATE_RANGE.
                Intent dateIntent = new Intent(mainActivity, AnimationDateDialog.class);
                Bundle b = new Bundle();
                b.putParcelable("LAYERITEM", Parcels.wrap(l));
                dateIntent.putExtras(b);
                startActivityForResult(dateIntent, DATE_RANGE);
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //get a handle on our main activity
        final MainActivity activity = (MainActivity) getActivity();
        // A result with no intent, including a cancel that carries no extras, is ignored along
        // with detached or destroyed states.
        if(intent == null || activity == null || activity.isDestroyed() || globeControl == null) return;
        Handler handler;
        ArrayList<String> dateSelections;
        Parcelable parcelable;

        switch(requestCode) {
            case STATIC_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Expects a Calendar serialized under "DATE" and applies it the same way as
                    // the date picker does.
                    Calendar selectedDate = (Calendar) intent.getSerializableExtra("DATE");
                    updateLayerDate(selectedDate);
                }
                break;
            case DATE_RANGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (activity != null && activity.loading != null) {
                        // Shows the bundled loading page while the animated tile layer is being
                        // built.
                        activity.loading.setVisibility(View.VISIBLE);
                        activity.loading.loadUrl("file:///android_asset/loading.html");
                    }
                    Bundle data = intent.getExtras();
                    if (data != null) {
                        parcelable = data.getParcelable("LAYERITEM");
                        dateSelections = data.getStringArrayList("DATES");
                        if (parcelable != null && dateSelections != null) {
                            LayerItem chosen = Parcels.unwrap(parcelable);
                            // The dialog returns a copy; work on the model's layer of that name
                            LayerItem layer = chosen;
                            // The returned item is a copy, so the model entry with the same
                            // displayName is updated instead. If no name matches, the copy itself
                            // is used and the model is left unchanged.
                            for (LayerItem item : LayerModel.getInstance().mLayerList) {
                                if (item.displayName.equals(chosen.displayName)) {
                                    layer = item;
                                    break;
                                }
                            }
                            layer.currentStartDateSetting = chosen.currentStartDateSetting;
                            layer.currentEndDateSetting = chosen.currentEndDateSetting;
                            LayerData layerData = layer.layerData;
                            int numberLayers = dateSelections.size();
                            RemoteTileInfo layerInfo = new RemoteTileInfo(layerData.url, layerData.ext, layerData.minZoom, layerData.maxZoom);
                            // A fresh layer keeps the loading page for 5000 ms; replacing an
                            // existing layer waits only 2000 ms after removing the old one.
                            int dismissWait = 5000;
                            if (layer.globeLayer != null) {
                                globeControl.removeLayer(layer.globeLayer);
                                dismissWait = 2000;
                            }
                            WMSTTileSource source = new WMSTTileSource(globeControl, layerInfo, activity, layer);
                            // One tile time is added per selected date string, and the image depth
                            // equals the number of dates. For example, 10 dates give a 10-deep
                            // image stack that the layer cycles through with an animation period
                            // of 10.
                            source.tileTimes.addAll(dateSelections);
                            SphericalMercatorCoordSystem sphericalMercatorCoordSystem = new SphericalMercatorCoordSystem();
                            QuadImageTileLayer baseLayer = new QuadImageTileLayer(globeControl, sphericalMercatorCoordSystem, source);
                            baseLayer.setImageDepth(numberLayers);
                            baseLayer.setSingleLevelLoading(false);
                            // Uses a 16-bit pixel format (5 bits per color, 1 alpha bit) to keep
                            // memory down across the stacked images.
                            baseLayer.setImageFormat(QuadImageTileLayer.ImageFormat.MaplyImageUShort5551);
                            baseLayer.setAnimationPeriod(numberLayers);
                            baseLayer.setCoverPoles(false);
                            baseLayer.setHandleEdges( false);
                            globeControl.addLayer(baseLayer);
                            layer.globeLayer = baseLayer;
                            setDateAndLabels(layer);

                            int finalDismissWait = dismissWait;
                            handler = new Handler();
                            // The loading page is hidden after a fixed delay rather than when
                            // tiles finish loading.
                            handler.postDelayed(() -> {
                                    if (activity.loading != null) {
                                    activity.loading.setVisibility(View.GONE);
                                    MainActivity.showProgressDialog = false;
                                }
                            }, finalDismissWait);
                        }
                    }
                } else {
                    //keep the layer enabled if the dialog reports a date change
                    if(!intent.getBooleanExtra("DATECHANGE",false)) {
                        // A cancelled dialog that made no date change disables the layer named in
                        // LAYERNAME and refreshes the layer list so its switch turns off.
                        String layerName = intent.getStringExtra("LAYERNAME");
                        LayerModel.getInstance().enableLayer(layerName,false);
                        //notify the adapter
                        MainLayerListFragment mainLayerFragment = (MainLayerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layerlistfragment);
                        if(mainLayerFragment != null) mainLayerFragment.mainLayerListRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set a new date for the layer based on the user choice.  Will recreate the URL if necessary
     * @param newDate Newly added date from the user
     */
    private void updateLayerDate(Calendar newDate) {
        // Changes the date on the date button's top layer. Only layerID 1 has its tile URL
        // rewritten; every layer gets the new layerDate and a full redraw.
        final MainActivity activity = (MainActivity) getActivity();
        if(activity == null) return;

        DateButton btn = activity.findViewById(R.id.date_button);
        Calendar currentDate = Calendar.getInstance();
        boolean currentDay = false;
        LayerItem layer = btn.topLayer;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date newDateTime = newDate.getTime();

        //set the show text
        btn.setText(getString(R.string.set_date) + "\n" + DateFormat.getDateInstance(DateFormat.SHORT).format(newDate.getTime()));

        if(layer.layerID == 1) {
            String url = layer.layerData.url;
            // A date within 12 hours of now counts as the current day. For that day, the date path
            // segment is left out so the tile service's default is used.
            if(Math.abs(currentDate.getTimeInMillis() - newDate.getTimeInMillis())  < 1000 * 60 * 60 * 12)
                currentDay = true; //check if its the current day
            int index = url.indexOf("default");
            // URLs without "default" after position 0 are left unchanged, so only layerDate
            // changes for them.
            if (index > 0) {
                String begin = url.substring(0, index + "default".length());
                // Skips "default" plus one more character, the separator after it; this assumes
                // exactly one path segment follows "default" before the date, so
                // "…/default/2020-01-01/GoogleMapsCompatible…" keeps "GoogleMapsCompatible…" after
                // the trim below.
                String end = url.substring(index + 7 + 1);

                // Drops any older date segment. For example, "2020-01-01/GoogleMapsCompatible…"
                // becomes "GoogleMapsCompatible…", which lets the date be rebuilt without piling
                // up segments.
                int googleIndex = end.indexOf("Google");
                if (googleIndex > 1) {
                    end = end.substring(googleIndex);
                }

                if (currentDay)
                    layer.layerData.url = begin + "/" + end;
                else
                    layer.layerData.url = begin + "/" + dateFormat.format(newDateTime) + "/" + end;
            }
        }
        // changeLayers rebuilds every tile layer, so the rewritten URL takes effect on this
        // redraw.
        layer.layerDate = newDateTime;
        changeLayers();
    }

    public GlobeController getGlobeControl() {
        return globeControl;
    }

    public void removeMarker(MarkerItem item) {
        if (item.maplyObjects != null) {
            globeControl.removeObject(item.maplyObjects, MaplyBaseController.ThreadMode.ThreadAny);
            selectedMarker = null;
        }
    }

    /**
     * Resets the attribution, time label, date button and legend before redrawing, because
     * setDateAndLabels and the parsers only add to them. Every drawn object and tile layer is
     * removed, then each enabled layer that is not marked for deletion is redrawn.
     */
    public void changeLayers() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        TextView attributionLabel = mainActivity.findViewById(R.id.attribution);
        attributionLabel.setText("");
        TextView timestamp = mainActivity.findViewById(R.id.timeLabel);
        timestamp.setText("");

        DateButton dateButton = mainActivity.findViewById(R.id.date_button);
        dateButton.setText("");
        dateButton.setEnabled(false);
        layerHasDate = false;

        LegendView legendView = mainActivity.findViewById(R.id.legendview);
        legendView.shouldShow = false;
        legendView.loadUrl("about:blank");
        legendView.setBackgroundColor(Color.TRANSPARENT);
        mainActivity.legendIsVisible = false;
        //notify the menu to update its items
        mainActivity.invalidateOptionsMenu();

        // Zoom is capped at MAX_ZOOM to match the zoom buttons.
        globeControl.setZoomLimits(0.001, MAX_ZOOM);
        LayerModel layerModel = LayerModel.getInstance();

        LayerItem removeLayer = null;
        // removeLayer keeps the last marked layer in list order, so when several are marked, one
        // is removed from the model per call.
        for (LayerItem l : layerModel.mLayerList) {
            if (l.maplyObjects != null) {
                globeControl.removeObjects(l.maplyObjects, MaplyBaseController.ThreadMode.ThreadAny);
                l.maplyObjects = null;
            }
            if (l.globeLayer != null) {
                globeControl.removeLayer(l.globeLayer);
                l.globeLayer = null;
            }
            if (l.markedForDeletion)
                removeLayer = l;
            if (l.isEnabled && !l.markedForDeletion)
                layerDetail(l);
        }
        //remove the marked layer after going through all the layers
        if (removeLayer != null) {
            // The removal waits until after the loop because changing mLayerList while iterating
            // over it would throw a ConcurrentModificationException.
            layerModel.removeLayer(removeLayer);
            String imageDirectoryName = removeLayer.stormName;
            if (imageDirectoryName != null) {
                // Dots become underscores to match the folder name, so "ab.cd" maps to the
                // directory "ab_cd" under the app's files dir.
                imageDirectoryName = imageDirectoryName.replace('.', '_');
                deleteRecursive(new File(mainActivity.getFilesDir(), imageDirectoryName));
            }
        }
    }

    /**
     * Deletes depth-first: children go before their directory, because File.delete removes only
     * empty directories. The boolean results are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        //noinspection ResultOfMethodCallIgnored
        fileOrDirectory.delete();
    }

    /**
     * Dispatches on layerID. Data layers start a parser on the thread-pool executor so several can
     * load at once, and tile layers are built here directly. IDs without a case draw nothing.
     */
    private void layerDetail(LayerItem l) {
        LayerData layerDatum = l.layerData;
        android.os.Handler handler;
        Intent dateIntent;
        Bundle b;
        boolean localLayer;
        final MainActivity activity = (MainActivity) getActivity();
        if(layerDatum == null || activity == null || activity.isDestroyed() || globeControl == null) return;

        switch (l.layerID) {
            // Port data is the only parser case here that does not call setDateAndLabels.
            case 22:
                PortParser portParser = new PortParser(activity, l);
                portParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 16:
                EarthquakeParser earthquakeParser = new EarthquakeParser(activity, l);
                earthquakeParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDateAndLabels(l);
                break;
            case 3:
                new GeoJSONParser(activity, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDateAndLabels(l);
                break;
            case 25:
                MarineParser marineParser = new MarineParser(activity, l);
                marineParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDateAndLabels(l);
                break;
            case 4:
                new EonetParser(activity, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDateAndLabels(l);
                break;
            case 5:
                new KMLParser(activity, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDateAndLabels(l);
                break;
            // Animated WMS layers are not drawn here. They open the date-range dialog, and the
            // layer is built in onActivityResult once dates come back.
            case 1:
                //region Tiled WMS
                if (layerDatum.isAnimated) {
                    dateIntent = new Intent(activity, AnimationDateDialog.class);
                    b = new Bundle();
                    b.putParcelable("LAYERITEM", Parcels.wrap(l));
                    dateIntent.putExtras(b);
                    startActivityForResult(dateIntent, DATE_RANGE);
                } else {
                    int dismissWaitTime = 2000;
                    // Layers of type "base" skip the loading page; layerType must be non-null for
                    // equals.
                    localLayer = layerDatum.layerType.equals("base");
                    if (!localLayer && activity != null && activity.loading != null) {
                        activity.loading.setVisibility(View.VISIBLE);
                        activity.loading.loadUrl("file:///android_asset/loading.html");
                    }
                    RemoteTileInfo layerInfo = new RemoteTileInfo(layerDatum.url, layerDatum.ext, layerDatum.minZoom, layerDatum.maxZoom);
                    WMSTTileSource source = new WMSTTileSource(globeControl, layerInfo, activity,l);
                    SphericalMercatorCoordSystem sphericalMercatorCoordSystem = new SphericalMercatorCoordSystem();

                    QuadImageTileLayer baseLayer = new QuadImageTileLayer(globeControl, sphericalMercatorCoordSystem, source);

                    // A single image per tile, since a non-animated layer has only one time.
                    baseLayer.setImageDepth(1);
                    baseLayer.setSingleLevelLoading(false);
                    baseLayer.setUseTargetZoomLevel(false);
                    baseLayer.setCoverPoles(false);
                    baseLayer.setHandleEdges( false);
                    globeControl.addLayer(baseLayer);
                    l.globeLayer = baseLayer;
                    setDateAndLabels(l);

                    if (!localLayer) {
                        handler = new Handler();
                        // The loading page is hidden after 2000 ms whether or not tiles have
                        // arrived, and only if the activity is still alive.
                        handler.postDelayed(() -> {
                            if (!activity.isDestroyed() && activity.loading != null) {
                                activity.loading.setVisibility(View.GONE);
                                MainActivity.showProgressDialog = false;
                            }
                        }, dismissWaitTime);
                    }
                }
                break;
                //endregion
            case 26:   // radiation data
                RadiationParser radiationParser = new RadiationParser(activity, l);
                radiationParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDateAndLabels(l);
                break;
        }
    }

    /**
     * Set the time and layer text information
     * @param l Layer to display time/layer information about
     */
    private void setDateAndLabels(LayerItem l) {
        // Called once per drawn layer. The legend, attribution and date button are shared, so
        // later layers add to or take over what earlier ones set.
        LayerData layerDatum = l.layerData;

        final MainActivity activity = (MainActivity) getActivity();
        if(activity == null) return;
        DateButton dateButton = activity.findViewById(R.id.date_button);
        LegendView legendView = activity.findViewById(R.id.legendview);
        boolean hasColorMap = layerDatum.legendURL != null && !layerDatum.legendURL.isEmpty();
        // The legend is shown when the layer has an HTML legend element or a non-empty color-map
        // URL; a layer with both builds both.
        if(legendView != null && (layerDatum.legendElement != null || hasColorMap)) {
            // Marked shown as addOverlay does for a KML legend, at the layer's legend height if it
            // has one.
            legendView.shouldShow = true;
            if (layerDatum.legendHeight > 0)
                legendView.setFrameSize(legendView.getLayoutParams().width, layerDatum.legendHeight);
            if (layerDatum.legendElement != null)
                legendView.createLegendWithHTMLElement(layerDatum.legendElement);
            if (hasColorMap)
                legendView.createLegendWithColorMap(layerDatum.legendURL);
            activity.legendIsVisible = true;
            activity.invalidateOptionsMenu();
        }
        // Each drawn layer adds its attribution once; changeLayers clears the label first.
        TextView attributionLabel = activity.findViewById(R.id.attribution);
        String attribution = layerDatum.layerAttribution;
        // Each attribution is appended only if it is not already contained in the label. For
        // example, "" plus "A" gives "A", adding "B" gives "A, B", and adding "A" again changes
        // nothing.
        if (attributionLabel != null && attribution != null && !attributionLabel.getText().toString().contains(attribution)) {
            CharSequence shown = attributionLabel.getText();
            attributionLabel.setText(shown.length() == 0 ? attribution : shown + ", " + attribution);
        }
        String newDateText;

        // The last time-enabled layer in changeLayers' order becomes the button's topLayer, so
        // date changes apply to that layer.
        if (dateButton != null && layerDatum.hasTimeDimension) {
            dateButton.topLayer = l;
                if (layerDatum.isAnimated) {
                    dateButton.setTag(DATE_RANGE);
                    dateButton.setEnabled(true);
                    dateButton.setOnClickListener(this);
                    // The text shows the chosen range when both ends are set; otherwise it shows
                    // just the prompt.
                    if (l.currentStartDateSetting != null && l.currentEndDateSetting != null) {
                        newDateText = getString(R.string.set_date) + "\n" +
                                DateFormat.getDateInstance(DateFormat.SHORT).format(l.currentStartDateSetting) + " - " +
                                DateFormat.getDateInstance(DateFormat.SHORT).format(l.currentEndDateSetting);
                        dateButton.setText(newDateText);
                    } else {
                        dateButton.setText(R.string.set_date);
                    }
                } else { // If static layer
                    dateButton.setTag(STATIC_DATE);
                    dateButton.setEnabled(true);
                    DateFormat dateFormat;
                    // The static text uses the chosen layerDate if there is one, then endDate,
                    // then today's date in parentheses. An endDate that fails to parse leaves the
                    // text empty.
                    if (l.layerDate != null) {
                        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                        newDateText = getString(R.string.set_date) + "\n" + dateFormat.format(l.layerDate);
                    } else {
                        String dateText = "";
                        if(l.layerData.endDate != null)
                        {
                            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            Date d;
                            try {
                                d = isoDateFormat.parse(l.layerData.endDate);
                                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                                String finalDateText = dateFormat.format(d);
                                dateText = getString(R.string.set_date) + "\n" + finalDateText;
                            } catch (Exception ignored) {}
                        }
                        if(l.layerData.endDate == null) {
                            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                            String dateString = dateFormat.format(new Date());
                            newDateText = getString(R.string.set_date) + "\n(" + dateString + ")";
                        }
                        else
                            newDateText = dateText;
                    }
                    dateButton.setOnClickListener(this);
                    dateButton.setText(newDateText);
                }
        }
    }


    /**
     * Sizes a KML screen overlay and shows it as the legend when it has an icon URL. Fraction
     * units are scaled by the view size, and non-positive sizes fall back to the bitmap's own
     * size.
     */
    public void addOverlay(KMLScreenOverlay s) {
        final MainActivity activity = (MainActivity) getActivity();
        if(activity == null) return;
        final Bitmap screenOverlay = s.icon.image;

        float overlayWidth = s.size.x;
        if (overlayWidth > 0) {
            // A fraction of 0.25 on a 1080-pixel-wide view gives 270 pixels. This relies on the
            // size captured in controlHasStarted, which is zero before the first layout.
            if (s.size.xUnits == KMLVec2.kKMLUnitFraction)
                overlayWidth *= globeViewWidth;
        }
        else if (screenOverlay != null)
            overlayWidth = screenOverlay.getWidth();

        float overlayHeight = s.size.y;
        if (overlayHeight > 0) {
            if (s.size.yUnits == KMLVec2.kKMLUnitFraction)
                overlayHeight *= globeViewHeight;
        }
        else if (screenOverlay != null)
            overlayHeight = screenOverlay.getHeight();

        //noinspection ConstantConditions
        if(s.icon.href != null)
        {
            LegendView legendView = activity.findViewById(R.id.legendview);
            legendView.shouldShow = false;
            legendView.loadUrl("about:blank");
            legendView.setBackgroundColor(Color.TRANSPARENT);
            String url = s.icon.href;
            if (!url.isEmpty()) {
                // The legend may take at most 1/2.5 of the view width.
                float maxLegendWidth = globeViewWidth / 2.5f;
                //shrink the width if it is wider than the allowed legend width
                legendView.shouldShow = true;
                if (overlayWidth > maxLegendWidth) {
                    // An oversized width is scaled as max/width*max. For example, a 1000-pixel
                    // view gives a max of 400, so an 800-pixel overlay becomes 400/800*400 = 200.
                    overlayWidth = maxLegendWidth / overlayWidth * maxLegendWidth;
                }
                // Any height above -8.0 is replaced by -8.0, so the frame height passed on is
                // never above -8.
                if (overlayHeight > -8.0f) {
                    legendView.shouldShow = true;
                    overlayHeight = -8.0f;
                }
                legendView.setFrameSize((int) overlayWidth, (int) overlayHeight);
                if (legendView.shouldShow)
                    legendView.createLegendWithUrl(url);
                if (legendView.shouldShow) {
                    activity.legendIsVisible = true;
                    activity.invalidateOptionsMenu();
                }
            } else {
                // An empty icon URL leaves the legend cleared and hidden.
                legendView.shouldShow = false;
                legendView.loadUrl("about:blank");
                legendView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * With a date, shows "updated" plus a medium date and long time in the default zone. With
     * null, shows yesterday's date in short form.
     */
    private void addTimeLabel(Date date) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;
        String dateText;
        DateFormat dateFormat;
        if(date != null) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
            dateFormat.setTimeZone(TimeZone.getDefault());
            dateText = getString(R.string.updated) + " " + dateFormat.format(date);
        } else {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            dateFormat.setTimeZone(TimeZone.getDefault());
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            dateText = getString(R.string.updated) + " " + dateFormat.format(cal.getTime());
        }
        ((TextView) mainActivity.findViewById(R.id.timeLabel)).setText(dateText);
    }


    /**
     * The screenshot arrives asynchronously. It is written as EarthPlus.png in the internal files
     * dir, but only while external storage is mounted, then shared through a chooser; any failure
     * is swallowed and nothing is shared.
     */
    public void shareScreen() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;
        globeControl.takeScreenshot(bitmap -> {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    try (FileOutputStream fos = new FileOutputStream(new File(mainActivity.getFilesDir(), "EarthPlus.png"));
                         BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.flush();
                    }
                    Intent sendIntent = new Intent();
                    // The file name is appended directly to the provider's URI string, so that
                    // string must supply the separator.
                    String path = DataProvider.CONTENT_URI.toString() + "EarthPlus.png";
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/png");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_title));
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_with)));
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * Directions 1 to 4 animate to a fixed latitude or longitude. Any other value copies the
     * controller's current position into the fields and sets it with the stored zoom, bringing the
     * fields back in line after free movement.
     */
    public void rotateGlobe(int direction) {
        Point3d currentPos;
        double duration;
        switch (direction) {
            case 1:  //up
                // Time scales with distance. From latitude 0.4527 at zoom 1.5: |1.5708-0.4527| =
                // 1.1181, times 3/1.5708 gives 2.1355, divided by 1.5 gives about 1.42 s. The
                // target latitude is 1.5, just short of the pole.
                duration = Math.abs(HALF_PI - latitude) * (HALF_GLOBE_TIME / HALF_PI) / zoomLevel;
                globeControl.animatePositionGeo(longitude, 1.5, zoomLevel, duration);
                break;
            case 2:  //down
                duration = Math.abs(-HALF_PI - latitude) * (HALF_GLOBE_TIME / HALF_PI) / zoomLevel;
                globeControl.animatePositionGeo(longitude, -1.5, zoomLevel, duration);
                break;
            case 3:  //rotate toward negative longitudes
                // The duration is measured to -PI whatever target is chosen below. From longitude
                // -1.4261 at zoom 1.5: |-3.1416+1.4261| * 0.9549 / 1.5 is about 1.09 s, and since
                // none of the first three tests match, the target is -PI.
                duration = Math.abs(-Math.PI - longitude) * (HALF_GLOBE_TIME / Math.PI) / zoomLevel;
                // Targets step west. A longitude in (0, pi/2) goes to -pi/2, one below -3pi/4 goes
                // to +3pi/4, any other positive one goes to 0, and the rest, from -3pi/4 to 0, go
                // to -PI. The stored longitude is not updated, so repeated presses start from the
                // same value.
                if (longitude < HALF_PI && longitude > 0)
                    globeControl.animatePositionGeo(-HALF_PI, latitude, zoomLevel, duration);
                else if (longitude < -THREE_QUARTERS_PI)
                    globeControl.animatePositionGeo(THREE_QUARTERS_PI, latitude, zoomLevel, duration);
                else if (longitude > 0)
                    globeControl.animatePositionGeo(0, latitude, zoomLevel, duration);
                else globeControl.animatePositionGeo(-Math.PI, latitude, zoomLevel, duration);
                break;
            case 4:  //rotate toward positive longitudes
                duration = Math.abs(Math.PI - longitude) * (HALF_GLOBE_TIME / Math.PI) / zoomLevel;
                // Mirror of the westward case. From -1.4261, which lies in (-pi/2, 0), the target
                // is pi/2, and the duration is |3.1416+1.4261| * 0.9549 / 1.5, about 2.91 s.
                if (longitude > -HALF_PI && longitude < 0)
                    globeControl.animatePositionGeo(HALF_PI, latitude, zoomLevel, duration);
                else if (longitude > THREE_QUARTERS_PI)
                    globeControl.animatePositionGeo(-THREE_QUARTERS_PI, latitude, zoomLevel, duration);
                else if (longitude < 0)
                    globeControl.animatePositionGeo(0, latitude, zoomLevel, duration);
                else globeControl.animatePositionGeo(Math.PI, latitude, zoomLevel, duration);
                break;
            default:
                currentPos = globeControl.getPositionGeo();
                if (currentPos != null) {
                    longitude = currentPos.getX();
                    latitude = currentPos.getY();
                    globeControl.setPositionGeo(longitude, latitude, zoomLevel);
                }
                break;
        }
    }

    public void zoomGlobe(int direction) {
        switch (direction) {
            // Step size grows with zoom so each press changes the view by a similar proportion;
            // zoom out stops adding at MAX_ZOOM but can overshoot it by up to one step.
            case 6: {
                // Zoom out
                if (zoomLevel < .01)
                    zoomLevel += .002;
                else if (zoomLevel < .1)
                    zoomLevel += .01;
                else if (zoomLevel < MAX_ZOOM)
                    zoomLevel += .05;
                break;
            }
            case 7: {  // Zoom in
                // Zooming in subtracts the step for the current band. From 0.1 the step is 0.05,
                // giving 0.05; from 0.05 it is 0.01, giving 0.04.
                if( zoomLevel < .01)
                    zoomLevel -= .002;
                else if (zoomLevel < .1)
                    zoomLevel -= .01;
                else
                    zoomLevel -= .05;

                //keep zoom from going negative
                if(zoomLevel < .002) zoomLevel = .002;
                break;
            }
        }
        // Runs for any direction value, so unknown values re-animate to the stored position at the
        // current zoom.
        globeControl.animatePositionGeo(longitude, latitude, zoomLevel, 1.0);
    }

    /**
     * Overwrites the time label that changeLayers clears and addTimeLabel also writes.
     */
    public void addValidLabel(String validLabel) {
        final MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null) {
            TextView timeLabel = mainActivity.findViewById(R.id.timeLabel);
            if (timeLabel != null)
                timeLabel.setText(validLabel);
        }
    }

    /**
     * Slides the legend to y = 0, or above the top by its height plus 2 pixels, over 500 ms. For
     * example, a 200-pixel legend moves to y = -202.
     */
    public void toggleLegend(boolean showLegend) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        LegendView legendView = mainActivity.findViewById(R.id.legendview);
        if(legendView == null) return;
        if(showLegend) {
            legendView.animate().y(0).setDuration(500);
            mainActivity.legendIsVisible = true;
        }
        else {
            adjustedHeight = legendView.getHeight();
            int hiddenOffset = (int) adjustedHeight + 2;
            legendView.animate().y(-hiddenOffset).setDuration(500);
            mainActivity.legendIsVisible = false;
        }
    }

    /**
     * Takes latitude first, unlike the controller's longitude-first call. When zoomLevel is 0.1 or
     * below, the request is dropped and the stored position stays as it was.
     */
    public void setPosition(double latitude, double longitude) {
        if(zoomLevel > 0.1){
            this.latitude = latitude;
            this.longitude = longitude;
            globeControl.animatePositionGeo(this.longitude, this.latitude, this.zoomLevel, 1);
        }
    }
}
