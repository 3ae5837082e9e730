/**
 * A pushable block actor that works in two phases. onIdle checks a 2-pixel band on each side of
 * the block for the player pressing against it, and enters state 1 when the player holds key 16512
 * with attributes[17] equal to 1, or holds the key matching their facing with attributes[20] equal
 * to 1. onWalk then lets the matching direction key call the player's grabbedBy, but only toward a
 * spot with no other physical actor in it. scratchRect is static and shared by every Pusher, while
 * probeRect belongs to each instance.
 */
public class Pusher extends Actor {
	/**
	 * Indexed first by attributes[3] and then by attributes[15]. Only rows 0 and 1 hold entries,
	 * four zeros each. Every other row is empty, so onStateChanged leaves the frame alone in those
	 * states.
	 */
	private static short[][] offsetTable = new short[][] { {0, 0, 0, 0}, {0, 0, 0, 0}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {} };
	private static short[] scratchRect = new short[4];
	private short[] probeRect = new short[4];	


	/**
	 * Setup the Actor
	 * 
	 */
	public void reset() {
		// stats[1] takes its value from attributes[16], and slots 18 and 19 start at -1.
		stats = new int[21];
		stats[18] = -1;
		stats[19] = -1;
		stats[1] = attributes[16];
	}


	public void onStateChanged() {
		// The length check skips the empty rows, which would otherwise throw on the second index.
		if (offsetTable[attributes[3]].length > 0) {
			super.setFrame(offsetTable[attributes[3]][attributes[15]]);
		}
	}


	public final void onIdle() {
		final short x = attributes[8];
		final short y = attributes[9];
		final short playerdir = Game.player.attributes[15];
		boolean found = false;
		byte side;

		// First check if player is in range
		for (side = 0; side < 4; side++) {
			// Each side offsets the collision box by 2 pixels. The player must overlap that box,
			// face toward the block, and have their centre coordinate strictly inside the box's
			// span along that edge. All four sides are tested, and found stays true once any side
			// matches.
			switch (side) {
			case 0: // Checking left side
				MathUtil.offsetBox(collisionBox, scratchRect, x - 2, y);
				if (Game.player.classifyOverlap(scratchRect) > 0) {
					if (playerdir == 1 &&
							(Game.player.getY() > scratchRect[1] &&
							Game.player.getY() < scratchRect[3])) {
						found = true;
					}
				}
				break;
			case 1: // Checking right side
				MathUtil.offsetBox(collisionBox, scratchRect, x + 2, y);
				if (Game.player.classifyOverlap(scratchRect) > 0) {
					if (playerdir == 0 &&
							(Game.player.getY() > scratchRect[1] &&
							Game.player.getY() < scratchRect[3])) {
						found = true;
					}
				}
				break;
			case 2: // Checking top side
				MathUtil.offsetBox(collisionBox, scratchRect, x, y - 2);
				if (Game.player.classifyOverlap(scratchRect) > 0) {
					if (playerdir == 3 &&
							(Game.player.getX() > scratchRect[0] &&
							Game.player.getX() < scratchRect[2])) {
						found = true;
					}
				}
				break;
			case 3: // Checking bottom side
				MathUtil.offsetBox(collisionBox, scratchRect, x, y + 2);
				if (Game.player.classifyOverlap(scratchRect) > 0) {
					if (playerdir == 2 &&
							(Game.player.getX() > scratchRect[0] &&
							Game.player.getX() < scratchRect[2])) {
						found = true;
					}
				}
				break;
			}
		}

		// If player is in range
		if (found) {
			// And he's ready to push
			if (KeyState.isPressed(16512) &&
					attributes[17] == 1 &&
					Game.player.grabBox(this)) {
				KeyState.reset();
				setState((short) 1);
			} else { // Otherwise see if he's trying to move into us
				// But skip if he's leaping
				if (Game.player.attributes[4] < boxHeight + attributes[4]) {
					// Key matching the player's facing direction
					int key;
					// Maps the facing to a key: 0 gives 4, 1 gives 8, 2 gives 1 and 3 gives 2.
					// This is the same table onWalk uses for sides. Any other facing gives -1, so
					// the push test is skipped.
					switch (playerdir) {
					default:
						key = -1;
						break;
					case 0:
						key = 4;
						break;
					case 1:
						key = 8;
						break;
					case 2:
						key = 1;
						break;
					case 3:
						key = 2;
						break;
					}

					if (key >= 0) {
						// If player is holding a direction
						if (KeyState.isPressed(key)) {
							if (attributes[20] == 1) {
								// If player is OK to push
								if (Game.player.canSee(this)) {
									KeyState.reset();
									setState((short) 1);
								}
							}
						}
					}
				}
			}
		}
	}


	public final void onWalk() {
		final short x = attributes[8];
		final short y = attributes[9];
		final short pX = Game.player.attributes[8];
		final short pY = Game.player.attributes[9];
		final short playerdir = Game.player.attributes[15];

		boolean check = false;
		// This places the block's own box at its position. The four point tests below check
		// whether the spot 2 pixels beyond the player lies outside it.
		MathUtil.offsetBox(collisionBox, Actor.sharedBox, x, y);
		int state = -1;

		// Do any test movements?
		byte side;
		short w, h;

		// Each side that passes builds a probe one player-size away in the facing direction. A
		// clear probe sets state, and a later side overwrites an earlier one.
		for (side = 0; side < 4; side++) {
			check = false;
			switch (side) {
			case 0:
				if (!MathUtil.pointInRect(pX - 2, pY,
						Actor.sharedBox[0],
						Actor.sharedBox[1],
						Actor.sharedBox[2],
						Actor.sharedBox[3])) {
					if (playerdir == 0) {
						check = true;
						MathUtil.offsetBox(Game.player.collisionBox, probeRect, pX, pY);
						// Shifts by the box width plus 2. For example, a box spanning 10 to 26
						// gives w = 18, so the probe becomes -8 to 8.
						w = (short) ((probeRect[2] - probeRect[0]) + 2);
						probeRect[0] -= w;
						probeRect[2] -= w;
					}
				}
				break;
			case 1:
				if (!MathUtil.pointInRect(pX + 2, pY,
						Actor.sharedBox[0],
						Actor.sharedBox[1],
						Actor.sharedBox[2],
						Actor.sharedBox[3])) {
					if (playerdir == 1) {
						check = true;
						MathUtil.offsetBox(Game.player.collisionBox, probeRect, pX, pY);
						w = (short) ((probeRect[2] - probeRect[0]) + 2);
						probeRect[0] += w;
						probeRect[2] += w;
					}
				}
				break;
			case 2:
				if (!MathUtil.pointInRect(pX, pY - 2,
						Actor.sharedBox[0],
						Actor.sharedBox[1],
						Actor.sharedBox[2],
						Actor.sharedBox[3])) {
					if (playerdir == 2) {
						check = true;
						MathUtil.offsetBox(Game.player.collisionBox, probeRect, pX, pY);
						h = (short) ((probeRect[3] - probeRect[1]) + 2);
						probeRect[1] -= h;
						probeRect[3] -= h;
					}
				}
				break;
			case 3:
				if (!MathUtil.pointInRect(pX, pY + 2,
						Actor.sharedBox[0],
						Actor.sharedBox[1],
						Actor.sharedBox[2],
						Actor.sharedBox[3])) {
					if (playerdir == 3) {
						check = true;
						MathUtil.offsetBox(Game.player.collisionBox, probeRect, pX, pY);
						h = (short) ((probeRect[3] - probeRect[1]) + 2);
						probeRect[1] += h;
						probeRect[3] += h;
					}
				}
				break;
			}

			if (check) {
				if (isPathClear(probeRect)) {
					switch (side) {
					default:
						break;
					case 0:
						state = 4;
						break;
					case 1:
						state = 8;
						break;
					case 2:
						state = 1;
						break;
					case 3:
						state = 2;
						break;
					}
				}
			}
		}

		// state holds a key code. Input is reset only when that key is pressed and grabbedBy
		// returns true.
		if (state >= 0) {
			if (KeyState.isPressed(state)) {
				// Move the player
				if (Game.player.grabbedBy(this)) {
					KeyState.reset();
				}
			}
		}
	}


	/**
	 * Returns false at the first other actor with flag 64, testFlag(8), a non-null collision box
	 * and a nonzero overlap with the probe. It returns true when no actor qualifies, including
	 * when actorCount is 0.
	 */
	private boolean isPathClear(final short[] probe) {
		int i;
		Actor blocker;

		for (i = 0; i < Game.actorCount; i++) {
			blocker = Game.getActor(Game.actorIds[i]);
			if (blocker != null) {
				// If actor is physical
				if (blocker != this && blocker.hasFlag(64)) {
					if (blocker.testFlag(8)) {
						// If he intersects the probe location
						if (blocker.collisionBox != null) {
							if (blocker.classifyOverlap(probe) != 0) {
								return false;
							}
						}
					}
				}
			}
		}

		return true;
	}


	public final int push(final int dir) {
		// Moves toward dir at the speed in attributes[18], which getSpeed also reports, and
		// returns moveTowards' result.
		final short facedir = moveTowards((short) dir, attributes[18]);
		return facedir;
	}


	public final int getSpeed() {
		return attributes[18];
	}

}
