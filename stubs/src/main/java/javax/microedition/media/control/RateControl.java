// Stand-in for the JSR-135 (MMAPI) RateControl interface, which MicroEmulator 2.0.4 lacks;
// 004_part only tests for it.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
}
