package app.core.model;

/** A range [start, end) of a text that the parsers narrow down. */
public class StringEntry {
	public String text;
	public int start;
	public int end;

	public StringEntry() {
	}

	public StringEntry(StringEntry e) {
		text = e.text;
		start = e.start;
		end = e.end;
	}

	public StringEntry(String text) {
		this.text = text;
		end = text.length();
	}
}
