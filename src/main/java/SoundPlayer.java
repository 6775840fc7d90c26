import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music over MIDP's media API. Each instance holds at most one player; the tracks' data is
 * shared and loaded once.
 */
public class SoundPlayer {
	/** Track 0 plays on the intro, title and map screens, track 1 in play. */
	private static final String[] TRACKS = {"/track0.mid", "/track1.mid"};
	private static byte[][] trackData = null;
	/** The player that setMode started last, which resume() restarts. */
	private static Player music = null;

	public int volume = 0;
	/** True while this instance holds a started player. */
	public boolean playing = false;
	public byte mode = 0;
	private Player player = null;

	public static void load() {
		if (trackData != null) {
			return;
		}
		trackData = new byte[TRACKS.length][];
		for (int i = 0; i < TRACKS.length; i++) {
			try {
				InputStream in = SoundPlayer.class.getResourceAsStream(TRACKS[i]);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				in.close();
				trackData[i] = out.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays track, looped, at volume, in place of what this instance played before. Without an
	 * audio device the game goes on silent.
	 */
	public void setMode(byte track) {
		release();
		load();
		mode = track;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/midi");
			player.setLoopCount(-1);
			player.realize();
			applyVolume();
			player.start();
			playing = true;
			music = player;
		} catch (Exception e) {
			System.out.println("Sound Err:" + e);
		}
	}

	/**
	 * Stops and frees this instance's player only.
	 */
	public void release() {
		if (player != null) {
			if (music == player) {
				music = null;
			}
			player.close();
			player = null;
		}
		playing = false;
	}

	public void applyVolume() {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	/**
	 * Starts the music player again where it is stopped; does nothing where none is held.
	 */
	public static void resume() {
		if (music != null && music.getState() != Player.STARTED) {
			try {
				music.start();
			} catch (Exception e) {
				System.out.println("Sound Err:" + e);
			}
		}
	}
}
