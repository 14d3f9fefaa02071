package org.telegram.hojjat;

import java.util.LinkedHashSet;

/**
 * a LinkedHashSet that its length
 * bounds to `maxCapacity` elements
 * whenever maxCapacity is reached
 * oldest element will be evicted
 */
public class BoundedLinkedHashSet<E> extends LinkedHashSet<E> {
    int maxCapacity;

    public BoundedLinkedHashSet(int maxCapacity) {
        setCapacity(maxCapacity);
    }

    private void setCapacity(int maxCapacity) {
        if (maxCapacity < 1)
            throw new IllegalArgumentException("maxCapacity should be more than zero");
        this.maxCapacity = maxCapacity;
    }

    @Override
    public boolean add(E object) {
        // Adding an element already present never evicts. Example: with capacity 2, adding a, b, c
        // leaves b, c.
        if (size() == maxCapacity) {
            if (!contains(object)) {
                evictOldest();
            }
        }
        return super.add(object);
    }

    private void evictOldest() {
        // Iteration follows insertion order, so the first element is the oldest.
        remove(iterator().next());
    }
}
