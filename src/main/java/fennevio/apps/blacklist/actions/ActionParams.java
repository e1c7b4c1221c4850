/*
 * Settings store addressed by integer slot; the numeric, boolean and array getters take a default
 * for an absent slot.
 */
package fennevio.apps.blacklist.actions;

public interface ActionParams {
	String getString(int i);

	int getInt(int i, int defVal);

	boolean getBoolean(int i, boolean defVal);

	int[] getIntArray(int i, int[] defVal);

	void setString(int i, String value);

	void setInt(int i, int value);

	void setBoolean(int i, boolean value);

	void setIntArray(int i, int[] value);
}
