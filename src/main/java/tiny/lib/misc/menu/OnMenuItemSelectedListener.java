/*
 * Receives the item picked from a popup menu.
 */
package tiny.lib.misc.menu;

import android.view.MenuItem;

/**
 * Told which item of a popup menu was picked.
 */
public interface OnMenuItemSelectedListener {
    void onMenuItemSelected(MenuItem item);
}
