import javax.microedition.rms.RecordComparator;

/**
 * Sorts records with a script function: both records are decoded as RecordMatchFilter decodes
 * one, fn(a, b) is called, and its sign orders them (negative: a first). A failing call keeps
 * them as equal.
 */
final class RecordOrderComparator implements RecordComparator {
	private Value compare;

	public RecordOrderComparator(WidgetDatabase database, Value compare) {
		this.compare = compare;
	}

	public final int compare(byte[] rec1, byte[] rec2) {
		try {
			ScriptValue arguments = new ScriptValue();
			arguments.setElement(0, ScriptValue.readLenient(new ByteDataInput(rec1)));
			arguments.setElement(1, ScriptValue.readLenient(new ByteDataInput(rec2)));
			double order = compare.call(null, arguments).toDouble();
			return (order < 0) ? PRECEDES : (order > 0) ? FOLLOWS : EQUIVALENT;
		} catch (Exception e) {
			return EQUIVALENT;
		}
	}
}
