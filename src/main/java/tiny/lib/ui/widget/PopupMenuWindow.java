/*
 * Turns a Menu into a modal ListPopupWindow anchored to a view. Each show takes a fresh snapshot
 * of the visible items into shownItems and of their titles into the adapter, so list positions and
 * menu items stay aligned until the next show. A click dismisses the popup and passes the item at
 * that position to the listener. The popup object is rebuilt on every show, and isShowing and
 * dismiss act on the latest one.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.menu.ListMenu;
import tiny.lib.misc.menu.OnMenuItemSelectedListener;

/**
 * Shows the visible items of a menu as a list beside an anchor view; the picked item goes to the
 * listener. Checkable items show their check mark.
 */
public class PopupMenuWindow implements AdapterView.OnItemClickListener {
    private final Context context;
    private final Menu menu;
    /**
     * List position i maps to shownItems.get(i): with items A, hidden B and C, position 1 is C.
     */
    private final List<MenuItem> shownItems = new ArrayList<MenuItem>();
    private ListPopupWindow popup;
    private OnMenuItemSelectedListener listener;

    public PopupMenuWindow(Context context, int menuRes) {
        this(context, new ListMenu(context, true));
        // Runs after this(...), so the menu field already holds the new ListMenu that the resource
        // fills.
        new MenuInflater(context).inflate(menuRes, menu);
    }

    public PopupMenuWindow(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        show(anchor, 0, 0);
    }

    public void show(View anchor, int xOffset, int yOffset) {
        shownItems.clear();
        final List<CharSequence> titles = new ArrayList<CharSequence>();
        boolean checkable = false;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                shownItems.add(item);
                titles.add(item.getTitle());
                // A single checkable item switches the whole list to the checked row layout.
                checkable |= item.isCheckable();
            }
        }

        popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setHorizontalOffset(xOffset);
        popup.setVerticalOffset(yOffset);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<CharSequence>(context, checkable ? android.R.layout.simple_list_item_checked : android.R.layout.simple_list_item_1, titles));
        popup.setOnItemClickListener(this);
        popup.show();

        // Done after show, because ListPopupWindow creates its ListView only when shown.
        // Multiple-choice mode lets each row keep its own check mark.
        if (checkable) {
            final ListView list = popup.getListView();
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            for (int i = 0; i < shownItems.size(); i++)
                list.setItemChecked(i, shownItems.get(i).isChecked());
        }
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null)
            popup.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is dismissed before the listener runs, so a listener that shows another popup
        // is not closed by this call.
        dismiss();
        if (listener != null)
            listener.onMenuItemSelected(shownItems.get(position));
    }
}
