package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound resource through the MIDP media API. Where there is no sound device or the
 * format is not supported, the player stays null and every call does nothing.
 */
public final class SoundPlayer {
    private Player player;

    public SoundPlayer(String path, String mime, int loops) {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
            this.player.realize();
            this.player.prefetch();
            // -1 loops forever
            this.player.setLoopCount(loops);
        } catch (Throwable ex) {
            System.out.println("no sound: " + path + " " + ex);
            release();
        }
    }

    public final void play() {
        try {
            if (this.player != null) {
                this.player.start();
            }
        } catch (Throwable ex) {
            System.out.println("no sound: " + ex);
        }
    }

    /**
     * Stops and frees the player; the callers drop their reference after it.
     */
    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Throwable ex) {
            System.out.println("no sound: " + ex);
        }
        release();
    }

    public final void release() {
        try {
            if (this.player != null) {
                this.player.close();
            }
        } catch (Throwable ex) {
            System.out.println("no sound: " + ex);
        }
        this.player = null;
    }
}
