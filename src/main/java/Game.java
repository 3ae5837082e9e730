import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game: the canvas and its frame loop, loading, the main menu, the scene with its actors,
 * scripts and saved games, and the hand-over to GameScreen's screens.
 */
public final class Game extends Canvas implements Runnable {

	private static final int FRAME_MS = 70;
	private static final int LOAD_STEPS = 9;
	private static final String SAVE_STORE = "save";
	private static final String[] menuLabels = { "Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c" };

	// the actors of the scene
	public static GunTurret player;
	public static Actor[] actors = new Actor[0];
	public static short[] actorIds, activeIds, targetIds;
	public static int actorCount, activeCount, targetCount;
	public static int[] classFlags;
	public static short[] classTypes;
	public static FrameData[] animations;
	public static int iconIndex;
	public static short scene;
	public static short[] variables;
	public static byte[][][] pathData;
	public static int sceneIndex;
	public static int frameTime;

	// what the player is doing
	public static boolean paused, inDialog, inShop, inLoading, inScene;
	public static String rewardName;
	public static int rewardIcon;
	public static Actor activeActor;
	public static short[] activeEntry;
	public static int selectedIndex;
	public static int pausedOffset, pausedCommand;

	// the scene as its data file gives it
	private static short[][] actorDefs;
	private static short[] actorTracks;
	private static byte[][][] actorConditions;
	private static byte[][][] actorScripts;

	// what is shown: 1 loading, 2 the main menu, 3 a GameScreen state, 4 play
	static byte screen;
	private static int loadStage;
	private static int shownProgress;
	private static String tip;
	private static int menuCursor;
	private static boolean canContinue;
	private static boolean scriptFinished = true;
	private static Actor sceneActor;
	private static Actor dialogActor;
	private static String dialogText;
	private static Actor savedActor;
	private static int shakeAmount;
	private static long shakeUntil;
	private static int released;
	private static int unpolled;
	private boolean running;

	public Game() {
		setFullScreenMode(true);
	}

	/** Starts loading and the frame loop. */
	public final void start() {
		tip = UiText.helpTexts[MathUtil.randomUpTo(UiText.helpTexts.length)];
		inLoading = true;
		screen = 1;
		running = true;
		new WorkerThread().start();
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			// Each frame is FRAME_MS (70 ms) from start to start. A frame that overruns still
			// sleeps 5 ms, so the event and loading threads get to run.
			long start = System.currentTimeMillis();
			try {
				// An exception in one frame is printed and the loop goes on with the next frame.
				tick();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Negative key codes are made positive before mapping. The lock is the same one tick() holds
	 * while polling, so a key event never lands halfway through a poll.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = KeyState.keyToMask(keyCode < 0 ? -keyCode : keyCode);
		synchronized (Game.class) {
			KeyState.queued |= mask;
			unpolled |= mask;
			// A new press cancels a release pending from the same frame, so a quick second press
			// is not dropped.
			released &= ~mask;
		}
	}

	protected final void keyReleased(int keyCode) {
		int mask = KeyState.keyToMask(keyCode < 0 ? -keyCode : keyCode);
		synchronized (Game.class) {
			// The key was pressed and released between two polls: it stays queued for one poll,
			// and tick() removes it after.
			if ((unpolled & mask) != 0) {
				// let the next poll see a tap shorter than a frame
				released |= mask;
			} else {
				KeyState.queued &= ~mask;
			}
		}
	}

	/** One frame of the game. */
	static void tick() {
		synchronized (Game.class) {
			// The pending releases are taken out only after the poll, so a tap shorter than a
			// frame is still seen once.
			KeyState.poll();
			KeyState.queued &= ~released;
			released = 0;
			unpolled = 0;
		}
		switch (screen) {
			case 1:
				// the bar fills at most 5 in a frame, so that the tip can be read however fast the loading is
				shownProgress = Math.min(shownProgress + 5, getLoadProgress());
				if (shownProgress >= 100) {
					inLoading = false;
					setScreen((byte) 2);
				}
				break;
			case 2:
				updateMenu();
				break;
			case 3:
				// a GameScreen state is open until it calls setScreen; the reward box only pops itself
				if (GameScreen.updateState() == 1 && rewardName != null) {
					rewardName = null;
					setScreen((byte) 4);
				}
				break;
			case 4:
				updatePlay();
				break;
		}
	}

	public static void setScreen(byte s) {
		// The key that changed the screen is forgotten, so it does not act again on the new
		// screen.
		KeyState.reset();
		screen = s;
		paused = false;
		if (s == 2) {
			menuCursor = 0;
			// Read from the record store each time the menu opens.
			canContinue = hasSave();
		}
	}

	private static void openScreen(int state) {
		GameScreen.pushState(state);
		screen = 3;
	}

	private static void updateMenu() {
		if (KeyState.isPressed(1) || KeyState.isPressed(2)) {
			// There are two menu items, so the XOR toggles the cursor between 0 and 1.
			menuCursor ^= 1;
			KeyState.reset();
		} else if (KeyState.isPressed(16384) || KeyState.isPressed(4096)) {
			KeyState.reset();
			if (menuCursor == 0) {
				newGame();
			} else if (canContinue) {
				loadGame();
			}
		}
	}

	/** Starts the scene afresh, with no saved game. */
	public static void newGame() {
		// With the save gone, a player who dies before the first checkpoint goes back to the menu
		// rather than into an old game.
		deleteSave();
		GunTurret.clearInventory();
		GunTurret.resetState();
		GunTurret.weapon = 0;
		buildScene();
		setScreen((byte) 4);
	}

	// ---------------------------------------------------------------- play

	private static void updatePlay() {
		// While a dialog is open, nothing else runs, not even the world. Only the OK key acts.
		if (inDialog) {
			if (KeyState.isPressed(16512)) {
				KeyState.reset();
				inDialog = false;
				dialogActor.moving = false;
			}
			return;
		}
		if (GameScreen.handleInput() == 2) {
			screen = 3;
			return;
		}
		// The menu keys below work only outside a scene.
		paused = inScene;
		if (!inScene) {
			if (KeyState.isPressed(8192)) {
				KeyState.reset();
				openScreen(4);
				return;
			}
			if (KeyState.isPressed(2048)) {
				KeyState.reset();
				openScreen(7);
				return;
			}
		}
		updateWorld();
		// A save is written once each time the player reaches a new checkpoint actor, not every
		// frame.
		if (activeActor != savedActor && activeActor != null) {
			savedActor = activeActor;
			saveGame();
		}
		// The death check comes after the world update, so it sees this frame's result.
		if (player.testFlag(256)) {
			if (hasSave()) {
				loadGame();
			} else {
				setScreen((byte) 2);
			}
		}
	}

	/** Runs one frame of every present actor, the shots and the camera. */
	static void updateWorld() {
		frameTime++;
		activeCount = 0;
		targetCount = 0;
		// One extra pass, i == actorCount, takes the player.
		for (int i = 0; i <= actorCount; i++) {
			// the player comes last: the others see what he did the frame before (GunTurret.lastItem)
			Actor a = i < actorCount ? actors[actorIds[i]] : player;
			// The player is skipped where he shows up among actorIds, so he is listed once and the
			// lists never exceed actorCount entries.
			if ((a != player || i == actorCount) && a.testFlag(8) && !a.testFlag(256)) {
				activeIds[activeCount++] = a.attributes[1];
				if (a.stats != null && (a.stats[1] == 4 || a.stats[1] == 5 || a instanceof GuardAi)) {
					targetIds[targetCount++] = a.attributes[1];
				}
			}
		}
		for (int i = 0; i < activeCount; i++) {
			Actor a = actors[activeIds[i]];
			a.update();
			// frameLimit is set to the frame before applyAnim moves it on.
			a.frameLimit[0] = a.frame[0];
			a.frameLimit[1] = a.frame[1];
			a.applyAnim();
			a.readBoxFrames();
			if (a.trackIndex >= 0) {
				a.snapToPath();
			}
		}
		Missile.updateAll();
		Camera.update(false);
	}

	public static Actor getActor(int id) {
		// Ids outside actors give null, including -1.
		return id >= 0 && id < actors.length ? actors[id] : null;
	}

	/** The entry of ResMapLoader.spawnTable for a checkpoint: {id, x, y}. */
	public static short[] getEntry(int id) {
		short[][] entries = ResMapLoader.spawnTable[sceneIndex];
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][0] == id) {
				return entries[i];
			}
		}
		return null;
	}

	public static short toShort(byte hi, byte lo) {
		// The low byte is masked so a negative byte does not spread its sign. Example: hi 0x01, lo
		// 0xFF give 511.
		return (short) (((hi & 0xff) << 8) | (lo & 0xff));
	}

	/** Registers an actor under its id; called before its reset(). */
	public static void setupActor(Actor a) {
		// actors is indexed by id (attributes[1]), and buildScene sizes it to the largest id + 1.
		// Of several GunTurrets, the last one registered is the player.
		actors[a.attributes[1]] = a;
		if (a instanceof GunTurret) {
			player = (GunTurret) a;
		}
	}

	/** A new actor of the class's type code (classTypes): 98 is a lever, 92 a prop that NpcAi aims at anywhere in its box. */
	private static Actor createActor(short[] def) {
		switch (classTypes[def[0]]) {
			case 90:
				return new GunTurret();
			case 91:
				return new NpcAi();
			case 92:
				return new Tower();
			case 93:
				return new SpecialNpcAi();
			case 94:
				return new GuardAi();
			case 95:
				return new PassiveAi();
			case 96:
				return new Pusher();
			case 97:
				return new Camera();
			case 98:
				return new Lever();
			case 99:
				return new Trigger();
			case 100:
				return new Switch(def[16]);
			default:
				return new Cover();
		}
	}

	/** Creates the scene's actors from its data and points the camera at the player. */
	static void buildScene() {
		// Ids may be sparse, so actors can hold null slots. Only actorIds lists the ids in use.
		int size = 0;
		for (int i = 0; i < actorDefs.length; i++) {
			size = Math.max(size, actorDefs[i][1] + 1);
		}
		actors = new Actor[size];
		actorCount = actorDefs.length;
		actorIds = new short[actorCount];
		activeIds = new short[actorCount];
		targetIds = new short[actorCount];
		for (int i = 0; i < actorDefs.length; i++) {
			short[] def = actorDefs[i];
			Actor a = createActor(def);
			a.scriptConditions = actorConditions[i];
			a.scripts = actorScripts[i];
			a.trackIndex = actorTracks[i];
			// Each actor gets its own copy of the definition. Its changes never reach actorDefs,
			// so a rebuild always starts from the data.
			short[] attributes = new short[def.length];
			System.arraycopy(def, 0, attributes, 0, def.length);
			a.bindAttributes(attributes);
			a.readBoxFrames();
			actorIds[i] = def[1];
		}
		// Scene variables start at 0 and are restored, if at all, by loadGame after this call.
		for (int i = 0; i < variables.length; i++) {
			variables[i] = 0;
		}
		frameTime = 0;
		activeActor = savedActor = sceneActor = null;
		activeEntry = null;
		inScene = inDialog = false;
		scriptFinished = true;
		rewardName = null;
		Missile.clear();
		Target.initSlots();
		GameScreen.setPlayer(player);
		Camera.initCamera((short) 0, (short) 0, (short) 240, (short) 320);
		Camera.resetBounds(0, 0, TileMap.getWidth(), TileMap.getHeight());
		Camera.follow(null, false);
		Camera.setTarget(player, true);
	}

	// ---------------------------------------------------------------- scripts

	/** The first of the actor's scripts whose condition holds: pairs of (variable, value). */
	public static int findScriptIndex(Actor actor) {
		if (actor.scriptConditions == null) {
			return -1;
		}
		// The conditions are tried in order and the first that holds wins. An empty condition
		// always holds. A trailing odd byte is ignored. Values are bytes, so only -128..127 can
		// match.
		for (int i = 0; i < actor.scriptConditions.length; i++) {
			byte[] condition = actor.scriptConditions[i];
			boolean holds = true;
			for (int j = 0; j + 1 < condition.length; j += 2) {
				if (variables[condition[j]] != condition[j + 1]) {
					holds = false;
				}
			}
			if (holds) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isScriptFinished() {
		return scriptFinished;
	}

	public static void runScript(Actor actor, byte[] script) {
		resumeScript(actor, script, 0, 0);
	}

	/**
	 * Runs a script from offset pc until a command waits (pausedOffset is then where it goes on, pausedCommand
	 * the waiting command) or it ends.
	 */
	public static void resumeScript(Actor actor, byte[] script, int pc, int command) {
		// A zero byte, or the end of the array, ends the script.
		while (pc < script.length && script[pc] != 0) {
			int op = script[pc++];
			// Layout: one opcode byte, then, for opcodes 1-3, 6 and 13 and above, the target
			// actor's id byte, then the operands. Two-byte operands are high byte first.
			Actor t = op <= 3 || op == 6 || op >= 13 ? getActor(script[pc++]) : null;
			boolean wait = false;
			switch (op) {
				case 1: // walk to x, y and face
					t.startApproach(toShort(script[pc], script[pc + 1]), toShort(script[pc + 2], script[pc + 3]),
							script[pc + 4], false, actor);
					pc += 5;
					wait = true;
					break;
				case 2: // play an action a number of times
					t.startAction(actor, script[pc], script[pc + 1], true);
					pc += 2;
					wait = true;
					break;
				case 3: // follow a MoveTable sequence, then set a variable
					t.startMove(actor, script[pc], script[pc + 1], script[pc + 2]);
					pc += 3;
					wait = true;
					break;
				case 4: // pan the camera to x, y; a negative x follows the player again
					short cx = toShort(script[pc], script[pc + 1]);
					if (cx < 0) {
						Camera.setTarget(player, false);
					} else {
						Camera.setTarget(null, false);
						Camera.moveTo(actor, cx, toShort(script[pc + 2], script[pc + 3]), script[pc + 4]);
						wait = true;
					}
					// All five operand bytes are skipped even when x is negative and y and speed
					// go unused.
					pc += 5;
					break;
				case 5: // wait frames
					// The & 0xff reads the byte as 0..255 frames.
					actor.waitFrames = script[pc++] & 0xff;
					wait = true;
					break;
				case 6: // speech bubble
					t.speechLines.addElement(new String[] { readText(script, pc), "0" });
					// readUTF takes a 2-byte length and then the bytes, so the text and its length
					// take 2 + length bytes.
					pc += 2 + toShort(script[pc], script[pc + 1]);
					break;
				case 7: // dialog box, closed with OK
					dialogText = readText(script, pc);
					pc += 2 + toShort(script[pc], script[pc + 1]);
					dialogActor = actor;
					inDialog = true;
					wait = true;
					break;
				case 8: // set a variable
					variables[script[pc]] = toShort(script[pc + 1], script[pc + 2]);
					pc += 3;
					break;
				case 9: // give an item and show the reward box
					GunTurret.addItems(0, script[pc], script[pc + 1]);
					rewardName = GameData.names[script[pc]][0];
					rewardIcon = GameData.prices[script[pc]][4];
					pc += 2;
					openScreen(6);
					// Holds the script so the reward screen opens before the next command runs.
					actor.waitFrames = 1;
					wait = true;
					break;
				case 10: // take items
					GunTurret.removeItems(0, script[pc], script[pc + 1]);
					pc += 2;
					break;
				case 11: // shake the screen
					shake(script[pc], toShort(script[pc + 1], script[pc + 2]));
					pc += 3;
					break;
				case 12: // an effect, played once: animation, action, x, y
					Target.acquire(script[pc], script[pc + 1], toShort(script[pc + 2], script[pc + 3]),
							toShort(script[pc + 4], script[pc + 5]), (short) 0, 1);
					pc += 6;
					break;
				case 13: // show an actor
					t.setFlag(24);
					break;
				case 14: // hide an actor
					t.clearFlag(24);
					break;
				case 15: // set an actor's state, aimed at the player
					if (t instanceof NpcAi) {
						((NpcAi) t).setTarget(player);
					}
					t.setState(script[pc++]);
					break;
			}
			if (wait) {
				// Only waits on the player, the camera or a dialog turn on scene mode. The script
				// that turned it on is remembered, so only that script ends it.
				if (t == player || op == 4 || op == 7) {
					inScene = true;
					sceneActor = actor;
				}
				pausedOffset = pc;
				pausedCommand = op;
				scriptFinished = false;
				return;
			}
		}
		scriptFinished = true;
		if (actor == sceneActor) {
			inScene = false;
			sceneActor = null;
		}
	}

	private static String readText(byte[] script, int pc) {
		try {
			return new DataInputStream(new ByteArrayInputStream(script, pc, script.length - pc)).readUTF();
		} catch (IOException e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- saved games

	private static boolean hasSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, false);
			boolean has = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return has;
		} catch (Exception e) {
			return false;
		}
	}

	private static void deleteSave() {
		try {
			RecordStore.deleteRecordStore(SAVE_STORE);
		} catch (Exception e) {
			// nothing saved yet
		}
	}

	/** Saves the scene's variables and every actor, the player with inventory and ammunition. */
	static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record layout: scene, frameTime, variables, active actor id (-1 for none), then each
			// actor in actorIds order. loadGame reads the fields in this same order, so the two
			// must change together.
			out.writeShort(sceneIndex);
			out.writeInt(frameTime);
			MathUtil.writeShorts(variables, out);
			out.writeShort(activeActor == null ? -1 : activeActor.attributes[1]);
			for (int i = 0; i < actorCount; i++) {
				actors[actorIds[i]].save(out);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
			try {
				// the old save stays until the new one has taken its place
				if (rs.getNumRecords() > 0) {
					// RMS gives the first record added the id 1, and setRecord replaces it where
					// it is.
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// A failed save is only printed. The game goes on with the previous save, if any.
			e.printStackTrace();
		}
	}

	/** Rebuilds the scene and loads the saved game into it; the player stands at the checkpoint. */
	static void loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			sceneIndex = in.readShort();
			// buildScene resets frameTime, variables and activeActor, so those fields are read
			// only after it.
			buildScene();
			frameTime = in.readInt();
			variables = MathUtil.readShorts(in);
			activeActor = savedActor = getActor(in.readShort());
			activeEntry = activeActor == null ? null : getEntry(activeActor.attributes[1]);
			for (int i = 0; i < actorCount; i++) {
				Actor a = actors[actorIds[i]];
				a.load(in);
				if (a instanceof Camera) {
					a.setState((short) 0); // a camera region holds the view again when it finds the player inside
				}
			}
			if (activeEntry != null) {
				// The checkpoint position overrides the position the player was saved with.
				player.setPos(activeEntry[1], activeEntry[2]);
			}
			player.setState((short) 0);
			Camera.setTarget(player, true);
			setScreen((byte) 4);
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable save drops back to the menu.
			setScreen((byte) 2);
		}
	}

	// ---------------------------------------------------------------- loading

	public static DataInputStream openStream(String name) {
		// The leading slash makes the name relative to the root of the jar. A missing resource
		// gives null.
		InputStream in = Game.class.getResourceAsStream("/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	public static int getLoadProgress() {
		// Example: after 4 stages, 400 / 9 = 44. Stage 9, after case 8, gives 100.
		return loadStage * 100 / LOAD_STEPS;
	}

	/** Loads the next part of the data. */
	public static void loadStep() {
		try {
			DataInputStream in;
			switch (loadStage) {
				case 0:
					GameScreen.loadData();
					break;
				case 1:
					GameScreen.loadImages();
					break;
				case 2:
					GameData.load();
					break;
				case 3:
					ResMapLoader.load();
					break;
				case 4:
					in = openStream("move");
					MoveTable.load(in);
					in.close();
					break;
				case 5:
					in = openStream("sprites");
					Sprite[] sprites = new Sprite[in.readShort()];
					for (int i = 0; i < sprites.length; i++) {
						sprites[i] = Sprite.load(in);
					}
					in.close();
					FrameData.setSprites(sprites);
					// Needs ResMapLoader.tileGrid, which stage 3 loaded.
					TileMap.init(sprites[0]);
					break;
				case 6:
					in = openStream("anims");
					animations = new FrameData[in.readShort()];
					for (int i = 0; i < animations.length; i++) {
						animations[i] = FrameData.load(in);
					}
					in.close();
					break;
				case 7:
					loadScene();
					break;
				case 8:
					Target.initSlots();
					// Needs the scene (stage 7), the sprites and the animations already loaded.
					buildScene();
					GameScreen.initPanels();
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stage moves on even after an IOException, so loading never stalls.
		loadStage++;
	}

	/** Reads the scene file: classes, actors with their scripts and tracks, and the tracks. */
	private static void loadScene() throws IOException {
		DataInputStream in = openStream("scene");
		int classes = in.readShort();
		classTypes = new short[classes];
		classFlags = new int[classes];
		for (int i = 0; i < classes; i++) {
			classTypes[i] = in.readShort();
			classFlags[i] = in.readInt();
		}
		iconIndex = in.readShort();
		scene = in.readShort();
		variables = new short[in.readShort()];
		int count = in.readShort();
		actorDefs = new short[count][];
		actorTracks = new short[count];
		actorConditions = new byte[count][][];
		actorScripts = new byte[count][][];
		for (int i = 0; i < count; i++) {
			actorDefs[i] = MathUtil.readShorts(in);
			actorTracks[i] = in.readShort();
			actorConditions[i] = MathUtil.readBytes2D(in);
			actorScripts[i] = MathUtil.readBytes2D(in);
		}
		pathData = new byte[in.readShort()][][];
		for (int i = 0; i < pathData.length; i++) {
			pathData[i] = MathUtil.readBytes2D(in);
		}
		in.close();
	}

	// ---------------------------------------------------------------- effects and drawing helpers

	public static void shake(int amount, int ms) {
		shakeAmount = amount;
		shakeUntil = System.currentTimeMillis() + ms;
	}

	/** Plays a sound effect: type picks the tone, count how many times it sounds. */
	public static void playEffect(byte type, short count) {
		try {
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					// The caller's thread sleeps here, so a count of n holds it about (n - 1) *
					// 120 ms.
					Thread.sleep(120); // the tone before has ended: they sound one after another
				}
				// Type 0 is note 72, and each type sounds five semitones lower, for 80 ms at
				// volume 60.
				Manager.playTone(72 - type * 5, 80, 60);
			}
		} catch (Exception e) {
			// no sound on this device
		}
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
		if (img != null) {
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	/** Clips to x, y, w, h: within the current clip when inside is true. */
	public static void setClip(Graphics g, int x, int y, int w, int h, boolean inside) {
		if (inside) {
			// Intersects with the current clip.
			g.clipRect(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	public static void fillOverlay(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, 240, 320);
	}

	/** Clips the drawing that follows to a layout rect {image, x, y, w, h}. */
	public static void setClip(Graphics g, int[] rect, boolean inside) {
		setClip(g, rect[1], rect[2], rect[3], rect[4], inside);
	}

	// ---------------------------------------------------------------- painting

	protected final void paint(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(UiText.smallFont);
		switch (screen) {
			case 1:
				paintLoading(g);
				break;
			case 2:
				paintMenu(g);
				break;
			case 3:
				paintWorld(g);
				GameScreen.render(g);
				break;
			case 4:
				paintWorld(g);
				GameScreen.drawPanels(g);
				if (inDialog) {
					GameScreen.drawPanel(g, (byte) 0);
					g.setColor(0xffffff);
					MathUtil.drawTextInRect(g, dialogText, 0, GameScreen.getPanelFrames((byte) 0)[0], Graphics.HCENTER | Graphics.TOP);
				}
				break;
		}
	}

	private static void paintLoading(Graphics g) {
		g.setColor(0x808080);
		g.drawRect(20, 200, 200, 10);
		g.setColor(0x40c040);
		// Inner width 197 at 100%. Example: 50% gives 98 px.
		g.fillRect(22, 202, 197 * shownProgress / 100, 7);
		g.setColor(0xffffff);
		MathUtil.drawWrappedText(g, tip, 0, 20, 220, 200, 80, Graphics.HCENTER | Graphics.TOP);
	}

	private static void paintMenu(Graphics g) {
		g.setFont(UiText.titleFont);
		for (int i = 0; i < menuLabels.length; i++) {
			// An unavailable Continue stays grey even under the cursor.
			int colour = i == 1 && !canContinue ? 0x606060 : i == menuCursor ? 0xffff00 : 0xffffff;
			MathUtil.drawOutlinedString(g, menuLabels[i], 120, 140 + i * 30, Graphics.HCENTER | Graphics.TOP, colour,
					i == menuCursor ? 0xa00000 : 0);
		}
	}

	/** The tiles, the actors and effects sorted by y, and the shots. */
	private static void paintWorld(Graphics g) {
		int dx = 0;
		int dy = 0;
		if (System.currentTimeMillis() < shakeUntil) {
			// Each axis shifts by up to half the shake amount.
			dx = MathUtil.randomBetween(-shakeAmount, shakeAmount) / 2;
			dy = MathUtil.randomBetween(-shakeAmount, shakeAmount) / 2;
		}
		g.translate(dx, dy);
		TileMap.draw(g);
		for (int i = 0; i < activeCount; i++) {
			Actor a = actors[activeIds[i]];
			if (a.attributes[6] >= 0 && a.testFlag(8)) {
				TileMap.queueDraw(a.attributes[1], (byte) 0, a.attributes[8], a.attributes[9], a.attributes[4]);
			}
		}
		Target.flushSlots();
		TileMap.drawQueue(g);
		Missile.drawAll(g);
		// Undoes the shake offset, so the panels drawn after it do not shake.
		g.translate(-dx, -dy);
	}
}
