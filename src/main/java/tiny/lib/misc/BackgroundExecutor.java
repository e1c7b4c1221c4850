/*
 * Process-wide static holder. init must run first, because every other accessor reads the stored
 * context or handler and throws a NullPointerException before init. The context and the
 * main-thread Handler are set by init. The registry maps a type to either an instance, read back
 * by getService, or a Class, read back by resolveClass, and it is guarded by the class monitor.
 */
package tiny.lib.misc;

import java.util.HashMap;
import java.util.Map;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context, a Handler on the main thread and a registry of implementations.
 * post and postDelayed run their Runnable on the main thread.
 */
public final class BackgroundExecutor {
    private static Context context;
    private static Handler handler;
    private static final Map<Class<?>, Object> registry = new HashMap<Class<?>, Object>();

    private BackgroundExecutor() {
    }

    public static void init(Context ctx) {
        // The application context is preferred, so a long-lived static field never pins an
        // activity; the given context is kept only when it has no application context.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Registers an implementation of type for getService, or a class that resolveClass returns in
     * place of type.
     */
    public static synchronized void register(Class<?> type, Object implementation) {
        registry.put(type, implementation);
    }

    public static synchronized <T> T getService(Class<T> type) {
        Object impl = registry.get(type);
        // Returns null both when nothing is registered and when the entry is a Class rather than
        // an instance: after register(Foo.class, FooImpl.class), getService(Foo.class) is null
        // while resolveClass(Foo.class) is FooImpl.class.
        return type.isInstance(impl) ? type.cast(impl) : null;
    }

    public static synchronized Class<?> resolveClass(Class<?> cls) {
        Object impl = registry.get(cls);
        return impl instanceof Class ? (Class<?>) impl : cls;
    }

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId, Object... args) {
        // Without arguments the plain lookup is used, so a string containing '%' comes back
        // unformatted.
        return args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }

    public static Resources getResources() {
        return context.getResources();
    }

    public static PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public static Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    public static ComponentName getComponentName(Class<?> cls) {
        return new ComponentName(context, cls);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null here and counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    /**
     * The intents handed in name the PhoneManager service, so they start it.
     */
    public static void sendIntent(Intent intent) {
        context.startService(intent);
    }
}
