/*
 * Builds the bar's child views once, in the constructor, and fills the action area from a menu
 * resource in setMenu. Each action button carries its MenuItem's id. onClick uses that id to look
 * the item up again in the menu built by setMenu, reports it, and opens a PopupMenuWindow when the
 * item has a sub menu. The popup reports back through onMenuItemSelected, so both paths reach the
 * one ActionBarListener. Action buttons exist only after setMenu, and each call replaces both the
 * menu and the buttons together.
 */
package tiny.lib.misc.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tiny.lib.misc.layout.LayoutParamsHelper;
import tiny.lib.misc.menu.ListMenu;
import tiny.lib.misc.menu.OnMenuItemSelectedListener;
import tiny.lib.ui.widget.PopupMenuWindow;

/**
 * The bar at the top of a screen: back button, icon, title and subtitle, and the items of a menu
 * resource as action buttons. The back button has no id, so its click reaches the back listener
 * with getId() == -1. An item with a sub menu reports its own click first, then shows the sub
 * menu, whose picked item is reported too.
 */
public class ActionBarView extends LinearLayout implements View.OnClickListener, OnMenuItemSelectedListener {
    private final ImageButton backButton;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subTitleView;
    private final LinearLayout itemsView;
    /**
     * The menu behind the current buttons; null until setMenu is called.
     */
    private ListMenu menu;
    private ActionBarListener actionListener;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        backButton = new ImageButton(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        addView(backButton);
        iconView = new ImageView(context);
        addView(iconView);

        final LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titles.addView(titleView);
        subTitleView = new TextView(context);
        subTitleView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        subTitleView.setVisibility(GONE);
        titles.addView(subTitleView);
        // Zero width with weight 1 makes the title block take all the width left over by the back
        // button, icon and action buttons, which pushes the actions to the end.
        addView(titles, new LinearLayout.LayoutParams(0, LayoutParamsHelper.WRAP, 1));

        itemsView = new LinearLayout(context);
        addView(itemsView);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSubTitle(int resId) {
        setSubTitle(getContext().getText(resId));
    }

    public void setSubTitle(CharSequence subTitle) {
        subTitleView.setText(subTitle);
        // Hidden for null or empty text so it takes no vertical space under the title.
        subTitleView.setVisibility(subTitle == null || subTitle.length() == 0 ? GONE : VISIBLE);
    }

    public void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setOnActionClickListener(ActionBarListener listener) {
        actionListener = listener;
    }

    /**
     * Shows the visible items of the menu resource as action buttons, in place of the former ones.
     */
    public void setMenu(int menuRes) {
        menu = new ListMenu(getContext(), true);
        new MenuInflater(getContext()).inflate(menuRes, menu);
        // Old buttons are removed so that repeated calls don't stack up items from earlier menus.
        itemsView.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;

            final View button;
            // Icon items become image buttons, with the title as content description for
            // accessibility; items without an icon show their title as text.
            if (item.getIcon() != null) {
                button = new ImageButton(getContext());
                ((ImageButton) button).setImageDrawable(item.getIcon());
                button.setContentDescription(item.getTitle());
            } else {
                button = new Button(getContext());
                ((Button) button).setText(item.getTitle());
            }
            // The id links the button back to its item in onClick; the enabled state is copied
            // once, so changing the MenuItem later does not update the button.
            button.setId(item.getItemId());
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(this);
            itemsView.addView(button);
        }
    }

    /**
     * The button of the action item with this id, or null.
     */
    public View findItemView(int itemId) {
        // Searches only the action area, so the back button and the title views are never
        // returned.
        return itemsView.findViewById(itemId);
    }

    @Override
    public void onClick(View v) {
        // Only action buttons get this listener, so the id comes from an item of the menu that
        // setMenu built.
        final MenuItem item = menu.findItem(v.getId());
        onMenuItemSelected(item);
        if (item.hasSubMenu()) {
            final PopupMenuWindow popup = new PopupMenuWindow(getContext(), item.getSubMenu());
            popup.setOnMenuItemSelectedListener(this);
            popup.show(v);
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Without a listener the clicks are dropped.
        if (actionListener != null)
            actionListener.onActionItemClick(item);
    }
}
