/*
 * Keeps a rolling in-memory log of the last 100 lines, each stamped with minutes and seconds since
 * class load, and mirrors it into the "debuglog" record store so it survives restarts. The static
 * initializer reloads the saved lines before adding a start-up line, and every log call rewrites
 * the whole store. logException and logInfo both funnel into log, and getLogHtml renders the
 * buffer newest-first. persistLog is a separate path that appends timestamped binary records to
 * the "log" store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class DebugLog {
    private static int startTime;
    private static String[] logLines;
    private static int logCount;
    
    static {
        // Whole seconds are kept so log can subtract them from the current time without long
        // arithmetic.
        startTime = (int) (System.currentTimeMillis() / 1000L);
        logLines = new String[100];
        logCount = 0;
        
        RecordStore store = null;

        try {
            // Without the create flag, a missing store throws, is ignored below, and the log
            // simply starts empty.
            store = RecordStore.openRecordStore("debuglog", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            logCount = in.readInt();
            for (int i = 0; i < logCount; i++) logLines[i] = in.readUTF();
        } catch (Exception ignore) {
            // do nothing
        } finally {
            if (store != null) try { store.closeRecordStore(); } catch (Exception ignore) {}
        }

        log("Client started at " + WebUtil.formatHttpDate(System.currentTimeMillis(), "GMT"));
    }

    public static final void log(final String text) {
        // Example: 125 seconds elapsed gives "(2:05) ", because remainders under 10 get a leading
        // zero.
        int elapsed = (int) (System.currentTimeMillis() / 1000L - startTime);
        String elapsedStr = "(" + (elapsed / 60) + ":";
        int rem;
        if ((rem = elapsed % 60) < 10) elapsedStr += "0";
        elapsedStr += rem + ") ";
        System.err.print(elapsedStr);
        System.err.println(text);
        String line = elapsedStr;
        // Only the stored copy is cut to 200 characters plus "..."; stderr above received the full
        // text.
        if (text.length() > 200) {
            line += text.substring(0, 200);
            line += "...";
        } else {
            line += text;
        }

        // At capacity the oldest line is shifted out, so the array always holds the newest 100.
        if (logCount >= 100) {
            System.arraycopy(logLines, 1, logLines, 0, logCount - 1);
            logCount--;
        }
        
        logLines[logCount++] = line;
        
        // Deleting and recreating the store keeps exactly one record, which the static initializer
        // reads back as record 1.
        try { RecordStore.deleteRecordStore("debuglog"); } catch (Exception ignore) {}
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try {
            out.writeInt(logCount);
            for (int i = 0; i < logCount; i++) out.writeUTF(logLines[i]);
            out.flush();
            RecordStore store = RecordStore.openRecordStore("debuglog", true, RecordStore.AUTHMODE_ANY, true);
            try {
                byte[] data = bout.toByteArray();
                store.addRecord(data, 0, data.length);
            } catch (Exception ignore) {}
            store.closeRecordStore();
        } catch (Exception ignore) {}
    }

    public static final void logException(final String text, final Exception ex) {
        log(text);

        Exception ex1 = ex;
        if (ex1 instanceof ValueException) {
            ValueException vex = (ValueException) ex1;
            
            if (vex.tags != null) {
                // Tags are logged from the last to the first.
                for (int i = vex.tags.length-1; i >= 0; i--) log(vex.tags[i]);
            }
        }
        
        System.err.println("Java exception is:");
        ex1.printStackTrace();
    }

    public static final void logInfo(final String text) {
        log(text);
    }
    
    public static final String getLogHtml() {
        StringBuffer buf = new StringBuffer();
        for (int i = logCount-1; i >= 0; i--) {
            buf.append(logLines[i]);
            buf.append("<br/>");
        }
        return buf.toString();
    }
    
    public static final void clearLog() {
        // Only the in-memory count is reset; the stored record keeps the old lines until the next
        // log call rewrites it.
        logCount = 0;
    }
    
    public static final synchronized void persistLog(String message) {
        System.err.println("LogManager: " + message);

        RecordStore rs = null;

        try
        {
            long s = System.currentTimeMillis();

            rs = RecordStore.openRecordStore("log", true, RecordStore.AUTHMODE_ANY, true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The record starts with the low 32 bits of the millisecond time, most significant
            // byte first.
            bout.write((byte)((s >> 24) & 0xff));
            bout.write((byte)((s >> 16) & 0xff));
            bout.write((byte)((s >> 8) & 0xff));
            bout.write((byte)(s & 0xff));

            byte[] textBytes = message.getBytes("UTF-8");
            int textLength = textBytes.length;
            // A two-byte big-endian length precedes the UTF-8 text.
            bout.write((byte)(textLength >> 8));
            bout.write((byte)textLength);
            bout.write(textBytes);

            byte[] data = bout.toByteArray();

            rs.addRecord(data, 0, data.length);
        }
        catch (Exception ex1)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception ex2)
                {
                }
            }
        }
    }
}
