package app.core.model;

/** A coded entry list; code is its name field, codeType tells which of its two kinds it was. */
public class CodeResult extends ResultParser {
	public String summary, code, address, email, note;
	public boolean codeType, link;

	public CodeResult(String rawText, String summary, String code, String address, String email,
			String note, boolean codeType, boolean link) {
		super(rawText);
		this.summary = summary;
		this.code = code;
		this.address = address;
		this.email = email;
		this.note = note;
		this.codeType = codeType;
		this.link = link;
	}
}
