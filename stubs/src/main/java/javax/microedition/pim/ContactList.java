// Stand-in for JSR-75 javax.microedition.pim.ContactList: it makes new contacts (see PIM).
package javax.microedition.pim;

public class ContactList implements PIMList {
    public Contact createContact() {
        return new Contact();
    }
}
