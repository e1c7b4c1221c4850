/*
 * Builds the app's dialogs on top of DialogUtils: a notice whose "don't show again" checkbox is
 * stored in AppSettings, and a template editor with a help line, a multi-line EditText and an
 * "insert macro" button. The button opens a PopupMenuWindow, and its menu listener turns the
 * chosen item into a placeholder through getInsertText and inserts it at the cursor. The entered
 * text reaches the caller's InputListener through the OnViewClickListener that is passed to
 * setDialogView. All views are created from the activity held in activityRef.
 */
package fennevio.apps.blacklist.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;

import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.menu.OnMenuItemSelectedListener;
import tiny.lib.ui.widget.PopupMenuWindow;

public class DialogHelper extends DialogUtils
{
    /**
     * Resolves the three string resource ids with getString and passes them to the String
     * overload, which leaves out the default text and the hint when they come back empty.
     */
    public static AlertDialog createTemplateDialog(int titleRes, int text, String def, int hint, boolean cancelable, InputListener listener, int ... buttonTitles)
    {
        return createTemplateDialog(getString(titleRes), getString(text), def, getString(hint), cancelable, listener, buttonTitles);
    }

    // Maps a macro menu item to the placeholder text inserted into the template
    private static String getInsertText(int menuItem)
    {
        // Unknown ids leave the result as the empty string, which the menu listener treats as
        // nothing to insert.
        String text = "";
        switch (menuItem)
        {
            case R.id.menu_insert_number:
                text = "$number";
                break;
            case R.id.menu_insert_name:
                text = "$name";
                break;
            case R.id.menu_insert_name_or_number:
                text = "$name.or.number";
                break;
            case R.id.menu_insert_name_and_number:
                text = "$name.and.number";
                break;
            case R.id.menu_insert_body:
                text = "$body";
                break;
        }
        return text;
    }


    /**
     * Shows the notice only while the boolean stored under prefKey is false. Pressing OK saves the
     * checkbox state under the same key, so a ticked box makes later calls skip the dialog. When
     * the dialog is skipped, onClick gets a null dialog and which 0, which matches no
     * DialogInterface button constant, so callers must not use the dialog argument.
     */
    public static void showDontShowDialog(
        final int titleRes, final int text,
        final int prefKey, final DialogInterface.OnClickListener onClick
    )
    {
        if (!AppSettings.getPrefs().getBoolean(prefKey, R.bool.def_dialogs_dont_show))
        {
            final View dontshowView = activityRef.get().getLayoutInflater().inflate(R.layout.dialog_dunshow, null);
            final CheckBox checkBox = dontshowView.findViewById(R.id.cb_dunshow);
            buildViewDialog(
                getString(titleRes), getString(text),
                true, dontshowView,
                new OnViewClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, View selector)
                    {
                        // The preference is saved before the caller's listener runs, so the
                        // listener already sees the new value.
                        AppSettings.getPrefs().putBoolean(prefKey, checkBox.isChecked());
                        if (onClick != null)
                            onClick.onClick(dialog, which);
                    }
                },
                R.string.ok
            ).show();
        }
        else if (onClick != null)
            onClick.onClick(null, 0);
    }

    /**
     * Assembles a vertical layout of help text, editor and macro row, then hands it to
     * setDialogView together with the button titles. A null listener yields a null callback, so no
     * input is reported from this method in that case.
     */
    public static AlertDialog createTemplateDialog(
        String title, String text, String def, String hint,
        boolean cancelable, final InputListener listener, int ... buttonTitles
    )
    {
        AlertDialog dialog = buildDialog(title, text, cancelable);

        Context ctx = dialog.getContext();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setPadding(7, 7, 7, 7);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);


        TextView tmplHelp = new TextView(ctx);
        tmplHelp.setText(R.string.text_template_dialog_text);
        tmplHelp.setTextSize(TypedValue.COMPLEX_UNIT_PX, activityRef.get().getResources().getDimension(R.dimen.textSizeXSmall));
        tmplHelp.setPadding(2, 0, 2, 7);
        layout.addView(tmplHelp, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // The editor shows three to five lines, aligned top-left, so multi-line templates fit.
        final EditText editText = new EditText(activityRef.get());
        editText.setMaxLines(5);
        editText.setMinLines(3);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        if (!StringUtils.isEmpty(def))
            editText.setText(def);
        if (!StringUtils.isEmpty(hint))
            editText.setHint(hint);
        layout.addView(editText, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        OnViewClickListener callback = listener == null ? null : new OnViewClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which, View selector)
            {
                // Reads the editor's text at click time, so typed edits and inserted macros made
                // up to the button press are reported.
                listener.onClick(dialog, which, editText.getText() != null ? editText.getText().toString() : null);
            }
        };

        final OnMenuItemSelectedListener menuListener = new OnMenuItemSelectedListener()
        {
            @Override
            public void onMenuItemSelected(MenuItem item)
            {
                String insertText = getInsertText(item.getItemId());
                if (!StringUtils.isEmpty(insertText))
                {
                    // getSelectionStart returns -1 when the editor has no selection, and that is
                    // clamped to 0 so the placeholder goes at the start. For example, with "Hi "
                    // and the cursor at 3, choosing the name item gives "Hi $name".
                    int cursor = editText.getSelectionStart();
                    if (cursor < 0)
                        cursor = 0;
                    if (editText.getText() == null)
                        editText.setText("");
                    editText.getText().insert(cursor, insertText);
                }
            }
        };

        View.OnClickListener insertClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenuWindow menu = new PopupMenuWindow(activityRef.get(), R.menu.menu_popup_insert_macro);
                menu.setOnMenuItemSelectedListener(menuListener);
                // The negative button height is passed as the popup's vertical offset relative to
                // the button.
                menu.show(v, 0, -v.getHeight());
            }
        };
        Button insertMacroButton;
        LinearLayout insertMacroLayout = new LinearLayout(activityRef.get());
        insertMacroLayout.setOrientation(LinearLayout.HORIZONTAL);
        insertMacroButton = new Button(activityRef.get());
        insertMacroButton.setText(R.string.insert_macro);
        insertMacroButton.setOnClickListener(insertClickListener);
        // An empty TextView and the button each get weight 1, so they split the row's width and
        // the button sits in the right half.
        insertMacroLayout.addView(new TextView(activityRef.get()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2, 1));
        insertMacroLayout.addView(insertMacroButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(insertMacroLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog that setDialogView returns, with this layout and the given buttons, is what
        // callers show.
        return setDialogView(dialog, layout, callback, buttonTitles);
    }

}
