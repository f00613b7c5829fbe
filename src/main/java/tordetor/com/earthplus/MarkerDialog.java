package tordetor.com.earthplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * Lets the user preview and resize one saved marker image, returning its name and the chosen
 * scale.
 */
public class MarkerDialog extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Constants
    private static final double DIALOG_IMAGE_DIMENSION = 256.0;

    // Variables
    private String markerName;
    private double originalBitmapWidth = 0.0;
    private double originalBitmapHeight = 0.0;
    /**
     * 1.01 is the "not yet scaled" sentinel shared with MarkerItem; values below 1.005 or above
     * 1.015 are treated as a real user scale.
     */
    private double scaleValue = 1.01;
    private Bitmap markerBitmap;
    private ImageView markerImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.markerdialog);

        // Get the variables from the intent
        Intent intent = getIntent();
        if (intent != null) {
            markerName = intent.getStringExtra("NAME");
            scaleValue = intent.getDoubleExtra("SCALE", 1.01);
        }

        // Get the marker images and setup the image view and slider
        markerBitmap = MarkerItem.getMarkerImage(getApplicationContext(), markerName);
        if (markerBitmap != null) {
            originalBitmapWidth = markerBitmap.getWidth();
            originalBitmapHeight = markerBitmap.getHeight();
        }
        SeekBar seekbar = findViewById(R.id.seekBar);
        seekbar.setOnSeekBarChangeListener(this);

        // Initialize the view buttons and image manipulation widget
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        markerImageView = findViewById(R.id.markerimage);

        double newBitmapWidth;
        double newBitmapHeight;

        // A stored scale is applied directly; the default sentinel instead fits the larger side to
        // 256, for example 64x32 becomes 256x128 with scale 4.0.
        if (scaleValue < 1.005 || scaleValue > 1.015) {
            newBitmapWidth = originalBitmapWidth * scaleValue;
            newBitmapHeight = originalBitmapHeight * scaleValue;
        } else {
            // Make sure we are not showing a very small image
            // This too enables for more granular scaling options
            double fitScale = DIALOG_IMAGE_DIMENSION / Math.max(originalBitmapWidth, originalBitmapHeight);
            scaleValue = fitScale;
            newBitmapWidth = originalBitmapWidth * fitScale;
            newBitmapHeight = originalBitmapHeight * fitScale;
        }

        if (markerBitmap != null) {
            markerImageView.setImageBitmap(Bitmap.createScaledBitmap(markerBitmap, Math.max(1, (int) newBitmapWidth), Math.max(1, (int) newBitmapHeight), false));
        }

        // The slider holds the scale in hundredths, so 4.0 becomes progress 400, limited by the
        // seekbar maximum.
        seekbar.setProgress((int) (scaleValue * 100));
    }

    @Override
    public void onClick(View view) {
        final Intent intent = new Intent();
        intent.putExtra("NAME", markerName);

        int id = view.getId();
        if (id == R.id.ok) {
            // Only OK returns a scale; Cancel sends just the name back.
            intent.putExtra("SCALE", scaleValue);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.cancel) {
            // Note that the value of scaleValue isn't expected to be used here
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 50 gives scale 0.5; the preview is kept at least 1x1 pixel, the smallest
        // createScaledBitmap takes.
        scaleValue = progress / 100.0;
        // Scale image proportionally
        if (markerBitmap != null) {
            markerImageView.setImageBitmap(Bitmap.createScaledBitmap(markerBitmap,
                    Math.max(1, (int) (originalBitmapWidth * scaleValue)), Math.max(1, (int) (originalBitmapHeight * scaleValue)), false));
            markerImageView.requestLayout();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Take the final scale from the slider position
        scaleValue = seekBar.getProgress() / 100.0;
    }
}
