/*
 * Shows a list of LayerData in a RecyclerView, with one row per item inflated from the feeditem
 * layout. Each row shows the title, with a few HTML entities turned back into characters, and the
 * abstract as a subtitle. filterList swaps in a new list and redraws every row. A tapped row
 * reports its bound position to the ItemClickListener, and getItem then maps that position back to
 * the LayerData. On TV the first row gets a light grey background when it is attached.
 */
package tordetor.com.earthplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LayerItemFeedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mCtx;
    /**
     * Holds the caller's list by reference, not a copy; filterList replaces it.
     */
    private List<LayerData> mFeedData;
    private ItemClickListener mClickListener;
    private final boolean isTV;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private static class RowViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        final TextView titleTextView, subtitleTextView;

        RowViewHolder(View view) {
            super(view);

            mView = view;
            titleTextView = mView.findViewById(R.id.title);
            subtitleTextView = mView.findViewById(R.id.subtitle);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + titleTextView.getText() + "'";
        }
    }

    LayerItemFeedRecyclerViewAdapter(Context ctx, List<LayerData> layerList, boolean isTV) {
        mFeedData = layerList;
        mCtx = ctx;
        this.isTV = isTV;
    }

    /**
     * notifyDataSetChanged rebinds every row without item animations; the new list must be set
     * first, or getItemCount would report the old size.
     */
    public void filterList(ArrayList<LayerData> layerList) {
        mFeedData = layerList;
        notifyDataSetChanged();
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return mFeedData.size();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Highlight the first row when running on TV
        if (isTV) {
            // Only the row at adapter position 0 is coloured; this method sets no background for
            // any other position.
            if (holder.getAbsoluteAdapterPosition() == 0) {
                ((RowViewHolder) holder).mView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mCtx);
        View itemView = layoutInflater.inflate(R.layout.feeditem, parent, false);
        return new RowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        @SuppressLint("SimpleDateFormat")
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
        LayerData item = mFeedData.get(position);
        RowViewHolder rowHolder = ((RowViewHolder) holder);

        // If an entry is null, the recycled row keeps whatever text it last showed.
        if (item != null) {
            String titleString = item.title;
            // Turns common HTML entities in feed titles back into plain characters, e.g. "A &amp;
            // B" becomes "A & B".
            titleString = titleString.replace("&amp;", "&");
            // "&amp;" is replaced first, so "&amp;quot;" first becomes "&quot;" and then a plain
            // double quote.
            titleString = titleString.replace("&#039;", "'");
            titleString = titleString.replace("&quot;", "\"");
            titleString = titleString.replace("&#8211;", "-");
            rowHolder.titleTextView.setText(titleString);
            rowHolder.subtitleTextView.setText(item.layerAbstract);
        }
        // Set onClickListener
        rowHolder.mView.setOnClickListener(v -> {
            if (mClickListener != null){
                // Passes the position captured when this row was bound, which the listener can
                // hand to getItem.
                mClickListener.onItemClick(rowHolder.mView, position);
            }
        });
    }

    /**
     * The index is the row's position in the current list, so it follows the latest filterList
     * call.
     */
    LayerData getItem(int id) {
        return mFeedData.get(id);
    }
}
