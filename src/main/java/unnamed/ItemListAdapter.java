/*
 * Extends ListAdapter without adding methods, so implementers need only ListAdapter's own methods.
 */
package unnamed;

import android.widget.ListAdapter;

public interface ItemListAdapter extends ListAdapter {
}
