/*
 * A group shown as a number entry whose number and display name are both the group name, typed as
 * Group.
 */
package fennevio.apps.blacklist.utils;

import fennevio.apps.blacklist.db.raw.EntryType;

/**
 * Entry-group.
 */
public class GroupEntry extends NumberEntry {
	public int groupId;

	public GroupEntry(String name) {
		this(name, 0);
	}


	public GroupEntry(String name, int groupId) {
		super(name, name);
		this.groupId = groupId;
		this.type = EntryType.Group;
	}
}
