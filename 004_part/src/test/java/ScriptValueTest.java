/*
 * Checks ScriptValue's conversions, JsDate's month setter and the record encoding. Script methods
 * are called through callNamed with a frame whose "arguments" property holds the argument list. A
 * null method name on JsDate is used as new Date().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ScriptValueTest {

	@Test
	public void stringsConvertLikeScriptValues() {
		assertFalse(new ScriptValue("false").toBool());
		// "false" and "" convert to false while "0x" is true, so truth is not decided by parsing
		// the string as a number.
		assertFalse(new ScriptValue("").toBool());
		assertTrue(new ScriptValue("0x").toBool());
		assertEquals(42, new ScriptValue("42").toInt());
		assertEquals(3.7, new ScriptValue("3.7").toDouble(), 0);
		// -2.7 gives -2, so toInt truncates toward zero. 0.5 is true, so a fraction is not
		// truncated before the truth test.
		assertEquals(-2, new ScriptValue(-2.7).toInt());
		assertTrue(new ScriptValue(0.5).toBool());
	}

	@Test
	public void aDateTakesItsMonthByName() throws Exception {
		ScriptValue frame = new ScriptValue();
		frame.setProperty("arguments", new ScriptValue());
		JsDate date = (JsDate) new JsDate().callNamed(null, null, frame); // new Date()
		ScriptValue args = new ScriptValue();
		args.setElement(0, new ScriptValue("Mar"));
		frame.setProperty("arguments", args);
		// Months are numbered from 0, so "Mar" gives 2.
		date.callNamed(null, "setMonth", frame);
		assertEquals(2, date.callNamed(null, "getMonth", frame).toInt());
	}

	@Test
	public void aNumberGivesTheBytesOfItsText() {
		assertEquals("42", new String(new ScriptValue(42L).toBytes()));
	}

	@Test
	public void aRecordReadsBackAsWritten() throws Exception {
		ScriptValue list = new ScriptValue();
		list.push(new ScriptValue("héllo"));
		list.push(new ScriptValue(7L));
		ScriptValue record = new ScriptValue();
		record.setProperty("items", list);
		record.setProperty("done", ScriptValue.TRUE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.write(new DataOutputStream(bytes));

		// readLenient decodes the written bytes. The "done" flag comes back as the shared TRUE
		// instance, and a non-ASCII string survives the round trip.
		ScriptValue back = ScriptValue.readLenient(new ByteDataInput(bytes.toByteArray()));
		ScriptValue items = (ScriptValue) back.getProperty("items");
		assertEquals("héllo", items.getElement(0).toString());
		assertEquals(7, items.getElement(1).toInt());
		assertSame(ScriptValue.TRUE, back.getProperty("done"));
	}
}
