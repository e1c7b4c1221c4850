/*
 * Extends the caching cursor list with id lookup: findById returns the cached object for that id
 * if present, otherwise asks the source, which must be an ObjectFactory, to build it.
 */
package tiny.lib.sorm.cursor;

public class CachedCursorList<E> extends CachingCursorList<E> implements CachedList<E> {

	public CachedCursorList(ObjectCursor<E> source) {
		super(source);
	}

	@Override
	public E findById(int id) {
		E cached = peekCache(id);
		return cached == null ? ((ObjectFactory<E>) getSource()).fromId(id) : cached;
	}

	@Override
	public int getId(E item) {
		return ((ObjectFactory<E>) getSource()).getId(item);
	}

}
