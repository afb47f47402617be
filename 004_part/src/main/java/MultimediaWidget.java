/*
 * Gives scripts media playback, audio recording and camera capture on top of the Mobile Media API.
 * A factory widget built with a BrowserWindow answers the create and query calls. Each created
 * widget wraps one realized Player and is stored in a static table keyed by its locator, so a
 * second create for the same locator returns the existing widget. Player-level calls such as play,
 * commitCapture, takeSnapshot and close act on that Player. release tears down its controls,
 * closes it and drops it from the table, so the next create starts fresh; releaseAll does this for
 * every registered widget.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final
class MultimediaWidget extends ScriptValue {
    /**
     * Shared by all pages. Maps a locator to its live widget; an entry is added after realize and
     * removed by release.
     */
    private static Hashtable instances = new Hashtable();
    private String source;
    private BrowserWindow page;
    private Player player;
    private OutputStream recordStream;
    private RecordControl recordControl;
    private VideoControl videoControl;
    private FileHandler fileHandler;

    /**
     * Used for per-player widgets. These have no page, so createPlayer called on them skips URL
     * resolution.
     */
    private MultimediaWidget() {
        typeName    = "object";
        stringValue = "object:multimedia";
    }
    /**
     * Factory instance, whose page resolves relative URLs passed to createPlayer.
     */
    public MultimediaWidget(BrowserWindow _window) {
        typeName    = "object";
        stringValue = "function:multimedia";
        page        = _window;
    }
    /**
     * Maps the text after the last dot to a MIME type, with case-sensitive matching. With no dot
     * the whole string is used, and unknown types become "application/" plus that text. For
     * example "clip.ogg" gives "application/ogg" and "song.MP3" gives "application/MP3".
     */
    public final static String mimeTypeFor(String url0) {
        String mime;
        String type = url0.substring(url0.lastIndexOf('.') + 1);
        if ("wav".equals(type)) {
            mime = "audio/x-wav";
        } else
        if ("mp3".equals(type)) {
            mime = "audio/mp3";
        } else
        if ("amr".equals(type)) {
            mime = "audio/amr";
        } else
        if ("mid".equals(type)) {
            mime = "audio/midi";
        } else
        if ("3gp".equals(type)) {
            mime = "video/3gp";
        } else
        if ("3gpp".equals(type)) {
            mime = "video/3gpp";
        } else
        if ("mpeg4".equals(type)) {
            mime = "video/mpeg4";
        } else
        if ("mp4".equals(type)) {
            mime = "video/mp4";
        } else
        if ("mpeg".equals(type)) {
            mime = "video/mpeg";
        } else
        if ("mpg".equals(type)) {
            mime = "video/mpeg";
        } else
        if ("wmv".equals(type)) {
            mime = "video/x-ms-wmv";
        } else {
            mime = "application/" + type;
        }
        return mime;
    }

    public final Value callNamed(BytecodeInterpreter ip, String name,
                                 Value arguments0) throws ValueException {
        ScriptValue arguments =
                (ScriptValue)((ScriptValue)arguments0).getProperty("arguments");
        // A null name means the widget was called directly, which behaves like createPlayer. The
        // arguments are url, x, y, width and height; a NULL or UNDEFINED value leaves that setting
        // at its default.
        if (name == null || "createPlayer".equals(name)) {
            Value url      = arguments.getElement(0);
            Value x        = arguments.getElement(1);
            Value y        = arguments.getElement(2);
            Value width    = arguments.getElement(3);
            Value height   = arguments.getElement(4);
            if (url != NULL && url != UNDEFINED) {
                String locator = url.toString();
                if (page != null) {
                    locator = page.resolveUrl(locator);
                }
                // Returns the live widget for a locator that is already open, ignoring the new
                // position and size arguments.
                MultimediaWidget mm =
                    (MultimediaWidget)instances.get(locator);
                if (mm != null) {
                    return mm;
                }
                try {
                    mm = new MultimediaWidget();
                    mm.stringValue = "function:multimediaplayer";
                    mm.source = locator;
                    // Internal locators are fetched and played from a stream
                    if (locator.startsWith("widget://") ||
                        locator.startsWith("res://") ||
                        locator.startsWith("db://")) {
                        // The stream's MIME type is derived from the locator's extension through
                        // mimeTypeFor.
                        InputStream is =
                            ResourceFetcher.fetchBlocking(
                                locator, null, null, false, false, false);
                        mm.player = Manager.createPlayer(is, mimeTypeFor(locator));
                    } else {
                        mm.player = Manager.createPlayer(locator);
                    }
                    // realize comes before getControl because Mobile Media API players do not hand
                    // out controls until they are realized.
                    mm.player.realize();
                    // Registered before video setup so that, if a later step throws, mm.release in
                    // the catch removes it again.
                    instances.put(locator, mm);
                    mm.videoControl = (VideoControl)
                        ((Controllable)mm.player).getControl("VideoControl");
                    if (mm.videoControl != null) {
                        BrowserCanvas canvas = BrowserCanvas.getInstance();
                        mm.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                        // Position defaults to what the control reports after initDisplayMode, and
                        // size to the source size. Only an explicit width or height triggers
                        // setDisplaySize. For example, width 200 alone gives a display 200 wide
                        // with the source height.
                        int xx = mm.videoControl.getDisplayX();
                        int yy = mm.videoControl.getDisplayY();
                        int ww = mm.videoControl.getSourceWidth();
                        int hh = mm.videoControl.getSourceHeight();
                        if (x != NULL && x != UNDEFINED) {
                            xx = x.toInt();
                        }
                        if (y != NULL && y != UNDEFINED) {
                            yy = y.toInt();
                        }
                        boolean setsize = false;
                        if (width != NULL && width != UNDEFINED) {
                            ww = width.toInt();
                            setsize = true;
                        }
                        if (height != NULL && height != UNDEFINED) {
                            hh = height.toInt();
                            setsize = true;
                        }
                        mm.videoControl.setDisplayLocation(xx, yy);
                        if (setsize) {
                            mm.videoControl.setDisplaySize(ww, hh);
                        }
                        mm.videoControl.setVisible(true);
                    }
                    return mm;
                } catch (Exception e) {
                    if (mm != null) {
                        mm.release();
                    }
                }
            }
            // Reached when url is missing or creation failed. Here release acts on the receiving
            // widget, not on mm.
            release();
            return NULL;
        } else if ("createAudioRecorder".equals(name)) {
            // Only one recorder can exist at a time, keyed by this fixed capture locator.
            String locator = "capture://audio";
            MultimediaWidget mm = (MultimediaWidget)instances.get(locator);
            if (mm != null) {
                return mm;
            }
            try {
                mm = new MultimediaWidget();
                mm.stringValue = "function:multimediaaudiorecorder";
                mm.source = locator;
                mm.player = Manager.createPlayer(locator);
                mm.player.realize();
                // The player is started before recording begins.
                mm.player.start();
                mm.recordControl = (RecordControl)
                    ((Controllable)mm.player).getControl("RecordControl");
                instances.put(locator, mm);
                Value val = arguments.getElement(0);
                // With no argument, the recording goes to memory and commitCapture returns the
                // bytes. A FileHandler receives it through its output stream. Any other value sets
                // no record stream.
                if (val == UNDEFINED || val == NULL) {
                    mm.recordStream = new ByteArrayOutputStream();
                    mm.recordControl.setRecordStream(mm.recordStream);
                } else if (val instanceof FileHandler) {
                    mm.fileHandler = (FileHandler)val;
                    mm.recordStream = mm.fileHandler.getOutputStream();
                    mm.recordControl.setRecordStream(mm.recordStream);
                }
                mm.recordControl.startRecord();
                return mm;
            } catch (Exception e) {
                if (mm != null) {
                    mm.release();
                }
            }
            release();
            return NULL;
        } else if ("createCamera".equals(name)) {
            String locator = "capture://video";
            MultimediaWidget mm = (MultimediaWidget)instances.get(locator);
            if (mm != null) {
                return mm;
            }
            try {
                mm = new MultimediaWidget();
                mm.stringValue = "function:multimediacamera";
                mm.source = locator;
                mm.player = Manager.createPlayer(locator);
                mm.player.realize();
                instances.put(locator, mm);
                // The camera view fills the whole canvas from its top left corner and starts right
                // away.
                BrowserCanvas canvas = BrowserCanvas.getInstance();
                mm.videoControl = (VideoControl)
                    ((Controllable)mm.player).getControl("VideoControl");
                mm.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                mm.videoControl.setDisplayLocation(0, 0);
                mm.videoControl.setDisplaySize(canvas.getCanvasWidth(), canvas.getCanvasHeight());
                mm.videoControl.setVisible(true);
                mm.player.start();
                return mm;
            } catch (Exception e) {
                if (mm != null) {
                    mm.release();
                }
            }
            release();
            return NULL;
        } else if ("getSupportedContentTypes".equals(name)) {
            String[] types;
            Value protocol = arguments.getElement(0);
            // A null protocol asks Manager for the content types of all supported protocols.
            if (protocol != NULL && protocol != UNDEFINED) {
                types = Manager.getSupportedContentTypes(protocol.toString());
            } else {
                types = Manager.getSupportedContentTypes(null);
            }
            // Results become a script array indexed from 0; a null array from Manager gives an
            // empty one.
            ScriptValue result = new ScriptValue();
            if (types != null) {
                int s = types.length;
                for (int i = 0; i < s; i++) {
                    result.setElement(i, new ScriptValue(types[i]));
                }
            }
            return result;
        } else if ("getSupportedProtocols".equals(name)) {
            String[] protocols;
            Value type = arguments.getElement(0);
            if (type != NULL && type != UNDEFINED) {
                protocols = Manager.getSupportedProtocols(type.toString());
            } else {
                protocols = Manager.getSupportedProtocols(null);
            }
            ScriptValue result = new ScriptValue();
            if (protocols != null) {
                int s = protocols.length;
                for (int i = 0; i < s; i++) {
                    result.setElement(i, new ScriptValue(protocols[i]));
                }
            }
            return result;
        } else if ("getSnapshotEncodings".equals(name)) {
            String encodings = System.getProperty("video.snapshot.encodings");
            return new ScriptValue(encodings);
        } else if (player != null) {
            if ("play".equals(name)) {
                try {
                    player.start();
                    return TRUE;
                } catch (MediaException e) {
                }
                // A failed start closes the player and unregisters it.
                release();
                return FALSE;
            } else if ("commitCapture".equals(name)) {
                try {
                    // The finally block releases the widget in every case, so a capture can be
                    // committed only once. A memory recording returns its bytes, a file recording
                    // returns TRUE, and anything else, including an exception, returns FALSE.
                    recordControl.commit();
                    if (recordStream instanceof ByteArrayOutputStream) {
                        ByteArrayOutputStream baos =
                            (ByteArrayOutputStream)recordStream;
                        byte[] data = baos.toByteArray();
                        recordStream = null;
                        return new ScriptValue(data);
                    }
                    if (fileHandler != null) {
                        return TRUE;
                    }
                } catch (Exception e) {
                } finally {
                    release();
                }
                return FALSE;
            } else if ("takeSnapshot".equals(name)) {
                Value type = arguments.getElement(0);
                // A null encoding lets the platform use its default snapshot format.
                String encoding = null;
                if (type != NULL && type != UNDEFINED) {
                    encoding = type.toString();
                }
                try {
                    // Audio-only players have no video control, so they yield NULL.
                    if (videoControl == null) {
                        return NULL;
                    }
                    byte[] image = videoControl.getSnapshot(encoding);
                    return new ScriptValue(image);
                } catch (MediaException me) {
                    return NULL;
                }
            } else if ("close".equals(name)) {
                release();
                return UNDEFINED;
            }
        }
        throw new ValueException("Invalid method for widget.multimedia: "+name);
    }

    /**
     * Each teardown step swallows its own exception so later resources are still freed. The
     * repaint clears any video overlay from the canvas. Removing the source from the table lets a
     * later create build a new player.
     */
    private void release() {
        recordStream = null;
        if (recordControl != null) {
            try { recordControl.stopRecord(); } catch (Exception e) { }
            recordControl = null;
        }
        if (videoControl != null) {
            try { videoControl.setVisible(false); } catch (Exception e) { }
            videoControl = null;
        }
        if (player != null) {
            try { player.close(); } catch (Exception e) { }
            player = null;
        }
        BrowserCanvas.getInstance().repaint();
        if (source != null) {
            instances.remove(source);
        }
    }

    public final
    static void releaseAll() {
        // Copies the widgets into an array first, so release can remove entries from instances
        // without disturbing the enumeration.
        int s = instances.size();
        if (s > 0) {
            MultimediaWidget[] mms = new MultimediaWidget[s];
            Enumeration e = instances.elements();
            int count = 0;
            while (e.hasMoreElements()) {
                mms[count++] = (MultimediaWidget)e.nextElement();
            }
            for (int i = 0; i < s; i++) {
                mms[i].release();
            }
        }
    }
}
