package app.barcode;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Writes PIM contacts.
 */
public class ContactWriter {
	/**
	 * Adds a new contact to the contact list.
	 * 
	 * @param name
	 * @param lastName
	 * @param phone
	 * @param homeNumber
	 * @param email
	 * @param officeNumber
	 * @param officeFax
	 * @param mobileNumber
	 * @param note
	 * @return true when the contact was added
	 */
	public static boolean addContact(String name, String lastName, String phone,
			String homeNumber, String email, String officeNumber,
			String officeFax, String mobileNumber, String note) {
		try {
			// contact list, opened write only
			PIMItem contact = ((ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY)).createContact();
			// contact fields: formatted name, telephone, e-mail and note
			contact.addString(Contact.FORMATTED_NAME, 0, name);
			contact.addString(Contact.TEL, 0, phone);
			contact.addString(Contact.EMAIL, 0, email);
			contact.addString(Contact.NOTE, 0, note);
			contact.commit();
			// Worked
			return true;
		} catch (SecurityException se) {
			System.out.println(strings[1] + se);
		} catch (Throwable t) {
			System.out.println(strings[0] + t);
		}
		return false;
	}

	// string decoder

	private static String[] strings ={
		toText(toChars("")),
		toText(toChars(""))
	};

	/**
	 * String decoder.
	 */
	private static char[] toChars(String s) {
		char[] source = s.toCharArray();
		while (source.length < 2 && source.length != 0) {
			if (source.length == 0) {
				continue;
			}
			source[0] ^= 0x15;
			break;
		}
		return source;
	}

	/**
	 * String decoder.
	 */
	private static String toText(char[] source) {
		int i = 0;
		while (i < source.length) {
			char c = source[i];
			int magic;
			switch (i % 5) {
				case 0: magic = 0x0B;
					break;
				case 1: magic = 0x70;
					break;
				case 2: magic = 0x1F;
					break;
				case 3: magic = 0x44;
					break;
				default: magic = 0x15;
					break;
			}
			source[i] = (char)(c ^ magic);
			i++;
		}
		return new String(source).intern();
	}
}
