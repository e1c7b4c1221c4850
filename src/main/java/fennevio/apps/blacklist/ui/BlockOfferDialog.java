/*
 * An activity opened from a notification id that asks whether to block the number recorded under
 * that id. "Yes" opens QuickAddActivity for the number and deletes the record. "No", or cancelling
 * the dialog, turns off notifications for that number and saves the record. A third "never offer"
 * button appears only while the offer-block flag is set, and showing it clears that flag.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.NotifyNumber;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.notifications.NotificationHelper;

import tiny.lib.misc.app.BaseActivity;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.IntentUtils;

public class BlockOfferDialog extends BaseActivity {

    /**
     * NEW_TASK lets this activity be started from a context that is not an activity, such as a
     * notification action. For example, id 42 is stored both as the extra and as the intent data
     * "42".
     */
    public static Intent newIntent ( final int notifyId ) {
        final Intent i = IntentUtils.createIntent(BlockOfferDialog.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("notification_id", notifyId);
        // unique data so that intents for different notifications are not merged
        i.setData(Uri.parse(Integer.toString(notifyId)));

        return i;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields -1, and the activity finishes without showing anything.
        final int id = getIntExtra("notification_id", -1);
        if (id == -1) {
            finish();
            return;
        }

        final NotifyNumber notifyNumber = BlacklistDb.getInstance().notifyNumbers.get(id);

        // When no record matches the id, no dialog is shown.
        if ( null != notifyNumber ) {
            final DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if ( DialogInterface.BUTTON1 == which ) {
                        // The quick-add screen is started before the record is deleted, reading
                        // the number from the still-loaded object.
                        startActivity(QuickAddActivity.createNumberIntent(BlockOfferDialog.this, notifyNumber.notifyNumber.number));

                        BlacklistDb.getInstance().notifyNumbers.delete(notifyNumber);

                        finish();
                    } else if ( DialogInterface.BUTTON2 == which ) {
                        // "No" keeps the record but stops further notifications for this number by
                        // saving shouldNotify as false.
                        notifyNumber.notifyNumber.shouldNotify = false;

                        notifyNumber.notifyNumber.save();

                        finish();
                    } else if ( DialogInterface.BUTTON3 == which ) {
                        // The "never offer" button clears a different setting (setOfferEnabled)
                        // than the flag cleared below (setOfferBlockEnabled).
                        AppSettings.setOfferEnabled(false);
                        finish();
                    }
                }
            };

             NotificationHelper.getInstance().cancelFor(notifyNumber);
             // The notification is cancelled and the counter reset as soon as the dialog opens;
             // the counter change is made on the loaded object, with no save() called here.
             notifyNumber.notifyNumber.ncount = 0;

            AlertDialog dialog;
            if ( AppSettings.isOfferBlockEnabled() ) {
                 dialog = DialogUtils.buildDialog( getString(R.string.app_name), getString(R.string.msg_offer_block, notifyNumber.getDisplayName()), true, choiceListener,
                        R.string.yes,
                        R.string.no,
                        R.string.never_offer
                );

                // The flag is cleared once the three-button dialog has been built, so later offers
                // show only yes and no.
                AppSettings.setOfferBlockEnabled( false );
            } else
                dialog = DialogUtils.buildDialog(getString(R.string.app_name), getString(R.string.msg_offer_block, notifyNumber.getDisplayName()), true, choiceListener,
                        R.string.yes,
                        R.string.no
                );

            // Cancelling the dialog with back or an outside tap has the same effect as "No".
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyNumber.notifyNumber.shouldNotify = false;

                    notifyNumber.notifyNumber.save();

                    finish();
                }
            });

            dialog.show();
        }
    }
}
