/*
 * Gives adapters renderers with a single view type, and a renderer that fills row data in the
 * background. A subclass calls loadItemState for a row whose data is missing or stale, and the
 * shared pool then runs prepareItem. prepareItem stores its results with putValue into a Config
 * that every renderer built on it shares, and a MSG_LOADED message makes the attached
 * RenderContext redraw on the main thread. Config keeps a generation counter: refresh raises it,
 * putValue stamps each key with it, and isStale compares the two. attach must come before loads,
 * or their redraws reach no adapter.
 */
package tiny.lib.misc.app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.ThreadUtils;

/**
 * Base classes of item renderers.
 */
public class ItemRenderers {

    /**
     * A renderer with one view type.
     */
    public abstract static class BaseItemRenderer<T> implements ItemRenderer<T> {
        /**
         * Every item gets type 0, the only value inside the range of one that getViewTypeCount
         * allows.
         */
        @Override
        public int getItemViewType(RenderContext<T> context, T item, int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount(RenderContext<T> context) {
            return 1;
        }
    }

    /**
     * The row data that renderers load off the main thread, by key. Renderers built on one Config
     * share it.
     */
    public static class Config {
        /**
         * Loaded data by key; values stay here across refresh, so lookup keeps returning old data
         * while rows reload.
         */
        private final Map<Object, Object> values = new HashMap<Object, Object>();
        /**
         * For each key, the generation at which putValue last stored it; a key without an entry
         * counts as stale.
         */
        private final Map<Object, Integer> generations = new HashMap<Object, Integer>();
        /**
         * Raised by refresh; a key is fresh only while its stamp in generations equals this value.
         */
        private volatile int generation;
    }

    /**
     * A renderer that loads row data in the background: bindView calls loadItemState for rows
     * whose data is missing or stale, prepareItem then runs off the main thread and stores the data
     * with putValue, and the rows are drawn again on the main thread.
     */
    public abstract static class Renderer<T> extends BaseItemRenderer<T> {
        private static final int MSG_LOADED = 1;

        private final Config config;
        /**
         * Items already handed to the pool, with the generation at which that happened. There is
         * one map per renderer even when Config is shared, guarded by its own lock rather than the
         * Config lock.
         */
        private final Map<Object, Integer> requested = new HashMap<Object, Integer>();
        private RenderContext<T> context;
        private Handler handler;

        public Renderer() {
            this(new Config());
        }

        public Renderer(Config config) {
            this.config = config;
        }

        /**
         * Called by the adapter that shows this renderer's rows.
         */
        public void attach(RenderContext<T> context) {
            this.context = context;
        }

        /**
         * Stores the value and its stamp under one lock, so isStale turns false for key until the
         * next refresh, invalidate or release.
         */
        protected void putValue(Object key, Object value) {
            synchronized (config) {
                config.values.put(key, value);
                config.generations.put(key, config.generation);
            }
        }

        protected Object lookup(Object key) {
            synchronized (config) {
                return config.values.get(key);
            }
        }

        protected boolean containsKey(Object key) {
            synchronized (config) {
                return config.values.containsKey(key);
            }
        }

        /**
         * True when nothing was stored for key since the last refresh.
         */
        protected boolean isStale(Object key) {
            synchronized (config) {
                final Integer stored = config.generations.get(key);
                // Example: after putValue at generation 2, isStale is false; once refresh makes it
                // 3, the test 2 != 3 gives true.
                return stored == null || stored != config.generation;
            }
        }

        /**
         * Marks all stored data stale, so that rows load it again when next drawn.
         */
        public void refresh() {
            synchronized (config) {
                // Only the counter changes, so every stamp becomes stale at once in constant time,
                // whatever the number of keys.
                config.generation++;
            }
        }

        /**
         * Marks the data of key stale.
         */
        public void invalidate(Object key) {
            synchronized (config) {
                // Removing the stamp makes isStale true; removing key from requested lets the next
                // loadItemState for that same object run instead of being skipped.
                config.generations.remove(key);
            }
            synchronized (requested) {
                requested.remove(key);
            }
        }

        /**
         * Drops all stored data and pending redraws, while the rows are not shown.
         */
        public void release() {
            synchronized (config) {
                config.values.clear();
                config.generations.clear();
            }
            synchronized (requested) {
                requested.clear();
            }
            // Drops redraw messages still queued; tasks already in the pool still run and may
            // store values again.
            getHandler().removeMessages(MSG_LOADED);
        }

        /**
         * Runs prepareItem for item in the background, once per refresh.
         */
        protected void loadItemState(final T item, final int position) {
            synchronized (requested) {
                // Example: at generation 5 the first call gets back null and loads, and a second
                // call gets 5 and returns. After refresh makes it 6, the next call gets 5, which
                // differs from 6, so it loads again.
                final Integer last = requested.put(item, config.generation);
                if (last != null && last == config.generation)
                    return;
            }
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        prepareItem(item, position);
                    } finally {
                        // Sent in finally so rows are redrawn even when prepareItem throws; each
                        // finished load posts one message and so one full notifyDataSetChanged.
                        getHandler().sendEmptyMessage(MSG_LOADED);
                    }
                }
            });
        }

        /**
         * Loads the data of item off the main thread.
         */
        protected void prepareItem(T item, int position) {
        }

        protected void runInBackground(Runnable task) {
            ThreadUtils.runInBackground(task);
        }

        /**
         * Synchronized because background tasks call it. The Handler is built lazily on the main
         * Looper, so processMessage always runs on the main thread.
         */
        protected synchronized Handler getHandler() {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        processMessage(msg);
                    }
                };
            return handler;
        }

        protected void sendDelayed(Message msg, long delayMs) {
            getHandler().sendMessageDelayed(msg, delayMs);
        }

        protected void processMessage(Message msg) {
            // Messages before attach, or with another what, are ignored here; subclasses that post
            // their own through sendDelayed handle them by overriding this.
            if (msg.what == MSG_LOADED && context != null)
                context.notifyDataSetChanged();
        }
    }
}
