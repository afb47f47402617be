package unnamed;

/**
 * Rectangle helpers on int arrays holding {x, y, w, h, ...}.
 */
final class Models
{
    static void setRect(int[] r, int x, int y, int w, int h)
    {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    static void copyRect(int[] src, int[] dst)
    {
        System.arraycopy(src, 0, dst, 0, 4);
    }

    /** out becomes the smallest rectangle holding a and b; out may be a or b. */
    static void unionRect(int[] a, int[] b, int[] out)
    {
        int x = Math.min(a[0], b[0]);
        int y = Math.min(a[1], b[1]);
        int right = Math.max(a[0] + a[2], b[0] + b[2]);
        int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
        setRect(out, x, y, right - x, bottom - y);
    }
}
