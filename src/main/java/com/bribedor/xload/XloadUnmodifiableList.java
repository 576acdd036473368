/*
 * LinkedList snapshot that is filled once in its constructor and then rejects the overridden
 * mutators with UnsupportedOperationException. The only override that delegates to LinkedList is
 * addAll(int, Collection). The initialized flag lets it succeed once, for the constructor's fill.
 * Read methods such as get, size and iterator are inherited unchanged.
 */
package com.bribedor.xload;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

final class XloadUnmodifiableList extends LinkedList
{
    /**
     * Starts false; the first call to addAll(int, Collection) sets it.
     */
    private boolean initialized;

    XloadUnmodifiableList(List l)
    {
        // Copies l's elements in order; a null l makes LinkedList throw NullPointerException.
        addAll(0, l);
    }

    public final Object set(int index, Object value) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final boolean removeAll(Collection c) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final boolean retainAll(Collection c) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final List subList(int fromIndex, int toIndex) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    private static Object unsupportedValue() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final Object removeLast() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final Object removeFirst() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final boolean remove(Object o) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final Object remove(int index) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    private static Object unsupportedObject() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    private static boolean unsupportedFlag() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final void clear() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final boolean add(Object o) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }


    public final void add(int index, Object o) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * LinkedList's addAll(Collection) delegates to addAll(size, c). This override stops that path
     * before it reaches the guarded method.
     */
    public final boolean addAll(Collection c) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    // only the initial fill from the constructor is allowed
    public final boolean addAll(int index, Collection c) throws UnsupportedOperationException
    {
        // Only the constructor's call gets through; any later addAll(0, other) throws.
        if (!initialized)
        {
            initialized = true;
            return super.addAll(index, c);
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    public final void addFirst(Object o) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public final void addLast(Object o) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Refused, so a copy must be made by passing this list to a new list's constructor.
     */
    public final Object clone() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }
}
