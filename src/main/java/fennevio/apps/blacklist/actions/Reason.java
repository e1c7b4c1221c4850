/*
 * Holds one incoming call or SMS being judged for blocking: the sender number, contact flags and
 * groups, plus how it was settled. Callers settle it with handleCall for calls or with blockSms or
 * allowSms for messages. The first settlement is reported to the CallBlockListener unless the
 * reason is silent; later ones only update the handled and blocked flags. format fills message
 * templates with the sender's name, number and SMS body. It looks up number details lazily through
 * getInfo and builds one Formatter the first time it is needed.
 */
package fennevio.apps.blacklist.actions;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.phone.CallBlockListener;
import fennevio.apps.blacklist.phone.CallBlockMode;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.Arrays;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.calls.CallEvent;
import tiny.lib.phone.sms.SmsEvent;

public class Reason {
    public Entry contact;

    public ProfileListManager profile;
    public ProfileListEntry listEntry;

    public final String number;
    // lowercase
    public final String numberLowercase;

    public final int matchDigits;
    public final ReasonType type;

    public final boolean inContacts;
    public final String[] groups;

    public final CallEvent call;
    public final SmsEvent sms;

    public final boolean silent;

    private final CallBlockListener listener;
    private boolean pending = false;
    private boolean forced = false;
    private boolean handled;
    private boolean blocked;

    private NumberEntry info;
    private Formatter formatter;

    /**
     * Exactly one of callEvent and smsEvent must be non-null, and that choice alone sets type. A
     * null number becomes an empty string and null groups an empty array, so later code uses both
     * without checks.
     */
    public Reason(CallBlockListener listener, String number, CallEvent callEvent, SmsEvent smsEvent, boolean inContacts, String[] groups, boolean silent) {
        if (callEvent == null && smsEvent == null)
            throw new NullPointerException("Reason can't be without any call or sms");

        if (callEvent != null && smsEvent != null)
            throw new RuntimeException("Reason can't be with sms and call in same time");

        this.listener = listener;
        call = callEvent;
        sms = smsEvent;
        this.number = number != null ? number : "";
        this.numberLowercase = this.number.toLowerCase();
        // Each reason takes the number of digits to compare once, when it is built.
        this.matchDigits = AppSettings.getMatchDigits();
        this.type = this.call != null ? ReasonType.Call : ReasonType.Sms;
        this.inContacts = inContacts;

        this.groups = groups != null ? groups : new String[0];
        this.silent = silent;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean getForced() {
        return forced;
    }

    public boolean getHandled() {
        return handled;
    }

    public boolean getBlocked() {
        return blocked;
    }

    /**
     * Only call reasons are accepted. The listener hears only the first settlement of a non-silent
     * reason, but each call rewrites blocked. Any mode other than Allow counts as blocked, so a
     * block mode followed by Allow leaves blocked false.
     */
    public void handleCall(CallBlockMode mode) {
        if (type != ReasonType.Call) {
            throw new RuntimeException("Reason type is not a call");
        }

        if (!handled && !silent) // handle only first call
            listener.onCallBlockChanged(this, mode);

        handled = true;
        blocked = mode != CallBlockMode.Allow;
    }

    public void blockSms() {
        if (type != ReasonType.Sms)
            throw new RuntimeException("Reason type is not a sms");

        if (!handled && !silent) // do only for first sms
            listener.onSmsBlockChanged(this, true);

        handled = true;
        blocked = true;
    }

    /**
     * Mirrors blockSms with blocked set to false; whichever of the two runs first decides what the
     * listener is told.
     */
    public void allowSms() {
        if (type != ReasonType.Sms)
            throw new RuntimeException("Reason type is not a sms");

        if (!handled && !silent) // do only for first sms
            listener.onSmsBlockChanged(this, false);

        handled = true;
        blocked = false;
    }

    /**
     * Looks the number up once and caches the result. A miss stores a NumberEntry built from the
     * bare number, so this never returns null and the lookup is not repeated.
     */
    public NumberEntry getInfo() {
        if (info != null)
            return info;

        info = NumberUtils2.findEntry(number);

        if (info == null)
            info = new NumberEntry(null, number);

        return info;
    }

    /**
     * The Formatter reads contact and info when it is built and is then reused, so a contact set
     * after the first format call is not reflected.
     */
    private void ensureFormatter() {
        if (info == null)
            getInfo();

        if (formatter == null)
            formatter = new Formatter(this);
    }

    /**
     * Null or empty templates are returned as given, without building a Formatter.
     */
    public String format(String str) {
        if (!StringUtils.isEmpty(str)) {
            ensureFormatter();
            str = formatter.format(str);
        }
        return str;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(super.toString());
        b.append("{");
        b.append("t=").append(type);
        b.append(", n='").append(number).append("'");
        b.append(", inp=").append(inContacts);
        b.append(", grp=").append(Arrays.toString(groups));

        // sms is non-null here because the constructor ties the Sms type to a non-null SmsEvent.
        if (type == ReasonType.Sms)
            b.append(", body=").append(sms.body);

        b.append("}");

        return b.toString();
    }

    private static class Formatter {
        String name;
        String number;
        String body;
        String displayName;
        String displayNameAndNumber;

        public Formatter(Reason reason) {
            this.number = reason.number;

            // Restricted and Unknown sender kinds get a localized label in place of the raw
            // number; other kinds keep it.
            EntryType type = EntryType.fromNumber(number);
            switch (type) {
                case Restricted:
                    number = BackgroundExecutor.getContext().getString(R.string.restricted_number);
                    break;
                case Unknown:
                    number = BackgroundExecutor.getContext().getString(R.string.unknown_number);
                    break;
            }

            NumberEntry info = reason.getInfo();
            name = info.number;

            if (reason.type == ReasonType.Sms)
                body = reason.sms.body;

            displayName = StringUtils.isEmpty(name) ? number : name;
            displayNameAndNumber = StringUtils.isEmpty(name) ? number : name + "(" + info.note + ": " + number + ")";

            // A Number-type contact entry with a non-generated, non-empty name overrides the names
            // taken from number info, and the note is left out of the combined form.
            if (reason.contact != null
                    && reason.contact.entry.type == EntryType.Number
                    && !reason.contact.entry.isGenName
                    && !StringUtils.isEmpty(reason.contact.entry.name)
                    ) {

                name = reason.contact.entry.name;
                displayNameAndNumber = reason.contact.entry.name + "(" + number + ")";
                displayName = reason.contact.entry.name;
            }

            // Turns every null field into an empty string, because String.replace throws on a null
            // replacement.
            if (number == null) number = "";
            if (name == null) name = "";
            if (displayName == null) displayName = "";
            if (displayNameAndNumber == null) displayNameAndNumber = "";
            if (body == null) body = "";
        }

        public String format(String str) {
            // Longer placeholders go first: if $name ran first, the template "$name.and.number"
            // would become the name followed by ".and.number".
            str = str.replace("$name.and.number", displayNameAndNumber);
            str = str.replace("$name.or.number", displayName);
            str = str.replace("$name", name);
            str = str.replace("$number", number);
            str = str.replace("$body", body);

            return str;
        }
    }
}
