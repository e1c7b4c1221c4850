/*
 * The values from getArgs fill the ? placeholders of getClause, in order.
 */
package tiny.lib.sorm;

/**
 * A selection with its positional arguments.
 */
public interface WhereClause {
	String getClause();

	String[] getArgs();
}
