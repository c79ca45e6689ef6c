/*
 * Iterator that cycles through an Iterable forever, starting over from its beginning when
 * exhausted; hasNext is therefore always true, and an empty source makes next throw.
 */
package mobi.melsanex.android.fitbitdrive.iap.setup;

import java.util.Iterator;

public class Looper<E> implements Iterator<E> {

	private final Iterable<E> source;
	private Iterator<E> iterator;
	
	public Looper(Iterable<E> source) {
		this.source = source;
		iterator = source.iterator();
	}
	
	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public E next() {
		if (iterator.hasNext()) {
			return iterator.next();
		} else {
			iterator = source.iterator();
			return iterator.next();
		}
	}

	@Override
	public void remove() {
		iterator.remove();
	}

}
