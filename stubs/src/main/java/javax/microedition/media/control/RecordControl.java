// Stand-in for the JSR-135 (MMAPI) RecordControl interface, which MicroEmulator 2.0.4 lacks; only
// the members 004_part calls. MicroEmulator has no capture players, so none returns it.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
