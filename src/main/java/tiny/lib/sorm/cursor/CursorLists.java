/*
 * Factory methods: plain lists need only an ObjectCursor, while cached lists need an ObjectFactory
 * so lookup by id works.
 */
package tiny.lib.sorm.cursor;

public final class CursorLists {

	private CursorLists() {
	}

	public static <T> CloseableList<T> createList(ObjectCursor<T> dataSource) {
		return new CachingCursorList<T>(dataSource);
	}

	public static <T> CachedList<T> createCachedList(ObjectFactory<T> dataSource) {
		return new CachedCursorList<T>(dataSource);
	}
}
