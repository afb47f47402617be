// Stand-in for MicroEmulator's javax.microedition.media.Manager (JSR-135), which has no camera.
// It shadows MicroEmulator's class (stubs come first on the class path): "capture://" locators give
// the stand-in camera or microphone (CapturePlayer); wav/basic/mpeg/midi streams and tones play as MicroEmulator's did,
// or, where no sound device can be opened, through SilentPlayer.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static final PCTone tone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "image/png"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"capture"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CapturePlayer(locator.startsWith("capture://audio"));
        }
        throw new MediaException("unsupported locator " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        boolean sampled = "audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type);
        if (!sampled && !"audio/midi".equals(type)) {
            return null;
        }
        java.io.ByteArrayOutputStream clip = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0; ) {
            clip.write(buf, 0, n);
        }
        try {
            if (sampled) {
                SampledAudioPlayer player = new SampledAudioPlayer();
                if (player.open(new java.io.ByteArrayInputStream(clip.toByteArray()), type)) {
                    MIDletBridge.addMediaPlayer(player);
                    return player;
                }
            } else {
                MidiAudioPlayer player = new MidiAudioPlayer();
                if (player.open(new java.io.ByteArrayInputStream(clip.toByteArray()), type)) {
                    MIDletBridge.addMediaPlayer(player);
                    return player;
                }
            }
        } catch (RuntimeException e) {
            // no line of the sound device could be opened
        }
        return new SilentPlayer(clip.toByteArray(), type);
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        tone.play(note, duration, volume);
    }
}
