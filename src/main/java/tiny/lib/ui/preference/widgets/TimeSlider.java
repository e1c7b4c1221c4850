/*
 * Holds the duration ranges a slider can offer, each with its step length in milliseconds and its
 * lowest and highest step.
 */
package tiny.lib.ui.preference.widgets;

/**
 * Time ranges for sliders whose positions stand for durations.
 */
public class TimeSlider {

    public enum Type {
        /** One-minute steps from one minute to an hour. */
        MinToHour(60 * 1000L, 1, 60);

        /** Milliseconds per slider step. */
        public final long unit;
        public final int min;
        public final int max;

        Type(long unit, int min, int max) {
            this.unit = unit;
            this.min = min;
            this.max = max;
        }

        public long toTime(int position) {
            // int times long is computed in long: position 60 of MinToHour gives 3,600,000 ms.
            return position * unit;
        }

        public int toPosition(long time) {
            // Integer division drops any partial step.
            return (int) (time / unit);
        }
    }
}
