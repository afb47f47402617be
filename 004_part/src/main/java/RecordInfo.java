/**
 * An entry in a table of stored records.
 */
final class RecordInfo {
	/**
	 * Record ID of the record data.
	 */
	public int recordId;
	
	/**
	 * Entry creation time, in milliseconds since 00:00 Jan 1, 1970.
	 */
	public long created;

	/**
	 * Entry expiry time, in milliseconds since 00:00 Jan 1, 1970.
	 */
	public long expires;

	RecordInfo(RecordCache cache) {
	}
}
