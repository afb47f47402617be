/*
 * Holds an element's attribute table and list of child nodes.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ElementData {
    public Hashtable attributes;
    public Vector children;
}
