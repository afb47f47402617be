// Stand-in for JSR-234 javax.microedition.amms.control.camera.FocusControl (the members the code calls).
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {
    boolean isMacroSupported();

    void setMacro(boolean enable) throws MediaException;

    boolean isAutoFocusSupported();

    int setFocus(int distance) throws MediaException;
}
