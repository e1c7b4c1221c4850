/*
 * Holds one cache object per kind of row in a lazily built singleton, plus a few direct queries
 * over the action chain item and log tables. getInstance creates the holder on first use and
 * resetInstance drops it. Both are synchronized on the class, so a reset and a lookup cannot
 * interleave. The query methods bypass the caches and go straight to the database through
 * PersistentQueries and DatabaseProvider.
 */
package fennevio.apps.blacklist.db;

import android.content.ContentValues;

import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.cache.ActionChainManager;
import fennevio.apps.blacklist.cache.EntryListManager;
import fennevio.apps.blacklist.cache.NotificationSettingsManager;
import fennevio.apps.blacklist.cache.NotifyNumberManager;
import fennevio.apps.blacklist.cache.ProfileCache;
import fennevio.apps.blacklist.cache.ScheduleCache;
import fennevio.apps.blacklist.cache.SmsTemplateCache;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.db.raw.RawItemType;
import fennevio.apps.blacklist.db.raw.RawLogItem;

import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.PersistentQueries;

/**
 * The application's caches over the database, one per kind of row.
 */
public class BlacklistDb {
    /**
     * Null until the first getInstance and again after resetInstance. Each new instance builds a
     * fresh set of caches.
     */
    private static BlacklistDb instance;

    /** Action chains. */
    public final ActionChainManager actionChains = new ActionChainManager();
    /** Profiles, each with its lists. */
    public final ProfileCache profiles = new ProfileCache();
    /** Lists of entries. */
    public final EntryListManager entryLists = new EntryListManager();
    /** Notification settings. */
    public final NotificationSettingsManager notificationSettings = new NotificationSettingsManager();
    /** SMS templates. */
    public final SmsTemplateCache smsTemplates = new SmsTemplateCache();
    /** Numbers offered for blocking. */
    public final NotifyNumberManager notifyNumbers = new NotifyNumberManager();
    public final ScheduleCache schedules = new ScheduleCache();

    public static synchronized BlacklistDb getInstance() {
        if (instance == null)
            instance = new BlacklistDb();
        return instance;
    }

    /**
     * Drops the caches, so the next getInstance reads the database afresh.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * True when a chain item of the type holds value in its int parameter paramSlot.
     */
    public boolean hasChainItem(ActionType type, int paramSlot, int value) {
        // Slots are compared as text because getString returns a slot's JSON value as a string. An
        // int slot holding 5 reads "5", which equals Integer.toString(5).
        final String text = Integer.toString(value);
        // Only rows whose stored type code matches are loaded. The slot is then checked in memory,
        // because all of an item's slots live in one JSON column. The loop returns on the first
        // match.
        for (RawActionChainItem item : PersistentQueries.findAll(RawActionChainItem.class, null, 0, -1, null,
                RawActionChainItem._typeCode + " = ?", Integer.toString(type.typeCode))) {
            if (text.equals(item.getString(paramSlot)))
                return true;
        }
        return false;
    }

    /**
     * Marks read every log row of the item's group and type.
     */
    public void markGroupRead(RawLogItem item) {
        final ContentValues values = new ContentValues();
        values.put(RawLogItem._isReaded, 1);
        final String type = Integer.toString(item.itemType.value);
        // SQL's = never matches NULL, so rows without a group key need their own IS NULL clause.
        // Otherwise they would never be marked.
        if (item.groupKey == null)
            DatabaseProvider.getDatabase().update(PersistentQueries.tableName(RawLogItem.class), values,
                    "groupKey IS NULL AND type = ?", new String[] { type });
        else
            DatabaseProvider.getDatabase().update(PersistentQueries.tableName(RawLogItem.class), values,
                    "groupKey = ? AND type = ?", new String[] { item.groupKey, type });
    }

    public int getUnreadCount() {
        // Unread rows store isReaded as 0. This count covers calls and SMS together; the two
        // methods below add a type filter.
        return PersistentQueries.count(RawLogItem.class, null, "isReaded = ?", "0");
    }

    public int getUnreadCallCount() {
        return PersistentQueries.count(RawLogItem.class, null, "isReaded = ? AND type = ?", "0",
                Integer.toString(RawItemType.Call.value));
    }

    public int getUnreadSmsCount() {
        return PersistentQueries.count(RawLogItem.class, null, "isReaded = ? AND type = ?", "0",
                Integer.toString(RawItemType.Sms.value));
    }
}
