package tiny.lib.misc.app.settings;

/**
 * A view that holds a setting's value.
 */
public interface Settable {
}
