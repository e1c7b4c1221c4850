/*
 * Draws a vertical rainbow of hues with a white bar at the current hue, and turns touches into a
 * hue for the listener. setHue only stores and redraws; only touches call the listener.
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
 * Vertical hue strip: 360 at the top down to 0 at the bottom. Touching it picks the hue.
 */
public class HsvHueSelectorView extends View {

    public interface OnHueChangedListener {
        void onHueChanged(HsvHueSelectorView source, float hue);
    }

    private final Paint paint = new Paint();
    private float hue;
    private OnHueChangedListener listener;

    public HsvHueSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHueChangedListener(OnHueChangedListener listener) {
        this.listener = listener;
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++)
            colors[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, 0, 0, h, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        // Hue 360 sits at the top and 0 at the bottom, matching the stop order above.
        float y = (1f - hue / 360f) * h;
        canvas.drawRect(0, y - 2, w, y + 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch height is divided by the view height below, so nothing is handled while it is
        // zero.
        if (!isEnabled() || getHeight() == 0) return false;
        // Clamped, so touches past either end give 0 or 360; a touch halfway down gives 180.
        float y = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        setHue(360f * (1f - y));
        if (listener != null) listener.onHueChanged(this, hue);
        return true;
    }
}
