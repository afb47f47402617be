/*
 * Adapts a script predicate to an RMS RecordFilter: each record's bytes are decoded into one value
 * and passed as the sole argument.
 */
import javax.microedition.rms.RecordFilter;

final class RecordMatchFilter implements RecordFilter {
	private Value predicate;

	public RecordMatchFilter(WidgetDatabase database, Value predicate) {
		this.predicate = predicate;
	}

	public final boolean matches(byte[] record) {
		try {
			ScriptValue arguments = new ScriptValue();
			arguments.setElement(0, ScriptValue.readLenient(new ByteDataInput(record)));
			return predicate.call(null, arguments).toBool();
		} catch (Exception e) {
			// Any decoding or call failure excludes the record.
			return false;
		}
	}
}
