/*
 * Builds and shows an AlertDialog for a preference row and reports how it closed. showDialog calls
 * the subclass hooks in a fixed order: onPrepareDialogBuilder first, then onCreateDialogView,
 * followed by onBindDialogView when a view comes back. Next comes onPrepareDialog before show and
 * onDialogShowing once the dialog is shown. On dismissal it calls onDialogClosed, then
 * onDialogDismissed. Both dialog buttons share one listener, which records the pressed button in
 * whichButton for the dismiss listener to read.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A MetaPreference whose row opens an AlertDialog. Subclasses fill the builder, may add a content
 * view, and take the result when the dialog closes: positive only when the OK button closed it.
 */
public abstract class MetaDialogPreference extends MetaPreference {

    /**
     * Last button pressed in the open dialog; it is read only when the dialog is dismissed.
     */
    private int whichButton;

    public MetaDialogPreference(Context context) {
        super(context);
    }

    public MetaDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showDialog() {
        // Reset on every show. A dialog closed by back or by touching outside runs no button
        // listener, so it reports a negative result instead of the previous dialog's button.
        whichButton = DialogInterface.BUTTON_NEGATIVE;
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                whichButton = which;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setPositiveButton(android.R.string.ok, buttons)
                .setNegativeButton(android.R.string.cancel, buttons);
        onPrepareDialogBuilder(builder);
        // A null view leaves the builder's own content in place, and onBindDialogView is then
        // skipped.
        View view = onCreateDialogView(getContext());
        if (view != null) {
            onBindDialogView(view);
            builder.setView(view);
        }

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Passes the final AlertDialog captured above rather than the DialogInterface
                // argument, so the hook receives the typed dialog.
                onDialogShowing(dialog);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The result is handed on before the dismissal, which may reset pending state.
                onDialogClosed(whichButton == DialogInterface.BUTTON_POSITIVE);
                onDialogDismissed(dialog);
            }
        });
        onPrepareDialog(dialog);
        dialog.show();
    }

    @Override
    protected void onViewClicked(View view) {
        // A subclass that returns false from isDialogPreference keeps the row click but opens no
        // dialog.
        if (isDialogPreference()) showDialog();
    }

    protected boolean isDialogPreference() {
        return true;
    }

    protected abstract void onPrepareDialogBuilder(AlertDialog.Builder builder);

    protected abstract View onCreateDialogView(Context context);

    protected abstract void onBindDialogView(View view);

    protected abstract void onDialogClosed(boolean positiveResult);

    protected void onPrepareDialog(AlertDialog dialog) {
    }

    protected void onDialogShowing(AlertDialog dialog) {
    }

    protected void onDialogDismissed(AlertDialog dialog) {
    }
}
