/*
 * Adds id conversion to ObjectCursor and provides Instantiator, which builds objects of any class
 * by reflection.
 */
package tiny.lib.sorm.cursor;

import java.lang.reflect.Constructor;

/**
 * Object cursor that can also build an item from its id and give an item's id.
 */
public interface ObjectFactory<E> extends ObjectCursor<E> {
	public E fromId(int id);

	public int getId(E item);

	public static Instantiator instantiator(Class<?> clazz) {
		return new Instantiator(clazz);
	}

	/**
	 * Creates instances through the class's no-argument constructor, which may be non-public.
	 */
	public static class Instantiator {
		private final Constructor<?> constructor;

		Instantiator(Class<?> clazz) {
			try {
				// Only a constructor declared in the class itself counts. A missing one fails
				// here, when the instantiator is made, not later.
				constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException(clazz.getName() + " has no no-argument constructor", e);
			}
		}

		public Object create() {
			try {
				return constructor.newInstance();
			} catch (Exception e) {
				// Checked reflection failures are rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}
}
