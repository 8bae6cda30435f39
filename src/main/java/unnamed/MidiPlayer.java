package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music track. A missing resource, a missing player or any media failure leaves it silent.
 */
public final class MidiPlayer {

    private Player player;

    /**
     * The stream form of createPlayer is used; the locator form gives no player on some hosts.
     * repeat is the loop count (-1 forever), 0 keeps the player's default.
     */
    public MidiPlayer(String path, String type, int repeat) {
        try {
            InputStream in = MidiPlayer.class.getResourceAsStream(path);
            if (in == null) {
                return;
            }
            Player p = Manager.createPlayer(in, type);
            if (p == null) {
                return;
            }
            // 0 leaves the loop count untouched, and -1 loops forever.
            if (repeat != 0) {
                p.setLoopCount(repeat);
            }
            // Realizing and prefetching here means play() only has to start the player.
            p.realize();
            p.prefetch();
            player = p;
        } catch (Exception e) {
            e.printStackTrace();
            // After any failure the track stays silent, because every method checks player first.
            player = null;
        }
    }

    public final void play() {
        if (player == null) {
            return;
        }
        try {
            // A player that is already started is left alone, so a repeated play() does not
            // restart it.
            if (player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void pause() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After close the object stays silent for good. A new MidiPlayer is needed to play again.
        player = null;
    }
}
