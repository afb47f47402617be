/*
 * Wraps an MMAPI Player as a replaced page element. It lays itself out inside a container and
 * paints a black video area, with an optional 20-pixel control bar holding a play/stop button and
 * either a progress bar or a loading/error message. It responds to script property sets and calls,
 * to a key release and to player events. The fields playing, playStartTime and mediaDuration are
 * shared between those callers, paint2 and the repaint loop in run. Every path that sets playing
 * to true notifies the monitor so that the loop leaves its untimed wait. dispose clears running
 * and notifies so the loop ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MultimediaPlayer extends NamedElement
    implements Runnable, PlayerListener {
    Player player;

    VideoControl videoControl;

    VolumeControl volumeControl;

    FramePositioningControl framePositioningControl;

    boolean showControls;

    /**
     * Wall-clock milliseconds recorded at the last start; 0 means no start time is known, and both
     * progress estimation and the end-of-media duration fallback then skip the wall clock.
     */
    long playStartTime;

    /**
     * Duration in microseconds, the same unit as Player media time; zero or less means unknown,
     * which hides knob movement.
     */
    long mediaDuration;

    boolean playing;

    /**
     * 0 means ready and shows the progress bar, 1 shows the loading text and 2 shows the error
     * text; it changes only through setLoadState.
     */
    private int loadState;

    private FontSpec font;

    /**
     * Raw parsed width: a negative value is a percentage, and 0 means use the available width;
     * render resolves it into width.
     */
    private int requestedWidth;

    private int requestedHeight;

    boolean running;

    Thread playerThread;

    public MultimediaPlayer(final BrowserWindow window) {
        super(window);
        this.className = "MultimediaPlayer";
        this.stringValue = "object:MultimediaPlayer";
    }

    public final NamedElement newInstance(final BrowserWindow window) {
        return new MultimediaPlayer(window);
    }

    public final boolean isReplaced() {
        return true;
    }

    public final String getNodeName() {
        return "clsid:6bf52a52-394a-11d3-b153-00c04f79faa6";
    }

    public final void reset() {
        // Each call starts a new loader thread bound to this element.
        new MediaLoaderThread(this).start();
    }

    public final void dispose() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Exception e) {}

            this.player = null;
        }

        if (this.videoControl != null) {
            try {
                this.videoControl.setVisible(false);
            } catch (Exception e2) {}

            this.videoControl = null;
        }

        // Clearing running before notifyAll lets a loop blocked in the untimed wait wake, see
        // running as false and return.
        synchronized (this) {
            if (this.playerThread != null) {
                this.running = false;
                this.playing = false;
                this.playerThread = null;
                this.notifyAll();
            }
        }

        ((Canvas) BrowserCanvas.getInstance()).setFullScreenMode(true);
        ((Canvas) BrowserCanvas.getInstance()).repaint();
    }

    public final void setProperty(final String name, final Value value) {
        if ("width".equals(name)) {
            // An unparseable value falls back to 0, which render treats as full available size;
            // enableRendering makes the new size take effect through layout.
            this.requestedWidth = WebUtil.parseDimension(value.toString(), 0);
            this.document.enableRendering();
        } else if ("height".equals(name)) {
            this.requestedHeight = WebUtil.parseDimension(value.toString(), 0);
            this.document.enableRendering();
        } else if ("mute".equals(name)) {
            if (this.volumeControl != null) {
                // Only the exact string "true" mutes; any other value unmutes.
                this.volumeControl.setMute("true".equals(value.toString()));
            }
        } else if ("volume".equals(name)) {
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(value.toInt());
            }
        } else if ("currentPosition".equals(name)) {
            if (this.framePositioningControl != null) {
                // The value is read as a media time in microseconds, converted to a frame index
                // and sought; the property is ignored when the player offers no frame positioning.
                this.framePositioningControl.seek(
                        this.framePositioningControl.mapTimeToFrame(value.toLong()));
            }
        } else {
            super.setProperty(name, value);
        }
    }

    public final Value getProperty(final String name) {
        // Lower-casing makes the match case-insensitive; both names resolve to this element
        // itself, so properties and calls on them act on this player.
        if ("controls".equals(name.toLowerCase())
                || "settings".equals(name.toLowerCase())) {
            return this;
        }
        return super.getProperty(name);
    }

    public final void render(final ContainerElement container) {
        this.left = container.getAbsoluteX();
        this.top = container.getAbsoluteY();

        this.width = this.requestedWidth;
        this.height = this.requestedHeight;

        // negative sizes are percentages of the available space
        if (this.width < 0) {
            // Example: requestedWidth -50 with 200 pixels remaining gives 50 * 200 / 100 = 100.
            this.width = -this.width * container.getRemainingWidth() / 100;
        } else if (this.width == 0) {
            this.width = container.getRemainingWidth();
        }

        if (this.height < 0) {
            // Height percentages use the document's inner height instead of the container's
            // remaining space.
            this.height = -this.height * this.document.innerHeight / 100;
        } else if (this.height == 0) {
            this.height = this.document.innerHeight;
        }

        String ui_mode = this.getProperty("uiMode").toString();
        // Any uiMode other than "none" reserves a 20-pixel bar under the video; the 60-pixel
        // minimum applies only when no width was available at all.
        if (!"none".equals(ui_mode)) {
            this.showControls = true;
            this.height += 20;
            if (this.width == 0) {
                this.width = 60;
            }
        }

        container.addChild(this);
        container.advanceLine(this.width, this.height);

        // The small font is used only for the loading and error messages in the control bar.
        this.font = new FontSpec();
        this.font.setSize(8);
    }

    public final Value callNamed(final BytecodeInterpreter interpreter,
            final String name, final Value args) {
        if (this.player != null) {
            // Answered outside the lock because it does not change playback state.
            if ("getContentType".equals(name)) {
                return new ScriptValue(this.player.getContentType());
            }

            try {
                synchronized (this) {
                    if ("play".equals(name)) {
                        // playing is set before start so the STARTED event finds it already true;
                        // notifyAll wakes the repaint loop.
                        this.playing = true;
                        this.player.start();
                        this.playStartTime = System.currentTimeMillis();
                        this.notifyAll();
                    } else if ("stop".equals(name)) {
                        this.playing = false;
                        this.player.stop();
                        // Stopping also rewinds, so the next play restarts from the beginning.
                        this.player.setMediaTime(0);
                    }
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

        // Every call returns undefined, including unknown names, a missing player and a failed
        // start or stop.
        return ScriptValue.UNDEFINED;
    }

    public final void run() {
        try {
            while (this.running) {
                ((Canvas) BrowserCanvas.getInstance()).repaint();

                synchronized (this) {
                    // While playing, the loop repaints about every 40 ms so the progress knob
                    // moves; otherwise it blocks until a notify.
                    if (this.playing) {
                        this.wait(40L);
                    } else {
                        this.wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop, printing the trace.
            e.printStackTrace();
        }
    }

    public final void paint2(final Graphics g, final int offsetX,
            final int offsetY) {
        int x = offsetX + this.left;
        int y = offsetY + this.top;

        g.setColor(0x000000);
        g.fillRect(x, y, this.width, this.height);

        if (this.videoControl != null) {
            // The video surface is moved only when the element's on-screen position changes, such
            // as after scrolling.
            if ((this.videoControl.getDisplayX() != x)
                    || (this.videoControl.getDisplayY() != y)) {
                this.videoControl.setDisplayLocation(x, y);
            }
        }

        if (this.showControls) {
            // Skips drawing the bar when layout produced an empty box.
            if ((this.width <= 0) || (this.height <= 0)) {
                return;
            }

            int cx = x;
            int cy = y + this.height - 20;
            int cw = this.width;

            g.setColor(0xdddddd);
            g.fillRect(cx, cy, cw, 20);

            int button_w = 20;
            int button_h = 20;
            int button_pad = 1;

            // The hover highlight is an 18-by-18 rounded square inset by 1 pixel inside the
            // 20-pixel button.
            if (this.hovered) {
                int bx = cx + button_pad;
                int by = cy + button_pad;
                int bw = button_w - (2 * button_pad);
                int bh = button_h - (2 * button_pad);
                int bg_color = 0x000000;

                g.setColor(0xffff00);
                g.fillRoundRect(bx, by, bw - 1, bh - 1, 5, 5);

                g.setColor(0x000000);
                g.drawRoundRect(bx, by, bw - 1, bh - 1, 5, 5);
            }

            if (!this.playing) {
                // Triangle points (cx+5, cy+5), (cx+5, cy+15) and (cx+14, cy+10) form a
                // right-pointing play symbol; a red square is drawn while playing.
                int tx1 = cx + 5;
                int ty1 = cy + 5;
                int tx2 = cx + 5;
                int ty2 = cy + button_h - 5;
                int tx3 = cx + button_w - 1 - 5;
                int ty3 = cy + button_h / 2;

                g.setColor(0x00ff00);
                g.fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);

                g.setColor(0x000000);
                g.drawLine(tx1, ty1, tx2, ty2);
                g.drawLine(tx2, ty2, tx3, ty3);
                g.drawLine(tx3, ty3, tx1, ty1);
            } else {
                int tx = cx + 5;
                int ty = cy + 5;
                int tw = 10;
                int th = 10;

                g.setColor(0xff0000);
                g.fillRect(tx, ty, tw, th);

                g.setColor(0x000000);
                g.drawRect(tx, ty, tw - 1, th - 1);
            }

            g.setColor(0xaaaaaa);
            g.drawLine(cx + button_w, cy + 2, cx + button_w,
                cy + button_h - 1 - 2);

            if (this.loadState == 0) {
                int box_x = cx + button_w + 1 + 5;
                // This reduces to cy + 8, centring the 4-pixel track in the 20-pixel bar.
                int box_y = cy + ((cy + button_h) - cy) / 2 - 2;
                // The track starts 6 pixels right of the separator and leaves a 5-pixel margin on
                // the right.
                int box_w = cw - button_w - 1 - 10;
                int box_h = 4;
                
                g.setColor(0x888888);
                g.fillRect(box_x, box_y, box_w, box_h);

                g.setColor(0x000000);
                g.drawRect(box_x, box_y, box_w - 1, box_h - 1);

                int knob_x = box_x - 1;
                // (4 - 12) / 2 = -4 centres the 12-pixel knob vertically on the 4-pixel track.
                int knob_y = box_y + ((box_h - 12) / 2);

                if (this.mediaDuration > 0) {
                    long media_time = this.player.getMediaTime();

                    // A negative media time means the player cannot report a position, so elapsed
                    // wall-clock time is used instead.
                    if (media_time >= 0) {
                        if (media_time >= this.mediaDuration) {
                            knob_x += box_w;
                        } else {
                            // Example: a 100-pixel track, 30 s played of 120 s gives 100 *
                            // 30000000 / 120000000 = 25 pixels.
                            knob_x += box_w * media_time / this.mediaDuration;
                        }
                    } else if (this.playStartTime != 0) {
                        // media time unknown: estimate from wall clock (microseconds)
                        long elapsed;

                        // Milliseconds times 1000 gives microseconds, matching mediaDuration.
                        elapsed = (System.currentTimeMillis() - this.playStartTime) * 1000;

                        if (elapsed >= this.mediaDuration) {
                            knob_x += box_w;
                        } else {
                            knob_x += box_w * elapsed / this.mediaDuration;
                        }
                    }
                }

                g.setColor(0x333333);
                g.fillRect(knob_x, knob_y, 3, 12);
            } else {
                String indicator = null;
                int fw;
                int fh;
                int tx;
                int ty;

                if (this.loadState == 1) {
                    indicator = Strings.getString("PROGRESS_LOADING");
                } else if (this.loadState == 2) {
                    indicator = Strings.getString("ERROR");
                }

                if (indicator != null) {
                    g.setColor(0x000000);
                    fw = this.font.stringWidth(indicator);
                    fh = this.font.getHeight();
                    // The text is centred in the span to the right of the button, from cx + 21 to
                    // the bar's right edge.
                    tx = cx + (cw + button_w + 1 - fw) / 2;
                    ty = cy + (button_h - fh) / 2;
                    this.font.drawString(g, indicator, tx, ty);
                }
            }
        }
    }

    public final boolean keyRelease(final int keyCode, final int action) {
        // Action code 5 toggles between playing and stopped using the same steps as script play
        // and stop; the key counts as handled only when the toggle succeeds.
        if ((action == 5) && (this.player != null)) {
            try {
                synchronized (this) {
                    if (!this.playing) {
                        this.playing = true;
                        this.player.start();
                        this.playStartTime = System.currentTimeMillis();
                        this.notifyAll();
                    } else {
                        this.playing = false;
                        this.player.stop();
                        this.player.setMediaTime(0);
                    }
                }
            } catch (MediaException me) {
                me.printStackTrace();
                return false;
            }
            return true;
        }

        return false;
    }

    public final void playerUpdate(final Player source, final String event,
            final Object eventData) {
        if (event == PlayerListener.DURATION_UPDATED) {
            long tmp_dur = ((Long) eventData).longValue();
            // Non-positive updates are ignored so a known duration is not replaced by an unknown
            // one.
            if (tmp_dur > 0) {
                this.mediaDuration = tmp_dur;
            }
        } else if (event == PlayerListener.END_OF_MEDIA) {
            if (this.mediaDuration <= 0) {
                // When the duration is still unknown, the end-of-media event data, read as the
                // final media time, becomes the duration; failing that, the measured play time in
                // microseconds is used.
                long tmp_dur = ((Long) eventData).longValue();
                if (tmp_dur > 0) {
                    this.mediaDuration = tmp_dur;
                } else if (this.playStartTime != 0) {
                    this.mediaDuration = (System.currentTimeMillis()
                        - this.playStartTime) * 1000;
                }
            }
            this.playing = false;
            // Resetting the start time stops wall-clock estimation until the next start.
            this.playStartTime = 0;
            ((Canvas) BrowserCanvas.getInstance()).setFullScreenMode(true);
            ((Canvas) BrowserCanvas.getInstance()).repaint();
            Value value = super.getProperty("onstop");
            // The onstop handler runs only when it is a function; script errors are logged and any
            // other exception is ignored so event delivery continues.
            if (value.typeName() == "function") {
                try {
                    value.call(this, null);
                } catch (ValueException ee) {
                    DebugLog.logException(
                        "Warning: Unhandled user script exception: " + ee,
                        ee);
                } catch (UserScriptException se) {
                    DebugLog.logException(
                        "Warning: " + se, se);
                } catch (Exception e) {
                }
            }
        } else if (event == PlayerListener.STARTED) {
            synchronized (this) {
                // Keeps playing in step with starts the player makes itself, and wakes the repaint
                // loop.
                if (!this.playing) {
                    this.playing = true;
                    this.notifyAll();
                }
            }
        } else if (event == PlayerListener.STOPPED) {
            // No notify is needed here; the loop's timed wait expires and the next wait blocks
            // until woken.
            this.playing = false;
        } else if (event == PlayerListener.ERROR) {
            System.out.println("media error: " + eventData);
        }
    }

    static void setLoadState(final MultimediaPlayer mediaPlayer,
            final int state) {
        if (mediaPlayer.loadState != state) {
            mediaPlayer.loadState = state;

            // loadState shows only in the control bar, so a repaint is requested only when the bar
            // is shown and the value actually changed.
            if (mediaPlayer.showControls) {
                ((Canvas) BrowserCanvas.getInstance()).repaint();
            }
        }
    }
}
