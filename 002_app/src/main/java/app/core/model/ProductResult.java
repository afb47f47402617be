package app.core.model;

/** A link: the address as raw text. */
public class ProductResult extends ResultParser {
	public String displayText;

	public ProductResult(String rawText, String displayText) {
		super(rawText);
		this.displayText = displayText;
	}
}
