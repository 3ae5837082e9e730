/*
 * Checks the scene's scripted world, starting from a new game in each test: scripts that hold the
 * player and give items, triggers that set Game.variables, levers, camera regions and pans,
 * keyframe tracks, checkpoint saves loaded back by continue and by death, and hand-built script
 * bytes run through an actor's scripts field. Tests move the player with place, run frames until a
 * variable or state changes, capped, and then assert. Two tests replace shared static tables and
 * reset them in finally blocks so later tests see the data files' values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Scripts, triggers, levers, camera regions, tracks and saved games in the scene of the data files. */
@RunWith(InEmulator.class)
public class WorldTest {

	// actor ids and variables of the scene (tools/DataGen.java)
	static final int VILLAGER = 2, TOWER = 5, COVER = 6, ENEMY_A = 7, ENEMY_B = 8, LEVER_1 = 10, LEVER_2 = 11,
			SPECIAL = 13, ENEMY_C = 15, WORKER = 17, GIFT_SWITCH = 18;
	/**
	 * Indexes into Game.variables that the scene's triggers and scripts set.
	 */
	static final int V_NEAR_VILLAGER = 0, V_GREETED = 1, V_LEVER = 2, V_IN_HALL = 4, V_LEFT_HALL = 5, V_ALARM = 8,
			V_RADIO = 9;

	@Before
	public void newGame() {
		Emulator.newGame();
	}

	static void place(int x, int y) {
		Game.player.setPos((short) x, (short) y);
	}

	/**
	 * Adds up every slot holding the type, so the result is the total however the items are spread
	 * over slots.
	 */
	static int held(int type) {
		int count = 0;
		for (int i = 0; i < GunTurret.inventory.length; i++) {
			if (GunTurret.inventory[i] != null && GunTurret.inventory[i].getType() == type) {
				count += GunTurret.inventory[i].getCount();
			}
		}
		return count;
	}

	@Test
	public void theVillagersScriptHoldsThePlayerTalksAndGivesItems() {
		place(170, 590);
		Emulator.frames(2, 0);
		assertEquals(1, Game.variables[V_NEAR_VILLAGER]);
		assertTrue(Game.inScene);
		for (int i = 0; i < 300 && !Game.inDialog; i++) {
			Emulator.frames(1, 0);
		}
		assertTrue(Game.inDialog);
		// The script has moved the player from 170, 590 to 160, 560 before the dialog opens.
		assertEquals(160, Game.player.getX());
		assertEquals(560, Game.player.getY());
		assertEquals(1, Game.getActor(VILLAGER).speechLines.size());
		Emulator.frames(1, 4096); // no pause menu while the dialog is open
		assertEquals(4, Game.screen);
		// OK closes the dialog; two frames later screen 3 shows the first reward box.
		Emulator.frames(1, 16384);
		assertFalse(Game.inDialog);
		Emulator.frames(2, 0);
		assertEquals(3, Game.screen);
		assertEquals(GameData.names[0][0], Game.rewardName);
		// Three boxes, one for each gift, leaving 2 of item 0 and 1 each of items 15 and 7.
		for (int box = 0; box < 3; box++) {
			Emulator.closeRewardBox();
			assertEquals(4, Game.screen);
			Emulator.frames(2, 0);
		}
		assertEquals(2, held(0));
		assertEquals(1, held(15));
		assertEquals(1, held(7));
		assertEquals(1, Game.variables[V_GREETED]);
		assertFalse(Game.inScene);
		// the script's last command shows a Switch that acts at once: a checkpoint
		assertSame(Game.getActor(GIFT_SWITCH), Game.activeActor);
	}

	@Test
	public void aTriggerSetsItsVariableOnlyWithThePlayerInsideAndWakesAnEnemy() {
		Actor enemy = Game.getActor(ENEMY_C);
		assertEquals(10, enemy.attributes[3]);
		// 240, 440 is outside the trigger and 240, 405 inside; the enemy leaves state 10 two
		// frames after the variable is set.
		place(240, 440);
		Emulator.frames(3, 0);
		assertEquals(0, Game.variables[V_ALARM]);
		assertEquals(10, enemy.attributes[3]);
		place(240, 405);
		Emulator.frames(1, 0);
		assertEquals(1, Game.variables[V_ALARM]);
		Emulator.frames(2, 0);
		assertTrue(enemy.attributes[3] != 10);
		assertTrue(enemy.testFlag(16));
	}

	@Test
	public void anItemTriggerWantsTheItemUsedInsideIt() {
		GunTurret.addItems(0, 7, 1);
		place(420, 585);
		Emulator.frames(3, 0);
		assertEquals(0, Game.variables[V_RADIO]);
		// Using the item inside the trigger sets variable 9, and the item is still held
		// afterwards.
		for (int i = 0; i < GunTurret.inventory.length; i++) {
			if (GunTurret.inventory[i] != null && GunTurret.inventory[i].getType() == 7) {
				Game.player.useItem(GunTurret.inventory[i]);
			}
		}
		Emulator.frames(1, 0);
		assertEquals(1, Game.variables[V_RADIO]);
		assertEquals(1, held(7));
	}

	@Test
	public void theWorkerPullsALeverWaitsAndGoesOnToTheNext() {
		Actor worker = Game.getActor(ENEMY_B);
		Actor lever = Game.getActor(LEVER_1);
		boolean pulled = false;
		// Up to 800 frames for the worker to reach and pull the first lever, seen as lever state 1
		// at some frame.
		for (int i = 0; i < 800 && Game.variables[V_LEVER] == 0; i++) {
			Emulator.frames(1, 0);
			pulled |= lever.attributes[3] == 1;
		}
		assertTrue(pulled);
		assertEquals(1, Game.variables[V_LEVER]);
		// stats[22] then holds the next lever's id, and the first lever is back in state 0.
		for (int i = 0; i < 100 && worker.stats[22] != LEVER_2; i++) {
			Emulator.frames(1, 0);
		}
		assertEquals(LEVER_2, worker.stats[22]);
		assertEquals(0, lever.attributes[3]);
	}

	@Test
	public void aCameraRegionHoldsTheViewWhileThePlayerIsInside() {
		place(240, 300);
		Emulator.frames(40, 0);
		assertEquals(1, Game.variables[V_IN_HALL]);
		// 384 - 320 = 64: the camera stays high enough that the view's bottom is within the hall's
		// 384 px.
		assertTrue(Camera.getCameraY() <= 384 - 320);
		place(240, 600);
		Emulator.frames(40, 0);
		assertEquals(1, Game.variables[V_LEFT_HALL]);
		// 640 - 320 = 320 is the map's lowest camera y.
		assertEquals(640 - 320, Camera.getCameraY());
	}

	@Test
	public void aScriptPansTheCameraAndGoesOnWhenItArrives() {
		place(400, 250);
		for (int i = 0; i < 20 && Camera.getTarget() != null; i++) {
			Emulator.frames(1, 0); // the player first walks in line with the enemy
		}
		assertNull(Camera.getTarget());
		assertTrue(Game.inScene);
		boolean arrived = false;
		Actor special = Game.getActor(SPECIAL);
		for (int i = 0; i < 200 && special.attributes[3] != 14; i++) {
			Emulator.frames(1, 0);
			arrived |= Camera.getCameraX() == 480 - 240 && Camera.getCameraY() == 0; // 400, 160 kept inside the map
		}
		assertTrue(arrived);
		assertEquals(14, special.attributes[3]);
		assertTrue(special.testFlag(8));
		assertSame(Game.player, Camera.getTarget());
	}

	@Test
	public void aTrackMovesItsActorBetweenKeyframesAndStops() {
		Actor worker = Game.getActor(WORKER);
		// These loops have no cap and rely on frameTime advancing each frame.
		while (Game.frameTime < 20) {
			Emulator.frames(1, 0);
		}
		// At frame 20 the worker is at x 100, at 55 at x 250 facing 1, and by 240 the track has
		// ended (index -1) with the worker back at 100.
		assertEquals(100, worker.getX());
		while (Game.frameTime < 55) {
			Emulator.frames(1, 0);
		}
		assertEquals(250, worker.getX());
		assertEquals(1, worker.attributes[15]);
		while (Game.frameTime < 240) {
			Emulator.frames(1, 0);
		}
		assertEquals(-1, worker.trackIndex);
		assertEquals(100, worker.getX());
	}

	@Test
	public void aCheckpointSavesTheGameWhichContinueAndDeathLoad() {
		Emulator.frames(1, 0);
		GunTurret.addItems(0, 0, 3);
		Game.player.changeHp(-30);
		place(240, 350);
		Emulator.frames(1, 0);
		// Standing on 240, 350 makes COVER the active actor, which saves the game.
		assertSame(Game.getActor(COVER), Game.activeActor);
		int health = Game.player.stats[4];
		// changed after the save: all of it comes back from the saved game
		GunTurret.clearInventory();
		place(100, 580);
		Game.setScreen((byte) 2);
		Emulator.frames(1, 2); // down to "continue"
		Emulator.frames(1, 16384);
		assertEquals(4, Game.screen);
		assertEquals(240, Game.player.getX());
		assertEquals(350, Game.player.getY());
		assertEquals(health, Game.player.stats[4]);
		assertEquals(3, held(0));
		Emulator.frames(40, 0);
		assertTrue(Camera.getCameraY() <= 384 - 320); // the camera region around the checkpoint holds the view
		// killed: the game starts again from the checkpoint
		place(120, 560);
		Missile.spawn(Game.getActor(ENEMY_A), 80, 560, 0, 0, 20, -1, 0);
		// Waits for the player to leave x 120, which happens when the game restarts from the
		// checkpoint at 240.
		for (int i = 0; i < 100 && Game.player.getX() == 120; i++) {
			Emulator.frames(1, 0);
		}
		assertEquals(240, Game.player.getX());
		assertEquals(health, Game.player.stats[4]);
	}

	@Test
	public void scriptCommandsActAndWaitUntilWhatTheyStartedIsDone() {
		Actor tower = Game.getActor(TOWER);
		Actor villager = Game.getActor(VILLAGER);
		GunTurret.addItems(0, 0, 2);
		byte[] script = {
				6, VILLAGER, 0, 2, 'H', 'i', // speech
				14, WORKER, // hide
				10, 0, 1, // take one item 0
				11, 4, 0, 100, // shake
				3, VILLAGER, 1, 12, 7, // follow MoveTable sequence 1, then set variable 12 to 7
				2, VILLAGER, 0, 1, // play action 0 once
				8, 13, 0, 1, // set variable 13 to 1
				5, 3, // wait 3 frames
				8, 14, 0, 1, // set variable 14 to 1
				0 };
		// The tower gets the script above with condition {13, 0}; the script itself sets variable
		// 13 only near its end.
		tower.attributes[5] = 0;
		tower.scriptConditions = new byte[][] { { 13, 0 } };
		tower.scripts = new byte[][] { script };
		short y = villager.getY();
		// After one frame the speech, hide, take and shake have acted, and the script waits on the
		// move with variable 12 still 0.
		Emulator.frames(1, 0);
		assertEquals("Hi", ((String[]) villager.speechLines.elementAt(0))[0]);
		assertFalse(Game.getActor(WORKER).testFlag(8));
		assertEquals(1, held(0));
		assertFalse(Game.isScriptFinished());
		assertEquals(9, villager.attributes[3]);
		assertEquals(0, Game.variables[12]);
		// Variable 13 must stay 0 while the move runs, showing the following commands wait for it.
		for (int i = 0; i < 200 && Game.variables[12] == 0; i++) {
			Emulator.frames(1, 0);
			assertEquals(0, Game.variables[13]);
		}
		assertEquals(7, Game.variables[12]);
		assertEquals(y, villager.getY()); // down and back up again
		for (int i = 0; i < 50 && Game.variables[13] == 0; i++) {
			Emulator.frames(1, 0);
		}
		assertEquals(1, Game.variables[13]);
		assertEquals(0, Game.variables[14]);
		// The wait of 3 frames holds variable 14 back until these frames pass.
		Emulator.frames(6, 0);
		assertEquals(1, Game.variables[14]);
		assertTrue(Game.isScriptFinished());
		assertTrue(!tower.moving);
		// Asking for 2 of item 0 with only 1 held returns -1.
		assertEquals(-1, GunTurret.removeItems(0, 0, 2)); // one held: not all taken
	}

	@Test
	public void eachSegmentOfAMoveSequencePlaysItsRepeatCount() {
		Actor villager = Game.getActor(VILLAGER);
		short[][] sequence = MoveTable.sequences[1];
		MoveTable.sequences[1] = new short[][] { { 3, 2, 3 }, { 2, 2, 3 } }; // up twice, then down twice
		// MoveTable.sequences is static and shared, so the original sequence is put back even if
		// an assertion fails.
		try {
			short y = villager.getY();
			villager.startMove(Game.getActor(TOWER), 1, 12, 7);
			for (int i = 0; i < 200 && Game.variables[12] == 0; i++) {
				Emulator.frames(1, 0);
			}
			assertEquals(7, Game.variables[12]);
			// Two steps up and two down bring the villager back to the y it started on.
			assertEquals(y, villager.getY());
		} finally {
			MoveTable.sequences[1] = sequence;
		}
	}

	@Test
	public void aScriptsEffectPlaysOnceAndGivesBackItsPlace() {
		Actor tower = Game.getActor(TOWER);
		try {
			// Fills Target's slots so that, once the script's effect takes one, the next acquire
			// returns false.
			for (int i = 0; i < 126; i++) {
				Target.acquire(Game.scene, (short) 0, (short) 100, (short) 560, (short) 0, -1); // dropped items stay
			}
			tower.attributes[5] = 0;
			tower.scriptConditions = new byte[][] { { 13, 0 } };
			tower.scripts = new byte[][] { { 12, (byte) Game.scene, 0, 0, 120, 2, 48, 8, 13, 0, 1, 0 } };
			Emulator.frames(1, 0);
			assertFalse(Target.acquire(Game.scene, (short) 0, (short) 100, (short) 560, (short) 0, -1));
			Graphics g = Image.createImage(240, 320).getGraphics();
			// 40 rounds of flushSlots and drawQueue let the effect play out and give its slot
			// back.
			for (int i = 0; i < 40; i++) {
				Target.flushSlots();
				TileMap.drawQueue(g);
			}
			assertTrue(Target.acquire(Game.scene, (short) 0, (short) 100, (short) 560, (short) 0, -1));
		} finally {
			// Resets the static slots so later tests start with them free.
			Target.initSlots();
		}
	}
}
