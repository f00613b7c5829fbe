/*
 * A list row that reports its view type and returns its view.
 */
package tordetor.com.earthplus;

import android.view.View;

interface ServerListRow {
    int getViewType();
    View getView(View convertView);
}
