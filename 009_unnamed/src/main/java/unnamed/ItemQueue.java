/*
 * Wraps a Vector so that objects keep their insertion order and can be read, replaced or removed
 * by index; Model holds its items in one, replacing by index on update and appending otherwise.
 */
package unnamed;

import java.util.Vector;

/**
 * An ordered list of objects, used as a queue and as a stack.
 */
public final class ItemQueue
{
    private final Vector items = new Vector();

    public final boolean isEmpty() { return items.isEmpty(); }

    public final int size() { return items.size(); }

    public final Object get(int index) { return items.elementAt(index); }

    public final void set(int index, Object item) { items.setElementAt(item, index); }

    public final void add(Object item) { items.addElement(item); }

    public final void removeAt(int index) { items.removeElementAt(index); }

    public final void clear() { items.removeAllElements(); }

    public final boolean contains(Object item) { return items.contains(item); }
}
