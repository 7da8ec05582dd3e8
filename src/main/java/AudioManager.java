import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI, one at a time: 0 menu, 1 race, 2 market, 3 town, 4
 * stable and 5 bonus win, each a MIDI resource named by its index.
 */
public final class AudioManager {

    private static boolean enabled;
    private static Player player;

    private AudioManager() {
    }

    /**
     * Stops the sound playing and starts sound index, looping when loop is set. Nothing plays
     * while sound is disabled, and a sound the device cannot play is skipped.
     */
    public static void play(int index, boolean loop) {
        if (!enabled) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(ResourceUtil.openStream("/" + index + ".mid"), "audio/midi");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }
}
