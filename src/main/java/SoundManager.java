import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the loaded sounds through javax.microedition.media. Playback the machine can't give is
 * skipped, so the game goes on without sound.
 */
public final class SoundManager {
    private static boolean soundEnabled;
    private static final Hashtable sounds = new Hashtable();
    private static Player player;

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void loadSound(byte[] data, int id) {
        sounds.put(new Integer(id), data);
    }

    /**
     * A loop count of -1 loops for ever. Nothing plays while sound is off.
     */
    public static void play(int id, int loopCount) {
        stop();
        byte[] data = (byte[]) sounds.get(new Integer(id));
        if (!soundEnabled || data == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
