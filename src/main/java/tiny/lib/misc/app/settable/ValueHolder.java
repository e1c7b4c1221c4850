/*
 * Reads and writes a setting whose value is a boolean.
 */
package tiny.lib.misc.app.settable;

/**
 * A setting held as an on/off flag.
 */
public interface ValueHolder {

    boolean getBoolean();

    void setBoolean(boolean value);
}
