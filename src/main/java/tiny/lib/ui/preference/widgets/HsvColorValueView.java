/*
 * Paints the saturation/value plane for the current hue, with a circle at the current saturation
 * and value. setHSV and setHue only store and redraw; they never call the listener. A touch sets
 * both components from its position, redraws, and reports them with touched set to true.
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
 * Saturation/value square of one hue: saturation grows to the right, value to the top. Touching it
 * picks both.
 */
public class HsvColorValueView extends View {

    public interface OnSaturationOrValueChangedListener {
        void onSaturationOrValueChanged(HsvColorValueView source, float saturation, float value, boolean touched);
    }

    private final Paint paint = new Paint();
    private float hue;
    private float saturation;
    private float value;
    private OnSaturationOrValueChangedListener listener;

    public HsvColorValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSaturationOrValueChanged(OnSaturationOrValueChangedListener listener) {
        this.listener = listener;
    }

    public void setHSV(float[] hsv) {
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        invalidate();
    }

    public void setHue(float hue) {
        this.hue = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
        // First pass goes from white on the left to the pure hue on the right. A second pass,
        // transparent at the top to black at the bottom, darkens the lower part, giving value 1 at
        // the top and 0 at the bottom.
        paint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        // The marker is black on light areas and white on dark ones, switching at value 0.5 so it
        // stays visible.
        paint.setColor(value > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(saturation * w, (1f - value) * h, 6, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Positions are divided by width and height below, so touches are refused while either is
        // zero.
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) return false;
        saturation = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        // Y grows downward, so value is inverted: a touch at (w/4, h/4) gives saturation 0.25 and
        // value 0.75. Points outside the view clamp to 0..1.
        value = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        invalidate();
        if (listener != null) listener.onSaturationOrValueChanged(this, saturation, value, true);
        return true;
    }
}
