/*
 * Lets a binder receive its data source through setSource.
 */
package tiny.lib.sorm.cursor;

public interface CursorBinder<T> {

	public interface Source<T> {
	}

	public void setSource(Source<T> ds);
}
