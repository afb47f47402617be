package app.core.model;

/** A phone number or name=value pair: the number or name as display text. */
public class CheckRecord extends ResultParser {
	public String displayText;

	public CheckRecord(String rawText, String displayText) {
		super(rawText);
		this.displayText = displayText;
	}
}
