/*
 * Helpers that cache contact lookups by phone number. bindNumber stores the result of
 * NumberUtils2.findEntry under the number with putValue. findContact reads it back through lookup,
 * cast to NumberEntry. containsNumber only checks that the key was stored.
 */
package fennevio.apps.blacklist.ui.renderers;

import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import tiny.lib.misc.app.adapter.ItemRenderers;

public abstract class BaseRenderer<T> extends BaseEntryRenderer<T> {

	public BaseRenderer(ItemRenderers.Config config) {
		super(config);
	}

	public BaseRenderer() {
		super();
	}

	protected void bindNumber(String number, int position) {
		putValue(number, NumberUtils2.findEntry(number));
	}

	protected NumberEntry findContact(String number) {
		return (NumberEntry)lookup(number);
	}

	protected boolean containsNumber(String number) {
		return containsKey(number);
	}

	@Override
	protected void prepareItem(T item, int position) {
		super.prepareItem(item, position);
	}
}
