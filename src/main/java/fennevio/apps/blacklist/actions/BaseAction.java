/*
 * Base for actions: enabled by default, plus an icon helper that skips id 0 and duplicates.
 */
package fennevio.apps.blacklist.actions;

import java.util.ArrayList;

public abstract class BaseAction implements Action {
	@Override
	public boolean isEnabled() {
		return true;
	}

	protected void addIconId(int id, ArrayList<Integer> list) {
		if (id != 0 && !list.contains(id)) {
			list.add(id);
		}
	}
}
