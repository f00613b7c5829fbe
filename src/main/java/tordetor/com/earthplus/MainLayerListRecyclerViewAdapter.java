/*
 * Backs a RecyclerView with one flat list: layers at positions 0 to L-1, a single header at L, and
 * markers from L+1 on. The layer and marker lists are kept by reference, not copied. Row taps
 * change isEnabled or markedForDeletion on those items directly, rebind every row, then report to
 * the listener with the current deleteMode and either the tapped marker or null for layers.
 * deleteMode is a public flag changed from outside and read at both bind and click time.
 */
package tordetor.com.earthplus;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link LayerItem} and makes a call to the
 * specified {@link MainLayerListFragment.OnLayerSelectionListener}.
 */
public class MainLayerListRecyclerViewAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER_ROW = 0;
    private static final int LAYER_ROW = 1;
    private static final int MARKER_ROW = 2;

    /**
     * Public so the owning fragment can compare scroll positions with the layer count.
     */
    public final ArrayList<LayerItem> mLayers;
    private final ArrayList<MarkerItem> mMarkers;
    private final MainLayerListFragment.OnLayerSelectionListener mListener;

    /**
     * When true, marker rows and layer rows from index 3 show the delete icon, and taps on them
     * mark or report the item instead of toggling it.
     */
    public boolean deleteMode = false;

    public MainLayerListRecyclerViewAdapter(ArrayList<LayerItem> mLayers,
                                            ArrayList<MarkerItem> mMarkers,
                                            MainLayerListFragment.OnLayerSelectionListener listener) {
        this.mLayers = mLayers;
        this.mMarkers = mMarkers;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Marker and layer rows use the same item layout, and any unknown type is treated as a
        // layer row.
        switch (viewType) {
            case HEADER_ROW:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.server_header_item, parent, false));
            case MARKER_ROW:
                return new MarkerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_layerlist_item, parent, false));
            case LAYER_ROW:
            default:
                return new LayerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_layerlist_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 layers and 2 markers, positions 0–4 are layers, 5 is the header and 6–7 are
        // markers.
        if (position < mLayers.size()) {
            return LAYER_ROW;
        } else if (position == mLayers.size()) {
            return HEADER_ROW;
        } else {
            return MARKER_ROW;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch(holder.getItemViewType()) {
            case HEADER_ROW:
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                headerViewHolder.mHeaderText.setText(R.string.placemark);
                break;
            case MARKER_ROW:
                final MarkerViewHolder markerViewHolder = (MarkerViewHolder)holder;
                // Skips the layers and the header; position 6 with 5 layers maps to marker 0.
                final int index = position - mLayers.size() - 1;
                markerViewHolder.mItem = mMarkers.get(index);
                markerViewHolder.mMarkerName.setText(markerViewHolder.mItem.displayName);
                if (deleteMode) {
                    markerViewHolder.mStateView.setImageResource(R.drawable.delete);
                    markerViewHolder.mStateView.setVisibility(View.VISIBLE);
                } else {
                    markerViewHolder.mStateView.setImageResource(R.drawable.checked);
                    if (markerViewHolder.mItem.isEnabled) {
                        markerViewHolder.mStateView.setVisibility(View.VISIBLE);
                    } else {
                        markerViewHolder.mStateView.setVisibility(View.INVISIBLE);
                    }
                }

                // A tap does nothing when there is no listener. In delete mode the marker's state
                // is left unchanged and only passed to the listener with deleteMode true.
                markerViewHolder.mView.setOnClickListener(v -> {

                    if (null != mListener ) {
                        if (!deleteMode) {
                            markerViewHolder.mItem.isEnabled = !markerViewHolder.mItem.isEnabled;
                        }

                        // Rows are rebound before the listener runs, so the icons reflect the new
                        // state by the time it reacts.
                        notifyDataSetChanged();
                        mListener.onLayerSelection(deleteMode, markerViewHolder.mItem);
                    }
                });
                break;
            case LAYER_ROW:
            default:
                final LayerViewHolder layerViewHolder = (LayerViewHolder)holder;
                layerViewHolder.mItem = mLayers.get(position);
                layerViewHolder.mLayerDisplayNameView.setText(layerViewHolder.mItem.displayName);
                // The first three layers are a fixed base group: shown in bold italic and never
                // marked for deletion. A recycled holder gets the normal typeface back at later
                // positions.
                if (position < 3) {
                    layerViewHolder.mLayerDisplayNameView.setTypeface(null, Typeface.BOLD_ITALIC);
                } else {
                    layerViewHolder.mLayerDisplayNameView.setTypeface(null, Typeface.NORMAL);
                }

                // Base layers never get the delete icon; they keep showing their enabled state
                // even in delete mode.
                if (deleteMode && position >= 3) {
                    layerViewHolder.mStateView.setImageResource(R.drawable.delete);
                    layerViewHolder.mStateView.setVisibility(View.VISIBLE);
                } else {
                    layerViewHolder.mStateView.setImageResource(R.drawable.checked);
                    if (layerViewHolder.mItem.isEnabled) {
                        layerViewHolder.mStateView.setVisibility(View.VISIBLE);
                    } else {
                        layerViewHolder.mStateView.setVisibility(View.INVISIBLE);
                    }
                }

                layerViewHolder.mView.setOnClickListener(v -> {
                    if (null != mListener) {
                        if (position < 3) {
                            // Works like a radio group that can also be cleared: tapping a
                            // disabled base layer enables only it, and tapping the enabled one
                            // turns all three off.
                            for (int i = 0; i < 3; i++) {
                                mLayers.get(i).isEnabled = i == position &&
                                        !layerViewHolder.mItem.isEnabled;
                            }
                        } else {
                            if (deleteMode) {
                                // Marking is one-way here; the listener gets deleteMode true and a
                                // null marker.
                                layerViewHolder.mItem.markedForDeletion = true;
                            } else {
                                // The same exclusive rule applies to the layers from index 3, so
                                // at most one of them is enabled at a time.
                                for (int i = 3, mLayersSize = mLayers.size(); i < mLayersSize; i++) {
                                    mLayers.get(i).isEnabled = i == position &&
                                            !layerViewHolder.mItem.isEnabled;
                                }
                            }
                        }

                        notifyDataSetChanged();
                        mListener.onLayerSelection(deleteMode, null);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header row, which is present even when there are no markers.
        return mLayers.size() + mMarkers.size() + 1;
    }

    /**
     * Caches the row's views; mItem is assigned on each bind so the click handler acts on the
     * current item.
     */
    private static class LayerViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLayerDisplayNameView;
        public final ImageView mStateView;
        public LayerItem mItem;

        public LayerViewHolder(View view) {
            super(view);
            mView = view;
            mLayerDisplayNameView = view.findViewById(R.id.displayname);
            mStateView = view.findViewById(R.id.state_image);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mLayerDisplayNameView.getText() + "'";
        }
    }

    private static class MarkerViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mMarkerName;
        public final ImageView mStateView;
        public MarkerItem mItem;

        public MarkerViewHolder(View view) {
            super(view);
            mView = view;
            mMarkerName = view.findViewById(R.id.displayname);
            mStateView = view.findViewById(R.id.state_image);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mMarkerName.getText() + "'";
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mHeaderText;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mHeaderText = view.findViewById(R.id.title);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mHeaderText.getText() + "'";
        }
    }
}
