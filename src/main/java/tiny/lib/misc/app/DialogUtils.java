/*
 * Creates dialogs on the activity held weakly by activityRef, so attach (or another setter of
 * activityRef) has to have run before any builder is called. String ids pass through getString,
 * which turns 0 into null. buildDialog makes the AlertDialog, and setButtons maps each label onto
 * the positive, negative and neutral slots in turn. runWithProgress pairs a ProgressDialog with a
 * background thread: a delayed show runs only while Holder.finished is false, and the completion
 * step on the main thread sets finished, dismisses the dialog and reports the outcome to the
 * Callback.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.menu.ListMenu;
import tiny.lib.misc.utils.ThreadUtils;

/**
 * Builds the app's dialogs on the current activity. Buttons are string ids for the positive,
 * negative and neutral button, in that order; a title or message id of 0 means none.
 */
public class DialogUtils {

    /**
     * Receives the button constant and the text of the dialog's EditText, read at the moment the
     * button is pressed.
     */
    public interface InputListener {
        void onClick(DialogInterface dialog, int which, String input);
    }

    /**
     * Receives the custom view the dialog holds, so the listener can read its widgets when a
     * button is clicked.
     */
    public interface OnViewClickListener {
        void onClick(DialogInterface dialog, int which, View view);
    }

    /**
     * Called with the visible menu item that was clicked and the data given to createMenuDialog,
     * unchanged.
     */
    public interface OnItemSelectedListener<T> {
        void onItemSelected(DialogInterface dialog, MenuItem item, T data);
    }

    /**
     * Handle of a running progress task.
     */
    public static class Holder {
        /**
         * The dialog that runWithProgress shows; the same instance is passed to every Callback
         * method.
         */
        public final ProgressDialog dialog;
        /**
         * Set on the main thread once the background work has ended. The delayed show checks it,
         * so a task that ends before delayMs never shows the dialog; volatile makes the write
         * visible to any thread that reads it.
         */
        volatile boolean finished;

        Holder(ProgressDialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * Work run by runWithProgress: doInBackground off the main thread, the other steps on it.
     */
    public abstract static class Callback {
        /**
         * Runs on the ThreadUtils background thread; a RuntimeException thrown here is caught and
         * reported as success == false.
         */
        public abstract void doInBackground(Holder holder);

        /**
         * success is false when doInBackground threw.
         */
        public void onFinished(Holder holder, boolean success) {
        }

        public void onCancel(Holder holder) {
        }
    }

    /**
     * Slot order for button labels: index 0 is positive, 1 negative, 2 neutral; setButtons ignores
     * any label past the third.
     */
    private static final int[] BUTTONS = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

    /**
     * Weak, so a finished activity can be collected; it starts empty, so getActivity returns null
     * until attach runs.
     */
    protected static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    public static void attach(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * The activity last created or resumed (ContextTracker attaches it), or the one a caller
     * attached.
     */
    private static Activity getActivity() {
        return activityRef.get();
    }

    public static String getString(int resId) {
        // Id 0 maps to null, which lets callers pass 0 for an absent title, message or hint; other
        // ids are resolved through BackgroundExecutor.
        return resId == 0 ? null : BackgroundExecutor.getString(resId);
    }

    private static CharSequence[] labels(int[] buttons) {
        // A null id array gives an empty label array and so no buttons; each id is resolved on its
        // own, so a 0 entry yields a null label.
        final CharSequence[] labels = new CharSequence[buttons == null ? 0 : buttons.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = getString(buttons[i]);
        return labels;
    }

    private static AlertDialog setButtons(AlertDialog dialog, final DialogInterface.OnClickListener listener, CharSequence[] labels) {
        // Bounded by both arrays: five labels still set only three buttons, and one label sets
        // only the positive button.
        for (int i = 0; i < labels.length && i < BUTTONS.length; i++)
            dialog.setButton(BUTTONS[i], labels[i], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onClick(dialog, which);
                }
            });
        return dialog;
    }

    private static DialogInterface.OnClickListener viewClick(final OnViewClickListener listener, final View view) {
        // Returns null for a null listener, which setButtons accepts; otherwise the view captured
        // here is handed on with every click.
        return listener == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which, view);
            }
        };
    }

    public static AlertDialog buildDialog(String title, String text, boolean cancelable) {
        // Every dialog builder in this class ends here; title and text may be null for none.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text).setCancelable(cancelable).create();
    }

    public static AlertDialog buildDialog(String title, String text, boolean cancelable, DialogInterface.OnClickListener listener, int... buttons) {
        // One listener serves all buttons; its which argument tells them apart.
        return setButtons(buildDialog(title, text, cancelable), listener, labels(buttons));
    }

    public static AlertDialog createAlert(int title, int text, boolean cancelable, DialogInterface.OnClickListener listener, int... buttons) {
        return buildDialog(getString(title), getString(text), cancelable, listener, buttons);
    }

    public static AlertDialog createSimple(String title, String text, boolean cancelable, DialogInterface.OnClickListener listener, String... buttons) {
        // Takes literal labels instead of ids, so no getString lookup is made.
        return setButtons(buildDialog(title, text, cancelable), listener, buttons);
    }

    public static AlertDialog setDialogView(AlertDialog dialog, View view, OnViewClickListener listener, int... buttons) {
        dialog.setView(view);
        // Button clicks report the same view that was set as content, so the listener can read
        // what the user entered.
        return setButtons(dialog, viewClick(listener, view), labels(buttons));
    }

    public static AlertDialog buildViewDialog(String title, String text, boolean cancelable, View view, OnViewClickListener listener, int... buttons) {
        return setDialogView(buildDialog(title, text, cancelable), view, listener, buttons);
    }

    public static AlertDialog createCustom(String title, String text, View view, OnViewClickListener listener, String... buttons) {
        // Always cancelable, unlike buildViewDialog, which takes the flag.
        final AlertDialog dialog = buildDialog(title, text, true);
        dialog.setView(view);
        return setButtons(dialog, viewClick(listener, view), buttons);
    }

    /**
     * Puts one EditText with the given input type, default text and hint into a dialog; the
     * listener gets the field's text as a String instead of the view.
     */
    private static AlertDialog createInput(String title, String text, String def, String hint, boolean cancelable, final InputListener listener, int inputType, int... buttons) {
        final AlertDialog dialog = buildDialog(title, text, cancelable);
        final EditText edit = new EditText(dialog.getContext());
        edit.setInputType(inputType);
        edit.setText(def);
        edit.setHint(hint);
        return setDialogView(dialog, edit, listener == null ? null : new OnViewClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, View view) {
                // Read at click time, so the listener sees whatever the user typed last.
                listener.onClick(dialog, which, edit.getText().toString());
            }
        }, buttons);
    }

    public static AlertDialog createInputDialog(String title, String text, String def, String hint, boolean cancelable, InputListener listener, int... buttons) {
        return createInput(title, text, def, hint, cancelable, listener, InputType.TYPE_CLASS_TEXT, buttons);
    }

    public static AlertDialog createInputDialog(int title, int text, String def, int hint, boolean cancelable, InputListener listener, int... buttons) {
        return createInputDialog(getString(title), getString(text), def, getString(hint), cancelable, listener, buttons);
    }

    public static AlertDialog createPasswordDialog(int title, int text, String def, boolean cancelable, InputListener listener, int... buttons) {
        // Combines the text class with the password variation so the input is masked; no hint is
        // set.
        return createInput(getString(title), getString(text), def, null, cancelable, listener,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, buttons);
    }

    public static Dialog createTimePicker(int title, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
        final Activity activity = getActivity();
        // The 12- or 24-hour display follows the device setting read through the activity.
        final TimePickerDialog dialog = new TimePickerDialog(activity, listener, hour, minute, DateFormat.is24HourFormat(activity));
        // 0 keeps the picker's own title; any other id goes straight to setTitle.
        if (title != 0)
            dialog.setTitle(title);
        return dialog;
    }

    public static AlertDialog createMultiChoice(String title, String[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener itemListener,
            DialogInterface.OnClickListener listener, int... buttons) {
        // checked may be null for all unchecked; itemListener sees each toggle, while listener
        // sees only the buttons.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMultiChoiceItems(items, checked, itemListener).create();
        return setButtons(dialog, listener, labels(buttons));
    }

    /**
     * Lists the visible items of menu; a click hands the item and data to listener.
     */
    public static <T> AlertDialog createMenuDialog(Menu menu, final OnItemSelectedListener<T> listener, final T data) {
        // Hidden items are skipped, so the which index of a click is a position in this filtered
        // list, not in menu; items maps it back.
        final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                items.add(menu.getItem(i));
        final CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = items.get(i).getTitle();
        // Example: when the second of three items is hidden, clicking the second row gives which
        // == 1, and items.get(1) is the menu's third item.
        return new AlertDialog.Builder(getActivity()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemSelected(dialog, items.get(which), data);
            }
        }).create();
    }

    public static <T> AlertDialog createMenuDialog(int menuRes, OnItemSelectedListener<T> listener, T data) {
        final Activity activity = getActivity();
        // The resource is inflated into a fresh ListMenu with the activity's menu inflater, then
        // listed like any other menu.
        final ListMenu menu = new ListMenu(activity, true);
        activity.getMenuInflater().inflate(menuRes, menu);
        return createMenuDialog(menu, listener, data);
    }

    public static ProgressDialog createProgressDialog(int title, int text, boolean cancelable, boolean cancelOnTouchOutside) {
        // Title and text ids of 0 become null through getString.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getString(title));
        dialog.setMessage(getString(text));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    /**
     * Runs task.doInBackground off the main thread behind a progress dialog shown after delayMs,
     * then dismisses the dialog and calls task.onFinished on the main thread.
     */
    public static void runWithProgress(int title, int text, boolean cancelable, final Callback task, long delayMs, boolean cancelOnTouchOutside) {
        final Holder holder = new Holder(createProgressDialog(title, text, cancelable, cancelOnTouchOutside));
        // Cancelling only notifies the task; the background work keeps running, and onFinished
        // still arrives when it ends.
        holder.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.onCancel(holder);
            }
        });
        // Runs on the main thread; checking finished here keeps a task that ended within delayMs
        // from showing the dialog at all.
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                if (!holder.finished)
                    holder.dialog.show();
            }
        };
        // Example: with delayMs 500, a task that takes 200 ms never shows the dialog; with delayMs
        // 0 the dialog shows at once.
        if (delayMs > 0)
            BackgroundExecutor.postDelayed(show, delayMs);
        else
            show.run();

        // Started after the show is scheduled, so with delayMs 0 the dialog is already visible
        // when the work begins.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Stays false when doInBackground throws a RuntimeException.
                boolean success = false;
                try {
                    task.doInBackground(holder);
                    success = true;
                } catch (RuntimeException e) {
                    // reported to onFinished as success == false
                }
                // Copied into a final local so the posted Runnable can capture it.
                final boolean result = success;
                // Posted so that finished, the dismiss and onFinished all happen on the main
                // thread, in the same order as the delayed show.
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before dismissing so that a show still pending from postDelayed sees
                        // it and does nothing.
                        holder.finished = true;
                        // Checked because the dialog may never have been shown, or may already
                        // have been cancelled.
                        if (holder.dialog.isShowing())
                            holder.dialog.dismiss();
                        task.onFinished(holder, result);
                    }
                });
            }
        });
    }
}
