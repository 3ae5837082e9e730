import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The geometry the actors move, turn, aim and see by. */
public class MathUtilTest {

	@Test
	public void anglesRunCounterClockwiseFromTheRight() {
		assertEquals(0, MathUtil.angleOf(10, 0));
		assertEquals(45, MathUtil.angleOf(10, 10));
		assertEquals(90, MathUtil.angleOf(0, 10));
		// atan2(10, -20) is about 153.4 degrees, which gives 153.
		assertEquals(153, MathUtil.angleOf(-20, 10));
		assertEquals(180, MathUtil.angleOf(-10, 0));
		assertEquals(270, MathUtil.angleOf(0, -10));
		assertEquals(315, MathUtil.angleOf(10, -10));
		// screen y grows downwards: the facings Actor derives from them
		assertEquals(2, Actor.dir8(0, -10));
		assertEquals(3, Actor.dir8(0, 10));
		assertEquals(0, Actor.dir8(-10, 3));
		assertEquals(-1, Actor.dir4(10, -10));
	}

	@Test
	public void boxesOverlapUpToTheirEdgesAndMoveAsAWhole() {
		short[] a = { 0, 0, 10, 10 };
		// Boxes that touch at an edge, at 10, 10, count as overlapping; a gap at x 11 does not.
		assertTrue(MathUtil.boxesOverlap(a, new short[] { 10, 10, 20, 20 }));
		assertFalse(MathUtil.boxesOverlap(a, new short[] { 11, 0, 20, 10 }));
		short[] out = new short[4];
		// All four values move: {0, 0, 10, 10} becomes {5, -5, 15, 5}.
		MathUtil.offsetBox(a, out, 5, -5);
		assertEquals(15, out[2]);
		assertEquals(-5, out[1]);
		// pointInRect reads x, y, width, height, so x runs 10 to 15; pointInBox reads corners, and
		// x 16 lies past 15.
		assertTrue(MathUtil.pointInRect(12, 3, new short[] { 10, 0, 5, 5 }));
		assertFalse(MathUtil.pointInBox(16, 3, new short[] { 10, 0, 15, 5 }));
	}

	@Test
	public void theViewConeHoldsWhatIsAheadAndNear() {
		// facing right (0 degrees) from 100, 100 with a range of 80 and a cone of 90 degrees
		assertTrue(MathUtil.inViewCone(0, 100, 100, 80, 90, 160, 120));
		// Here dx is 50 and dy is 40 upwards, about 39 degrees off at a distance of about 64:
		// inside.
		assertTrue(MathUtil.inViewCone(0, 100, 100, 80, 90, 150, 60));
		// These are 90 degrees off, behind, and 100 away against a range of 80.
		assertFalse(MathUtil.inViewCone(0, 100, 100, 80, 90, 100, 150));
		assertFalse(MathUtil.inViewCone(0, 100, 100, 80, 90, 40, 100));
		assertFalse(MathUtil.inViewCone(0, 100, 100, 80, 90, 200, 100));
		// facing left across 180 degrees, and up across 0
		assertTrue(MathUtil.inViewCone(180, 100, 100, 80, 90, 40, 110));
		// Here dx is 30 and dy is 50 upwards, about 59 degrees, which is 31 off 90, within half of
		// 120.
		assertTrue(MathUtil.inViewCone(90, 100, 100, 80, 120, 130, 50));
	}
}
