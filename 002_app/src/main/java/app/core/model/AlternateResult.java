package app.core.model;

/** An e-mail address or mailto link: the address or subject as title, the rest as body. */
public class AlternateResult extends ResultParser {
	/** An opaque flag the parsers flip on paths they never take; it stays false. */
	public static boolean flag;
	public String title;
	public String body;

	public AlternateResult(String rawText, String title, String body) {
		super(rawText);
		this.title = title;
		this.body = body;
	}
}
