import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through the host's MMAPI. sounds[id] holds the bytes of track /music/id.mid (empty when it
 * is missing); a track that can't be loaded or played is skipped.
 */
public final class SoundPlayer {

    public int volume;
    public int musicId = -1;
    public byte[][] sounds = new byte[10][];
    private Player player;

    public SoundPlayer(GameCanvas canvas) {
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = canvas.uiRenderer.loadText(new StringBuffer().append("music/").append(i).append(".mid").toString());
        }
    }

    /**
     * Stops the current track and starts track id from its bytes; returns whether it plays.
     */
    public boolean play(int id, byte[] sound, boolean loop) {
        // Stopping first keeps at most one Player open. musicId is set before the null check, so a
        // missing track still records the id asked for.
        stop();
        musicId = id;
        if (sound == null) {
            return false;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sound), "audio/midi");
            player.realize();
            // -1 loops without end; 1 plays the track once.
            player.setLoopCount(loop ? -1 : 1);
            // The volume is set before start, so the track never begins at some other level.
            update(true);
            player.start();
            return true;
        } catch (Throwable e) {
            // Clearing the player after a failure keeps stop and update away from a half-built
            // Player.
            player = null;
            return false;
        }
    }

    public boolean stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The reference is dropped even when close throws.
            player = null;
        }
        return false;
    }

    /**
     * Applies the volume to the playing track.
     */
    public void update(boolean playing) {
        if (playing && player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
