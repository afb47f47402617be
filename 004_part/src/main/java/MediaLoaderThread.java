/*
 * Loads a MultimediaPlayer's media on a background thread: it resolves the URL property, opens a
 * stream, builds and realizes a Player, then copies the video, volume and frame positioning
 * controls and the duration onto the MultimediaPlayer before publishing the player. The load state
 * is set to 1 on start, 0 on success and 2 on failure, and onload or onstop is called afterwards.
 * With showControls a second thread running the MultimediaPlayer is started, and autoStart begins
 * playback under the MultimediaPlayer's lock.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Thread for loading and starting media playback.
 */
final class MediaLoaderThread extends Thread {
    private final MultimediaPlayer mediaPlayer;

    MediaLoaderThread(MultimediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public final void run() {
        Player player = null;
        InputStream stream = null;

        try {
            String url = this.mediaPlayer.document.resolveUrl(this.mediaPlayer.getProperty("URL").toString());
            Value contentType = this.mediaPlayer.getProperty("content-type");
            MultimediaPlayer.setLoadState(this.mediaPlayer, 1);
            if (!url.startsWith("widget://") && !url.startsWith("res://") && !url.startsWith("db://")) {
                stream = Connector.openInputStream(url);
            } else {
                stream = ResourceFetcher.fetchBlocking(url, null, null, false, false, false);
            }

            // An explicit content-type property wins; otherwise MultimediaWidget.mimeTypeFor picks
            // the type from the URL. If the stream-based call returns null, a URL-based player is
            // tried.
            if (contentType != ScriptValue.UNDEFINED) {
                player = Manager.createPlayer(stream, contentType.toString());
            } else {
                player = Manager.createPlayer(stream, MultimediaWidget.mimeTypeFor(url));
            }

            if (player == null) {
                player = Manager.createPlayer(url);
            }

            // The listener is added before realize, so player events from realization onward reach
            // the MultimediaPlayer.
            player.addPlayerListener(this.mediaPlayer);
            player.realize();
            Control[] controls = ((Controllable) player).getControls();
            // Volume and frame controls are cleared first so ones from an earlier player do not
            // outlive it; the video control is instead swapped only when a different one is found,
            // hiding the old one.
            this.mediaPlayer.volumeControl = null;
            this.mediaPlayer.framePositioningControl = null;

            for (int i = 0; i < controls.length; ++i) {
                if (controls[i] instanceof VideoControl) {
                    MultimediaPlayer target = this.mediaPlayer;
                    VideoControl video = (VideoControl) controls[i];
                    if (video != target.videoControl) {
                        if (target.videoControl != null) {
                            target.videoControl.setVisible(false);
                            target.videoControl = null;
                        }

                        target.videoControl = video;
                        // direct video rendered on the application canvas
                        target.videoControl.initDisplayMode(1, BrowserCanvas.getInstance());
                    }

                    // The display size is set only when both dimensions are positive; for example,
                    // 176x144 with controls shown gives a 176x124 video area.
                    if (target.width > 0 && target.height > 0) {
                        int videoHeight = target.height;
                        // leave room for the playback controls
                        if (target.showControls) {
                            videoHeight -= 20;
                        }

                        target.videoControl.setDisplaySize(target.width, videoHeight);
                    }

                    target.videoControl.setVisible(true);
                    target.document.needsRepaint = true;
                } else if (controls[i] instanceof VolumeControl) {
                    this.mediaPlayer.volumeControl = (VolumeControl) controls[i];
                } else if (controls[i] instanceof RateControl) {
                    ;
                } else if (controls[i] instanceof FramePositioningControl) {
                    this.mediaPlayer.framePositioningControl = (FramePositioningControl) controls[i];
                }
            }

            this.mediaPlayer.mediaDuration = player.getDuration();
            this.mediaPlayer.playing = false;
            // The thread running the MultimediaPlayer itself is started only when controls are
            // shown.
            if (this.mediaPlayer.showControls) {
                this.mediaPlayer.running = true;
                this.mediaPlayer.playerThread = new Thread(this.mediaPlayer);
                this.mediaPlayer.playerThread.start();
            }

            // The player is published only after the controls and duration are set, just before
            // load state 0 and onload.
            this.mediaPlayer.player = player;
            MultimediaPlayer.setLoadState(this.mediaPlayer, 0);
            Value onload;
            if ((onload = this.mediaPlayer.getProperty("onload")).typeName() == "function") {
                try {
                    onload.call(this.mediaPlayer, null);
                } catch (ValueException ex) {
                    DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
                } catch (UserScriptException ex) {
                    DebugLog.logException("Warning: " + ex, ex);
                } catch (Exception e) {}
            }

            // autoStart may be the string "true" or script true.
            if ("true".equals(this.mediaPlayer.getProperty("autoStart").toString()) || this.mediaPlayer.getProperty("autoStart") == ScriptValue.TRUE) {
                // Start and playStartTime are set under the MultimediaPlayer's monitor, and
                // notifyAll wakes any thread waiting on it.
                synchronized (this.mediaPlayer) {
                    this.mediaPlayer.playing = true;
                    this.mediaPlayer.player.start();
                    this.mediaPlayer.playStartTime = System.currentTimeMillis();
                    this.mediaPlayer.notifyAll();
                    return;
                }
            }
        } catch (Exception error) {
            // Cleanup closes the player if one was made, otherwise the raw stream; the
            // MultimediaPlayer's fields are cleared only if this player had already been
            // published.
            if (player != null) {
                player.close();
                if (this.mediaPlayer.player == player) {
                    this.mediaPlayer.player = null;
                    this.mediaPlayer.playing = false;
                    this.mediaPlayer.running = false;
                }
            } else if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {}
            }

            MultimediaPlayer.setLoadState(this.mediaPlayer, 2);
            Value onstop;
            if ((onstop = this.mediaPlayer.getProperty("onstop")).typeName() == "function") {
                try {
                    onstop.call(this.mediaPlayer, null);
                } catch (ValueException ex) {
                    DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
                } catch (UserScriptException ex) {
                    DebugLog.logException("Warning: " + ex, ex);
                } catch (Exception e) {}
            }

            error.printStackTrace();
        }
    }
}
