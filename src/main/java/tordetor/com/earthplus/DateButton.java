/*
 * A button that carries a public LayerItem reference in topLayer; its constructors pass straight
 * through to AppCompatButton, so it can be built in code or inflated from layouts.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class DateButton extends androidx.appcompat.widget.AppCompatButton {

    public LayerItem topLayer;

    public DateButton(Context context) {
        super(context);
    }
    public DateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
