/*
 * Keeps ints in an array that doubles when full, with count marking how many slots are in use;
 * Dispatcher fills one with message types and reads them back by index.
 */
package unnamed;

/**
 * A growable list of ints.
 */
public final class IntList
{
    private int[] items = new int[8];
    private int count = 0;

    public final void add(int value)
    {
        if (count == items.length)
        {
            // Doubling from the starting 8 gives 16, 32 and so on, so appends take amortised
            // constant time.
            int[] grown = new int[count << 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = value;
    }

    public final int get(int index)
    {
        // Only the upper bound is checked, and it is checked against count rather than the array
        // length.
        if (index >= count) { throw new ArrayIndexOutOfBoundsException(index); }
        return items[index];
    }

    public final int size()
    {
        return count;
    }

    public final void clear()
    {
        count = 0;
    }

    public final void removeAt(int index)
    {
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        count--;
    }

    public final int indexOf(int value)
    {
        for (int i = 0; i < count; i++) { if (items[i] == value) { return i; } }
        return -1;
    }
}
