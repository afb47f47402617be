// Stand-in for the speaker on a machine without a sound device (Java Sound has no output line, so
// MicroEmulator's audio players can't open): a player that plays nothing but keeps the clip's time.
// Its duration is read from the clip (WAV/AU header or MIDI sequence, else one second); start sends
// STARTED and, once that time has passed, END_OF_MEDIA to the listeners, as a playing clip would.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

class SilentPlayer implements Player {
    private final String type;
    private final long duration;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private long position, startedAt;
    private Thread playing;

    SilentPlayer(byte[] clip, String type) {
        this.type = type;
        long micros = 1000000;
        try {
            if ("audio/midi".equals(type)) {
                micros = MidiSystem.getSequence(new ByteArrayInputStream(clip)).getMicrosecondLength();
            } else {
                AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(clip));
                micros = (long) (f.getFrameLength() * 1000000.0 / f.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            // unknown length: one second
        }
        duration = micros;
    }

    private void send(String event, Object data) {
        for (PlayerListener l : new Vector<>(listeners)) {
            l.playerUpdate(this, event, data);
        }
    }

    public void realize() {
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        // A closed player is left as it is here, whereas JSR-135's start throws
        // IllegalStateException on a closed player.
        if (state == STARTED || state == CLOSED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis() - position / 1000;
        send(PlayerListener.STARTED, Long.valueOf(position));
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(Math.max(0, (duration - position) / 1000));
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (playing != Thread.currentThread()) {
                    return;
                }
                playing = null;
                state = PREFETCHED;
                position = 0;
            }
            send(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        });
        playing = t;
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (state == STARTED) {
            position = getMediaTime();
            state = PREFETCHED;
            playing.interrupt();
            playing = null;
            send(PlayerListener.STOPPED, Long.valueOf(position));
        }
    }

    public void deallocate() {
    }

    public synchronized void close() {
        if (playing != null) {
            playing.interrupt();
            playing = null;
        }
        state = CLOSED;
        send(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) {
        position = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis() - position / 1000;
        return position;
    }

    public synchronized long getMediaTime() {
        return state == STARTED ? Math.min(duration, (System.currentTimeMillis() - startedAt) * 1000) : position;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The count is ignored, so the clip ends once with one END_OF_MEDIA. A JSR-135 player plays it
     * count times, or forever for -1.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
        listeners.add(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.remove(l);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String name) {
        return null;
    }
}
