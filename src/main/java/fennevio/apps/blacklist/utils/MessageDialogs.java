/*
 * Builds the alert dialogs shown for web messages and reports full-version status from AppSettings
 * as the purchase state. createDialog turns the button labels into item names. It then builds a
 * custom inflated layout when either side image is bound, or a simple title-and-text dialog
 * otherwise. Button clicks reach the caller's listener in both cases.
 */
package fennevio.apps.blacklist.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;

import java.util.List;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.ContextTracker;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.wmsg.SimpleWebMessage;

public class MessageDialogs extends SimpleWebMessage {
	
	@Override
	public String baseUrl() {
		return super.baseUrl();
	}
	
	@Override
	protected boolean isPurchased() {
		return AppSettings.isFullVersion();
	}
	
	
	@Override
	protected AlertDialog createDialog(CharSequence title, CharSequence text, DialogImage left, DialogImage right, List<DialogButton> buttons,
			final DialogInterface.OnClickListener listener) {

		// Labels pass through String.valueOf, so a null label becomes the text "null".
		final String[] itemNames = new String[buttons.size()];
		int idx = 0;
		for (DialogButton db : buttons)
			itemNames[idx++] = String.valueOf(db.label);

		AlertDialog dlg;
		// The image views exist only in the custom layout, so a bound image on either side needs
		// it; without images the plain dialog is enough.
		if (left.bound || right.bound) {
			// Fall back to the application context when no current context is available
			final Context context = ContextTracker.getCurrent();
			final View view = LayoutInflater.from(context == null ? BackgroundExecutor.getContext() : context).inflate(R.layout.wmsg_dialog, null);
			if (view != null) {
				wrapImage(view.findViewById(R.id.imageLeft), left);
				wrapImage(view.findViewById(R.id.imageRight), right);
				((TextView) view.findViewById(R.id.dialogTitle)).setText(title);
				((TextView) view.findViewById(R.id.dialogText)).setText(text);

				dlg = DialogUtils.createCustom(null, null, view, new DialogUtils.OnViewClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, View v) {
						// The clicked view is dropped, and only the dialog and button index reach
						// the caller's listener.
						listener.onClick(dialog, which);
					}

				}, itemNames);

			} else
				dlg = null;

		} else
			dlg = DialogUtils.createSimple(title.toString(), text.toString(), true, listener, itemNames);

		return dlg;
	}
}
