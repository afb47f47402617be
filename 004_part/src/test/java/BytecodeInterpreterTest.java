/*
 * Builds small compiled script pages in memory, loads each into a BytecodeInterpreter, runs it and
 * reads back the globals it leaves. The three tests cover a native method call mixed with
 * arithmetic, a remainder by zero next to a constant past the int range, and a thrown value caught
 * by a script handler. The record stores are reset once, before any interpreter is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emu;

public class BytecodeInterpreterTest {

	@BeforeClass
	public static void rms() throws Exception {
		new Emu().resetRms(); // the globals open the widget list and databases
	}

	/** Runs a "\0JSC" page of the given code and string table; returns the interpreter. */
	private static BytecodeInterpreter run(int[] code, String... strings) throws Exception {
		// Page layout written here: a five-byte magic, the code length and then the code bytes,
		// the string count and then each string in modified UTF-8, and zero counts for the two
		// trailing tables.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 'J', 'S', 'C', 0 });
		out.writeInt(code.length);
		// writeByte keeps only the low eight bits of each int, so code values must lie in 0..255.
		for (int b : code) out.writeByte(b);
		out.writeInt(strings.length);
		for (String s : strings) out.writeUTF(s);
		out.writeInt(0); // no global functions
		out.writeInt(0); // no debug lines
		BytecodeInterpreter interpreter = new BytecodeInterpreter();
		interpreter.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		interpreter.runFor(5000, 100);
		return interpreter;
	}

	@Test
	public void callsMathAndAssignsAGlobal() throws Exception {
		// x = Math.max(2, 7) - 3
		BytecodeInterpreter bi = run(new int[] { 0,
				4, 0, 0, 0, 0, 11, 4, 0, 0, 0, 1, 2, 0, 0, 0, 2, 2, 0, 0, 0, 7, 2, 0, 0, 0, 2, 16,
				2, 0, 0, 0, 3, 29, 4, 0, 0, 0, 2, 12, 10, 8, 18 },
				"Math", "max", "x");
		// Globals that a script assigns are read back as properties of the global scope.
		Value x = bi.getGlobalScope().getProperty("x");
		assertEquals(4, x.toInt());
	}

	@Test
	public void aRemainderByZeroGivesNaNAndALongConstantKeepsItsValue() throws Exception {
		// x = 7 % 0; y = 4294967296
		BytecodeInterpreter bi = run(new int[] { 0,
				2, 0, 0, 0, 7, 2, 0, 0, 0, 0, 33, 4, 0, 0, 0, 0, 12, 10, 8,
				3, 0, 0, 0, 1, 0, 0, 0, 0, 4, 0, 0, 0, 1, 12, 10, 8, 18 },
				"x", "y");
		assertTrue(Double.isNaN(bi.getGlobalScope().getProperty("x").toDouble()));
		assertEquals(4294967296L, bi.getGlobalScope().getProperty("y").toLong());
	}

	@Test
	public void aThrownValueIsCaughtAsAnExceptionThatReadsAsItsMessage() throws Exception {
		// try { throw "boom" } catch (e) { caught = e }: one handler for pc 13..20, target 20
		BytecodeInterpreter bi = run(new int[] { 1, 0, 0, 0, 13, 0, 0, 0, 20, 0, 0, 0, 20,
				4, 0, 0, 0, 0, 24, 0,
				4, 0, 0, 0, 1, 12, 10, 8, 18 },
				"boom", "caught");
		Value caught = bi.getGlobalScope().getProperty("caught");
		// The handler's variable holds the ValueException itself, not its message. Because
		// toString and typeName delegate to the wrapped ScriptValue message, it still reads as the
		// string "boom".
		assertTrue(caught instanceof ValueException);
		assertEquals("boom", caught.toString());
		assertEquals("string", caught.typeName());
	}
}
