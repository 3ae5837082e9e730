/*
 * Drives the data files' scene one key mask a frame through Emulator.frames to check aiming,
 * shots, enemy sight and patrol, the barrel's blast, the rifle's clip and the damage rule. Each
 * test starts a new game with flag 24 of the second enemy cleared. The place helper moves an actor
 * directly, and shoot spawns a player-owned Missile aimed with MathUtil.angleOf. Loops run frames
 * until a state shows up, capped so a regression fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Aiming, shots, enemies, the barrel, ammunition and damage in the scene of the data files. */
@RunWith(InEmulator.class)
public class CombatTest {

	/**
	 * Actor ids in the scene, fetched through Game.getActor.
	 */
	static final int ENEMY_A = 7, ENEMY_B = 8, BARREL = 9, ENEMY_C = 15;
	Actor enemy;

	@Before
	public void newGame() {
		Emulator.newGame();
		enemy = Game.getActor(ENEMY_A);
		Game.getActor(ENEMY_B).clearFlag(24); // the others keep out of the way
	}

	static void place(Actor a, int x, int y) {
		a.setPos((short) x, (short) y);
	}

	/** A shot of the player from x, y toward the actor. */
	static void shoot(int x, int y, Actor at) {
		// The y difference is shooter minus target because angleOf counts counter-clockwise with y
		// upward while screen y grows down. For example, shooting from 120, 200 at an enemy on
		// 160, 200 gives angleOf(40, 0), straight right.
		Missile.spawn(Game.player, x, y, 0, MathUtil.angleOf(at.getX() - x, y - at.getY()), 50, 300, 0);
	}

	@Test
	public void okAimsAtTheBestTargetHoldingItFiresAndZeroSwitchesTargets() {
		Game.getActor(ENEMY_C).clearFlag(24);
		place(Game.player, 160, 200);
		Game.player.setFacing((short) 1);
		// Keys are released for a frame before each new press, here and throughout these tests.
		Emulator.frames(1, 0);
		Emulator.frames(1, 16384);
		// Attribute 3 is the actor's state; 13 follows the OK press and is checked again after
		// release.
		assertEquals(13, Game.player.attributes[3]);
		assertSame(Game.getActor(BARREL), Game.player.aimTarget); // inside the facing cone
		Emulator.frames(1, 0);
		Emulator.frames(1, 16); // 0: the next target, the closest of the higher ranked ones
		Emulator.frames(1, 0);
		assertSame(enemy, Game.player.aimTarget);
		int health = enemy.stats[4];
		boolean fired = false;
		// Holds OK for up to 20 frames until the enemy's health (stats[4]) drops, noting whether
		// the player's state passes through 5 on the way.
		for (int i = 0; i < 20 && enemy.stats[4] == health; i++) {
			Emulator.frames(1, 16384);
			fired |= Game.player.attributes[3] == 5;
		}
		assertTrue(fired);
		assertTrue(enemy.stats[4] < health);
		Emulator.frames(8, 0); // let go: back to aiming
		assertEquals(13, Game.player.attributes[3]);
	}

	@Test
	public void shotsHurtKillAndStopAtWalls() {
		Emulator.frames(1, 0);
		place(Game.player, 60, 300);
		place(enemy, 360, 120); // behind the hall's inner wall, seen from the player
		shoot(60, 300, enemy);
		Emulator.frames(10, 0);
		// 400 is the enemy's health before any hit, so the shot through the wall did nothing.
		assertEquals(400, enemy.stats[4]);
		place(enemy, 160, 200);
		shoot(120, 200, enemy);
		Emulator.frames(2, 0);
		// One hit leaves 100 of 400 and puts the enemy in state 6; the second hit below brings it
		// to 0 and state 8.
		assertEquals(100, enemy.stats[4]);
		assertEquals(6, enemy.attributes[3]);
		Emulator.frames(10, 0);
		shoot(enemy.getX() - 40, enemy.getY(), enemy);
		Emulator.frames(2, 0);
		assertEquals(0, enemy.stats[4]);
		assertEquals(8, enemy.attributes[3]);
		// Waits up to 40 frames for flag 256, after which flag 8 must be clear.
		for (int i = 0; i < 40 && !enemy.testFlag(256); i++) {
			Emulator.frames(1, 0);
		}
		assertTrue(enemy.testFlag(256));
		assertFalse(enemy.testFlag(8));
		assertEquals(1, Game.variables[3]); // its death variable
	}

	@Test
	public void anEnemyWithAReviveBoxComesBackInsideIt() {
		Actor worker = Game.getActor(ENEMY_B);
		// Sets flag 24 again on the worker that the @Before cleared, so it takes part.
		worker.setFlag(24);
		place(Game.player, 400, 560);
		Missile.spawn(Game.player, worker.getX() - 30, worker.getY(), 0, 0, 40, 1000, 0);
		for (int i = 0; i < 30 && worker.attributes[3] != 13; i++) {
			Emulator.frames(1, 0);
		}
		assertEquals(13, worker.attributes[3]);
		assertFalse(worker.testFlag(16));
		// 72 frames (5 * 14 + 2) pass before checking health is back to 400, flag 16 is set and
		// the worker stands in actor 10's bounds box.
		Emulator.frames(5 * 14 + 2, 0);
		assertEquals(400, worker.stats[4]);
		assertTrue(worker.testFlag(16));
		assertTrue(MathUtil.pointInBox(worker.getX(), worker.getY(), Game.getActor(10).getBoundsBox()));
	}

	@Test
	public void anEnemySeesThePlayerAheadNotBehindAndShootsHim() {
		// The enemy sees the player 100 px to one side but not 60 px to the other or 200 px away,
		// so both side and distance count.
		assertTrue(enemy.canSee(shifted(100, 0)));
		assertFalse(enemy.canSee(shifted(-60, 0)));
		assertFalse(enemy.canSee(shifted(200, 0)));
		place(Game.player, 60, 200); // behind it: it wakes, patrols, and does not see him
		Camera.setTarget(Game.player, true);
		// Waits up to 100 frames for stats[17] to go negative before judging what the enemy does.
		for (int i = 0; i < 100 && enemy.stats[17] >= 0; i++) {
			Emulator.frames(1, 0);
		}
		int health = Game.player.stats[4];
		Emulator.frames(20, 0);
		assertEquals(null, enemy.target);
		place(Game.player, 230, 200); // ahead of it
		for (int i = 0; i < 60 && Game.player.stats[4] >= health; i++) {
			Emulator.frames(1, 0);
		}
		assertSame(Game.player, enemy.target);
		assertTrue(Game.player.stats[4] < health);
	}

	Actor shifted(int dx, int dy) {
		place(Game.player, enemy.getX() + dx, enemy.getY() + dy);
		return Game.player;
	}

	@Test
	public void aWokenEnemyPatrolsItsSequence() {
		place(Game.player, 400, 560);
		Game.player.setFacing((short) 0);
		Camera.setTarget(enemy, true); // the enemy comes into view and wakes
		int x = enemy.getX();
		boolean patrolled = false;
		int farthest = x;
		// Tracks the largest x over 120 frames: the patrol reaches 40 px right of the start and
		// ends back on it.
		for (int i = 0; i < 120; i++) {
			Emulator.frames(1, 0);
			patrolled |= enemy.attributes[3] == 9;
			farthest = Math.max(farthest, enemy.getX());
		}
		assertTrue(patrolled);
		assertEquals(x + 40, farthest);
		assertEquals(x, enemy.getX());
	}

	@Test
	public void theBarrelExplodesAndHurtsWhatItsBlastHoldsOnly() {
		Actor barrel = Game.getActor(BARREL);
		Actor far = Game.getActor(ENEMY_C);
		place(Game.player, 60, 360);
		place(enemy, 230, 200);
		Emulator.frames(1, 0);
		int near = enemy.stats[4];
		int away = far.stats[4];
		shoot(60, 360, barrel);
		Emulator.frames(10, 0);
		// Flag 128 marks the exploded barrel; the near enemy loses health while the far one and
		// the distant player keep theirs.
		assertTrue(barrel.testFlag(128));
		assertTrue(enemy.stats[4] < near);
		assertEquals(away, far.stats[4]);
		assertEquals(100, Game.player.stats[4]);
	}

	@Test
	public void theRifleUsesItsClipAndReloadsFromAmmunition() {
		Game.player.selectWeapon((byte) 2);
		assertEquals(2, Game.player.attributes[6]);
		// A clip of 2 empties within a few shots, which the loop waits for as state 16.
		GunTurret.clip = 2;
		GunTurret.ammo = 100;
		place(Game.player, 400, 560);
		Emulator.frames(1, 0);
		Emulator.frames(1, 16384);
		for (int i = 0; i < 40 && Game.player.attributes[3] != 16; i++) {
			Emulator.frames(1, 16384);
		}
		assertEquals(16, Game.player.attributes[3]); // the clip is empty
		Emulator.frames(30, 0);
		// The empty clip is refilled to 30, all taken from ammo: 100 - 30 = 70.
		assertEquals(30, GunTurret.clip);
		assertEquals(100 - 30, GunTurret.ammo);
		GunTurret.clip = 10;
		Emulator.frames(2, 0);
		Emulator.frames(1, 1024); // * reloads at will
		Emulator.frames(30, 0);
		assertEquals(30, GunTurret.clip);
		// A clip of 10 needs 20 more, so ammo drops from 70 to 50.
		assertEquals(100 - 30 - 20, GunTurret.ammo);
	}

	@Test
	public void damageIsMostlyAttackOverDefenceAndHealthComesBack() {
		enemy.stats[9] = 0;
		Game.getActor(BARREL).stats[8] = 60;
		// With defence 0 the barrel's attack of 60 deals 60; with defence 100 it deals 12, so
		// health falls 400 - 60 - 12 = 328.
		assertEquals(60, enemy.takeBlow(Game.getActor(BARREL)));
		enemy.stats[9] = 100;
		assertEquals(12, enemy.takeBlow(Game.getActor(BARREL)));
		assertEquals(400 - 72, enemy.stats[4]);
		place(Game.player, 400, 560);
		Game.player.changeHp(-50);
		// After 14 frames the player's health has risen above the 50 left by changeHp.
		Emulator.frames(14, 0);
		assertTrue(Game.player.stats[4] > 50);
	}
}
