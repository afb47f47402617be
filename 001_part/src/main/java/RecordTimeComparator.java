import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;

/**
 * This is used to issue records sorted by timestamp (field 0).
 */
public final class RecordTimeComparator implements RecordComparator {

	// order direction: true is descending
	public boolean descending;

	/**
	 * Constructor, set order direction
	 * @param descending
	 *            The order direction: true is descending
	 */
	public RecordTimeComparator(final boolean descending) {
		this.descending = descending;
	}

	/**
	 * Gives back a Vector of Strings that contains fields from input String.
	 * Gets a String and the separator character and splits it into fields.
	 * 
	 * @param source
	 *            The String to split
	 * @param separator
	 *            Character to split it at
	 * @return Vector String vector containing the single fields of source
	 */
	private static Vector splitFields(final String source, final char separator) {
		// write all fields to a temporary vector
		final Vector result = new Vector();
		// Pre-flight check
		if (source.equals("")) {
			// return empty vector
			return result;
		}
		// Index of last separator
		int index;
		// "a;;b" splits into "a", "" and "b", and a trailing separator adds an empty last field.
		// An empty source gives an empty vector.
		String temp = source;
		// Walk through string, check for single fields
		// and add them to vector.
		// If there are no further fields, return the result Vector
		while ((index = temp.indexOf(separator)) >= 0) {
			// Add field to vector
			result.addElement(temp.substring(0, index));
			// Remove field from string
			temp = temp.substring(index + 1, temp.length());
		}
		// Add the rest of the string and return the result
		result.addElement(temp);
		// Return
		return result;
	}

	/**
	 * Reads record's timestamp and returns it.
	 * 
	 * @param blob
	 *            byte array of rms record
	 * @return The timestamp as long
	 */
	private long readTimestamp(final byte[] blob) {
		// log entry
		long timestamp = 0;
		try {
			// Open byte input stream, messed u with the record
			final ByteArrayInputStream bais = new ByteArrayInputStream(blob);
			// A record is expected to hold one writeUTF string whose first ';'-separated field is
			// the timestamp. For example, "123;abc" gives 123.
			final DataInputStream dis = new DataInputStream(bais);

			// String buffer to store log's contents
			final StringBuffer log = new StringBuffer();

			// read from dis and append it to log
			log.append(dis.readUTF());

			// close input streams
			dis.close();
			bais.close();

			// Get fields from log string
			final Vector logfields = splitFields(log.toString(), ';');
			// First field is timestamp
			timestamp = Long.parseLong((logfields.elementAt(0)).toString());

		} catch (IOException e) {
			// Dump stacktraces here
			// so we don't come to a premature abort
			e.printStackTrace();
		}
		// 0 is returned when readUTF fails, so such records sort as if their timestamp were 0.
		return timestamp;
	}

	/**
	 * Compares two records and returns a value that states their order.
	 * 
	 * This method is called from the outside - mostly internals of
	 * {@link javax.microedition.rms.RecordEnumeration}.
	 * 
	 * @inheritDoc
	 */
	public final int compare(final byte[] rec1, final byte[] rec2) {
		// EQUIVALENT is also the result when reading either timestamp throws. A
		// NumberFormatException or an empty field list is not caught in readTimestamp and ends up
		// in this catch.
		int result = RecordComparator.EQUIVALENT;
		try {
			// Check ascending order
			if (readTimestamp(rec1) > readTimestamp(rec2)) {
				// readTimestamp decodes and parses both records again on each comparison, up to
				// four parses per call.
				if (descending) {
					result = RecordComparator.PRECEDES;
				} else if (!descending) {
					result = RecordComparator.FOLLOWS;
				}
			} else if (readTimestamp(rec1) < readTimestamp(rec2)) {
				if (descending) {
					result = RecordComparator.FOLLOWS;
				} else if (!descending) {
					result = RecordComparator.PRECEDES;
				}
			}
		} catch (Exception e) {
			// Dump stacktraces here
			// so we don't come to a premature abort
			e.printStackTrace();
		}
		return result;
	}

}
