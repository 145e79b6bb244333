/*
 * Drives the whole game on one MIDP canvas. A background thread loops in run(): each frame it
 * executes at most one script line through stepScript, then updates whatever screen the static
 * byte state selects. paint draws that same screen, and keyPressed/keyReleased turn keys into
 * held-movement flags, menu input and state changes. Stage content comes from text scripts whose
 * one-character commands load pak files and maps, spawn actors, show timed dialogs and save. The
 * static mode gates the interpreter: 3 lets stepScript run, 4 marks work in progress, and 5 means
 * the script ended or is waiting for a trigger. Settings flags, a progress counter and a full save
 * game live in three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key and paint callbacks arrive on the platform's UI thread while run() executes on the thread
 * the constructor starts, and both sides read and write the shared static state, mode, hero and
 * actor fields.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
	/**
	 * Page opened through platformRequest when the main-menu cursor is on 3 or 4 and a select key
	 * is pressed.
	 */
	private String serverUrl = "http://gm.portal.example/game/idx.do?";
	String partnerId = "PARTNER_ID";
	String partnerKey = "PARTNER_KEY";
	/**
	 * Fixed 240 by 320 layout size used only by the two offer screens (states 85 and 86); every
	 * other screen uses screenWidth and screenHeight.
	 */
	private int screenWidth2 = 240;
	private int screenHeight2 = 320;
	/**
	 * Read from record 1 of store dycxj in the constructor and written back by saveProgress. While
	 * state 85 is painted, a value of exactly 2 hides the banner and moves straight on to the
	 * continue menu.
	 */
	public int progress;
	MediaFactory hud;
	boolean unlocked;
	/**
	 * When paint finds this set in state 86, the hero is refilled, continued is set and play
	 * resumes.
	 */
	boolean revived;
	/**
	 * Once true, a hero whose hp drops to zero or below during play is refilled on the spot
	 * instead of being sent to state 86.
	 */
	private boolean continued = false;
	private Image adImage;
	/**
	 * lastAdTime, now and adFrame pace the banner on state 85. The image swaps once per second,
	 * alternating by adFrame parity, and adFrame wraps back to 0 when it reaches 10.
	 */
	private long lastAdTime = 0;
	private long now = 0;
	private int adFrame = 0;
	/**
	 * Pixel shift applied to every wrapped line on states 85 and 86; each up or down key press
	 * changes it by one font height.
	 */
	private int scrollOffset;
	private String[] helpLines;
	private String[] deathLines;
	private int highlightLine;
	private String helpText = "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u7ec8\u8eab\u6fc0\u6d3b\u6e38\u620f\u4e1a\u52a1\u3002\u4fe1\u606f\u8d392\u5143/\u6761shop.example\uff0c\u5de6\u8f6f\u952e \u786e\u5b9a \u53f3\u8f6f\u952e\u952e\u9000\u51fa\n& \u624b\u673a\u4e0a\u5236\u4f5c\u7cbe\u826f\u7684\u771f\u4e09\u56fd\u65e0\u53cc\uff0c\u52a8\u4f5c\u7ecf\u5178\u73a9\u6cd5\uff0c\u8d85\u7ea7\u5ec9\u4ef7\u56de\u9988\u7ed9\u73a9\u5bb6\uff0c\u5343\u4e07\u4e0d\u5bb9\u9519\u8fc7!!";
	private String deathText = "\u51fa\u5e08\u672a\u6377\u8eab\u5148\u6b7b,\u82f1\u96c4\u5c82\u53ef\u534a\u9014\u800c\u5e9f,\u70b9\u51fb'\u786e\u5b9a'\u590d\u6d3b,\u5f00\u542f\u65e0\u654c\u6a21\u5f0f\u3002\u4fe1\u606f\u8d392\u5143/\u6761shop.example\uff0c\u5de6\u8f6f\u952e \u786e\u5b9a \u53f3\u8f6f\u952e\u952e\u9000\u51fa";
	/**
	 * Small proportional font used by wrapText for measuring and by the offer screens for drawing.
	 */
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Entry 0 is shown by info-menu item 0 and entry 1 by item 2, both wrapped to screenWidth -
	 * 20.
	 */
	private static String[] storyTexts = {
        "\n\n      真三国无双-夏侯惇传\n\n      烽火连天，狼烟飘荡，动乱的三国时代，正是英杰辈出的时代。众多的招式、夺目的必杀技，让你感受的驰骋的乐趣，完善的道具、曲折的剧情，令你尽融其中。《真三国无双-夏侯惇传》，再次回到广袤的战场，是否可以解救曹军危难，尽在你的指掌之间。\n\n", "\n\n      真三国无双-夏侯惇传\n\n版本号：1.0.0"

    };

	private static String[] controlHelp = { "\n\n      真三国无双-夏侯惇传\n\n         - 操作说明 -\n\n" + "单击5键：砍杀\n" + "3键：挑杀\n" + "双击5键：砍杀+扫杀\n"
            + "按住5键：聚气\n" + "#键：必杀技\n" + "0键：显示缩微地图\n" + "方向键：4方向行走\n" + "右软键：游戏菜单\n"

	};
	/**
	 * Cycled as gameplay hints: paint shows attackLabels[blinkFrame / 50]. With blinkFrame running
	 * 0..248, each of the five labels stays up for 50 frames.
	 */
	private static String[] attackLabels = new String[] { "单击5键：普通砍杀", "3键：挑杀", "双击5键：扫杀", "按住5键：聚气", "单击#键：必杀技" };
	private static String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "退出游戏" };
	private static String[] continueItems = { "新的游戏", "继续游戏" };
	private static String[] onOffLabels = { "开", "关" };
	private static String[] pauseMenuItems = { "返回游戏", "操作说明", "游戏设置", "保存退出" };
	private static String[] infoItems = { "游戏信息", "操作说明", "游戏关于" };
	private static String[] settingItems = { "音乐音效：", "透明效果：", "帮助提示：" };
	/**
	 * State to return to when a timed dialog (14) or the controls page (103) closes.
	 */
	private byte returnState;
	/**
	 * State captured by hideNotify before the pause notice (52); the right soft key in state 52
	 * restores it.
	 */
	private byte savedState;
	/**
	 * Screen codes used across the class: 11 play, 13 loading, 14 timed dialog, 18 pause menu, 41
	 * info menu, 48 and 49 settings opened from the main or the pause menu, 50 special-attack
	 * animation, 51 continue menu, 52 pause notice, 85 and 86 offer screens, 100 title, 101
	 * press-any-key, 102 and 103 text pages, 104 main menu, -1 exiting.
	 */
	static byte state;
	/**
	 * Held-direction flags set by keyPressed in play and all cleared together by keyReleased;
	 * run() acts on at most one of them per frame.
	 */
	private static boolean upHeld;
	private static boolean downHeld;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean loadingLock;
	private static boolean starHeld;
	private static boolean fireHeld;
	/**
	 * Frames the attack key has been held. At 10 frames (about 800 ms with frameDelay 80) the hero
	 * switches to action 4, and any key release resets the count.
	 */
	private int holdTicks;
	private Thread gameThread;
	/**
	 * Minimum length of one run() frame in milliseconds; the constructor sets 80, about 12 frames
	 * a second.
	 */
	public static int frameDelay;
	/**
	 * Pak currently holding stage assets. loadStage replaces it, and it is set to null between
	 * stages so the old archive can be collected.
	 */
	static PakFile stagePak;
	/**
	 * Archive opened once in the constructor and kept for the whole run; loadScript falls back to
	 * it when the requested entry is missing from the given pak.
	 */
	static PakFile corePak;
	static PakFile uiPak;
	private static Image titleImage;
	private static Image backgroundImage;
	private static Image adBanner;
	/**
	 * Nine 8x8 slices of /r.png. drawPanel uses indices 0, 2, 6 and 8 as corners, 1 and 7 as top
	 * and bottom edges, and 3 and 5 as sides.
	 */
	static Image[] frameTiles;
	static Image[] rainFrames;
	/**
	 * 3x3 block of the floor tile built by buildMapCache. It is blitted every third column and
	 * row, so the floor takes a ninth of the draw calls.
	 */
	private static Image tileCache;
	static Image lightImage;
	static Image glareImage;
	static Image plateImage;
	private static Image fireImage;
	private static Image plwordsImage;
	private static Image[] plwordFrames;
	private static Image[] bladeFrames;
	private static Image stoneImage;
	private static Image[] stoneFrames;
	public static Image starImage;
	private static Image mpBallImage;
	/**
	 * 41x40 frames cut from /mpball.png; the HUD gauge and the loading bar pick base and fill
	 * frames by index 0 to 3.
	 */
	private static Image[] hpFrames;
	private static Image hpBarImage;
	private static Image arrowImage;
	public static Image[] arrowFrames;
	private static Image[] fireFrames;
	public static Image starEffect;
	public static Image fireEffect;
	public static Image[] moonFrames;
	static Image mapBackground;
	private Graphics gfx;
	private int menuCursor;
	private int blinkTick;
	/**
	 * Four flags persisted in store SG1: [0] music on, [1] tinted tiles during the special attack,
	 * [2] on-screen attack hints, [3] a save game exists. The constructor writes the defaults 1,
	 * 1, 1, 0 when the store is empty.
	 */
	public static byte[] saveFlags;
	private static int baseSize;
	private static int tickA;
	private static int tickB;
	private static int tickC;
	/**
	 * Created with capacity 50 in the constructor; in this class it is only used to update and
	 * draw the rain or wind overlay.
	 */
	private BulletSpawner bulletPool;
	/**
	 * Weather for the current map, chosen randomly by loadLevel; at most one of the two is true.
	 */
	private static boolean rainActive;
	private static boolean windActive;
	/**
	 * Hazard sizes. The static block sizes the position arrays from these counts, so changing a
	 * count there also resizes its arrays.
	 */
	private static int stoneCount;
	private static int arrowCount;
	private static int arrowSpeed;
	private static int fallingCount;
	private static int fallSpeed;

	/**
	 * Stone hazard: positions are tile columns and rows, drawn for 70 play frames after
	 * placeStones.
	 */
	private static boolean stonesActive;
	private static int[] stonesX;
	private static int[] stonesY;
	private static int stoneTimer;
	/**
	 * Arrow hazard: positions are map pixels, falling arrowSpeed pixels per play frame for 60
	 * frames.
	 */
	private static boolean arrowsActive;
	private static int[] arrowsX;
	private static int[] arrowsY;
	private static int arrowTimer;
	/**
	 * Falling-stone hazard: map-pixel positions moving left and down by fallSpeed for 100 frames.
	 * fallVisible hides a stone after it hits an enemy.
	 */
	private static boolean fallingActive;
	private static int[] fallX;
	private static int[] fallY;
	private static boolean[] fallVisible;
	private static int fallTimer;
	/**
	 * blinkFrame cycles the hint labels; flashActive and flashTick run the special-attack caption;
	 * finishFrame and finishing run the blade animation.
	 */
	private int blinkFrame;
	private boolean flashActive;
	private int flashTick;
	private int finishFrame;
	private boolean finishing;
	/**
	 * Set once the special attack has swapped the tile set to the tinted one.
	 */
	boolean tintedTilesShown;
	/**
	 * Raw map file: bytes 0..3 hold columns, rows, tile width and tile height, then tileDepth
	 * bytes per cell, then the NPC trigger table and the floor tile number. tileAt and isWalkable
	 * index cells at (index << 1) + 4.
	 */
	private byte[] mapData;
	public static byte[] spriteData;
	public static byte stride;
	/**
	 * Tile set drawn now, either plainTiles or tintedTiles; tile number n is drawn from tiles[n -
	 * 1].
	 */
	Image[] tiles;
	private Image[] tintedTiles;
	Image[] plainTiles;
	/**
	 * Player actor. loadLevel always puts it at actors index 0, so loops over enemies start from
	 * index 1.
	 */
	static Enemy hero;
	static Vector actors;
	/**
	 * Active BulletSpawner entries; a finished one is removed and its owner may fire again.
	 */
	static Vector projectiles;
	/**
	 * Bytes per map cell; loadLevel skips mapCols * mapRows * tileDepth bytes past the header.
	 */
	private byte tileDepth;
	/**
	 * Scroll offsets in pixels, 0 or negative; screen position equals map position plus offset.
	 */
	int mapOffsetX;
	int mapOffsetY;
	private String loadedMap;
	/**
	 * Parallel arrays from the map file. npcIds holds tile indices (row * mapCols + col), and
	 * npcNames holds the script run when the hero steps onto that tile.
	 */
	private String[] npcNames;
	private int[] npcIds;
	int mapCols;
	private int mapRows;
	int tileWidth;
	int tileHeight;
	private int viewCols;
	private int viewRows;
	/**
	 * Image cache for cachedImage: imageKeys and imageCache are parallel arrays of maxRecords
	 * slots, of which imageCount are filled.
	 */
	private static byte imageCount;
	private static byte maxRecords;
	private static String[] imageKeys;
	private static Image[] imageCache;
	/**
	 * Id of the actor last touched in canMove. It becomes -1 when the hero hits the map edge or
	 * after removeActor.
	 */
	private int lastHitId;
	/**
	 * Outputs of canMove. blocked means terrain stopped the step; blockedByActor means a talkable
	 * actor touched the hero while the script was idle.
	 */
	private boolean blocked;

	private boolean blockedByActor;
	/**
	 * Cursor into mapData for readByte during loadLevel.
	 */
	private int readPos;
	/**
	 * Frame counters from run(). loadTick restarts at 0 in beginLoading and times the title
	 * screen; mainTick paces garbage collection.
	 */
	private int loadTick;

	private int mainTick;
	private String levelName;
	/**
	 * Tile under the hero's box centre on the previous moveHero call, so a trigger fires only when
	 * the hero enters its tile.
	 */
	private int lastTile;
	private String currentMap;
	/**
	 * Last id handed out by spawnActor. loadLevel resets it to 0, so enemy ids on each map start
	 * at 1.
	 */
	private int nextActorId;
	private boolean restored;
	/**
	 * Hero level when the map was loaded; enemy stats scale by how far hero.level has risen since.
	 */
	private int levelAtLoad;
	private int savedMapOffsetX;
	private int savedMapOffsetY;
	private int heroSavedX;
	private int heroSavedY;
	private int heroSavedSlideX;
	private int heroSavedSlideY;
	private byte heroSavedDir;

	/**
	 * spawnEnemies logs type and count here only while spawnCount + 1 < spawnLimit, so at most
	 * four of the five slots are filled.
	 */
	private int spawnLimit;
	private int[] spawnTypes;
	private int[] spawnCounts;
	private int spawnCount;
	/**
	 * Tile number treated as open floor. It is drawn through tileCache, required for spawn and
	 * hazard spots, and shown as dots on the minimap.
	 */
	private int walkableTile;
	private int scriptTick;
	private String savedMap;
	private String lastMap;
	private int spawnCol;

	private int spawnRow;
	private int scriptPhase;
	/**
	 * Toggled by key 0 in play.
	 */
	private boolean showMinimap;

	private int savedMoney;
	// Extra width of the small menus and of the settings menu; no layout needs any yet.
	private int widthAdjust;
	private int optionWidthAdjust;

	/**
	 * Count of quick attack presses and the time of the last one, used to trigger the sweep
	 * attack.
	 */
	private int keyTapCount;
	private long lastKeyTime;
	/**
	 * Menus shown now. A null field means that menu is closed, and paint draws each non-null one
	 * in its matching states.
	 */
	private Menu menuCurrent;
	private Menu dialogMenu;
	private Menu infoMenu;
	private Menu textMenuA;
	private Menu textMenuB;
	private Menu mainMenu;
	private Menu optionsMenu;
	private Menu continueMenu;
	/**
	 * Timed dialog: dialogTimer grows by frameDelay each frame in state 14 until it reaches
	 * dialogLimit milliseconds.
	 */
	private int dialogLimit;
	private int dialogTimer;
	private static String[] dialogLines;
	/**
	 * Interpreter state: scriptLines holds the current script's non-empty trimmed lines, scriptPos
	 * the next line to run, and scriptSize the line count the loading bar measures against.
	 */
	private static int scriptPos;
	private int scriptSize;
	private static Vector scriptLines;
	/**
	 * Script variables as Variable objects, matched by name regardless of case; the save game
	 * stores their values in table order.
	 */
	private static Vector varTable;
	/**
	 * Interpreter gate: stepScript runs only at 3. Mode 4 marks loading or a dialog in progress,
	 * and 5 means the script ended or waits; NPC and tile triggers fire only at 5.
	 */
	public static int mode;
	/**
	 * Name of the script loadScript last loaded; loadLevel copies it into loadedMap.
	 */
	private String scriptName;

	/**
	 * Writes progress as a single int into store dycxj, overwriting record 1 when the store has
	 * records and adding it otherwise; errors only print a message.
	 */
	public final void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("dycxj", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data;
			(data = new DataOutputStream(buffer)).writeInt(progress);
			byte[] bytes = buffer.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
			buffer.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("Can't save Role RMS");
		}
	}

	// Wraps text for the offer screens; '&' also breaks and marks the highlighted line.
	private String[] wrapText(String src, int maxWidth) {
		int start = 0;
		int lineWidth = 0;
		int lineIdx = 0;
		Vector lines = new Vector();
		// The appended newline forces the last fragment out as a line even when it never reaches
		// maxWidth.
		String text = new StringBuffer().append(src).append('\n').toString();
		for (int i = 0; i < text.length(); i++) {
			// Widths add up before the test, so the character that crosses maxWidth starts the
			// next line. With 6-px characters and maxWidth 20, the total reaches 24 on the fourth
			// character and the first three become a line.
			if ((lineWidth += font.charWidth(text.charAt(i))) >= maxWidth || text.charAt(i) == '&'
					|| text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i;
				// A newline or '&' is itself the break, so start skips past it; a width break
				// keeps the character for the next line.
				if (text.charAt(i) == '\n') {
					start++;
				}
				if (text.charAt(i) == '&') {
					start++;
					highlightLine = lineIdx;
				}
				lineIdx++;
				lineWidth = 0;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	/**
	 * Returns null after printing a message when the resource cannot be loaded.
	 */
	private static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception ex) {
			System.out.println("加图片出错！");
		}
		return image;
	}

	/**
	 * Setup order: progress is read first, PakFile.init runs before any pak is opened, and
	 * settings are loaded or defaulted. Then the core and title archives, the title image and the
	 * sounds are loaded, and the game thread starts in state 100.
	 */
	public GameCanvas() {
		this.holdTicks = 0;
		this.blinkFrame = 0;
		this.flashActive = false;
		this.flashTick = 0;
		this.finishFrame = 0;
		this.finishing = false;
		this.tintedTilesShown = false;
		this.tileDepth = 2;
		this.levelName = null;
		this.spawnLimit = 5;
		this.spawnTypes = new int[spawnLimit];
		this.spawnCounts = new int[spawnLimit];
		this.scriptTick = 0;
		this.savedMap = " ";
		this.lastMap = " ";
		this.scriptPhase = -1;
		this.showMinimap = false;
		try {
			RecordStore store;
			ByteArrayInputStream buffer;
			DataInputStream data;
			// Record ids begin at 1, so a non-empty store holds the progress int in record 1; an
			// empty store leaves progress at 0.
			if ((store = RecordStore.openRecordStore("dycxj", true)).getNumRecords() > 0) {
				buffer = new ByteArrayInputStream(store.getRecord(1));
				data = new DataInputStream(buffer);
				this.progress = data.readInt();
				data.close();
				buffer.close();
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("Can't load Role RMS");
		}

		PakFile.init();
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("SG1", true)).getNumRecords() > 0) {
				// A stored record replaces the static four-byte array, so the flags take whatever
				// length was saved.
				saveFlags = store.getRecord(1);
			} else {
				// First run: music, tinted tiles and hints are on and no save exists. The defaults
				// become record 1, which later setRecord calls overwrite.
				saveFlags[0] = (saveFlags[1] = saveFlags[2] = 1);
				saveFlags[3] = 0;
				store.addRecord(saveFlags, 0, saveFlags.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}

		// co.pak stays open for the whole run; ma.pak only serves the title image and is replaced
		// in loadStageImages.
		corePak = new PakFile("/co.pak", true);
		stagePak = new PakFile("/ma.pak", true);
		titleImage = stagePak.loadImage("/mo.png");

		loadSounds();
		state = 100;
		frameDelay = 80;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		bulletPool = new BulletSpawner(50);
	}

	/**
	 * Each setting writer stores its flag and persists all four flags at once; turning music off
	 * also stops sounds.
	 */
	private void setMusicEnabled(boolean music) {
		if (music) {
			saveFlags[0] = 1;
			bgMusic.play(true);
		} else {
			saveFlags[0] = 0;
			stopSounds();
		}
		saveSettings();
	}

	private void setEffectsEnabled(boolean effects) {
		if (effects) {
			saveFlags[1] = 1;
		} else {
			saveFlags[1] = 0;
		}
		saveSettings();
	}

	private void setTransparencyEnabled(boolean on) {
		if (on) {
			saveFlags[2] = 1;
		} else {
			saveFlags[2] = 0;
		}
		saveSettings();
	}

	/**
	 * Rewrites record 1 of SG1, which the constructor created when the store was empty; any
	 * failure is ignored.
	 */
	private static void saveSettings() {
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore("SG1", true)).setRecord(1, saveFlags, 0, saveFlags.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs once the title has shown (from run in state 100) and again from resetStage. It swaps
	 * ma.pak for oe.pak, loads menu, HUD and effect images, cuts sprite sheets into frames and
	 * ends in state 101.
	 */
	private void loadStageImages() {
		if (saveFlags[0] == 1) {
			bgMusic.play(true);
		} else {
			bgMusic.stop();
		}
		// The title pak and image are released and collected before the larger archive is opened,
		// keeping peak memory low.
		titleImage = null;
		stagePak = null;
		System.gc();
		stagePak = new PakFile("/oe.pak", true);
		lightImage = stagePak.loadImage("/lt.png");
		glareImage = stagePak.loadImage("/glare.png");
		plateImage = stagePak.loadImage("/pl.png");
		try {
			backgroundImage = Image.createImage("/m.png");
		} catch (Exception ex) {
			System.out.println("加图片出错！");
		}
		starImage = stagePak.loadImage("/star.png");
		mapBackground = stagePak.loadImage("/mbg.png");
		adBanner = stagePak.loadImage("/ad.png");
		Image image = stagePak.loadImage("/r.png");
		frameTiles = splitImage(image, 8, 8, false);
		hpBarImage = corePak.loadImage("/hpB.png");
		mpBallImage = corePak.loadImage("/mpball.png");
		hpFrames = splitImage(mpBallImage, 41, 40, false);
		arrowImage = corePak.loadImage("/arrow.png");
		arrowFrames = splitImage(arrowImage, 16, 16, false);
		fireImage = corePak.loadImage("/fire.png");
		fireFrames = splitImage(fireImage, 30, 45, false);
		stoneImage = corePak.loadImage("/stone.png");
		stoneFrames = splitImage(stoneImage, 32, 28, false);
		plwordsImage = stagePak.loadImage("/plwords.png");
		plwordFrames = splitImage(plwordsImage, 65, 27, false);
		starEffect = stagePak.loadImage("/estar.png");
		fireEffect = stagePak.loadImage("/efire.png");
		// Frame 0 is the loaded image; frame 1 is it turned 90 degrees clockwise (the 270 case),
		// frame 2 turned 180, and frame 3 turned 90 degrees counter-clockwise.
		moonFrames = new Image[4];
		moonFrames[0] = stagePak.loadImage("/emoon.png");
		moonFrames[1] = rotateImage(moonFrames[0], 270);
		moonFrames[2] = rotateImage(moonFrames[0], 180);
		moonFrames[3] = rotateImage(moonFrames[0], 90);
		// Only the sliced frames are drawn later, so the source sheets are dropped and collected
		// here.
		mpBallImage = null;
		arrowImage = null;
		stoneImage = null;
		plwordsImage = null;
		System.gc();
		this.menuCursor = 0;
		state = 101;
	}

	/**
	 * Game loop: one script step, counters, the update for the current state, a synchronous
	 * repaint, a collection every 32 frames, then a spin until frameDelay ms have passed since the
	 * frame began. A frame slower than frameDelay starts the next one at once.
	 */
	public final void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();
			stepScript();
			loadTick++;
			mainTick++;
			scriptTick++;
			switch (state) {
			// Play: charge check, one movement direction, hero update, weather, projectiles, then
			// enemy behaviour and contact damage.
			case 11: {
				if (fireHeld) {
					holdTicks++;
				}
				if (holdTicks >= 10) {
					hero.setAction((byte) 4);
				}
				// Only one direction moves per frame, tested in the order down, up, right, left.
				if (downHeld) {
					moveHero(3);
				} else if (upHeld) {
					moveHero(1);
				} else if (rightHeld) {
					moveHero(2);
				} else if (leftHeld) {
					moveHero(4);
				}
				hero.update();
				if (rainActive || windActive) {
					bulletPool.updateWeather();
				}
				// Any exception here quietly ends this frame's update; the next frame starts over.
				try {
					for (int i = 0; i < projectiles.size(); i++) {
						BulletSpawner spawner;
						// A finished spawner is removed and its owner may fire again: the hero
						// through canSpawn, an enemy by clearing triggered.
						if ((spawner = (BulletSpawner) elementOrNull(projectiles, i)).done) {
							projectiles.removeElementAt(i);
							System.gc();
							if (spawner.owner == hero) {
								hero.canSpawn = true;
							} else {
								spawner.owner.triggered = false;
							}
						} else {
							spawner.update();
						}
					}

					// Index 0 is the hero, so enemy processing starts at 1.
					for (int i = 1; i < actors.size(); i++) {
						Enemy actor;
						(actor = (Enemy) elementOrNull(actors, i)).update();
						// Action 7 is set when hp reaches 0 in applyDamage; a dying actor only
						// turns once to match the hero's facing.
						if (actor.state != 7) {
							enemyBlock: {
								if (actor.movable) {
									int tileX = actor.x / tileWidth;
									int tileY = actor.y / tileHeight;
									int dx = Math.abs(actor.x - hero.x);
									int dy = Math.abs(actor.y - hero.y);
									int tileDistX = dx / tileWidth;
									int tileDistY = dy / tileHeight;
									byte oldDir = actor.facing;
									// Levels the hero has gained since this map loaded.
									int roomDelta = hero.level - levelAtLoad;
									// Enemies grow stronger the further the hero has progressed.
									if (actor.needsScaling && roomDelta > 0) {
										// Applied once per actor: up to 3 levels gained gives +2%,
										// 4 or 5 gives +5%, and more gives +10%. Integer maths
										// truncates, so hp 40 at +2% stays 40 while hp 100 becomes
										// 102.
										if (roomDelta <= 3) {
											actor.hp = 102 * actor.hp / 100;
											actor.attack = 102 * actor.attack / 100;
											actor.defense = 102 * actor.defense / 100;
										} else if (roomDelta <= 5) {
											actor.hp = 105 * actor.hp / 100;
											actor.attack = 105 * actor.attack / 100;
											actor.defense = 105 * actor.defense / 100;
										} else {
											actor.hp = 110 * actor.hp / 100;
											actor.attack = 110 * actor.attack / 100;
											actor.defense = 110 * actor.defense / 100;
										}
										actor.needsScaling = false;
									}
									// Actors in mode 0 only alternate animation frames 0 and 1 and
									// skip the chase logic.
									if (actor.mode == 0) {
										actor.frame++;
										if (actor.frame >= 2) {
											actor.frame = 0;
										}
									}
									// Chasers face the hero when within 2 tiles on one axis. Types
									// 15, 4 and 5 then attack when rng.nextInt() % 3 is exactly 1;
									// since % keeps the sign, negative draws never qualify.
									if (actor.mode != 0 && actor.typeId != 3) {
										if (tileDistX <= 2 && tileDistX > 0) {
											if (actor.x > hero.x) {
												actor.setDirection(2);
											} else if (actor.x < hero.x) {
												actor.setDirection(4);
											}
											if (rng.nextInt() % 3 == 1
													&& (actor.typeId == 15 || actor.typeId == 4 || actor.typeId == 5)) {
												actor.setAction((byte) 1);
											}
										} else if (tileDistY <= 2 && tileDistY > 0) {
											if (actor.y > hero.y) {
												actor.setDirection(3);
											} else if (actor.y < hero.y) {
												actor.setDirection(1);
											}
											if (rng.nextInt() % 3 == 1
													&& (actor.typeId == 15 || actor.typeId == 4 || actor.typeId == 5)) {
												actor.setAction((byte) 1);
											}
										}
										// canMove refreshes blocked and blockedByActor. The
										// contact branch needs blockedByActor, which canMove sets
										// only when the hero stands in the way of a talkable,
										// living actor while mode is 5.
										if (!canMove(actor)) {
											if (!blocked && blockedByActor) {
												if (lastHitId > 0) {
													// Contact damage. Most types attack when
													// rng.nextInt() % 3 is 1 or 2 and their attack is
													// positive, and hit for 2 + maxRage / 50. Types 4, 5
													// and 15 always attack and hit for 8 + maxRage / 50
													// when rng.nextInt() % 10 <= 8. With maxRage 150
													// that is 5 or 11 hp; a hero in state 6 takes none.
													if (actor.typeId != 4 && actor.typeId != 5 && actor.typeId != 15) {
														if (rng.nextInt() % 3 >= 1 && actor.attack > 0) {
															actor.setAction((byte) 1);
														}
														if (hero.state != 6) {
															hero.hit = true;
															hero.damageTaken = 2;
															hero.hp -= 2 + hero.maxRage / 50;
														}
														break enemyBlock;
													}
													actor.setAction((byte) 1);
													if (rng.nextInt() % 10 <= 8 && hero.state != 6) {
														hero.hit = true;
														hero.damageTaken = 8;
														hero.hp -= 8 + hero.maxRage / 50;
													}
													break enemyBlock;
												}
												// Restores the facing held before the chase turns,
												// then picks a new one.
												actor.facing = oldDir;
												randomTurn(actor, 1);
												break enemyBlock;
											}
											// randomTurn with chance 1 always draws a new
											// direction, so a blocked actor tries one other way
											// per frame.
											randomTurn(actor, 1);
											if (canMove(actor)) {
												stepActor(actor);
											}
										} else {
											stepActor(actor);
										}
										if (actor.movable) {
											// Roaming actors also turn randomly when rng.nextInt()
											// % 30 is 0.
											randomTurn(actor, 30);
										}
									} else if (actor.typeId == 3) {
										if (tileDistX <= 1 && tileDistY <= 1) {
											// Flees along the larger offset. At a map edge it
											// turns along the edge toward the middle row or column
											// instead.
											if (dx >= dy) {
												if (actor.x > hero.x) {
													if (tileX < mapCols - 1) {
														actor.setDirection(4);
													} else if (tileY > mapRows / 2) {
														actor.setDirection(3);
													} else if (tileY < mapRows / 2) {
														actor.setDirection(1);
													}
												} else if (actor.x < hero.x) {
													if (tileX > 0) {
														actor.setDirection(2);
													} else if (tileY > mapRows / 2) {
														actor.setDirection(3);
													} else if (tileY < mapRows / 2) {
														actor.setDirection(1);
													}
												}
											} else if (actor.y > hero.y) {
												if (tileY < mapRows - 2) {
													actor.setDirection(1);
												} else if (tileX > mapCols / 2) {
													actor.setDirection(2);
												} else if (tileX < mapCols / 2) {
													actor.setDirection(4);
												}
											} else if (actor.y < hero.y) {
												if (tileY > 0) {
													actor.setDirection(3);
												} else if (tileX > mapCols / 2) {
													actor.setDirection(2);
												} else if (tileX < mapCols / 2) {
													actor.setDirection(4);
												}
											}
											if (!canMove(actor)) {
												if (blocked || !blockedByActor) {
													randomTurn(actor, 1);
													if (canMove(actor)) {
														stepActor(actor);
													}
												}
											} else {
												stepActor(actor);
											}
										} else if (tileDistX <= 3 && tileDistY <= 3) {
											if (dx >= dy) {
												if (actor.x > hero.x) {
													actor.setDirection(2);
												} else if (actor.x < hero.x) {
													actor.setDirection(4);
												}
											} else if (actor.y > hero.y) {
												actor.setDirection(3);
											} else if (actor.y < hero.y) {
												actor.setDirection(1);
											}
											if (!actor.charging) {
												actor.setAction((byte) 1);
												actor.charging = true;
												actor.effectX = actor.x;
												actor.effectY = actor.y;
												if (actor.y > hero.y && dy >= dx * 3) {
													actor.chargeDir = 3;
												}
												if (actor.x > hero.x && dx >= dy * 3) {
													actor.chargeDir = 2;
												}
												if (actor.y < hero.y && dy >= dx * 3) {
													actor.chargeDir = 1;
												}
												if (actor.x < hero.x && dx >= dy * 3) {
													actor.chargeDir = 4;
												}
												if (actor.x > hero.x && actor.y < hero.y && dx < dy * 3
														&& dy < dx * 3) {
													actor.chargeDir = 7;
												}
												if (actor.x < hero.x && actor.y < hero.y && dx < dy * 3
														&& dy < dx * 3) {
													actor.chargeDir = 8;
												}
												if (actor.x > hero.x && actor.y > hero.y && dx < dy * 3
														&& dy < dx * 3) {
													actor.chargeDir = 5;
												}
												if (actor.x < hero.x && actor.y > hero.y && dx < dy * 3
														&& dy < dx * 3) {
													actor.chargeDir = 6;
												}
											}
										}
										// The charge ends when its point reaches the hero's tile
										// or leaves the visible view. Only reaching the hero's
										// tile costs a living hero outside state 6 2 + maxRage /
										// 50 hp.
										if (actor.effectX / tileWidth == hero.x / tileWidth
												&& actor.effectY / tileHeight == hero.y / tileHeight
												|| actor.effectX < -mapOffsetX
												|| actor.effectX > -mapOffsetX + screenWidth
												|| actor.effectY < -mapOffsetY
												|| actor.effectY > -mapOffsetY + screenHeight) {
											actor.charging = false;
											if (actor.effectX / tileWidth == hero.x / tileWidth
													&& actor.effectY / tileHeight == hero.y / tileHeight
													&& hero.hp >= 0 && hero.state != 6) {
												hero.hit = true;
												hero.damageTaken = 2;
												hero.hp -= 2 + hero.maxRage / 50;
											}
										}
										// Outside the 3-tile box and not attacking, type 3 wanders
										// like the other actors.
										if (actor.state != 1 && (tileDistX > 3 || tileDistY > 3)) {
											if (!canMove(actor)) {
												if (blocked || !blockedByActor) {
													randomTurn(actor, 1);
													if (canMove(actor)) {
														stepActor(actor);
													}
												}
											} else {
												stepActor(actor);
											}
											if (actor.movable) {
												randomTurn(actor, 30);
											}
										}
									}
								}
							}
							// Checked for every enemy each frame, so death or refill happens in
							// the same frame that hp drops to 0.
							if (hero.hp <= 0) {
								if (continued) {
									hero.hp = hero.maxHp;
									hero.rage = hero.maxRage;
								} else {
									state = 86;
								}
							}
						} else if (!actor.deathHandled) {
							actor.turnTo(hero.facing);
							actor.deathHandled = true;
						}
					}
				} catch (Exception ex) {
				}
				break;
			}
			// Dialog timer: dialogLimit 2000 at 80 ms per frame closes after 25 frames. It returns
			// to returnState, or to play if returnState is 14 itself, and mode goes back to 3
			// except when returning to the continue menu (51).
			case 14:
				dialogTimer += frameDelay;
				dialogMenu.update();
				if (dialogTimer >= dialogLimit) {
					dialogTimer = 0;
					dialogMenu = null;
					if (returnState != 51) {
						mode = 3;
					}
					if (state == returnState) {
						state = 11;
					} else {
						state = returnState;
					}
					flushScreen();
				}
				break;
			case 43:
			case 50:
				repaint();
				break;
			// The compound test holds only when loadTick is 31, so the title stays about 31 frames
			// before loadStageImages runs once.
			case 100:
				if (this.loadTick != 15 && this.loadTick != 30
						&& this.loadTick == 31) {
					loadStageImages();
				}
				repaint();
				break;
			case 102:
				this.textMenuA.update();
				repaint();
				break;
			case 103:
				this.textMenuB.update();
				repaint();
				break;
			default:
				break;
			}
			// Every state except -1 (exiting) is painted synchronously each frame.
			if (state != -1) {
				flushScreen();
			}
			if ((this.mainTick & 31) == 0) {
				System.gc();
			}
			// Spins with yields until the frame has lasted frameDelay ms.
			while (System.currentTimeMillis() - frameStart < frameDelay) {
				Thread.yield();
			}
		}
	}

	/**
	 * Sums per-character widths; callers use it with smallFont to centre text.
	 */
	public static int stringWidth(String text, Font f) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += f.charWidth(text.charAt(i));
		}
		return width;
	}

	/**
	 * Anchor 20 is TOP | LEFT, and a null image is skipped, so missing resources draw nothing.
	 */
	public static void drawImage(Graphics graphics, Image image, int x, int y) {
		if (image != null) {
			graphics.drawImage(image, x, y, 20);
		}
	}
	/**
	 * Builds a new image from the pixel array. 90 turns counter-clockwise and 270 clockwise,
	 * swapping width and height (a 3x2 image becomes 2x3); 180 reverses pixel order; 8192 mirrors
	 * each row; 16384 mirrors each column. Any other angle returns the input.
	 */
	private static Image rotateImage(Image image, int angle) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		int[] rotated = new int[width * height];
		switch (angle) {
		case 90:
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[(width - 1 - x) * height + y] = pixels[y * width
							+ x];
				}
			}
			image = Image.createRGBImage(rotated, height, width, true);
			break;
		case 8192:
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width / 2; x++) {
					int temp = pixels[y * width + x];
					pixels[y * width + x] = pixels[y * width + (width - x - 1)];
					pixels[y * width + (width - x - 1)] = temp;
				}
			}
			image = Image.createRGBImage(pixels, width, height, true);
			break;
		case 180:
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < width * height; i++) {
				rotated[width * height - i - 1] = pixels[i];
			}
			image = Image.createRGBImage(rotated, width, height, true);
			break;
		case 270:
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + (height - 1 - y)] = pixels[y * width
							+ x];
				}
			}
			image = Image.createRGBImage(rotated, height, width, true);
			break;
		case 16384:
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height / 2; y++) {
					int temp = pixels[y * width + x];
					pixels[y * width + x] = pixels[(height - 1 - y) * width + x];
					pixels[(height - 1 - y) * width + x] = temp;
				}
			}
			image = Image.createRGBImage(pixels, width, height, true);
			break;
		default:
			break;
		}
		return image;
	}
	/**
	 * Shows the window of the image that starts at (offX, offY) at (x, y), clipW by clipH pixels,
	 * then resets the clip to the full screen. For an 18-px rage fill the HUD passes y 19 and
	 * offset 17, showing rows 17 to 34 of the frame.
	 */
	public static void drawImageClipped(Graphics graphics, Image image, int x,
			int y, int offX, int offY, int clipW, int clipH) {
		graphics.setClip(x, y, clipW, clipH);
		graphics.drawImage(image, x - offX, y - offY, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Draws the text four times, offset by one pixel each way in the outline colour, then once on
	 * top in the fill colour.
	 */
	public static void drawOutlinedString(Graphics graphics, String text, int x,
			int y, int outline, int fill) {
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(fill);
		graphics.drawString(text, x, y, 20);
	}
	/**
	 * Public wrapper over splitImage without tinting.
	 */
	public static Image[] splitFrames(Image image, int frameW, int frameH,
			int unused) {
		return splitImage(image, frameW, frameH, false);
	}
	/**
	 * Cuts a sheet into cols * rows frames in row order. Each frame is drawn into a white-filled
	 * scratch image at a negative offset and read back. Pixels equal to clipMode then become 0,
	 * and when tint is set the rest are darkened.
	 */
	private static Image[] splitImage(Image image, int fw, int fh, boolean tint) {
		int offset = 0;
		int cols = image.getWidth() / fw;
		int rows = image.getHeight() / fh;
		Image[] images = new Image[cols * rows];
		int[] pixels = new int[fw * fh];
		Image tile = Image.createImage(fw, fh);
		int frameIdx = 0;
		while (frameIdx < cols * rows) {
			// offset falls by fw per frame; % gives the column shift and / the row. For a 96-px
			// sheet with fw 32, offsets 0, -32 and -64 draw from x 0, -32 and -64 on row 0, and
			// offset -96 gives x 0 and y -fh, the next row.
			int srcX = offset % image.getWidth();
			int srcY = offset / image.getWidth() * fh;
			Graphics graphics;
			(graphics = tile.getGraphics()).setColor(16777215);
			graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
			graphics.drawImage(image, srcX, srcY, 20);
			tile.getRGB(pixels, 0, fw, 0, 0, fw, fh);
			// The pixel pass is unrolled ten at a time; the loop after it handles the remainder
			// when the frame size is not a multiple of ten.
			for (int group = 0; group < pixels.length / 10; group++) {
				int p = group * 10;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
				p++;
				if (pixels[p] == clipMode) {
					pixels[p] = 0;
				} else if (tint) {
					pixels[p] = tintColor(pixels[p], 120);
				}
			}
			for (int rest = pixels.length / 10 * 10; rest < pixels.length; rest++) {
				if (pixels[rest] == clipMode) {
					pixels[rest] = 0;
				} else if (tint) {
					pixels[rest] = tintColor(pixels[rest], 120);
				}
			}
			// createRGBImage with alpha processing makes the zeroed pixels fully transparent.
			images[frameIdx] = Image.createRGBImage(pixels, fw, fh, true);
			frameIdx++;
			offset -= fw;
		}
		System.gc();
		return images;
	}
	/**
	 * Keeps full opacity and scales each channel by 120/255, so white 0xFFFFFF becomes 0xFF787878.
	 * The byte cast plus & 0xFF extracts each channel as an unsigned value.
	 */
	private static int tintColor(int color, int level) {
		return 0xFF000000
				| ((byte) (color >> 16) & 0xFF) * 120 / 255 << 16
				| ((byte) (color >> 8) & 0xFF) * 120 / 255 << 8
				| ((byte) color & 0xFF) * 120 / 255;
	}
	/**
	 * Same line breaking as wrapText, without the '&' marker, measuring with smallFont when
	 * layoutType is 1 and largeFont otherwise.
	 */
	public static String[] wrapTextStatic(String src, int maxWidth) {
		int start = 0;
		int lineWidth = 0;
		Vector lines = new Vector();
		src = src + '\n';
		for (int i = 0; i < src.length(); i++) {
			if (layoutType == 1) {
				lineWidth += smallFont.charWidth(src.charAt(i));
			} else {
				lineWidth += largeFont.charWidth(src.charAt(i));
			}
			if (lineWidth >= maxWidth || src.charAt(i) == '\n') {
				lines.addElement(src.substring(start, i));
				start = i;
				if (src.charAt(i) == '\n') {
					start++;
				}
				lineWidth = 0;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}
	/**
	 * Starts play: resets hazards and effects and loads sprite data and blade frames. It then runs
	 * /var.s to completion on the calling thread to define variables, and either queues /start.s
	 * for a new game or restores record 1 of store S1 to resume.
	 */
	private void startGame(boolean resume) {
		if (bgMusic != null) {
			bgMusic.stop();
		}
		stonesActive = false;
		stoneTimer = 0;
		arrowsActive = false;
		arrowTimer = 0;
		fallingActive = false;
		fallTimer = 0;
		this.blinkFrame = 0;
		this.flashActive = false;
		this.flashTick = 0;
		this.finishFrame = 0;
		this.finishing = false;
		this.tintedTilesShown = false;
		spriteData = stagePak.loadData("/x.spr");
		bladeFrames = new Image[4];
		bladeFrames[0] = stagePak.loadImage("/blt1.png");
		bladeFrames[1] = stagePak.loadImage("/blt2.png");
		bladeFrames[2] = stagePak.loadImage("/blt3.png");
		bladeFrames[3] = stagePak.loadImage("/blt4.png");
		// var.s has to run before loadGameState, which fills varTable values by position.
		varTable = new Vector();
		scriptLines = new Vector();
		loadScript(stagePak, "/var.s");
		mode = 3;
		// The stage archive is dropped once its assets are read; script commands open the next
		// one.
		stagePak = null;
		System.gc();
		Image image = corePak.loadImage("/rain.png");
		rainFrames = splitImage(image, 7, 14, false);
		beginLoading("");
		// Fresh hero; inputMode 1 marks it as the player in canMove and spawnActor.
		hero = new Enemy(0, 0, false);
		hero.inputMode = 1;
		mapOffsetY = (mapOffsetX = 0);

		scriptPhase = -1;
		spawnRow = (spawnCol = -1);

		state = 13;
		flushScreen();
		// Runs stepScript here until mode is 5, which happens when var.s ends.
		waitForScript();
		// New game: mode 3 hands /start.s to the run thread, one line per frame.
		if (!resume) {
			loadScript(corePak, "/start.s");
			mode = 3;
			return;
		}
		try {
			RecordStore store;
			// With no save record, the method returns with mode 3 and no script lines queued.
			if ((store = RecordStore.openRecordStore("S1", true))
					.getNumRecords() <= 0) {
				mode = 3;
				store.closeRecordStore();
				return;
			}
			// Mode 5 keeps the run thread from stepping while loadGameState fills scriptLines;
			// setting mode 3 afterwards lets it run the queued M and 6 lines.
			mode = 5;
			scriptLines.removeAllElements();
			beginLoading("");
			flushScreen();
			loadGameState(store.getRecord(1));
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		System.gc();
		mode = 3;
	}

	/**
	 * Reads fields in exactly the order saveGameState writes them; any change to one has to be
	 * mirrored in the other.
	 */
	private void loadGameState(byte[] bytes) {
		try {
			ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
			DataInputStream data;
			short count = (data = new DataInputStream(buffer)).readShort();
			// Values go into varTable by position, so the table must already hold the variables
			// var.s defines, in the same order as when the game was saved.
			for (int idx = 0; idx < count; idx++) {
				((Variable) varTable.elementAt(idx)).value = data
						.readInt();
			}
			mapOffsetX = data.readShort();
			mapOffsetY = data.readShort();
			hero.level = data.readShort();
			hero.experience = data.readInt();
			hero.gold = data.readInt();
			savedMoney = data.readInt();
			hero.hp = data.readInt();
			hero.maxHp = data.readInt();
			hero.rage = data.readInt();
			hero.maxRage = data.readInt();
			hero.attack = data.readInt();
			hero.defense = data.readInt();
			hero.x = data.readShort();
			hero.y = data.readShort();
			hero.slideX = data.readShort();
			hero.slideY = data.readShort();
			hero.facing = data.readByte();
			hero.energy = data.readInt();
			hero.maxEnergy = data.readInt();
			hero.item1 = data.readShort();
			hero.item2 = data.readShort();
			hero.item3 = data.readShort();
			hero.item4 = data.readShort();
			hero.item5 = data.readShort();
			hero.item6 = data.readShort();
			hero.grade = data.readByte();
			scriptPhase = data.readByte();
			// Strings are stored as a one-byte length followed by their bytes.
			byte[] nameBytes = new byte[data.readByte()];
			data.read(nameBytes);
			currentMap = new String(nameBytes);
			byte[] scriptBytes = new byte[data.readByte()];
			data.read(scriptBytes);
			String savedScript = new String(scriptBytes);
			savedMapOffsetX = mapOffsetX;
			savedMapOffsetY = mapOffsetY;
			heroSavedX = hero.x;
			heroSavedY = hero.y;
			heroSavedSlideX = hero.slideX;
			heroSavedSlideY = hero.slideY;
			heroSavedDir = hero.facing;
			restored = true;
			spawnCol = data.readShort();
			spawnRow = data.readShort();
			// scriptPhase is written twice with the same value, and this second read is the one
			// kept.
			scriptPhase = data.readByte();
			byte[] savedBytes = new byte[data.readByte()];
			data.read(savedBytes);
			savedMap = new String(savedBytes);
			byte[] lastBytes = new byte[data.readByte()];
			data.read(lastBytes);
			lastMap = new String(lastBytes);
			scriptPos = 0;
			String mapEntry = new StringBuffer().append("M")
					.append(currentMap).toString();
			scriptLines.addElement(mapEntry);
			String scriptEntry = new StringBuffer().append("6").append(savedScript)
					.toString();
			scriptLines.addElement(scriptEntry);
			data.close();
			buffer.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the full save game to record 1 of store S1 and sets saveFlags[3] so the continue menu
	 * allows loading.
	 */
	private void saveGameState() {
		// A hero at or below 0 hp gains 200 hp, capped at maxHp, before saving.
		if (hero.hp <= 0) {
			healHero(200);
		}
		saveFlags[3] = 1;
		saveSettings();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data;
			(data = new DataOutputStream(buffer)).writeShort(varTable.size());
			for (int idx = 0; idx < varTable.size(); idx++) {
				data.writeInt(((Variable) varTable.elementAt(idx)).value);
			}
			data.writeShort(mapOffsetX);
			data.writeShort(mapOffsetY);
			data.writeShort(hero.level);
			data.writeInt(hero.experience);
			data.writeInt(hero.gold);
			data.writeInt(savedMoney);
			data.writeInt(hero.hp);
			data.writeInt(hero.maxHp);
			data.writeInt(hero.rage);
			data.writeInt(hero.maxRage);
			data.writeInt(hero.attack);
			data.writeInt(hero.defense);
			data.writeShort(hero.x);
			data.writeShort(hero.y);
			data.writeShort(hero.slideX);
			data.writeShort(hero.slideY);
			data.writeByte(hero.facing);
			data.writeInt(hero.energy);
			data.writeInt(hero.maxEnergy);
			data.writeShort(hero.item1);
			data.writeShort(hero.item2);
			data.writeShort(hero.item3);
			data.writeShort(hero.item4);
			data.writeShort(hero.item5);
			data.writeShort(hero.item6);
			data.writeByte(hero.grade);
			data.writeByte(scriptPhase);
			data.writeByte(currentMap.length());
			data.write(currentMap.getBytes());
			// loadedMap is stored in the slot loadGameState reads back as the script to restart.
			data.writeByte(loadedMap.length());
			data.write(loadedMap.getBytes());
			data.writeShort(spawnCol);
			data.writeShort(spawnRow);
			data.writeByte(scriptPhase);
			data.writeByte(savedMap.length());
			data.write(savedMap.getBytes());
			data.writeByte(lastMap.length());
			data.write(lastMap.getBytes());
			RecordStore store;
			if ((store = RecordStore.openRecordStore("S1", true))
					.getNumRecords() > 0) {
				store.setRecord(1, buffer.toByteArray(), 0,
						buffer.toByteArray().length);
			} else {
				store.addRecord(buffer.toByteArray(), 0,
						buffer.toByteArray().length);
			}
			data.close();
			buffer.close();
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	/**
	 * Empties actors, the hero included (loadLevel adds it back), and replaces the image cache
	 * with maxRecords empty slots.
	 */
	private static void clearStage() {
		actors.removeAllElements();
		imageKeys = null;
		imageCache = null;
		System.gc();
		imageKeys = new String[maxRecords];
		imageCache = new Image[maxRecords];
		imageCount = 0;
	}
	/**
	 * Out-of-range indices give null instead of an exception.
	 */
	private static Object elementOrNull(Vector list, int idx) {
		if (idx >= 0 && idx < list.size()) {
			return list.elementAt(idx);
		}
		return null;
	}
	/**
	 * With reloading true the lookup is skipped and a fresh entry is always added; every new entry
	 * uses one of the maxRecords slots until clearStage.
	 */
	public static Image cachedImage(PakFile pak, String path, boolean reloading) {
		// Linear search over the filled slots by exact path.
		int found = -1;
		for (int i = 0; i < imageCount; i++) {
			if (path.compareTo(imageKeys[i]) == 0 && !reloading) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			imageKeys[imageCount] = path;
			imageCache[imageCount] = pak.loadImage(path, reloading);
			imageCount++;
			return imageCache[imageCount - 1];
		}
		return imageCache[found];
	}
	/**
	 * Switches to another stage archive: shows the loading screen, clears projectiles, tiles,
	 * actors and the image cache, then opens the pak. startScript later copies levelName into
	 * currentMap.
	 */
	private void loadStage(String stageName) {
		state = 13;
		this.levelName = stageName;
		clearEntities();
		clearStage();
		stagePak = null;
		System.gc();
		stagePak = new PakFile(stageName, true);
	}
	/**
	 * First tile column under the left screen edge: offset -50 with 16-px tiles gives 3. Returns 0
	 * before a map sets tileWidth.
	 */
	private int viewColOffset() {
		if (tileWidth <= 0) {
			return 0;
		}
		return Math.abs(mapOffsetX) / tileWidth;
	}

	private int viewRowOffset() {
		if (tileHeight <= 0) {
			return 0;
		}
		return Math.abs(mapOffsetY) / tileHeight;
	}

	/**
	 * One extra column is drawn when the view is not flush with the map's right edge, covering the
	 * partly visible tile.
	 */
	private int visibleCols() {
		if (mapCols * tileWidth + mapOffsetX == screenWidth) {
			return viewCols;
		}
		return viewCols + 1;
	}

	private int visibleRows() {
		if (mapRows * tileHeight + mapOffsetY == screenHeight) {
			return viewRows;
		}
		return viewRows + 1;
	}
	/**
	 * Returns the first byte of the cell at (col, row) as a positive tile number. Cells take two
	 * bytes after the 4-byte header, so col 3, row 2 on a 20-column map reads byte 2 * 43 + 4 =
	 * 90.
	 */
	private byte tileAt(int col, int row, int layer) {
		int index = mapCols * row + col;
		return (byte) Math.abs(mapData[(index << 1) + 4]);
	}
	private byte readByte() {
		byte value = mapData[this.readPos];
		this.readPos++;
		return value;
	}
	/**
	 * Loads a map: picks the weather, resets actors with the hero first, parses the header and
	 * trigger table, slices the tile image twice, sizes the view and builds the floor cache.
	 */
	private boolean loadLevel(String mapPath, String imagePath) {
		mode = 4;
		mapOffsetY = (mapOffsetX = 0);
		// Remembers the script that issued this load; saveGameState stores it as the script to
		// restart.
		loadedMap = scriptName;
		// Two independent draws: rain when the first % 4 is 0, otherwise wind when the second is
		// 1, otherwise neither.
		if (rng.nextInt() % 4 == 0) {
			rainActive = true;
			windActive = false;
		} else if (rng.nextInt() % 4 == 1) {
			rainActive = false;
			windActive = true;
		} else {
			rainActive = (windActive = false);
		}
		npcNames = null;
		clearStage();
		nextActorId = 0;
		actors.addElement(hero);
		hero.reset();
		levelAtLoad = hero.level;
		readPos = 0;
		mapData = stagePak.loadData(mapPath);
		mapCols = readByte();
		mapRows = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		// Cell bytes are skipped here and read in place later by tileAt and isWalkable.
		readPos += mapCols * mapRows * tileDepth;
		byte npcCount = readByte();
		npcNames = new String[npcCount];
		npcIds = new int[npcCount];
		int npcIdx = 0;
		for (int idx = 0; idx < npcCount; idx++) {
			// Two-byte id with a signed high byte and masked low byte, so bytes 0x01, 0x2C give
			// 300. A one-byte length and the name bytes follow.
			int npcId = (readByte() << 8) | (readByte() & 255);
			byte nameLength = readByte();
			npcIds[npcIdx] = npcId;
			String npcName = new String(mapData, readPos, nameLength);
			readPos += nameLength;
			npcNames[npcIdx] = npcName;
			npcIdx++;
		}
		walkableTile = readByte();
		clearEntities();
		plainTiles = null;
		tintedTiles = null;
		Image image = stagePak.loadImage(imagePath);
		// Both tile sets are kept so the special attack can switch to the tinted one without
		// reloading.
		tintedTiles = splitImage(image, tileWidth, tileHeight, true);
		plainTiles = splitImage(image, tileWidth, tileHeight, false);
		System.gc();
		tiles = plainTiles;
		// Rounded up so a partial tile at the edge is counted: 240 / 36 gives 6, and 6 * 36 = 216
		// < 240, so viewCols becomes 7.
		viewCols = screenWidth / tileWidth;
		viewRows = screenHeight / tileHeight;
		if (viewCols * tileWidth != screenWidth) {
			viewCols++;
		}
		if (viewRows * tileHeight != screenHeight) {
			viewRows++;
		}
		buildMapCache();
		mode = 3;
		return true;
	}
	/**
	 * Needs tiles and walkableTile set first; it is called again when the tile set switches to
	 * tinted.
	 */
	public final void buildMapCache() {
		Graphics graphics = (tileCache = Image.createImage(3 * tileWidth, 3
				* tileHeight)).getGraphics();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				drawImage(graphics, tiles[walkableTile - 1], i * tileWidth, j
						* tileHeight);
			}
		}
	}
	/**
	 * Clears projectiles, lets the hero fire again, and releases the current tile set.
	 */
	private void clearEntities() {
		projectiles.removeAllElements();
		if (!hero.canSpawn) {
			hero.canSpawn = true;
		}
		tiles = null;
		System.gc();
	}
	/**
	 * Trigger ids are tile indices. Returns the entry index, or -1 when no entry matches; entries
	 * whose name was cleared are ignored.
	 */
	private int indexOfNpc(int npcId) {
		for (int idx = 0; idx < npcIds.length; idx++) {
			if (npcId == npcIds[idx] && npcNames[idx] != null) {
				return idx;
			}
		}
		return -1;
	}
	/**
	 * True for -6, 53 and -5, the codes treated as confirm elsewhere in this class.
	 */
	public static boolean isSelectKey(int keyCode) {
		if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
			return false;
		}
		return true;
	}
	/**
	 * Key input: states 85 and 86 handle their own keys first, then the switch on state routes
	 * keys to play controls, menus and text pages. Throughout, -6 acts as the left soft key and -7
	 * as the right.
	 */
	public final void keyPressed(int keyCode) {
		if (loadingLock) {
			return;
		}
		if(keyCode == -11)
		{
			return;
		}
		if (state == 85) {
			switch (keyCode) {
			case -7:
				MainMidlet.exitApp();
				break;
			case -6:
				// Confirm hands work to TaskRunner on a new thread so this callback returns at
				// once.
				new Thread(new TaskRunner(this)).start();
				break;
			case -2:
				// Down and up scroll the offer text by one font height.
				this.scrollOffset += font.getHeight();
				break;
			case -1:
				this.scrollOffset -= font.getHeight();
				break;
			default:
				break;
			}
		}
		if (state == 86) {
			switch (keyCode) {
			case -7:
				MainMidlet.exitApp();
				break;
			case -6:
				new Thread(new LoadTask(this)).start();
				break;
			case -2:
				this.scrollOffset += font.getHeight();
				break;
			case -1:
				this.scrollOffset -= font.getHeight();
				break;
			default:
				break;
			}
		}
		switch (state) {
        case 11:
            switch (keyCode) {
            // Right soft key opens the pause menu, the same way showPauseMenu does.
            case -7: {
                String[] items = new String[pauseMenuItems.length];
                for (int idx = 0; idx < pauseMenuItems.length; idx++) {
                    items[idx] = pauseMenuItems[idx];
                }
                menuCurrent = new Menu(null, items, 22, 100,
                        pauseMenuItems.length, 1, 55 + widthAdjust);
                menuCurrent.centerVertically();
                menuCurrent.resetCursor();
                menuCurrent.setActive(true);
                state = 18;
                break;
            }
            case -5:
            case 53:
                fireHeld = true;
                // A third quick tap of the attack key triggers the sweep attack.
                if (keyTapCount == 2) {
                    keyTapCount = 0;
                    hero.resetAction();
                    hero.setAction((byte) 3);
                } else if (hero.setAction((byte) 1)) {
                    if (System.currentTimeMillis() - lastKeyTime < 550L) {
                        keyTapCount++;
                    } else {
                        keyTapCount = 0;
                    }
                }
                lastKeyTime = System.currentTimeMillis();
                break;
            case -4:
                rightHeld = true;
                break;
            case -3:
                leftHeld = true;
                break;
            case -2:
                downHeld = true;
                break;
            case -1:
                upHeld = true;
                break;
            case 35:
                // # needs the hero idle (state 0) and at least 50 rage. It starts the blade
                // animation in state 50 and, when saveFlags[1] is set, swaps in the tinted tiles.
                if (hero.state == 0 && hero.rage / 50 >= 1) {
                    flashActive = true;
                    finishing = true;
                    state = 50;
                    if (saveFlags[1] == 1) {
                        tiles = tintedTiles;
                        buildMapCache();
                        tintedTilesShown = true;
                    }
                }
                break;
            case 42:
                // * refills hp and adds 50 rage, capped at maxRage.
                hero.rage += 50;
                hero.hp = hero.maxHp;
                if (hero.rage > hero.maxRage) {
                    hero.rage = hero.maxRage;
                }
                break;
            case 48:
                showMinimap = !showMinimap;
                break;
            // Keys 1, 7 and 9 do nothing when pressed in play.
            case 49:
            case 55:
            case 57:
                break;
            case 50:
                upHeld = true;
                break;
            // Key 3 starts hero action 2.
            case 51:
                hero.setAction((byte) 2);
                break;
            case 52:
                leftHeld = true;
                break;
            case 54:
                rightHeld = true;
                break;
            case 56:
                downHeld = true;
                break;
            default:
                break;
            }
            return;
        case 12:
            mode = 3;
            state = 11;
            return;
        case 14:
            return;
        case 18:
            menuCurrent.handleKey(keyCode);
            // Only the back keys close the menu here; every other key has already been handled by
            // the menu.
            if (keyCode != -7
                    && keyCode != -11) {
                break;
            }
            menuCurrent = null;
            state = 11;
            return;
        case 41:
            infoMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != -11) {
                break;
            }
            infoMenu = null;
            System.gc();
            state = 104;
            return;
        case 42:
            if (keyCode != -7 && keyCode != -11) {
                break;
            }
            state = 11;
            return;
        case 48:
            this.optionsMenu.handleKey(keyCode);
            // optionsMenu is tested again because handling the key may have cleared it.
            if (keyCode != -7 && keyCode != -11 || this.optionsMenu == null) {
                break;
            }
            this.optionsMenu = null;
            System.gc();
            state = 104;
            this.mainMenu.resetCursor();
            return;
        case 49:
            this.optionsMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != -11 || this.optionsMenu == null) {
                break;
            }
            this.optionsMenu = null;
            System.gc();
            state = 18;
            this.menuCurrent.resetCursor();
            return;
        case 51:
            this.continueMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != -11) {
                break;
            }
            this.continueMenu = null;
            System.gc();
            state = 104;
            return;
        case 52:
            // Right soft key leaves the pause notice, restoring the saved state and, when music is
            // enabled, restarting it at volume 80.
            if (keyCode == -7) {
                state = savedState;
                if (saveFlags[0] == 1 && bgMusic != null) {
                    bgMusic.setVolume(80);
                    bgMusic.play(true);
                }
                repaint();
                return;
            }
            break;
        // Any key on the press-any-key screen builds the main menu.
        case 101: {
            String[] items = new String[mainMenuItems.length];
            for (int idx = 0; idx < mainMenuItems.length; idx++) {
                items[idx] = mainMenuItems[idx];
            }
            this.mainMenu = new Menu(null, items, 23, 101, mainMenuItems.length, 1, 60);
            this.mainMenu.itemSpacingY = 30;
            this.mainMenu.align = 1;
            state = 104;
            repaint();
            return;
        }
        case 102:
            this.textMenuA.handleKey(keyCode);
            // Story and about pages return to the info menu; the controls page (103) returns to
            // returnState.
            if (keyCode == -7 || keyCode == -11) {
                this.textMenuA = null;
                state = 41;
            }
            repaint();
            serviceRepaints();
            return;
        case 103:
            this.textMenuB.handleKey(keyCode);
            if (keyCode == -7 || keyCode == -11) {
                this.textMenuB = null;
                state = this.returnState;
            }
            repaint();
            serviceRepaints();
            break;
        // Main menu: the cursor is read after the menu handles the key, and confirm keys act on
        // it.
        case 104:
            mainMenu.handleKey(keyCode);
            menuCursor = mainMenu.getSelectedIndex();
            switch (keyCode) {
            case -11:
            case -7:
                state = 101;
                break;
            case -6:
            case -5:
            case 53:
                switch (menuCursor) {
                // Start leads to offer screen 85, whose paint opens the continue menu once
                // progress is 2.
                case 0:
                    state = 85;
                    break;
                case 1: {
                    int length;
                    String[] items = new String[length = infoItems.length];
                    for (int idx = 0; idx < length; idx++) {
                        items[idx] = infoItems[idx];
                    }
                    infoMenu = new Menu(null, items, 22, 100, length, 1, 53 + widthAdjust);
                    infoMenu.centerHorizontally();
                    infoMenu.resetCursor();
                    infoMenu.setActive(true);
                    state = 41;
                    break;
                }
                case 2: {
                    int length;
                    String[] items = new String[length = settingItems.length];
                    for (int idx = 0; idx < length; idx++) {
                        items[idx] = settingItems[idx];
                    }
                    optionsMenu = new Menu(null, items, 22, 100, length, 1, 100 + optionWidthAdjust);
                    updateOptionLabels();
                    optionsMenu.centerHorizontally();
                    optionsMenu.resetCursor();
                    optionsMenu.setActive(true);
                    state = 48;
                    break;
                }
                case 3:
                    state = -1;
                    if (bgMusic != null) {
                        bgMusic.stop();
                    }
                    MainMidlet.exitApp();
                    // falls through: the portal page is opened on exit
                case 4:
                    try {
                        MainMidlet.instance.platformRequest(serverUrl);
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
                repaint();
                serviceRepaints();
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }
    /**
     * Any release clears every held flag and the hold counter, so letting go of one key stops
     * movement even while another is down. A charging hero (state 4) is reset first.
     */
    protected final void keyReleased(int keyCode) {
        if (hero != null && hero.state == 4) {
            hero.resetAction();
        }
        rightHeld = (leftHeld = (downHeld = (upHeld = (starHeld = (fireHeld = false)))));
        holdTicks = 0;
        switch (keyCode) {
            case -5:
            case 53:
                return;
            case -4:
            case 54:
                rightHeld = false;
                return;
            case -3:
            case 52:
                leftHeld = false;
                return;
            case -2:
            case 56:
                downHeld = false;
                return;
            case -1:
            case 50:
                upHeld = false;
                return;
            case 42:
                starHeld = false;
                return;
            case 49:
                upHeld = false;
                leftHeld = false;
                return;
            case 51:
                upHeld = false;
                rightHeld = false;
                return;
            case 55:
                downHeld = false;
                leftHeld = false;
                return;
            case 57:
                downHeld = false;
                rightHeld = false;
                return;
            default:
                return;
        }
    }
    /**
     * Menu callback dispatching by source: the continue, settings, pause and info menus each map
     * an option index to an action.
     */
    public final void onMenuSelected(Object source, int option) {
        if (source == this.continueMenu) {
            switch (option) {
                case 0:
                    // Menu and backdrop images are released before startGame loads the stage
                    // assets.
                    if (this.mainMenu != null) {
                        this.mainMenu = null;
                    }
                    if (this.continueMenu != null) {
                        this.continueMenu = null;
                    }
                    backgroundImage = null;
                    mapBackground = null;
                    System.gc();
                    startGame(false);
                    return;
                case 1:
                    // Without a save (saveFlags[3] is 0), a 2-second notice is shown and the
                    // continue menu returns when it expires.
                    if (saveFlags[3] == 0) {
                        String text = "没有保存数据！";
                        this.dialogLimit = 2000;
                        int length;
                        if ((length = (dialogLines = wrapTextStatic(text, screenWidth - 40)).length) >= 5) {
                            length = 4;
                        }
                        this.dialogMenu = new Menu(null, dialogLines, 8, (screenHeight - dialogLines.length * 17) / 2, length, 1, screenWidth - 26);
                        this.dialogMenu.showFrame = false;
                        this.dialogMenu.keepOpen = false;
                        this.dialogMenu.setActive(true);
                        this.dialogMenu.centerVertically();
                        this.returnState = state;
                        state = 14;
                        return;
                    }
                    if (this.mainMenu != null) {
                        this.mainMenu = null;
                    }
                    if (this.continueMenu != null) {
                        this.continueMenu = null;
                    }
                    backgroundImage = null;
                    mapBackground = null;
                    System.gc();
                    startGame(true);
                    return;
                default:
                    return;
            }
        }
        if (source == this.optionsMenu) {
            switch (option) {
                case 0:
                    if (saveFlags[0] == 1) {
                        setMusicEnabled(false);
                    } else {
                        setMusicEnabled(true);
                    }
                    updateOptionLabels();
                    // A live mainMenu sends the settings back to state 48; otherwise they go to
                    // 49, drawn over the game.
                    if (this.mainMenu != null) {
                        state = 48;
                        return;
                    } else {
                        state = 49;
                        return;
                    }
                case 1:
                    if (saveFlags[1] == 1) {
                        setEffectsEnabled(false);
                    } else {
                        setEffectsEnabled(true);
                    }
                    updateOptionLabels();
                    if (this.mainMenu != null) {
                        state = 48;
                        return;
                    } else {
                        state = 49;
                        return;
                    }
                case 2:
                    if (saveFlags[2] == 1) {
                        setTransparencyEnabled(false);
                    } else {
                        setTransparencyEnabled(true);
                    }
                    updateOptionLabels();
                    if (this.mainMenu != null) {
                        state = 48;
                        return;
                    } else {
                        state = 49;
                        return;
                    }
                default:
                    return;
            }
        }

        Menu menu = (Menu) source;

        if (menu == this.menuCurrent) {
            switch (option) {
                case 0:
                    this.menuCurrent = null;
                    state = 11;
                    return;
                case 1: {
                    String[] controlLines = wrapTextStatic(controlHelp[0], screenWidth - 20);
                    // Text pages are borderless white-text menus showing 8 lines from y 5 across
                    // the full screen width.
                    this.textMenuB = new Menu(null, controlLines, -2, 5, 8, 1, screenWidth);
                    this.textMenuB.showFrame = false;
                    this.textMenuB.textColor = 16777215;
                    this.textMenuB.showArrows = false;
                    this.textMenuB.keepOpen = true;
                    this.returnState = 18;
                    state = 103;
                    return;
                }
                case 2: {
                    int length;
                    String[] optionsList = new String[length = settingItems.length];
                    for (int i = 0; i < length; i++) {
                        optionsList[i] = settingItems[i];
                    }
                    this.optionsMenu = new Menu(null, optionsList, 22, 12, length, 1, 100 + optionWidthAdjust);
                    updateOptionLabels();
                    this.optionsMenu.centerVertically();
                    this.optionsMenu.resetCursor();
                    this.optionsMenu.setActive(true);
                    state = 49;
                    return;
                }
                case 3:
                    // Save and quit: shows a notice, freezes the hero in a neutral action, writes
                    // the save, then resetStage returns to the title screens.
                    showDialog("正在保存数据...", 3000, false);
                    flushScreen();
                    hero.stateTime = 9999;
                    hero.action = 0;
                    hero.state = 0;
                    this.flashActive = false;
                    saveGameState();
                    resetStage();
                    return;
                default:
                    return;
            }
        }
        if (menu == this.infoMenu) {
            switch (option) {
                case 0: {
                    String[] storyLines = wrapTextStatic(storyTexts[0], screenWidth - 20);
                    this.textMenuA = new Menu(null, storyLines, -2, 5, 8, 1, screenWidth);
                    this.textMenuA.showFrame = false;
                    this.textMenuA.textColor = 16777215;
                    this.textMenuA.showArrows = false;
                    this.textMenuA.keepOpen = true;
                    state = 102;
                    return;
                }
                case 1: {
                    String[] controlLines = wrapTextStatic(controlHelp[0], screenWidth - 20);
                    this.textMenuB = new Menu(null, controlLines, -2, 5, 8, 1, screenWidth);
                    this.textMenuB.showFrame = false;
                    this.textMenuB.textColor = 16777215;
                    this.textMenuB.showArrows = false;
                    this.textMenuB.keepOpen = true;
                    this.returnState = 41;
                    state = 103;
                    return;
                }
                case 2: {
                    String[] storyLines2 = wrapTextStatic(storyTexts[1], screenWidth - 20);
                    this.textMenuA = new Menu(null, storyLines2, -2, 5, 8, 1, screenWidth);
                    this.textMenuA.showFrame = false;
                    this.textMenuA.textColor = 16777215;
                    this.textMenuA.showArrows = false;
                    this.textMenuA.keepOpen = true;
                    state = 102;
                    return;
                }
                default:
                    return;
            }
        }
    }
    /**
     * Adds hp and caps it at maxHp.
     */
    private static void healHero(int amount) {
        hero.hp += amount;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    /**
     * Adds rage and caps it at maxRage.
     */
    public static void addRage(int amount) {
        hero.rage += amount;
        if (hero.rage >= hero.maxRage) {
            hero.rage = hero.maxRage;
        }
    }

    /**
     * Picks stoneCount tiles inside the current view where the tile and the one below are floor,
     * walkable and free of actors, retrying random spots until each one fits.
     */
    private void placeStones() {
        stonesActive = true;
        stoneTimer = 0;
        int y = 0;
        int x = 0;
        // View origin in tiles; random spots are chosen relative to it, so offset -64 with 16-px
        // tiles starts at column 4.
        int baseX = -mapOffsetX / tileWidth;
        int baseY = -mapOffsetY / tileHeight;
        boolean found = false;
        for (int idx = 0; idx < stoneCount; idx++) {
            while (!found) {
                x = Math.abs(rng.nextInt() % (screenWidth / tileWidth));
                y = Math.abs(rng.nextInt() % (screenHeight / tileHeight));
                if (tileAt(baseX + x, baseY + y, 0) == walkableTile
                        && tileAt(baseX + x, baseY + y + 1, 0) == walkableTile
                        && isWalkable((baseY + y) * mapCols + baseX + x)
                        && isWalkable((baseY + y + 1) * mapCols + baseX + x)
                        && !isOccupied(baseX + x, baseY + y)) {
                    found = true;
                }
            }
            stonesX[idx] = baseX + x;
            stonesY[idx] = baseY + y;
            found = false;
        }
    }
    /**
     * Three arrows spaced a third of the screen apart starting 10 px in (x 10, 90 and 170 on a
     * 240-px screen). They start 35 px above the view, shifted by a random value between -19 and
     * 19.
     */
    private void spawnArrows() {
        arrowsActive = true;
        arrowTimer = 0;
        for (int idx = 0; idx < arrowCount; idx++) {
            arrowsX[idx] = -mapOffsetX + 10 + (idx * screenWidth / 3);
            arrowsY[idx] = -mapOffsetY - 35 + (rng.nextInt() % 20);
        }
    }
    /**
     * Builds a cascade from above the top-right corner. Each stone sits 11 to 29 px right and down
     * of the previous one, and every fifth starts a new row 25 px above the stone five places
     * back.
     */
    private void spawnFallingStones() {
        fallingActive = true;
        fallTimer = 0;
        fallX[0] = -mapOffsetX + screenWidth - 40;
        fallY[0] = -mapOffsetY - 60;
        for (int idx = 1; idx < fallingCount; idx++) {
            fallVisible[idx] = true;
            if (idx % 5 == 0) {
                fallX[idx] = fallX[idx - 5] + 20 + (rng.nextInt() % 10);
                fallY[idx] = fallY[idx - 5] - 25;
            } else {
                fallX[idx] = fallX[idx - 1] + 20 + (rng.nextInt() % 10);
                fallY[idx] = fallY[idx - 1] + 20 + (rng.nextInt() % 10);
            }
        }
    }
    /**
     * repaint plus serviceRepaints makes paint run before this returns.
     */
    private void flushScreen() {
        repaint();
        serviceRepaints();
    }
    /**
     * Draws the screen for the current state. Play-type states share the map path, menus draw over
     * a background image, and loading, text, pause and offer screens draw their own layouts.
     */
    public final void paint(Graphics screen) {
		if (layoutType == 1) {
			screen.setFont(smallFont);
		} else {
			screen.setFont(largeFont);
		}
		this.gfx = screen;
		switch (state) {
		case 11:
		case 18:
		case 42:
		case 43:
		case 49:
		case 50:
					screen.setColor(0);
					screen.fillRect(0, 0, screenWidth, screenHeight);
					try {
						// Map drawing needs a loaded map, that is, non-zero tile sizes.
						if (tileWidth != 0
								&& tileHeight != 0
				         && state != 13) {
							// First pass lays the 3x3 floor block every third tile; the second
							// pass draws each non-floor, non-empty tile over it.
							for (int row = viewRowOffset(); row < viewRowOffset()
									+ visibleRows(); row += 3) {
								for (int col = viewColOffset(); col < viewColOffset()
										+ visibleCols(); col += 3) {
									drawImage(screen, tileCache, col * tileWidth
											+ mapOffsetX, row * tileHeight
											+ mapOffsetY);
								}
							}
							for (int row = viewRowOffset(); row < viewRowOffset()
									+ visibleRows(); row++) {
								for (int col = viewColOffset(); col < viewColOffset()
										+ visibleCols(); col++) {
									if (row < mapRows
											&& col < mapCols
											&& row >= 0
											&& col >= 0
											&& tileAt(col, row, 0) != 0
											&& tileAt(col, row, 0) != walkableTile) {
										drawImage(screen,
												tiles[tileAt(col, row,
														0) - 1], col
														* tileWidth
														+ mapOffsetX, row
														* tileHeight
														+ mapOffsetY);
									}
								}
							}
							// Stones animate with two fire frames. Their timer advances only in
							// play, so pausing freezes them, and they vanish after 70 play frames.
							if (stonesActive) {
								for (int idx = 0; idx < stoneCount; idx++) {
									drawImage(screen, fireFrames[stoneTimer % 2],
											stonesX[idx] * tileWidth
													+ mapOffsetX, stonesY[idx]
													* tileHeight
													+ mapOffsetY);
								}
								if (state == 11) {
									stoneTimer++;
								}
								if (stoneTimer >= 70) {
									stonesActive = false;
									stoneTimer = 0;
								}
							}
							// Draw actors sorted by their bottom edge so nearer ones overlap farther ones.
							int count;
							int[] ys = new int[count = actors.size()];
							int[] ids = new int[count];
							int sorting = 1;
							Enemy first = (Enemy) actors.elementAt(0);
							ys[0] = first.y + first.height;
							ids[0] = 0;
							// Selection sort on bottom edges: the first pass fills ys and ids from
							// actors, and each pass moves the smallest remaining edge to pos and
							// draws that actor at once. For edges 50, 30, 40 the draw order is
							// actor 1, 2, 0.
							for (int pos = 0; pos <= count - 1; pos++) {
								if (pos < count - 1) {
									int minY = ys[pos];
									int minId = ids[pos];
									int minIdx = pos;
									for (int j = pos + 1; j < count; j++) {
										if (sorting != 0) {
											Enemy other = (Enemy) actors
													.elementAt(j);
											ys[j] = other.y + other.height;
											ids[j] = j;
										}
										if (ys[j] < minY) {
											minY = ys[j];
											minId = ids[j];
											minIdx = j;
										}
									}
									sorting = 0;
									ys[minIdx] = ys[pos];
									ys[pos] = minY;
									ids[minIdx] = ids[pos];
									ids[pos] = minId;
								}
								Enemy other;
								// Only collidable actors overlapping the view are drawn.
								if ((other = (Enemy) actors
										.elementAt(ids[pos])).collidable && isOnScreen(other)) {
									other.draw(screen, mapOffsetX, mapOffsetY);
								}
							}
							if (finishing) {
								// Eight animation frames, two per blade image, centred on the
								// hero's box; afterwards play resumes with hero action 6.
								if (finishFrame < 8) {
									int frame = finishFrame / 2;
									screen
											.drawImage(
													bladeFrames[frame],
													hero.x + hero.boxX + mapOffsetX
															+ hero.boxW / 2
															- bladeFrames[frame]
																	.getWidth()
															/ 2 - 1,
													hero.y + hero.boxY + mapOffsetY
															- bladeFrames[frame]
																	.getHeight()
															/ 2 - 8, 20);
									finishFrame++;
								} else {
									finishFrame = 0;
									finishing = false;
									state = 11;
									hero.setAction((byte) 6);
								}
							}
							// Arrows fall arrowSpeed px per play frame and stop after 60 frames.
							if (arrowsActive) {
								if (state == 11) {
									arrowTimer++;
								}
								for (int idx = 0; idx < arrowCount; idx++) {
									drawImage(screen, stoneFrames[arrowTimer % 3],
											arrowsX[idx] + mapOffsetX,
											arrowsY[idx] + mapOffsetY);
									if (state == 11) {
										arrowsY[idx] += arrowSpeed;
									}
								}
								if (arrowTimer >= 60) {
									arrowsActive = false;
									arrowTimer = 0;
								}
							}
							// Falling stones move left and down by fallSpeed each play frame and
							// stop after 100 frames; hidden ones keep moving.
							if (fallingActive) {
								if (state == 11) {
									fallTimer++;
								}
								for (int idx = 0; idx < fallingCount; idx++) {
									if (fallVisible[idx]) {
										drawImage(screen, arrowFrames[6],
												fallX[idx] + mapOffsetX,
												fallY[idx] + mapOffsetY);
									}
									if (state == 11) {
										fallX[idx] -= fallSpeed;
										fallY[idx] += fallSpeed;
									}
								}
								if (fallTimer >= 100) {
									fallingActive = false;
									fallTimer = 0;
								}
							}
							// Minimap: floor tiles appear as black dots 4 px apart, trigger tiles
							// as yellow squares, and the hero as an outlined red square.
							if (showMinimap) {
								int offX = (screenWidth - (mapCols << 1)) / 2;
								int offY = (screenHeight - (mapRows << 1)) / 2;
								for (int row = 0; row < mapRows; row++) {
									for (int col = 0; col < mapCols; col++) {
										if (tileAt(col, row, 0) == walkableTile) {
											this.gfx.setColor(0);
											this.gfx.fillRect(
													(col << 2) + offX + 40,
													(row << 2) + offY - 70,
													1, 1);
										}
										if (indexOfNpc(row * mapCols + col) != -1) {
											this.gfx.setColor(16776960);
											this.gfx.fillRect(
													(col << 2) + offX + 40,
													(row << 2) + offY - 70,
													2, 2);
										}
									}
								}
								this.gfx.setColor(16711680);
								this.gfx.fillRect((hero.x / 16 << 1) + offX + 40,
										(hero.y / 16 << 1) + offY - 70, 3, 3);
								this.gfx.setColor(0);
								this.gfx.drawRect((hero.x / 16 << 1) + offX + 40,
										(hero.y / 16 << 1) + offY - 70, 3, 3);
							}
							// Overlays are drawn after every actor so they stay on top.
							for (int idx = 0; idx < actors.size(); idx++) {
								((Enemy) elementOrNull(actors, idx))
										.drawOverlay(this.gfx);
							}
						}
						for (int idx = 0; idx < projectiles.size(); idx++) {
							((BulletSpawner) elementOrNull(projectiles,
									idx)).draw(screen, mapOffsetX, mapOffsetY);
						}
						if (rainActive) {
							this.bulletPool.drawWeather(screen, 1);
						}
						if (windActive) {
							this.bulletPool.drawWeather(screen, 2);
						}
						// HP bar: 38 px when full, with the lost part covered in black. hp 30 of
						// 60 gives hpWidth 19, covering 19 px from x 66.
						drawImage(screen, hpBarImage, 43, 12);
						screen.setColor(0);
						int hpWidth = hero.hp * 38 / hero.maxHp;
						screen.fillRect(hpWidth + 47, 20, 38 - hpWidth, 6);
						// Rage gauge in tiers of 50. Rage 80 gives tier 1, remainder 30 and an
						// 18-px fill, with hpFrames[2] as the base and hpFrames[1] revealed from
						// the bottom. Rage of 150 or more is clamped to 150 here and shown as a
						// full tier 2.
						int rageTier = hero.rage / 50;
						int rageRest = hero.rage % 50;
						if (hero.rage >= 150) {
							hero.rage = 150;
							rageTier = 2;
							rageRest = 50;
						}
						int rageBar = rageRest * 30 / 50;
						drawImage(screen, hpFrames[3 - rageTier], 5, 2);
						drawImageClipped(screen, hpFrames[3 - rageTier - 1], 5,
								37 - rageBar, 0, 35 - rageBar, 41, rageBar);
						if (this.menuCurrent != null) {
							this.menuCurrent.draw(screen);
						}
						if (this.optionsMenu != null) {
							this.optionsMenu.draw(screen);
						}
						// Hints: blinkFrame wraps at 249, so blinkFrame / 50 stays within the five
						// labels.
						if (saveFlags[2] == 1) {
							this.blinkFrame++;
							if (this.blinkFrame >= 249) {
								this.blinkFrame = 0;
							}
							screen.setFont(smallFont);
							drawOutlinedString(screen,
									attackLabels[this.blinkFrame / 50], 10,
									screenHeight - 20 + offsetX, 0,
									16776960);
							screen.setFont(largeFont);
						}
						// Special-attack caption uses plwordFrames[rage / 50 - 1]. It holds at x 5
						// for the first frames, then slides right 5 px per frame, and stops after
						// 50 play frames.
						if (this.flashActive && hero.rage / 50 - 1 >= 0
								&& hero.rage / 50 - 1 <= 2) {
							if (flashTick > 5) {
								screen.drawImage(plwordFrames[hero.rage / 50 - 1],
										(flashTick - 5) * 5, screenHeight - 50,
										20);
							} else {
								screen.drawImage(plwordFrames[hero.rage / 50 - 1], 5,
										screenHeight - 50, 20);
							}
							if (state == 11) {
								flashTick++;
							}
							if (flashTick >= 50) {
								flashTick = 0;
								this.flashActive = false;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
			// Loading screen: percent is 100 * scriptPos / scriptSize, capped at 100, so 6 of 12
			// lines gives 50% and a 15-px bar. With scriptSize 0 it stops after the text.
			case 13: {
				screen.setColor(0);
				screen.fillRect(0, 0, screenWidth, screenHeight);
				screen.setColor(16777215);
				String loadingText = "加载中...";
				int textX = (screenWidth - stringWidth(loadingText, smallFont)) / 2;
				screen.drawString(loadingText, textX - 20, screenHeight / 2 + 20,
						20);
				if (scriptSize <= 0) {
					return;
				}
				int percent;
				if ((percent = 100 * scriptPos / scriptSize) >= 100) {
					percent = 100;
				}
				screen.drawString(new StringBuffer().append(percent).append("%")
						.toString(), textX + 45 + widthAdjust - 10, screenHeight / 2 + 20,
						20);
				// The bar appears only for scripts longer than five measured lines; paint requests
				// another repaint to keep it updating.
				drawImage(screen, hpFrames[3], (screenWidth - 41) / 2, 115);
				int barH;
				if ((barH = scriptPos * 30 / scriptSize) > 30) {
					barH = 30;
				}
				if (scriptSize > 5) {
					drawImageClipped(screen, hpFrames[2],
							(screenWidth - 41) / 2, 150 - barH, 0, 35 - barH,
							41, barH);
				}
				repaint();
				break;
			}
			case 14:
				if (this.dialogMenu != null) {
					this.dialogMenu.draw(screen);
				}
				break;
			// Main and sub-menus are drawn over the background; each non-null sub-menu is drawn in
			// turn.
			case 41:
			case 48:
			case 51:
			case 104:
				screen.drawImage(backgroundImage, 0, 0, 20);
				if (state == 104) {
					this.mainMenu.draw(screen);
				}
				if (this.continueMenu != null) {
					this.continueMenu.draw(screen);
				}
				if (this.infoMenu != null) {
					this.infoMenu.draw(screen);
				}
				if (this.optionsMenu != null) {
					this.optionsMenu.draw(screen);
				}
				repaint();
				break;
			case 52: {
				screen.setColor(0);
				screen.fillRect(0, 0, screenWidth, screenHeight);
				String[] lines = wrapTextStatic("游戏暂停按右软键返回\n\n\n如果您在打电话，请在\n挂断电话后返回游戏！\n", screenWidth);
				screen.setFont(smallFont);
				for (int idx = 0; idx < lines.length; idx++) {
					drawOutlinedString(screen, lines[idx], (screenWidth - stringWidth(
							lines[idx], smallFont)) / 2, 80 + idx * 15, 16776960, 0);
				}
				break;
			}
			case 85: {
				// Once progress is 2, the continue menu replaces this screen from the next frame.
				if (progress == 2) {
					continueMenu = new Menu(null, continueItems, 22, 100,
							continueItems.length, 1, 53 + widthAdjust);
					continueMenu.centerHorizontally();
					continueMenu.resetCursor();
					continueMenu.setActive(true);
					state = 51;
					adImage = null;
				}
				screen.setFont(font);
				screen.setColor(0x000000);
				screen.setClip(0, 0, screenWidth2, screenHeight2);
				screen.fillRect(0, 0, screenWidth2, screenHeight2);
				// The banner alternates between two images once per second.
				now = System.currentTimeMillis();
				if (now - lastAdTime >= 1000L) {
					lastAdTime = System.currentTimeMillis();
					adFrame++;
					if (adFrame % 2 == 0) {
						adImage = loadImage("/ad0.png");
					}
					if (adFrame % 2 == 1) {
						adImage = loadImage("/ad1.png");
					}
					if (adFrame == 10) {
						adFrame = 0;
					}
				}
				if (progress != 2) {
					screen.drawImage(adImage, screenWidth2 >> 1, 3,
							Graphics.TOP | Graphics.HCENTER);
				}
				screen.setColor(65280);
				screen.drawLine(0, 70, screenWidth2, 70);
				// The text is re-wrapped on every paint and clipped to the area between the line
				// at y 70 and the soft-key row, shifted by scrollOffset.
				helpLines = wrapText(helpText, screenWidth2 - 50);
				screen.setClip(0, 72, screenWidth2,
						screenHeight2 - font.getHeight() - 5 - 70 + 2);
				for (int i = 0; i < helpLines.length; i++) {
					if (i == highlightLine && i != 0) {
						screen.setColor(0xff0000);
					}
					screen.drawString(helpLines[i], screenWidth2 >> 1,
							73 + i * font.getHeight() - scrollOffset,
							Graphics.TOP | Graphics.HCENTER);
				}
				screen.setClip(0, screenHeight2 - font.getHeight() - 6,
						screenWidth2, screenHeight2);
				// Soft-key labels go in the bottom corners, and two small yellow triangles in the
				// middle hint at scrolling.
				screen.setColor(0xff0000);
				screen.drawString("是", 2, screenHeight2 - font.getHeight() - 5,
						0);
				screen.drawString("否", screenWidth2 - font.stringWidth("否"),
						screenHeight2 - font.getHeight() - 5, 0);
				screen.setColor(0xffff00);
				for (int i = 0; i < 5; i++) {
					screen.drawLine((screenWidth2 - 16) / 2 + i,
							screenHeight2 - 5 + i, (screenWidth2 - 16)
							/ 2 + 8 - i, screenHeight2 - 5 + i);
					screen.drawLine((screenWidth2 - 16) / 2 + i,
							screenHeight2 - 10 - i, (screenWidth2 - 16)
							/ 2 + 8 - i, screenHeight2 - 10 - i);
				}
				break;
			}
			case 86: {
				// With the revive flag set, hp and rage are refilled, and continued makes later
				// deaths refill in place.
				if (revived) {
					hero.hp = hero.maxHp;
					hero.rage = hero.maxRage;
					continued = true;
					state = 11;
				}
				screen.setFont(font);
				screen.setColor(0x000000);
				screen.setClip(0, 0, screenWidth2, screenHeight2);
				screen.fillRect(0, 0, screenWidth2, screenHeight2);
				screen.setColor(65280);
				screen.drawLine(0, 70, screenWidth2, 70);
				deathLines = wrapText(deathText, screenWidth2 - 50);
				screen.setClip(0, 72, screenWidth2,
						screenHeight2 - font.getHeight() - 5 - 70 + 2);
				for (int i = 0; i < deathLines.length; i++) {
					if (i == highlightLine && i != 0) {
						screen.setColor(0xff0000);
					}
					screen.drawString(deathLines[i], screenWidth2 >> 1,
							73 + i * font.getHeight() - scrollOffset,
							Graphics.TOP | Graphics.HCENTER);
				}
				screen.setClip(0, screenHeight2 - font.getHeight() - 6,
						screenWidth2, screenHeight2);
				screen.setColor(0xff0000);
				screen.drawString("是", 2, screenHeight2 - font.getHeight() - 5,
						0);
				screen.drawString("否", screenWidth2 - font.stringWidth("否"),
						screenHeight2 - font.getHeight() - 5, 0);
				screen.setColor(0xffff00);
				for (int i = 0; i < 5; i++) {
					screen.drawLine((screenWidth2 - 16) / 2 + i,
							screenHeight2 - 5 + i, (screenWidth2 - 16)
							/ 2 + 8 - i, screenHeight2 - 5 + i);
					screen.drawLine((screenWidth2 - 16) / 2 + i,
							screenHeight2 - 10 - i, (screenWidth2 - 16)
							/ 2 + 8 - i, screenHeight2 - 10 - i);
				}
				break;
			}
			case 100:
				screen.setColor(16777215);
				screen.fillRect(0, 0, screenWidth, screenHeight);
				if (titleImage != null) {
					// Anchor 3 is HCENTER | VCENTER, centring the title on the screen.
					screen.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
				}
				break;
			case 101: {
				screen.drawImage(backgroundImage, 0, 0, 20);
				// blinkTick cycles 1, 2, 3, 0. The prompt shows while it is at least 1, so it is
				// hidden one frame in four, and the banner bobs with it.
				if (this.blinkTick++ >= 3) {
					this.blinkTick = 0;
				}
				if (adBanner != null) {
					screen.drawImage(adBanner, screenWidth - 10,
							screenHeight - 9 + this.blinkTick - 9, 20);
				}
				screen.setColor(16777215);
				screen.setFont(smallFont);
				String pressText = "按任意键开始！";
				if (this.blinkTick >= 1) {
					screen.drawString(pressText, (screenWidth - stringWidth(
							pressText, smallFont)) / 2, screenHeight - 50, 20);
				}
				break;
			}
			case 102:
				screen.setColor(0);
				screen.fillRect(0, 0, screenWidth, screenHeight);
				this.textMenuA.draw(screen);
				repaint();
				break;
			case 103:
				screen.setColor(0);
				screen.fillRect(0, 0, screenWidth, screenHeight);
				this.textMenuB.draw(screen);
				repaint();
				break;
			default:
				break;
		}
		screen.setColor(0);
	}

	/**
	 * Turns the hero, then fires a tile trigger when the box centre enters a new trigger tile
	 * while the script is idle, then moves. Cardinal directions step or scroll when canMove allows
	 * and otherwise only animate; higher directions try each component in hero.diagonalDirs.
	 */
	public final void moveHero(int direction) {
		hero.turnTo(direction);
		int tile = toTileIndex(hero.x + hero.boxX + hero.boxW / 2, hero.y
				+ hero.boxY + hero.boxH / 2);
		int npcIdx;
		if ((npcIdx = indexOfNpc(tile)) != -1
				&& lastTile != tile && mode == 5) {
			loadScript(stagePak, "/" + npcNames[npcIdx]);
			mode = 3;
		}
		lastTile = tile;
		if (direction <= 4) {
			hero.moveDir = direction;
			if (state == 11) {
				if (canMove(hero)) {
					moveCamera(direction);
					return;
				}
				// A blocked idle hero keeps alternating frames 0 and 1 on even ticks, walking in
				// place.
				if (hero.state == 0) {
					if (hero.tick % 2L == 0L) {
						hero.frame = hero.frame + 1;
					}
					if (hero.frame >= 2) {
						hero.frame = 0;
						return;
					}
				}
			}
		} else {
			hero.moveDir = direction;
			// Each component direction is tried separately, so a diagonal blocked on one axis
			// still slides along the other.
			for (int idx = 0; idx < hero.diagonalDirs.length; idx++) {
				hero.turnTo(hero.diagonalDirs[idx]);
				if (canMove(hero)) {
					moveCamera(hero.diagonalDirs[idx]);
				}
			}
			// Facing is set back to the diagonal after the component turns.
			hero.setDirection(hero.moveDir);
		}
	}
	/**
	 * Probes one step in the actor's facing and returns whether it is free. Side effects report
	 * why it is not (blocked, blockedByActor, lastHitId) and can start an NPC script.
	 */
	public final boolean canMove(Enemy enemy) {
		this.blocked = false;
		this.blockedByActor = false;
		int right = enemy.x + enemy.boxX;
		int bottom = enemy.y + enemy.boxY;
		int baseX = enemy.x;
		int baseY = enemy.y;
		int step = enemy.step;
		// Diagonal movers (moveDir > 4) use half a step vertically; horizontal probes keep the
		// full step, matching moveCamera.
		if (enemy.moveDir > 4) {
			step /= 2;
		}
		// Facing 1 adds to y and 3 subtracts; 2 subtracts from x and 4 adds. These are the same
		// axes stepActor moves along.
		switch (enemy.facing) {
		case 1:
			bottom += step;
			baseY += step;
			break;
		case 2:
			right -= enemy.step;
			baseX -= enemy.step;
			break;
		case 3:
			bottom -= step;
			baseY -= step;
			break;
		case 4:
			right += enemy.step;
			baseX += enemy.step;
			break;
		default:
			break;
		}
		// Leaving the map in any direction is refused; for the hero (id 0), lastHitId becomes -1.
		if (baseX < 0 || baseY < 0 || baseX + enemy.width >= mapCols * tileWidth
				|| baseY + enemy.height >= mapRows * tileHeight) {
			if (enemy.id == 0) {
				this.lastHitId = -1;
			}
			return false;
		}
		// Nine points of the collision box are tested: four corners, four edge midpoints and the
		// centre.
		if (!isWalkable(toTileIndex(right + enemy.boxW / 2, bottom))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right + enemy.boxW / 2, bottom + enemy.boxH))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right, bottom + enemy.boxH / 2))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right + enemy.boxW, bottom + enemy.boxH / 2))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right, bottom))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right + enemy.boxW, bottom))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right + enemy.boxW, bottom + enemy.boxH))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right, bottom + enemy.boxH))) {
			this.blocked = true;
			return false;
		}
		if (!isWalkable(toTileIndex(right + enemy.boxW / 2, bottom + enemy.boxH / 2))) {
			this.blocked = true;
			return false;
		}
		boolean clear = true;
		try {
			// Only actors within two tiles on both axes are tested, against five points of the
			// moving box.
			for (int i = 0; i < actors.size(); i++) {
				Enemy other;
				int dxTile = Math.abs((other = (Enemy) elementOrNull(
						actors, i)).x - enemy.x)
						/ tileWidth;
				int dyTile = Math.abs(other.y - enemy.y) / tileHeight;
				if (other.id != enemy.id && dxTile < 2
						&& dyTile < 2) {
					if (other.contains(right, bottom)) {
						clear = false;
					} else if (other.contains(right + enemy.boxW, bottom)) {
						clear = false;
					} else if (other.contains(right, bottom + enemy.boxH)) {
						clear = false;
					} else if (other.contains(right + enemy.boxW, bottom + enemy.boxH)) {
						clear = false;
					} else if (other.contains(right + enemy.boxW / 2, bottom + enemy.boxH / 2)) {
						clear = false;
					}
					if (!clear) {
						// A non-player actor touching the hero (actor index 0) starts its own
						// script if it is talkable, alive and the script is idle.
						if (enemy.inputMode != 1 && i == 0
								&& enemy.talkable && enemy.hp > 0 && mode == 5) {
							this.blockedByActor = true;
							this.lastHitId = enemy.id;
							if (hero.hp > 0) {
								loadScript(stagePak, enemy.script);
							}
							mode = 3;
						}
						// When the hero touches an actor, its id is recorded. A talkable actor
						// turns to face the hero and its script starts, again only in mode 5.
						if (enemy.inputMode == 1) {
							this.lastHitId = ((Enemy) elementOrNull(
									actors, i)).id;
							if (findActorById(lastHitId) != null && mode == 5
									&& findActorById(lastHitId).talkable) {
								findActorById(lastHitId)
										.turnTo(hero.facing);
								if (hero.hp > 0) {
									loadScript(stagePak,
											findActorById(lastHitId).script);
								}
								mode = 3;
							}
						}
						return false;
					}
				}
			}
		} catch (Exception ex) {
		}
		return true;
	}
	/**
	 * Rebuilds the three option labels as the name plus the first on/off label when the flag is
	 * non-zero, else the second.
	 */
	private void updateOptionLabels() {
		String onOff = onOffLabels[0];
		if (saveFlags[0] == 0) {
			onOff = onOffLabels[1];
		}
		this.optionsMenu.items[0] = new StringBuffer().append(settingItems[0]).append(onOff).toString();
		onOff = onOffLabels[0];
		if (saveFlags[1] == 0) {
			onOff = onOffLabels[1];
		}
		this.optionsMenu.items[1] = new StringBuffer().append(settingItems[1]).append(onOff).toString();
		onOff = onOffLabels[0];
		if (saveFlags[2] == 0) {
			onOff = onOffLabels[1];
		}
		this.optionsMenu.items[2] = new StringBuffer().append(settingItems[2]).append(onOff).toString();
	}
	/**
	 * Chance n turns when rng.nextInt() % n is 0, to a direction from 1 to 4. Chance 1 always
	 * turns, and dying actors (state 7) never do.
	 */
	private static void randomTurn(Enemy enemy, int chance) {
		if (enemy.state == 7) {
			return;
		}
		int turn = 0;
		if (rng.nextInt() % chance == 0) {
			turn = Math.abs(rng.nextInt() % 4) + 1;
		}
		switch (turn) {
		case 1:
			enemy.setDirection(1);
			return;
		case 2:
			enemy.setDirection(2);
			return;
		case 3:
			enemy.setDirection(3);
			return;
		case 4:
			enemy.setDirection(4);
			return;
		default:
			return;
		}
	}
	/**
	 * Moves a movable, collidable actor one step along its facing and toggles its walk frame every
	 * other tick; callers check canMove first.
	 */
	private static void stepActor(Enemy enemy) {
		if (!enemy.movable) {
			return;
		}
		if (enemy.collidable) {
			if (enemy.tick % 2L == 0L) {
				enemy.frame++;
			}
			switch (enemy.facing) {
			default:
				break;
			case 1:
				enemy.y += enemy.step;
				break;
			case 3:
				enemy.y -= enemy.step;
				break;
			case 2:
				enemy.x -= enemy.step;
				break;
			case 4:
				enemy.x += enemy.step;
				break;
			}
			if (enemy.frame >= 2) {
				enemy.frame = 0;
			}
		}
	}
	/**
	 * A cell is walkable when its first byte is non-zero and none of its tileDepth bytes is
	 * negative; an index outside mapData also counts as blocked.
	 */
	public final boolean isWalkable(int tileIndex) {
		try {
			if (mapData[(tileIndex << 1) + 4] == 0) {
				return false;
			}
			for (int layer = 0; layer < tileDepth; layer++) {
				if (mapData[(tileIndex << 1) + layer + 4] < 0) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * Converts a pixel point to a row-major tile index: (40, 35) with 16-px tiles on 20 columns
	 * gives 2 * 20 + 2 = 42.
	 */
	private int toTileIndex(int x, int y) {
		return y / tileHeight * mapCols + x / tileWidth;
	}
	/**
	 * True when the actor's box overlaps the view rectangle.
	 */
	public final boolean isOnScreen(Enemy enemy) {
		if (enemy.x + enemy.width > Math.abs(mapOffsetX)
				&& enemy.y + enemy.height > Math.abs(mapOffsetY)
				&& enemy.x < Math.abs(mapOffsetX) + screenWidth
				&& enemy.y < Math.abs(mapOffsetY) + screenHeight) {
			return true;
		}
		return false;
	}
	/**
	 * Returns null when no actor has that id.
	 */
	private Enemy findActorById(int id) {
		try {
			int index = indexOfActorId(id);
			return (Enemy) elementOrNull(actors, index);
		} catch (Exception ex) {
			return null;
		}
	}
	private int indexOfActorId(int id) {
		try {
			for (int idx = 0; idx < actors.size(); idx++) {
				if (((Enemy) elementOrNull(actors, idx))
						.id == id) {
					return idx;
				}
			}
			return -1;
		} catch (Exception ex) {
			return -1;
		}
	}
	/**
	 * Decides from the hero's screen position (slideX, slideY) against the screen midpoint whether
	 * a move scrolls the map or moves the hero on screen.
	 */
	private void moveCamera(int direction) {
		int centerX = hero.slideX + hero.width / 2;
		int centerY = hero.slideY + hero.height / 2;
		int halfW = screenWidth / 2;
		int halfH = screenHeight / 2;
		boolean scroll = true;
		if (direction == 2) {
			if (centerX >= halfW) {
				scroll = true;
			} else {
				scroll = false;
			}
		} else if (direction == 4) {
			if (centerX > halfW) {
				scroll = false;
			} else {
				scroll = true;
			}
		} else if (direction == 3) {
			if (centerY >= halfH) {
				scroll = true;
			} else {
				scroll = false;
			}
		} else if (direction == 1) {
			if (centerY > halfH) {
				scroll = false;
			} else {
				scroll = true;
			}
		}
		if (scroll) {
			int stepFull = hero.step;
			boolean scrolled = true;
			int step = stepFull;
			if (hero.moveDir > 4) {
				step = stepFull / 2;
			}
			switch (direction) {
			case 1:
				if (mapOffsetY < 0) {
					mapOffsetY += step;
					scrolled = true;
				} else {
					scrolled = false;
				}
				break;
			case 2:
				// Scrolling continues while mapOffsetX stays above screenWidth - mapCols *
				// tileWidth, which is -400 for a 640-px map on a 240-px screen.
				if (mapOffsetX - stepFull > screenWidth - mapCols
						* tileWidth - stepFull) {
					mapOffsetX -= stepFull;
					scrolled = true;
				} else {
					scrolled = false;
				}
				break;
			case 3:
				if (mapOffsetY - step > screenHeight - mapRows
						* tileHeight - step) {
					mapOffsetY -= step;
					scrolled = true;
				} else {
					scrolled = false;
				}
				break;
			case 4:
				if (mapOffsetX < 0) {
					mapOffsetX += stepFull;
					scrolled = true;
				} else {
					scrolled = false;
				}
				break;
			default:
				break;
			}
			// When the map scrolled, hero.moveDirection updates the hero; otherwise hero.steer
			// moves it inside the screen rectangle.
			if (scrolled) {
				hero.moveDirection(direction);
			} else {
				hero.steer(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			hero.steer(direction, 0, 0, screenWidth, screenHeight);
		}
	}
	/**
	 * Jumps the camera to a tile by replaying whole-tile moves from the origin with the hero's
	 * step set to one tile: cols calls in direction 2, then rows calls in direction 3. The step is
	 * restored afterwards, and mode 4 holds the interpreter meanwhile.
	 */
	private void preloadStage(int cols, int rows) {
		mode = 4;
		mapOffsetY = (mapOffsetX = 0);
		hero.reset();
		hero.moveDir = 1;
		int savedSpeed = hero.step;
		hero.step = tileWidth;
		for (int idx = 0; idx < cols * tileWidth; idx += hero.step) {
			moveCamera(2);
		}
		hero.step = tileHeight;
		for (int idx = 0; idx < rows * tileHeight; idx += hero.step) {
			moveCamera(3);
		}
		hero.step = savedSpeed;
		mode = 3;
	}
	/**
	 * Shows a timed dialog of at most four visible lines and remembers the current state to return
	 * to; mode 4 pauses the script until the dialog expires. keepOpen adds a leading blank line.
	 */
	private void showDialog(String text, int limit, boolean keepOpen) {
        this.dialogLimit = limit;
        if (keepOpen) {
            text = new StringBuffer().append("\n").append(text).toString();
        }
        int length;
        if ((length = (dialogLines = wrapTextStatic(text, screenWidth - 40)).length) >= 5) {
            length = 4;
        }
        // Three lines start at (screenHeight - 51) / 2 before centerVertically positions the box.
        this.dialogMenu = new Menu(null, dialogLines, 8, (screenHeight - dialogLines.length * 17) / 2, length, 1, screenWidth - 26);
        this.dialogMenu.showFrame = false;
        this.dialogMenu.keepOpen = keepOpen;
        this.dialogMenu.setActive(true);
        this.dialogMenu.centerVertically();
        this.returnState = state;
        state = 14;
        mode = 4;
    }

	/**
	 * Returns from play to the title menus, releasing stage data before loadStageImages reloads
	 * the menu assets and sets state 101.
	 */
	private void resetStage() {
		projectiles.removeAllElements();
		tiles = null;
		npcNames = null;
		clearStage();
		mapData = null;
		menuCurrent = null;
		rainFrames = null;
		System.gc();
		loadStageImages();
	}
	/**
	 * Resolves one hero strike against every living enemy plus the active hazards. Base damage
	 * comes from hero.action (1: 5, 2: 8, 3: 10, 5: 15), with 10 more in hero state 6.
	 */
	public final void applyDamage() {
		int damage = 0;
		switch (hero.action) {
		case 1:
			damage = 5;
			break;
		case 2:
			damage = 8;
			break;
		case 3:
			damage = 10;
			break;
		case 5:
			damage = 15;
			break;
		default:
			break;
		}
		if (hero.state == 6)
			damage += 10;
		int baseDamage = damage;
		try {
			for (int idx = 1; idx < actors.size(); idx++) {
				Enemy enemy;
				if ((enemy = (Enemy) elementOrNull(actors, idx)).state != 7) {
					enemy.hit = false;
					damage = baseDamage;
					// Hero attacks count only outside states 0 and 4, against active enemies (mode
					// not 0) or type 12, when any of the five hero hit points lies inside the
					// enemy.
					if (hero.state != 0
							&& hero.state != 4) {
						if (enemy.mode != 0 || enemy.typeId == 12) {
							for (int k = 0; k <= 4; k++) {
								if (enemy.containsPoint(hero.hitXs[k],
										hero.hitYs[k])) {
									enemy.hit = true;
								}
							}
							// A struck enemy other than type 12 is pushed 4 px in the hero's
							// facing when canMove allows.
							if (enemy.hit && enemy.typeId != 12) {
								switch (hero.facing) {
								case 1:
									if (canMove(enemy)) {
										enemy.y += 4;
									}
									break;
								case 3:
									if (canMove(enemy)) {
										enemy.y -= 4;
									}
									break;
								case 2:
									if (canMove(enemy)) {
										enemy.x -= 4;
									}
									break;
								case 4:
									if (canMove(enemy)) {
										enemy.x += 4;
									}
									break;
								default:
									break;
								}
							}
						}
					}
					// Hazard damage stacks per overlap: stone +5, arrow +10, falling stone +5. An
					// action-2 hit on an enemy in a stone column deals 8 + 5 = 13.
					if (stonesActive) {
						for (int k = 0; k < stoneCount; k++) {
							if (enemy.x / tileWidth == stonesX[k]
									&& enemy.y / tileHeight <= stonesY[k]
									&& enemy.y / tileHeight >= stonesY[k] - 1) {
								enemy.hit = true;
								damage += 5;
							}
						}
					}
					if (arrowsActive) {
						for (int k = 0; k < arrowCount; k++) {
							if (enemy.x / tileWidth >= arrowsX[k] / tileWidth
									&& enemy.x / tileWidth <= arrowsX[k]
											/ tileWidth + 1
									&& enemy.y / tileHeight == arrowsY[k]
											/ tileHeight) {
								enemy.hit = true;
								damage += 10;
							}
						}
					}
					if (fallingActive) {
						for (int k = 0; k < fallingCount; k++) {
							if (enemy.x / tileWidth == fallX[k] / tileWidth
									&& enemy.y / tileHeight == fallY[k]
											/ tileHeight) {
								enemy.hit = true;
								damage += 5;
								// A falling stone that hits is hidden so it is no longer drawn.
								fallVisible[k] = false;
							}
						}
					}
					if (enemy.hit) {
						enemy.damageTaken = damage;
						enemy.hp -= damage;
						// At 0 hp or below the enemy enters action 7, which run treats as dying.
						if (enemy.hp <= 0) {
							enemy.setAction((byte) 7);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Places count enemies of one type at random floor spots whose tile and the one below are
	 * floor, walkable and free, each with a random facing. Rows are drawn from 1 to mapRows - 3.
	 */
	private void spawnEnemies(int type, int count, boolean reloading) {
		if (spawnCount + 1 < spawnLimit) {
			spawnTypes[spawnCount] = type;
			spawnCounts[spawnCount] = count;
			spawnCount++;
		}
		int y = 0;
		int x = 0;
		boolean found = false;
		for (int idx = 0; idx < count; idx++) {
			while (!found) {
				x = Math.abs(rng.nextInt() % mapCols);
				y = Math.abs(rng.nextInt() % (mapRows - 3)) + 1;
				if (tileAt(x, y, 0) == walkableTile
						&& tileAt(x, y + 1, 0) == walkableTile
						&& isWalkable(y * mapCols + x)
						&& isWalkable((y + 1) * mapCols + x)
						&& !isOccupied(x, y)) {
					found = true;
				}
			}
			spawnActor(type, Math.abs(rng.nextInt() % 4) + 1, x, y, reloading);
			found = false;
		}
	}
	/**
	 * True when an actor stands on tile (col, row) or (col, row + 1).
	 */
	private boolean isOccupied(int col, int row) {
		try {
			for (int idx = 0; idx < actors.size(); idx++) {
				Enemy enemy;
				if ((enemy = (Enemy) elementOrNull(actors, idx))
						.x / tileWidth == col && enemy.y / tileHeight == row) {
					return true;
				}
				if (enemy.x / tileWidth == col && enemy.y / tileHeight == row + 1) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Creates an actor with the next id at a tile, pushes it off blocked or overlapping spots,
	 * adds it to actors and leaves mode at 3.
	 */
	public final Enemy spawnActor(int type, int direction, int col, int row,
			boolean reloading) {
		nextActorId++;
		mode = 4;
		// With layoutType 1, actors are always created with reloading false.
		if (layoutType == 1) {
			reloading = false;
		}
		Enemy enemy;
		(enemy = new Enemy(type, this.nextActorId, reloading)).setDirection(direction);
		System.out.println(new StringBuffer().append(col).append("__").append(
				row).toString());
		enemy.x = col * tileWidth;
		enemy.y = row * tileHeight;
		// An actor with hp 30000 and attack 0 that starts blocked is tried below, above, right and
		// left of the last touched actor, or of its own spot when there is none.
		if (enemy.hp == 30000 && enemy.attack == 0) {
			if (!canMove(enemy)) {
				Enemy anchor;
				if ((anchor = findActorById(this.lastHitId)) != null) {
					enemy.y = anchor.y + enemy.boxH;
					if (!canMove(enemy)) {
						enemy.y = anchor.y - enemy.boxH;
					}
					if (!canMove(enemy)) {
						enemy.x = anchor.x + enemy.boxW;
						enemy.y = anchor.y;
					}
					if (!canMove(enemy)) {
						enemy.x = anchor.x - enemy.boxW;
						enemy.y = anchor.y;
					}
				} else {
					int baseX = enemy.x;
					int baseY = enemy.y;
					enemy.y = baseY + enemy.boxH;
					if (!canMove(enemy)) {
						enemy.y = baseY - enemy.boxH;
					}
					if (!canMove(enemy)) {
						enemy.x = baseX + enemy.boxW;
						enemy.y = baseY;
					}
					if (!canMove(enemy)) {
						enemy.x = baseX - enemy.boxW;
						enemy.y = baseY;
					}
				}
			}
		} else if (enemy.inputMode != 1
				&& (enemy.contains(heroSavedX + hero.boxX, heroSavedY + hero.boxY)
						|| enemy.contains(heroSavedX + hero.boxX, heroSavedY + hero.boxY
								+ hero.boxH)
						|| enemy.contains(heroSavedX + hero.boxX + hero.boxW,
								heroSavedY + hero.boxY + hero.boxH)
						|| enemy.contains(heroSavedX + hero.boxX + hero.boxW,
								heroSavedY + hero.boxY))) {
			// Any other non-player actor overlapping the hero's saved position moves a tile down,
			// then up, then one tile right or left at the hero's y, keeping the first spot canMove
			// accepts.
			enemy.y += tileHeight;
			if (!canMove(enemy)) {
				enemy.y -= tileHeight << 1;
			}
			if (!canMove(enemy)) {
				enemy.x += tileWidth;
				enemy.y = hero.y;
			}
			if (!canMove(enemy)) {
				enemy.x -= tileWidth << 1;
				enemy.y = hero.y;
			}
		}
		actors.addElement(enemy);
		mode = 3;
		System.out.println(new StringBuffer().append(enemy.state).append(
				"_").append(enemy.mode).toString());
		return enemy;
	}
	/**
	 * Removes by id; an unknown id makes removeElementAt fail, which is caught and printed.
	 */
	public final void removeActor(int id) {
		this.lastHitId = -1;
		try {
			actors.removeElementAt(indexOfActorId(id));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private void beginLoading(String text) {
		this.loadTick = 0;
		state = 13;
		loadingLock = true;
	}
	/**
	 * Steps the script on the calling thread until it ends or waits (mode 5).
	 */
	private void waitForScript() {
		while (mode != 5) {
			stepScript();
		}
	}
	final boolean loadScript(PakFile pak, String name) {
		this.scriptSize = 0;
		if (name == null) {
			return false;
		}
		if (pak.indexOfEntry(name) < 0) {
			pak = corePak;
		}
		mode = 4;
		scriptName = name;
		// The trailing carriage return makes the last line end like the others; trim removes the
		// separator that each later substring starts with.
		String text = new StringBuffer().append(pak.loadText(name)).append('\r')
				.toString();
		int lineStart = 0;
		scriptPos = 0;
		scriptLines.removeAllElements();
		for (int idx = 0; idx < text.length(); idx++) {
			if (text.charAt(idx) == '\r') {
				String line = text.substring(lineStart, idx).trim();
				lineStart = idx;
				if (line.trim().length() > 0) {
					if ((line.charAt(0) == '4' || line.charAt(0) == 'I')
							&& scriptSize == 0) {
						scriptSize = scriptLines.size();
					}
					scriptLines.addElement(line);
				}
			}
		}
		if (scriptSize == 0) {
			scriptSize = scriptLines.size();
		}
		System.gc();
		mode = 3;
		return true;
	}
	private void startScript(String name) {
		this.currentMap = levelName;
		mode = 5;
		loadScript(stagePak, name);
		scriptPos = -1;
	}
	/**
	 * Reads a direction word by its first letter: l gives 2, r gives 4, u gives 3, and anything
	 * else gives 1. These are the codes stepActor moves along -x, +x, -y and +y.
	 */
	private static int parseKind(String text) {
		char first;
		if ((first = text.charAt(0)) == 'l') {
			return 2;
		}
		if (first == 'r') {
			return 4;
		}
		if (first == 'u') {
			return 3;
		}
		return 1;
	}
	/**
	 * Condition such as key<5, key=5, key>5 or key!5. The first operator found in the order < = >
	 * ! splits it, and the key's value is compared with the integer after the operator. A key
	 * matching no variable (ignoring case) counts as 0, so stage=2 is true when variable stage
	 * holds 2.
	 */
	private boolean evaluateCondition(String expr) {
		String[] ops = { "<", "=", ">", "!" };
		int opType = 0;
		int opPos = 0;
		for (int idx = 0; idx < ops.length; idx++) {
			if ((opPos = expr.indexOf(ops[idx])) >= 0) {
				opType = idx;
				break;
			}
		}
		String key = expr.substring(0, opPos);
		int value;
		keyBlock: {
			if (varTable != null) {
				for (int idx = 0; idx < varTable.size(); idx++) {
					Variable var;
					if ((var = (Variable) varTable.elementAt(idx)) != null
							&& var.name.toLowerCase().compareTo(key.toLowerCase()) == 0) {
						value = var.value;
						break keyBlock;
					}
				}
			}
			value = 0;
		}
		int target = parseInt(expr.substring(opPos + 1, expr.length()));
		if (opPos < 0) {
			return false;
		}
		switch (opType) {
		case 0:
			if (value < target) {
				return true;
			}
			return false;
		case 1:
			if (value == target) {
				return true;
			}
			return false;
		case 2:
			if (value > target) {
				return true;
			}
			return false;
		case 3:
			if (value != target) {
				return true;
			}
			return false;
		default:
			return true;
		}
	}
	/**
	 * Case-insensitive lookup; -1 when absent.
	 */
	private static int findVarIndex(String name) {
		for (int idx = 0; idx < varTable.size(); idx++) {
			if (((Variable) varTable.elementAt(idx)).name
					.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return idx;
			}
		}
		return -1;
	}
	// Returns the n-th comma-separated argument after the command character.
	private static String getArg(String text, int n) {
		try {
			// Arguments are 1-based. For the line <12,l,3,4,true the body is 12,l,3,4,true, plus
			// an appended comma, and n 2 gives l; a missing argument gives null.
			String body = text.substring(1, text.length()).trim();
			String bodyComma = new StringBuffer().append(body).append(",")
					.toString();
			String sep = ",";
			int start;
			if ((start = afterNthSeparator(bodyComma, n, sep)) == -1) {
				return null;
			}
			return bodyComma.substring(start, nthSeparatorIndex(bodyComma,
					n, sep));
		} catch (Exception ex) {
			return null;
		}
	}
	/**
	 * Only true, in any case, counts as true; a missing argument gives false.
	 */
	private boolean getBoolArg(String text, int n) {
		try {
			if (getArg(text, n).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * Non-numeric or missing arguments give 0.
	 */
	private int getIntArg(String text, int n) {
		try {
			return parseInt(getArg(text, n));
		} catch (Exception ex) {
			return 0;
		}
	}
	/**
	 * Executes one script line per call while mode is 3, skipping lines that end in ':' as labels.
	 * Past the last line it sets mode 5 and clears the script.
	 */
	private void stepScript() {
		if (mode != 3) {
			return;
		}
		if (scriptPos < scriptLines.size()) {
			String line = (String) scriptLines.elementAt(scriptPos);
			if (line.charAt(line.length() - 1) != ':') {
				System.out.println(new StringBuffer().append("CID:").append(
						(int) line.charAt(0)).toString());
				Variable var = new Variable();
				switch (line.charAt(0)) {
				// 0 col,row: moves the camera to a tile.
				case '0':
					preloadStage(getIntArg(line, 1), getIntArg(line, 2));
					break;
				// 2: saves, then returns to the title.
				case '2':
					showDialog("正在保存数据...", 2000, false);
					flushScreen();
					saveGameState();
					resetStage();
					break;
				// 3 map,image: loads a map file and its tile image from the stage pak.
				case '3':
					loadLevel(getArg(line, 1), getArg(line, 2));
					break;
				// 4 text,ms,keep: timed dialog, lasting 1000 ms when the duration is missing or
				// not positive.
				case '4': {
					int duration;
					if ((duration = getIntArg(line, 2)) <= 0) {
						duration = 1000;
					}
					showDialog(getArg(line, 1), duration, getBoolArg(line, 3));
					break;
				}
				// 6 name: switches to another script.
				case '6':
					startScript(getArg(line, 1));
					break;
				// 7 name,value defines a variable; 8 name,value sets an existing one.
				case '7':
					var.name = getArg(line, 1);
					var.value = getIntArg(line, 2);
					varTable.addElement(var);
					break;
				case '8':
					((Variable) varTable.elementAt(findVarIndex(getArg(
							line, 1)))).value = getIntArg(line, 2);
					break;
				case '9':
					// On a false condition skip forward to the line "a".
					if (!evaluateCondition(getArg(line, 1))) {
						// The scan starts on the 9 line itself and stops on the line a; the usual
						// increment then moves past it. Without an a line the script skips to its
						// end.
						for (int skipPos = scriptPos; skipPos < scriptLines.size()
								&& ((String) scriptLines.elementAt(skipPos)).compareTo("a") != 0; skipPos++) {
							scriptPos++;
						}
					}
					break;
				// ; ends the script at once.
				case ';':
					mode = 5;
					scriptPos = scriptLines.size();
					break;
				// < type,dir,col,row,reload spawns an actor; > dir turns the hero; @ id removes an
				// actor; C id,bool sets movable; E removes the last touched actor.
				case '<':
					spawnActor(getIntArg(line, 1), parseKind(getArg(
							line, 2).toLowerCase()),
							getIntArg(line, 3), getIntArg(line, 4),
							getBoolArg(line, 5));
					break;
				case '>':
					hero.setDirection(parseKind(getArg(line, 1).toLowerCase()));
					break;
				case '@':
					removeActor(getIntArg(line, 1));
					break;
				case 'C':
					findActorById(getIntArg(line, 1)).movable = getBoolArg(line, 2);
					break;
				case 'E':
					removeActor(lastHitId);
					break;
				// H shows the loading screen; M path opens a stage archive.
				case 'H':
					beginLoading(getArg(line, 1));
					break;
				case 'I':
					if (restored) {
						restored = false;
						mapOffsetX = savedMapOffsetX;
						mapOffsetY = savedMapOffsetY;
						hero.x = heroSavedX;
						hero.y = heroSavedY;
						hero.slideX = heroSavedSlideX;
						hero.slideY = heroSavedSlideY;
						hero.facing = heroSavedDir;
					}
					// Phase 0 on the same map records the current stage and script, defaults the
					// spot to the hero's tile and leaves a fixed type-4 actor there.
					if (scriptPhase == 0
							&& loadedMap.compareTo(lastMap) == 0) {
						savedMap = currentMap;
						lastMap = loadedMap;
						if (spawnCol == -1) {
							spawnCol = hero.x / tileWidth;
						}
						if (spawnRow == -1) {
							spawnRow = hero.y / tileHeight;
						}
						scriptPhase = 0;
						spawnActor(4, 1, spawnCol, spawnRow, false).movable = false;
					}
					if (scriptPhase == 1) {
						scriptPhase = 2;
					}
					if (scriptPhase == 2
							&& loadedMap.compareTo("/1.s") == 0) {
						spawnActor(4, 1, hero.x / tileWidth - 1,
								hero.y / tileHeight, false).movable = false;
					}
					// Phase 3 jumps the camera to the recorded spot and ends the flow.
					if (scriptPhase == 3) {
						preloadStage(spawnCol, spawnRow);
						scriptPhase = -1;
						spawnCol = -1;
						spawnRow = -1;
					}
					if (hero.hp < 0) {
						hero.hp = 0;
					}
					hero.resetAction();
					hero.actionTimer = 0;
					finishFrame = 0;
					finishing = false;
					arrowsActive = false;
					arrowTimer = 0;
					fallingActive = false;
					fallTimer = 0;
					stonesActive = false;
					stoneTimer = 0;
					// Autosaves on every map entry.
					saveGameState();
					state = 11;
					loadingLock = false;
					break;
				case 'M':
					loadStage(getArg(line, 1));
					break;
				// V refills hp, rage and energy to their maxima.
				case 'V': {
					healHero(hero.maxHp);
					addRage(hero.maxRage);
					hero.energy += hero.maxEnergy;
					if (hero.energy > hero.maxEnergy) {
						hero.energy = hero.maxEnergy;
					}
					break;
				}
				// ] raises maxRage by 50 up to 150, refills hp and saves.
				case ']':
					hero.maxRage += 50;
					if (hero.maxRage >= 150) {
						hero.maxRage = 150;
					}
					hero.hp = hero.maxHp;
					saveGameState();
					break;
				case 'd':
					spawnEnemies(getIntArg(line, 1),
							getIntArg(line, 2), getBoolArg(line, 3));
					break;
				// g in phase 0 starts /start.s and sets phase 1; otherwise it reloads the recorded
				// stage and script and sets phase 3 for the next I.
				case 'g':
					if (scriptPhase == 0) {
						startScript("/start.s");
						scriptPhase = 1;
						break;
					}
					loadStage(savedMap);
					startScript(lastMap);
					scriptPhase = 3;
					break;
				// i, j, k and l add hp, rage, attack and defense; m, n and o start the stone,
				// arrow and falling-stone hazards.
				case 'i':
					healHero(getIntArg(line, 1));
					break;
				case 'j':
					addRage(getIntArg(line, 1));
					break;
				case 'k':
					hero.attack += getIntArg(line, 1);
					break;
				case 'l':
					hero.defense += getIntArg(line, 1);
					break;
				case 'm':
					placeStones();
					break;
				case 'n':
					spawnArrows();
					break;
				case 'o':
					spawnFallingStones();
					break;
				default:
					break;
				}
			}
			scriptPos++;
			return;
		}
		// End of script: the interpreter idles until loadScript or a trigger supplies more lines.
		mode = 5;
		scriptLines.removeAllElements();
		scriptSize = 0;
	}
	/**
	 * Framed panel: fills the interior inset by 3 px, repeats edge tiles along each side under
	 * clips that keep them off the corners, then draws the corner tiles last with the clip reset
	 * to the full screen.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int w, int h,
			boolean flag) {
		graphics.setColor(14737600);
		graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
		graphics.setClip(x - 3, y, w - 4, h);
		for (int idx = 0; idx < w / frameTiles[1].getWidth() + 1; idx++) {
			drawImage(graphics, frameTiles[1], x + frameTiles[1].getWidth()
					* idx + 4, y);
			drawImage(graphics, frameTiles[7], x + frameTiles[1].getWidth()
					* idx + 4, y + h - frameTiles[7].getHeight());
		}
		graphics.setClip(x, y + 3, w, h - 6);
		for (int idx = 0; idx < h / frameTiles[3].getHeight() + 1; idx++) {
			drawImage(graphics, frameTiles[3], x, y
					+ frameTiles[3].getHeight() * idx);
			drawImage(graphics, frameTiles[5], x + w - frameTiles[5].getWidth(),
					y + frameTiles[5].getHeight() * idx);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawImage(graphics, frameTiles[0], x, y);
		drawImage(graphics, frameTiles[2], x + w - frameTiles[2].getWidth(), y);
		drawImage(graphics, frameTiles[6], x, y + h
				- frameTiles[6].getHeight());
		drawImage(graphics, frameTiles[8], x + w - frameTiles[8].getWidth(), y
				+ h - frameTiles[8].getHeight());
	}
	/**
	 * Start of the n-th field: 0 for n 1, or -1 when there are fewer separators.
	 */
	private static int afterNthSeparator(String text, int n, String sep) {
		if (n == 1) {
			return 0;
		}
		int pos = 0;
		int count = 1;
		do {
			int idx = text.indexOf(sep, pos);
			count++;
			if (idx == -1) {
				return -1;
			}
			pos = idx + sep.length();
		} while (count != n);
		return pos;
	}
	/**
	 * Index of the n-th separator, where the n-th field ends, or the text length when there are
	 * fewer separators.
	 */
	private static int nthSeparatorIndex(String text, int n, String sep) {
		int count = 0;
		int pos = 0;
		while (true) {
			int idx = text.indexOf(sep, pos);
			count++;
			if (idx == -1) {
				return text.length();
			}
			if (count == n) {
				return idx;
			}
			pos = idx + sep.length();
		}
	}
	/**
	 * Returns 0 for null or malformed text.
	 */
	private static int parseInt(String text) {
		try {
			return Integer.valueOf(text);
		} catch (Exception ex) {
			return 0;
		}
	}
	/**
	 * When the canvas is hidden in layoutType 0, the state is remembered, held keys are cleared,
	 * play moves to the pause menu, title and menu screens move to the pause notice 52, and music
	 * is muted. Other layouts only clear keys and pause play.
	 */
	protected final void hideNotify() {
		if (layoutType == 0) {
			if (state != 52) {
				savedState = state;
			}
			starHeld = (rightHeld = (leftHeld = (downHeld = (upHeld = false))));
			if (state == 11) {
				stopSounds();
				showPauseMenu();
			}
			if (state == 101 || state == 104 || this.mainMenu != null) {
				stopSounds();
				state = 52;
			}
			bgMusic.setVolume(0);
			stopSounds();
			repaint();
			return;
		}
		starHeld = (rightHeld = (leftHeld = (downHeld = (upHeld = false))));
		if (state == 11) {
			showPauseMenu();
		}
	}
	/**
	 * Nothing resumes automatically; leaving state 52 needs the right soft key.
	 */
	public final void showNotify() {

	}
	/**
	 * Pause menu in state 18; the game beneath stays visible because paint draws 18 through the
	 * play path.
	 */
	private void showPauseMenu() {
		String[] items = new String[pauseMenuItems.length];
		for (int idx = 0; idx < pauseMenuItems.length; idx++) {
			items[idx] = pauseMenuItems[idx];
		}
		this.menuCurrent = new Menu(null, items, 22, 100, pauseMenuItems.length,
				1, 55 + widthAdjust);
		this.menuCurrent.centerVertically();
		this.menuCurrent.resetCursor();
		this.menuCurrent.setActive(true);
		state = 18;
	}
	static {
		// Initial shared values: hazard arrays sized from the counts set just above them, empty
		// actor and projectile lists, and a 20-slot image cache.
		saveFlags = new byte[4];
		baseSize = 96;
		tickA = 0;
		tickB = 0;
		tickC = 0;
		rainActive = false;
		windActive = false;
		stoneCount = 10;
		arrowCount = 3;
		arrowSpeed = 6;
		fallingCount = 20;
		fallSpeed = 4;
		stonesActive = false;
		stonesX = new int[stoneCount];
		stonesY = new int[stoneCount];
		stoneTimer = 0;
		arrowsActive = false;
		arrowsX = new int[arrowCount];
		arrowsY = new int[arrowCount];
		arrowTimer = 0;
		fallingActive = false;
		fallX = new int[fallingCount];
		fallY = new int[fallingCount];
		fallVisible = new boolean[fallingCount];
		fallTimer = 0;
		stride = 44;
		actors = new Vector();
		projectiles = new Vector();
		maxRecords = 20;
		imageKeys = new String[20];
		imageCache = new Image[maxRecords];
	}
}
