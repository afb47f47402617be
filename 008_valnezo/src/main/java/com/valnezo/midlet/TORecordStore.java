package com.valnezo.midlet;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Object for persisting values to rms (record
 * management system)
 */
public class TORecordStore {

   	private RecordStore rs = null;
    
   	/**
   	 * Placeholder written into gap records; reading it back yields null as if the slot were unset.
   	 */
   	private static final String emptyEntry = "<<empty>>";

	 public TORecordStore(String aName) {
		 this.initRecordStore(aName);
     }

	// create or open record store
	public void initRecordStore(String recordStoreId) {
		try {
			// If opening fails, rs stays null and every later access fails.
			rs = RecordStore.openRecordStore(recordStoreId, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

    // close an existing record store
    public void close() {
        if (rs != null) {
            try {rs.closeRecordStore();}catch (Exception e) {}
        }
    }

    // stores a string to a rms (record management system)
    public void storeValueToRms(int aId, String aValue) {
        // RMS record IDs start at 1, so aId of 0 or less is ignored; null or blank values are also
        // ignored, so a stored value cannot be cleared this way.
        if (aValue!=null && aValue.trim().length()>0 && aId>0) {
            try {
                // Assumes records are only ever added, never deleted, so the record count equals
                // the highest ID.
                if (rs.getNumRecords() < aId) {
                    this.fillUpEntriesUpToIndex(aId);
                }
                // Encoded and decoded with the platform default charset in both directions.
                byte[] bytes = aValue.getBytes();
                rs.setRecord(aId, bytes, 0, bytes.length);
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
	 }

     // retrieves a string from a rms (record management system)
     public String getValueFromRms(int aId) {

        try {

            // IDs never filled count as unset rather than raising InvalidRecordIDException.
            if (aId<=0 || rs.getNumRecords()<aId) {
                return null;
            }

            String result = new String(rs.getRecord(aId));

            return result.equals(emptyEntry)?null:result;

        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return null;

        }

     // retrieves an integer value from a rms (record management system)
     public int getIntValueFromRms(int aId) {
        String result = this.getValueFromRms(aId);
        if (result!=null) {
            // Non-numeric stored text throws NumberFormatException to the caller; -1 below means
            // unset.
            return Integer.parseInt(result);
        }
        return -1;
	 }

     // stores an integer value to a rms (record management system)
     public void storeIntValueToRms(int aId, int aValue) {
         this.storeValueToRms(aId, String.valueOf(aValue));
	 }

     // retrieves a boolean value from a rms (record management system)
     public boolean getBooleanValueFromRms(int aId) {
        String result = this.getValueFromRms(aId);
        if (result!=null) {
            // Anything other than exactly "true" reads as false.
            return result.equals("true")?true:false;
        }
        return false;
	 }

     // stores a boolean value to a rms (record management system)
     public void storeBooleanValueToRms(int aId, boolean aValue) {
        if (aValue) {
            this.storeValueToRms(aId, "true");
        }
        else {
            this.storeValueToRms(aId, "false");
        }
	 }

     /**
     * Method ensures that the given entry can be set. If necessary empty
     * entries are inserted into the rms. 
     */
     private void fillUpEntriesUpToIndex(int aIndex) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		// ensure that entries are present in rms
		for (int index=1; index<=aIndex; index++) {
			// Fills only the gap above the current count, so existing records from 1 to aIndex are
			// kept.
			if (index > rs.getNumRecords()) {
				// Byte length equals character length only because the placeholder is ASCII.
				rs.addRecord(emptyEntry.getBytes(), 0, emptyEntry.length());
			}
		}
	}
}
