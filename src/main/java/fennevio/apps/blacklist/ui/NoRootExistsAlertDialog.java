/*
 * Alert activity that shows the root-not-exists message with one OK button; pressing OK finishes
 * it, and each onCreate stores the newest instance in a static field.
 */
package fennevio.apps.blacklist.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import fennevio.apps.blacklist.R;

import tiny.lib.ui.widget.AlertActivity;

public class NoRootExistsAlertDialog extends AlertActivity {

    static public NoRootExistsAlertDialog instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each creation overwrites instance with the newest activity; nothing in this class clears
        // it.
        instance = this;

        setTitle(R.string.app_name);
        setMessage(R.string.msg_error_root_not_exists);
        setButtons(R.string.ok);

    }

    @Override
    protected boolean onButtonClick(int button) {

        if(button == DialogInterface.BUTTON_POSITIVE){
            finish();
        }

        // Returns false for every button, after finishing on BUTTON_POSITIVE.
        return false;
    }
}
