/*
 * Runs a tile-map game with shooting, boarding and menus for a Java ME host. One object owns the
 * map, two fixed entity pools, the images read from a packed resource, the key flags and the
 * screen state, and much of that lives in static fields reached through the static instance. The
 * host calls paint each frame. In play mode paintGame reads input, moves monsters and objects,
 * eases the camera, then draws tiles, objects and monsters in layered passes and the HUD; in menu
 * mode paintMenu draws the current screen and advanceScreen moves between screens at most every
 * 300 ms. Loading needs a fixed order, because every image comes out of one sequential stream:
 * openPakIndex, allocateImages, loadSprites, loadAllImages, then initEntityArrays, after which
 * startLevel loads a map and spawns from its marker tiles.
 */
package renmetro;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MarineGame {
	/**
	 * Incremented once per paint in either mode. Game code reads it modulo small numbers: friction
	 * acts on even ticks, targets refresh and tiles switch every 10th tick, and hazard bursts come
	 * every 20th.
	 */
	int tick;
	/**
	 * Indexed [column][row] in tiles, and loadMap sizes it from the map header. Values are tile
	 * ids. spawnLevelObjects overwrites marker ids with the tile above them, and drawTiles and
	 * moveEntity rewrite ids during play.
	 */
	private byte[][] tileMap;
	/**
	 * Maps a tile id to its column in tileStrip. The array has 108 entries, so tile ids must stay
	 * below 108; ids that loadAllImages leaves unset keep 0 and draw the strip's first column.
	 */
	public byte[] frameIndexTable;
	/**
	 * A single row of tileSize-wide cells. Drawing clips to one cell and shifts the strip left by
	 * the wanted column times tileSize.
	 */
	public Image tileStrip; //mapstrip
	/**
	 * Indexed by object kind minus 80, so items 90 to 98 use entries 10 to 18; entry 0 is drawn
	 * for kind 9 monsters.
	 */
	public Image[] pickupIcons;
	/**
	 * Indexed by monster kind, then frame. drawEntities picks the frame from facing, animTick and
	 * frameCount, and loadAllImages stores one image under several frames where they match.
	 */
	public Image[][] spriteFrames;
	/**
	 * Indexed by object kind, then animTick / frameStep. Row 8 also holds the images that
	 * drawEntities and drawObjects place beneath sprites and pickups, and row 5 holds the two
	 * marker blink frames.
	 */
	public Image[][] animFrames;
	public Image legalImage;
	public Image titleHeading;
	public Image cursorImage;

	public GameHost host;
	public static MarineGame instance;
	/**
	 * Map size in tiles, read as signed bytes from the map header, so a dimension above 127 would
	 * come out negative. Both start at 1 so initEntityArrays can build a 1x1 map before any level
	 * loads.
	 */
	static byte mapHeight = 1;
	static byte mapWidth = 1;
	/**
	 * drawTiles moves blinkPhase up to 13 and back down to 0, with blinkDirection 0 while it
	 * climbs. Pass 1 uses it to pulse bar colours.
	 */
	static int blinkPhase = 0;
	static int blinkDirection = 0;
	/**
	 * Six inventory slots. [i][0] is the item kind (0 for empty) and [i][1] the health the pickup
	 * object had when collected. currentSlot selects the slot that sets the player's shot type.
	 */
	public byte[][] slots;
	int cameraX;
	int cameraY;
	/**
	 * Counts live monsters not on team 0 that the last drawEntities pass drew. monsterBehavior
	 * reads it on the next frame, so firing and the allied idle stop lag drawing by one frame.
	 */
	byte hostilesOnScreen = 0;
	/**
	 * tileSize and tileShift must agree (16 == 1 << 4). Some code multiplies by tileSize while
	 * other code shifts by tileShift, and drawTiles also takes screenWidth % tileSize.
	 */
	static byte tileSize = 16;
	static int tileShift = 4;
	static byte currentSlot;
	/**
	 * playerIndex and playerSlot both hold the player's monster index and are assigned together
	 * wherever the player changes body (spawnLevelObjects, boardOrLeave); code reads either one.
	 */
	static byte playerIndex = 0;
	static byte playerSlot;
	byte[] drawOrder;
	/**
	 * Fixed pool of 90. A slot with health 0 is free, and spawnEntity and every update loop rely
	 * on that. spawnEntity returns 90 when the pool is full.
	 */
	Sprite[] monsters;
	/**
	 * Fixed pool of 50 shared by shots, particles and pickups. Health 0 marks a free slot, and
	 * allocProjectile returns 50 when none is free, so callers check that the index is below 50.
	 */
	Sprite[] objects;
	static int savedLevel;
	static int level;
	static int lastScore;
	static int score;
	static int kills;
	static int shots;
	/**
	 * Key flags written by the host. processInput and startLevel clear the Tapped flags, while the
	 * other direction and action flags persist until the host changes them. processInput clears
	 * boardPressed, selectPressed and menuBack once it has handled them.
	 */
	static boolean upPressed;
	static boolean downPressed;
	static boolean leftPressed;
	static boolean rightPressed;
	static boolean upHeld;
	static boolean leftHeld;
	static boolean downDiagonalHeld;
	static boolean rightHeld;
	static boolean downHeld;
	static boolean dropPressed;
	static boolean attackPressed;
	static boolean specialPressed;
	static boolean actionPressed;
	static boolean selectPressed;
	static boolean upTapped;
	static boolean downTapped;
	static boolean leftTapped;
	static boolean rightTapped;
	static boolean boardPressed;
	static boolean menuBack;
	static boolean upAltTapped;
	static boolean leftAltTapped;
	static boolean downDiagonalTapped;
	static boolean rightAltTapped;
	static boolean downAltTapped;
	static boolean dropTapped;
	static boolean attackTapped;
	/**
	 * Static loop counter shared by several methods: spawnEntity, drawMarkers, drawHud,
	 * damageEntity and openPakIndex. A method called while one of these loops runs must not reuse
	 * it, or the outer loop's position changes.
	 */
	static int loopIndex;
	static int screenWidth;
	static int screenHeight;
	static int screenCenterX;
	static int screenCenterY;
	/**
	 * Frames left to show pickupMessage; paintGame counts it down. A new pickup resets it to 50
	 * only once it has dropped to 10 or lower.
	 */
	public int messageTimer;
	String pickupMessage;
	/**
	 * True when /spakdata exists. Its index entries hold only the two size bytes, while /pakdata
	 * entries carry 26 more bytes that openPakIndex skips.
	 */
	boolean sortedPak = false;
	/**
	 * A 2048-byte scratch buffer, created by openPakIndex and dropped by closePakStream; every
	 * image in the pak must fit in it.
	 */
	byte[] readBuffer;
	DataInputStream pakStream;
	short[] fileSizes;
	/**
	 * Next pak entry to read. openPakIndex leaves it at 0 and each successful readPakImage
	 * advances it, so images must be read in index order.
	 */
	short fileIndex = 0;
	short fileCount = 0;
	int textColorDim = 0;
	int shadowColor = 0x444444;
	int textColor = 0xDDDDDD;
	int highlightColor = 0xFFFFFF;
	public int menuSelection = 1;
	/**
	 * Current menu screen id; 13 is the first one shown. paintMenu dispatches on it, and
	 * advanceScreen moves it along 13, 12 and 0, then to 4 once loading finishes.
	 */
	public int screen = 13;
	byte stateTimer;
	public static int hudOn = 1;
	public static int difficulty = 1;
	public static int menuTick;
	public static int effectsOn = 1;
	public static byte soundOn = 1;
	/**
	 * Set to 1 when the title menu's continue item is chosen. The briefing step then reloads the
	 * saved inventory instead of clearing it, and resets this to 0.
	 */
	int loadedFromSave = 0;
	/**
	 * Loading countdown. Screen 0 sets it to 2, paintMenu raises it by one per frame while it is
	 * above 1, and once it passes 10 the loading runs and it returns to 0.
	 */
	int transitionTimer = 0;
	/**
	 * Grows by 8 per game frame; drawStats reads 600 units as a minute and 10 as a second.
	 */
	int gameTime;
	String drawText;
	Image currentTitle;
	Image hudLeft;
	Image hudMiddle;
	Image hudRight;
	public int mode = wwMain.menuMode;
	/**
	 * bobPhase cycles 0 to 8 in drawObjects pass 1. bobOffset rises in phases 0 to 3, holds at 4
	 * and falls in phases 5 to 8, which lifts pickup icons by 0 to 4 pixels.
	 */
	int bobPhase = 0;
	int bobOffset = 0;
	/**
	 * The spacing of the middle HUD pieces and of the icons on them in drawHud.
	 */
	private int hudRowStep = 28;
	/**
	 * Best scores for difficulty 1, 2 and 3 in turn; updateHighScores raises only the one for the
	 * current difficulty.
	 */
	int bestScoreMode1;
	int bestScoreMode2;
	int bestScoreMode3;
	SaveData saveData;
	SoundPlayer soundPlayer;
	/**
	 * Forty stars stored as {x, y}. A y of 0 marks a star not yet started and a y past the screen
	 * height a finished one; drawStarfield restarts both kinds at random.
	 */
	public int[][] starfield;
	/**
	 * 1 while screen 5 is shown; paintMenu then repaints the background green and skips the title
	 * heading.
	 */
	int fadeFlag = 0;
	/**
	 * Counts 0 to 15 in drawMarkers. Markers appear only on counts 1 and 2, a short blink every 16
	 * frames.
	 */
	int blinkFrame = 0;
	/**
	 * Wall-clock time in ms before which advanceScreen ignores input. It is set 300 ms ahead after
	 * each handled step and 1200 ms ahead after a death or after reaching an exit tile.
	 */
	long nextTickTime;
	Random rng = new Random();
	/**
	 * Shot spawn offsets from the shooter's position, indexed by facing / 2 (0 to 7, clockwise
	 * from up).
	 */
	int[][] facingOffsets = {{4, -20}, {0, -20}, {8, -12}, {6, -14}, {-4, -12}, {0, -12}, {-5, -16}, {-4, -14}};

	/**
	 * Publishes instance first, so that the helpers constructed here can reach the game. Screen
	 * size is cached into statics before options and progress load. A missing /legal.png leaves
	 * legalImage null.
	 */
	MarineGame(GameHost host) {
		instance = this;

		this.host = host;
		this.saveData = new SaveData(this);
		this.soundPlayer = new SoundPlayer(this);

		screenWidth = this.host.getScreenWidth();
		screenHeight = this.host.getScreenHeight();
		screenCenterX = screenWidth / 2;
		screenCenterY = screenHeight / 2;
		starfield = new int[40][2];
		slots = new byte[6][2];

		this.loadOptions();
		this.loadProgress();
		try {
			legalImage = Image.createImage("/legal.png");
		} catch(Exception ex) {
		}
	}

	/**
	 * Builds both pools and a drawOrder that starts as 0 to 89; drawEntities re-sorts drawOrder in
	 * place each frame. Monsters are built with argument 0 and objects with argument 10. tileMap
	 * takes the current static size until loadMap replaces it.
	 */
	public final void initEntityArrays() {
		this.monsters = new Sprite[90];
		System.out.println("After Monster Array");
		this.objects = new Sprite[50];
		System.out.println("Heya After First OBJECT INIT");
		this.tileMap = new byte[mapWidth][mapHeight];
		this.drawOrder = new byte[90];
		System.out.println("After Monster Sort");

		loopIndex = 0;
		while(loopIndex < 90) {
			this.monsters[loopIndex] = new Sprite((byte) 0);
			this.drawOrder[loopIndex] = (byte) loopIndex;
			loopIndex++;
		}
		System.out.println("After init all monster inventory array");
		loopIndex = 0;
		while(loopIndex < 50) {
			this.objects[loopIndex] = new Sprite((byte) 10);
			loopIndex++;
		}
	}

	/**
	 * Only creates the arrays. loadSprites and loadAllImages fill them, so this must run first;
	 * frameIndexTable entries all start at 0.
	 */
	public final void allocateImages() {
		this.pickupIcons = new Image[20];
		this.frameIndexTable = new byte[108];
		this.spriteFrames = new Image[10][18];
		this.animFrames = new Image[25][10];
	}

	/**
	 * Callers take this modulo n to get a value from 0 to n-1 without a sign check.
	 */
	public final int randomPositive() {
		return Math.abs(this.rng.nextInt());
	}

	/**
	 * After this, readPakImage cannot be called again until openPakIndex builds a new stream and
	 * buffer.
	 */
	public final void closePakStream() {
		try {
			System.out.println("Free image index in.close");
			this.pakStream.close();
			this.pakStream = null;
			System.out.println("Free image index closed fine");
			this.readBuffer = null;
			System.gc();
		} catch(Exception ex) {
			System.out.println("failed to close stream!");
		}
	}

	/**
	 * Reads the pak index and leaves the stream at the first file's data. The layout is a
	 * little-endian 16-bit count, then one entry per file ending in a little-endian 16-bit size;
	 * /pakdata entries carry 26 leading bytes that are skipped. For count bytes 0x2C, 0x01 the
	 * count is 0x012C = 300. Any failure is only logged, which leaves the index partly read.
	 */
	public final void openPakIndex() {
		this.readBuffer = new byte[2048];

		try {
			InputStream combinedStream;

			if((combinedStream = this.getClass().getResourceAsStream("/spakdata")) == null) {
				this.sortedPak = false;
				System.out.println("NOT USING SortedPakData");
				this.pakStream = new DataInputStream(this.getClass().getResourceAsStream("/pakdata"));
			} else {
				this.pakStream = new DataInputStream(combinedStream);
				this.sortedPak = true;
				System.out.println("USING SortedPakData");
			}

			this.pakStream.read(this.readBuffer, 0, 1);

			byte countLow = this.readBuffer[0];

			this.pakStream.read(this.readBuffer, 0, 1);

			// Low byte first. Masking with 0xFF keeps a byte such as -1 from sign-extending before
			// the shift.
			this.fileCount = (short) ((this.readBuffer[0] & 0xFF) << 8 | countLow & 0xFF);
			System.out.println("num files in (s)pakdata " + this.fileCount);
			this.fileSizes = new short[this.fileCount];

			// fileIndex doubles as the entry counter here, starting from its current value, which
			// is 0 on the first call. It is reset to 0 afterwards so that readPakImage starts at
			// the first file.
			while(this.fileIndex < this.fileCount) {
				if(!this.sortedPak) {
					loopIndex = 0;
					while(loopIndex < 24) {
						this.pakStream.readByte();
						loopIndex++;
					}

					this.pakStream.read(this.readBuffer, 0, 1);
					this.pakStream.read(this.readBuffer, 0, 1);
				}

				this.pakStream.read(this.readBuffer, 0, 1);

				byte sizeLow = this.readBuffer[0];

				this.pakStream.read(this.readBuffer, 0, 1);

				byte sizeHigh = this.readBuffer[0];
				// Sizes are stored as short, so an entry above 32767 would read back negative.
				this.fileSizes[this.fileIndex] = (short) ((sizeHigh & 0xFF) << 8 | sizeLow & 0xFF);
				this.fileIndex++;
			}
			this.fileIndex = 0;
		} catch(Exception ex) {
			System.out.println("failed to open stream in index?");
		}
	}

	/**
	 * Copies the next file's bytes into readBuffer one readByte at a time, decodes them as an
	 * image and advances fileIndex. On any failure it returns null and leaves fileIndex unchanged.
	 */
	public final Image readPakImage() {
		try {
			for (int i = 0; i < this.fileSizes[this.fileIndex]; i++) {
				this.readBuffer[i] = this.pakStream.readByte();
			}
			Image readImage = Image.createImage(readBuffer, 0, this.fileSizes[this.fileIndex]);

			this.fileIndex++;
			return readImage;
		} catch(Exception ex) {
			System.out.println("failed to read from stream in image load?");
			return null;
		}
	}

	/**
	 * Takes the first five pak images in stored order. The second is read and discarded only so
	 * the stream reaches the HUD pieces. Must run after openPakIndex and allocateImages and before
	 * loadAllImages, which continues from the sixth file.
	 */
	public final void loadSprites() {
		try {
			this.cursorImage = this.readPakImage();
			readPakImage();
			this.hudLeft = this.readPakImage();
			this.hudMiddle = this.readPakImage();
			this.hudRight = this.readPakImage();
		} catch (Exception ex) {}
	}

	/**
	 * Fills the tile lookup, then reads every remaining pak image in a fixed order that must match
	 * the pak, so a new image has to be inserted at the same position in both. Chained assignments
	 * store one decoded image under several indices. The strip comes from its own resource after
	 * the pak is closed. Returns animFrames[0][0], which is null when anything threw, so a null
	 * result signals failure.
	 */
	public final Image loadAllImages() {
		try {
			// Maps tile ids to strip columns. Ids 5, 22, 50, 51, 59, 65, 66, 70 to 100 and above
			// 102 stay 0 and draw the first column. Several ids share a column: 2, 8, 17, 19 and
			// 55 all use column 2.
			this.frameIndexTable[0] = 0;
			this.frameIndexTable[1] = 1;
			this.frameIndexTable[2] = 2;
			this.frameIndexTable[3] = 3;
			this.frameIndexTable[4] = 4;
			this.frameIndexTable[6] = 5;
			this.frameIndexTable[7] = 6;
			this.frameIndexTable[8] = 2;
			this.frameIndexTable[9] = 1;
			this.frameIndexTable[10] = 7;
			this.frameIndexTable[11] = 8;
			this.frameIndexTable[12] = 9;
			this.frameIndexTable[13] = 10;
			this.frameIndexTable[14] = 11;
			this.frameIndexTable[15] = 12;
			this.frameIndexTable[16] = 1;
			this.frameIndexTable[17] = 2;
			this.frameIndexTable[18] = 1;
			this.frameIndexTable[19] = 2;
			this.frameIndexTable[20] = 5;
			this.frameIndexTable[21] = 6;
			this.frameIndexTable[23] = 18;
			this.frameIndexTable[24] = 19;
			this.frameIndexTable[25] = 13;
			this.frameIndexTable[26] = 14;
			this.frameIndexTable[27] = 15;
			this.frameIndexTable[28] = 15;
			this.frameIndexTable[29] = 16;
			this.frameIndexTable[30] = 17;
			this.frameIndexTable[31] = 18;
			this.frameIndexTable[32] = 19;
			this.frameIndexTable[33] = 20;
			this.frameIndexTable[34] = 21;
			this.frameIndexTable[35] = 22;
			this.frameIndexTable[36] = 23;
			this.frameIndexTable[37] = 24;
			this.frameIndexTable[38] = 25;
			this.frameIndexTable[39] = 26;
			this.frameIndexTable[40] = 27;
			this.frameIndexTable[41] = 28;
			this.frameIndexTable[42] = 29;
			this.frameIndexTable[43] = 30;
			this.frameIndexTable[44] = 31;
			this.frameIndexTable[45] = 13;
			this.frameIndexTable[46] = 18;
			this.frameIndexTable[47] = 19;
			this.frameIndexTable[48] = 28;
			this.frameIndexTable[49] = 29;
			this.frameIndexTable[52] = 14;
			this.frameIndexTable[53] = 15;
			this.frameIndexTable[54] = 15;
			this.frameIndexTable[55] = 2;
			this.frameIndexTable[56] = 1;
			this.frameIndexTable[57] = 2;
			this.frameIndexTable[58] = 2;
			this.frameIndexTable[60] = 18;
			this.frameIndexTable[61] = 19;
			this.frameIndexTable[62] = 32;
			this.frameIndexTable[63] = 33;
			this.frameIndexTable[64] = 34;
			this.frameIndexTable[67] = 35;
			this.frameIndexTable[68] = 36;
			this.frameIndexTable[69] = 37;
			this.frameIndexTable[101] = 1;
			this.frameIndexTable[102] = 2;
			this.pickupIcons[0] = this.readPakImage();
			this.pickupIcons[10] = this.readPakImage();
			this.pickupIcons[11] = this.readPakImage();
			this.pickupIcons[12] = this.readPakImage();
			// This one image serves as pickup icon 13 and as frame 0 of animation rows 15 and 16.
			this.animFrames[16][0] = this.animFrames[15][0] = this.pickupIcons[13] = this.readPakImage();
			this.pickupIcons[14] = this.readPakImage();
			this.pickupIcons[15] = this.readPakImage();
			this.pickupIcons[16] = this.readPakImage();
			this.pickupIcons[17] = this.readPakImage();
			this.pickupIcons[18] = this.readPakImage();
			this.spriteFrames[0][0] = this.readPakImage();
			this.spriteFrames[0][1] = this.readPakImage();
			this.spriteFrames[0][2] = this.readPakImage();
			this.spriteFrames[0][3] = this.readPakImage();
			this.spriteFrames[0][4] = this.readPakImage();
			// Kind 2 walks in four directions with four frames each (frameCount 4). Within each
			// direction, frames 0 and 2 share one image and frames 1 and 3 share another.
			this.spriteFrames[2][0] = this.spriteFrames[2][2] = this.readPakImage();
			this.spriteFrames[2][3] = this.spriteFrames[2][1] = this.readPakImage();
			this.spriteFrames[2][4] = this.spriteFrames[2][6] = this.readPakImage();
			this.spriteFrames[2][7] = this.spriteFrames[2][5] = this.readPakImage();
			this.spriteFrames[2][8] = this.spriteFrames[2][10] = this.readPakImage();
			this.spriteFrames[2][11] = this.spriteFrames[2][9] = this.readPakImage();
			this.spriteFrames[2][12] = this.spriteFrames[2][14] = this.readPakImage();
			this.spriteFrames[2][15] = this.spriteFrames[2][13] = this.readPakImage();
			this.spriteFrames[3][0] = this.readPakImage();
			this.spriteFrames[3][1] = this.readPakImage();
			this.spriteFrames[4][0] = this.readPakImage();
			this.spriteFrames[4][1] = this.readPakImage();
			this.spriteFrames[5][0] = this.readPakImage();
			this.spriteFrames[5][1] = this.readPakImage();
			this.spriteFrames[8][0] = this.readPakImage();
			this.spriteFrames[8][1] = this.readPakImage();
			System.out.println("Heya 5");
			// Row 0 has nine frames, with 5 to 8 reusing 3 down to 0. explodeAt's kind 0 particles
			// play it with frameCount 9, so the images run 0, 1, 2, 3, 4, 3, 2, 1, 0.
			this.animFrames[0][8] = this.animFrames[0][0] = this.readPakImage();
			this.animFrames[0][7] = this.animFrames[0][1] = this.readPakImage();
			this.animFrames[0][6] = this.animFrames[0][2] = this.readPakImage();
			this.animFrames[0][5] = this.animFrames[0][3] = this.readPakImage();
			this.animFrames[0][4] = this.readPakImage();
			this.animFrames[1][2] = this.animFrames[1][0] = this.readPakImage();
			this.animFrames[1][1] = this.readPakImage();
			System.out.println("Heya 6");
			this.animFrames[2][0] = this.readPakImage();
			this.animFrames[2][1] = this.readPakImage();
			this.animFrames[2][2] = this.readPakImage();
			this.animFrames[3][0] = this.readPakImage();
			this.animFrames[4][0] = this.readPakImage();
			this.animFrames[4][1] = this.readPakImage();
			this.animFrames[4][2] = this.readPakImage();
			// Rows 10 to 12 share their first frames with rows 18 to 20. Row 10 frames 0 and 2 are
			// replaced again a few reads later, and row 18 keeps the earlier image.
			this.animFrames[10][0] = this.animFrames[18][0] = this.readPakImage();
			this.animFrames[11][0] = this.animFrames[19][0] = this.readPakImage();
			this.animFrames[12][0] = this.animFrames[20][0] = this.readPakImage();
			this.animFrames[5][0] = this.readPakImage();
			this.animFrames[5][1] = this.readPakImage();
			this.animFrames[6][0] = this.animFrames[6][6] = this.readPakImage();
			this.animFrames[6][1] = this.animFrames[6][5] = this.readPakImage();
			this.animFrames[6][2] = this.animFrames[6][4] = this.readPakImage();
			this.animFrames[6][3] = this.readPakImage();
			this.animFrames[21][0] = this.animFrames[7][6] = this.animFrames[7][0] = this.readPakImage();
			this.animFrames[7][1] = this.animFrames[7][5] = this.readPakImage();
			this.animFrames[7][2] = this.animFrames[7][4] = this.readPakImage();
			this.animFrames[7][3] = this.readPakImage();
			this.animFrames[8][1] = this.readPakImage();
			this.animFrames[8][2] = this.readPakImage();
			this.animFrames[8][3] = this.readPakImage();
			// Rows 9 and 13 get identical images. Kinds 13 and 21 draw row 13 with six frames, so
			// frames 1 and 5 share an image, as do frames 2 and 3.
			this.animFrames[9][0] = this.animFrames[13][0] = this.readPakImage();
			this.animFrames[9][1] = this.animFrames[9][5] = this.animFrames[13][1] = this.animFrames[13][5] = this.readPakImage();
			this.animFrames[9][2] = this.animFrames[9][3] = this.animFrames[13][2] = this.animFrames[13][3] = this.readPakImage();
			this.animFrames[9][4] = this.animFrames[9][6] = this.animFrames[13][4] = this.animFrames[13][6] = this.readPakImage();
			this.animFrames[10][2] = this.animFrames[10][0] = this.readPakImage();
			this.animFrames[10][1] = this.readPakImage();
			// Kind 1 shares its step images the way kind 2 does, and frame 16 shows it unclaimed.
			// Kinds 6 and 7 walk through three frames.
			this.spriteFrames[1][0] = this.spriteFrames[1][2] = this.readPakImage();
			this.spriteFrames[1][3] = this.spriteFrames[1][1] = this.readPakImage();
			this.spriteFrames[1][4] = this.spriteFrames[1][6] = this.readPakImage();
			this.spriteFrames[1][7] = this.spriteFrames[1][5] = this.readPakImage();
			this.spriteFrames[1][8] = this.spriteFrames[1][10] = this.readPakImage();
			this.spriteFrames[1][11] = this.spriteFrames[1][9] = this.readPakImage();
			this.spriteFrames[1][12] = this.spriteFrames[1][14] = this.readPakImage();
			this.spriteFrames[1][15] = this.spriteFrames[1][13] = this.readPakImage();
			this.spriteFrames[1][16] = this.readPakImage();
			this.spriteFrames[6][0] = this.readPakImage();
			this.spriteFrames[6][1] = this.readPakImage();
			this.spriteFrames[6][2] = this.readPakImage();
			this.spriteFrames[7][0] = this.readPakImage();
			this.spriteFrames[7][1] = this.readPakImage();
			this.spriteFrames[7][2] = this.readPakImage();
			// The pak is closed before the strip image is created, which frees the stream and
			// buffer first.
			this.closePakStream();
			System.gc();
			this.tileStrip = Image.createImage("/mapstrip.png");
		} catch (Exception ex) {
			// A null in this entry is the failure signal returned below.
			this.animFrames[0][0] = null;
		}
		return this.animFrames[0][0];
	}

	/**
	 * Selects slot 0, clears the player's rank and snaps the camera straight onto the player, so
	 * the player must already be positioned.
	 */
	final void beginLevel() {
		currentSlot = 0;
		this.monsters[playerIndex].rank = 0;
		this.followCamera(1);
	}

	public final void resetCounters() {
		shots = 0;
		kills = 0;
		score = 0;
	}

	/**
	 * The map resource holds a width byte, a height byte, then width*height tile bytes row by row,
	 * stored as tileMap[x][y]. A missing resource makes the first read throw, and the swallowed
	 * exception leaves the previous map and size in place. If the file ends early, read returns -1
	 * without touching tempBuffer, so the rest of the map repeats the last tile read.
	 */
	public final void loadMap(String mapPath) {
		System.out.println("Start of loadmapholeeeee");

		try {
			byte[] tempBuffer = new byte[4];
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(mapPath));

			stream.read(tempBuffer, 0, 1);
			mapWidth = tempBuffer[0];
			stream.read(tempBuffer, 0, 1);
			mapHeight = tempBuffer[0];
			this.tileMap = new byte[mapWidth][mapHeight];

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					this.tileMap[x][y] = 0;
				}
			}

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					stream.read(tempBuffer, 0, 1);
					this.tileMap[x][y] = tempBuffer[0];
				}
			}

			System.out.println("Im at a in.close");
			stream.close();
			System.out.println("Load Map in closed");
		} catch (Exception ex) {
		}

	}

	/**
	 * Clears the movement, action and tap flags so keys still down from a menu do not act in the
	 * new level; selectPressed, boardPressed and menuBack keep their values. Level n loads
	 * /maps/level(n+1).MAP, so level 0 loads level1.MAP. Both pools are emptied before spawning,
	 * and beginLevel runs last because the camera needs the player's position.
	 */
	public final void startLevel() {
		tick = 0;
		actionPressed = false;
		specialPressed = false;
		attackPressed = false;
		dropPressed = false;
		downHeld = false;
		rightHeld = false;
		downDiagonalHeld = false;
		leftHeld = false;
		upHeld = false;
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		attackTapped = false;
		dropTapped = false;
		downAltTapped = false;
		rightAltTapped = false;
		downDiagonalTapped = false;
		leftAltTapped = false;
		upAltTapped = false;
		rightTapped = false;
		leftTapped = false;
		downTapped = false;
		upTapped = false;
		System.out.println("Level " + level);
		this.loadMap("/maps/level" + (level + 1) + ".MAP");

		for (int i = 0; i < 50; i++) {
			this.objects[i].health = 0;
		}

		for (int i = 0; i < 90; i++) {
			this.monsters[i].health = 0;
		}

		kills = 0;
		shots = 0;
		currentSlot = 0;
		this.spawnLevelObjects();
		this.beginLevel();
	}

	/**
	 * Spawns the player first into the just-cleared pool, so it takes slot 0, then scans the map
	 * row by row for marker tiles. Marker 70 moves the player there. Markers 71 to 74 and 80 to 85
	 * spawn a monster at the tile corner plus 4 px: tile 72 at column 5, row 3 puts a kind 1 at
	 * (84, 52). Markers 90 to 98 become objects of the same kind. Each marker is then overwritten
	 * with the tile above it.
	 */
	final void spawnLevelObjects() {
		byte spawned = 0;

		for (int i = 0; i < 90; i++) {
			this.monsters[i].health = 0;
		}

		// Levels 0, 3 and 4 start the player facing 4 (right), level 1 facing 8 (down) and level 2
		// facing 0 (up); other levels keep spawnEntity's random facing.
		playerIndex = playerSlot = this.spawnEntity((byte) 2, 0);
		if (level == 0) {
			this.monsters[playerSlot].facing = 4;
		}

		if (level == 1) {
			this.monsters[playerSlot].facing = 8;
		}

		if (level == 2) {
			this.monsters[playerSlot].facing = 0;
		}

		if (level == 3) {
			this.monsters[playerSlot].facing = 4;
		}

		if (level == 4) {
			this.monsters[playerSlot].facing = 4;
		}

		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				switch (this.tileMap[x][y]) {
					case 70:
						this.monsters[playerSlot].x = x * tileSize + 4;
						this.monsters[playerSlot].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						break;
					case 71:
						spawned = this.spawnEntity((byte) 8, 0);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 108 at " + x + " " + y);
						break;
					case 72:
						spawned = this.spawnEntity((byte) 1, 0);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 72 at " + x + " " + y);
						break;
					case 73:
						spawned = this.spawnEntity((byte) 0, 0);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 73 at " + x + " " + y);
						break;
					case 74:
						spawned = this.spawnEntity((byte) 2, 0);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 73 at " + x + " " + y);
						break;
					case 80:
						spawned = this.spawnEntity((byte) 9, 9);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						break;
					case 81:
						spawned = this.spawnEntity((byte) 3, 1);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 71 at " + x + " " + y);
						break;
					case 82:
						spawned = this.spawnEntity((byte) 4, 1);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 105 at " + x + " " + y);
						break;
					case 83:
						spawned = this.spawnEntity((byte) 5, 1);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 106 at " + x + " " + y);
						break;
					case 84:
						spawned = this.spawnEntity((byte) 6, 1);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 107 at " + x + " " + y);
						break;
					case 85:
						spawned = this.spawnEntity((byte) 7, 1);
						this.monsters[spawned].x = x * tileSize + 4;
						this.monsters[spawned].y = y * tileSize + 4;
						this.tileMap[x][y] = this.tileMap[x][y - 1];
						System.out.println("spawned enemy 108 at " + x + " " + y);
						break;
					case 90:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 90, (byte) 0);
						break;
					case 91:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 91, (byte) 0);
						break;
					case 92:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 92, (byte) 0);
						break;
					case 93:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 93, (byte) 0);
						break;
					case 94:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 94, (byte) 0);
						break;
					case 95:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 95, (byte) 0);
						break;
					case 96:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 96, (byte) 0);
						break;
					case 97:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 97, (byte) 0);
						break;
					case 98:
						spawned = (byte) this.allocProjectile(x, y, 0, (byte) 98, (byte) 0);
						break;
					default:
						break;
				}

				// allocProjectile received tile coordinates, so this block moves each item-marker
				// object to the pixel centre of its tile (x * 16 + 8) before replacing the marker.
				if (this.tileMap[x][y] >= 90 && this.tileMap[x][y] <= 100) {
					this.objects[spawned].x = x * tileSize + (tileSize >> 1);
					this.objects[spawned].y = y * tileSize + (tileSize >> 1);
					this.tileMap[x][y] = this.tileMap[x][y - 1];
				}
			}
		}

		System.out.println("restarted creatures");
	}

	/**
	 * Claims the first monster slot with health 0 and returns its index, or returns 90 without
	 * changing anything when all slots are taken. Every entity starts at rest at pixel (160, 160)
	 * with the given team, and per-kind values follow. Kinds 3 to 7 scale health with level, rank
	 * and difficulty: a kind 3 on level 2 at difficulty 2 with rank 1 gets (10 + 6 + 1) * 2 = 34
	 * health and an aggression from 16 to 20. Unknown kinds take the last branch.
	 */
	final byte spawnEntity(byte kind, int team) {
		byte slot;
		for (slot = 0; slot < 90 && this.monsters[slot].health != 0; ++slot) {
		}

		if (slot == 90) {
			return slot;
		}
		this.monsters[slot].x = 10;
		this.monsters[slot].y = 10;
		this.monsters[slot].x *= tileSize;
		this.monsters[slot].y *= tileSize;
		this.monsters[slot].halfWidth = 20;
		this.monsters[slot].halfHeight = 20;
		this.monsters[slot].airHeight = 0;
		this.monsters[slot].speedX = 0;
		this.monsters[slot].speedY = 0;
		this.monsters[slot].moveDir = 0;
		this.monsters[slot].animTick = 0;
		this.monsters[slot].kind = kind;
		this.monsters[slot].team = (byte) team;
		this.monsters[slot].facingStep = 1;
		this.monsters[slot].rank = 0;
		if (kind == 0) {
			this.monsters[slot].frameCount = 0;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].maxHealth = 100;
			this.monsters[slot].health = 100;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 3;
			this.monsters[slot].maxSpeed = 9;
			this.monsters[slot].damage = 15;
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 26;
			this.monsters[slot].halfHeight = 22;
		} else if (kind == 1) {
			this.monsters[slot].frameCount = 4;
			this.monsters[slot].frameStep = 2;
			this.monsters[slot].maxHealth = 100;
			this.monsters[slot].health = 100;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 30;
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 40;
			this.monsters[slot].halfHeight = 32;
		} else if (kind == 2) {
			this.monsters[slot].frameCount = 4;
			this.monsters[slot].frameStep = 2;
			this.monsters[slot].maxHealth = 100;
			this.monsters[slot].health = 100;
			this.monsters[slot].friction = 2;
			this.monsters[slot].acceleration = 3;
			this.monsters[slot].maxSpeed = 5;
			// The second damage value is the one kept.
			this.monsters[slot].damage = 2;
			this.monsters[slot].damage = 10;
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 18;
			this.monsters[slot].halfHeight = 18;
			// Kind 2 aggression lies from 4 to 11, regardless of level or difficulty.
			this.monsters[slot].aggression = (byte) (4 + this.randomPositive() % 8);
		} else if (kind == 3) {
			this.monsters[slot].frameCount = 2;
			this.monsters[slot].frameStep = 1;
			// rank runs from 0 to level. It is added to health and, through entityAttack, raises
			// shot damage and lifetime.
			this.monsters[slot].rank = (byte) (this.randomPositive() % (1 + level));
			this.monsters[slot].maxHealth = 10 + level * 3 + this.monsters[slot].rank;
			this.monsters[slot].health = 10 + level * 3 + this.monsters[slot].rank;
			this.monsters[slot].maxHealth = this.monsters[slot].maxHealth * difficulty;
			this.monsters[slot].health = this.monsters[slot].health * difficulty;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 5;
			this.monsters[slot].aggression = (byte) ((6 + level + this.randomPositive() % 3) * difficulty);
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 15;
			this.monsters[slot].halfHeight = 15;
		} else if (kind == 4) {
			this.monsters[slot].frameCount = 2;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].rank = (byte) (this.randomPositive() % (1 + level));
			this.monsters[slot].maxHealth = 30 + level * 4 + this.monsters[slot].rank;
			this.monsters[slot].health = 30 + level * 4 + this.monsters[slot].rank;
			this.monsters[slot].maxHealth = this.monsters[slot].maxHealth * difficulty;
			this.monsters[slot].health = this.monsters[slot].health * difficulty;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 7;
			this.monsters[slot].aggression = (byte) ((6 + level + this.randomPositive() % 3) * difficulty);
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 20;
			this.monsters[slot].halfHeight = 22;
		} else if (kind == 5) {
			this.monsters[slot].frameCount = 2;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].rank = (byte) (this.randomPositive() % (1 + level));
			this.monsters[slot].maxHealth = 50 + level * 5 + this.monsters[slot].rank;
			this.monsters[slot].health = 50 + level * 5 + this.monsters[slot].rank;
			this.monsters[slot].maxHealth = this.monsters[slot].maxHealth * difficulty;
			this.monsters[slot].health = this.monsters[slot].health * difficulty;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 10;
			this.monsters[slot].aggression = (byte) ((6 + level + this.randomPositive() % 3) * difficulty);
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 28;
			this.monsters[slot].halfHeight = 25;
		} else if (kind == 6) {
			this.monsters[slot].frameCount = 3;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].rank = (byte) (this.randomPositive() % (1 + level));
			this.monsters[slot].maxHealth = 30 + level * 5 + this.monsters[slot].rank;
			this.monsters[slot].health = 30 + level * 5 + this.monsters[slot].rank;
			this.monsters[slot].maxHealth = this.monsters[slot].maxHealth * difficulty;
			this.monsters[slot].health = this.monsters[slot].health * difficulty;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 11;
			this.monsters[slot].aggression = (byte) ((6 + level + this.randomPositive() % 3) * difficulty);
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 37;
			this.monsters[slot].halfHeight = 39;
		} else if (kind == 7) {
			this.monsters[slot].frameCount = 3;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].rank = (byte) (this.randomPositive() % (1 + level));
			this.monsters[slot].maxHealth = 50 + level * 5 + this.monsters[slot].rank;
			this.monsters[slot].health = 50 + level * 5 + this.monsters[slot].rank;
			this.monsters[slot].maxHealth = this.monsters[slot].maxHealth * difficulty;
			this.monsters[slot].health = this.monsters[slot].health * difficulty;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 15;
			this.monsters[slot].aggression = (byte) ((6 + level + this.randomPositive() % 3) * difficulty);
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 62;
			this.monsters[slot].halfHeight = 50;
		} else if (kind == 8) {
			this.monsters[slot].frameCount = 2;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].rank = (byte) (this.randomPositive() % (1 + level));
			this.monsters[slot].maxHealth = 30;
			this.monsters[slot].health = 30;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 2;
			this.monsters[slot].maxSpeed = 3;
			this.monsters[slot].damage = 1;
			this.monsters[slot].aggression = (byte) ((6 + level + this.randomPositive() % 3) * difficulty);
			this.monsters[slot].damage = 5;
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 14;
			this.monsters[slot].halfHeight = 15;
		} else {
			this.monsters[slot].frameCount = 0;
			this.monsters[slot].frameStep = 1;
			this.monsters[slot].maxHealth = 10;
			this.monsters[slot].health = 10;
			this.monsters[slot].friction = 1;
			this.monsters[slot].acceleration = 0;
			this.monsters[slot].maxSpeed = 0;
			this.monsters[slot].damage = 0;
			this.monsters[slot].facingStep = 2;
			this.monsters[slot].halfWidth = 22;
			this.monsters[slot].halfHeight = 34;
		}

		this.monsters[slot].claimed = 0;
		// Starting facing runs from 0 to 14, never 15. bonus 8 feeds the lifetime of this entity's
		// shots.
		this.monsters[slot].facing = (byte) (this.randomPositive() % 15);
		this.monsters[slot].driftY = 0;
		this.monsters[slot].bonus = 8;
		loopIndex = 0;
		return slot;
	}

	/**
	 * World to screen coordinates: the camera position is the world point at the top-left of the
	 * screen.
	 */
	final int toScreenX(int worldX) {
		return worldX - this.cameraX;
	}

	final int toScreenY(int worldY) {
		return worldY - this.cameraY;
	}

	/**
	 * easing 0 moves the camera halfway to the target on each call, so from 100 toward a target of
	 * 140 it goes to 120, then 130; any other value snaps. The clamps keep the view inside the
	 * map, with one extra tile of scroll at the bottom. The upper clamp runs last, so on a map
	 * smaller than the screen the camera settles at that negative limit.
	 */
	final void followCamera(int easing) {
		if (easing == 0) {
			this.cameraX = (this.cameraX + this.monsters[playerSlot].x - screenCenterX) / 2;
			this.cameraY = (this.cameraY + this.monsters[playerSlot].y - screenCenterY) / 2;
		} else {
			this.cameraX = this.monsters[playerSlot].x - screenCenterX;
			this.cameraY = this.monsters[playerSlot].y - screenCenterY;
		}

		if (this.cameraX < 0) {
			this.cameraX = 0;
		}

		if (this.cameraX > mapWidth * tileSize - screenWidth) {
			this.cameraX = mapWidth * tileSize - screenWidth;
		}

		if (this.cameraY < 0) {
			this.cameraY = 0;
		}

		if (this.cameraY > mapHeight * tileSize - screenHeight + 1 * tileSize) {
			this.cameraY = mapHeight * tileSize - screenHeight + 1 * tileSize;
		}

	}

	/**
	 * Draws the visible tiles in one of two layers and runs per-tile effects. Pass 0, before
	 * entities, draws every tile except the overlay set (0, 25 to 36, 45 to 47 and 52 to 54),
	 * which pass 1 draws over the entities. Both passes also change tileMap: pass 0 turns 23 and
	 * 24 into 14 and 15 after drawing them, and pass 1 turns 60 and 61 into 41 and 42 and sets the
	 * tile above to 31 or 32, so tiles written by moveEntity settle within the frame that draws
	 * them.
	 */
	final void drawTiles(Graphics graphics, int pass) {
		byte tileId;

		if (blinkDirection == 0) {
			++blinkPhase;
			if (blinkPhase > 12) {
				blinkDirection = 1;
			}
		} else {
			--blinkPhase;
			if (blinkPhase < 1) {
				blinkDirection = 0;
			}
		}

		// The visible tile range is end-exclusive, with one extra column for the partial tile at
		// the left. For a 176 px screen and cameraX 37: firstCol 2, lastCol 2 + 11 + 1 = 14, and
		// offsetX 5.
		int firstCol = this.cameraX >> tileShift;
		int firstRow = this.cameraY >> tileShift;
		int lastCol = firstCol + (screenWidth >> tileShift) + 1;
		int lastRow = firstRow + (screenHeight >> tileShift) + 0;
		if (screenWidth % tileSize != 0) {
			++lastCol;
		}

		if (screenHeight % tileSize != 0) {
			++lastRow;
		}

		int offsetX = this.cameraX - firstCol * tileSize;
		int offsetY = this.cameraY - firstRow * tileSize;
		if (lastCol > mapWidth) {
			lastCol = mapWidth;
		}

		if (lastRow > mapHeight) {
			lastRow = mapHeight;
		}

		for (int y = firstRow; y < lastRow; ++y) {
			for (int x = firstCol; x < lastCol; ++x) {
				tileId = this.tileMap[x][y];
				if (pass == 0) {
					if ((tileId < 25 || tileId > 36) && tileId != 0 && tileId != 46 && tileId != 47 && tileId != 45 && tileId != 52 && tileId != 53 && tileId != 54) {
						// Tiles 20 and 21 are drawn as 62 or 63 when the tile above is 48 or 49,
						// and as 12 or 13 otherwise; only the drawn id changes, not the map.
						if (tileId == 20) {
							if (this.tileMap[x][y - 1] == 48) {
								tileId = 62;
							} else {
								tileId = 12;
							}
						} else if (tileId == 21) {
							if (this.tileMap[x][y - 1] == 49) {
								tileId = 63;
							} else {
								tileId = 13;
							}
						}

						graphics.setClip((x - firstCol) * tileSize - offsetX, (y - firstRow) * tileSize - offsetY, tileSize, tileSize);
						// The cell column times tileSize locates the cell, and subtracting the
						// strip column times tileSize slides the wanted tile under the clip. Tile
						// 10 maps to column 7, so the strip is drawn 112 px left of the cell.
						this.drawImage(graphics, this.tileStrip, (x - firstCol) * tileSize - offsetX - this.frameIndexTable[tileId] * tileSize, (y - firstRow) * tileSize - offsetY, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}

					// Tiles 10, 11 and 68 skip these cases and instead emit a kind 6 particle on
					// about one frame in four when effects are on.
					if (tileId != 10 && tileId != 11 && tileId != 68) {
						if (tileId == 23) {
							this.tileMap[x][y] = 14;
						} else if (tileId == 24) {
							this.tileMap[x][y] = 15;
						} else if (tileId == 42) {
							graphics.setColor(0x00FF00);
							graphics.fillRect((x - firstCol) * tileSize - offsetX - 4, (y - firstRow) * tileSize - offsetY + 9, 8, 2);
						} else if (tileId == 49) {
							graphics.setColor(0xFF0000);
							graphics.fillRect((x - firstCol) * tileSize - offsetX - 4, (y - firstRow) * tileSize - offsetY + 9, 8, 2);
						} else if (tileId == 55 && effectsOn == 1 && this.randomPositive() % 8 == 0) {
							// Tile 55 emits a kind 7 particle on about one frame in eight, near
							// the tile two rows up.
							this.spawnParticle(7, x * tileSize - 10 + 8 + this.randomPositive() % 10, (y - 2) * tileSize + 2 - this.randomPositive() % 4, -2 + this.randomPositive() % 5, -2 + this.randomPositive() % 5, 2, 7, 1, 4, 4, 3);
						}
					} else if (effectsOn == 1 && this.randomPositive() % 4 == 0) {
						this.spawnParticle(6, x * tileSize - 2 + 8 + this.randomPositive() % 4, y * tileSize + 8 - this.randomPositive() % 4, 0, -1, -1, 5, 1, 2, 6, 2);
					}

					if (tileId == 56 || tileId == 57) {
						// Adding x and y to tick staggers neighbouring tiles, so they do not all
						// emit on the same frame.
						if ((this.tick + x + y) % 3 == 0) {
							this.spawnParticle(9, x * tileSize + 6 + this.randomPositive() % 4, y * tileSize + this.randomPositive() % 2, 0, -1, 1, 7, 1, 2, 6, 1);
							this.spawnParticle(6, x * tileSize + 6 + this.randomPositive() % 4, y * tileSize - 8, 0, -1, -1, 5, 1, 2, 4, 2);
						}

						this.drawImage(graphics, this.animFrames[8][2], (x - firstCol) * tileSize - offsetX - 2, (y - firstRow) * tileSize - offsetY, Graphics.TOP | Graphics.LEFT);
					}

					if (tileId == 58 && (this.tick + x + y) % 20 == 0) {
						// Only visible tiles are visited, so this explosion fires only while the
						// tile is in view, every 20th frame offset by position; it also hurts live
						// monsters within 24 px by 10.
						this.explodeAt(x * tileSize, y * tileSize - 8, 24, 10);
					}

					// Tile 44 gets one red pixel whose position jitters a few pixels at random.
					if (tileId == 44) {
						graphics.setColor(0xFF0000);
						int dotX = 3;
						int dotY = 9;
						if (this.randomPositive() % 10 == 0) {
							dotY = 12;
						}

						if (this.randomPositive() % 10 == 0) {
							dotX += 2;
						}

						if (this.randomPositive() % 5 == 0) {
							dotX += 2;
						}

						if (this.randomPositive() % 2 == 0) {
							dotX += 2;
						}

						graphics.fillRect((x - firstCol) * tileSize - offsetX + dotX, (y - firstRow) * tileSize - offsetY + dotY, 1, 1);
					}
				} else {
					if (tileId >= 25 && tileId <= 36 || tileId == 0 || tileId == 46 || tileId == 47 || tileId == 45 || tileId == 52 || tileId == 53 || tileId == 54) {
						graphics.setClip((x - firstCol) * tileSize - offsetX, (y - firstRow) * tileSize - offsetY, tileSize, tileSize);
						this.drawImage(graphics, this.tileStrip, (x - firstCol) * tileSize - offsetX - this.frameIndexTable[tileId] * tileSize, (y - firstRow) * tileSize - offsetY, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						int dotX;
						int dotY;
						// Tiles 28, 54 and 53 get a grey, red or green bar. With tile 52 to the
						// left, the bar shows on about half the frames at a random brightness.
						// Otherwise it pulses with blinkPhase: grey at phase 13 is 0x808080 + 13 *
						// 0x080808 = 0xE8E8E8.
						if (tileId == 28) {
							if (this.tileMap[x - 1][y] == 52) {
								if (this.randomPositive() % 2 == 1) {
									graphics.setColor(0x808080 + this.randomPositive() % 4 * 0x080808);
									graphics.fillRect((x - firstCol) * tileSize - offsetX - 12, (y - firstRow) * tileSize - offsetY + 2, 24, 3);
								}
							} else {
								graphics.setColor(0x808080 + blinkPhase * 0x080808);
								graphics.fillRect((x - firstCol) * tileSize - offsetX - 12, (y - firstRow) * tileSize - offsetY + 2, 24, 3);
							}
						} else if (tileId == 54) {
							if (this.tileMap[x - 1][y] == 52) {
								if (this.randomPositive() % 2 == 1) {
									graphics.setColor(0x800000 + this.randomPositive() % 4 * 0x080000);
									graphics.fillRect((x - firstCol) * tileSize - offsetX - 12, (y - firstRow) * tileSize - offsetY + 2, 24, 3);
								}
							} else {
								graphics.setColor(0x800000 + blinkPhase * 0x080000);
								graphics.fillRect((x - firstCol) * tileSize - offsetX - 12, (y - firstRow) * tileSize - offsetY + 2, 24, 3);
							}
						} else if (tileId == 53) {
							if (this.tileMap[x - 1][y] == 52) {
								if (this.randomPositive() % 2 == 1) {
									graphics.setColor(0x008000 + this.randomPositive() % 4 * 0x000800);
									graphics.fillRect((x - firstCol) * tileSize - offsetX - 12, (y - firstRow) * tileSize - offsetY + 2, 24, 3);
								}
							} else {
								graphics.setColor(0x008000 + blinkPhase * 0x000800);
								graphics.fillRect((x - firstCol) * tileSize - offsetX - 12, (y - firstRow) * tileSize - offsetY + 2, 24, 3);
							}
						} else if (tileId == 32) {
							graphics.setColor(0x00FF00);
							graphics.fillRect((x - firstCol) * tileSize - offsetX - 3, (y - firstRow) * tileSize - offsetY + 8, 6, 3);
						} else if (tileId == 47) {
							graphics.setColor(0xFF0000);
							graphics.fillRect((x - firstCol) * tileSize - offsetX - 3, (y - firstRow) * tileSize - offsetY + 8, 6, 3);
						} else if (tileId == 36 && effectsOn == 1) {
							// Six random pixels are drawn inside a 13 by 10 area each frame.
							graphics.setColor(0x1FF8C9);
							dotX = (x - firstCol) * tileSize - offsetX - 7;
							dotY = (y - firstRow) * tileSize - offsetY + 7;

							for (int dot = 0; dot < 6; ++dot) {
								graphics.fillRect(dotX + this.randomPositive() % 13, dotY + this.randomPositive() % 10, 1, 1);
							}
						}
					}

					if (tileId == 60) {
						this.tileMap[x][y] = 41;
						this.tileMap[x][y - 1] = 31;
					}

					if (tileId == 61) {
						this.tileMap[x][y] = 42;
						this.tileMap[x][y - 1] = 32;
					}
				}
			}
		}

	}

	/**
	 * Boarding and leaving. A claimed kind 0 or 1 (a carrier) leaves a new kind 2 (team 0) or kind
	 * 3 at its own position, with the carried health and the carrier's rank. The carrier stays
	 * alive and becomes unclaimed. A kind 2 or 3 boards the first live, unclaimed kind 0 or 1
	 * within 32 px on both axes. Returns 1 if either happened, 0 otherwise.
	 */
	final int boardOrLeave(int entityIndex) {
		int result = 0;
		if (this.monsters[entityIndex].kind != 2 && this.monsters[entityIndex].kind != 3) {
			if (this.monsters[entityIndex].kind == 1 || this.monsters[entityIndex].kind == 0) {
				int oldX = this.monsters[entityIndex].x;
				int oldY = this.monsters[entityIndex].y;
				byte bestRank = this.monsters[entityIndex].rank;
				int prevLife = this.monsters[entityIndex].carriedHealth;
				this.monsters[entityIndex].claimed = 0;
				this.monsters[entityIndex].rank = 0;
				byte newIdx;
				if (entityIndex == playerIndex) {
					byte spawned = this.spawnEntity((byte) 2, 0);
					playerSlot = spawned;
					playerIndex = spawned;
					newIdx = spawned;
				} else if (this.monsters[entityIndex].team == 0) {
					newIdx = this.spawnEntity((byte) 2, 0);
				} else {
					// Half the time an extra kind 3 appears at the same spot, so one or two leave.
					if (this.randomPositive() % 2 == 0) {
						byte extra = this.spawnEntity((byte) 3, 0);
						this.monsters[extra].x = oldX;
						this.monsters[extra].y = oldY;
						this.monsters[extra].rank = bestRank;
					}

					newIdx = this.spawnEntity((byte) 3, 0);
				}

				result = 1;
				this.monsters[newIdx].x = oldX;
				this.monsters[newIdx].y = oldY;
				this.monsters[newIdx].rank = bestRank;
				this.monsters[newIdx].health = prevLife;
			}
		} else {
			// Setting i to 90 ends the loop after the first carrier found. The boarder's health of
			// 0 frees its slot, and that health survives in carriedHealth for the later leave.
			for (byte i = 0; i < 90; ++i) {
				if (this.monsters[i].health > 0 && Math.abs(this.monsters[entityIndex].x - this.monsters[i].x) < 32 && Math.abs(this.monsters[entityIndex].y - this.monsters[i].y) < 32 && this.monsters[i].claimed == 0 && (this.monsters[i].kind == 0 || this.monsters[i].kind == 1)) {
					this.monsters[i].carriedHealth = this.monsters[entityIndex].health;
					this.monsters[entityIndex].health = 0;
					if (entityIndex == playerIndex) {
						playerSlot = i;
						playerIndex = i;
					}

					this.monsters[i].claimed = 1;
					this.monsters[i].rank = this.monsters[entityIndex].rank;
					this.monsters[i].team = this.monsters[entityIndex].team;
					this.monsters[i].aggression = this.monsters[entityIndex].aggression;
					i = 90;
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * The drawing point that most image drawing in this class goes through.
	 */
	public final void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Turns the flags into the player's facing, moveDir and actionTimer for this frame. moveDir is
	 * cleared first so the player accelerates only while a direction key is active. Later checks
	 * win: left overrides right, and the diagonal checks run last. Facing uses the 16-step scale,
	 * with 0 up, 4 right, 8 down and 12 left. Tap flags are cleared at the end so that a tap acts
	 * once.
	 */
	protected final void processInput(Graphics graphics) {
		this.monsters[playerIndex].moveDir = 0;
		if (selectPressed) {
			this.setScreenState(1);
			this.menuSelection = 1;
			selectPressed = false;
		}

		// Boarding or leaving takes priority; the key cycles the selected slot through 0 to 5 only
		// when neither happens.
		if (boardPressed) {
			if (this.boardOrLeave(playerIndex) == 0) {
				++currentSlot;
				if (currentSlot >= 6) {
					currentSlot = 0;
				}

				this.soundPlayer.play(4);
			}

			boardPressed = false;
		}

		if (menuBack) {
			menuBack = false;
		}

		if (upPressed || upHeld || upTapped || upAltTapped) {
			// Kind 8 steers by rotation: right and left turn one step of 16 with wraparound, up
			// drives forward and down reverses. Every other kind faces the pressed direction
			// directly.
			if (this.monsters[playerIndex].kind != 8) {
				this.monsters[playerIndex].facing = 0;
				this.monsters[playerIndex].moveDir = 1;
			} else {
				this.monsters[playerIndex].moveDir = 1;
			}
		}

		if (rightPressed || rightHeld || rightTapped || rightAltTapped) {
			if (this.monsters[playerIndex].kind != 8) {
				this.monsters[playerIndex].facing = 4;
				this.monsters[playerIndex].moveDir = 1;
			} else {
				++this.monsters[playerIndex].facing;
				if (this.monsters[playerIndex].facing > 15) {
					this.monsters[playerIndex].facing = 0;
				}
			}
		}

		if (downPressed || downHeld || downTapped || downAltTapped) {
			if (this.monsters[playerIndex].kind != 8) {
				this.monsters[playerIndex].facing = 8;
				this.monsters[playerIndex].moveDir = 1;
			} else {
				this.monsters[playerIndex].moveDir = -1;
			}
		}

		if (leftPressed || leftHeld || leftTapped || leftAltTapped) {
			if (this.monsters[playerIndex].kind != 8) {
				this.monsters[playerIndex].facing = 12;
				this.monsters[playerIndex].moveDir = 1;
			} else {
				--this.monsters[playerIndex].facing;
				if (this.monsters[playerIndex].facing < 0) {
					this.monsters[playerIndex].facing = 15;
				}
			}
		}

		// Dropping puts an object of the slot's item kind at the player's position with
		// allocProjectile's default health of 20, not the stored [1] value, and empties the slot.
		if ((dropPressed || dropTapped) && this.slots[currentSlot][0] != 0) {
			this.allocProjectile(this.monsters[playerIndex].x, this.monsters[playerIndex].y, 0, this.slots[currentSlot][0], (byte) 0);
			this.slots[currentSlot][0] = 0;
			this.slots[currentSlot][1] = 0;
		}

		if (this.monsters[playerIndex].kind != 8) {
			if (upHeld && rightHeld || upPressed && rightPressed || upAltTapped && rightAltTapped || upTapped && rightTapped) {
				this.monsters[playerIndex].facing = 2;
				this.monsters[playerIndex].moveDir = 1;
			}

			if ((downHeld || downDiagonalHeld) && rightHeld || downPressed && rightPressed || (downAltTapped || downDiagonalTapped) && rightAltTapped || downTapped && rightTapped) {
				this.monsters[playerIndex].facing = 6;
				this.monsters[playerIndex].moveDir = 1;
			}

			if ((downHeld || downDiagonalHeld) && leftHeld || downPressed && leftPressed || (downAltTapped || downDiagonalTapped) && leftAltTapped || downTapped && leftTapped) {
				this.monsters[playerIndex].facing = 10;
				this.monsters[playerIndex].moveDir = 1;
			}

			if (upHeld && leftHeld || upPressed && leftPressed || upAltTapped && leftAltTapped || upTapped && leftTapped) {
				this.monsters[playerIndex].facing = 14;
				this.monsters[playerIndex].moveDir = 1;
			}
		}

		// actionTimer 1 asks updateEntities to call entityAttack this frame. A nonzero value means
		// an earlier shot is still cooling down, so the press is ignored.
		if ((attackPressed || attackTapped) && this.monsters[playerIndex].actionTimer == 0) {
			this.monsters[playerIndex].actionTimer = 1;
		}

		if (actionPressed && this.monsters[playerIndex].actionTimer == 0) {
			this.monsters[playerIndex].actionTimer = 1;
		}

		attackTapped = false;
		dropTapped = false;
		downAltTapped = false;
		rightAltTapped = false;
		downDiagonalTapped = false;
		leftAltTapped = false;
		upAltTapped = false;
		rightTapped = false;
		leftTapped = false;
		downTapped = false;
		upTapped = false;
	}

	/**
	 * Applies one frame of motion to a monster or object. facing / facingStep gives the direction
	 * 0 to 7, clockwise from up: monsters use facingStep 2 on facing 0 to 15, objects use 1 on 0
	 * to 7. moveDir (1 forward, -1 back) pushes speed that way by acceleration. Speeds are clamped
	 * to ±maxSpeed only while moving, friction acts on even ticks, driftY adds to speedY every
	 * frame, and verticalSpeed drives airHeight under a steady downward pull. A canMoveX or
	 * canMoveY of 0 stops acceleration on that axis only.
	 */
	protected final void updateEntityPhysics(Sprite entity, byte canMoveX, byte canMoveY, int entityIndex) {
		if (entity.moveDir != 0) {
			++entity.animTick;
			// animTick wraps at frameCount * frameStep. For kind 2 that is 4 * 2 = 8 ticks, giving
			// frames 0 to 3 after dividing by frameStep.
			if (entity.animTick >= entity.frameCount * entity.frameStep) {
				entity.animTick = 0;
			}

			switch (entity.facing / entity.facingStep) {
				case 0:
					if (canMoveY == 1) {
						entity.speedY -= entity.acceleration * entity.moveDir;
					}
					break;
				case 1:
					if (canMoveX == 1) {
						entity.speedX += entity.acceleration * entity.moveDir;
					}

					if (canMoveY == 1) {
						entity.speedY -= entity.acceleration * entity.moveDir;
					}
					break;
				case 2:
					if (canMoveX == 1) {
						entity.speedX += entity.acceleration * entity.moveDir;
					}
					break;
				case 3:
					if (canMoveX == 1) {
						entity.speedX += entity.acceleration * entity.moveDir;
					}

					if (canMoveY == 1) {
						entity.speedY += entity.acceleration * entity.moveDir;
					}
					break;
				case 4:
					if (canMoveY == 1) {
						entity.speedY += entity.acceleration * entity.moveDir;
					}
					break;
				case 5:
					if (canMoveX == 1) {
						entity.speedX -= entity.acceleration * entity.moveDir;
					}

					if (canMoveY == 1) {
						entity.speedY += entity.acceleration * entity.moveDir;
					}
					break;
				case 6:
					if (canMoveX == 1) {
						entity.speedX -= entity.acceleration * entity.moveDir;
					}
					break;
				case 7:
					if (canMoveX == 1) {
						entity.speedX -= entity.acceleration * entity.moveDir;
					}

					if (canMoveY == 1) {
						entity.speedY -= entity.acceleration * entity.moveDir;
					}
					break;
				default:
					break;
			}

			byte maxSpeed = entity.maxSpeed;
			if (entity.speedX > maxSpeed) {
				entity.speedX = maxSpeed;
			}

			if (entity.speedY > maxSpeed) {
				entity.speedY = maxSpeed;
			}

			if (entity.speedX < -maxSpeed) {
				entity.speedX = (byte) -maxSpeed;
			}

			if (entity.speedY < -maxSpeed) {
				entity.speedY = (byte) -maxSpeed;
			}
		}

		// A friction step that overshoots zero is set to 0 rather than reversing the direction.
		if (this.tick % 2 == 0) {
			if (entity.speedX > 0 && (entity.speedX -= entity.friction) < 0) {
				entity.speedX = 0;
			}

			if (entity.speedX < 0 && (entity.speedX += entity.friction) > 0) {
				entity.speedX = 0;
			}

			if (entity.speedY > 0 && (entity.speedY -= entity.friction) < 0) {
				entity.speedY = 0;
			}

			if (entity.speedY < 0 && (entity.speedY += entity.friction) > 0) {
				entity.speedY = 0;
			}
		}

		entity.speedY += entity.driftY;
		// While airborne and moving, this cancels the increment above and holds the animation
		// frame.
		if (entity.airHeight > 0 && entity.kind < 10 && entity.moveDir != 0) {
			--entity.animTick;
			if (entity.animTick < 0) {
				entity.animTick = 0;
			}
		}

		// Kind 2 loses vertical speed on only two ticks out of four, so it stays airborne longer
		// than other kinds.
		if (this.tick % 4 <= 1 || entity.kind != 2) {
			--entity.verticalSpeed;
		}

		if (entity.speedX == 0 && entity.speedY == 0 && entityIndex == playerIndex) {
			entity.animTick = 0;
		}

		entity.x += entity.speedX;
		entity.y += entity.speedY;
		entity.airHeight += entity.verticalSpeed;
		if (entity.airHeight < 0) {
			// Kind 15 bounces: landing at verticalSpeed -6 launches it again at 4, and each bounce
			// loses 2 until it stops.
			if (entity.kind == 15 && entity.verticalSpeed < 0) {
				entity.verticalSpeed = (byte) Math.max(-entity.verticalSpeed - 2, 0);
			} else {
				entity.verticalSpeed = 0;
			}

			entity.airHeight = 0;
		}

		// A grounded entity standing on an onGround tile hops with verticalSpeed 3 whenever it
		// moves.
		if (entity.airHeight == 0 && entity.verticalSpeed == 0 && entity.onGround && (entity.speedX != 0 || entity.speedY != 0)) {
			entity.verticalSpeed = 3;
		}

	}

	/**
	 * Turns an actionTimer of 1 into a shot. The new actionTimer is the cooldown: updateEntities
	 * counts it down and clears it at 2, so a value of N lets the shooter fire again N-1 frames
	 * later (9 gives a shot every 8 frames, 2 every frame). The player cannot fire while the
	 * current slot holds item 90, and every other player attempt counts in shots.
	 */
	final void entityAttack(byte entityIndex) {
		if (entityIndex == playerIndex) {
			if (this.slots[currentSlot][0] == 90) {
				this.monsters[entityIndex].actionTimer = 0;
				return;
			}

			++shots;
		}

		int rank = this.monsters[entityIndex].rank;
		if (entityIndex == playerIndex) {
			// The player's rank counts half toward shot damage and lifetime.
			rank = this.monsters[entityIndex].rank / 2;
		}

		// 50 means no shot; the block at the end runs only for a real slot.
		int projectileIndex = 50;
		if (this.monsters[entityIndex].team == 0) {
			// Among team 0 shooters, only kind 2 fires, and its shot depends on the item in the
			// currentSlot slot, also for allied kind 2 that are not the player. An empty slot
			// gives no shot. A lifetime of 8 + bonus + rank * 5 comes to 16 for a freshly spawned
			// entity.
			if (this.monsters[entityIndex].kind == 2) {
				if (this.slots[currentSlot][0] == 95) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 2 - 1, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] - this.randomPositive() % 2, this.monsters[entityIndex].facing / 2, (byte) 10, (byte) 9);
					this.monsters[entityIndex].actionTimer = 9;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].damage = 30;
						this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
						this.soundPlayer.play(5);
					}
				}

				if (this.slots[currentSlot][0] == 96) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 7 - 3, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] - this.randomPositive() % 7, this.monsters[entityIndex].facing / 2, (byte) 11, (byte) 9);
					this.monsters[entityIndex].actionTimer = 2;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].damage = 2;
						this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
						this.soundPlayer.play(12);
					}
				}

				if (this.slots[currentSlot][0] == 97) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 2 - 1, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] - this.randomPositive() % 2, this.monsters[entityIndex].facing / 2, (byte) 12, (byte) 8);
					this.monsters[entityIndex].actionTimer = 19;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].damage = 25;
						this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
						this.soundPlayer.play(3);
					}
				}

				if (this.slots[currentSlot][0] == 91) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 8 - 4, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] + this.randomPositive() % 8 - 4, this.monsters[entityIndex].facing / 2, (byte) 13, (byte) 9);
					this.monsters[entityIndex].actionTimer = 2;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].damage = 3;
						this.objects[projectileIndex].frameCount = 6;
						this.objects[projectileIndex].frameStep = 1;
						this.objects[projectileIndex].health = 8;
						this.objects[projectileIndex].animTick = -1;
						this.soundPlayer.play(2);
					}
				}

				if (this.slots[currentSlot][0] == 92) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 2 - 1, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] - this.randomPositive() % 2, this.monsters[entityIndex].facing / 2, (byte) 14, (byte) 6);
					this.monsters[entityIndex].actionTimer = 4;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].frameCount = 2;
						this.objects[projectileIndex].frameStep = 2;
						this.objects[projectileIndex].damage = 4;
						this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
						this.soundPlayer.play(5);
					}
				}

				if (this.slots[currentSlot][0] == 93) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 2 - 1, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] - this.randomPositive() % 2, this.monsters[entityIndex].facing / 2, (byte) 15, (byte) 8);
					this.monsters[entityIndex].actionTimer = 19;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].verticalSpeed = 5;
						this.objects[projectileIndex].damage = 15;
						this.objects[projectileIndex].health = 50;
						this.objects[projectileIndex].friction = 1;
						this.objects[projectileIndex].moveDir = 0;
						this.soundPlayer.play(3);
					}
				}

				if (this.slots[currentSlot][0] == 94) {
					projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.facingOffsets[this.monsters[entityIndex].facing / 2][0] + this.randomPositive() % 2 - 1, this.monsters[entityIndex].y + this.facingOffsets[this.monsters[entityIndex].facing / 2][1] - this.randomPositive() % 2, this.monsters[entityIndex].facing / 2, (byte) 16, (byte) 4);
					this.monsters[entityIndex].actionTimer = 29;
					if (projectileIndex < 50) {
						this.objects[projectileIndex].damage = 40;
						this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
					}
				}
			}
		} else if (this.monsters[entityIndex].team == 1) {
			// All team 1 shooters fire kind 17 toward their facing / 2 direction; kinds 4 and 5
			// deal more damage (10 and 15).
			projectileIndex = this.allocProjectile(this.monsters[entityIndex].x + this.randomPositive() % 2 + 1, this.monsters[entityIndex].y - 3 - this.randomPositive() % 2, this.monsters[entityIndex].facing / 2, (byte) 17, (byte) 7);
			this.monsters[entityIndex].actionTimer = 24;
			if (projectileIndex < 50) {
				this.objects[projectileIndex].frameCount = 3;
				this.objects[projectileIndex].frameStep = 1;
				this.objects[projectileIndex].damage = 5;
				if (this.monsters[entityIndex].kind == 4) {
					this.objects[projectileIndex].damage = 10;
				}

				if (this.monsters[entityIndex].kind == 5) {
					this.objects[projectileIndex].damage = 15;
				}

				this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
				this.soundPlayer.play(11);
			}
		}

		// The shot records its team for hit tests and the shooter's index in rank, which
		// damageEntity reads to credit the player. For kind 2 and 3 shooters, friction other than
		// 1 is cleared, a zero damage falls back to the shooter's damage plus rank * 5, and the
		// hitbox shrinks to 4. driftY ends at 0 for every shot, since the last assignment follows
		// the kind 2/3 block.
		if (projectileIndex < 50) {
			this.objects[projectileIndex].team = this.monsters[entityIndex].team;
			this.objects[projectileIndex].rank = entityIndex;
			if (this.monsters[entityIndex].kind == 2 || this.monsters[entityIndex].kind == 3) {
				if (this.objects[projectileIndex].friction != 1) {
					this.objects[projectileIndex].friction = 0;
				}

				if (this.objects[projectileIndex].damage == 0) {
					this.objects[projectileIndex].damage = this.monsters[entityIndex].damage + rank * 5;
				}

				this.objects[projectileIndex].team = this.monsters[entityIndex].team;
				if (this.objects[projectileIndex].health == 0) {
					this.objects[projectileIndex].health = 8 + this.monsters[entityIndex].bonus + rank * 5;
				}

				this.objects[projectileIndex].halfWidth = 4;
				this.objects[projectileIndex].halfHeight = 4;
				this.objects[projectileIndex].driftY = 1;
			}

			this.objects[projectileIndex].driftY = 0;
		}

	}

	/**
	 * Sets facing, moveDir and actionTimer for a non-player monster with at least 5 health,
	 * covering kinds 2 to 8 and claimed carriers. Every chaser, ally or enemy, aims at the player.
	 */
	final void monsterBehavior(byte entityIndex) {
		if (this.monsters[entityIndex].health >= 5) {
			if (this.monsters[entityIndex].kind == 3 || this.monsters[entityIndex].kind == 2 || this.monsters[entityIndex].kind == 4 || this.monsters[entityIndex].kind == 5 || this.monsters[entityIndex].kind == 6 || this.monsters[entityIndex].kind == 7 || this.monsters[entityIndex].kind == 8 || this.monsters[entityIndex].claimed != 0) {
				// The chase chance per frame is aggression / 25. Kind 8 aims exactly at the player
				// every time. The other kinds pick a point within -24 to 23 px of the player, only
				// on every 10th tick, and keep it in between.
				if (this.randomPositive() % 25 < this.monsters[entityIndex].aggression) {
					this.monsters[entityIndex].facing = 0;
					if (this.monsters[entityIndex].kind == 8) {
						this.monsters[entityIndex].targetX = this.monsters[playerSlot].x;
						this.monsters[entityIndex].targetY = this.monsters[playerSlot].y;
					} else if (this.tick % 10 == 0) {
						this.monsters[entityIndex].targetX = this.monsters[playerSlot].x;
						this.monsters[entityIndex].targetY = this.monsters[playerSlot].y;
						this.monsters[entityIndex].targetY += -24 + this.randomPositive() % 48;
						this.monsters[entityIndex].targetX += -24 + this.randomPositive() % 48;
					}

					// Direction is first worked out on the 8-step scale (0 up, 2 right, 4 down, 6
					// left, odd values diagonal) and then doubled for the 16-step facing. A
					// diagonal needs both axes to differ; otherwise the y test, which runs last,
					// wins over x. At (100, 100) with target (100, 150) no diagonal matches and y
					// < targetY gives 4, so facing becomes 8 (down). Exact alignment leaves facing
					// 0.
					if (this.monsters[entityIndex].x < this.monsters[entityIndex].targetX && this.monsters[entityIndex].y < this.monsters[entityIndex].targetY) {
						this.monsters[entityIndex].facing = 3;
					}

					if (this.monsters[entityIndex].x > this.monsters[entityIndex].targetX && this.monsters[entityIndex].y < this.monsters[entityIndex].targetY) {
						this.monsters[entityIndex].facing = 5;
					}

					if (this.monsters[entityIndex].x < this.monsters[entityIndex].targetX && this.monsters[entityIndex].y > this.monsters[entityIndex].targetY) {
						this.monsters[entityIndex].facing = 1;
					}

					if (this.monsters[entityIndex].x > this.monsters[entityIndex].targetX && this.monsters[entityIndex].y > this.monsters[entityIndex].targetY) {
						this.monsters[entityIndex].facing = 7;
					}

					if (this.monsters[entityIndex].facing == 0) {
						if (this.monsters[entityIndex].x < this.monsters[entityIndex].targetX) {
							this.monsters[entityIndex].facing = 2;
						}

						if (this.monsters[entityIndex].x > this.monsters[entityIndex].targetX) {
							this.monsters[entityIndex].facing = 6;
						}

						if (this.monsters[entityIndex].y < this.monsters[entityIndex].targetY) {
							this.monsters[entityIndex].facing = 4;
						}

						if (this.monsters[entityIndex].y > this.monsters[entityIndex].targetY) {
							this.monsters[entityIndex].facing = 0;
						}
					}

					this.monsters[entityIndex].facing *= 2;
					if (this.monsters[entityIndex].facing > 15) {
						this.monsters[entityIndex].facing = 15;
					}

					if (this.monsters[entityIndex].facing < 0) {
						this.monsters[entityIndex].facing = 0;
					}

					this.monsters[entityIndex].moveDir = 1;
				}

				// One frame in 20 picks a random even facing, so movement wanders between chases.
				if (this.randomPositive() % 20 == 1) {
					this.monsters[entityIndex].facing = (byte) (this.randomPositive() % 8 * 2);
					this.monsters[entityIndex].moveDir = 1;
				}

				// An allied kind 2 stops one time in five while the player stands still with no
				// hostile in view.
				if (this.monsters[entityIndex].kind == 2 && this.monsters[playerIndex].moveDir == 0 && this.hostilesOnScreen == 0 && this.randomPositive() % 5 == 1) {
					this.monsters[entityIndex].moveDir = 0;
				}

				if (this.randomPositive() % 40 == 1) {
					this.monsters[entityIndex].moveDir = 0;
				}

				// The fire chance per frame is aggression / (80 - difficulty*10): an aggression of
				// 10 gives 10/70 on difficulty 1 and 10/50 on difficulty 3. Entities only fire
				// while hostilesOnScreen > 0, a count taken during the previous frame's
				// drawEntities.
				if (this.randomPositive() % (80 - difficulty * 10) < this.monsters[entityIndex].aggression && this.monsters[entityIndex].actionTimer == 0 && this.hostilesOnScreen > 0) {
					this.monsters[entityIndex].actionTimer = 1;
				}

			}
		}
	}

	/**
	 * Claims the first free object slot and resets it: 20 health, an 8 px hitbox, damage 1, no
	 * friction, and the given kind and direction (0 to 7, clockwise from up). Only kind 15 starts
	 * with speed: direction 3 with baseSpeed 8 sets both speeds to +8. Every other kind starts at
	 * rest and reaches baseSpeed on its first physics step, since acceleration and maxSpeed both
	 * equal it and moveDir is 1. Returns 50 when the pool is full.
	 */
	final int allocProjectile(int x, int y, int direction, byte kind, byte baseSpeed) {
		int newSlot;
		for (newSlot = 0; newSlot < 50 && this.objects[newSlot].health != 0; ++newSlot) {
		}

		if (newSlot < 50) {
			this.objects[newSlot].health = 20;
			this.objects[newSlot].halfWidth = 8;
			this.objects[newSlot].halfHeight = 8;
			this.objects[newSlot].x = x;
			this.objects[newSlot].y = y;
			this.objects[newSlot].animTick = 0;
			this.objects[newSlot].speedY = 0;
			this.objects[newSlot].speedX = 0;
			if (kind == 15) {
				if (direction != 0 && direction != 7 && direction != 1) {
					if (direction == 4 || direction == 3 || direction == 5) {
						this.objects[newSlot].speedY = baseSpeed;
					}
				} else {
					this.objects[newSlot].speedY = (byte) (-baseSpeed);
				}

				if (direction != 2 && direction != 1 && direction != 3) {
					if (direction == 6 || direction == 7 || direction == 5) {
						this.objects[newSlot].speedX = (byte) (-baseSpeed);
					}
				} else {
					this.objects[newSlot].speedX = baseSpeed;
				}

				this.objects[newSlot].maxSpeed = this.objects[newSlot].acceleration = baseSpeed;
			} else {
				this.objects[newSlot].speedX = 0;
				this.objects[newSlot].speedY = 0;
				this.objects[newSlot].maxSpeed = this.objects[newSlot].acceleration = baseSpeed;
			}

			this.objects[newSlot].kind = kind;
			this.objects[newSlot].facing = (byte) direction;
			this.objects[newSlot].facingStep = 1;
			this.objects[newSlot].moveDir = 1;
			this.objects[newSlot].damage = 1;
			this.objects[newSlot].friction = 0;
			this.objects[newSlot].driftY = 0;
			this.objects[newSlot].frameCount = 0;
			this.objects[newSlot].frameStep = 1;
			this.objects[newSlot].actionTimer = 0;
			this.objects[newSlot].seed = 0;
		}

		return newSlot;
	}

	/**
	 * driftY is a y change added every frame, and lifetime is the health in frames. baseSpeed is
	 * the per-frame acceleration toward -y, since direction is 0. All values are cast to byte.
	 * Returns 50 when no slot is free.
	 */
	final int spawnParticle(int kind, int x, int y, int speedX, int speedY, int driftY, int lifetime, int baseSpeed, int maxSpeed, int frameCount, int frameStep) {
		int newSlot = this.allocProjectile(x, y, 0, (byte) kind, (byte) baseSpeed);
		if (newSlot < 50) {
			this.objects[newSlot].kind = (byte) kind;
			this.objects[newSlot].speedX = (byte) speedX;
			this.objects[newSlot].speedY = (byte) speedY;
			this.objects[newSlot].driftY = (byte) driftY;
			this.objects[newSlot].health = (byte) lifetime;
			this.objects[newSlot].acceleration = (byte) baseSpeed;
			this.objects[newSlot].maxSpeed = (byte) maxSpeed;
			this.objects[newSlot].frameCount = (byte) frameCount;
			this.objects[newSlot].frameStep = (byte) frameStep;
		}

		return newSlot;
	}

	/**
	 * Spawns 3 kind 0 and 6 kind 7 particles thrown upward, then damages every live monster
	 * strictly inside a square whose half-side is radius. With centre (100, 100) and radius 24, a
	 * monster at x 123 is hit and one at x 124 is not. damageEntityQuiet gives no score, and a
	 * kind 9 it hits explodes in turn, so neighbouring kind 9 entities chain.
	 */
	final void explodeAt(int centerX, int centerY, int radius, int damage) {
		for (int i = 0; i < 3; ++i) {
			this.spawnParticle(0, centerX + this.randomPositive() % 4 - 2, centerY + 4 + this.randomPositive() % 4, this.randomPositive() % 4 - 3, -6 - this.randomPositive() % 6, 2, 6 + this.randomPositive() % 4, 1, 16, 9, 1);
		}

		for (int i = 0; i < 6; ++i) {
			this.spawnParticle(7, centerX + this.randomPositive() % 4 - 2, centerY + 4 + this.randomPositive() % 4, this.randomPositive() % 4 - 3, -6 - this.randomPositive() % 6, 2, 10 + this.randomPositive() % 4, 1, 16, 4, 3);
		}

		for (int i = 0; i < 90; ++i) {
			if (this.monsters[i].health > 0) {
				if (this.monsters[i].x > centerX - radius && this.monsters[i].x < centerX + radius && this.monsters[i].y > centerY - radius && this.monsters[i].y < centerY + radius) {
					this.damageEntityQuiet((byte) i, damage, 1, 0);
				}
			}
		}

		this.soundPlayer.play(8);
	}

	/**
	 * Advances every live object once per frame: particle emission, lifetime, motion, then hit
	 * tests. Kinds below 90 other than 80 lose one health per frame, so health is their lifetime,
	 * while kind 80 and pickups never expire. Hit boxes use the position before this frame's move,
	 * widened by 6 px.
	 */
	final void updateProjectiles(Graphics graphics) {
		Bounds self = new Bounds();

		for (byte slot = 0; slot < 50; ++slot) {
			if (this.objects[slot].health != 0) {
				if (this.objects[slot].kind == 12) {
					for (int i = 0; i < 3; ++i) {
						this.spawnParticle(6, this.objects[slot].x - 2 + this.randomPositive() % 5, this.objects[slot].y - 2 + this.randomPositive() % 5, 0, 0, 0, 4, 0, 0, 4, 1);
					}

					for (int i = 0; i < 3; ++i) {
						this.spawnParticle(7, this.objects[slot].x - 2 + this.randomPositive() % 5, this.objects[slot].y - 2 + this.randomPositive() % 5, 0, 0, 0, 5, 0, 0, 6, 2);
					}
				} else if (this.objects[slot].kind == 12 || this.objects[slot].kind == 21) {
					this.spawnParticle(7, this.objects[slot].x + this.randomPositive() % 2, this.objects[slot].y + this.randomPositive() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
				}

				if (this.objects[slot].kind < 90 && this.objects[slot].kind != 80) {
					--this.objects[slot].health;
				}

				int startX = this.objects[slot].x;
				int startY = this.objects[slot].y;
				// Both axes count as movable, so objects pass through walls while moving; only the
				// hit tests below remove shots that strike them.
				this.updateEntityPhysics(this.objects[slot], (byte) 1, (byte) 1, slot);
				if (this.objects[slot].animTick >= this.objects[slot].frameCount * this.objects[slot].frameStep) {
					this.objects[slot].animTick = 0;
				}
				self.width = this.objects[slot].halfWidth + 6;
				self.height = this.objects[slot].halfHeight;
				self.x = startX;
				self.y = startY;
				// Pickups (kind 90 and up) only need the entity test, so that the player can
				// collect them; the result is ignored.
				if (this.objects[slot].kind >= 90) {
					this.hitTestEntities(self, slot, 0);
				}

				if (this.objects[slot].kind >= 10 && this.objects[slot].kind <= 26) {
					// A nonzero result includes wall hits, because hitTestEntities falls back to
					// the tile test. Health is set to 1 first so that the particles spawned below
					// cannot take this slot, whose position the else branch still reads; it is
					// cleared afterwards.
					if (this.hitTestEntities(self, slot, 0) != 0 || this.objects[slot].health == 0) {
						this.objects[slot].health = 1;
						if (this.objects[slot].kind == 12) {
							this.explodeAt(this.objects[slot].x, this.objects[slot].y, 16, 10);
						} else if (this.objects[slot].kind == 15) {
							this.explodeAt(this.objects[slot].x, this.objects[slot].y, 32, 10);
						} else if (this.objects[slot].kind == 16) {
							this.explodeAt(this.objects[slot].x, this.objects[slot].y, 80, 30);
						} else {
							for (int id = 0; id < 1 + this.randomPositive() % 2; ++id) {
								this.spawnParticle(7, this.objects[slot].x, this.objects[slot].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 16, 4, 3);
							}
						}

						this.objects[slot].health = 0;
					}

					// The second test passes switchTiles 1, so projectiles striking tiles 39 or 40
					// can toggle the tiles above them (see moveWithCollision). A wall hit returns 2
					// and removes the shot.
					if (this.hitTestEntities(self, slot, 1) == 2) {
						this.objects[slot].health = 0;
					}
				}
			}
		}

	}

	/**
	 * Pass 0 draws kind 0 objects before the monsters. Pass 1 draws pickups (kind 90 and up) on a
	 * base image with their bobbing icon, and every other kind over the monsters: kind 17 from row
	 * 1, kinds 13 and 21 from row 13, kinds 10 and 14 from row 10 over row 6 frame 1, kind 15 from
	 * its own row over row 8 frame 3, and the rest from their own row. Airborne objects rise by
	 * airHeight, and pickups skip the on-screen test.
	 */
	final void drawObjects(Graphics graphics, int pass) {
		if (pass == 1) {
			if (bobPhase > 8) {
				bobPhase = 0;
			}

			if (bobPhase < 4) {
				++bobOffset;
			} else if (bobPhase > 4) {
				--bobOffset;
			}

			++bobPhase;
		}

		for (byte slot = 0; slot < 50; ++slot) {
			int screenX;
			int screenY;
			if (pass == 0) {
				if (this.objects[slot].kind == 0 && pass == 0 && this.objects[slot].health > 0) {
					screenX = this.toScreenX(this.objects[slot].x);
					screenY = this.toScreenY(this.objects[slot].y);
					if (screenX > -tileSize && screenY > -tileSize && screenX < screenWidth + tileSize && screenY < screenHeight + tileSize && this.objects[slot].health > 0) {
						this.drawImage(graphics, this.animFrames[this.objects[slot].kind][this.objects[slot].animTick / this.objects[slot].frameStep], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			} else if (this.objects[slot].health > 0 && this.objects[slot].kind >= 90) {
				screenX = this.toScreenX(this.objects[slot].x);
				screenY = this.toScreenY(this.objects[slot].y);
				this.drawImage(graphics, this.animFrames[8][3], screenX, screenY + 5, Graphics.HCENTER | Graphics.VCENTER);
				this.drawImage(graphics, this.pickupIcons[this.objects[slot].kind - 80], screenX, screenY - 2 - bobOffset, Graphics.HCENTER | Graphics.VCENTER);
			} else if (this.objects[slot].health > 0 && this.objects[slot].kind != 0) {
				screenX = this.toScreenX(this.objects[slot].x);
				screenY = this.toScreenY(this.objects[slot].y);
				if (screenX > -tileSize && screenY > -tileSize && screenX < screenWidth + tileSize && screenY < screenHeight + tileSize && this.objects[slot].health > 0) {
					if (this.objects[slot].kind == 17) {
						this.drawImage(graphics, this.animFrames[1][this.objects[slot].animTick / this.objects[slot].frameStep], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						if (this.objects[slot].kind == 13 || this.objects[slot].kind == 21) {
							this.drawImage(graphics, this.animFrames[13][this.objects[slot].animTick / this.objects[slot].frameStep], screenX, screenY - this.objects[slot].airHeight, Graphics.HCENTER | Graphics.VCENTER);
						} else if (this.objects[slot].kind != 14 && this.objects[slot].kind != 10) {
							if (this.objects[slot].kind == 15) {
								this.drawImage(graphics, this.animFrames[8][3], screenX, screenY + 3, Graphics.HCENTER | Graphics.VCENTER);
								this.drawImage(graphics, this.animFrames[this.objects[slot].kind][this.objects[slot].animTick / this.objects[slot].frameStep], screenX, screenY - this.objects[slot].airHeight, Graphics.HCENTER | Graphics.VCENTER);
							} else {
								this.drawImage(graphics, this.animFrames[this.objects[slot].kind][this.objects[slot].animTick / this.objects[slot].frameStep], screenX, screenY - this.objects[slot].airHeight, Graphics.HCENTER | Graphics.VCENTER);
							}
						} else {
							this.drawImage(graphics, this.animFrames[6][1], screenX, screenY + 9, Graphics.HCENTER | Graphics.VCENTER);
							this.drawImage(graphics, this.animFrames[10][this.objects[slot].animTick / this.objects[slot].frameStep], screenX, screenY - this.objects[slot].airHeight, Graphics.HCENTER | Graphics.VCENTER);
						}

					}
				}
			}
		}

	}

	/**
	 * Draws a two-frame blink at monsters, walking indices from 89 down to 0. Claimed carriers
	 * lying exactly on the screen edge get it offset by (18, 12). Monsters off screen, in the
	 * bottom 12 px band, or claimed carriers inside the view get it clamped to the screen edge,
	 * but only while the current slot holds item 90, and never for kind 9. A y beyond the screen
	 * becomes screenHeight - 28, and kinds 0 and 1 sit 5 px higher.
	 */
	final void drawMarkers(Graphics graphics) {
		if (blinkFrame > 15) {
			blinkFrame = 0;
		}

		loopIndex = 89;
		while (loopIndex >= 0) {
			if (this.monsters[loopIndex].health > 0) {
				int spriteX = this.monsters[loopIndex].x;
				int spriteY = this.monsters[loopIndex].y;
				int indicatorX = this.toScreenX(spriteX);
				int indicatorY = this.toScreenY(spriteY);
				if (indicatorX >= 0 && indicatorY >= 0 && indicatorX <= screenWidth && indicatorY <= screenHeight - 12
						&& (indicatorX <= 0 || indicatorY <= 0 || indicatorX >= screenWidth || indicatorY >= screenHeight || this.monsters[loopIndex].kind >= 2 || this.monsters[loopIndex].claimed <= 0)) {
					if (this.monsters[loopIndex].kind < 2 && this.monsters[loopIndex].claimed > 0) {
						indicatorX += 18;
						indicatorY += 12;
						if (blinkFrame == 1) {
							this.drawImage(graphics, this.animFrames[5][0], indicatorX, indicatorY, Graphics.HCENTER | Graphics.VCENTER);
						}

						if (blinkFrame == 2) {
							this.drawImage(graphics, this.animFrames[5][1], indicatorX, indicatorY, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				} else {
					if (indicatorX < 0) {
						indicatorX = 0;
					}

					if (indicatorX > screenWidth) {
						indicatorX = screenWidth;
					}

					if (indicatorY < 0) {
						indicatorY = 0;
					}

					if (indicatorY > screenHeight) {
						indicatorY = screenHeight - 12 - 16;
					}

					if (this.monsters[loopIndex].kind < 2) {
						indicatorY -= 5;
					}

					if (this.slots[currentSlot][0] == 90 && this.monsters[loopIndex].kind != 9) {
						if (blinkFrame == 1) {
							this.drawImage(graphics, this.animFrames[5][0], indicatorX, indicatorY, Graphics.HCENTER | Graphics.VCENTER);
						}

						if (blinkFrame == 2) {
							this.drawImage(graphics, this.animFrames[5][1], indicatorX, indicatorY, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}
			loopIndex--;
		}

		++blinkFrame;
	}

	/**
	 * Sorts drawOrder so that monsters with a smaller y - airHeight are drawn first and overlap
	 * correctly, then draws each visible live monster: a base image from row 8 at its feet, then
	 * its sprite raised by airHeight. hostilesOnScreen counts the visible live monsters not on
	 * team 0.
	 */
	final void drawEntities(Graphics graphics) {
		boolean swapped = true;
		byte start = 0;
		this.hostilesOnScreen = 0;

		// bubble sort the draw order by the sprites' on-screen base line
		while (swapped) {
			swapped = false;

			for (byte j = start; j < 89; ++j) {
				if (this.monsters[this.drawOrder[j]].y - this.monsters[this.drawOrder[j]].airHeight > this.monsters[this.drawOrder[j + 1]].y - this.monsters[this.drawOrder[j + 1]].airHeight) {
					byte temp = this.drawOrder[j];
					this.drawOrder[j] = this.drawOrder[j + 1];
					this.drawOrder[j + 1] = temp;
					// The next pass starts one before the first swap. Entries before it are
					// already in order, and a moved entry shifts left only one place per pass.
					// drawOrder keeps the previous frame's order, so usually only a few passes
					// run.
					if (!swapped && j > 0) {
						start = (byte) (j - 1);
					}
					swapped = true;
				}
			}
		}

		for (byte i = 0; i < 90; ++i) {
			if (this.monsters[this.drawOrder[i]].health > 0) {
				int worldX = this.monsters[this.drawOrder[i]].x;
				int worldY = this.monsters[this.drawOrder[i]].y;
				int spriteX = this.toScreenX(worldX);
				int spriteY = this.toScreenY(worldY);
				// Drawing anchors at BOTTOM | HCENTER, so y is the sprite's base, raised by
				// airHeight when airborne.
				if (spriteX > -this.monsters[this.drawOrder[i]].halfWidth && spriteY > -this.monsters[this.drawOrder[i]].halfHeight && spriteX < screenWidth + this.monsters[this.drawOrder[i]].halfWidth && spriteY < screenHeight + this.monsters[this.drawOrder[i]].halfHeight) {
					if (this.monsters[this.drawOrder[i]].kind == 1) {
						this.drawImage(graphics, this.animFrames[8][1], spriteX, spriteY + 5, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 2) {
						this.drawImage(graphics, this.animFrames[8][2], spriteX, spriteY + 4, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 3) {
						this.drawImage(graphics, this.animFrames[8][3], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 4) {
						this.drawImage(graphics, this.animFrames[8][2], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 5) {
						this.drawImage(graphics, this.animFrames[8][2], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 6) {
						this.drawImage(graphics, this.animFrames[8][1], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 9) {
						this.drawImage(graphics, this.animFrames[8][1], spriteX, spriteY + 4, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 7 || this.monsters[this.drawOrder[i]].kind == 9) {
						this.drawImage(graphics, this.animFrames[8][1], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
					}

					if (this.monsters[this.drawOrder[i]].kind == 8) {
						this.drawImage(graphics, this.animFrames[8][3], spriteX, spriteY - 1, Graphics.BOTTOM | Graphics.HCENTER);
					}

					// Frame choice: unclaimed kind 0 uses frame 4 and claimed kind 0 uses facing /
					// 4 (0 to 3); kind 9 uses pickup icon 0; kinds 3 to 8 use animTick /
					// frameStep; kinds 1 and 2 use direction * frameCount + animTick / frameStep,
					// with unclaimed kind 1 on frame 16. For kind 2 with facing 6 and animTick 5,
					// the direction is 6 / 2 / 2 = 1, so the frame is 1 * 4 + 5 / 2 = 6.
					if (this.monsters[this.drawOrder[i]].kind != 1 && this.monsters[this.drawOrder[i]].kind != 2) {
						if (this.monsters[this.drawOrder[i]].kind == 0) {
							if (this.monsters[this.drawOrder[i]].claimed == 0) {
								this.drawImage(graphics, this.spriteFrames[this.monsters[this.drawOrder[i]].kind][4], spriteX, spriteY - this.monsters[this.drawOrder[i]].airHeight, Graphics.BOTTOM | Graphics.HCENTER);
							} else {
								this.drawImage(graphics, this.spriteFrames[this.monsters[this.drawOrder[i]].kind][this.monsters[this.drawOrder[i]].facing / (this.monsters[this.drawOrder[i]].facingStep * 2)], spriteX, spriteY - this.monsters[this.drawOrder[i]].airHeight, Graphics.BOTTOM | Graphics.HCENTER);
							}
						} else if (this.monsters[this.drawOrder[i]].kind == 9) {
							this.drawImage(graphics, this.pickupIcons[0], spriteX, spriteY - this.monsters[this.drawOrder[i]].airHeight, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							this.drawImage(graphics, this.spriteFrames[this.monsters[this.drawOrder[i]].kind][this.monsters[this.drawOrder[i]].animTick / this.monsters[this.drawOrder[i]].frameStep], spriteX, spriteY - this.monsters[this.drawOrder[i]].airHeight, Graphics.BOTTOM | Graphics.HCENTER);
						}
					} else {
						byte spriteRow = this.monsters[this.drawOrder[i]].kind;
						if (this.monsters[this.drawOrder[i]].kind == 1 && this.monsters[this.drawOrder[i]].claimed == 0) {
							this.drawImage(graphics, this.spriteFrames[spriteRow][16], spriteX, spriteY - this.monsters[this.drawOrder[i]].airHeight, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							this.drawImage(graphics, this.spriteFrames[spriteRow][this.monsters[this.drawOrder[i]].facing / this.monsters[this.drawOrder[i]].facingStep / 2 * this.monsters[this.drawOrder[i]].frameCount + this.monsters[this.drawOrder[i]].animTick / this.monsters[this.drawOrder[i]].frameStep], spriteX, spriteY - this.monsters[this.drawOrder[i]].airHeight, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}

					if (this.monsters[this.drawOrder[i]].team != 0) {
						++this.hostilesOnScreen;
					}
				}
			}
		}

	}

	/**
	 * Tests one object against every live monster. A hit means being within ±halfWidth/2 of the
	 * monster's x and within halfHeight above its y (the base point). If no monster is hit, the
	 * tiles are checked: 0 means free, 2 means hit.
	 */
	final byte hitTestEntities(Bounds bounds, byte slot, int switchTiles) {
		for (int monsterIndex = 0; monsterIndex < 90; ++monsterIndex) {
			if (this.monsters[monsterIndex].health > 0 && this.objects[slot].health > 0 && bounds.x > this.monsters[monsterIndex].x - this.monsters[monsterIndex].halfWidth / 2 && bounds.x < this.monsters[monsterIndex].x + this.monsters[monsterIndex].halfWidth / 2 && bounds.y > this.monsters[monsterIndex].y - this.monsters[monsterIndex].halfHeight && bounds.y < this.monsters[monsterIndex].y) {
				// A pickup touching the player goes into the first empty slot with its kind and
				// remaining health, and a message built from string 130 plus the item's name
				// string is shown. When all six slots are full, the pickup stays on the map.
				if (this.objects[slot].kind >= 90) {
					if (monsterIndex == playerIndex) {
						for (byte j = 0; j < 6; ++j) {
							if (this.slots[j][0] == 0) {
								this.soundPlayer.play(21);
								this.slots[j][0] = this.objects[slot].kind;
								this.slots[j][1] = (byte) this.objects[slot].health;
								this.objects[slot].health = 0;
								this.pickupMessage = Strings.get(130);
								if (messageTimer <= 10) {
									messageTimer = 50;
								}

								switch (this.objects[slot].kind) {
									case 90:
										this.pickupMessage += " " + Strings.get(131);
										break;
									case 91:
										this.pickupMessage += " " + Strings.get(132);
										break;
									case 92:
										this.pickupMessage += " " + Strings.get(133);
										break;
									case 93:
										this.pickupMessage += " " + Strings.get(134);
										break;
									case 94:
										this.pickupMessage += " " + Strings.get(135);
										break;
									case 95:
										this.pickupMessage += " " + Strings.get(136);
										break;
									case 96:
										this.pickupMessage += " " + Strings.get(137);
										break;
									case 97:
										this.pickupMessage += " " + Strings.get(138);
										break;
									case 98:
										this.pickupMessage += " " + Strings.get(139);
										break;
									default:
										break;
								}
								break;
							}
						}
					}
				} else {
					// Kind 15 hurts any monster of another team. Otherwise a shot hurts only the
					// opposite side: kinds 10 to 16 stop on team 1 monsters (a team 1 kind 0 takes
					// damage only from kinds 10 and 12) and raise the target's aggression by 1 or
					// 2; kinds 17 to 21 hit team 0; and any shot deals 100 to a team 9 monster. A
					// shot over a monster it cannot hit keeps looking, so shots pass through their
					// own side.
					if (this.objects[slot].kind == 15 && this.monsters[monsterIndex].team != this.objects[slot].team) {
						this.damageEntity((byte) monsterIndex, this.objects[slot].damage, 1, slot, 0);
						return 2;
					}

					if (this.monsters[monsterIndex].team == 1 && this.objects[slot].kind >= 10 && this.objects[slot].kind <= 16) {
						if (this.monsters[monsterIndex].kind == 0 && (this.objects[slot].kind == 12 || this.objects[slot].kind == 10)) {
							this.damageEntity((byte) monsterIndex, this.objects[slot].damage, 1, slot, 0);
						} else if (this.monsters[monsterIndex].kind != 0) {
							this.damageEntity((byte) monsterIndex, this.objects[slot].damage, 1, slot, 0);
						}

						this.monsters[monsterIndex].aggression += 1 + this.randomPositive() % 2;
						return 2;
					}

					if (this.monsters[monsterIndex].team == 0 && this.objects[slot].kind >= 17 && this.objects[slot].kind <= 21) {
						this.damageEntity((byte) monsterIndex, this.objects[slot].damage, 1, slot, 0);
						return 2;
					}

					if (this.monsters[monsterIndex].team == 9) {
						this.damageEntity((byte) monsterIndex, 100, 1, slot, 0);
						return 2;
					}
				}
			}
		}

		if (this.moveWithCollision(bounds, slot, 1, switchTiles) == -1) {
			return 0;
		}
		return 2;
	}

	/**
	 * Checks the moving monster's centre (bounds.y raised by half the height) against every other
	 * live monster. The first team 1 monster touched is returned as index + 1, with 0 for none. If
	 * the mover is a carrier (kind 0 or 1), it rams non-carriers for its damage + 10 with kill
	 * credit, and the touched monster strikes back with chance (rank + 1) / 10, so rank 4 hits
	 * half the time. Touching an allied kind 8 heals 8 health one frame in ten, capped at
	 * maxHealth.
	 */
	final byte hitTestMonsters(Bounds bounds, byte slot) {
		bounds.y -= bounds.height / 2;

		for (int i = 0; i < 90; ++i) {
			if (i != slot && this.monsters[i].health > 0 && this.monsters[i].team == 1) {
				if (bounds.x > this.monsters[i].x - this.monsters[i].halfWidth / 2 && bounds.x < this.monsters[i].x + this.monsters[i].halfWidth / 2 && bounds.y > this.monsters[i].y - this.monsters[i].halfHeight && bounds.y < this.monsters[i].y) {
					if (this.monsters[i].damage != 0) {
						if (this.monsters[slot].kind < 2 && this.monsters[i].kind > 1) {
							this.damageEntity((byte) i, this.monsters[slot].damage + 10, 0, 0, 1);
						}

						if (this.monsters[i].rank >= this.randomPositive() % 10) {
							this.damageEntity(slot, this.monsters[i].damage, 0, 0, 0);
						}
					}

					return (byte) (i + 1);
				}
			} else if (i != slot && this.monsters[i].health > 0 && this.monsters[i].team == 0 && this.monsters[i].kind == 8 && bounds.x > this.monsters[i].x - this.monsters[i].halfWidth / 2 && bounds.x < this.monsters[i].x + this.monsters[i].halfWidth / 2 && bounds.y > this.monsters[i].y - this.monsters[i].halfHeight && bounds.y < this.monsters[i].y && this.randomPositive() % 10 == 0 && this.monsters[slot].health < this.monsters[slot].maxHealth) {
				this.monsters[slot].health += 8;
				this.soundPlayer.play(17);
				if (this.monsters[slot].health > this.monsters[slot].maxHealth) {
					this.monsters[slot].health = this.monsters[slot].maxHealth;
				}
			}
		}

		return 0;
	}

	/**
	 * Reports whether tileId blocks movement. When forObject is 0 it also sets the entity's
	 * onGround from the same tile, so the last probe checked in moveWithCollision decides onGround.
	 * Projectiles pass forObject 1 so their object index never touches monsters[]. Index 90 also
	 * skips that update. Tile 0, which is also what a zero-filled map holds, counts as solid.
	 */
	final boolean isSolidTile(int tileId, int entityIndex, int forObject) {
		// Tiles 64, 67, 68 and 69 set onGround to true; every other id sets it to false.
		if (tileId != 64 && tileId != 67 && tileId != 68 && tileId != 69) {
			if (entityIndex != 90 && forObject == 0) {
				this.monsters[entityIndex].onGround = false;
			}
		} else if (entityIndex != 90 && forObject == 0) {
			this.monsters[entityIndex].onGround = true;
		}

		// Solid tiles are 26 to 61 except 31, 32, 46, 47 and 55 to 58, plus 0, 101 and 102.
		return tileId >= 26 && tileId < 62 && tileId != 31 && tileId != 32 && tileId != 46 && tileId != 47 && tileId != 55 && tileId != 56 && tileId != 57 && tileId != 58 || tileId == 0 || tileId == 101 || tileId == 102;
	}

	/**
	 * Probes up to nine points on the box: columns at x - width/2, x and x + width/2, and rows at
	 * y (the base), y - height/2 and y - height. Returns -1 when none is solid, otherwise the id
	 * of the solid tile found last in probe order, or 40 when any probe lies outside the map, so
	 * the map edge blocks. For x 100, y 200 and width and height 18, the columns are 5, 6, 6 and
	 * the rows 12, 11, 11.
	 */
	final byte moveWithCollision(Bounds bounds, byte slot, int forObject, int switchTiles) {
		int midCol = bounds.x >> tileShift;
		int baseRow = bounds.y >> tileShift;
		byte type;
		int collX = 0;
		int collY = 0;
		int leftCol = bounds.x - (bounds.width / 2 - 0) >> tileShift;
		int midRow = bounds.y - (bounds.height / 2 - 0) >> tileShift;
		int rightCol = bounds.x + (bounds.width / 2 - 0) >> tileShift;
		int topRow = bounds.y - (bounds.height - 0) >> tileShift;
		if (midCol >= 0 && baseRow >= 0 && leftCol >= 0 && topRow >= 0 && topRow <= mapHeight - 1 && rightCol <= mapWidth - 1 && baseRow <= mapHeight - 1 && midCol <= mapWidth - 1 && midRow <= mapHeight - 1 && leftCol <= mapWidth - 1) {
			if (this.isSolidTile(this.tileMap[midCol][baseRow], slot, forObject)) {
				collX = bounds.x;
				collY = bounds.y;
			}

			type = this.tileMap[midCol][midRow];
			if (this.isSolidTile(type, slot, forObject)) {
				collX = midCol << tileShift;
				collY = midRow << tileShift;
			}

			// Tiles 56 and 57 hurt kinds 0, 2 and 8 by 2 per probe hit. forObject == 0 is tested
			// first, so a projectile's object index is never used to index monsters[].
			if ((type == 56 || type == 57) && forObject == 0 && (this.monsters[slot].kind == 2 || this.monsters[slot].kind == 0 || this.monsters[slot].kind == 8)) {
				this.damageEntityQuiet(slot, 2, 1, 0);
			}

			if (this.isSolidTile(this.tileMap[leftCol][baseRow], slot, forObject)) {
				collX = leftCol << tileShift;
				collY = baseRow << tileShift;
			}

			if (this.isSolidTile(this.tileMap[rightCol][baseRow], slot, forObject)) {
				collX = rightCol << tileShift;
				collY = baseRow << tileShift;
			}

			if (this.isSolidTile(this.tileMap[rightCol][midRow], slot, forObject)) {
				collX = rightCol << tileShift;
				collY = midRow << tileShift;
			}

			if (this.isSolidTile(this.tileMap[leftCol][midRow], slot, forObject)) {
				collX = leftCol << tileShift;
				collY = midRow << tileShift;
			}

			if (this.isSolidTile(this.tileMap[midCol][topRow], slot, forObject)) {
				collX = midCol << tileShift;
				collY = topRow << tileShift;
			}

			if (this.isSolidTile(this.tileMap[leftCol][topRow], slot, forObject)) {
				collX = leftCol << tileShift;
				collY = topRow << tileShift;
			}

			if (this.isSolidTile(this.tileMap[rightCol][topRow], slot, forObject)) {
				collX = rightCol << tileShift;
				collY = topRow << tileShift;
			}

			if (collX == 0 && collY == 0) {
				return -1;
			}
			type = this.tileMap[collX >> tileShift][collY >> tileShift];
			// Only projectile calls (forObject 1, switchTiles 1) reach this part. Every 10th tick, a
			// hit on tile 40 or 39 swaps the tile pair above it between 52 and 26/27.
			if (forObject == 1 && switchTiles == 1) {
				if (type == 40) {
					if (this.tick % 10 == 0 && (this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] == 28 || this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] == 53 || this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] == 54)) {
						if (this.tileMap[(collX >> tileShift) - 1][(collY >> tileShift) - 1] == 52) {
							this.tileMap[(collX >> tileShift) - 1][(collY >> tileShift) - 1] = 26;
							this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] = 27;
						} else if (this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] == 26) {
							this.tileMap[(collX >> tileShift) - 1][(collY >> tileShift) - 1] = 52;
						}
					}
				} else if (type == 39 && this.tick % 10 == 0) {
					if (this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] == 52) {
						this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] = 26;
						this.tileMap[(collX >> tileShift) + 1][(collY >> tileShift) - 1] = 27;
					} else if (this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] == 26) {
						this.tileMap[collX >> tileShift][(collY >> tileShift) - 1] = 52;
					}
				}
			}

			return this.tileMap[collX >> tileShift][collY >> tileShift];
		}
		return 40;
	}

	/**
	 * Returns 1 when any live monster's box contains the centre of tile (tileX, tileY). The box is
	 * widened by 24 px to the left and 16 px to the right, and spans from two halfHeights above
	 * the base to one below. moveEntity uses it to leave tiles unchanged while something stands
	 * near them.
	 */
	final int isOccupied(int tileX, int tileY) {
		int probeX = tileX * tileSize + 8;
		int probeY = tileY * tileSize + 8;

		for (int i = 0; i < 90; ++i) {
			if (this.monsters[i].health > 0) {
				if (probeX > this.monsters[i].x - this.monsters[i].halfWidth - (tileSize + tileSize / 2) && probeX < this.monsters[i].x + this.monsters[i].halfWidth + tileSize && probeY > this.monsters[i].y - this.monsters[i].halfHeight * 2 && probeY < this.monsters[i].y + this.monsters[i].halfHeight) {
					return 1;
				}
			}
		}

		return 0;
	}

	/**
	 * Returns 1 when any of the six slots holds itemId; an itemId of 0 matches any empty slot.
	 */
	final int hasItem(int itemId, int slot) {
		for (byte i = 0; i < 6; ++i) {
			if (itemId == this.slots[i][0]) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Moves one monster with tile collision by trial and retry. Physics runs on both axes and the
	 * new box is probed. If it is blocked, a retry from the old state with x stopped follows; if
	 * that is free, only x was blocked, otherwise y is blocked and x is tried alone. All trial
	 * state is restored, a blocked axis's speed is zeroed, and physics runs once more for real.
	 * Trials still leave onGround, probe damage from tiles 56 and 57, and the exit switch behind.
	 * The tile underneath then drives map changes.
	 */
	final void moveEntity(byte entityIndex) {
		Bounds bounds = new Bounds();
		int oldX = this.monsters[entityIndex].x;
		int oldY = this.monsters[entityIndex].y;
		int oldAir = this.monsters[entityIndex].airHeight;
		byte oldSpeedX = this.monsters[entityIndex].speedX;
		byte oldSpeedY = this.monsters[entityIndex].speedY;
		byte oldVertical = this.monsters[entityIndex].verticalSpeed;
		int oldAnim = this.monsters[entityIndex].animTick;
		this.monsters[entityIndex].canMoveX = 1;
		this.monsters[entityIndex].canMoveY = 1;
		this.updateEntityPhysics(this.monsters[entityIndex], (byte) 1, (byte) 1, entityIndex);
		byte movedSpeedX = this.monsters[entityIndex].speedX;
		byte movedSpeedY = this.monsters[entityIndex].speedY;
		bounds.width = this.monsters[entityIndex].halfWidth;
		bounds.height = this.monsters[entityIndex].halfHeight;
		bounds.x = this.monsters[entityIndex].x;
		bounds.y = this.monsters[entityIndex].y;
		byte collisionResult;
		// An exit tile (101 or 102) reached by the player switches to screen 11 with a 1.2 s wait
		// before advanceScreen responds.
		if ((collisionResult = this.moveWithCollision(bounds, entityIndex, 0, 0)) != -1) {
			if (entityIndex == playerIndex && (collisionResult == 101 || collisionResult == 102)) {
				this.nextTickTime = System.currentTimeMillis() + 1200L;
				this.soundPlayer.play(14);
				this.setScreenState(11);
			}

			this.monsters[entityIndex].x = oldX;
			this.monsters[entityIndex].y = oldY;
			this.monsters[entityIndex].speedX = 0;
			this.monsters[entityIndex].speedY = oldSpeedY;
			this.monsters[entityIndex].animTick = oldAnim;
			this.updateEntityPhysics(this.monsters[entityIndex], (byte) 0, (byte) 1, entityIndex);
			bounds.width = this.monsters[entityIndex].halfWidth;
			bounds.height = this.monsters[entityIndex].halfHeight;
			bounds.x = this.monsters[entityIndex].x;
			bounds.y = this.monsters[entityIndex].y;
			byte yCollision;
			if ((yCollision = this.moveWithCollision(bounds, entityIndex, 0, 0)) != -1) {
				if (entityIndex == playerIndex && (yCollision == 101 || yCollision == 102)) {
					this.setScreenState(11);
				}

				this.monsters[entityIndex].canMoveY = 0;
				this.monsters[entityIndex].x = oldX;
				this.monsters[entityIndex].y = oldY;
				this.monsters[entityIndex].speedX = oldSpeedX;
				this.monsters[entityIndex].speedY = 0;
				this.monsters[entityIndex].animTick = oldAnim;
				this.updateEntityPhysics(this.monsters[entityIndex], (byte) 1, (byte) 0, entityIndex);
				bounds.width = this.monsters[entityIndex].halfWidth;
				bounds.height = this.monsters[entityIndex].halfHeight;
				bounds.x = this.monsters[entityIndex].x;
				bounds.y = this.monsters[entityIndex].y;
				byte xCollision;
				if ((xCollision = this.moveWithCollision(bounds, entityIndex, 0, 0)) != -1) {
					this.monsters[entityIndex].canMoveX = 0;
				}

				if (entityIndex == playerIndex && (xCollision == 101 || xCollision == 102)) {
					this.setScreenState(11);
				}
			} else {
				this.monsters[entityIndex].canMoveX = 0;
			}
		}

		this.monsters[entityIndex].x = oldX;
		this.monsters[entityIndex].y = oldY;
		this.monsters[entityIndex].airHeight = oldAir;
		this.monsters[entityIndex].speedX = oldSpeedX;
		this.monsters[entityIndex].speedY = oldSpeedY;
		this.monsters[entityIndex].verticalSpeed = oldVertical;
		this.monsters[entityIndex].animTick = oldAnim;
		if (this.monsters[entityIndex].canMoveX == 0) {
			this.monsters[entityIndex].speedX = 0;
			// A blocked kind 0 on the ground bounces up with verticalSpeed (2 + |speed|) >> 2,
			// taking the axis with the larger old speed; a trial speed of 9 gives 11 >> 2 = 2.
			if (this.monsters[entityIndex].airHeight == 0 && this.monsters[entityIndex].kind == 0) {
				if (Math.abs(oldSpeedX) > Math.abs(oldSpeedY)) {
					this.monsters[entityIndex].verticalSpeed = (byte) (2 + Math.abs(movedSpeedX) >> 2);
				} else {
					this.monsters[entityIndex].verticalSpeed = (byte) (2 + Math.abs(movedSpeedY) >> 2);
				}
			}
		}

		if (this.monsters[entityIndex].canMoveY == 0) {
			this.monsters[entityIndex].speedY = 0;
			if (this.monsters[entityIndex].airHeight == 0 && this.monsters[entityIndex].kind == 0) {
				if (Math.abs(oldSpeedX) > Math.abs(oldSpeedY)) {
					this.monsters[entityIndex].verticalSpeed = (byte) (2 + Math.abs(movedSpeedX) >> 2);
				} else {
					this.monsters[entityIndex].verticalSpeed = (byte) (2 + Math.abs(movedSpeedY) >> 2);
				}
			}
		}

		// A grounded kind 3 hops at random with chance 1 / (50 - 3 * level), which is 1/44 on
		// level 2, at a verticalSpeed of 2 to 4.
		if (this.monsters[entityIndex].kind == 3 && this.randomPositive() % (50 - level * 3) == 0 && this.monsters[entityIndex].airHeight == 0) {
			this.monsters[entityIndex].verticalSpeed = (byte) (2 + this.randomPositive() % 3);
		}

		this.updateEntityPhysics(this.monsters[entityIndex], this.monsters[entityIndex].canMoveX, this.monsters[entityIndex].canMoveY, entityIndex);
		// The tile under a point 4 px above the base decides the map change below. Each change
		// rewrites a small block of tiles to the right or left, depending on which tile of a pair
		// the entity stands on: 46, 20, 18, 31 and 16 extend right, and their partners extend
		// left. 18/19 and 16/17 change only when isOccupied finds the area two rows away clear,
		// while 20/21 without 48/49 above and 31/32 change for any monster.
		int tileX = this.monsters[entityIndex].x >> tileShift;
		int tileY = this.monsters[entityIndex].y - 4 >> tileShift;
		if (46 == this.tileMap[tileX][tileY]) {
			// The locked variants (46/47, and 20/21 with 48/49 above) open only for the player
			// while item 98 is in any inventory slot. hasItem ignores its second argument.
			if (1 == this.hasItem(98, playerIndex) && entityIndex == playerIndex) {
				this.tileMap[tileX][tileY] = 31;
				this.tileMap[tileX + 1][tileY] = 32;
				this.tileMap[tileX][tileY + 1] = 41;
				this.tileMap[tileX + 1][tileY + 1] = 42;
			} else if (entityIndex == playerIndex) {
				this.soundPlayer.play(19);
			}
		} else if (47 == this.tileMap[tileX][tileY]) {
			if (1 == this.hasItem(98, playerIndex) && entityIndex == playerIndex) {
				this.tileMap[tileX - 1][tileY] = 31;
				this.tileMap[tileX][tileY] = 32;
				this.tileMap[tileX - 1][tileY + 1] = 41;
				this.tileMap[tileX][tileY + 1] = 42;
			} else if (entityIndex == playerIndex) {
				this.soundPlayer.play(19);
			}
		} else if (20 == this.tileMap[tileX][tileY]) {
			if (48 == this.tileMap[tileX][tileY - 1]) {
				if (1 == this.hasItem(98, playerIndex) && entityIndex == playerIndex) {
					this.tileMap[tileX][tileY - 1] = 41;
					this.tileMap[tileX + 1][tileY - 1] = 42;
					this.tileMap[tileX][tileY - 2] = 31;
					this.tileMap[tileX + 1][tileY - 2] = 32;
				} else if (entityIndex == playerIndex) {
					this.soundPlayer.play(19);
				}
			} else {
				this.soundPlayer.play(1);
				this.tileMap[tileX][tileY + 1] = 16;
				this.tileMap[tileX + 1][tileY + 1] = 17;
				this.tileMap[tileX][tileY] = 6;
				this.tileMap[tileX + 1][tileY] = 7;
				this.tileMap[tileX][tileY - 1] = 23;
				this.tileMap[tileX + 1][tileY - 1] = 24;
				this.tileMap[tileX][tileY - 2] = 9;
				this.tileMap[tileX + 1][tileY - 2] = 8;
				this.tileMap[tileX][tileY - 3] = 18;
				this.tileMap[tileX + 1][tileY - 3] = 19;
			}
		} else if (21 == this.tileMap[tileX][tileY]) {
			if (49 == this.tileMap[tileX][tileY - 1]) {
				if (1 == this.hasItem(98, playerIndex) && entityIndex == playerIndex) {
					this.tileMap[tileX - 1][tileY - 1] = 41;
					this.tileMap[tileX][tileY - 1] = 42;
					this.tileMap[tileX - 1][tileY - 2] = 31;
					this.tileMap[tileX][tileY - 2] = 32;
				} else if (entityIndex == playerIndex) {
					this.soundPlayer.play(19);
				}
			} else {
				this.soundPlayer.play(1);
				this.tileMap[tileX - 1][tileY + 1] = 16;
				this.tileMap[tileX][tileY + 1] = 17;
				this.tileMap[tileX - 1][tileY] = 6;
				this.tileMap[tileX][tileY] = 7;
				this.tileMap[tileX - 1][tileY - 1] = 23;
				this.tileMap[tileX][tileY - 1] = 24;
				this.tileMap[tileX - 1][tileY - 2] = 9;
				this.tileMap[tileX][tileY - 2] = 8;
				this.tileMap[tileX - 1][tileY - 3] = 18;
				this.tileMap[tileX][tileY - 3] = 19;
			}
		} else if (18 == this.tileMap[tileX][tileY] && 0 == this.isOccupied(tileX + 1, tileY + 2)) {
			this.soundPlayer.play(0);
			this.tileMap[tileX][tileY] = 9;
			this.tileMap[tileX + 1][tileY] = 8;
			this.tileMap[tileX][tileY + 1] = 9;
			this.tileMap[tileX + 1][tileY + 1] = 8;
			this.tileMap[tileX][tileY + 2] = 60;
			this.tileMap[tileX + 1][tileY + 2] = 61;
			this.tileMap[tileX][tileY + 3] = 20;
			this.tileMap[tileX + 1][tileY + 3] = 21;
			this.tileMap[tileX][tileY + 4] = 1;
			this.tileMap[tileX + 1][tileY + 4] = 2;
		} else if (19 == this.tileMap[tileX][tileY] && 0 == this.isOccupied(tileX, tileY + 2)) {
			this.soundPlayer.play(0);
			this.tileMap[tileX - 1][tileY] = 9;
			this.tileMap[tileX][tileY] = 8;
			this.tileMap[tileX - 1][tileY + 1] = 9;
			this.tileMap[tileX][tileY + 1] = 8;
			this.tileMap[tileX - 1][tileY + 2] = 60;
			this.tileMap[tileX][tileY + 2] = 61;
			this.tileMap[tileX - 1][tileY + 3] = 20;
			this.tileMap[tileX][tileY + 3] = 21;
			this.tileMap[tileX - 1][tileY + 4] = 1;
			this.tileMap[tileX][tileY + 4] = 2;
		} else if (31 == this.tileMap[tileX][tileY]) {
			this.soundPlayer.play(1);
			this.tileMap[tileX][tileY - 1] = 18;
			this.tileMap[tileX + 1][tileY - 1] = 19;
			this.tileMap[tileX][tileY] = 9;
			this.tileMap[tileX + 1][tileY] = 8;
			this.tileMap[tileX][tileY + 1] = 23;
			this.tileMap[tileX + 1][tileY + 1] = 24;
			this.tileMap[tileX][tileY + 2] = 6;
			this.tileMap[tileX + 1][tileY + 2] = 7;
			this.tileMap[tileX][tileY + 3] = 16;
			this.tileMap[tileX + 1][tileY + 3] = 17;
		} else if (32 == this.tileMap[tileX][tileY]) {
			this.soundPlayer.play(1);
			this.tileMap[tileX - 1][tileY - 1] = 18;
			this.tileMap[tileX][tileY - 1] = 19;
			this.tileMap[tileX - 1][tileY] = 9;
			this.tileMap[tileX][tileY] = 8;
			this.tileMap[tileX - 1][tileY + 1] = 23;
			this.tileMap[tileX][tileY + 1] = 24;
			this.tileMap[tileX - 1][tileY + 2] = 6;
			this.tileMap[tileX][tileY + 2] = 7;
			this.tileMap[tileX - 1][tileY + 3] = 16;
			this.tileMap[tileX][tileY + 3] = 17;
		} else if (16 == this.tileMap[tileX][tileY] && 0 == this.isOccupied(tileX + 1, tileY - 2)) {
			this.soundPlayer.play(0);
			this.tileMap[tileX][tileY] = 1;
			this.tileMap[tileX + 1][tileY] = 2;
			this.tileMap[tileX][tileY - 1] = 20;
			this.tileMap[tileX + 1][tileY - 1] = 21;
			this.tileMap[tileX][tileY - 2] = 60;
			this.tileMap[tileX + 1][tileY - 2] = 61;
			this.tileMap[tileX][tileY - 3] = 9;
			this.tileMap[tileX + 1][tileY - 3] = 8;
			this.tileMap[tileX][tileY - 4] = 9;
			this.tileMap[tileX + 1][tileY - 4] = 8;
		} else if (17 == this.tileMap[tileX][tileY] && 0 == this.isOccupied(tileX, tileY - 2)) {
			this.soundPlayer.play(0);
			this.tileMap[tileX - 1][tileY] = 1;
			this.tileMap[tileX][tileY] = 2;
			this.tileMap[tileX - 1][tileY - 1] = 20;
			this.tileMap[tileX][tileY - 1] = 21;
			this.tileMap[tileX - 1][tileY - 2] = 60;
			this.tileMap[tileX][tileY - 2] = 61;
			this.tileMap[tileX - 1][tileY - 3] = 9;
			this.tileMap[tileX][tileY - 3] = 8;
			this.tileMap[tileX - 1][tileY - 4] = 9;
			this.tileMap[tileX][tileY - 4] = 8;
		}

		// bounds still hold the last trial position, not the final one, when contact is tested.
		if (entityIndex == playerIndex && this.monsters[entityIndex].team == 0) {
			this.hitTestMonsters(bounds, entityIndex);
		}
	}

	/**
	 * Runs one game step. Player input comes first, so this frame's keys already count, then every
	 * live monster within half a screen plus 32 px of the player gets its cooldown, shot, shot
	 * countdown, movement and, if it is not the player, behaviour. Monsters further away stay
	 * frozen. Damaged monsters emit kind 6 and 7 particles: kinds 0 and 8 below half their maximum
	 * health, kinds 0 and 1 below a quarter.
	 */
	final void updateEntities(Graphics graphics) {
		this.processInput(graphics);

		for (byte slot = 0; slot < 90; ++slot) {
			if (this.monsters[slot].x > this.monsters[playerIndex].x - screenCenterX - tileSize * 2 && this.monsters[slot].x < this.monsters[playerIndex].x + screenCenterX + tileSize * 2 && this.monsters[slot].y > this.monsters[playerIndex].y - screenCenterY - tileSize * 2 && this.monsters[slot].y < this.monsters[playerIndex].y + screenCenterY + tileSize * 2 && this.monsters[slot].health > 0) {
				if (this.monsters[slot].cooldown > 0) {
					--this.monsters[slot].cooldown;
				}

				if (this.monsters[slot].actionTimer == 1) {
					this.entityAttack(slot);
				}

				// The countdown clears actionTimer at 2 rather than reaching 1, which would fire
				// again; 0 lets processInput or monsterBehavior request the next shot.
				if (this.monsters[slot].actionTimer > 1) {
					if (this.monsters[slot].actionTimer == 2) {
						this.monsters[slot].actionTimer = 0;
					} else {
						--this.monsters[slot].actionTimer;
					}
				}

				this.moveEntity(slot);
				if (slot != playerIndex) {
					this.monsterBehavior(slot);
				}

				if (this.monsters[slot].kind != 2 && (this.monsters[slot].kind < 3 || this.monsters[slot].kind == 8)) {
					if (this.monsters[slot].kind == 0) {
						if (this.monsters[slot].health < this.monsters[slot].maxHealth / 2) {
							this.spawnParticle(6, this.monsters[slot].x - 2 + this.randomPositive() % 4, this.monsters[slot].y - this.randomPositive() % 4 - 13, 0, -1, -1, 7, 1, 2, 7, 1);
						}

						if (this.monsters[slot].health < this.monsters[slot].maxHealth / 4) {
							this.spawnParticle(7, this.monsters[slot].x - 2 + this.randomPositive() % 4, this.monsters[slot].y + this.randomPositive() % 4 - 13, 0, -1, -1, 4, 1, 1, 4, 1);
						}
					} else if (this.monsters[slot].kind == 8) {
						if (this.monsters[slot].health < this.monsters[slot].maxHealth / 2) {
							this.spawnParticle(6, this.monsters[slot].x - 2 + this.randomPositive() % 4, this.monsters[slot].y - this.randomPositive() % 4 - 6, 0, -1, -1, 6, 1, 2, 7, 1);
						}
					} else if (this.monsters[slot].health < this.monsters[slot].maxHealth / 4) {
						int smokeX = this.monsters[slot].x - 4 + this.randomPositive() % 9;
						int smokeY = this.monsters[slot].y - 6 + this.randomPositive() % 12;
						this.spawnParticle(6, smokeX, smokeY - 2 - this.randomPositive() % 2, 0, -1, -1, 12, 1, 2, 6, 2);
						this.spawnParticle(7, smokeX - 1 + this.randomPositive() % 3, smokeY, 0, -1, -1, 4, 1, 1, 4, 1);
					}
				}
			}
		}

	}

	/**
	 * Subtracts amount; at 0 or below the monster dies with score, particles and a death sound,
	 * and hit feedback follows in every case. A carrier (kind 0 or 1) killed by a player's shot,
	 * found through the shot's rank, gives 2 kills and 50 points. A ram (bonus 1) gives a kill and
	 * kind * 10 points. Otherwise a kill by a shot on the player's team gives kind * 10, so a kind
	 * 5 is worth 50. Kind 9 never scores. sourceId indexes objects, and rams pass 0.
	 */
	final void damageEntity(byte entityIndex, int amount, int touchDamage, int sourceId, int bonus) {
		this.monsters[entityIndex].health -= amount;
		if (this.monsters[entityIndex].health <= 0) {
			if (this.monsters[entityIndex].kind < 2) {
				if (this.objects[sourceId].rank == playerIndex) {
					kills += 2;
					score += 50;
				}
			} else if (bonus == 1) {
				++kills;
				if (this.monsters[entityIndex].kind != 9) {
					score += this.monsters[entityIndex].kind * 10;
				}
			} else if (this.objects[sourceId].team == this.monsters[playerIndex].team && this.monsters[entityIndex].kind != 9) {
				score += this.monsters[entityIndex].kind * 10;
			}

			// The player's own death also adds 2 to kills.
			if (entityIndex == playerIndex) {
				kills += 2;
			}

			if (this.monsters[entityIndex].kind != 9 && this.monsters[entityIndex].team == 1) {
				if (this.objects[sourceId].kind == 13) {
					for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
						this.spawnParticle(6, this.monsters[entityIndex].x, this.monsters[entityIndex].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 14, 3, 3);
					}
				} else {
					for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
						this.spawnParticle(4, this.monsters[entityIndex].x, this.monsters[entityIndex].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 14, 3, 3);
					}
				}
			}

			this.monsters[entityIndex].health = 0;
			this.soundPlayer.stop();
			if (this.monsters[entityIndex].kind != 9) {
				if (entityIndex == playerIndex) {
					this.soundPlayer.play(20);
				} else {
					this.soundPlayer.play(10);
				}
			}

			this.monsters[entityIndex].health = 0;
		}

		if (this.monsters[entityIndex].kind == 9) {
			this.explodeAt(this.monsters[entityIndex].x, this.monsters[entityIndex].y, 48, 15);
		} else if (this.monsters[entityIndex].team == 1) {
			if (this.objects[sourceId].kind == 13) {
				for (loopIndex = 0; loopIndex < 1; ++loopIndex) {
					this.spawnParticle(6, this.monsters[entityIndex].x, this.monsters[entityIndex].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 14, 3, 3);
				}
			} else {
				for (loopIndex = 0; loopIndex < 1; ++loopIndex) {
					this.spawnParticle(4, this.monsters[entityIndex].x, this.monsters[entityIndex].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 14, 3, 3);
				}
			}

			this.soundPlayer.play(7);
		} else {
			this.soundPlayer.play(16);
		}

		// A player whose carrier drops below 20 health is put out through boardOrLeave with the
		// health stored on boarding. A kind 2 player at 0 health moves to screen 2 after a 1.2 s
		// wait.
		if (entityIndex == playerIndex && this.monsters[entityIndex].health < 20 && this.monsters[entityIndex].kind != 2) {
			this.boardOrLeave(playerIndex);
		}

		if (entityIndex == playerIndex && this.monsters[entityIndex].health <= 0 && this.monsters[entityIndex].kind == 2) {
			this.setScreenState(2);
			this.nextTickTime = System.currentTimeMillis() + 1200L;
		}

	}

	/**
	 * Applies the same damage and boarding rules as damageEntity, but with no score, no kills and
	 * no death sound; explosions and hazard tiles use it.
	 */
	final void damageEntityQuiet(byte entityIndex, int amount, int touchDamage, int sourceId) {
		this.monsters[entityIndex].health -= amount;
		if (this.monsters[entityIndex].health <= 0) {
			if (this.monsters[entityIndex].kind != 9 && this.monsters[entityIndex].team == 1) {
				for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
					this.spawnParticle(4, this.monsters[entityIndex].x, this.monsters[entityIndex].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 14, 3, 3);
				}
			}

			this.monsters[entityIndex].health = 0;
		}

		if (this.monsters[entityIndex].kind == 9) {
			this.explodeAt(this.monsters[entityIndex].x, this.monsters[entityIndex].y, 48, 15);
		} else if (this.monsters[entityIndex].team == 1) {
			for (loopIndex = 0; loopIndex < 1; ++loopIndex) {
				this.spawnParticle(4, this.monsters[entityIndex].x, this.monsters[entityIndex].y, this.randomPositive() % 8 - 4, -4 - this.randomPositive() % 4, 2, 6 + this.randomPositive() % 6, 1, 14, 3, 3);
			}

			this.soundPlayer.play(7);
		}

		if (entityIndex == playerIndex && this.monsters[entityIndex].health < 20 && this.monsters[entityIndex].kind != 2) {
			this.boardOrLeave(playerIndex);
		}

		if (entityIndex == playerIndex && this.monsters[entityIndex].health <= 0 && this.monsters[entityIndex].kind == 2) {
			this.setScreenState(2);
			this.nextTickTime = System.currentTimeMillis() + 1200L;
		}

	}

	/**
	 * Draws the score with a 1 px black shadow, yellow on frames where it changed; the HUD strip
	 * of a left piece, repeated middle pieces and a right piece; a health bar coloured by the
	 * thresholds 75, 50 and 25; and item icons starting at currentSlot and wrapping modulo 6.
	 * slotCount is the number of middle pieces plus one: on a 176 px screen the middles sit at 32,
	 * 60, 88, 116 and 144, so six icons show.
	 */
	final void drawHud(Graphics graphics) {
		graphics.setColor(0);
		graphics.drawString("" + score, screenCenterX - 5 + 1, 3, Graphics.TOP | Graphics.LEFT);
		if (lastScore != score) {
			graphics.setColor(0xFFFF00);
		} else {
			graphics.setColor(0xFFFFFF);
		}
		graphics.drawString("" + score, screenCenterX - 5, 2, Graphics.TOP | Graphics.LEFT);
		lastScore = score;
		int hudX = 32;
		int slotCount = 1;
		this.drawImage(graphics, this.hudLeft, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		while (hudX < screenWidth - 20) {
			this.drawImage(graphics, this.hudMiddle, hudX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			hudX += this.hudRowStep;
			slotCount++;
		}
		this.drawImage(graphics, this.hudRight, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		int barDark = 0x018A01;
		int barMid = 0x00FF00;
		int barLight = 0x01C701;
		if (this.monsters[playerIndex].health < 75) {
			barDark = 0xBD9701;
			barMid = 0xFFCC00;
			barLight = 0xE3B602;
		}
		if (this.monsters[playerIndex].health < 50) {
			barDark = 0xBA4C02;
			barMid = 0xFF6600;
			barLight = 0xE25B01;
		}
		if (this.monsters[playerIndex].health < 25) {
			barDark = 0x670101;
			barMid = 0xFE0000;
			barLight = 0xAA0000;
		}
		GameHost.drawBar(16, screenHeight - 31, screenWidth - 11 - 16, 4, this.monsters[playerIndex].health, 105, barDark, barMid, barLight);
		int position = 1;
		loopIndex = currentSlot;
		while (loopIndex < currentSlot + slotCount) {
			int slot = loopIndex;
			if (loopIndex > 5) {
				slot = loopIndex % 6;
			}
			if (loopIndex < 0) {
				slot = 5 + loopIndex + 1;
			}
			if (this.slots[slot][0] != 0) {
				if (position == 1) {
					this.drawImage(graphics, this.pickupIcons[this.slots[slot][0] - 80], 18, screenHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					// The icons line up with the HUD pieces. Position 2 lands at x = 46.
					this.drawImage(graphics, this.pickupIcons[this.slots[slot][0] - 80], -10 + position * this.hudRowStep, screenHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			position++;
			loopIndex++;
		}
	}

	/**
	 * Only switches to menu mode; updateMode returns to play mode once screen equals playScreen.
	 */
	final void setScreenState(int screen) {
		this.mode = wwMain.menuMode;
		this.screen = screen;
	}

	/**
	 * menuTick cycles 0 to 40 while in menus, and prompts are drawn only above 20, so they blink.
	 * If the canvas is hidden during play, the game drops to the pause screen (1).
	 */
	public final void updateMode() {
		if (this.mode != wwMain.playMode) {
			menuTick++;
			if (menuTick > 40) {
				menuTick = 0;
			}
			if (this.screen == wwMain.playScreen) {
				this.mode = wwMain.playMode;
				return;
			}
		} else if (!GameHost.canvas.isShown()) {
			this.mode = wwMain.menuMode;
			this.screen = 1;
		}
	}

	/**
	 * Advances tick on every paint, then draws either the game or the current menu screen.
	 */
	public final void paint(Graphics graphics) {
		this.tick++;
		if (this.mode == wwMain.playMode) {
			this.paintGame(graphics);
			return;
		}
		this.paintMenu(graphics);
	}

	/**
	 * Order matters here: state updates before drawing; pass 0 tiles and objects below the
	 * monsters; pickups and projectiles over them; overlay tiles on top; markers and HUD last.
	 * drawEntities refreshes hostilesOnScreen for the next frame's behaviour.
	 */
	public final void paintGame(Graphics graphics) {
		this.gameTime += 8;
		this.updateEntities(graphics);
		this.updateProjectiles(graphics);
		this.followCamera(0);
		this.drawTiles(graphics, 0);
		this.drawObjects(graphics, 0);
		this.drawEntities(graphics);
		this.drawObjects(graphics, 1);
		this.drawTiles(graphics, 1);
		this.drawMarkers(graphics);
		if (hudOn == 1) {
			this.drawHud(graphics);
		}
		// The pickup message shows below the score while messageTimer counts down.
		if (this.messageTimer > 0) {
			this.messageTimer--;
			GameHost.drawCentered(this.pickupMessage, 2 + GameHost.lineHeight, this.textColor, this.textColorDim);
		}
	}

	/**
	 * Clears the screen and draws the starfield and background image on most screens, the title
	 * heading except on screens 5, 12 and 13, and the body of the current screen. A blinking
	 * prompt follows: string 94 on screens 4 and 1, string 93 elsewhere, in green on screen 5.
	 * Screen 5 repaints the whole screen green before drawing its stars.
	 */
	public final void paintMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
		if (this.screen != 12 && this.screen != 13 && this.screen != 5 && this.screen != wwMain.playScreen) {
			this.drawStarfield(graphics, 0);
		}
		if (this.screen != 12 && this.screen != 13 && this.screen != 5 && this.screen != wwMain.playScreen && this.legalImage != null) {
			graphics.drawImage(this.legalImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (this.screen == 5) {
			this.fadeFlag = 1;
		}
		if (this.screen != 5) {
			this.currentTitle = this.titleHeading;
			this.fadeFlag = 0;
		}
		if (this.screen != 12 && this.screen != 13 && this.fadeFlag != 1) {
			graphics.drawImage(this.currentTitle, screenWidth / 2, -6, Graphics.TOP | Graphics.HCENTER);
		}
		if (this.fadeFlag == 1) {
			graphics.setColor(0x003300);
			graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
			this.drawStarfield(graphics, 1);
		} else if (this.screen == 0) {
			graphics.setColor(0xEEEEEE);
		}
		switch (this.screen) {
			case 1:
				this.drawPauseMenu(graphics);
				break;
			case 2:
				this.drawGameOver(graphics);
				break;
			case 4:
				this.drawTitleMenu(graphics);
				break;
			case 5:
				this.drawBriefing(graphics);
				break;
			case 8:
				this.drawControls(graphics);
				break;
			case 9:
				this.drawHighScores(graphics);
				break;
			case 11:
				this.drawStats(graphics);
				break;
			case 12:
				this.drawMainMenu(graphics);
				break;
			case 13:
				this.drawSplash(graphics);
				break;
			case 15:
				this.drawOptions(graphics);
				break;
			default:
				break;
		}
		if (this.screen != 4 && this.screen != 1) {
			if (menuTick > 20) {
				this.drawText = Strings.get(93);
				if (this.screen == 5) {
					GameHost.drawStringAnchored(this.drawText, screenCenterX, screenHeight - GameHost.lineHeight * 1, 0x00FF00, this.textColorDim, Graphics.TOP | Graphics.HCENTER);
				} else {
					GameHost.drawStringAnchored(this.drawText, screenCenterX, screenHeight - GameHost.lineHeight * 1, this.textColor, this.textColorDim, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else if (menuTick > 20) {
			this.drawText = Strings.get(94);
			GameHost.drawStringAnchored(this.drawText, screenCenterX, screenHeight - GameHost.lineHeight * 1, this.textColor, this.textColorDim, Graphics.TOP | Graphics.HCENTER);
		}
		// String 95 is drawn on each frame of the countdown. Once the counter passes 10,
		// legalImage is released to free memory, the resources load in the order the pak requires,
		// and the game moves to the title menu (screen 4).
		if (this.transitionTimer > 1) {
			this.transitionTimer++;
			this.drawText = Strings.get(95);
			GameHost.drawStringAnchored(this.drawText, screenCenterX, screenCenterY - GameHost.lineHeight * 2, this.textColor, this.textColorDim, Graphics.TOP | Graphics.HCENTER);
			if (this.transitionTimer > 10) {
				try {
					this.legalImage = null;
					System.gc();
				} catch (Exception ex) {}
				this.openPakIndex();
				this.allocateImages();
				this.loadSprites();
				this.loadAllImages();
				System.out.println("Before init Arrays");
				this.initEntityArrays();
				this.soundPlayer.play(21);
				this.screen = 4;
				this.transitionTimer = 0;
			}
		}
	}

	/**
	 * A stopped star restarts at y 2 with x from 1 to width - 2, on a 1-in-20 chance per frame. A
	 * running star's speed is x * 40 % 9: x 50 gives 2000 % 9 = 2, so it moves 3 px a frame in
	 * 0x888888, or in greens based on 0x006600 on pass 1. Stars with a speed above 5 are drawn 2x2
	 * px.
	 */
	public final void drawStarfield(Graphics graphics, int pass) {
		int speed = 1;
		for (int i = 0; i < 40; i++) {
			if (this.starfield[i][1] <= screenHeight && this.starfield[i][1] != 0) {
				if (this.starfield[i][0] >= 1) {
					speed = this.starfield[i][0] * 40 % 9;
					this.starfield[i][1] += 1 + speed;
					if (pass == 0) {
						graphics.setColor(0x666666 + speed * 0x111111);
					} else {
						graphics.setColor(0x006600 + speed * 0x001100);
					}
				}
			} else if (this.randomPositive() % 20 == 1) {
				this.starfield[i][0] = 1 + this.randomPositive() % (screenWidth - 2);
				this.starfield[i][1] = 2;
			}
			if (this.starfield[i][0] >= 1) {
				if (speed > 5) {
					graphics.fillRect(this.starfield[i][0], this.starfield[i][1], 2, 2);
				} else {
					graphics.fillRect(this.starfield[i][0], this.starfield[i][1], 1, 1);
				}
			}
		}
	}

	/**
	 * Returns true while any confirm key is down; only selectPressed is cleared here. The other
	 * keys stay set, and the 300 ms wait on nextTickTime is what stops a repeat. Without a confirm
	 * key, up and down move the selection through 1..itemCount with wraparound.
	 */
	public final boolean handleMenuInput(int itemCount) {
		if (!attackPressed && !specialPressed && !selectPressed && !actionPressed) {
			if (upPressed) {
				this.menuSelection--;
				if (this.menuSelection < 1) {
					this.menuSelection = itemCount;
				}
			} else if (downPressed) {
				this.menuSelection++;
				if (this.menuSelection > itemCount) {
					this.menuSelection = 1;
				}
			}
			return false;
		}
		selectPressed = false;
		return true;
	}

	/**
	 * Clears item 98 from every slot, so it never survives a save or a level change.
	 */
	public final void removeKeyItems() {
		for (byte i = 0; i < 6; i++) {
			if (this.slots[i][0] == 98) {
				this.slots[i][0] = 0;
				this.slots[i][1] = 0;
			}
		}
	}

	public final void saveGame(int flag) {
		this.removeKeyItems();
		this.saveData.saveProgress(flag);
	}

	public final void saveOptions() {
		this.saveData.save();
	}

	/**
	 * Keeps one best score per difficulty 1 to 3, then writes and reads back through saveData.
	 */
	public final void updateHighScores() {
		if (score > this.bestScoreMode1 && difficulty == 1) {
			this.bestScoreMode1 = score;
		}
		if (score > this.bestScoreMode2 && difficulty == 2) {
			this.bestScoreMode2 = score;
		}
		if (score > this.bestScoreMode3 && difficulty == 3) {
			this.bestScoreMode3 = score;
		}
		this.saveData.save();
		this.saveData.load();
	}

	public final void loadProgress() {
		this.saveData.loadProgress();
	}

	public final void loadOptions() {
		this.saveData.load();
	}

	/**
	 * Handles the current screen at most once per 300 ms: nextTickTime gates entry and is pushed
	 * ahead after each handled call. Screens without menus (0, 2, 5, 8, 9, 11, 12 and 13) move on
	 * whenever a call passes the gate.
	 */
	public final void advanceScreen() {
		if (this.nextTickTime < System.currentTimeMillis()) {
			switch (this.screen) {
				case 0:
					this.transitionTimer = 2;
					this.stateTimer -= 5;
					break;
				case 1:
					// Pause menu items: resume, three toggles, and quit to the title menu.
					if (this.handleMenuInput(5)) {
						switch (this.menuSelection) {
							case 1:
								this.saveOptions();
								this.screen = wwMain.playScreen;
								this.mode = wwMain.playMode;
								this.stateTimer -= 2;
								break;
							case 2:
								if (hudOn == 0) {
									hudOn = 1;
									break;
								}
								hudOn = 0;
								break;
							case 3:
								if (effectsOn == 0) {
									effectsOn = 1;
									break;
								}
								effectsOn = 0;
								break;
							case 4:
								if (soundOn == 0) {
									soundOn = 1;
									break;
								}
								soundOn = 0;
								break;
							case 5:
								this.saveOptions();
								this.screen = 4;
								this.stateTimer -= 5;
								this.menuSelection = 1;
								break;
							default:
								break;
						}
					}
					break;
				case 2:
					this.updateHighScores();
					// After the last level (level above 6), progress is saved with flag 1 and
					// reloaded.
					if (level > 6) {
						this.saveGame(1);
						this.loadProgress();
					}
					this.stateTimer -= 2;
					this.screen = 4;
					break;
				case 4:
					// Title menu items: new game, continue from savedLevel, controls, options,
					// high scores and exit.
					if (this.handleMenuInput(6)) {
						switch (this.menuSelection) {
							case 1:
								this.loadedFromSave = 0;
								score = 0;
								level = 0;
								this.stateTimer -= 5;
								this.gameTime = 0;
								this.screen = 5;
								this.soundPlayer.play(21);
								break;
							case 2:
								this.loadedFromSave = 1;
								level = savedLevel;
								this.resetCounters();
								this.stateTimer -= 5;
								this.gameTime = 0;
								this.screen = 5;
								this.soundPlayer.play(21);
								break;
							case 3:
								this.screen = 8;
								this.stateTimer -= 5;
								break;
							case 4:
								this.screen = 15;
								this.menuSelection = 1;
								this.stateTimer -= 5;
								break;
							case 5:
								this.screen = 9;
								this.stateTimer -= 5;
								break;
							case 6:
								this.host.midlet.destroyApp(false);
								break;
							default:
								break;
						}
					}
					break;
				// Briefing: past level 7 it goes to screen 2; otherwise the level starts.
				case 5:
					this.stateTimer -= 5;
					this.updateHighScores();
					if (level > 7) {
						this.updateHighScores();
						System.out.println("UpdatedScore");
						this.screen = 2;
						this.nextTickTime = System.currentTimeMillis() + 300L;
						return;
					}
					// startLevel must run before the inventory is reset or reloaded. A new game on
					// level 0 starts with an empty inventory. loadProgress reloads the saved
					// inventory.
					this.startLevel();
					if (this.loadedFromSave == 1) {
						this.loadProgress();
					} else if (level == 0) {
						for (byte i = 0; i < 6; i++) {
							this.slots[i][0] = 0;
							this.slots[i][1] = 0;
						}
					}
					this.loadedFromSave = 0;
					this.screen = wwMain.playScreen;
					this.mode = wwMain.playMode;
					break;
				case 8:
					this.stateTimer -= 5;
					this.screen = 4;
					break;
				case 9:
					this.stateTimer -= 5;
					this.screen = 4;
					break;
				// Level complete: item 98 is removed, and the level advances and is saved. Past
				// level 6 the run ends on screen 2; otherwise the next briefing shows.
				case 11:
					this.stateTimer -= 4;
					this.removeKeyItems();
					level++;
					this.saveGame(0);
					savedLevel = level;
					if (level > 6) {
						System.out.println("UpdatedScore");
						this.screen = 2;
						this.nextTickTime = System.currentTimeMillis() + 300L;
						return;
					}
					if (level <= 6) {
						this.screen = 5;
						this.soundPlayer.play(21);
						break;
					}
					this.screen = 2;
					break;
				// Loads the title images, then screen 0 starts the loading countdown.
				case 12:
					try {
						this.legalImage = Image.createImage("/titlechar2.png");
						this.titleHeading = Image.createImage("/titleheading.png");
					} catch (Exception ex) {}
					this.currentTitle = this.titleHeading;
					this.screen = 0;
					this.stateTimer -= 120;
					this.soundPlayer.play(21);
					break;
				case 13:
					this.screen = 12;
					break;
				case 15:
					if (this.handleMenuInput(5)) {
						switch (this.menuSelection) {
							case 1:
								// Changing difficulty cycles through 1, 2 and 3 and resets
								// progress to level 0 with a save.
								difficulty++;
								if (difficulty > 3) {
									difficulty = 1;
								}
								level = 0;
								this.saveGame(0);
								break;
							case 2:
								if (hudOn == 0) {
									hudOn = 1;
									break;
								}
								hudOn = 0;
								break;
							case 3:
								if (effectsOn == 0) {
									effectsOn = 1;
									break;
								}
								effectsOn = 0;
								break;
							case 4:
								if (soundOn == 0) {
									soundOn = 1;
									break;
								}
								soundOn = 0;
								break;
							case 5:
								this.saveOptions();
								this.loadProgress();
								this.screen = 4;
								this.menuSelection = 1;
								this.stateTimer -= 5;
								break;
							default:
								break;
						}
					}
					break;
				default:
					break;
			}
			this.nextTickTime = System.currentTimeMillis() + 300L;
		}
	}

	/**
	 * Five rows of paired strings, one at x 7 and one right-aligned at width - 5, under a centred
	 * heading.
	 */
	final void drawControls(Graphics graphics) {
		int rightX = screenWidth - 5;
		this.drawText = Strings.get(1);
		GameHost.drawStringAnchored(this.drawText, screenCenterX, screenCenterY - GameHost.lineHeight * 2, this.highlightColor, this.textColorDim, Graphics.TOP | Graphics.HCENTER);
		this.drawText = Strings.get(2);
		GameHost.drawString(this.drawText, 7, screenCenterY - GameHost.lineHeight * 1, this.textColor, this.textColorDim);
		this.drawText = Strings.get(3);
		GameHost.drawStringAnchored(this.drawText, rightX, screenCenterY - GameHost.lineHeight * 1, this.textColor, this.textColorDim, Graphics.TOP | Graphics.RIGHT);
		this.drawText = Strings.get(12);
		GameHost.drawString(this.drawText, 7, screenCenterY, this.textColor, this.textColorDim);
		this.drawText = Strings.get(13);
		GameHost.drawStringAnchored(this.drawText, rightX, screenCenterY, this.textColor, this.textColorDim, Graphics.TOP | Graphics.RIGHT);
		this.drawText = Strings.get(14);
		GameHost.drawString(this.drawText, 7, screenCenterY + GameHost.lineHeight * 1, this.textColor, this.textColorDim);
		this.drawText = Strings.get(15);
		GameHost.drawStringAnchored(this.drawText, rightX, screenCenterY + GameHost.lineHeight * 1, this.textColor, this.textColorDim, Graphics.TOP | Graphics.RIGHT);
		this.drawText = Strings.get(10);
		GameHost.drawString(this.drawText, 7, screenCenterY + GameHost.lineHeight * 2, this.textColor, this.textColorDim);
		this.drawText = Strings.get(11);
		GameHost.drawStringAnchored(this.drawText, rightX, screenCenterY + GameHost.lineHeight * 2, this.textColor, this.textColorDim, Graphics.TOP | Graphics.RIGHT);
		this.drawText = Strings.get(16);
		GameHost.drawString(this.drawText, 7, screenCenterY + GameHost.lineHeight * 3, this.textColor, this.textColorDim);
		this.drawText = Strings.get(17);
		GameHost.drawStringAnchored(this.drawText, rightX, screenCenterY + GameHost.lineHeight * 3, this.textColor, this.textColorDim, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Each label joins a name string with the current value: strings 96 to 98 for difficulty, 99
	 * and 100 for on and off.
	 */
	final void drawOptions(Graphics graphics) {
		String[] items = new String[5];
		String difficultyText;
		if (difficulty == 1) {
			difficultyText = Strings.get(96);
		} else if (difficulty == 2) {
			difficultyText = Strings.get(97);
		} else {
			difficultyText = Strings.get(98);
		}
		items[0] = Strings.get(18) + " " + difficultyText;
		String hudText;
		if (hudOn == 1) {
			hudText = Strings.get(99);
		} else {
			hudText = Strings.get(100);
		}
		items[1] = Strings.get(19) + " " + hudText;
		String effectsText;
		if (effectsOn == 1) {
			effectsText = Strings.get(99);
		} else {
			effectsText = Strings.get(100);
		}
		items[2] = Strings.get(20) + " " + effectsText;
		String soundText;
		if (soundOn == 1) {
			soundText = Strings.get(99);
		} else {
			soundText = Strings.get(100);
		}
		items[3] = Strings.get(140) + " " + soundText;
		items[4] = Strings.get(21);
		this.drawMenuList("", items, 5, this.menuSelection);
	}

	/**
	 * The continue item shows the saved level counted from 1.
	 */
	final void drawTitleMenu(Graphics graphics) {
		this.drawMenuList("", new String[]{Strings.get(22), Strings.get(23) + " " + (savedLevel + 1), Strings.get(24),
				Strings.get(25), Strings.get(26), Strings.get(27)}, 6, this.menuSelection);
	}

	/**
	 * Chooses the text for levels 0 to 6, each starting with string 28. The block is centred
	 * vertically, with its first line one lineHeight below top.
	 */
	final void drawBriefing(Graphics graphics) {
		String[] lines = null;
		String title = null;
		switch (level) {
			case 0:
				lines = new String[]{Strings.get(28), Strings.get(29), Strings.get(30), Strings.get(31), Strings.get(32), Strings.get(33)};
				title = Strings.get(121);
				break;
			case 1:
				lines = new String[]{Strings.get(28), Strings.get(34), Strings.get(35), Strings.get(36), Strings.get(37), Strings.get(38), Strings.get(39)};
				title = Strings.get(122);
				break;
			case 2:
				lines = new String[]{Strings.get(28), Strings.get(40), Strings.get(41), Strings.get(42), Strings.get(43), Strings.get(44), Strings.get(45)};
				title = Strings.get(123);
				break;
			case 3:
				lines = new String[]{Strings.get(28), Strings.get(46), Strings.get(47), Strings.get(48), Strings.get(49), Strings.get(50), Strings.get(51)};
				title = Strings.get(124);
				break;
			case 4:
				lines = new String[]{Strings.get(28), Strings.get(52), Strings.get(53), Strings.get(54)};
				title = Strings.get(125);
				break;
			case 5:
				lines = new String[]{Strings.get(28), Strings.get(55), Strings.get(56), Strings.get(57), Strings.get(58), Strings.get(59)};
				title = Strings.get(126);
				break;
			case 6:
				lines = new String[]{Strings.get(28), Strings.get(60), Strings.get(61), Strings.get(62), Strings.get(63)};
				title = Strings.get(127);
				break;
			default:
				break;
		}
		GameHost.drawCentered(title, 20, 0x00FF00, this.textColorDim);
		int top = screenHeight / 2 - lines.length * GameHost.lineHeight / 2;
		int lineY = top + GameHost.lineHeight;
		for (int i = 0; i < lines.length; i++) {
			GameHost.drawCentered(lines[i], lineY, 0x00FF00, this.textColorDim);
			lineY += GameHost.lineHeight;
		}
	}

	final void drawHighScores(Graphics graphics) {
		this.drawText = Strings.get(64);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 2, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(65) + " " + this.bestScoreMode1;
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 0, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(66) + " " + this.bestScoreMode2;
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 1, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(67) + " " + this.bestScoreMode3;
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 2, this.highlightColor, this.textColorDim);
	}

	/**
	 * Same toggles as the options menu but without difficulty; the first item resumes and the last
	 * quits to the title.
	 */
	final void drawPauseMenu(Graphics graphics) {
		String[] items = new String[5];
		items[0] = Strings.get(69);
		String hudText;
		if (hudOn == 1) {
			hudText = Strings.get(99);
		} else {
			hudText = Strings.get(100);
		}
		items[1] = Strings.get(70) + " " + hudText;
		String effectsText;
		if (effectsOn == 1) {
			effectsText = Strings.get(99);
		} else {
			effectsText = Strings.get(100);
		}
		items[2] = Strings.get(20) + " " + effectsText;
		String soundText;
		if (soundOn == 1) {
			soundText = Strings.get(99);
		} else {
			soundText = Strings.get(100);
		}
		items[3] = Strings.get(140) + " " + soundText;
		items[4] = Strings.get(72);
		this.drawMenuList(Strings.get(68), items, 5, this.menuSelection);
	}

	/**
	 * After the last level it shows the completion text and resets savedLevel to 0 on every frame
	 * this screen draws.
	 */
	final void drawGameOver(Graphics graphics) {
		if (level > 6) {
			savedLevel = 0;
			this.drawText = Strings.get(73);
			GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 2, this.highlightColor, this.textColorDim);
			this.drawText = Strings.get(74);
			GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 0, this.textColor, this.textColorDim);
			this.drawText = Strings.get(75);
			GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 1, this.textColor, this.textColorDim);
			this.drawText = Strings.get(141);
			GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 2, this.textColor, this.textColorDim);
			this.drawText = Strings.get(142);
			GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 3, this.textColor, this.textColorDim);
			return;
		}
		this.drawText = Strings.get(76);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 2, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(77);
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 0, this.textColor, this.textColorDim);
		this.drawText = Strings.get(78);
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 2, this.textColor, this.textColorDim);
	}

	/**
	 * Shows shots, kills and play time from gameTime: 7480 gives 7480 / 600 = 12 minutes and (7480
	 * - 7200) / 10 = 28 seconds, and seconds below 10 use string 82 with a padded zero. The next
	 * level number is level + 2, shown while it is below 8.
	 */
	final void drawStats(Graphics graphics) {
		graphics.setColor(this.textColor);
		this.drawText = Strings.get(79);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 2, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(80) + shots;
		GameHost.drawString(this.drawText, 30, screenCenterY - GameHost.lineHeight * 1, this.textColor, this.textColorDim);
		this.drawText = Strings.get(81) + kills;
		GameHost.drawString(this.drawText, 30, screenCenterY + GameHost.lineHeight * 0, this.textColor, this.textColorDim);
		int minutes = gameTime / 600;
		int seconds;
		if ((seconds = (gameTime - minutes * 600) / 10) < 10) {
			this.drawText = Strings.get(82) + minutes + ":0" + seconds;
		} else {
			this.drawText = Strings.get(83) + minutes + ":" + seconds;
		}

		GameHost.drawString(this.drawText, 30, screenCenterY + GameHost.lineHeight * 1, this.textColor, this.textColorDim);
		if (level + 1 + 1 < 8) {
			this.drawText = Strings.get(85) + (level + 1 + 1);
			GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 3, this.textColor, this.textColorDim);
		}

	}

	/**
	 * Draws legalImage at the screen centre.
	 */
	final void drawSplash(Graphics graphics) {
		graphics.drawImage(this.legalImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	final void drawMainMenu(Graphics graphics) {
		this.drawText = Strings.get(86);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 6, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(87);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 5, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(88);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 3, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(89);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 1, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(90);
		GameHost.drawCentered(this.drawText, screenCenterY - GameHost.lineHeight * 0, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(91);
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 1, this.highlightColor, this.textColorDim);
		this.drawText = Strings.get(92);
		GameHost.drawCentered(this.drawText, screenCenterY + GameHost.lineHeight * 3, this.highlightColor, this.textColorDim);
	}

	/**
	 * Centres the list vertically: for 5 items, lineHeight 14 and centre 104, the first line sits
	 * at 14 + 104 - 35 = 83. The left edge comes from the average item width, or from the widest
	 * item if that would spill past the screen, and count must be at least 1. The title is drawn
	 * two lines up only if it clears the title heading image, so titleHeading must be loaded. The
	 * selected item is drawn in textColor with the cursor 8 px to its left.
	 */
	final void drawMenuList(String title, String[] items, int count, int selection) {
		int lineY = GameHost.lineHeight + (screenCenterY - (count * GameHost.lineHeight >> 1));
		int maxWidth = 0;
		int totalWidth = 0;

		for (int i = 0; i < count; ++i) {
			this.drawText = items[i];
			int width = GameHost.font.stringWidth(this.drawText);
			totalWidth += width;
			if (width > maxWidth) {
				maxWidth = width;
			}
		}

		int averageWidth = totalWidth / count;
		int left;
		if (screenCenterX + averageWidth / 2 > screenWidth) {
			left = screenCenterX - maxWidth / 2;
		} else {
			left = screenCenterX - averageWidth / 2;
		}

		if (lineY - 2 * GameHost.lineHeight > 24 + this.titleHeading.getHeight() / 2) {
			GameHost.drawCentered(title, lineY - 2 * GameHost.lineHeight, this.textColor, this.shadowColor);
		}

		for (int i = 0; i < count; ++i) {
			this.drawText = items[i];
			if (selection == i + 1) {
				GameHost.drawString(this.drawText, left, lineY, this.textColor, this.shadowColor);
				GameHost.drawImage(this.cursorImage, left - 8, lineY + GameHost.lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				GameHost.drawString(this.drawText, left, lineY, this.highlightColor, this.shadowColor);
			}

			lineY += GameHost.lineHeight;
		}

	}
}
