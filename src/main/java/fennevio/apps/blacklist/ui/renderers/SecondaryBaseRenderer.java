/*
 * The same number lookup cache helpers as BaseRenderer, built on HighlightingRenderer. bindNumber
 * stores findEntry's result under the number, findContact casts the stored value, and
 * containsNumber checks only the key.
 */
package fennevio.apps.blacklist.ui.renderers;

import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

public abstract class SecondaryBaseRenderer<T> extends HighlightingRenderer<T> {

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
