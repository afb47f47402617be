/*
 * Stores reminders and per-vehicle logs as semicolon-separated strings in MIDP record stores, one
 * writeUTF-encoded string per record. Most methods open a store, enumerate or fetch records,
 * decode them with readUTF and close the store before returning. Errors are printed and turned
 * into empty vectors, null, -1 or skipped writes. The reminder methods parse these strings and
 * join due entries into one bullet list; showMessages adds km reminders checked against each
 * vehicle's last log record. rewriteStore copies a store in comparator order into a fresh store
 * whose ids start at 1, and recalcRanking relies on that when it treats id 1 as first and the
 * record count as last.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsStore
{

    // collects the date reminders that are due (records: text;date;weeks before)
    public final String getDueDateReminders()
	{
	// drstr collects one "· text\n" line per due reminder and stays "" when none is due or the
	// store is missing.
	String drstr = "";
	long now = System.currentTimeMillis();
	long weeks;
	long values;
	String elt;
	Vector vect;
	int ende;
	int komma1;
	int komma2;

	if(RmsStore.storeExists("SR-date_rmnd"))
	    {
	    vect = this.readRecords("SR-date_rmnd", false);
	    ende = vect.size();
	    // Walks from the last element to the first, so due reminders appear in reverse enumeration
	    // order.
	    for(int i = ende; i >= 1; i--)
		{
		elt = vect.elementAt(i-1).toString();
		komma1 = elt.indexOf(";");
		komma2 = elt.indexOf(";",komma1+1);
		// values takes the third field, the number of weeks before the date; substring(komma2+1)
		// runs to the end of the record.
		values = Long.parseLong(elt.substring(komma2+1));
		// weeks holds the instant from which the reminder is due: the date in milliseconds minus
		// values weeks of 604800000 ms each (7*24*3600*1000). Example: date 1000000000000 with 2
		// weeks gives 1000000000000-1209600000 = 998790400000.
		weeks = (Long.parseLong(elt.substring(komma1+1,komma2))-values*604800000L);
		// A date that has already passed also meets the test, so the reminder stays due on every
		// later call.
		if(now >= weeks)
		    drstr = drstr.concat("\u00b7 " + elt.substring(0,komma1)+"\n");
		}
	    }
	else
	    {
	    drstr = "";
	    }
	return drstr;
	}

    // collects the km reminders of a vehicle that are due (records: vehicle;text;km)
    public final String getKmReminders(String vID,
				       int km)
	{
	String speedIdType = "";
	String elt;
	Vector vect;
	int ende;
	int komma1;
	int komma2;

	if(RmsStore.storeExists("SR-km_rmnd"))
	    {
	    vect = this.readRecords("SR-km_rmnd", false);
	    ende = vect.size();
	    for(int i = ende; i >= 1; i--)
		{
		elt = vect.elementAt(i-1).toString();
		// Records are vehicle;text;km, so the vehicle and the text must not contain ';'. The
		// second separator marks the end of the text.
		komma1 = elt.indexOf(";");
		komma2 = elt.indexOf(";",komma1+1);
		String vehicle = elt.substring(0,komma1);
		String text = elt.substring(komma1+1,komma2);
		// limit is the odometer reading at which the reminder falls due. Example: limit 15000
		// matches km 15000 and above, and only for a record whose vehicle equals vID exactly.
		int limit = Integer.parseInt(elt.substring(komma2+1));
		if(vehicle.equals(vID) && km >= limit)
		    {
		    speedIdType = speedIdType.concat("\u00b7 " + text+"\n");
		    }
		}
	    }
	else
	    {
	    speedIdType = "";
	    }
	return speedIdType;
	}

    // collects the due reminders shown at start: the date reminders and the km reminders
    // of the GKM vehicles against their latest odometer reading ("" when none is due)
    public final String showMessages()
	{
	String msg = getDueDateReminders();
	Vector vect;
	String vID;

	// SR-gkm_fhzgs holds one vehicle id per record, and each id names a log store "gkm_"+id.
	if(RmsStore.storeExists("SR-gkm_fhzgs"))
	    {
	    vect = this.readRecords("SR-gkm_fhzgs", false);
	    for(int i = vect.size(); i >= 1; i--)
		{
		// getRecordCount returns -1 for a missing store and 0 for an empty one, so the >= 1 test
		// keeps getLastRecord from calling lastElement on an empty vector. Field 1 of the last
		// record, the odometer, is then checked against the km reminders.
		vID = vect.elementAt(i-1).toString();
		// records: time;odometer;litres;consumption;comment
		if(getRecordCount("gkm_" + vID) >= 1)
		    msg = msg.concat(getKmReminders(vID, Integer.parseInt(split(getLastRecord("gkm_" + vID), ';').elementAt(1).toString())));
		}
	    }
	return msg;
	}

    // returns all existing recordstores.
    public static String[] listStores()
	{
	String[] arr;

	// listRecordStores returns null, not an empty array, when the MIDlet suite owns no stores.
	arr=RecordStore.listRecordStores();
	return arr;
	}

    // returns the date as dd.mm.yyyy
    public static String formatDate(String rawDate)
	{
	Date date = null;
	// rawDate is milliseconds since the epoch as decimal text; non-numeric text throws
	// NumberFormatException to the caller.
	long d = Long.parseLong(rawDate);
	date = new Date();
	date.setTime(d);
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
        cal.setTimeZone(TimeZone.getDefault());

	String sday = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	// Calendar.MONTH counts from 0, hence the +1.
	String smon = String.valueOf(cal.get(Calendar.MONTH)+1);
	
	String disp = "";
	// Day and month are padded to two digits and the year is not, so day 5 of month index 2 gives
	// "05.03." followed by the year.
	if( sday.length() < 2) sday = "0" + sday;
	if( smon.length() < 2) smon = "0" + smon;

	disp += sday +
		"." + smon +
		"." + cal.get(Calendar.YEAR);

	return disp;
	}

    // returns date and time as dd.mm.yyyy, hh:mm
    public static String formatDateTime(String rawDate)
	{
	Date date = null;
	long d = Long.parseLong(rawDate);
	date = new Date();
	date.setTime(d);
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
        cal.setTimeZone(TimeZone.getDefault());

	String sday = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	String smon = String.valueOf(cal.get(Calendar.MONTH)+1);
	// HOUR_OF_DAY gives 0-23, so the time is in 24-hour form.
	String shou = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
	String smin = String.valueOf(cal.get(Calendar.MINUTE));
	
	String disp = "";
	if( sday.length() < 2) sday = "0" + sday;
	if( smon.length() < 2) smon = "0" + smon;
	if( shou.length() < 2) shou = "0" + shou;
	if( smin.length() < 2) smin = "0" + smin;

	// The result ends with a space after the minutes, e.g. "05.03.<year>, 09:07 ".
	disp += sday +
		"." + smon +
		"." + cal.get(Calendar.YEAR) +
		", " + shou + 
		":" + smin +
		" ";

	return disp;
	}
    
    // returns timestamp w/o '.' ':'
    public static String formatCompactTimestamp(String rawDate)
	{
	Date date = null;
	long d = Long.parseLong(rawDate);
	date = new Date();
	date.setTime(d);
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
        cal.setTimeZone(TimeZone.getDefault());

	String sday = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	String smon = String.valueOf(cal.get(Calendar.MONTH)+1);
	String shou = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
	String smin = String.valueOf(cal.get(Calendar.MINUTE));
	String ssec = String.valueOf(cal.get(Calendar.SECOND));
	
	String disp = "";
	if( sday.length() < 2) sday = "0" + sday;
	if( smon.length() < 2) smon = "0" + smon;
	if( shou.length() < 2) shou = "0" + shou;
	if( smin.length() < 2) smin = "0" + smin;
	if( ssec.length() < 2) ssec = "0" + ssec;

	// Built as year, month, day, '-', hours, minutes, seconds, so day 5 of March at 09:07:05 gives
	// "<year>0305-090705". It contains no '.' or ':' and sorts by time as text.
	disp += cal.get(Calendar.YEAR) +
		smon +
		sday +
		"-" +
		shou +
		smin +
		ssec;

	return disp;
	}
    
    /**
     * returns an vector, containing the array of strings
     * splitted by delimiter. 
     */
    public static Vector split(String original, char delimiter) 
	{
	Vector nodes = new Vector();
	// An empty input yields an empty vector rather than one empty element.
	if(original.equals(""))
	    {
	    return nodes;
	    }
	int limit = original.indexOf(delimiter);
	// Each pass takes the text before the next delimiter and drops it together with the delimiter,
	// so k delimiters give k+1 elements, empty ones included: "a;;b;" gives "a", "", "b", "".
	while (limit >= 0)
	    {
	    nodes.addElement( original.substring( 0, limit ) );
   	    original = original.substring( limit + 1, original.length() );
	    limit = original.indexOf(delimiter);
	    }
	nodes.addElement( original );
	return nodes;
	}

    // checks whether a record store exists
    public static boolean storeExists(String sID)
	{
	// Opening with createIfNecessary false throws when the store is missing; any exception, not
	// only that one, is reported as false.
	boolean exists = true;
	try {
	    RecordStore recordStore = RecordStore.openRecordStore(sID, false);
	    recordStore.closeRecordStore();
	    } catch (Exception e) {
	    exists = false;
	    }
	return exists;
	}

    // creates a new record store
    public final synchronized void createStore(String sID)
	{
	// An existing name makes the method create sID_2 instead. If sID_2 also exists,
	// openRecordStore(..., true) just opens it and nothing new is made.
	if(storeExists(sID))
	    sID = sID + "_2";
	try {
	    RecordStore recordStore = RecordStore.openRecordStore(sID, true);
	    recordStore.closeRecordStore();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    
    // deletes a record store
    public static synchronized void deleteStore(String sID)
	{
	try {
	    // The store is opened only to confirm it exists and to get its name. It is closed first
	    // because MIDP refuses to delete a store that is still open.
	    RecordStore recordStore = RecordStore.openRecordStore(sID, false);
	    String name = recordStore.getName();
	    recordStore.closeRecordStore();
	    RecordStore.deleteRecordStore(name);
	    } catch (Exception e) {
	    e.printStackTrace();
	    }
	}
    
    // returns the number of records existing in a store
    public final synchronized int getRecordCount(String sID)
	{
	// -1 means the store is missing or could not be read, as distinct from 0 for an empty store.
	int size = -1;
	if(storeExists(sID))
	    {
	    try{
		RecordStore rs = openStore(sID);
		size = rs.getNumRecords();
		closeStore(rs);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    }
	return size;
	}
    
    // returns the total size in bytes of all recordstores
    public final synchronized int getTotalSize()
	{
	int size = 0;
	String[] arr = listStores();
	// A failure on any store ends the loop and returns the sizes summed so far. A null from
	// listStores, when there are no stores, is caught the same way and gives 0.
	try {
	    for(int i = 0; i < arr.length; i++)
		{
		RecordStore recordStore = RecordStore.openRecordStore(arr[i], false);
		size += recordStore.getSize();
		recordStore.closeRecordStore();
		}}catch (Exception e) {
		e.printStackTrace();
		}
	return size;
	}
    
    // formats a byte count with '.' as thousands separator
    public static String formatBytes(long bRaw)
	{
	// Example: 1234567 splits into "1234" and "567", the left part becomes "1.234", and the result
	// is "1.234.567 Byte". 1234 gives "1.234 Byte" and 999 stays "999 Byte".
	String bStr = String.valueOf(bRaw);
	int length = bStr.length();
	String subStr1 = "";
	String subStr2 = "";

	if(length <= 3)
	    {
	    return bStr + " Byte";
	    }
	else
	    {
	    subStr1 = bStr.substring(0,length-3);
	    // The left part gets at most one more separator, placed before its last three digits.
	    if( subStr1.length() > 3)
		{
		subStr1 = subStr1.substring(0,subStr1.length()-3)+"." + subStr1.substring(subStr1.length()-3,subStr1.length());
		}
	    subStr2 = bStr.substring(length-3,length);
	    }
	return subStr1 + "." + subStr2 + " Byte";
	}

    // liest einen record store indexiert
    public final synchronized Vector readIndexedRecords(String sID)
	{
	Vector vect = new Vector();
	try {
	    RecordStore recordStore = RecordStore.openRecordStore(sID, false);
	    // With no filter and no comparator, the enumeration order is left to the implementation,
	    // so callers cannot rely on the order of the vector.
	    RecordEnumeration renum  = recordStore.enumerateRecords(null,null,false);
	    byte[] record;
	    int rid;
	    ByteArrayInputStream bStream;
	    DataInputStream inps;
	    StringBuffer buffy;

	    while(renum.hasNextElement())
		{
		rid = renum.nextRecordId();
		record = recordStore.getRecord(rid);
		bStream = new ByteArrayInputStream(record);
		inps = new DataInputStream(bStream);
		buffy = new StringBuffer();
		// Each record must hold one string written by writeUTF, as appendRecord and updateRecord
		// do. A record in another format throws and ends the read with the entries collected so
		// far.
		buffy.append(inps.readUTF());
		// Entries have the form "rid;text", so split(entry,';').elementAt(0) recovers the id.
		vect.addElement(rid + ";" + buffy.toString());
		inps.close();
		bStream.close();
		}
	    renum.destroy();
	    closeStore(recordStore);
	    recordStore = null;
	    }
	catch (Exception e) {
	    e.printStackTrace();
	    }
	return vect;
	}

    // liest alle Datensaetze eines RecordStores, optional sortiert
    public final synchronized Vector readRecords(String sID, boolean reverse)
	{
	// A missing store or a failed read gives an empty or partial vector instead of throwing.
	Vector vect = new Vector();
	try {
	    RecordStore recordStore = RecordStore.openRecordStore(sID, false);
	    // reverse only decides whether RecordTimeComparator(false) orders the enumeration; false
	    // leaves the order to the implementation.
	    RecordEnumeration renum  = recordStore.enumerateRecords(null,reverse?new RecordTimeComparator(false):null,false);
	    byte[] record;
	    int rid;
	    ByteArrayInputStream bStream;
	    DataInputStream inps;
	    StringBuffer buffy;
	    while(renum.hasNextElement())
		{
		rid = renum.nextRecordId();
		record = recordStore.getRecord(rid);
		bStream = new ByteArrayInputStream(record);
		inps = new DataInputStream(bStream);
		buffy = new StringBuffer();
		buffy.append(inps.readUTF());
		vect.addElement(buffy.toString());
		inps.close();
		bStream.close();
		}
	    renum.destroy();
	    closeStore(recordStore);
	    }
	catch (Exception e) {
	    e.printStackTrace();
	    }
	return vect;
	}

    // liest einen record store indexiert
    public final synchronized Vector readIndexedRecordsBoxed(String sID)
	{
	Vector vect = new Vector();
	try {
	    RecordStore recordStore = RecordStore.openRecordStore(sID, false);
	    RecordEnumeration renum  = recordStore.enumerateRecords(null,null,false);
	    byte[] record;
	    int rid;
	    ByteArrayInputStream bStream;
	    DataInputStream inps;
	    StringBuffer buffy;

	    while(renum.hasNextElement())
		{
		rid = renum.nextRecordId();
		record = recordStore.getRecord(rid);
		bStream = new ByteArrayInputStream(record);
		inps = new DataInputStream(bStream);
		buffy = new StringBuffer();
		buffy.append(inps.readUTF());
		// new Integer(rid) concatenates to the same decimal text as rid, so entries look exactly
		// like those of readIndexedRecords.
		vect.addElement(new Integer(rid) + ";" + buffy.toString());
		inps.close();
		bStream.close();
		}
	    recordStore = recordStore;
	    renum.destroy();
	    closeStore(recordStore);
	    }
	catch (Exception e) {
	    e.printStackTrace();
	    }
	return vect;
	}

    // writes a new record w/o indexing
    public final synchronized void appendRecord(String sID,
						String data)
	{
	byte[] bytes;
	ByteArrayOutputStream baos = null;
	DataOutputStream dos;
	try {
	    baos = new ByteArrayOutputStream();
	    dos = new DataOutputStream(baos);
	    // writeUTF prefixes a two-byte length, which limits the encoded string to 65535 bytes.
	    // String.valueOf turns a null data into the text "null".
	    dos.writeUTF(String.valueOf(data));
	    dos.flush();
	    bytes = baos.toByteArray();
	    dos.close();
	    baos.close();
	    // openStore returns null for a missing store, so appending never creates one: the
	    // following addRecord throws, the exception is printed, and the record is not stored.
	    RecordStore rs = openStore(sID);
	    rs.addRecord(bytes, 0, bytes.length);
	    closeStore(rs);
	    baos.close();
	    dos.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    }
	}

    // deletes the record with id <rid>
    public final synchronized void deleteRecord2(String sID,
						 int rid)
	{
	try {
	    // A missing store or an unknown rid throws, and the exception is only printed.
	    RecordStore rs = RecordStore.openRecordStore(sID, false);
	    rs.deleteRecord(rid);
	    closeStore(rs);
	} catch (Exception e) {
	    e.printStackTrace();
	    }
	}

    // returns name, or name_2, name_3 ... when a record equal to it is already stored
    public final String freeName(String sID, String name)
	{
	String candidate = name;
	// Example: with "Car" and "Car_2" stored, the candidates run Car, Car_2, Car_3 and "Car_3" is
	// returned. For a missing store findRecordId gives -1, so name comes back unchanged.
	for(int n = 2; findRecordId(sID, candidate) > 0; n++)
	    candidate = name + "_" + n;
	return candidate;
	}

    // returns the id of the last record equal to crits, or -1
    public final synchronized int findRecordId(String sID,
						String crits)
	{
	int foundId = -1;
	if(storeExists(sID))
	    {
	    try {
		RecordStore recs = RecordStore.openRecordStore(sID,false);
		RecordEnumeration renum  = recs.enumerateRecords(null,null,false);
		byte[] record;
		int rid;
		ByteArrayInputStream bStream;
		DataInputStream inps;
		StringBuffer buffy;

		// The scan goes on after a match, so with duplicates the last match in enumeration order
		// wins.
		while(renum.hasNextElement())
		    {
		    rid = renum.nextRecordId();
		    record = recs.getRecord(rid);
		    bStream = new ByteArrayInputStream(record);
		    inps = new DataInputStream(bStream);
		    buffy = new StringBuffer();
		    buffy.append(inps.readUTF());
		    if(buffy.toString().equals(crits))
			{
			foundId = rid;
			}
		    inps.close();
		    bStream.close();
		    }
		renum.destroy();
		closeStore(recs);
		} catch (Exception e) {
		    e.printStackTrace();
		    }
	    }
	return foundId;
	}

    // rewrites a record store in comparator order via a temporary store
    public final synchronized void rewriteStore(String sID, boolean reverse)
	{
	RecordStore rs = null;
	RecordStore rsx = null;
	try {
	    rs = RecordStore.openRecordStore(sID, false);
	    rsx = RecordStore.openRecordStore(sID+"_tmp", true);
	    // keepUpdated is true, and the records are copied into sID_tmp in the order that
	    // RecordTimeComparator(!reverse) gives.
	    RecordEnumeration renum  = rs.enumerateRecords(null,new RecordTimeComparator(!reverse),true);
	    while(renum.hasNextElement())
		{
		int rid = renum.nextRecordId();
		// getRecord is called twice per record, once for the bytes and once for their length.
		rsx.addRecord(rs.getRecord(rid), 0, rs.getRecord(rid).length);
		}
	    renum.destroy();
	    rsx.closeRecordStore();
	    rs.closeRecordStore();
	} catch (RecordStoreException e) {
	    e.printStackTrace();
	    if(rsx != null) closeStore(rsx);
	    if(rs != null) closeStore(rs);
	    deleteStore(sID+"_tmp");
	    return;
	    }
	// The original store is deleted here only after the copy above succeeded. The copy back then
	// reads the temporary store.
	deleteStore(sID);
	try {
	    rsx = RecordStore.openRecordStore(sID+"_tmp", false);
	    // The recreated store starts with a fresh id space, so the copies get ids 1, 2, 3 and so
	    // on in the order they are added. recalcRanking depends on this numbering.
	    rs = RecordStore.openRecordStore(sID, true);
	    RecordEnumeration renum  = rsx.enumerateRecords(null,null,false);
	    while(renum.hasNextElement())
		{
		int rid = renum.nextRecordId();
		rs.addRecord(rsx.getRecord(rid), 0, rsx.getRecord(rid).length);
		}
	    renum.destroy();
	    rs.closeRecordStore();
	    rsx.closeRecordStore();
	    } catch (RecordStoreException e) {
	    e.printStackTrace();
	    }
	// The temporary store is deleted after both phases, including when the copy back failed.
	deleteStore(sID+"_tmp");
	}

    // updates the record with the given id
    public final synchronized void updateRecord(String sID,
						int id,
						String newData)
	{
	try {
	    byte[] bytes;
	    ByteArrayOutputStream baos = null;
	    DataOutputStream dos;
	    baos = new ByteArrayOutputStream();
	    dos = new DataOutputStream(baos);
	    dos.writeUTF(String.valueOf(newData));
	    dos.flush();

	    bytes = baos.toByteArray();
	    dos.close(); dos = null;
	    baos.close(); baos = null;

	    RecordStore rs = openStore(sID);
	    try {
	    // finally closes the store even when setRecord throws, e.g. for an id that no longer
	    // exists.
	    rs.setRecord(id, bytes, 0, bytes.length);
	    } finally {
	    closeStore(rs);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    }
	}
    
    // reads a single record from a recordstore
    public final synchronized String readRecord(String sID,
						int rid)
	{
	String crits = null;
	
	try {
	    RecordStore rs = openStore(sID);
	    byte[] record;
	    try {
	    // A deleted or never-used rid throws InvalidRecordIDException, which the outer catch
	    // prints, so the method returns null. recalcRanking uses that null to detect a missing
	    // next record.
	    record = rs.getRecord(rid);
	    } finally {
	    closeStore(rs);
	    }
	    ByteArrayInputStream bStream = new ByteArrayInputStream(record);

	    DataInputStream inps = new DataInputStream(bStream);
	    StringBuffer buffy = new StringBuffer();
	    buffy.append(inps.readUTF());
	    crits = buffy.toString();
	    inps.close(); inps = null;
	    bStream.close(); bStream = null;
	} catch (Exception e) {

	    e.printStackTrace();
	    }
	return crits;
	}
    
    // liest das letzte Element der sortierten Datensaetze
    public final synchronized String getLastRecord(String sID)
	{
	// lastElement throws NoSuchElementException on an empty or missing store, so callers check the
	// record count first, as showMessages does.
	return readRecords(sID, true).lastElement().toString();
	}
    
    // reads the records of a store and returns the one with the highest id,
    // which is the latest one added
    public final synchronized String getLatestRecord(String sID)
	{
	String crits = null;
	try {
	    // A missing store makes openStore return null; the exception that follows is caught and
	    // null is returned.
	    RecordStore rs = openStore(sID);
	    RecordEnumeration renum  = rs.enumerateRecords(null,null,false);
	    int rid;
	    ByteArrayInputStream bStream;
	    DataInputStream inps;
	    StringBuffer buffy;
	    byte[] record;

	    int records = rs.getNumRecords();
	    if(records>=1)
		{
		// rid keeps the largest id seen so far, and the record at that id is decoded on every
		// pass. After the loop crits therefore holds the record with the highest id: for ids 3, 7,
		// 5 the passes read 3, 7, 7.
		rid = 0;
		while(renum.hasNextElement())
		    {
		    rid = Math.max(rid, renum.nextRecordId());
		    record = rs.getRecord(rid);
		    bStream = new ByteArrayInputStream(record);
		    inps = new DataInputStream(bStream);
		    buffy = new StringBuffer();
		    buffy.append(inps.readUTF());
		    crits = buffy.toString();
		    inps.close(); inps = null;
		    bStream.close(); bStream = null;
		    }
		}
	    else
		{
		crits = null;
		}
	    renum.destroy();
	    closeStore(rs);
	} catch (Exception e) {
	    e.printStackTrace();
	    }
	return crits;
	}
    
    // -1 oder rid
    private synchronized int findRecordIdContaining(String sID,
						    char crits)
	{
	int foundId = -1;
	if(storeExists(sID))
	    {
	    try {
		RecordStore recs = RecordStore.openRecordStore(sID,false);
		RecordEnumeration renum  = recs.enumerateRecords(null,null,false);
		byte[] record;
		int rid;
		ByteArrayInputStream bStream;
		DataInputStream inps;
		StringBuffer buffy;

		while(renum.hasNextElement())
		    {
		    rid = renum.nextRecordId();
		    record = recs.getRecord(rid);
		    bStream = new ByteArrayInputStream(record);
		    inps = new DataInputStream(bStream);
		    buffy = new StringBuffer();
		    buffy.append(inps.readUTF());
		    // Matches the character anywhere in the record, and as in findRecordId the last match
		    // wins.
		    if(buffy.toString().indexOf(crits) >= 0)
			{
			foundId = rid;
			}
		    inps.close();
		    bStream.close();
		    }
		closeStore(recs);
		renum.destroy();
		} catch (Exception e) {
		e.printStackTrace();
		    }
	    }
	return foundId;
	}
    
    // replaces the value of records marked with '#' by the formatted ratio
    // of days to km difference against the neighbouring records
    public final synchronized void recalcRanking(String sID)
	{
	int orderId = -1;
	int kmTmpNow;
	int kmTmpNext;
	int success;
	Vector ntVect;
	String succPercent;
	// Records have the form field0;km;days;value;comment. The loop runs until no record id >= 1
	// contains '#'. Each pass rewrites only the value field (index 3) of the found record, so the
	// '#' has to sit in that field for the loop to end.
	while((orderId = findRecordIdContaining(sID,'#')) >= 1)
	    {
	    // ende is the record count, used as the id of the last record. This holds while ids run
	    // from 1 to the count without gaps, as they do after rewriteStore.
	    int ende = getRecordCount(sID);
	    Vector vect = split(readRecord(sID,orderId),';');
	    int kmNow = Integer.parseInt(vect.elementAt(1).toString());
	    int daysNow = Integer.parseInt(vect.elementAt(2).toString());
	    // The first record has no predecessor, so its value becomes "-,--". Record 2's value is
	    // computed against record 1's km, so record 2 is recomputed as well.
	    if(orderId == 1)
		{
		updateRecord(sID,orderId, vect.elementAt(0).toString()+";"+
				              vect.elementAt(1).toString()+";"+
				              vect.elementAt(2).toString()+";"+
				              "-,--" + ";" +
					      vect.elementAt(4).toString());
		// Record 2 is only recomputed when it exists.
		String nextRecord = readRecord(sID,orderId+1);
		if(nextRecord != null)
		    {
		ntVect = split(nextRecord,';');
		kmTmpNext = Integer.parseInt(ntVect.elementAt(1).toString());
		success = Integer.parseInt(ntVect.elementAt(2).toString()) * 100;
		// Integer division of days*100 by the km difference gives the ratio in hundredths.
		// Example: 30 days over 500 km gives 3000/500 = 6.
		succPercent = String.valueOf((success)/(kmTmpNext-kmNow));
		// A comma goes before the last two digits: 6 gives "0,06", 45 gives "0,45" and 150 gives
		// "1,50". Zero or negative results become "-,--".
		if(Integer.parseInt(succPercent)>0 && succPercent.length() >= 1)
		    {
		    if( succPercent.length() >= 3 ){ succPercent = succPercent.substring(0,succPercent.length()-2) + "," + succPercent.substring(succPercent.length()-2,succPercent.length());} else
		    if( succPercent.length() == 2){ succPercent = "0," + succPercent.substring(0,2);} else
		    if( succPercent.length() == 1){ succPercent = "0,0" + succPercent.toString();}
		    }
		else
		    {
		    succPercent = "-,--";
		    }
		updateRecord(sID, orderId+1,  ntVect.elementAt(0).toString()+";"+
					      ntVect.elementAt(1).toString()+";"+
					      ntVect.elementAt(2).toString()+";"+
					      succPercent +";"+
					      ntVect.elementAt(4).toString());
		    }
		}
	    else if(orderId == ende)
		{
		// The last record is computed against its predecessor only, since no record follows it.
		ntVect = split(readRecord(sID,orderId-1),';');
		kmTmpNext = Integer.parseInt(ntVect.elementAt(1).toString());
		success = daysNow * 100;
		succPercent = String.valueOf((success)/(kmNow-kmTmpNext));
		if(Integer.parseInt(succPercent)>0 && succPercent.length() >= 1)
		    {
		    if( succPercent.length() >= 3 ){ succPercent = succPercent.substring(0,succPercent.length()-2) + "," + succPercent.substring(succPercent.length()-2,succPercent.length());} else
		    if( succPercent.length() == 2){ succPercent = "0," + succPercent.substring(0,2);} else
		    if( succPercent.length() == 1){ succPercent = "0,0" + succPercent.toString();}
		    }
		else
		    {
		    succPercent = "-,--";
		    }
		updateRecord(sID, orderId,  vect.elementAt(0).toString()+";"+
					    vect.elementAt(1).toString()+";"+
					    vect.elementAt(2).toString()+";"+
					    succPercent +";"+
					    vect.elementAt(4).toString());
		}
	    else if((orderId > 1) && (orderId < ende))
		{
		// A middle record's own value uses its predecessor's km. Its successor's value depends on
		// this record's km, so it is recomputed too.
		ntVect = split(readRecord(sID,orderId-1),';');
		kmTmpNow = Integer.parseInt(ntVect.elementAt(1).toString());
		success = daysNow * 100;
		succPercent = String.valueOf((success)/(kmNow-kmTmpNow));
		if(Integer.parseInt(succPercent)>0 && succPercent.length() >= 1)
		    {
		    if( succPercent.length() >= 3 ){ succPercent = succPercent.substring(0,succPercent.length()-2) + "," + succPercent.substring(succPercent.length()-2,succPercent.length());} else
		    if( succPercent.length() == 2){ succPercent = "0," + succPercent.substring(0,2);} else
		    if( succPercent.length() == 1){ succPercent = "0,0" + succPercent.toString();}
		    }
		else
		    {
		    succPercent = "-,--";
		    }
		// ntVect is reused for the successor, since the predecessor's fields are no longer needed.
		ntVect = split(readRecord(sID,orderId+1),';');
		kmTmpNext = Integer.parseInt(ntVect.elementAt(1).toString());
		success = Integer.parseInt(ntVect.elementAt(2).toString()) * 100;
		String succPercentNext = String.valueOf((success)/(kmTmpNext-kmNow));
		if(Integer.parseInt(succPercentNext)>0 && succPercentNext.length() >= 1)
		    {
		    if( succPercentNext.length() >= 3 ){ succPercentNext = succPercentNext.substring(0,succPercentNext.length()-2) + "," + succPercentNext.substring(succPercentNext.length()-2,succPercentNext.length());} else
		    if( succPercentNext.length() == 2){ succPercentNext = "0," + succPercentNext.substring(0,2);} else
		    if( succPercentNext.length() == 1){ succPercentNext = "0,0" + succPercentNext.toString();}
		    }
		else
		    {
		    succPercentNext = "-,--";
		    }
		// The found record is written first and its successor second, each keeping fields 0, 1, 2
		// and 4 unchanged.
		updateRecord(sID,orderId, vect.elementAt(0).toString()+";"+
				              vect.elementAt(1).toString()+";"+
				              vect.elementAt(2).toString()+";"+
					      succPercent+";"+
					      vect.elementAt(4).toString());
		updateRecord(sID, orderId+1, ntVect.elementAt(0).toString()+";"+
					     ntVect.elementAt(1).toString()+";"+
					     ntVect.elementAt(2).toString()+";"+
					     succPercentNext +";"+
					     ntVect.elementAt(4).toString());
		}
	    }
	}
    
    // opens a store
    private static synchronized RecordStore openStore(String storeName)
	{
	// Returns null when the store is missing or cannot be opened; callers then fail inside their
	// own try blocks.
	RecordStore recs = null;
	try {
	    recs = RecordStore.openRecordStore(storeName, false);
	    } catch (Exception e){ e.printStackTrace();
	    }
	return recs;
	}
    
    // schliesst einen RecordStore
    private static synchronized void  closeStore(RecordStore recStore)
	{
	// Close failures are only printed, and a null argument ends up here as a caught exception as
	// well.
	try{ recStore.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
	}
    }
