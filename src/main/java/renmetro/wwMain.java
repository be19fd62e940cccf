package renmetro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows one GameHost, whose thread runs the game. mode is menuMode while MarineGame
 * paints its menus and playMode while it plays; screen playScreen is the one paintMenu never draws.
 */
public final class wwMain extends MIDlet {
	static final int menuMode = 1;
	static final int playMode = 2;
	static final int playScreen = 3;
	GameHost host;

	protected void startApp() {
		if (this.host == null) {
			this.host = new GameHost(this);
		}
		Display.getDisplay(this).setCurrent(this.host);
	}

	protected void pauseApp() {
	}

	/**
	 * Called by the menu item Exit as well as by the platform, so it ends the MIDlet itself.
	 */
	protected void destroyApp(boolean unconditional) {
		if (this.host != null) {
			this.host.running = false;
		}
		this.notifyDestroyed();
	}
}
