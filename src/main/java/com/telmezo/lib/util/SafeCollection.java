package com.telmezo.lib.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A copy-on-write collection: an iteration walks the items as they were when it began, so the
 * code it calls (a listener) may add or remove items; the change shows in the next iteration.
 */
public class SafeCollection<T> implements Iterable<T> {

  private final CopyOnWriteArrayList<T> _items = new CopyOnWriteArrayList<T>();

  public boolean add(T item) {
    return _items.add(item);
  }

  public boolean remove(T item) {
    return _items.remove(item);
  }

  public int size() {
    return _items.size();
  }

  @Override
  public Iterator<T> iterator() {
    return _items.iterator();
  }

}
