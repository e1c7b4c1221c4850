/*
 * SMS variant of the number test: it adds a message-body field, and runTest hides the keyboard,
 * then tests the entered number together with that body against every profile.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.widget.EditText;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;

@InjectLayout(id = "R.layout.sms_test_fragment")
public class SmsTestFragment extends NumberTestFragment {

    @InjectView(id = "R.id.ed_sms_body")
    EditText smsText;

    @Override
    protected void runTest() {
        imm.hideSoftInputFromWindow(smsText.getWindowToken(), 0);
        loadEntriesWithBody(contactEdit.getText().toString(), smsText.getText().toString());
    }

    @Override
    protected void clearExtraInput() {
        smsText.setText("");
    }
}
