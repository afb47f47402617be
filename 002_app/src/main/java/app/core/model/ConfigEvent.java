package app.core.model;

/** The rest of the text, taken as it stands. */
public class ConfigEvent extends ResultParser {
	public ConfigEvent(String rawText) {
		super(rawText);
	}
}
