/*
 * Checks BoundedLinkedHashSet: re-adding an element keeps its place and evicts nothing, a new
 * element at capacity drops the oldest, and a capacity of 0 is refused.
 */
package org.telegram.hojjat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class BoundedLinkedHashSetTest {

    @Test
    public void evictsOldestOnlyWhenANewElementComesAtCapacity() {
        BoundedLinkedHashSet<String> set = new BoundedLinkedHashSet<>(2);
        set.add("a");
        set.add("b");
        set.add("a");
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(set));
        set.add("c");
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(set));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesCapacityBelowOne() {
        new BoundedLinkedHashSet<String>(0);
    }
}
