/*
 * Builds a dialog-like layout in code in onCreate: a padded vertical column with the message on
 * top and a right-aligned bar of buttons below. setMessage and setButtons fill those views, so
 * they can only be called after onCreate. Each button carries its DialogInterface constant as a
 * tag. onClick hands that tag to onButtonClick, which decides whether the activity finishes.
 */
package tiny.lib.ui.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An activity that looks like an alert dialog (under a dialog theme, which shows its title): a
 * message and up to three buttons (positive, negative, neutral in the order given). A button
 * closes it when onButtonClick returns true.
 */
public class AlertActivity extends Activity implements View.OnClickListener {

    /**
     * Label i passed to setButtons gets BUTTONS[i], so at most three labels fit.
     */
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL};

    private TextView messageView;
    private LinearLayout buttonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp in pixels; at density 2 this is 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        messageView = new TextView(this);
        messageView.setPadding(0, 0, 0, padding);
        content.addView(messageView);
        buttonBar = new LinearLayout(this);
        buttonBar.setGravity(Gravity.END);
        content.addView(buttonBar);
        setContentView(content);
    }

    public void setMessage(int message) {
        messageView.setText(message);
    }

    public void setButtons(int... labels) {
        // Clears earlier buttons, so a second call replaces the set instead of adding to it.
        buttonBar.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setTag(BUTTONS[i]);
            button.setOnClickListener(this);
            buttonBar.addView(button);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed DialogInterface constant that setButtons stored.
        if (onButtonClick((Integer) v.getTag())) finish();
    }

    /**
     * which is one of DialogInterface.BUTTON_*. Returns whether the alert closes.
     */
    protected boolean onButtonClick(int which) {
        return true;
    }
}
