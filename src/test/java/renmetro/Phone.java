package renmetro;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet in MicroEmulator headless, in this JVM, with the memory record store, and
 * presses keys through GameHost as the emulator would.
 */
final class Phone {
	static boolean emulatorStarted;

	/**
	 * A new phone: nothing saved yet.
	 */
	static MarineGame start() throws Exception {
		if (emulatorStarted) {
			((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		}
		return restart();
	}

	/**
	 * Starts the MIDlet anew, with the static values a new VM would give it. The memory record
	 * store lives as long as the emulator, so what was saved is still there.
	 */
	static MarineGame restart() throws Exception {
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
	static MarineGame toMenu(MarineGame game) throws Exception {
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		waitFor(() -> game.screen == 4);
		return game;
	}

	/**
	 * A new game, with the briefing of the given level (0 to 6) in place of the first one.
	 */
	static MarineGame play(int level) throws Exception {
		MarineGame game = toMenu(start());
		press(key(Canvas.FIRE));
		MarineGame.level = level;
		press(Canvas.KEY_NUM0);
		waitFor(() -> game.mode == wwMain.playMode);
		return game;
	}

	static void pause(MarineGame game) throws Exception {
		press(-6);
		waitFor(() -> game.screen == 1);
	}

	static void resume(MarineGame game) throws Exception {
		press(-6);
		waitFor(() -> game.screen != 1);
	}

	static Sprite player(MarineGame game) {
		return game.monsters[MarineGame.playerIndex];
	}

	static void put(Sprite sprite, int x, int y) {
		sprite.x = x;
		sprite.y = y;
		sprite.speedX = 0;
		sprite.speedY = 0;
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

	static void hold(int keyCode, int millis) throws Exception {
		GameHost.canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		GameHost.canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	static int key(int gameAction) {
		return GameHost.canvas.getKeyCode(gameAction);
	}

	/**
	 * The colour of a pixel of the emulator's screen as last painted.
	 */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		if (!within(10000, condition)) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Whether the condition comes true within the given time.
	 */
	static boolean within(int millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}
}
