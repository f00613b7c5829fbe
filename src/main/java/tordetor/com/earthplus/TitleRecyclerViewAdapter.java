/*
 * Feeds a RecyclerView from an int array of string resource IDs, one row per entry. Entries found
 * in the header set become header rows and the rest become clickable title rows. getItemViewType
 * picks the row kind from the array value, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder sets the text from the resource ID and, for title rows, forwards taps to the
 * listener given to setClickListener. That listener may be set after binding, because the click
 * lambda reads the field only when the row is tapped.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;

public class TitleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each value is a string resource ID shown by its row; the array passed in is kept as is, not
     * copied.
     */
    private final int[] mIntData;
    /**
     * May be null, in which case every row is a title row.
     */
    private final HashSet<Integer> mHeaders;
    /**
     * Null until setClickListener is called; taps before then are ignored.
     */
    private ItemClickListener mClickListener;
    private final Context mCtx;

    // Constants ==============================================================================================================
    private static final int HEADER_ROW = 0;
    private static final int TITLE_ROW = 1;

    // data is passed into the constructor
    TitleRecyclerViewAdapter(Context context, int[] titleIntData, HashSet<Integer> headerSet) {
        mIntData = titleIntData;
        mHeaders = headerSet;
        mCtx = context;
    }

    /**
     * Keeps the header's title TextView, looked up once so binding need not search the view tree
     * again.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mHeaderText;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mHeaderText = view.findViewById(R.id.title);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + " '" + mHeaderText.getText() + "'";
        }
    }

    /**
     * Keeps the row view, which takes the click listener, and its title TextView, both looked up
     * once.
     */
    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleTextView;

        public TitleViewHolder(View view) {
            super(view);
            mView = view;
            mTitleTextView = view.findViewById(R.id.title);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + " '" + mTitleTextView.getText() + "'";
        }

        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    // Inflates the header or title row layout for the given view type
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        // viewType comes from getItemViewType, and any value other than HEADER_ROW gets the title
        // layout.
        if(viewType == HEADER_ROW) {
            return new HeaderViewHolder(LayoutInflater.from(mCtx)
                    .inflate(R.layout.server_header_item, parent, false));
        } else {
            return new TitleViewHolder(LayoutInflater.from(mCtx)
                    .inflate(R.layout.server_list_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int testPosition) {
        // The row kind depends on the resource ID at the position, not on the position itself. For
        // example, with data {A, B, C} and headers {A}, position 0 is a header and 1 and 2 are
        // titles. A repeated ID gives every copy the same kind.
        int testValue = mIntData[testPosition];
        if(mHeaders != null && mHeaders.contains(testValue)) {
            return HEADER_ROW;
        }
        return TITLE_ROW;
    }

    // binds the data to the TextViews in each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The holder's own view type matches the holder class built in onCreateViewHolder, so the
        // casts below hold.
        int viewType = holder.getItemViewType();
        switch(viewType) {
            case(HEADER_ROW):
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                int headerValue = mIntData[position];
                // setText(int) loads the string resource with this ID, so every array value must
                // be a valid string resource.
                headerHolder.mHeaderText.setText(headerValue);
                break;
            case(TITLE_ROW):
                final TitleViewHolder titleHolder = (TitleViewHolder) holder;
                int intValue = mIntData[position];
                titleHolder.mTitleTextView.setText(intValue);
                // Passes the position this row was bound at; header rows get no click listener at
                // all.
                titleHolder.mView.setOnClickListener((View view) -> {
                    if (mClickListener != null) mClickListener.onItemClick(titleHolder.mView, position);
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mIntData.length;
    }

    // convenience method for getting data at click position
    int getItemResourceID(int id) {
        return mIntData[id];
    }

    /**
     * True when the ID at this position is in the header set.
     */
    boolean isHeaderRow(int position) {
        return getItemViewType(position) == HEADER_ROW;
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events on title rows
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
