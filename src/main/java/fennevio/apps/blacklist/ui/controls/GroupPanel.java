/*
 * Shows or hides a settings panel through setExpanded; hiding uses GONE rather than INVISIBLE, so
 * the panel also gives up its space and the views below move up.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A group of settings that collapses out of the screen when its group does not apply.
 */
public class GroupPanel extends LinearLayout
{

    public GroupPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded)
    {
        setVisibility(expanded ? VISIBLE : GONE);
    }
}
