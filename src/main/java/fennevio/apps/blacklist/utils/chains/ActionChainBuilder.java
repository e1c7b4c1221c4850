/*
 * Decides what happens to an incoming call or SMS. It walks a profile's groups in order and runs
 * the action chain of the first group whose rule matches the number. One Reason is built in the
 * constructor and shared by every step; it carries the number, the matched rule and the handled
 * and blocked flags. runChains records one ChainEntry per group visited and stops once the Reason
 * is handled.
 */
package fennevio.apps.blacklist.utils.chains;

import fennevio.apps.blacklist.actions.Reason;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.phone.PhoneManager;

import java.util.ArrayList;
import java.util.List;
import tiny.lib.phone.contacts.NumberUtils;

public class ActionChainBuilder {

    public ProfileListManager source;
    public Reason reason;

    /**
     * Result for one visited group. When no rule in the group matched, rule stays null, items
     * stays empty and both flags stay false.
     */
    public class ChainEntry {
        public boolean handled = false;
        public boolean blocked = false;

        public Entry rule;
        public List<RawActionChainItem> items = new ArrayList<>();
        public ProfileListEntry group;
    }

    public List<ChainEntry> entries = new ArrayList<>();
    public List<ProfileListEntry> groups;

    private ActionChain.Visitor callback;

    /**
     * Must be called before runChains for the visitor to reach ActionChain.test; otherwise null is
     * passed.
     */
    public void setCallback(ActionChain.Visitor callback) {
        this.callback = callback;
    }

    public ActionChainBuilder(ProfileListManager source, String phoneNumber) {
        this.source = source;

        phoneNumber = NumberUtils.normalize(phoneNumber);
        reason = PhoneManager.reasonForCall(phoneNumber);
    }

    public ActionChainBuilder(ProfileListManager source, String phoneNumber, String smsBody) {
        this.source = source;

        phoneNumber = NumberUtils.normalize(phoneNumber);
        reason = PhoneManager.reasonForSms(phoneNumber, smsBody);
    }
    
    public void runChains() {

        entries.clear();
        groups = source.getItems();
        reason.profile = source;

        for (ProfileListEntry listEntry : groups) {
            ChainEntry entry = new ChainEntry();
            entry.group = listEntry;

            // Find a rule that matches this phone number
            // - If they have more than one- oh well...
            for (Entry rule : listEntry.list.getAll()) {
                if (!rule.matches(reason))
                    continue;

                int chainId = listEntry.getActionChainId();
                reason.contact = rule;
                entry.rule  = rule;

                // Run the action chain
                ActionChain ac = chainId > 0 ? BlacklistDb.getInstance().actionChains.get(chainId)
                                            : null;
                // A chain id of zero or less, or an id with no chain in the database, skips
                // straight to copying the Reason's current flags into the entry.
                if (ac != null) {
                    reason.listEntry = listEntry;
                    ac.test(reason, entry.items, callback);
                }

                entry.handled = reason.getHandled();
                entry.blocked = reason.getBlocked();
                break;
            }

            entries.add(entry);
            // Example: if the second of three groups matches and its chain handles the Reason,
            // entries holds two items, the first without a rule, and the third group is never
            // looked at.
            if (reason.getHandled())
                break;
        }
    }
}
