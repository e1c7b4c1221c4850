package fennevio.apps.blacklist.notifications;

import android.net.Uri;
import android.util.SparseArray;

import fennevio.apps.blacklist.R;

import java.util.ArrayList;
import java.util.HashMap;

import tiny.lib.misc.utils.ReadOnlyListWrapper;
import tiny.lib.misc.utils.ReadOnlyList;
import tiny.lib.misc.utils.StringUtils;

public class NotificationIcon {
    /**
     * Keys are the registered short names and, for URI icons, the decoded URI strings, both stored
     * without a prefix.
     */
    final private static HashMap<String, NotificationIcon> byKey = new HashMap<String, NotificationIcon>();
    /**
     * Maps a drawable id back to its short name; the resource constructor reads it to build the
     * key.
     */
    final private static SparseArray<String> resIds = new SparseArray<String>();
    final private static ArrayList<NotificationIcon> all = new ArrayList<NotificationIcon>();
    private static NotificationIcon defaultIcon;

    public final String key;
    public final int resId;
    public final Uri uri;

    static {
        // The field initializers above run before this block because they come first in the text,
        // and register needs those maps to exist.
        register("app_icon_new", R.drawable.ic_notify_app_new);
        register("app_omega_new", R.drawable.ic_notify_omega_new);
        register("app_icon", R.drawable.ic_stat_cm);
        register("app_icon_colored", R.drawable.ic_stat_app_color);
        register("cog", R.drawable.ic_stat_cog);
        register("cog_small", R.drawable.ic_stat_cog_small);

        register("sms", R.drawable.ic_stat_blocked_sms);
        register("sms_small", R.drawable.ic_stat_blocked_sms_small);
        register("sms_large", R.drawable.ic_stat_blocked_sms_large);
        register("call", R.drawable.ic_stat_blocked_call);
        register("call_small", R.drawable.ic_stat_blocked_call_small);
        register("call_large", R.drawable.ic_stat_blocked_call_large);


        register("call_mute", android.R.drawable.stat_notify_call_mute);
        register("chat", android.R.drawable.stat_notify_chat);
        register("error", android.R.drawable.stat_notify_error);
        register("missed_call", android.R.drawable.stat_notify_missed_call);
        register("more", android.R.drawable.stat_notify_more);
        register("sdcard", android.R.drawable.stat_notify_sdcard);
        register("sdcard_prepare", android.R.drawable.stat_notify_sdcard_prepare);
        register("sdcard_usb", android.R.drawable.stat_notify_sdcard_usb);
        register("sync", android.R.drawable.stat_notify_sync);
        register("sync_noanim", android.R.drawable.stat_notify_sync_noanim);
        register("voicemail", android.R.drawable.stat_notify_voicemail);
        register("bluetooth", android.R.drawable.stat_sys_data_bluetooth);
        register("download", android.R.drawable.stat_sys_download);
        register("download_done", android.R.drawable.stat_sys_download_done);
        register("headset", android.R.drawable.stat_sys_headset);
        register("phone_call", android.R.drawable.stat_sys_phone_call);
        register("call_forward", android.R.drawable.stat_sys_phone_call_forward);
        register("call_hold", android.R.drawable.stat_sys_phone_call_on_hold);
        register("speakerphone", android.R.drawable.stat_sys_speakerphone);
        register("upload", android.R.drawable.stat_sys_upload);
        register("upload_done", android.R.drawable.stat_sys_upload_done);
        register("vp_call", android.R.drawable.stat_sys_vp_phone_call);
        register("cp_call_hold", android.R.drawable.stat_sys_vp_phone_call_on_hold);
        register("warning", android.R.drawable.stat_sys_warning);

        register("market_update", R.drawable.stat_notify_marketplace_update);
    }

    private static void register(String key, int resId) {
        // resIds must be filled before the icon is built, since the constructor reads the name
        // back from it.
        resIds.put(resId, key);
        final NotificationIcon icon = new NotificationIcon(resId);
        byKey.put(key, icon);
        all.add(icon);
        // Only the first registration sets the default, which makes app_icon_new the default.
        if (defaultIcon == null) defaultIcon = icon;
    }

    private static NotificationIcon forUri(String u) {
        // URI strings share byKey with the short names, so a URI icon is created only once per
        // distinct string.
        NotificationIcon icon = byKey.get(u);
        if (icon == null) {
            icon = new NotificationIcon(Uri.parse(u));
            byKey.put(u, icon);
            all.add(icon);
        }

        return icon;
    }

    private NotificationIcon(int resId) {
        this.resId = resId;
        uri = null;
        key = "i://" + resIds.get(resId);
    }

    private NotificationIcon(Uri u) {
        resId = 0;
        uri = u;
        // The URI text is encoded so that fromKey can decode it back to the same string.
        key = "e://" + Uri.encode(uri.toString());
    }

    @Override
    public String toString() {
        return key;
    }

    public static NotificationIcon fromKey(String key) {
        // An empty key, or a key with neither prefix, leaves the default in place.
        NotificationIcon icon = NotificationIcon.defaultIcon;

        if (!StringUtils.isEmpty(key)) {
            if (key.startsWith("i://")) {
                icon = byKey.get(key.substring("i://".length()));
            } else if (key.startsWith("e://")) {
                icon = forUri(Uri.decode(key.substring("e://".length())));
            }

            // An unknown short name makes byKey return null, and that case also falls back to the
            // default.
            if (icon == null)
                icon = NotificationIcon.defaultIcon;
        }

        return icon;
    }

    /**
     * Includes the registered icons in registration order, followed by any URI icons that fromKey
     * has created by the time of the call.
     */
    public static ReadOnlyList<NotificationIcon> getAll() {
        return new ReadOnlyListWrapper<NotificationIcon>(all);
    }

    public static NotificationIcon getDefault() {
        return defaultIcon;
    }
}
