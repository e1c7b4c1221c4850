package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.Reason;
import fennevio.apps.blacklist.db.raw.RawNotifyNumber;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.phone.contacts.NumberUtils;

public class NotifyNumber
{
	public RawNotifyNumber notifyNumber;

    public NotifyNumber(RawNotifyNumber notifyNumber)
    {
    	this.notifyNumber = notifyNumber;
    }

    public boolean matches(final Reason reason)
    {
    	// Only the stored number is normalized. The reason's numberLowercase is used as is, and
    	// matchDigits is passed as the suffix length.
    	return Entry.matchesSuffix(reason.matchDigits, reason.numberLowercase, NumberUtils.normalize(notifyNumber.number));
    }

	public String getDisplayName()
	{
		// The "-1" and "-2" markers are shown as localized strings instead of the raw value.
		if("-1".equals(notifyNumber.number))
			return BackgroundExecutor.getString(R.string.unknown_number);

		if("-2".equals(notifyNumber.number))
			return BackgroundExecutor.getString(R.string.restricted_number);
		
		return notifyNumber.number;
	}
}
