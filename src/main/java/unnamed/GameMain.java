/*
 * Holds the game's shared state in static fields (flags, a slot table, counters, item names,
 * player and darling ids) and acts as the screen that sends input, updates and painting to the
 * current GameEngine scene. While a talk is open, key presses go to the DialogBox and the scene is
 * only repainted, not updated. Progress is kept in record 1, written by saveGame and read back in
 * the same field order by loadGame; settings are kept in record 2. loadStage builds a new game
 * from a config file, and paintTransition draws a 320x240 black transition over everything frame
 * by frame, then runs onFinish.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏ui
public final class GameMain implements KeyHandler {
	static {
		Static.regClass(26);
		// Runs once at class load, so every array exists before a static accessor such as
		// setSlotValue is first called.
		initStatics();
	}

	// When enabled, every level slot without a value is set to 1
	public static final void setAutoUnlock(boolean value) {
		autoUnlock = value;
		if (autoUnlock) {
			int[][] levels = DarlingScreen.levelTable;
			for (int i = 0; i < levels.length; i++) {
				// getSlotValue gives 0 both for an absent id and for an id stored with 0, so both
				// are raised to 1; once all ten rows hold other ids, setSlotValue drops the id
				// silently.
				if (getSlotValue(levels[i][0]) <= 0) {
					setSlotValue(levels[i][0], 1);
				}
			}
		}
	}

	public GameMain() {
		super();

		// A failure reading the text resource is printed and construction goes on.
		try {
			TextReader.read("/bin/sms.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}


		System.currentTimeMillis();

		dialogBox = new DialogBox(this);

		wordFont = new BitmapFont(ImageLoader
				.loadImage("/res/words.png"), "大小瓶生命魔法药水红橙黄绿青蓝紫色宝石金币秒返回小屋经验值不足已满", 17, 2);
		Glyph.loadFont("/res/CHGD.word");
		mapLoader = new MapLoader();
		mapLoader.init();
		// Must exist before loadGame runs below, since loadGame reads part of the save through
		// stageController.load.
		stageController = new StageController();
		// Settings load before the game. If a save exists, loadGame replaces slotValues and runs
		// the auto-unlock pass again over the loaded table.
		loadSettings();
		loadGame();
	}

	/**
	 * Set by release; while true the key and update handlers do nothing. paintTransition sets it
	 * back to false when a transition becomes ready.
	 */
	public boolean destroyed;

	/**
	 * Null before loadAssets(0) and after release; every handler checks for that.
	 */
	public GameEngine currentScene;

	/**
	 * Step 0 builds a fresh engine. Any other step needs an existing scene and is passed on one
	 * lower, so 1 opens engine screen 0.
	 */
	public boolean loadAssets(int step) {
		if (step == 0) {
			currentScene = new GameEngine(this);
		} else
			currentScene.onEvent((step - 1));
		return true;
	}

	/**
	 * Returns true on every path. During a talk the key reaches only the dialog box.
	 */
	public boolean onKeyPressed(int action) {
		if (destroyed)
			return true;
		if (talking) {
			dialogBox.onKey(action);
			return true;
		}

		if (this.currentScene != null)
			this.currentScene.onKeyPress(action);
		return true;
	}

	/**
	 * Releases during a talk are dropped, so the scene can see a press whose release came while a
	 * dialog was open.
	 */
	public void onKeyReleased(int action) {
		if (destroyed)
			return;
		if (talking)
			return;
		if (this.currentScene != null)
			this.currentScene.onKeyRelease(action);
	}

	/**
	 * Held keys are swallowed during a talk and are not passed to the dialog box.
	 */
	public boolean onKeyHeld(int action) {
		if (destroyed)
			return true;
		if (talking)
			return true;

		if (this.currentScene != null)
			this.currentScene.onKeyHold(action);
		return true;
	}

	public void update() {
		if (destroyed)
			return;

		// The scene is frozen while either dialog is up: it is repainted but its update is
		// skipped.
		if (talking || GameScreen.dialogShowing) {
			if (this.currentScene != null)
				this.currentScene.repaintScreen();
			return;
		}

		if (this.currentScene != null)
			this.currentScene.update();

		if (this.currentScene != null)
			this.currentScene.repaintScreen();
	}

	public void paint(Graphics g) {
		// Layer order is scene, dialog box, transition, so a running transition covers both;
		// paused hides only the scene.
		if (currentScene != null && !paused) {
			currentScene.paint(g);
		}

		if (this.talking) {
			dialogBox.draw(g);
		}

		if (!transitionDone) {
			paintTransition(g);
		}
	}

	public void release() {
		if (this.currentScene != null)
			this.currentScene.disposeAll();
		this.currentScene = null;
		destroyed = true;
		System.out.println("game screen destory" + this.currentScene);
	}

	/**
	 * talking is cleared before the listener runs, so the listener may open a new talk with
	 * setTalk and leave it open.
	 */
	public void endTalk() {
		talking = false;
		if (talkListener != null)
			talkListener.onTalkEnd();
	}

	/**
	 * Replaces any earlier listener; talking is set only after the dialog box has its text.
	 */
	public void setTalk(TalkListener listener, String portrait,
			String speaker, String text) {
		System.out.println("setTalk" + portrait);
		talkListener = listener;
		dialogBox.show(portrait, speaker, text);
		this.talking = true;
	}

	/**
	 * The write order here is the record format, and loadGame reads the same fields in the same
	 * order, so a field added to one must go in the same place in the other. Ids, event id and
	 * scene state go out as single bytes: a value of 200 is read back as -56.
	 */
	public static final void saveGame() {
		try {
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bais);

			StreamUtil.writeBooleans(dos, flags);
			StreamUtil.writeInts2D(dos, slotValues);
			dos.writeByte(playerId);
			// Only level, exp and expToNext are stored for the player.
			PlayerStats.writeState(PlayerActor.playerStats, dos);
			dos.writeByte(darlingId);
			stageController.save(dos);
			StreamUtil.writeBooleans(dos, unlocks);

			dos.writeByte(ScriptRunner.eventId);
			StreamUtil.writeStrings(dos, itemNames);
			dos.writeByte(GameEngine.sceneState);
			SaveStore.saveRecord(bais.toByteArray(), 1);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure saveExists keeps its earlier value.
			return;
		}

		System.out.println("saveGame");

		saveExists = true;
	}

	/**
	 * A missing record clears saveExists. A failed read prints the error, clears saveExists and
	 * gives itemNames a fresh 20-element array, while fields read before the failure keep their
	 * loaded values.
	 */
	public static final void loadGame() {
		try {
			System.out.println("readGame");
			byte[] data = SaveStore.readRecord(1);
			if (data == null) {
				saveExists = false;
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			flags = StreamUtil.readBooleans(dis);
			slotValues = StreamUtil.readInts2D(dis);
			setAutoUnlock(autoUnlock);
			playerId = dis.readByte();
			// Rebuilt with growth type 0 before readState fills level and exp; readState then
			// calls refresh, so HP and MP come back full rather than as they were.
			PlayerActor.playerStats = new PlayerStats((byte) 0, playerId);
			PlayerStats.readState(PlayerActor.playerStats, dis);
			darlingId = dis.readByte();
			stageController.load(dis);

			unlocks = StreamUtil.readBooleans(dis);

			ScriptRunner.eventId = dis.readByte();
			itemNames = StreamUtil.readStrings(dis);
			GameEngine.sceneState = dis.readByte();

		} catch (Exception e) {
			e.printStackTrace();
			saveExists = false;
			itemNames = new String[20];
			return;
		}

		saveExists = true;
	}

	public static final void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Record 2 layout: counters, itemCounts, goodsAdded, autoUnlock; loadSettings reads
			// them in this order.
			StreamUtil.writeInts(dos, counters);
			StreamUtil.writeInts(dos, itemCounts);
			dos.writeBoolean(goodsAdded);
			dos.writeBoolean(autoUnlock);
			SaveStore.saveRecord(baos.toByteArray(), 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadSettings() {
		try {
			byte[] data = SaveStore.readRecord(2);
			// With no record the current values, normally those from initStatics, are kept.
			if (data == null) {
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			counters = StreamUtil.readInts(dis);
			itemCounts = StreamUtil.readInts(dis);
			goodsAdded = dis.readBoolean();
			// Going through setAutoUnlock applies the unlock pass to the current slot table at
			// once.
			setAutoUnlock(dis.readBoolean());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure resets both arrays to ten zeros, even one that was read correctly; the
			// two booleans keep what they held.
			counters = new int[10];
			itemCounts = new int[10];
		}
	}

	/**
	 * Starts a new game from /res/aaa.txt: clears flags, slots, unlocks and item names, sets map,
	 * event and player from the config, and either enters or leaves the stage.
	 */
	public static final void loadStage() {
		ConfigFile config = ConfigFile.open("/res/aaa.txt");
		int idx_current_map = config.getInt("map");
		int eventId_current_cutscene = config.getInt("event");
		int current_player = config.getInt("player");
		int current_group = config.getInt("playerG");
		int current_darling = config.getInt("darling");
		// Only whether an addGoods entry is found matters, not its value.
		boolean enter_darling = config.find("addGoods") != null;
		int darling_group = config.getInt("darlingG");
		slotValues = new int[10][2];

		if (autoUnlock) {
			int[][] levels = DarlingScreen.levelTable;
			for (int i = 0; i < levels.length; i++) {
				setSlotValue(levels[i][0], 1);
			}
		}

		// Runs after the unlock pass, so if the darling id is also a level id its value becomes
		// darling_group instead of 1.
		setSlotValue(current_darling, darling_group);
		
		GameEngine.sceneState = 0;
		GameEngine.currentMapId = idx_current_map;
		ScriptRunner.eventId = eventId_current_cutscene;

		playerId = current_player;
		playerGroupId = current_group;
		darlingId = current_darling;
		flags = new boolean[10];

		unlocks = new boolean[50];
		itemNames = new String[20];
		// Must follow the playerId and playerGroupId assignments above, which it reads.
		initPlayer();

		if (enter_darling) {
			GameEngine.sceneState = 3;
			stageController.enter();
		} else {
			stageController.leave();
		}
		int act = config.getInt("act");
		// Applied after initPlayer, so refresh does not overwrite it; a later refresh, such as
		// from setLevel, recomputes the base and drops it.
		if (act > 0)
			PlayerActor.playerStats.setActBase(act);
		int defend = config.getInt("defend");
		if (defend > 0)
			PlayerActor.playerStats.setDefendBase(defend);

	}

	/**
	 * Growth type is always 0 here; setLevel takes playerGroupId as the starting level, caps it at
	 * maxLevel and fills the stats.
	 */
	public static final void initPlayer() {
		PlayerActor.playerStats = new PlayerStats((byte) 0, playerId);
		PlayerActor.playerStats.setLevel(playerGroupId);
	}

	/**
	 * Idempotent; must run before a TRANS_INTRO or TRANS_OUTRO transition, which reads the frames
	 * from animations.
	 */
	public static final void initAnimations() {
		if (animations != null)
			return;

		DarlingScreen.loadImages();
		animations = new AnimationPlayer();
	}

	public static final boolean isFlagSet(int idx) {
		// With the ten-element array from initStatics or loadStage, idx must be 0..9.
		return flags[idx];
	}

	public static final void setFlag(int idx, boolean val) {
		flags[idx] = val;
	}

	// Updates the slot holding idx, or takes the first empty slot
	public static final void setSlotValue(int idx, int val) {
		for (int i = 0; i < slotValues.length; i++) {
			if (slotValues[i][0] == idx) {
				// Id and value are narrowed to byte, so 300 is stored as 44 and 200 as -56; id 0
				// marks an empty row, so ids must be 1..127 to be found again.
				slotValues[i][1] = (byte) val;
				return;
			} else if (slotValues[i][0] == 0) {
				slotValues[i][0] = (byte) idx;
				slotValues[i][1] = (byte) val;
				return;
			}
		}
	}

	/**
	 * Linear scan over the rows; an id stored under a narrowed byte never matches, so
	 * setSlotValue(200, 5) then getSlotValue(200) gives 0.
	 */
	public static final int getSlotValue(int idx) {
		for (int i = 0; i < slotValues.length; i++) {
			if (slotValues[i][0] == idx) {
				return slotValues[i][1];
			}
		}
		return 0;
	}

	/**
	 * Name-to-image cache, filled only by loadHeadImages.
	 */
	private static Hashtable headImages;

	public static final boolean isHeadImage(String string) {
		if (string.equals("head3"))
			return true;
		if (string.equals("head4"))
			return true;
		if (string.equals("head7"))
			return true;
		if (string.equals("head8"))
			return true;
		return false;
	}

	public static final void loadHeadImages() {
		// Loads the ten images once; later calls return at once.
		if (headImages != null)
			return;

		headImages = new Hashtable();
		String[] heads = { "head1", "head2", "head3", "head4", "head5",
				"head6", "head7", "head8", "head9", "head10" };
		for (int i = 0; i < heads.length; i++) {
			Image image = ImageLoader
					.loadImage("/res/map/" + heads[i] + ".png");
			headImages.put(heads[i], image);
		}
	}

	/**
	 * Names missing from the cache, or any name before loadHeadImages, are loaded from the
	 * resource on each call and not cached.
	 */
	public static final Image getHeadImage(String name) {
		Image ret;
		if (headImages != null) {
			ret = (Image) headImages.get(name);
			if (ret == null)
				return ImageLoader.loadImage("/res/map/" + name + ".png");
			return ret;
		}

		return ImageLoader.loadImage("/res/map/" + name
				+ ".png");
	}

	/**
	 * paintTransition increments this before drawing, so a start value of -1 makes the first drawn
	 * frame 0.
	 */
	private static int frame;

	/**
	 * paint calls paintTransition only while this is false.
	 */
	private static boolean transitionDone;

	private static int transitionType;

	public static boolean transitionReady;

	/**
	 * Type comes from ImageLoader.randomInt(3, 5); adding 6 for blink maps 3, 4 and 5 to the
	 * inverse types 9, 10 and 11. frame always ends at -1.
	 */
	public static final void startTransition(boolean blink) {
		transitionDone = false;
		transitionReady = false;

		if (!transitionDone) {
			frame = blink ? -2 : 0;
			transitionType = ImageLoader.randomInt(3, 5);

			if (blink)
				transitionType += 6;
		}
		frame = -1;
	}

	public static final void startTransitionType(int type) {
		transitionDone = false;
		transitionReady = false;

		if (!transitionDone) {
			frame = -1;
			transitionType = type;
		}
	}

	/**
	 * Each case draws in black over 320x240 and, at its end frame, resets frame and sets both done
	 * flags.
	 */
	public final void paintTransition(Graphics g) {
		if (!transitionDone)
			frame++;

		g.setColor(0);
		g.setClip(0, 0, 320, 240);

		switch (transitionType) {
		case TRANS_HORZ_FLAP:
			// A grid of 16-pixel cells, each with a centred square of side 2*frame; at frame 4
			// each is 8x8 around the cell centre, and at frame 9 the side is 18 and the case ends.
			for (int r11 = 15; r11 >= 0; r11--) {
				for (int i = 20; i >= 0; i--) {
					g.fillRect(i * 16 + 8 - frame, r11 * 16 + 8 - frame,
							frame << 1, frame << 1);
				}
			}

			if ((frame << 1) > 16) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		case TRANS_VERT_STRIP:
			// Columns 40 pixels wide: the left 20 are always black and the right part grows one
			// pixel per frame until frame 16.
			for (int i = 0; i < 20; i++) {
				g.fillRect(i * 40, 0, 20, 240);
				g.fillRect(i * 40 + 20, 0, frame, 240);
			}

			if (frame >= 16) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		case TRANS_DIAMOND_GRID: {
			int x = 0;
			int y = 0;
			int h = 24;
			int size;
			if (frame < 0)
				frame = 0;

			// Rows of 24x25 cells, with r4+frame cells in each row; from the left, sizes fall by 2
			// per cell, so at frame 3 row 0 has squares of 6, 4 and 2. Cells of size 24 or more
			// fill the whole cell, and each lower row leads by one cell.
			for (int r4 = 0; r4 < 10; r4++) {
				x = 0;
				for (int r6 = r4 + frame; r6 > 0; --r6) {
					if ((size = r6 * 2) >= 24) {
						g.fillRect(x, y, 24 - (((size - 24) >= 1) ? 0 : 1), 25);
						g.drawLine(x, y + 24 + 1, x + 24, y + 24 + 1);
					} else {
						g.fillRect(x + ((24 - size) / 2),
								y + ((24 - size) / 2), size, size);
					}
					x += 24;
				}
				y += 25;
			}

			if (frame >= h) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}

		case TRANS_HORZ_FLAP_INV: {
			// Reverse of the flap: squares of 16 - 2*frame inset by frame, from full cover at
			// frame 0 down to nothing at frame 8.
			for (int r8 = 15; r8 >= 0; r8--) {
				for (int l = 20; l >= 0; l--) {
					g.fillRect(l * 16 + frame, r8 * 16 + frame, 16
							- (frame << 1), 16 - (frame << 1));
				}
			}

			if ((frame << 1) >= 16) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}
		case TRANS_VERT_STRIP_INV: {
			int j;
			for (j = 0; j < 20; j++) {
				g.fillRect(j * 40, 0, 20, 240);

				// The right part shrinks from 17 pixels at frame 0 to 1 at frame 16.
				if (frame <= 16) {
					g.fillRect(j * 40 + 20, 0, 16 - frame + 1, 240);
				}
			}

			if (frame >= 16) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}

		case TRANS_DIAMOND_GRID_INV: {
			int x = 0;
			int y = 0;
			int size;
			if (frame < 0)
				frame = 0;

			for (int i = 0; i < 10; i++) {
				x = 0;
				// Reverse of the grid wave: at frame 0 row 0 has 24 cells sized 48 down to 2, and
				// each frame removes one cell per row until frame 24.
				for (int j = i + (24 - frame); j > 0; j--) {
					if ((size = j * 2) >= 24) {
						g.fillRect(x, y, 24 - (((size - 24) >= 1) ? 0 : 1), 25);
						g.drawLine(x, y + 24 + 1, x + 24, y + 24 + 1);
					} else {
						g.fillRect(x + ((24 - size) / 2),
								y + ((24 - size) / 2), size, size);
					}
					x += 24;
				}
				y += 25;
			}

			if (frame >= 24) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}

		case TRANS_VERT_STRIP_2: {
			for (int i = 0; i < 11; i++) {
				// Squares of 32 pixels fixed at their top-left corners shrink by 2 per frame and
				// are gone at frame 16.
				for (int j = 0; j < 33; j++) {
					g.fillRect(i * 32, j * 32, 32 - (2 * frame),
							32 - (2 * frame));
				}
			}

			if (frame >= 16) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}

		case TRANS_INTRO: {
			// frame is used as the index into the intro frames, so animations must be loaded
			// first.
			AnimationPlayer.fillTranslucent(g,
					animations.introFrames[frame], 0, 0, 320, 240);
			if (frame >= animations.introFrames.length - 1) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}

		case TRANS_OUTRO: {
			AnimationPlayer.fillTranslucent(g,
					animations.outroFrames[frame], 0, 0, 320, 240);
			if (frame >= animations.outroFrames.length - 1) {
				frame = 0;
				transitionDone = true;
				transitionReady = true;
			}
			break;
		}
		}

		// Reached only on the frame that ended the transition. A callback set from inside
		// handleMessage is cleared by the next line.
		if (transitionReady) {

			if (transitionDone && onFinish != null) {
				frame = 0;
				onFinish.handleMessage(null);
				onFinish = null;
			}
			this.destroyed = false;
			GameScreen.setActive(true);
		}
	}

	public static void initStatics() {
		flags = new boolean[10];
		counters = new int[10];
		slotValues = new int[10][2];
		itemCounts = new int[10];
		unlocks = new boolean[50];
		// New-game defaults; loadStage and loadGame replace them.
		darlingId = 22;
		playerId = 21;
		playerGroupId = 1;
		gameClock = new GameClock();
		// No transition is drawn until one is started.
		transitionDone = true;
		transitionReady = true;
	}

	/**
	 * Releases every static; initStatics must run again before the static accessors are used.
	 */
	public static void clears() {
		flags = null;
		counters = null;
		slotValues = null;
		itemCounts = null;
		unlocks = null;
		darlingId = 0;
		playerId = 0;
		playerGroupId = 0;
		goodsAdded = false;
		saveExists = false;
		autoUnlock = false;
		stageController = null;
		wordFont = null;
		mapLoader = null;
		animations = null;
		gameClock = null;
		itemNames = null;
		onFinish = null;
		paused = false;
		headImages = null;
		frame = 0;
		transitionDone = false;
		transitionType = 0;
		transitionReady = false;
	}

	private TalkListener talkListener;
	private boolean talking;
	private DialogBox dialogBox;
	public final static int TRANS_HORZ_FLAP = 3;

	public final static int TRANS_VERT_STRIP = 4;

	public final static int TRANS_DIAMOND_GRID = 5;

	/**
	 * Each inverse type is its base type plus 6, which startTransition relies on.
	 */
	public final static int TRANS_HORZ_FLAP_INV = 9;

	public final static int TRANS_VERT_STRIP_INV = 10;

	public final static int TRANS_DIAMOND_GRID_INV = 11;

	public final static int TRANS_VERT_STRIP_2 = 101;

	/**
	 * Intro and outro read their frames from animations; see initAnimations.
	 */
	public final static int TRANS_INTRO = 0;

	public final static int TRANS_OUTRO = 1;

	/**
	 * Runs once when the current transition ends, then is cleared.
	 */
	public static Callback onFinish;

	public static boolean paused;

	public static boolean goodsAdded;

	/**
	 * Stored in the settings record; see setAutoUnlock.
	 */
	public static boolean autoUnlock;

	public static int playerId;

	public static AnimationPlayer animations;

	public static GameClock gameClock;

	private static boolean[] flags;

	/**
	 * Ten rows of (id, value); a row whose id is 0 is empty.
	 */
	private static int[][] slotValues;

	public static MapLoader mapLoader;

	public static boolean saveExists;

	public static BitmapFont wordFont;

	public static StageController stageController;

	public static int[] counters;

	public static String[] itemNames;

	public static boolean[] unlocks;

	public static int playerGroupId;

	public static int darlingId;

	public static int[] itemCounts;
}
