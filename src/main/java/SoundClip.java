import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound of the open au.pak, played through an MMAPI player. A clip whose player cannot be
 * made or started stays silent.
 */
public final class SoundClip {
	private Player player;

	public SoundClip(String path, String mime) {
		try {
			// A null from loadData or any MMAPI failure lands in the catch and leaves the clip
			// silent.
			player = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.uiPak.loadData(path)), mime);
			player.realize();
			player.prefetch();
		} catch (Exception ex) {
			player = null;
		}
	}

	/**
	 * Plays the clip once from its start.
	 */
	public void start() {
		play(false);
	}

	public void play(boolean loop) {
		if (player == null) {
			return;
		}
		try {
			// Stops and rewinds first, so a playing clip restarts from its start. A loop count of
			// -1 repeats without end.
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception ex) {
		}
	}

	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception ex) {
		}
	}

	public void setVolume(int level) {
		if (player == null) {
			return;
		}
		// With no volume control this is null, and the level stays as it is.
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(level);
		}
	}
}
