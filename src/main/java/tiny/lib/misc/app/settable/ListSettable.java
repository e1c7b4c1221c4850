/*
 * Reads and writes a setting whose value is an int index.
 */
package tiny.lib.misc.app.settable;

/**
 * A setting held as the index of a chosen entry.
 */
public interface ListSettable {

    int getInt();

    void setInt(int value);
}
