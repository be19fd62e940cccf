package renmetro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Its thread runs the game loop: each frame updateMode, then a repaint
 * (all game logic runs inside MarineGame.paint), then a short sleep. Keys set MarineGame's static
 * input flags; in menu mode a key press also runs advanceScreen once, on the loop's thread. The
 * static draw helpers draw on the Graphics of the frame being painted.
 */
final class GameHost extends Canvas implements Runnable {
	static GameHost canvas;
	static Font font;
	static int lineHeight;
	static Graphics graphics;
	wwMain midlet;
	MarineGame game;
	volatile boolean running = true;
	/**
	 * A key press the loop has not taken yet, and a release that came before the loop took it; the
	 * release is applied after the next frame so a short tap is still seen.
	 */
	volatile boolean keyPending;
	volatile int releasedKey;

	GameHost(wwMain midlet) {
		canvas = this;
		font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.game = new MarineGame(this);
		new Thread(this).start();
	}

	int getScreenWidth() {
		return this.getWidth();
	}

	int getScreenHeight() {
		return this.getHeight();
	}

	public void run() {
		while (this.running) {
			boolean pressed = this.keyPending;
			this.keyPending = false;
			if (pressed && this.game.mode == wwMain.menuMode) {
				this.game.advanceScreen();
			}
			if (!this.running) {
				return;
			}
			this.game.updateMode();
			this.repaint();
			this.serviceRepaints();
			if (this.releasedKey != 0) {
				this.setKeys(this.releasedKey, false);
				this.releasedKey = 0;
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * The frame starts black: in play the camera may show a strip below the map that no tile
	 * covers once the HUD is off.
	 */
	protected void paint(Graphics g) {
		graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		this.game.paint(g);
	}

	protected void keyPressed(int keyCode) {
		this.setKeys(keyCode, true);
		this.keyPending = true;
	}

	protected void keyReleased(int keyCode) {
		if (this.keyPending) {
			this.releasedKey = keyCode;
		} else {
			this.setKeys(keyCode, false);
		}
	}

	/**
	 * The game actions set the Pressed flags, the keypad digits the Held flags, the diagonals two
	 * of them.
	 */
	final void setKeys(int keyCode, boolean down) {
		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (action == UP) {
			MarineGame.upPressed = down;
		} else if (action == DOWN) {
			MarineGame.downPressed = down;
		} else if (action == LEFT) {
			MarineGame.leftPressed = down;
		} else if (action == RIGHT) {
			MarineGame.rightPressed = down;
		} else if (action == FIRE) {
			MarineGame.attackPressed = down;
		}
		if (keyCode == KEY_NUM2 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
			MarineGame.upHeld = down;
		}
		if (keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
			MarineGame.downHeld = down;
		}
		if (keyCode == KEY_NUM4 || keyCode == KEY_NUM1 || keyCode == KEY_NUM7) {
			MarineGame.leftHeld = down;
		}
		if (keyCode == KEY_NUM6 || keyCode == KEY_NUM3 || keyCode == KEY_NUM9) {
			MarineGame.rightHeld = down;
		}
		if (keyCode == KEY_NUM5) {
			MarineGame.attackPressed = down;
		} else if (keyCode == KEY_STAR) {
			MarineGame.boardPressed = down;
		} else if (keyCode == KEY_POUND) {
			MarineGame.dropPressed = down;
		} else if (keyCode == -6 || keyCode == -7) {
			MarineGame.selectPressed = down;
		}
	}

	static void drawString(String text, int x, int y, int colour, int shadowColour) {
		drawStringAnchored(text, x, y, colour, shadowColour, Graphics.TOP | Graphics.LEFT);
	}

	static void drawStringAnchored(String text, int x, int y, int colour, int shadowColour, int anchor) {
		graphics.setFont(font);
		graphics.setColor(shadowColour);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(colour);
		graphics.drawString(text, x, y, anchor);
	}

	static void drawCentered(String text, int y, int colour, int shadowColour) {
		drawStringAnchored(text, canvas.getWidth() / 2, y, colour, shadowColour, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Fills width * value / max of the bar: a light top row, a mid body and a dark bottom row.
	 */
	static void drawBar(int x, int y, int width, int height, int value, int max, int dark, int mid, int light) {
		int filled = width * value / max;
		graphics.setColor(dark);
		graphics.fillRect(x, y, filled, height);
		graphics.setColor(mid);
		graphics.fillRect(x, y, filled, height - 1);
		graphics.setColor(light);
		graphics.fillRect(x, y, filled, 1);
	}
}
