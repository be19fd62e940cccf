package renmetro;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator headless, in this JVM, with the memory record store, and
 * presses keys through GameHost as the emulator would.
 */
final class Phone {
	static boolean emulatorStarted;

	/**
	 * Starts the MIDlet anew, with the static values a new VM would give it. The memory record
	 * store lives as long as the emulator, so what was saved is still there.
	 */
	static MarineGame start() throws Exception {
		GameHost old = GameHost.canvas;
		if (old != null && old.running) {
			old.midlet.destroyApp(true);
		}
		MarineGame.difficulty = 1;
		MarineGame.hudOn = 1;
		MarineGame.effectsOn = 1;
		MarineGame.soundOn = 1;
		MarineGame.level = 0;
		MarineGame.savedLevel = 0;
		MarineGame.score = 0;
		if (!emulatorStarted) {
			emulatorStarted = true;
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "renmetro.wwMain"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor(() -> GameHost.canvas != old && GameHost.canvas.isShown());
		return GameHost.canvas.game;
	}

	/**
	 * From the splash through the intro, the title and the loading to the main menu.
	 */
	static MarineGame startAtMenu() throws Exception {
		MarineGame game = start();
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		waitFor(() -> game.screen == 4);
		return game;
	}

	/**
	 * Holds the key for one frame, then waits out the 300 ms guard of advanceScreen.
	 */
	static void press(int keyCode) throws Exception {
		GameHost host = GameHost.canvas;
		host.keyPressed(keyCode);
		waitFor(() -> !host.keyPending);
		Thread.sleep(60);
		host.keyReleased(keyCode);
		Thread.sleep(320);
	}

	static int key(int gameAction) {
		return GameHost.canvas.getKeyCode(gameAction);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
