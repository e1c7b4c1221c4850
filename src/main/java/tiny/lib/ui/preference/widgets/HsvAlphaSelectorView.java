/*
 * Draws a vertical gradient of the current color, fully opaque at the top and fully transparent at
 * the bottom, with a gray bar marking the alpha. setColor and setAlphaValue only store and redraw.
 * A touch maps its height to an alpha, stores it and tells the listener.
 */
package tiny.lib.ui.preference.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical alpha strip of the current color: opaque (255) at the top down to transparent (0) at
 * the bottom. Touching it picks the alpha.
 */
public class HsvAlphaSelectorView extends View {

    public interface OnAlphaChangedListener {
        void onAlphaChanged(HsvAlphaSelectorView source, int alpha);
    }

    private final Paint paint = new Paint();
    private int color = Color.BLACK;
    private int alpha = 255;
    private OnAlphaChangedListener listener;

    public HsvAlphaSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setAlphaValue(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The given color's alpha is forced to 255 for the top and cleared for the bottom, so only
        // its RGB matters.
        int opaque = color | 0xff000000;
        paint.setShader(new LinearGradient(0, 0, 0, h, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        paint.setColor(Color.GRAY);
        // Alpha 255 puts the marker at the top (y = 0), and alpha 0 puts it at the bottom (y = h).
        float y = (1f - alpha / 255f) * h;
        canvas.drawRect(0, y - 2, w, y + 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getHeight() == 0) return false;
        // Touches above or below the view are clamped to the ends. A touch a quarter of the way
        // down gives round(255 × 0.75) = 191.
        float y = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        setAlphaValue(Math.round(255f * (1f - y)));
        if (listener != null) listener.onAlphaChanged(this, alpha);
        // Returning true keeps the rest of the gesture coming to this view, so dragging updates
        // the alpha continuously.
        return true;
    }
}
