// Stand-in for the shrunk support-library class android.support.v4.view.g (a MenuItem helper):
// b(item) shows an indeterminate spinner in place of the item, a(item) takes it away.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    /**
     * A MenuItem gives no Context, but setActionView(int) inflates with the menu's own context;
     * a framework layout is inflated only to reach that context for the spinner.
     */
    public static void b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext()));
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
