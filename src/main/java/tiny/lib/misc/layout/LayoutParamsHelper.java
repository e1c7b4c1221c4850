/*
 * Builds LinearLayout.LayoutParams fluently from a width and height, which may be MATCH, WRAP or
 * pixel sizes, plus an optional gravity.
 */
package tiny.lib.misc.layout;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Builds LinearLayout parameters in one expression: params(width, height).gravity(g).build().
 */
public class LayoutParamsHelper {
    public static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static Builder params(int width, int height) {
        return new Builder(width, height);
    }

    public static class Builder {
        private final LinearLayout.LayoutParams params;

        Builder(int width, int height) {
            params = new LinearLayout.LayoutParams(width, height);
        }

        public Builder gravity(int gravity) {
            params.gravity = gravity;
            return this;
        }

        /**
         * Returns the same object on every call, so a later gravity call on this builder also
         * changes params already handed out.
         */
        public LinearLayout.LayoutParams build() {
            return params;
        }
    }
}
