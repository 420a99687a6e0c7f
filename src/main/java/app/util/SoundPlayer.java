/*
 * Plays short sounds through one shared SoundPool on the music stream, with up to ten playing at
 * once; loadSound returns the id that playSound expects.
 */
package app.util;

import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
	private static SoundPlayer INSTANCE = new SoundPlayer();
	private SoundPool soundPool = null;

	private SoundPlayer() {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	public static SoundPlayer getInstance() {
		return INSTANCE;
	}

	public int loadSound(String path) {
		return soundPool.load(path, 1);
	}

	public void playSound(int soundId, boolean loop) {
		// A loop value of -1 repeats until stopped and 0 plays once; both channels play at full
		// volume and normal rate.
		soundPool.play(soundId, 1f, 1f, 1, loop ? -1 : 0, 1f);
	}
}
