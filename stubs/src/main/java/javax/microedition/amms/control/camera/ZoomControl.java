// Stand-in for JSR-234 javax.microedition.amms.control.camera.ZoomControl (the members the code calls).
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface ZoomControl extends Control {
    int getMaxDigitalZoom();

    int setDigitalZoom(int level);
}
