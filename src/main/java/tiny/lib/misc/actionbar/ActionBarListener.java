/*
 * Single-method listener that ActionBarView calls with the MenuItem behind a clicked button or a
 * picked popup entry.
 */
package tiny.lib.misc.actionbar;

import android.view.MenuItem;

/**
 * Told when an action item of an ActionBarView, or an item of its sub menus, is clicked.
 */
public interface ActionBarListener {
    void onActionItemClick(MenuItem item);
}
