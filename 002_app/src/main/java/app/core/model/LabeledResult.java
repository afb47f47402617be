/*
 * Pairs a name with a value and keeps the raw text through ResultParser.
 */
package app.core.model;

/** A labelled value. */
public class LabeledResult extends ResultParser {
	public String name;
	public String value;

	public LabeledResult(String rawText, String name, String value) {
		super(rawText);
		this.name = name;
		this.value = value;
	}
}
