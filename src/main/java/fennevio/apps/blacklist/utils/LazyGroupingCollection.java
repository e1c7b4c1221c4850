package fennevio.apps.blacklist.utils;

import java.util.Comparator;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.utils.ArrayUtils;
import tiny.lib.misc.utils.LazyCollection;

/**
 * Shows a list as one item per run of adjacent elements with equal keys, loading runs only as far
 * as requested. Equal keys must be adjacent in source; a key that comes back after another key
 * starts a new group.
 */
public class LazyGroupingCollection<E> extends LazyCollection<E> {
	public static interface KeyExtractor<E> {
		public Object extractKey(E object);
	}

	private List<E> source;
	private KeyExtractor<E> keyExtractor;

	private Comparator<E> comparator;
	/**
	 * Group index to the group's run in source.
	 */
	private IntSparseMap<GroupNode<E>> cache;
	int lowIndex;
	int highIndex;
	int size = 0;


	/**
	 * A negative offset starts an open count (lowIndex -1, highIndex 1, or both 0 for an empty
	 * source); otherwise both bounds start at offset.
	 */
	public LazyGroupingCollection(List<E> source, KeyExtractor<E> keyExtractor, int offset, Comparator<E> comparator) {
		super();
		AppLog.debug("LazyGroupingCursorCollection.LazyGroupingCursorCollection(initSize = %d)", offset);
		this.source = source;
		this.keyExtractor = keyExtractor;
		this.size = source.size();
		this.comparator = comparator;

		this.cache = new IntSparseMap<GroupNode<E>>();

		if (offset < 0) {
			if (source.size() == 0) {
				lowIndex = 0;
				highIndex = 0;

			} else {
				lowIndex = -1;
				highIndex = +1;
			}

		} else {
			lowIndex = offset;
			highIndex = offset;
		}
	}


	@Override
	protected int computeSize() {
		// A non-negative lowIndex is a fixed size; otherwise highIndex is the running count.
		return (lowIndex >= 0) ? lowIndex : highIndex;
	}


	@Override
	public synchronized E get(int requestedIndex) {
		E result = loadItem(requestedIndex);
		// An open count stays one past the highest group found; a miss within it fixes the size at
		// the missed index.
		if (result != null && lowIndex < 0)
			highIndex = Math.max(highIndex, requestedIndex + 2);

		else if (lowIndex < 0 && requestedIndex < highIndex)
			lowIndex = requestedIndex;

		return result;
	}


	/**
	 * Loads group containing an entry with a given index.
	 * Will try to extend existing interval if the index lies nearby.
	 * 
	 * @param requestedIndex
	 *            Requested index.
	 * 
	 * @return Group representative. May be null if no entry at requested index is found or no result can be loaded.
	 */
	public synchronized E loadItem(int requestedIndex) {
		// There are never more groups than elements, so an index at or past the source size cannot
		// name a group.
		if (requestedIndex < this.size) {
			// Nearest cached group index, or -1 while the cache is empty.
			int lowerBoundKey = this.cache.indexOfKey(requestedIndex);
			if (lowerBoundKey == requestedIndex)
				return this.cache.get(requestedIndex).representative;

			else {
				// Group 0 is always built first, so every later group can be reached by walking
				// from a cached neighbour.
				if (lowerBoundKey < 0) {
					initFirstGroup();
					lowerBoundKey = 0;
					if (lowerBoundKey == requestedIndex)
						return this.cache.get(requestedIndex).representative;
				}

				// The nearest cached group lies above the target, so walk backwards through
				// source; otherwise walk forwards.
				if (lowerBoundKey > requestedIndex) {
					if (extendLower(lowerBoundKey, requestedIndex))
						return this.cache.get(requestedIndex).representative;

				} else {
					if (extendUpper(lowerBoundKey, requestedIndex))
						return this.cache.get(requestedIndex).representative;
				}
			}
		}
		return null;
	}


	/**
	 * Without a comparator nothing is ever less, so a representative stays the first element its
	 * walk met.
	 */
	private boolean isLess(E obj1, E obj2) {
		return this.comparator != null && this.comparator.compare(obj1, obj2) < 0;
	}


	/**
	 * Explicitly load the first group.
	 */
	private void initFirstGroup() {
		// Group 0 starts at source index 0 and takes in each following element with the same key;
		// the greatest element by the comparator becomes the representative, ties keeping the
		// earlier one.
		GroupNode<E> group1 = new GroupNode<E>();
		group1.representative = this.source.get(0);
		group1.start = 0;
		group1.end = 0;
		this.cache.append(0, group1);

		for (int i = 1; i < this.size; i++) {
			E newItem = this.source.get(i);
			if (!sameKey(group1.representative, newItem))
				break;

			if (isLess(group1.representative, newItem))
				group1.representative = newItem;

			group1.end = i;
		}
	}


	/**
	 * Walks down from the group at lowerBoundKey, adding groups until targetKey is reached.
	 * 
	 * @return True, if the group at targetKey has been loaded.
	 */
	private boolean extendLower(int lowerBoundKey, int targetKey) {
		GroupNode<E> curNode = this.cache.get(lowerBoundKey);
		// On a key change a lower group is still opened when the target index is reached, so the
		// target's start is final; the walk breaks at the next key change after that. Returns
		// false if source index 0 is passed first.
		for (int i = curNode.start - 1; i >= 0; i--) {
			E newItem = this.source.get(i);
			if (!sameKey(newItem, curNode.representative)) {
				if (lowerBoundKey >= targetKey) {
					curNode = new GroupNode<E>();
					curNode.end = i;
					curNode.representative = newItem;

					lowerBoundKey--;
					curNode.start = i;
					this.cache.append(lowerBoundKey, curNode);

				} else
					break;

			} else {
				curNode.start = i;
				if (isLess(curNode.representative, newItem))
					curNode.representative = newItem;
			}
		}

		// Target key is in the first or higher group
		return lowerBoundKey <= targetKey;
	}


	/**
	 * Mirror of extendLower going upwards; returns false when the source ends before group
	 * targetKey exists, and loadItem then returns null.
	 */
	private boolean extendUpper(int higherBoundKey, int targetKey) {
		GroupNode<E> curNode = this.cache.get(higherBoundKey);
		for (int i = curNode.end + 1; i < this.size; i++) {
			E newItem = this.source.get(i);
			if (!sameKey(newItem, curNode.representative)) {
				if (higherBoundKey <= targetKey) {
					curNode = new GroupNode<E>();
					curNode.end = i;
					curNode.representative = newItem;

					higherBoundKey++;
					curNode.start = i;
					this.cache.append(higherBoundKey, curNode);

				} else
					break;

			} else {
				if (isLess(curNode.representative, newItem))
					curNode.representative = newItem;

				curNode.end = i;
			}
		}

		// Target key is in the last or lower group
		return higherBoundKey >= targetKey;
	}


	/**
	 * @param curItem Object 1.
	 * @param newItem Object 2.
	 * 
	 * @return True, is sort key of object1 equals the key of object 2.
	 */
	private boolean sameKey(E curItem, E newItem) {
		// The extractor must give equal keys for all elements of one run, since groups end at the
		// first unequal key.
		return keysEqual(this.keyExtractor.extractKey(curItem), this.keyExtractor.extractKey(newItem));
	}


	/**
	 * Two null keys are equal; a null key against a non-null one is decided by the non-null key's
	 * equals.
	 */
	private boolean keysEqual(Object sortKey, Object sortKey2) {
		if (sortKey == sortKey2 && sortKey == null)
			return true;

		// Sort keys should be uninitialized or of the same class
		return (sortKey != null) ? sortKey.equals(sortKey2) : sortKey2.equals(sortKey);
	}

	private static class GroupNode<E> {
		E representative;
		int start;
		int end;
	}

	// Sorted int-keyed map
	public static class IntSparseMap<E> {
		/**
		 * Slots holding this marker read as absent, and put may reuse them.
		 */
		private static final Object DELETED = new Object();
		private boolean needsCompaction = false;
		/**
		 * keys[0..size) stays strictly ascending, with values[i] belonging to keys[i].
		 */
		private int[] keys;
		private Object[] values;
		private int size;


		/**
		 * Creates a new map containing no mappings.
		 */
		public IntSparseMap() {
			this(10);
		}


		/**
		 * Creates a new map containing no mappings that will not
		 * require any additional memory allocation to store the specified
		 * number of mappings.
		 */
		public IntSparseMap(int initialCapacity) {
			initialCapacity = ArrayUtils.idealCapacity(initialCapacity);

			this.keys = new int[initialCapacity];
			this.values = new Object[initialCapacity];
			this.size = 0;
		}


		/**
		 * Gets the E mapped from the specified key, or <code>null</code>
		 * if no such mapping has been made.
		 */
		public E get(int key) {
			return getOrDefault(key, null);
		}


		/**
		 * Gets the E mapped from the specified key, or the specified value
		 * if no such mapping has been made.
		 */
		@SuppressWarnings("unchecked")
		public E getOrDefault(int key, E valueIfKeyNotFound) {
			final int i = binarySearch(keys, 0, size, key);
			if (i >= 0)
				return (values[i] != DELETED) ? (E) values[i] : valueIfKeyNotFound;
			else
				return valueIfKeyNotFound;
		}


		/**
		 * Slides live entries down over DELETED slots in key order and shrinks size to the live
		 * count; slots past the new size keep stale data.
		 */
		private void compact() {
			final int n = size;
			final int[] keys = this.keys;
			final Object[] values = this.values;

			int o = 0;
			for (int i = 0; i < n; i++) {
				final Object val = values[i];
				if (val != DELETED) {
					if (i != o) {
						keys[o] = keys[i];
						values[o] = val;
					}

					o++;
				}
			}

			needsCompaction = false;
			size = o;
		}


		/**
		 * Adds a mapping from the specified key to the specified value,
		 * replacing the previous mapping from the specified key if there
		 * was one.
		 */
		public void put(int key, E value) {
			int i = binarySearch(keys, 0, size, key);
			if (i >= 0) {
				values[i] = value;

			} else {
				// ~i turns the negative search result back into the insertion point.
				i = ~i;

				// Reusing a deleted slot at the insertion point keeps order, since key lies
				// between keys[i-1] and keys[i].
				if (i < size && values[i] == DELETED) {
					keys[i] = key;
					values[i] = value;
					return;
				}

				// Compacting may free room without growing, but it moves entries, so the insertion
				// point is searched again.
				if (needsCompaction && size >= keys.length) {
					compact();
					i = ~binarySearch(keys, 0, size, key);
				}

				if (size >= keys.length) {
					final int newSize = ArrayUtils.idealCapacity(size + 1);
					final int[] nkeys = new int[newSize];
					final Object[] nvalues = new Object[newSize];
					System.arraycopy(keys, 0, nkeys, 0, keys.length);
					System.arraycopy(values, 0, nvalues, 0, values.length);

					keys = nkeys;
					values = nvalues;
				}

				// Shift the tail one slot right to open position i.
				if (size - i != 0) {
					System.arraycopy(keys, i, keys, i + 1, size - i);
					System.arraycopy(values, i, values, i + 1, size - i);
				}

				keys[i] = key;
				values[i] = value;
				size++;
			}
		}


		/**
		 * Returns the specified key if it is stored, otherwise the stored key
		 * nearest to it, or -1 if the map is empty.
		 */
		public int indexOfKey(int key) {
			// DELETED slots are squeezed out first so the nearest-key search sees only live keys.
			if (needsCompaction)
				compact();

			return lookupNearest(keys, 0, size, key);
		}


		/**
		 * Fast path for a key above every stored key: written at the end without searching. Any
		 * other key, such as one added by extendLower, goes through put, so the order holds either
		 * way.
		 */
		public void append(int key, E value) {
			if (size != 0 && key <= keys[size - 1]) {
				put(key, value);
				return;
			}

			if (needsCompaction && size >= keys.length)
				compact();

			final int pos = size;
			if (pos >= keys.length) {
				final int newSize = ArrayUtils.idealCapacity(pos + 1);
				final int[] nkeys = new int[newSize];
				final Object[] nvalues = new Object[newSize];
				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			keys[pos] = key;
			values[pos] = value;
			size = pos + 1;
		}


		/**
		 * Searches the array region only between startIndex (inclusive) and startIndex + length (exclusive)
		 * for the given value.
		 *
		 * @param array
		 *            The array to search
		 * 
		 * @param startIndex
		 *            The index from where to start the search
		 * 
		 * @param length
		 *            The number of elements to search
		 * 
		 * @param value
		 *            The value to search for
		 * 
		 * @return The index of value if it is in the array, otherwise the inversion of the index
		 *         where value would need to be inserted to keep the array in order
		 */
		private static int binarySearch(int[] array, int startIndex, int length, int value) {
			// lo and hi start one outside the region, so the loop ends with hi at the first
			// element not less than value. Searching 5 in {1,3,7} ends with hi 2 and returns ~2 =
			// -3.
			int lo = (startIndex - 1), hi = startIndex + length;
			while (hi - lo > 1) {
				final int mid = (hi + lo) / 2;
				if (array[mid] < value)
					lo = mid;
				else
					hi = mid;
			}

			// Value above every element: the insertion point is the region end.
			if (hi == startIndex + length)
				hi = ~(startIndex + length);

			else if (array[hi] != value)
				hi = ~hi;

			return hi;
		}


		/**
		 * Searches the array region only between startIndex (inclusive) and startIndex + length (exclusive)
		 * for the value nearest to the given one.
		 *
		 * @param array
		 *            The array to search
		 * 
		 * @param startIndex
		 *            The index from where to start the search
		 * 
		 * @param length
		 *            The number of elements to search
		 * 
		 * @param targetValue
		 *            The value to search for
		 * 
		 * @return The value itself if it is in the array, otherwise the nearest value found,
		 *         or -1 if the region is empty
		 */
		private static int lookupNearest(int[] array, int startIndex, int length, int targetValue) {
			if (length == 0)
				return -1;

			else {
				// Ties go to the lower key: target 5 in {1,3,7} ends with lo 1 and hi 2, and since
				// 5-3 equals 7-5, it returns 3.
				int mid = 0;
				int lo = (startIndex - 1), hi = startIndex + length;
				while (hi - lo > 1) {
					mid = (hi + lo) / 2;
					if (array[mid] < targetValue)
						lo = mid;
					else
						hi = mid;
				}

				int result;
				// Only reached when the target is above every key; the loop then only raised lo,
				// so the last mid is the top index and the largest key is returned.
				if (hi == startIndex + length) // No match at hi
					result = array[mid];

				else if (array[hi] == targetValue)
					result = array[hi];

				else { // No match at hi
					// Adjust out of bound if needed
					if (lo >= length)
						lo = length - 1;
					if (hi >= length)
						hi = length - 1;

					// lo is -1 when the target is below every key; clamping makes both sides the
					// first key.
					if (lo < 0)
						lo = 0;
					if (hi < 0)
						hi = 0;

					// Check which bound is nearer
					result = (targetValue - array[lo] > array[hi] - targetValue) ? array[hi] : array[lo];
				}

				return result;
			}
		}
	}
}
