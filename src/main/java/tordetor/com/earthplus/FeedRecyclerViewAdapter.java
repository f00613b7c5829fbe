package tordetor.com.earthplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Shows feed items as title and subtitle rows and reports row clicks by position.
 */
public class FeedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<FeedItem> mFeedData;
    private ItemClickListener mClickListener;
    private final Context mCtx;
    private final boolean isTV;

    // data is passed into the constructor
    FeedRecyclerViewAdapter(Context context, List data, boolean forTV) {
        mFeedData = data;
        mCtx = context;
        isTV = forTV;
    }

    // stores and recycles views as they are scrolled off screen
    private static class RowViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        final TextView titleTextView;
        final TextView subtitleTextView;
        final Drawable background;

        RowViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            background = itemView.getBackground();
            titleTextView = itemView.findViewById(R.id.title);
            subtitleTextView = itemView.findViewById(R.id.subtitle);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleTextView.getText() + "'";
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.feeditem, parent, false);
        return new RowViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Built on every bind; medium date with short time in the device locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        FeedItem item = mFeedData.get(position);
        RowViewHolder rvHolder = (RowViewHolder) holder;
        // A null item leaves the recycled row showing its previous text.
        if (item != null) {
            // titles may contain HTML entities
            rvHolder.titleTextView.setText(StringEscapeUtils.unescapeHtml4(item.title));
            if (item.basin != null) {
                // A basin subtitle is kept to one line.
                rvHolder.subtitleTextView.setLines(1);
                rvHolder.subtitleTextView.setText(item.basin);
            } else {
                rvHolder.subtitleTextView.setText("");
            }
        }

        // The position is captured at bind time, so it can be stale if rows move without being
        // rebound.
        rvHolder.mView.setOnClickListener(view -> {
            if (mClickListener != null)
                mClickListener.onItemClick(rvHolder.mView, position);
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mFeedData.size();
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // convenience method for getting data at click position
    FeedItem getItem(int id) {
        return mFeedData.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // highlight the first row on TV; a recycled row gets the layout's background back
        if (isTV && holder.getAbsoluteAdapterPosition() == 0) {
            ((RowViewHolder) holder).mView.setBackgroundColor(Color.LTGRAY);
        } else {
            ((RowViewHolder) holder).mView.setBackground(((RowViewHolder) holder).background);
        }
    }
}
