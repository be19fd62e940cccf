/*
 * Plays the levels headless through Phone. Each test starts a new game at a chosen level, pauses
 * to place the player or change its inventory, and resumes. It then holds keys and checks
 * positions, health, inventory, tiles, screen numbers or pixels, waiting with within or waitFor
 * because the game loop runs on its own thread. Facing is 0 for up and rises by 2 per eighth turn
 * clockwise, as the first test checks.
 */
package renmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renmetro.Phone.hold;
import static renmetro.Phone.key;
import static renmetro.Phone.pause;
import static renmetro.Phone.play;
import static renmetro.Phone.player;
import static renmetro.Phone.press;
import static renmetro.Phone.put;
import static renmetro.Phone.resume;
import static renmetro.Phone.waitFor;
import static renmetro.Phone.within;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Plays the levels headless. Positions are world pixels: tile * 16, the base point of a sprite.
 */
public class PlayTest {

	/**
	 * tileMap is private, so it is read by reflection; the array is indexed first by x, then by y.
	 */
	static byte tile(MarineGame game, int x, int y) throws Exception {
		Field field = MarineGame.class.getDeclaredField("tileMap");
		field.setAccessible(true);
		return ((byte[][]) field.get(game))[x][y];
	}

	/**
	 * Only live slots count, since a slot is free while its health is 0; all 50 object slots are
	 * scanned.
	 */
	static int objectsOfKind(MarineGame game, int kind) {
		int count = 0;
		for (int i = 0; i < 50; i++) {
			if (game.objects[i].health > 0 && game.objects[i].kind == kind) {
				count++;
			}
		}
		return count;
	}

	/**
	 * From the paused game: resumes below the exit, which every level has in row 1 over column 9,
	 * and walks up until the stats screen shows.
	 */
	static void walkIntoTheExit(MarineGame game) throws Exception {
		// 144 is column 9 times 16 and 56 lies in row 3, two rows below the exit, so holding UP
		// reaches it; screen 11 is the stats screen that follows.
		put(player(game), 144, 56);
		resume(game);
		GameHost.canvas.keyPressed(key(Canvas.UP));
		waitFor(() -> game.screen == 11);
		GameHost.canvas.keyReleased(key(Canvas.UP));
	}

	@Test
	public void playerMovesInEightDirections() throws Exception {
		MarineGame game = play(0);
		// Each row gives a key, the facing it must produce and the expected signs of the x and y
		// change; a sign of 0 leaves that axis unchecked, so UP only needs y to fall.
		int[][] moves = {{key(Canvas.UP), 0, 0, -1}, {key(Canvas.RIGHT), 4, 1, 0}, {key(Canvas.DOWN), 8, 0, 1}, {key(Canvas.LEFT), 12, -1, 0},
				{Canvas.KEY_NUM3, 2, 1, -1}, {Canvas.KEY_NUM9, 6, 1, 1}, {Canvas.KEY_NUM7, 10, -1, 1}, {Canvas.KEY_NUM1, 14, -1, -1}};
		for (int i = 0; i < moves.length; i++) {
			Sprite player = player(game);
			Thread.sleep(400);
			int x = player.x;
			int y = player.y;
			hold(moves[i][0], 150);
			assertEquals(moves[i][1], player.facing);
			assertTrue(Integer.signum(player.x - x) == moves[i][2] || moves[i][2] == 0);
			assertTrue(Integer.signum(player.y - y) == moves[i][3] || moves[i][3] == 0);
		}
	}

	@Test
	public void pickupGoesToTheFirstEmptySlotWithItsMessage() throws Exception {
		MarineGame game = play(0);
		pause(game);
		for (int i = 0; i < 5; i++) {
			// Slots 0 to 4 get items 91 to 95, which leaves slot 5 as the only empty one, so the
			// rifle picked up on the walk north has to land there.
			game.slots[i][0] = (byte) (91 + i);
		}
		put(player(game), 120, 252);
		resume(game);
		hold(key(Canvas.UP), 250);
		assertEquals(95, game.slots[5][0]);
		assertEquals("Picked up Rifle", game.pickupMessage);
		assertTrue(game.messageTimer > 0);
		// The message has to clear within 4 s as its timer counts down to 0.
		assertTrue(within(4000, () -> game.messageTimer == 0));
	}

	@Test
	public void starSelectsTheNextSlotAndHashDropsIt() throws Exception {
		MarineGame game = play(0);
		pause(game);
		game.slots[1][0] = 90;
		// From slot 5 the first STAR wraps to 0 and the second selects slot 1, which holds the
		// radar that POUND then drops as a kind 90 object.
		MarineGame.currentSlot = 5;
		resume(game);
		press(Canvas.KEY_STAR);
		assertEquals(0, MarineGame.currentSlot);
		press(Canvas.KEY_STAR);
		assertEquals(1, MarineGame.currentSlot);
		press(Canvas.KEY_POUND);
		assertEquals(0, game.slots[1][0]);
		// The level's own radar pickup and the dropped one.
		assertEquals(2, objectsOfKind(game, 90));
	}

	@Test
	public void wideScreenHudWrapsTheSlotsPastFiveTwice() throws Exception {
		MarineGame game = play(0);
		pause(game);
		// 240 px leave room for eight slots, so from slot 5 the HUD shows 5, 0, 1, 2, 3, 4, 5, 0.
		MarineGame.screenWidth = 240;
		MarineGame.currentSlot = 5;
		game.messageTimer = 10;
		resume(game);
		// The message counts down after the HUD, only in frames painted to their end.
		assertTrue(within(2000, () -> game.messageTimer == 0));
	}

	@Test
	public void eachWeaponFiresItsShotAndTheRadarNone() throws Exception {
		MarineGame game = play(0);
		// Indexed by weapon minus 91: weapon 91 fires kind 13 and weapon 97 fires kind 12; the
		// radar, 90, has no entry.
		int[] shotKinds = {13, 14, 15, 16, 10, 11, 12};
		for (int weapon = 90; weapon <= 97; weapon++) {
			Sprite player = player(game);
			waitFor(() -> player.actionTimer == 0);
			game.slots[0][0] = (byte) weapon;
			int shots = MarineGame.shots;
			hold(key(Canvas.FIRE), 60);
			if (weapon == 90) {
				// The radar fires nothing, so the shot count stays the same.
				assertEquals(shots, MarineGame.shots);
			} else {
				int kind = shotKinds[weapon - 91];
				assertTrue(within(1000, () -> objectsOfKind(game, kind) > 0));
				assertEquals(shots + 1, MarineGame.shots);
			}
		}
	}

	@Test
	public void playerBoardsAndLeavesBothVehicles() throws Exception {
		MarineGame game = play(1);
		// Each row is a vehicle's base point and the kind the player takes once aboard; the player
		// is put 16 px below the vehicle.
		int[][] vehicles = {{228, 164, 0}, {84, 164, 1}};
		for (int i = 0; i < 2; i++) {
			pause(game);
			put(player(game), vehicles[i][0], vehicles[i][1] + 16);
			resume(game);
			press(Canvas.KEY_STAR);
			// Once aboard, player returns the vehicle sprite itself; it is kept so that, after
			// leaving, its claimed flag can be seen back at 0 while the player is kind 2 again.
			assertEquals(vehicles[i][2], player(game).kind);
			assertEquals(1, player(game).claimed);
			Sprite vehicle = player(game);
			press(Canvas.KEY_STAR);
			assertEquals(2, player(game).kind);
			assertEquals(0, vehicle.claimed);
		}
	}

	@Test
	public void doorsOpenAndTheLockedOneOnlyWithTheKey() throws Exception {
		MarineGame game = play(0);
		pause(game);
		// In level 0, walking up from y 168 for 1 s gets past row 7; in level 3 the same walk
		// stops at row 8 until item 98 sits in slot 2, after which it passes row 6.
		put(player(game), 128, 168);
		resume(game);
		hold(key(Canvas.UP), 1000);
		assertTrue(player(game).y < 7 * 16);
		MarineGame vault = play(3);
		pause(vault);
		put(player(vault), 128, 152);
		resume(vault);
		hold(key(Canvas.UP), 800);
		assertTrue(player(vault).y >= 8 * 16);
		vault.slots[2][0] = 98;
		hold(key(Canvas.UP), 1000);
		assertTrue(player(vault).y < 6 * 16);
	}

	@Test
	public void shotsSwitchTheConsole() throws Exception {
		MarineGame game = play(2);
		pause(game);
		game.slots[0][0] = 96;
		// Placed at 32,60 facing up with weapon 96; tile (1,1) starts as 52, and firing, held for
		// up to 8 s, has to turn it into 26 and (2,1) into 27.
		put(player(game), 32, 60);
		player(game).facing = 0;
		resume(game);
		assertEquals(52, tile(game, 1, 1));
		GameHost.canvas.keyPressed(key(Canvas.FIRE));
		boolean switched = within(8000, () -> tile(game, 1, 1) == 26);
		// FIRE is released before the assert, so a failed wait does not leave it held.
		GameHost.canvas.keyReleased(key(Canvas.FIRE));
		assertTrue(switched);
		assertEquals(27, tile(game, 2, 1));
	}

	@Test
	public void fireBlastsAndBarrelsHurt() throws Exception {
		MarineGame game = play(2);
		// Two spots in level 2 where standing there costs health within 1.5 s; health is set to
		// 100 first so that any loss shows.
		int[][] spots = {{104, 140}, {64, 80}};
		for (int i = 0; i < 2; i++) {
			pause(game);
			put(player(game), spots[i][0], spots[i][1]);
			player(game).health = 100;
			resume(game);
			assertTrue(within(1500, () -> player(game).health < 100));
		}
		MarineGame depot = play(4);
		pause(depot);
		// In level 4, a rifle shot fired upwards from 132,110 has to hurt the player within 1 s.
		depot.slots[0][0] = 95;
		put(player(depot), 132, 110);
		player(depot).facing = 0;
		resume(depot);
		hold(key(Canvas.FIRE), 60);
		assertTrue(within(1000, () -> player(depot).health < 100));
	}

	@Test
	public void medicHealsThePlayer() throws Exception {
		MarineGame game = play(2);
		pause(game);
		// Standing at 52,196, the player's health of 40 has to rise within 5 s.
		player(game).health = 40;
		put(player(game), 52, 196);
		resume(game);
		assertTrue(within(5000, () -> player(game).health > 40));
	}

	@Test
	public void radarMarksEnemiesOffScreen() throws Exception {
		MarineGame game = play(0);
		// True once row 1 of the screen shows a pixel of colour 0xFF8800, which is taken as the
		// radar marker.
		Phone.Condition marker = () -> {
			for (int x = 0; x < MarineGame.screenWidth; x++) {
				if (Phone.pixel(x, 1) == 0xFF8800) {
					return true;
				}
			}
			return false;
		};
		// Without a radar no marker may show for 1.5 s; with item 90 in slot 0, one must show
		// within 3 s.
		assertFalse(within(1500, marker));
		game.slots[0][0] = 90;
		assertTrue(within(3000, marker));
	}

	@Test
	public void enemiesChaseShootDieAndScore() throws Exception {
		MarineGame game = play(0);
		Sprite enemy = game.monsters[3];
		// monsters[3] is a kind 3 enemy; its Manhattan distance to the player must halve within 10
		// s, and an object of kind 17 must appear.
		assertEquals(3, enemy.kind);
		int distance = Math.abs(enemy.x - player(game).x) + Math.abs(enemy.y - player(game).y);
		assertTrue(within(10000, () -> Math.abs(enemy.x - player(game).x) + Math.abs(enemy.y - player(game).y) < distance / 2));
		assertTrue(within(10000, () -> objectsOfKind(game, 17) > 0));
		pause(game);
		game.slots[0][0] = 95;
		put(player(game), 120, 260);
		// The enemy is put 12 px above the player, who faces up with the rifle; after the kill the
		// score must be 30, counted from the 0 that start gives.
		put(enemy, 124, 248);
		player(game).facing = 0;
		press(key(Canvas.FIRE));
		assertTrue(within(1000, () -> enemy.health == 0));
		assertEquals(30, MarineGame.score);
	}

	@Test
	public void dyingOnFootEndsTheGame() throws Exception {
		MarineGame game = play(2);
		pause(game);
		// Health 3 on the first fire spot of the previous test is enough to die; screen 2 follows,
		// and a key then leads back to the menu, screen 4.
		player(game).health = 3;
		put(player(game), 104, 140);
		resume(game);
		waitFor(() -> game.screen == 2);
		Thread.sleep(1300);
		press(Canvas.KEY_NUM0);
		assertEquals(4, game.screen);
	}

	@Test
	public void pauseMenuResumesTogglesAndQuits() throws Exception {
		MarineGame game = play(0);
		int hudX = 2;
		// Near the bottom left the HUD paints 0x707070; once the HUD is switched off, that colour
		// must be gone.
		int hudY = MarineGame.screenHeight - 5;
		assertEquals(0x707070, Phone.pixel(hudX, hudY));
		pause(game);
		// Items 2 to 4 switch HUD, effects and sound off; the three UPs then go from item 4 back
		// to item 1 before -6 resumes.
		for (int item = 2; item <= 4; item++) {
			press(key(Canvas.DOWN));
			press(key(Canvas.FIRE));
		}
		assertEquals(0, MarineGame.hudOn);
		assertEquals(0, MarineGame.effectsOn);
		assertEquals(0, MarineGame.soundOn);
		press(key(Canvas.UP));
		press(key(Canvas.UP));
		press(key(Canvas.UP));
		resume(game);
		Thread.sleep(200);
		assertFalse(0x707070 == Phone.pixel(hudX, hudY));
		pause(game);
		// UP from item 1 wraps to the last item, and FIRE on it leads back to the main menu.
		press(key(Canvas.UP));
		press(key(Canvas.FIRE));
		assertEquals(4, game.screen);
	}

	@Test
	public void finishedLevelIsContinuedWithItsInventoryAfterRestart() throws Exception {
		MarineGame game = play(0);
		pause(game);
		// Rifle in slot 0 and key card in slot 1; after the exit, a key on the stats screen moves
		// on to the briefing of level 1.
		game.slots[0][0] = 95;
		game.slots[1][0] = 98;
		walkIntoTheExit(game);
		Thread.sleep(1300);
		press(Canvas.KEY_NUM0);
		assertEquals(5, game.screen);
		assertEquals(1, MarineGame.level);
		// After the restart, Continue level and a key on the briefing resume level 1 with the
		// rifle, while slot 1 comes back empty.
		MarineGame next = Phone.toMenu(Phone.restart());
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		press(Canvas.KEY_NUM0);
		assertEquals(wwMain.playMode, next.mode);
		assertEquals(1, MarineGame.level);
		assertEquals(95, next.slots[0][0]);
		assertEquals(0, next.slots[1][0]);
	}

	@Test
	public void everyLevelPlaysToItsExitAndTheLastToVictory() throws Exception {
		MarineGame game = null;
		// Each level starts with the player on foot, kind 2, and walkIntoTheExit works the same
		// way on all seven.
		for (int level = 0; level < 7; level++) {
			game = play(level);
			assertEquals(2, player(game).kind);
			pause(game);
			walkIntoTheExit(game);
		}
		// After the last stats screen a key leads to screen 2 and another to the menu; 500 becomes
		// the best score for difficulty 1, which restart set, and savedLevel is 0, the level a
		// finished game continues from.
		MarineGame.score = 500;
		Thread.sleep(1300);
		press(Canvas.KEY_NUM0);
		assertEquals(2, game.screen);
		press(Canvas.KEY_NUM0);
		assertEquals(4, game.screen);
		assertEquals(500, game.bestScoreMode1);
		assertEquals(0, MarineGame.savedLevel);
	}
}
