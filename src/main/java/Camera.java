/**
 * The virtual camera used to scroll the screen
 *
 */
public final class Camera extends Actor {

	private static short cameraX; // Top-left X coordinate of the view
	private static short cameraY; // Top-left Y coordinate of the view
	private static short viewWidth; // Screen width
	private static short viewHeight; // Screen height
	private static short[] defaultBounds;
	private static short[] viewRect; // The camera's view rectangle (map coordinates)
	private static short[] limits; // Scroll limits
	private static Actor tracked; // Who the camera targets
	private static Camera followed; // The camera region currently followed
	public static int scrollSpeed = 10; // Camera-scrolling speed
	public static int slideFactor = 5; // Camera-sliding factor
	private static boolean panning;
	private static short panTargetX = -1;
	private static short panTargetY = -1;
	private static short lastX = -1;
	private static short lastY = -1;
	private static short panSpeed = 0;
	private static Actor panActor;
	private byte[] solidFlags;


	/**
	 * Initialize the view
	 * 
	 */
	public static void initCamera(short left, short top, short right, short bottom) {
		cameraX = 0;
		cameraY = 0;
		viewWidth = 240;
		viewHeight = 320;
		viewRect = new short[4];
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = (short)(cameraX + viewWidth);
		viewRect[3] = (short)(cameraY + viewHeight);
		// resetBounds writes into this array, so initCamera must run first.
		defaultBounds = new short[4];
		followed = null;
	}


	public static void resetBounds(int left, int top, int right, int bottom) {
		defaultBounds[0] = 0;
		defaultBounds[1] = 0;
		defaultBounds[2] = (short) (0 + right);
		defaultBounds[3] = (short) (0 + bottom);
	}


	public static void follow(final Camera lt, boolean snap) {
		followed = lt;
		short[] bounds;
		byte[] solid;

		if (lt == null) {
			bounds = defaultBounds;
			solid = new byte[] { 1, 1, 1, 1 };
		} else {
			bounds = followed.getBoundsBox();
			solid = followed.solidFlags;
		}

		// Edge flags are ordered left, right, top, bottom
		final short left = (solid[0] == 1) ? bounds[0] : defaultBounds[0];
		// The flag and bounds orders differ: flag 2 (top) pairs with bounds index 1, and flag 1
		// (right) with bounds index 2.
		final short top = (solid[2] == 1) ? bounds[1] : defaultBounds[1];
		final short right = (solid[1] == 1) ? bounds[2] : defaultBounds[2];
		final short bottom = (solid[3] == 1) ? bounds[3]
				: defaultBounds[3];

		// Set before the snap so update clamps against this region; a null region makes every edge
		// solid, so limits equal defaultBounds.
		limits = new short[] { left, top, right, bottom };

		// Snap the camera
		if (snap) {
			update(true);
		}
	}


	/**
	 * Animate the camera moving to center on a map location
	 *
	 */
	public static void moveTo(Actor actor, short x, short y, short speed) {
		final int worldW = TileMap.getWidth();
		final int worldH = TileMap.getHeight();

		if (worldW < 240) {
			x = (short) (worldW / 2); // Center camera x-pos
		} else {
			// Clamps the center so the view stays on the map: width 1000 and x 50 give x 120 and
			// panTargetX 0. A map 200 wide gives panTargetX -20.
			if ((x - 120) < 0) {
				x = 120; // Put camera at left edge
			} else if ((x + 120) > worldW) {
				x = (short) (worldW - 120); // Put camera at right edge
			}
		}
		if (worldH < 320) {
			y = (short) (worldH / 2); // Center camera y-pos
		} else {
			if ((y - 160) < 0) {
				y = 160; // Put camera at top edge
			} else if ((y + 160) > worldH) {
				y = (short) (worldH - 160); // Put camera at bottom edge
			}
		}

		panning = true;
		panActor = actor;
		panTargetX = (short) (x - 120); // Subtract half the viewport's width to get the top-left position
		panTargetY = (short) (y - 160); // Subtract half the viewport's height to get the top-left position
		lastX = -1;
		lastY = -1;
		panSpeed = speed;
	}


	/**
	 * Update the camera/viewport
	 * 
	 */
	public static void update(final boolean snap) {
		// If pan targeting
		if (tracked == null) {
			if (panning) {
				boolean arrived = false;
				int x = cameraX;
				int y = cameraY;

				// If already at panTarget?
				if (x == lastX && y == lastY) {
					arrived = true;
				} else { // No, keep scrolling
					// If close enough to go ahead and set those values
					if (MathUtil.approxDistance(panTargetX - x, panTargetY - y) < panSpeed) {
						arrived = true;
						x = panTargetX;
						y = panTargetY;
					} else {
						// Push back last location
						lastX = (short) x;
						lastY = (short) y;

						// Move towards target
						final int angle = MathUtil.angleOf(panTargetX - x, -(panTargetY - y));
						final int changeX = MathUtil.scaledCos(panSpeed, angle);
						final int changeY = -MathUtil.scaledSin(panSpeed, angle);
						x += changeX;
						y += changeY;
					}
				}

				// Update the world position
				setPosition((short) x, (short) y);

				// If arrived
				if (arrived) {
					panActor.moving = false;
					panTargetX = -1;
					panTargetY = -1;
					panSpeed = 0;
					panActor = null;
					panning = false;
				}
			}
		}

		// Panned or not, the position is still clamped to limits below, so follow must have set
		// limits before any update.
		int x = cameraX;
		int y = cameraY;
		int targetX = x;
		int targetY = y;

		// Target actor's position
		int actorX = 0;
		int actorY = 0;
		if (tracked != null) {
			actorX = tracked.attributes[8];
			actorY = tracked.attributes[9];
		}

		// Check for slide movement based on the target's direction
		if (tracked != null) {
			switch (tracked.attributes[15]) {
			case 0:
				// With the 240 wide view, 240 / 10 = 24, so slideFactor 5 puts the actor 120 from
				// the left edge; slideFactor 3 puts it at 72 here and at 168 for direction 1.
				targetX = actorX - (viewWidth / 10) * slideFactor;
				targetY = actorY - (viewHeight / 2);
				break;
			case 1:
				targetX = actorX - (viewWidth / 10) * (10 - slideFactor);
				targetY = actorY - (viewHeight / 2);
				break;
			case 2:
				targetY = actorY - (viewHeight / 10) * slideFactor;
				targetX = actorX - (viewWidth / 2);
				break;
			case 3:
				targetY = actorY - (viewHeight / 10) * (10 - slideFactor);
				targetX = actorX - (viewWidth / 2);
				break;
			}
		}

		// Check if camera is in bounds
		final short minX = limits[0];
		final short minY = limits[1];
		final int boundsW = (limits[2] - limits[0]);
		final int boundsH = (limits[3] - limits[1]);

		// Bounds no wider than the view are centered in it: minX 0 and width 200 give targetX 100
		// - 120 = -20.
		if (boundsW <= viewWidth) {
			targetX = minX + (boundsW / 2) - (viewWidth / 2);
		} else {
			if (targetX < minX) {
				targetX = minX;
			} else if (targetX + viewWidth > minX + boundsW) {
				targetX = (minX + boundsW) - viewWidth;
			}
		}
		if (boundsH <= viewHeight) {
			targetY = minY + (boundsH / 2) - (viewHeight / 2);
		} else {
			if (targetY < minY) {
				targetY = minY;
			} else if (targetY + viewHeight > minY + boundsH) {
				targetY = (minY + boundsH) - viewHeight;
			}
		}

		// If centered immediately
		if (snap == false) {
			// Scroll X
			if (x > targetX) {
				x -= scrollSpeed;
				if (x < targetX) {
					x = targetX;
				}
			} else if (x < targetX) {
				x += scrollSpeed;
				if (x > targetX) {
					x = targetX;
				}
			}

			// Scroll Y
			if (y > targetY) {
				y -= scrollSpeed;
				if (y < targetY) {
					y = targetY;
				}
			} else if (y < targetY) {
				y += scrollSpeed;
				if (y > targetY) {
					y = targetY;
				}
			}
		}

		else {
			// Centered
			x = targetX;
			y = targetY;
		}

		setPosition((short) x, (short) y);
	}


	/**
	 * Update the camera's position
	 * 
	 */
	public static void setPosition(final short x, final short y) {
		cameraX = x;
		cameraY = y;
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = (short)(cameraX + viewWidth);
		viewRect[3] = (short)(cameraY + viewHeight);
	}


	public static int getCameraX() {
		return cameraX;
	}


	public static int getCameraY() {
		return cameraY;
	}


	public static short[] getViewRect() {
		return viewRect;
	}


	/**
	 * Change the target actor
	 * 
	 */
	public static boolean setTarget(final Actor actor, final boolean snap) {
		if (actor != Camera.tracked) {
			Camera.tracked = actor;
		}
		if (snap) {
			update(true);
			return true;
		}
		return false;
	}


	public static Actor getTarget() {
		return tracked;
	}


	public final void reset() {
		// Slots 21 and 22 hold Game.variables indexes that are set to 1 on entering and leaving; a
		// negative value means none.
		stats = new int[23];
		stats[21] = attributes[19];
		stats[22] = attributes[20];
		// Edge flags: left, right, top, bottom
		solidFlags = new byte[4];
		solidFlags[0] = (byte) attributes[17];
		solidFlags[1] = (byte) attributes[18];
		solidFlags[2] = (byte) attributes[15];
		solidFlags[3] = (byte) attributes[16];
	}


	public final void onStateChanged() {
		// Do nothing
	}


	public final void onIdle() {
		// A region takes over only while none is followed; following without a snap lets the
		// camera scroll into it.
		if (tracked != null && followed == null) {
			if (overlaps(tracked)) {
				follow(this, false); // Follow this
				setState((short) 1);
				if (stats[21] >= 0) {
					Game.variables[stats[21]] = 1;
				}
			}
		}
	}


	public final void onWalk() {
		if (tracked != null) {
			if (!overlaps(tracked)) {
				follow(null, false); // Follow nobody
				setState((short) 0);
				if (stats[22] >= 0) {
					Game.variables[stats[22]] = 1;
				}
			}
		}
	}


	/**
	 * Test for collision with an Actor (for camera and Tile map)
	 * 
	 */
	public final boolean overlaps(final Actor actor) {
		final short[] thisBox = getBoundsBox();

		// Tests the tracked actor's point against the box shrunk by attributes 21 and 22 on each
		// side: a box from 0 to 100 with inset 10 tests 10 to 90.
		return MathUtil.pointInRect(
				actor.attributes[8],
				actor.attributes[9],
				thisBox[0] + attributes[21],
				thisBox[1] + attributes[22],
				thisBox[2] - attributes[21],
				thisBox[3] - attributes[22]);
	}

}
