/*
 * Caches stored SMS template rows by id, holding the rows themselves with no wrapper object. It
 * follows the same flow as the other keyed caches: load one on demand, load all while keeping
 * already cached instances, create and save a blank row, and delete by cache position.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.raw.RawSmsTemplate;

import java.util.ArrayList;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class SmsTemplateCache extends KeyedCache<RawSmsTemplate> {
    @Override
    public RawSmsTemplate load(Database database, int id) {
        return loadTemplate(database, id);
    }

    @Override
    public RawSmsTemplate create(Database database) {
        return createTemplate(database);
    }

    /**
     * On a cache miss it reads the row, using DatabaseProvider's database when the argument is
     * null. A failed load returns null and caches nothing.
     */
    public RawSmsTemplate loadTemplate(Database database, int id) {
        RawSmsTemplate template = cache.get(id);
        if (template == null) {
            template = new RawSmsTemplate();
            if (!template.load((database != null) ? database : DatabaseProvider.getDatabase(), id)) {
                return null;
            } else
                put(template._id, template);
        }

        return template;
    }

    @Override
    protected void loadAll(Database database) {
        ArrayList<RawSmsTemplate> res = PersistentQueries.findAll(RawSmsTemplate.class, database, 0, -1, null, null,
                new String[0]);
        for (int i = 0, itemsCount = res.size(); i < itemsCount; i++) {
            RawSmsTemplate template = res.get(i);
            // Templates already cached are skipped, so instances held elsewhere are not replaced.
            if (cache.indexOfKey(template._id) < 0){
                put(template._id, template);
            }
        }
    }

    public RawSmsTemplate createTemplate(Database database) {
        RawSmsTemplate template = new RawSmsTemplate();
        // The row is saved first so _id is assigned before caching. Its fields keep their default
        // values.
        template.save(database);
        put(template._id, template);

        return template;
    }

    @Override
    public boolean deleteAt(Database database, int idx) {
        // idx is a position in the cache, and the removal below uses the template's _id. The
        // result comes only from the row delete.
        RawSmsTemplate template = cache.valueAt(idx);
        if (template == null)
            return false;
        cache.remove(template._id);
        return template.delete(database);
    }
}
