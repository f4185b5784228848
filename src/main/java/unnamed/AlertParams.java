/*
 * Holds the settings gathered for an alert dialog: title, icon, a custom view, list items with
 * click handling and checked state, and up to three labelled buttons plus a cancel label, each
 * with its listener. Fields are public and mutable, read and written directly.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

public final class AlertParams {
    public final ContextThemeWrapper context;
    public final LayoutInflater inflater;
    public boolean cancelable;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemClickListener;
    public ItemListAdapter listAdapter;
    /**
     * Starts at -1, which matches no index of items.
     */
    public int checkedItem = -1;
    public Object selectedItem;
    public Drawable icon;
    public CharSequence title;
    public View customView;
    public String positiveButtonText;
    public String cancelButtonText;
    public String negativeButtonText;
    public DialogButtonListener positiveButtonListener;
    public DialogButtonListener negativeButtonListener;
    public String neutralButtonText;
    public DialogButtonListener neutralButtonListener;

    public AlertParams(ContextThemeWrapper context) {
        this.context = context;
        // Taken from the theme wrapper rather than a bare context, so views it inflates resolve
        // attributes against that wrapper's theme.
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
}
