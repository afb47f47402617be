package app.core.model;

/** Plain text with its surrounding blanks trimmed. */
public class SimpleResult extends ResultParser {
	public String displayText;

	public SimpleResult(String rawText, String displayText) {
		super(rawText);
		this.displayText = displayText;
	}
}
