import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI tune at a time. A phone without sound, or a missing file, leaves it silent.
 */
public final class SoundPlayer {

    private Player player;

    public void load(String name) {
        // Closes any tune already loaded, so only one player is ever held.
        release();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            player.realize();
        } catch (Throwable e) {
            // Any failure (no resource, no MIDI support) leaves player null, and play then stays
            // silent.
            player = null;
        }
    }

    /**
     * Plays the loaded tune from its start, loops times (-1 for ever), when enabled is 1. The tune
     * is the whole file, so track is not used.
     */
    public void play(int track, int loops, int enabled) {
        // Stops before the enabled check, so turning sound off also silences a tune that is
        // playing.
        stop();
        if (player == null || enabled != 1) {
            return;
        }
        try {
            player.setLoopCount(loops);
            // Rewinds, so a tune stopped midway starts again from its beginning.
            player.setMediaTime(0);
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    public void release() {
        stop();
        if (player != null) {
            player.close();
        }
        player = null;
    }
}
