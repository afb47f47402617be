/*
 * Wraps a Hashtable, boxing each int key as an Integer so that equal ints find the same entry;
 * Dispatcher uses it to map message types to handlers.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Maps int keys to objects.
 */
public final class IntMap
{
    private final Hashtable table = new Hashtable();

    public final Object get(int key)
    {
        return table.get(new Integer(key));
    }

    public final void put(int key, Object value)
    {
        table.put(new Integer(key), value);
    }

    public final Object remove(int key)
    {
        return table.remove(new Integer(key));
    }

    public final void clear()
    {
        table.clear();
    }
}
