/*
 * Keeps a number as text beside the raw text held by ResultParser.
 */
package app.core.model;

/** A number. */
public class NumberResult extends ResultParser {
	public String number;

	public NumberResult(String rawText, String number) {
		super(rawText);
		this.number = number;
	}
}
