/*
 * Writes five records, each holding a number n, into a record store. It then enumerates them
 * through RecordMatchFilter and RecordOrderComparator, both backed by Java subclasses of
 * ScriptValue that play the page's callbacks. The expected output shows that a truthy filter
 * result keeps a record and that the comparator's number decides the order.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Emu;

/** widget.db queries: records filtered by RecordMatchFilter and sorted by RecordOrderComparator. */
public class RecordOrderComparatorTest {

	/** A script function standing for the page's callback, over the decoded records' "n". */
	private static abstract class Fn extends ScriptValue {
		abstract double of(int a, int b);

		/**
		 * The callback receives its arguments as one ScriptValue list: one record for the filter
		 * and two for the comparator. With a single record, the second n falls back to 0.
		 */
		public Value call(Value scope, Value args) {
			ScriptValue a = (ScriptValue) args;
			int n0 = ((ScriptValue) a.getElement(0)).getProperty("n").toInt();
			int n1 = a.count() > 1 ? ((ScriptValue) a.getElement(1)).getProperty("n").toInt() : 0;
			return new ScriptValue(of(n0, n1));
		}
	}

	@Test
	public void keepsMatchingRecordsInTheFunctionsOrder() throws Exception {
		new Emu().resetRms();
		RecordStore store = RecordStore.openRecordStore("wrepos.1.test", true);
		for (int n : new int[] { 5, 12, 3, 9, 1 }) {
			ScriptValue record = new ScriptValue();
			record.setProperty("n", new ScriptValue((long) n));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			record.write(new DataOutputStream(bytes));
			store.addRecord(bytes.toByteArray(), 0, bytes.size());
		}
		RecordEnumeration e = store.enumerateRecords(new RecordMatchFilter(null, new Fn() {
			double of(int a, int b) { return a > 2 ? 1 : 0; }
		}), new RecordOrderComparator(null, new Fn() {
			// b - a is positive when the second record is larger, which puts larger n first. The
			// result is 12 9 5 3, with 1 dropped by the filter.
			double of(int a, int b) { return b - a; } // descending
		}), false);
		StringBuffer order = new StringBuffer();
		while (e.hasNextElement()) {
			ScriptValue v = ScriptValue.readLenient(new ByteDataInput(e.nextRecord()));
			order.append(v.getProperty("n").toInt()).append(' ');
		}
		assertEquals("12 9 5 3 ", order.toString());
		store.closeRecordStore();
	}
}
