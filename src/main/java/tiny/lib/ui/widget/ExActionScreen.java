/*
 * LinearLayout with no added behavior, usable from XML through its two-argument constructor.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The start screen's panel of action buttons.
 */
public class ExActionScreen extends LinearLayout {

    public ExActionScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
