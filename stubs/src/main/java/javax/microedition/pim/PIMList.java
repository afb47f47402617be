// Stand-in for JSR-75 javax.microedition.pim.PIMList.
package javax.microedition.pim;

public interface PIMList {
}
