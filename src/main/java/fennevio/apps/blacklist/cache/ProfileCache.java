/*
 * Keeps each stored profile row wrapped in a ProfileListManager inside the inherited keyed cache,
 * indexed by row id. The base class's load, create and deleteAt hooks route into loadProfile,
 * createProfile and the delete logic here. A profile is created together with a new action chain.
 * Deleting a profile removes its list entries, its chain, its cache slot and finally its row.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawProfile;

import java.util.ArrayList;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class ProfileCache extends KeyedCache<ProfileListManager> {
    @Override
    public ProfileListManager load(Database database, int id) {
        return loadProfile(database, id);
    }

    @Override
    public ProfileListManager create(Database database) {
        return createProfile(database);
    }

    /**
     * Returns the cached manager when one exists. Otherwise it reads the row, using
     * DatabaseProvider's database when the argument is null. If the row cannot be loaded it
     * returns null and caches nothing.
     */
    public ProfileListManager loadProfile(Database database, int id) {
        ProfileListManager manager = cache.get(id);
        if (manager == null) {
            RawProfile row = new RawProfile();
            if (!row.load((database != null) ? database : DatabaseProvider.getDatabase(), id)) {
                return null;
            }
            manager = new ProfileListManager(row);
            // The entry is keyed by the loaded row's _id, not by the id that was passed in.
            put(row._id, manager);
        }

        return manager;
    }

    @Override
    protected void loadAll(Database database) {
        ArrayList<RawProfile> res = PersistentQueries.findAll(RawProfile.class, database, 0, -1, null, null,
                new String[0]);
        for (int i = 0, itemsCount = res.size(); i < itemsCount; ++i) {
            RawProfile row = res.get(i);
            // Rows that are already cached are skipped, so manager instances held elsewhere, with
            // their loaded entries, stay the same objects.
            if (cache.indexOfKey(row._id) < 0) {
                put(row._id, new ProfileListManager(row));
            }
        }
    }

    public ProfileListManager createProfile(Database database) {
        RawProfile profile = new RawProfile();

        // The chain is created before the first save, so the stored row already points at it.
        // Caching waits until after save because _id only exists once the row is saved.
        profile.actionChainId = BlacklistDb.getInstance().actionChains.createChain(database).chain._id;

        profile.save(database);
        ProfileListManager manager = new ProfileListManager(profile);
        put(profile._id, manager);

        return manager;
    }

    @Override
    public boolean deleteAt(Database database, int idx) {
        // idx is a position in the cache, not a profile id, so the removal below uses the
        // profile's own _id.
        ProfileListManager manager = cache.valueAt(idx);

        if (manager == null)
            return false;

        // Entries and the chains they own go first, then the profile's chain, then the cache slot.
        // The boolean returned reflects only the deletion of the profile row.
        manager.deleteEntries(database);

        BlacklistDb.getInstance().actionChains.delete(database, manager.profile.actionChainId);

        cache.remove(manager.profile._id);
        return manager.profile.delete(database);
    }
}
