package tiny.lib.sorm.cursor;

public interface CloseableList<E> extends tiny.lib.misc.utils.collections.IndexedList<E> {
	/**
	 * Releases the list's backing resources. Callers must invoke it once they are done with the
	 * list.
	 */
	public void close();
}
