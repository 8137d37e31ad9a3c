package io.onthego.ari;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A thread-safe implementation of Set that wraps an EnumSet.
 *
 * Reads access the internal `values` field in an unsynchronized way. Given
 * `values` is better kept internal to avoid accidents, the default is to
 * expose an immutable set. This makes the reads thread safe as `values` is
 * immutable. Each operation that changes the set synchronizes on the
 * modifications and does not modify the `values` field but reconstruct it.
 * Consequent calls to group read operations could thus return different sets
 * if modifications have occurred in between. `getValues` remains unsynchronized
 * so for operations returning an immutable set.
 */
class AtomicEnumSet<E extends Enum<E> > implements Set<E> {

  private final Object lock = new Object();
  private volatile ImmutableSet<E> values;

  AtomicEnumSet() {
    this.values = ImmutableSet.of();
  }

  AtomicEnumSet(E element, E... elements) {
    this.values = Sets.immutableEnumSet(element, elements);
  }

  public static <E extends Enum<E> > AtomicEnumSet<E> of(E element, E... elements) {
    return new AtomicEnumSet<E>(element, elements);
  }

  public ImmutableSet<E> getValues() {
    return values;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public boolean isEmpty() {
    return values.isEmpty();
  }

  @Override
  public boolean contains(Object item) {
    return values.contains(item);
  }

  @Override
  public Iterator<E> iterator() {
    return values.iterator();
  }

  @Override
  public Object[] toArray() {
    return values.toArray();
  }

  @Override
  public <T> T[] toArray(T[] array) {
    return values.toArray(array);
  }

  @Override
  public boolean add(E element) {
    boolean changed = true;
    synchronized (lock) {
      if (values.isEmpty()) {
        values = Sets.immutableEnumSet(EnumSet.of(element));
      } else {
        final EnumSet<E> newValues = EnumSet.copyOf(values);
        if (newValues.add(element)) {
          values = Sets.immutableEnumSet(newValues);
        } else {
          changed = false;
        }
      }
    }
    return changed;
  }

  @Override
  public boolean remove(Object target) {
    boolean changed = false;
    synchronized (lock) {
      if (!values.isEmpty()) {
        final EnumSet<E> newValues = EnumSet.copyOf(values);
        if (newValues.remove(target)) {
          values = Sets.immutableEnumSet(newValues);
          changed = true;
        }
      }
    }

    return changed;
  }

  @Override
  public boolean containsAll(Collection<?> items) {
    return values.containsAll(items);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean addAll(Collection<? extends E> items) {
    boolean changed = false;
    synchronized (lock) {
      if (values.isEmpty()) {
        if (!items.isEmpty()) {
          values = Sets.immutableEnumSet((Collection<E>) items);
          changed = true;
        }
      } else {
        final EnumSet<E> newValues = EnumSet.copyOf(values);
        if (newValues.addAll(items)) {
          values = Sets.immutableEnumSet(newValues);
          changed = true;
        }
      }
    }
    return changed;
  }

  @Override
  public boolean retainAll(Collection<?> items) {
    boolean changed = false;
    synchronized (lock) {
      if (!values.isEmpty()) {
        final EnumSet<E> newValues = EnumSet.copyOf(values);
        if (newValues.retainAll(items)) {
          values = Sets.immutableEnumSet(newValues);
          changed = true;
        }
      }
    }

    return changed;
  }

  @Override
  public boolean removeAll(Collection<?> items) {
    boolean changed = false;
    synchronized (lock) {
      if (!values.isEmpty()) {
        final EnumSet<E> newValues = EnumSet.copyOf(values);
        if (newValues.removeAll(items)) {
          values = Sets.immutableEnumSet(newValues);
          changed = true;
        }
      }
    }

    return changed;
  }

  @Override
  public void clear() {
    synchronized (lock) {
      values = ImmutableSet.of();
    }
  }
}
