package app.core.model;

/** A four-part result (ResultForm3 shows its parts); no parser builds one. */
public class AddressResult extends ResultParser {
	public String part1, part2, part3, part4;

	public AddressResult(String rawText) {
		super(rawText);
	}
}
