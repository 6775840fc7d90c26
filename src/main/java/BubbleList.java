/**
 * A list whose items array always holds exactly its elements, so items.length is the count.
 * Callers loop over items directly, and run() shifts it itself before truncate.
 */
public class BubbleList {
	public Object[] items = new Object[0];

	public void add(Object o) {
		Object[] grown = new Object[items.length + 1];
		System.arraycopy(items, 0, grown, 0, items.length);
		grown[items.length] = o;
		items = grown;
	}

	/**
	 * Takes the element out by identity; the ones after it move up one place.
	 */
	public void remove(Object o) {
		int index = indexOf(o);
		if (index == -1) {
			return;
		}
		Object[] shrunk = new Object[items.length - 1];
		System.arraycopy(items, 0, shrunk, 0, index);
		System.arraycopy(items, index + 1, shrunk, index, shrunk.length - index);
		items = shrunk;
	}

	public int indexOf(Object o) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == o) {
				return i;
			}
		}
		return -1;
	}

	public void set(int index, Object o) {
		items[index] = o;
	}

	public void clear() {
		items = new Object[0];
	}

	/**
	 * Keeps the first count elements.
	 */
	public void truncate(int count) {
		Object[] kept = new Object[count];
		System.arraycopy(items, 0, kept, 0, count);
		items = kept;
	}
}
