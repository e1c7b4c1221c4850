/*
 * Lets the user reorder a list by dragging a row's grabber. A down event inside a visible grabber
 * is intercepted and stores the row, its position and the starting y. Moves then slide that row,
 * and the up event maps the finger's y to a row position and reports the move to the DropListener.
 * The list never touches its adapter, so the listener must move the item and refresh the data.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import fennevio.apps.blacklist.R;

/**
 * A ListView whose rows are reordered by dragging their grabber view (R.id.grabber). The drop
 * hands the old and new positions to the DropListener, which moves the item.
 */
public class TouchListView extends ListView
{
    public interface DropListener
    {
        void onItemMoved(int from, int to);
    }

    private DropListener dropListener;
    private View dragView;
    private int dragFrom = INVALID_POSITION;
    private float downY;

    public TouchListView(Context context)
    {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener)
    {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION)
            {
                // pointToPosition gives an adapter position, but getChildAt counts shown rows
                // only; e.g. position 12 with position 10 on top is child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                View grabber = row.findViewById(R.id.grabber);
                if (grabber != null && grabber.getVisibility() == VISIBLE)
                {
                    Rect hit = new Rect();
                    grabber.getDrawingRect(hit);
                    // The grabber's rect is moved into the list's coordinates so it can be
                    // compared with the event's x and y.
                    offsetDescendantRectToMyCoords(grabber, hit);
                    if (hit.contains(x, y))
                    {
                        dragFrom = position;
                        dragView = row;
                        downY = ev.getY();
                        row.setAlpha(0.5f);
                        // Taking over the gesture sends the following move and up events to
                        // onTouchEvent instead of the rows.
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragFrom;
                // Read from layout positions, which the translation leaves unchanged, so the
                // dragged row's own slot still counts.
                int to = positionAt((int) ev.getY());
                dragView.setTranslationY(0);
                dragView.setAlpha(1f);
                dragView = null;
                dragFrom = INVALID_POSITION;
                // A cancel, or a drop on the starting row, only restores the row and reports
                // nothing.
                if (ev.getAction() == MotionEvent.ACTION_UP && to != from && dropListener != null)
                    dropListener.onItemMoved(from, to);
                break;
        }
        return true;
    }

    // The row under y; above the rows gives the first shown, below them the last shown.
    private int positionAt(int y)
    {
        // Rows ending at 100, 200 and 300 with position 5 on top: y 150 gives 6, y -20 gives 5, y
        // 500 gives 7.
        int last = getChildCount() - 1;
        for (int i = 0; i < last; i++)
            if (y < getChildAt(i).getBottom())
                return getFirstVisiblePosition() + i;
        return getFirstVisiblePosition() + last;
    }
}
