// Stand-in for the JSR-135 (MMAPI) VideoControl interface, which MicroEmulator 2.0.4 lacks; only
// the members the code calls (002_app's camera, 004_part's media element). The capture player of
// the stand-in Manager returns it; MicroEmulator's own players have no video control.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    byte[] getSnapshot(String imageType) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayX();

    int getDisplayY();

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);
}
