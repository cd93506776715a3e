/*
 * Keeps listeners in insertion order and allows duplicates. forEach walks a snapshot copy, so an
 * action may add or remove listeners without breaking the loop.
 */
package net.fenrirel.android.cip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ListenerList<L> {
	
	public List<L> getItems() {
		return mItems;
	}

	private List<L> mItems = new ArrayList<L>();

	public void add(L listener) {
		mItems.add(listener);
	}

	public void forEach(ListenerAction<L> action) {
		Iterator<L> iterator = new ArrayList<>(mItems).iterator();
		while (iterator.hasNext()) {
			action.accept(iterator.next());
		}
	}

	public void remove(L listener) {
		mItems.remove(listener);
	}

	public static interface ListenerAction<L> {
		void accept(L listener);
	}
}
