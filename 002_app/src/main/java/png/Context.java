/*
 * Mutable holder pairing a header Rect with four integer fields, all starting at zero.
 */
package png;

public class Context{
    public Rect header;
    public int position;
    public int count;
    public int level;
    public int flags;


    public Context(){
        header = new Rect();
        flags = 0;
        level = 0;
        count = 0;
        position = 0;
    }


}
