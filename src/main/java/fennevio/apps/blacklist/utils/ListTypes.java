/*
 * Holds the ListType enum; fromOrdinal returns Profile for any ordinal that matches no constant.
 */
package fennevio.apps.blacklist.utils;

public final class ListTypes {
	public enum ListType {
		Profile, ProfileList, List;

		public static ListType fromOrdinal(int ordinal) {
			for (ListType lt : values())
				if (lt.ordinal() == ordinal)
					return lt;

			return Profile;
		}
	}
}
