/*
 * A script-callable value that serves both as a constructor and as a sequential reader over a byte
 * array. Calling it with a null method builds a new object-typed instance that wraps the first
 * argument's bytes in a ByteDataInput. Named calls on that instance read typed values from one
 * shared cursor, so each read starts where the previous one stopped. EOF and other read failures
 * surface as ValueException carrying the method name.
 */
import java.io.DataInput;
import java.io.EOFException;

/** Implementation of the InputStream object. */
public final class InputStreamObject extends ScriptValue {
	/** the DataInput interface holding the data. */
	private DataInput input;

	/** Constructs the object. */
	public InputStreamObject() {
		// These type and string values mark the constructor function; the null-method branch
		// overwrites them on each instance it builds.
		typeName = "function";
		stringValue = "function:inputstream";
	}

	/**
	 * Calls a method.
	 * 
	 * @param interpreter the interpreter context
	 * @param method the method
	 * @param self the object representing this object
	 * @exception ValueException when the method call fails
	 * @return the return value
	 */
	public final Value callNamed(final BytecodeInterpreter interpreter,
	                             final String method, Value self)
	                                                             throws ValueException {
		ScriptValue arguments =
			(ScriptValue) (((ScriptValue) self).getProperty("arguments"));
		InputStreamObject result;
		// A null method means the value is being invoked as a constructor, so the bytes come from
		// the first script argument.
		if (method == null) {
			result = new InputStreamObject();
			result.typeName = "object";
			result.stringValue = "object:inputstream";
			byte[] bytes = arguments.getElement(0).toBytes();
			result.input = new ByteDataInput(bytes);
			return result;
		} else if (input != null) {
			try {
				if ("readByte".equals(method)) {
					return new ScriptValue(input.readUnsignedByte());
				} else if ("readSignedByte".equals(method)) {
					return new ScriptValue(input.readByte());
				} else if ("readShort".equals(method)) {
					return new ScriptValue(input.readUnsignedShort());
				} else if ("readSignedShort".equals(method)) {
					return new ScriptValue(input.readShort());
				} else if ("readInt".equals(method)) {
					return new ScriptValue(input.readInt());
				} else if ("readLong".equals(method)) {
					return new ScriptValue(input.readLong());
				} else if ("readString".equals(method)) {
					// The signed 16-bit prefix gives the byte count: 3 reads three bytes and
					// decodes them as UTF-8, while 0 or a negative prefix returns an empty string
					// without consuming anything more.
					int length = input.readShort();
					if (length <= 0) {
						return new ScriptValue("");
					}
					byte[] bytes = new byte[length];
					input.readFully(bytes);
					try {
						return new ScriptValue(new String(bytes, "UTF-8"));
					} catch (Exception e) {
						return new ScriptValue(new String(bytes));
					}
				} else if ("readBuffer".equals(method)) {
					// The byte count comes from the first script argument; zero or negative
					// returns NULL and leaves the cursor unmoved.
					int length = arguments.getElement(0).toInt();
					if (length > 0) {
						byte[] bytes = new byte[length];
						input.readFully(bytes);
						return new ScriptValue(bytes);
					}
					return NULL;
				} else if ("readObject".equals(method)) {
					return read(input);
				}
			} catch (EOFException e) {
				throw new ValueException("EOF for widget.InputStreamReader: "
				                         + method);
			} catch (Exception e) {
				throw new ValueException("I/O error for widget.InputStreamReader: "
				                         + method);
			}
		}
		// Unknown names reach this point, and so does any named call on the constructor function
		// itself, because its input is null.
		throw new ValueException("Invalid method for widget.InputStreamReader: "
		                         + method);
	}
}
