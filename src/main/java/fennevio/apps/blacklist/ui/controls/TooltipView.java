/*
 * A dismissible tip banner. It shows a random title and description pair from the tooltips string
 * array, and lets the user step through tips, expand the description, hide the banner for this
 * view, or turn tips off app-wide in AppSettings. Visibility and the title animation are
 * re-evaluated whenever window focus changes, combining that setting with this view's dismissed
 * and userExpanded flags.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;

import java.util.Random;

public class TooltipView extends LinearLayout implements View.OnClickListener
{
    // Pairs of title and description
    private static String[] tooltips;

    private View titleFrame;
    private View expandedFrame;
    private TextView titleView;
    private TextView descriptionView;
    private View closeButton;
    private Button nextButton;
    private Button hideButton;
    private Button disableButton;
    private boolean userExpanded;
    private boolean dismissed;
    private int currentIndex;
    private int tooltipCount;

    public TooltipView(Context context)
    {
        super(context);
        init(context, null);
    }

    public TooltipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // The array is loaded once and shared by all instances. Even indices hold titles and odd
        // indices hold the matching descriptions.
        if (tooltips == null)
        {
            tooltips = context.getResources().getStringArray(R.array.tooltips);
        }

        setOrientation(VERTICAL);
        bindViews();

        // Must follow bindViews, since it writes into the title and description views.
        showRandomTooltip();
    }

    private void bindViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.tooltip_layout, this, true);
        titleFrame = findViewById(R.id.title_frame);
        expandedFrame = findViewById(R.id.tooltip_expanded_frame);
        closeButton = findViewById(R.id.btn_close);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        disableButton = findViewById(R.id.btn_disable);
        hideButton = findViewById(R.id.btn_hide);
        nextButton = findViewById(R.id.btn_next);

        closeButton.setOnClickListener(this);
        titleFrame.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        disableButton.setOnClickListener(this);
    }

    private void animateTitle(boolean animate)
    {
        // Expects the title image's drawable to be an AnimationDrawable, otherwise the cast fails.
        // To stop, it switches to one-shot mode instead of calling stop, so the animation halts
        // after finishing its current cycle.
        AnimationDrawable anim = (AnimationDrawable)((ImageView)findViewById(R.id.title_image)).getDrawable();
        if (animate)
        {
            anim.setOneShot(false);
            anim.start();
        }
        else
            anim.setOneShot(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // Visibility changes only when focus is gained, so losing focus hides nothing. The
        // animation runs only while the banner is shown and before the user has expanded it.
        boolean show = hasWindowFocus && AppSettings.isTooltipsEnabled() && !dismissed;
        {
            if (hasWindowFocus)
                setVisibility(show ? VISIBLE : GONE);
            animateTitle(show && !userExpanded);
        }
    }

    public void dismiss()
    {
        animateTitle(false);
        setVisibility(GONE);
        dismissed = true;
    }

    private void showRandomTooltip()
    {
        // Integer division drops an unpaired last string, so 7 strings give 3 tips. An empty array
        // makes nextInt(0) throw.
        tooltipCount = tooltips.length / 2;

        Random r = new Random();
        currentIndex = r.nextInt(tooltipCount);
        advanceTooltip(0);
    }

    // Moves by the given offset, wrapping around at both ends
    private void advanceTooltip(int direction)
    {
        // With 3 tips, +1 from index 2 gives 0 and -1 from index 0 gives 2. Tip i reads strings 2i
        // and 2i+1.
        int nextIndex = currentIndex + direction;
        if (nextIndex >= tooltipCount) nextIndex = 0;
        if (nextIndex < 0) nextIndex = tooltipCount - 1;

        currentIndex = nextIndex;
        titleView.setText(tooltips[nextIndex*2]);
        descriptionView.setText(tooltips[nextIndex*2 + 1]);
    }

    private boolean isExpanded()
    {
        return expandedFrame.getVisibility() == VISIBLE;
    }

    private void setExpanded(boolean expanded)
    {
        expandedFrame.setVisibility(expanded ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_close:
            case R.id.btn_hide:
                // Close and hide mark only this instance dismissed, so other instances still show
                // tips.
                dismiss();
                break;
            case R.id.btn_next:
                advanceTooltip(1);
                break;
            case R.id.btn_disable:
                // Turns tips off in AppSettings without setting dismissed. Later focus gains still
                // keep the view hidden because the setting is checked there.
                animateTitle(false);
                setVisibility(GONE);
                AppSettings.setTooltipsEnabled(false);
                break;
            case R.id.title_frame:
                // userExpanded stays true for the life of the view, so focus changes never restart
                // the title animation afterwards.
                userExpanded = true;
                animateTitle(false);
                setExpanded(!isExpanded());
                break;
        }
    }
}
