/*
 * Reads and writes a setting whose value is an image name string.
 */
package tiny.lib.misc.app.settable;

/**
 * A setting held as the name of an image.
 */
public interface ImageSettable {

    String getString();

    void setString(String value);
}
