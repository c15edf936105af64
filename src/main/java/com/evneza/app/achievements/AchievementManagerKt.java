/*
 * Keeps a mutable Set backed by a Compose SnapshotStateMap, so changes to the set are snapshot
 * state writes. mutableStateSetOf fills a fresh map with the given elements and wraps it in
 * MutableStateSet. Mutations write to the map or to its live key view. Size, membership and
 * emptiness checks read that key view, which is captured once in the constructor and never
 * replaced.
 */
package com.evneza.app.achievements;

import androidx.compose.runtime.snapshots.SnapshotStateMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.CollectionToArray;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableSet;

/**
 * Set view over a state map in which every element is stored as a key mapped to TRUE.
 */
public final class AchievementManagerKt {
    /**
     * Duplicate arguments collapse to one key, so mutableStateSetOf("a", "a") yields a set of size
     * 1.
     */
    public static final <T> Set<T> mutableStateSetOf(T... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        SnapshotStateMap map = new SnapshotStateMap();
        for (T element : elements) {
            map.put(element, Boolean.TRUE);
        }
        return new MutableStateSet<>(map);
    }

    /**
     * Holds no elements of its own; the map passed in owns all contents, and anything else holding
     * that map sees the same elements.
     */
    static final class MutableStateSet<T> implements Set<T>, KMutableSet, KMappedMarker {

        private final SnapshotStateMap map;
        private final Set<T> delegate;

        public MutableStateSet(SnapshotStateMap map) {
            this.map = map;
            this.delegate = map.getKeys();
        }

        @Override
        public boolean add(T element) {
            // put returns the previous value, so the result is true only for a new key; re-adding
            // an existing element returns false and leaves the size unchanged.
            return this.map.put(element, Boolean.TRUE) == null;
        }

        @Override
        public boolean addAll(Collection<? extends T> elements) {
            Intrinsics.checkNotNullParameter(elements, "elements");
            boolean changed = false;
            // The loop does not stop at the first success, so every element is added even after
            // changed is already true.
            for (T element : elements) {
                if (add(element)) {
                    changed = true;
                }
            }
            return changed;
        }

        public void clear() {
            this.map.clear();
        }

        @Override
        public boolean contains(Object element) {
            return this.delegate.contains(element);
        }

        @Override
        public boolean containsAll(Collection<? extends Object> elements) {
            Intrinsics.checkNotNullParameter(elements, "elements");
            return this.delegate.containsAll(elements);
        }

        public Iterator<T> iterator() {
            // Reads the key view afresh from the map rather than the cached delegate; both reflect
            // the same map.
            return this.map.getKeys().iterator();
        }

        @Override
        public boolean remove(Object element) {
            // Any stored element maps to TRUE, so a non-null previous value means the element was
            // present and is now gone.
            return this.map.remove(element) != null;
        }

        @Override
        public boolean removeAll(Collection<? extends Object> elements) {
            Intrinsics.checkNotNullParameter(elements, "elements");
            // The argument is turned into a set first, which drops duplicates before the key view
            // removes matching entries from the map.
            return this.map.getKeys().removeAll(CollectionsKt.toSet(elements));
        }

        @Override
        public boolean retainAll(Collection<? extends Object> elements) {
            Intrinsics.checkNotNullParameter(elements, "elements");
            // Keys not in the converted set are removed from the backing map; an empty argument
            // clears every element.
            return this.map.getKeys().retainAll(CollectionsKt.toSet(elements));
        }

        @Override
        public final int size() {
            return getSize();
        }

        public int getSize() {
            return this.delegate.size();
        }

        @Override
        public boolean isEmpty() {
            return this.delegate.isEmpty();
        }

        @Override
        public Object[] toArray() {
            // Builds the array by iterating this set, so it holds the current keys in the key
            // view's order.
            return CollectionToArray.toArray(this);
        }

        @Override
        public <T> T[] toArray(T[] array) {
            Intrinsics.checkNotNullParameter(array, "array");
            return (T[]) CollectionToArray.toArray(this, array);
        }
    }
}
