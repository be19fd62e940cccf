/*
 * Walks the menus of the running MIDlet with key presses through Phone and checks the screen
 * number each press leads to, and that options, progress and best scores come back from the record
 * store after a restart. Each test begins from Phone.start, so no record left by an earlier test
 * is seen.
 */
package renmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static renmetro.Phone.key;
import static renmetro.Phone.press;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void keysLeadFromSplashToMainMenu() throws Exception {
		MarineGame game = Phone.start();
		// Screens run 13, 12, 0 and then 4; the last step is awaited rather than asserted at once,
		// and by the time it shows, the images checked below are loaded.
		assertEquals(13, game.screen);
		press(Canvas.KEY_NUM0);
		assertEquals(12, game.screen);
		press(Canvas.KEY_NUM0);
		assertEquals(0, game.screen);
		assertNotNull(game.titleHeading);
		press(Canvas.KEY_NUM0);
		Phone.waitFor(() -> game.screen == 4);
		assertNotNull(game.cursorImage);
		assertNotNull(game.tileStrip);
		assertNotNull(game.spriteFrames[7][2]);
	}

	@Test
	public void newGameShowsFirstBriefing() throws Exception {
		// Set beforehand so the 0 asserted below shows that New game resets the level.
		MarineGame.level = 4;
		MarineGame game = Phone.toMenu(Phone.start());
		press(key(Canvas.FIRE));
		assertEquals(5, game.screen);
		assertEquals(0, MarineGame.level);
	}

	@Test
	public void continueShowsSavedLevelBriefing() throws Exception {
		MarineGame game = Phone.toMenu(Phone.start());
		// Level 3 is saved as progress with flag 0; restart sets savedLevel back to 0, so the 3
		// read after it must come from the record store.
		MarineGame.level = 3;
		game.saveGame(0);
		game = Phone.toMenu(Phone.restart());
		assertEquals(3, MarineGame.savedLevel);
		// Menu selections are numbered from 1, so one DOWN lands on 2, Continue level.
		press(key(Canvas.DOWN));
		assertEquals(2, game.menuSelection);
		press(key(Canvas.FIRE));
		assertEquals(5, game.screen);
		assertEquals(3, MarineGame.level);
	}

	@Test
	public void controlsScreenAndTheKeysItLists() throws Exception {
		MarineGame game = Phone.toMenu(Phone.start());
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(8, game.screen);
		GameHost host = GameHost.canvas;
		// NUM1 is a diagonal, so it sets upHeld and leftHeld together; setKeys is called directly,
		// so keyPending stays false and no menu step runs.
		int[] keys = {key(Canvas.UP), Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND, -6};
		for (int i = 0; i < keys.length; i++) {
			host.setKeys(keys[i], true);
		}
		assertTrue(MarineGame.upPressed && MarineGame.upHeld && MarineGame.leftHeld && MarineGame.attackPressed);
		assertTrue(MarineGame.boardPressed && MarineGame.dropPressed && MarineGame.selectPressed);
		assertFalse(MarineGame.downHeld || MarineGame.rightHeld || MarineGame.downPressed);
		for (int i = 0; i < keys.length; i++) {
			host.setKeys(keys[i], false);
		}
		assertFalse(MarineGame.upHeld || MarineGame.leftHeld || MarineGame.attackPressed || MarineGame.selectPressed);
	}

	@Test
	public void optionsAreChangedSavedAndKeptAfterRestart() throws Exception {
		MarineGame game = Phone.toMenu(Phone.start());
		for (int i = 0; i < 3; i++) {
			press(key(Canvas.DOWN));
		}
		press(key(Canvas.FIRE));
		assertEquals(15, game.screen);
		// The first FIRE raises difficulty from 1 to 2; each DOWN and FIRE pair after it switches
		// HUD, effects and sound off in turn, and the last pair takes Back to screen 4.
		press(key(Canvas.FIRE));
		for (int i = 0; i < 4; i++) {
			press(key(Canvas.DOWN));
			press(key(Canvas.FIRE));
		}
		assertEquals(4, game.screen);
		assertEquals(2, MarineGame.difficulty);
		// restart puts all four values back to 1, so the values asserted after it were loaded from
		// the record store.
		Phone.restart();
		assertEquals(2, MarineGame.difficulty);
		assertEquals(0, MarineGame.hudOn);
		assertEquals(0, MarineGame.effectsOn);
		assertEquals(0, MarineGame.soundOn);
	}

	@Test
	public void highScoresShowTheBestKeptAfterRestart() throws Exception {
		MarineGame game = Phone.toMenu(Phone.start());
		// With difficulty 3, leaving screen 2 keeps the score 1234 as bestScoreMode3, while
		// bestScoreMode1 stays 0.
		MarineGame.difficulty = 3;
		MarineGame.score = 1234;
		game.setScreenState(2);
		press(Canvas.KEY_NUM0);
		assertEquals(4, game.screen);
		game = Phone.toMenu(Phone.restart());
		// UP from item 1 wraps to 6, Exit, and a second UP reaches 5, High scores.
		press(key(Canvas.UP));
		press(key(Canvas.UP));
		assertEquals(5, game.menuSelection);
		press(key(Canvas.FIRE));
		assertEquals(9, game.screen);
		assertEquals(1234, game.bestScoreMode3);
		assertEquals(0, game.bestScoreMode1);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.toMenu(Phone.start());
		press(key(Canvas.UP));
		press(key(Canvas.FIRE));
		// destroyApp stops the game loop and ends the MIDlet, so the emulator no longer holds a
		// wwMain.
		assertFalse(GameHost.canvas.running);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof wwMain);
	}
}
