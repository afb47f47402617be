/*
 * Holds the values shown for a contact or an event result. Each constructor passes the raw text to
 * ResultParser and fills the public fields it has values for.
 */
package app.core.model;

/** A contact card (ten fields) or an event (five fields, name = its summary). */
public class ContactResult extends ResultParser {
	public String name, phone, email, note, address;

	public ContactResult(String rawText, String summary, String location, String firstName,
			String lastName, String note, String organization, String email, String phone,
			String address) {
		super(rawText);
		// Empty name parts drop out: "Ann" and "" give "Ann " trimmed to "Ann".
		this.name = (firstName + " " + lastName).trim();
		this.phone = phone;
		this.email = email;
		this.note = note;
		this.address = address;
	}

	public ContactResult(String rawText, String summary, String start, String end, String address) {
		super(rawText);
		this.name = summary;
		this.phone = "";
		// An event keeps its start and end in note, joined by one space.
		this.note = start + " " + end;
		this.address = address;
	}
}
