// Stand-in for the JSR-135 (MMAPI) FramePositioningControl interface, which MicroEmulator 2.0.4
// lacks; only the members 004_part calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {
    int seek(int frameNumber);

    int mapTimeToFrame(long mediaTime);
}
