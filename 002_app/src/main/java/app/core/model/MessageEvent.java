package app.core.model;

/** A message text (ResultForm3 shows it); no parser builds one. */
public class MessageEvent extends ResultParser {
	public String text;

	public MessageEvent(String text) {
		super(text);
		this.text = text;
	}
}
