/*
 * One method turning an Object value into a String.
 */
package tiny.lib.sorm;

/**
 * Turns a value into display text.
 */
public interface ValueFormatter {
	String format(Object value);
}
