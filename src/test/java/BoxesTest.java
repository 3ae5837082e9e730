import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Pushing, pulling and climbing boxes, and the grabbing enemy, in the scene of the data files. */
@RunWith(InEmulator.class)
public class BoxesTest {

	/**
	 * OK, UP, LEFT and RIGHT are key masks for Emulator.frames; BOX, BARREL and SPECIAL are actor
	 * ids in the scene.
	 */
	static final int OK = 16384, UP = 1, LEFT = 4, RIGHT = 8, BOX = 4, BARREL = 9, SPECIAL = 13;
	Actor box;

	@Before
	public void newGame() {
		Emulator.newGame();
		Game.getActor(7).clearFlag(24); // no enemy in the way
		Game.getActor(8).clearFlag(24);
		box = Game.getActor(BOX);
	}

	/** Puts the player on the left of a box, facing it. */
	static void nextTo(Actor thing) {
		Game.player.setPos((short) (thing.getX() - 7 - 1 + thing.collisionBox[0]), (short) (thing.getY() - 4));
		Game.player.setFacing((short) 1);
		Camera.update(true); // the player keeps inside the view
		// One idle frame makes the new position and facing take effect before any key is pressed.
		Emulator.frames(1, 0);
	}

	@Test
	public void okGrabsABoxTheArrowsPushAndPullItAndWallsStopBoth() {
		nextTo(box);
		Emulator.frames(1, OK);
		// The release frame lets the grab settle; state 14 is checked only after it.
		Emulator.frames(1, 0);
		assertEquals(14, Game.player.attributes[3]);
		// The gap must stay the same while pushing and pulling, since the box moves with the
		// player.
		int gap = box.getX() - Game.player.getX();
		Emulator.frames(10, RIGHT);
		assertEquals(360 + 40 - 4, box.getX()); // the first frame turns the player to push
		assertEquals(gap, box.getX() - Game.player.getX());
		Emulator.frames(1, 0);
		Emulator.frames(6, LEFT);
		assertEquals(360 + 36 - 20, box.getX());
		assertEquals(gap, box.getX() - Game.player.getX());
		Emulator.frames(1, 0);
		// Forty frames are more than the walk needs, so the box ends resting at the wall: its own
		// point is clear and the point 4 to its right is not.
		Emulator.frames(40, RIGHT); // into the east wall
		assertEquals(0, TileMap.getCollision(box.getX(), box.getY()));
		assertTrue(TileMap.getCollision(box.getX() + 4, box.getY()) != 0);
		assertEquals(gap, box.getX() - Game.player.getX());
		Emulator.frames(1, 0);
		Emulator.frames(1, OK); // lets go
		assertEquals(0, Game.player.attributes[3]);
		assertEquals(0, box.attributes[3]);
	}

	@Test
	public void theBarrelIsPushedLikeABox() {
		Actor barrel = Game.getActor(BARREL);
		nextTo(barrel);
		Emulator.frames(1, OK);
		Emulator.frames(1, 0);
		Emulator.frames(6, RIGHT);
		assertEquals(200 + 20, barrel.getX());
	}

	@Test
	public void aDoubleTapClimbsOntoTheBoxAndOffItsFarSide() {
		nextTo(box);
		// The double tap is press, release, press on consecutive frames; the 8 idle frames let the
		// climb finish.
		Emulator.frames(1, RIGHT);
		Emulator.frames(1, 0);
		Emulator.frames(1, RIGHT);
		Emulator.frames(8, 0);
		assertEquals(0, Game.player.attributes[3]);
		assertEquals(box.boxHeight + 1, Game.player.attributes[4]);
		assertTrue(Game.player.classifyOverlap(new short[] { 344, 468, 376, 480 }) == 1);
		Emulator.frames(30, RIGHT); // kept to the box's top
		// Thirty frames of RIGHT stop at 376, the right edge of the rectangle checked above.
		assertEquals(376, Game.player.getX());
		Emulator.frames(1, 0);
		Emulator.frames(1, RIGHT);
		Emulator.frames(1, 0);
		Emulator.frames(1, RIGHT);
		Emulator.frames(8, 0);
		assertEquals(0, Game.player.attributes[4]);
		// Stepping off the far side lands 12 past that edge: 376 + 12 = 388.
		assertEquals(376 + 12, Game.player.getX());
	}

	@Test
	public void theGrabbingEnemyHoldsThePlayerUntilFivePressesOfOkFreeHim() {
		Actor special = Game.getActor(SPECIAL);
		Game.player.setPos((short) 385, (short) 300); // below the ambush, off its centre line
		Camera.update(true);
		// Both loops are capped so a broken scene fails the assert instead of hanging.
		for (int i = 0; i < 40 && !Game.inScene; i++) {
			Emulator.frames(1, UP);
		}
		for (int i = 0; i < 200 && Game.player.attributes[3] != 18; i++) {
			Emulator.frames(1, 0);
		}
		assertEquals(18, Game.player.attributes[3]);
		assertEquals(5, special.attributes[3]);
		// Each press needs a release frame so the next one counts again; four leave him held (18),
		// the fifth frees him (17).
		for (int i = 0; i < 4; i++) {
			Emulator.frames(1, OK);
			Emulator.frames(1, 0);
		}
		assertEquals(18, Game.player.attributes[3]);
		Emulator.frames(1, OK);
		assertEquals(17, Game.player.attributes[3]);
		for (int i = 0; i < 20 && special.attributes[3] != 16; i++) {
			Emulator.frames(1, 0);
		}
		assertEquals(16, special.attributes[3]); // thrown back, it recovers: no harm comes to it
		int health = special.stats[4];
		// Angle 0 points right, so this shot from 30 to its left heads straight at it.
		Missile.spawn(Game.player, special.getX() - 30, special.getY(), 0, 0, 40, 300, 0);
		Emulator.frames(2, 0);
		assertEquals(health, special.stats[4]);
	}
}
