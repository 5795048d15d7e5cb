// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: it works the
// vertical list of the RecyclerView stand-in (a ListView) it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) {
            return RecyclerView.NO_POSITION;
        }
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (list != null) {
            // setSelection puts the row at the top; the support library scrolls only as far as
            // needed to show it.
            list.setSelection(position);
        }
    }
}
