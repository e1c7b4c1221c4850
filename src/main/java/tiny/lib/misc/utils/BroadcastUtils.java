/*
 * Wraps broadcast registration so that one Listener receives the broadcasts for a set of actions.
 */
package tiny.lib.misc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BroadcastUtils {
    private BroadcastUtils() {
    }

    /**
     * A receiver registered for some actions that hands each broadcast to its Listener.
     */
    public static class Receiver extends BroadcastReceiver {
        public interface Listener {
            void onReceive(Receiver receiver, Context context, Intent intent);
        }

        private final Listener listener;

        private Receiver(Listener listener) {
            this.listener = listener;
        }

        /**
         * Registers the receiver for every action given. With no actions the filter matches
         * nothing. Keep the result and pass the same context to unregister.
         */
        public static Receiver register(Context context, Listener listener, String... actions) {
            Receiver receiver = new Receiver(listener);
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            context.registerReceiver(receiver, filter);
            return receiver;
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes itself on as well, so the listener can unregister from inside its callback.
            listener.onReceive(this, context, intent);
        }
    }
}
