package tordetor.com.earthplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnLayerSelectionListener}
 * interface.
 */
public class MainLayerListFragment extends Fragment implements View.OnClickListener {

    /**
     * Set on attach from the host context and cleared on detach, so it is null while the fragment
     * is detached.
     */
    private OnLayerSelectionListener mListener;
    public MainLayerListRecyclerViewAdapter mainLayerListRecyclerViewAdapter;
    public LinearLayoutManager layoutManager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MainLayerListFragment() {
    }

    public void loadBaseList() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnLayerSelectionListener or attaching throws.
        if (context instanceof OnLayerSelectionListener) {
            mListener = (OnLayerSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLayerSelectionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this Activity overload is called, so the listener is assigned here
        // for those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mListener = (OnLayerSelectionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layerlist_list, container, false);
        // When the activity is null or the layout root is not a RecyclerView, the view is returned
        // without an adapter, and mainLayerListRecyclerViewAdapter stays null.
        final MainActivity mainActivity = (MainActivity) getActivity();

        // Set the adapter
        if (view instanceof RecyclerView && mainActivity != null) {

            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            final LayerModel model = LayerModel.getInstance();
            // Setup the initial set of layers
            mainLayerListRecyclerViewAdapter = new MainLayerListRecyclerViewAdapter(model.mLayerList,
                    model.mMarkerList, mListener);
            recyclerView.setAdapter(mainLayerListRecyclerViewAdapter);

            // Add a scroll listener to change the title when the view gets scrolled
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        final int visibleItemPosition = layoutManager
                                .findFirstVisibleItemPosition();

                        TextView listTitle = mainActivity.findViewById(R.id.layerlist_title);
                        final int layerListSize = mainLayerListRecyclerViewAdapter.mLayers.size();
                        // Position equal to the layer count is the placemark header row, so the
                        // title is cleared while the header itself is at the top.
                        if (visibleItemPosition == layerListSize) {
                            listTitle.setText("");
                        } else if (visibleItemPosition > layerListSize) {
                            listTitle.setText(R.string.placemark);
                        } else {
                            listTitle.setText(R.string.layers);
                        }
                    }
                }
            });

            // Adjust the view background color to white
            view.setBackgroundColor(Color.WHITE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            View deleteLayer = mainActivity.findViewById(R.id.delete_layer_button);
            // Requires delete_layer_button in the activity layout, otherwise this throws.
            deleteLayer.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.delete_layer_button) {
            // The item count is layers + markers + 1 header; at most 4 means only the three base
            // maps and the header, so delete mode can't be turned on. It can always be turned off.
            if (!mainLayerListRecyclerViewAdapter.deleteMode && mainLayerListRecyclerViewAdapter.getItemCount() <= 4) {

                // Display an error message
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(R.string.delete_error);
                dialog.setMessage(getResources().getString(R.string.delete_error_message));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getResources().getString(R.string.dialog_positive),
                    (dialog1, which) -> { });
                dialog.show();

            } else {

                // Toggles delete mode and redraws every row so the delete or checked icons update.
                mainLayerListRecyclerViewAdapter.deleteMode =
                        !mainLayerListRecyclerViewAdapter.deleteMode;
                mainLayerListRecyclerViewAdapter.notifyDataSetChanged();
            }


        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLayerSelectionListener {
        void onLayerSelection(boolean deleteMode, MarkerItem marker);
    }
}
