// Stand-in for JSR-75 javax.microedition.pim.PIMItem (the members the code calls).
package javax.microedition.pim;

public interface PIMItem {
    void addString(int field, int attributes, String value);

    void commit() throws PIMException;
}
