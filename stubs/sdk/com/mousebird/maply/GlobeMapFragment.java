// Stand-in for the WhirlyGlobe-Maply SDK's GlobeMapFragment: a plain placeholder view; renders nothing.
package com.mousebird.maply;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows a plain coloured View instead of Maply's rendered globe, and builds the controller and
 * calls controlHasStarted once that view is attached.
 */
public abstract class GlobeMapFragment extends Fragment implements GlobeController.GestureDelegate
{
    public enum MapDisplayType
    {
        Globe
    }

    protected GlobeController globeControl;

    protected abstract MapDisplayType chooseDisplayType();

    protected abstract void controlHasStarted();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(16, 48, 96));
        // The controller starts once the view is in the activity's window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                v.removeOnAttachStateChangeListener(this);
                if (chooseDisplayType() == MapDisplayType.Globe)
                {
                    globeControl = new GlobeController(v);
                    controlHasStarted();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
            }
        });
        return view;
    }
}
