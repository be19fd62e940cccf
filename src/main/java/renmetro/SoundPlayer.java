package renmetro;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the short sound effects, one at a time, from /sounds/<id>.wav. Without audio nothing
 * plays and the game goes on.
 */
final class SoundPlayer {
	Player player;

	SoundPlayer(MarineGame game) {
	}

	public final void play(int id) {
		if (MarineGame.soundOn == 0) {
			return;
		}
		this.stop();
		try {
			this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
			this.player.start();
		} catch (Exception ex) {
			this.player = null;
		}
	}

	public final void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
}
