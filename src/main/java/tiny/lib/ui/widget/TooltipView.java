/*
 * Each tip is a TextView child of the overlay, with a Tip record in its tag naming the anchor
 * view, the direction and the side. onLayout runs after the normal frame layout and moves every
 * child next to its anchor. It converts window coordinates into the overlay's own and then clamps
 * each tip inside the overlay. Tapping a tip removes that child, and dismissAll removes every
 * child.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An overlay laid over a screen that shows tips next to the views they explain. A tip closes when
 * it is tapped; dismissAll closes them all.
 */
public class TooltipView extends FrameLayout implements View.OnClickListener {

    /**
     * Where a tip stands: UpRight below its anchor, pointing up at it, at the anchor's right edge;
     * the floating ones inside the anchor, centred, at the anchor's side when one is given.
     */
    public enum Direction {
        UpFloating, UpRight, DownFloating, CenterFloating
    }

    /** The side of the anchor that a floating tip keeps to. */
    public enum Anchor {
        Top, Bottom
    }

    /**
     * Kept in the child's tag. onLayout casts every child's tag to it, so children must be added
     * through show.
     */
    private static class Tip {
        final View anchor;
        final Direction direction;
        final Anchor side;

        Tip(View anchor, Direction direction, Anchor side) {
            this.anchor = anchor;
            this.direction = direction;
            this.side = side;
        }
    }

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(int text, View anchor, Direction direction) {
        show(text, anchor, direction, null);
    }

    public void show(int text, View anchor, Direction direction, Anchor side) {
        // 8 dp in pixels, scaled by the screen density.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        TextView tip = new TextView(getContext());
        tip.setText(text);
        tip.setTextColor(Color.BLACK);
        tip.setBackgroundColor(0xf0ffffc0);
        tip.setPadding(padding, padding, padding, padding);
        // No anchor (an action item that is not shown) places the tip on the overlay itself.
        tip.setTag(new Tip(anchor != null ? anchor : this, direction, side));
        tip.setOnClickListener(this);
        addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void dismissAll() {
        removeAllViews();
    }

    @Override
    public void onClick(View tip) {
        removeView(tip);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Tip tip = (Tip) child.getTag();
            tip.anchor.getLocationInWindow(at);
            // Anchor and overlay positions are both in window coordinates, so their difference
            // places the anchor inside the overlay.
            int aLeft = at[0] - own[0], aTop = at[1] - own[1];
            int aRight = aLeft + tip.anchor.getWidth(), aBottom = aTop + tip.anchor.getHeight();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int x, y;
            // Only UpRight differs; every other direction takes the centred branch.
            if (tip.direction == Direction.UpRight) {
                // Right edges are aligned, and the tip's top sits at the anchor's bottom.
                x = aRight - w;
                y = aBottom;
            } else {
                x = (aLeft + aRight - w) / 2;
                // Top keeps the tip's top at the anchor's top, Bottom keeps its bottom at the
                // anchor's bottom, and no side centres it vertically.
                if (tip.side == Anchor.Top) y = aTop;
                else if (tip.side == Anchor.Bottom) y = aBottom - h;
                else y = (aTop + aBottom - h) / 2;
            }
            // Keeps the tip inside the overlay: width 480, tip 200 and x 350 give 280. A tip wider
            // than the overlay ends up at 0.
            x = Math.max(0, Math.min(x, getWidth() - w));
            y = Math.max(0, Math.min(y, getHeight() - h));
            child.layout(x, y, x + w, y + h);
        }
    }
}
