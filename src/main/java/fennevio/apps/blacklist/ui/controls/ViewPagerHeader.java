/*
 * Draws a row of page titles with a moving tab bar, driven from outside: the owner adds one tab
 * per page, forwards the pager's scrolling to setScrollPosition and the settled page to
 * setDisplayedPage. Each title's child index is its page position, which clicks report back
 * through the HeaderClickListener; the header never changes pages itself. The bottom line, tab bar
 * and top shadow are drawn over the titles, after the children.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip above a ViewPager: one equal-width title per page, the shown page's title in the
 * active color, and a tab bar under the titles that follows the pager's scrolling.
 */
public class ViewPagerHeader extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
    public interface HeaderClickListener
    {
        /**
         * Called for a click on any other page's title; switching the page is left to the
         * listener.
         */
        void onHeaderClick(int position);

        /** A click on the title of the page already shown. */
        default void onHeaderReselected(int position)
        {
        }

        default void onHeaderLongClick(int position)
        {
        }
    }

    private final Paint paint = new Paint();
    private HeaderClickListener listener;
    private int activeTextColor = Color.WHITE;
    private int inActiveTextColor = Color.GRAY;
    private int tabColor = Color.WHITE;
    private boolean topShadowVisible = true;
    private boolean bottomBarVisible = true;
    private boolean tabVisible = true;
    private int displayedPage;
    private float scrollPosition;

    public ViewPagerHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOnHeaderClickListener(HeaderClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Adds a page's title, with an icon unless icon is 0.
     */
    public void addTab(int icon, String title)
    {
        TextView tab = new TextView(getContext());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(padding, padding, padding, padding);
        tab.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        tab.setOnClickListener(this);
        tab.setOnLongClickListener(this);
        // Zero width with weight 1 gives every title an equal share of the width, whatever its
        // text.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        updateTitles();
    }

    public void setScrollPosition(int position, float positionOffset, int positionOffsetPixels)
    {
        // The pixel offset is ignored; e.g. position 1 with offset 0.5 puts the bar halfway
        // between the second and third titles.
        scrollPosition = position + positionOffset;
        invalidate();
    }

    public void setDisplayedPage(int position)
    {
        displayedPage = position;
        // Snaps the bar to the page, dropping any fractional scroll left over from a drag.
        scrollPosition = position;
        updateTitles();
        invalidate();
    }

    public void setActiveTextColor(int color)
    {
        activeTextColor = color;
        updateTitles();
    }

    public void setInActiveTextColor(int color)
    {
        inActiveTextColor = color;
        updateTitles();
    }

    /** The header's background, into which its edges fade. */
    public void setFadingEdgeColor(int color)
    {
        setBackgroundColor(color);
    }

    public void setTabColor(int color)
    {
        tabColor = color;
        invalidate();
    }

    public void setTopShadowVisible(boolean visible)
    {
        topShadowVisible = visible;
        invalidate();
    }

    public void setBottomBarVisible(boolean visible)
    {
        bottomBarVisible = visible;
        invalidate();
    }

    public void setTabVisible(boolean visible)
    {
        tabVisible = visible;
        invalidate();
    }

    private void updateTitles()
    {
        // Every child is cast to TextView, so only addTab may add children.
        for (int i = 0; i < getChildCount(); i++)
            ((TextView) getChildAt(i)).setTextColor(i == displayedPage ? activeTextColor : inActiveTextColor);
    }

    @Override
    public void onClick(View v)
    {
        int position = indexOfChild(v);
        if (listener == null)
            return;
        if (position == displayedPage)
            listener.onHeaderReselected(position);
        else
            listener.onHeaderClick(position);
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (listener != null)
            listener.onHeaderLongClick(indexOfChild(v));
        // The long click counts as handled only when a listener took it.
        return listener != null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        int width = getWidth();
        int height = getHeight();

        // The top shadow leaves its gradient on the shared paint, so it is cleared here or the
        // next frame's bars would be painted with it.
        paint.setShader(null);
        paint.setColor(tabColor);
        if (bottomBarVisible)
            canvas.drawRect(0, height - dp, width, height, paint);
        if (tabVisible && getChildCount() > 0)
        {
            // Each tab is the width over the title count; e.g. 300 px and 3 titles give 100 px,
            // and a scroll position of 1.5 draws the 4 dp bar from 150 to 250.
            float tabWidth = (float) width / getChildCount();
            canvas.drawRect(scrollPosition * tabWidth, height - 4 * dp, (scrollPosition + 1) * tabWidth, height, paint);
        }
        if (topShadowVisible)
        {
            // A 4 dp gradient from translucent black at the top edge to fully transparent.
            paint.setShader(new LinearGradient(0, 0, 0, 4 * dp, 0x60000000, 0, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, 4 * dp, paint);
        }
    }
}
