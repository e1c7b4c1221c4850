/*
 * An EditText that cannot take focus. Tapping it opens DialogHelper's template dialog filled with
 * its current text. It also acts as the dialog's InputListener and copies the input back only when
 * the positive button is pressed.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.DialogHelper;

import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.StringUtils;

public class MacroEditText extends EditText implements View.OnClickListener, DialogUtils.InputListener
{

    public MacroEditText(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public MacroEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MacroEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        // Without focus the field can't be typed into, so taps go to onClick and all editing
        // happens in the dialog.
        setFocusable(false);
        setOnClickListener(this);

        if (attrs != null)
        {
            // Reads the standard android:label attribute. When the attribute is absent, label
            // stays null.
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.label });
            if (a.hasValue(0))
                label = a.getString(0);
            a.recycle();
        }
    }

    private String label;


    @Override
    public void onClick(View v)
    {
        // A null or empty label falls back to the edit string as the title. The hint is null and
        // so is left out.
        DialogHelper.createTemplateDialog(
                StringUtils.defaultIfEmpty(label, getContext().getString(R.string.edit)),
                null, getText().toString(), null,
                true, this,
                R.string.save, R.string.cancel
        ).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, String input)
    {
        // Any other button leaves the current text unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE)
            setText(input);
    }

}
