// Stand-in for a phone book (JSR-75 PIM, which MicroEmulator lacks): the contact list only takes new
// contacts. Each committed contact is appended as a vCard line to the file named by the system
// property pim.contacts, or printed when it is unset.
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int WRITE_ONLY = 2;
    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("list type " + type);
        }
        return new ContactList();
    }
}
