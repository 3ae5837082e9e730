import javax.microedition.lcdui.Graphics;

/**
 * The scene's tiles, two bytes a cell in ResMapLoader.tileGrid: the tile's frame in the tile
 * sprite and its collision (non-zero blocks). Also the draw list of the things standing on it.
 */
public final class TileMap {

	private static final int TILE_SIZE = 16;
	private static Sprite tiles;
	private static int columns;
	private static int rows;
	// draw list sorted by y: index, type, x, y, z
	private static short[][] queue = new short[256][5];
	private static int queued;

	public static void init(Sprite tileSprite) {
		tiles = tileSprite;
		rows = ResMapLoader.tileGrid.length;
		// Two bytes a cell, so a row of 2n bytes holds n columns.
		columns = rows == 0 ? 0 : ResMapLoader.tileGrid[0].length >> 1;
	}

	public static int getWidth() {
		return columns * TILE_SIZE;
	}

	public static int getHeight() {
		return rows * TILE_SIZE;
	}

	public static int getTileWidth() {
		return TILE_SIZE;
	}

	public static int getTileHeight() {
		return TILE_SIZE;
	}

	public static int getCollision(int x, int y) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			// Anything outside the map counts as blocked.
			return 1;
		}
		// Example: x 40, y 20 reads row 1, byte (2 << 1) + 1 = 5.
		return ResMapLoader.tileGrid[y / TILE_SIZE][(x / TILE_SIZE << 1) + 1];
	}

	/** Draws the tiles inside the camera's view. */
	public static void draw(Graphics g) {
		int camX = Camera.getCameraX();
		int camY = Camera.getCameraY();
		for (int r = Math.max(0, camY / TILE_SIZE); r < rows && r * TILE_SIZE < camY + 320; r++) {
			for (int c = Math.max(0, camX / TILE_SIZE); c < columns && c * TILE_SIZE < camX + 240; c++) {
				tiles.drawFrame(g, ResMapLoader.tileGrid[r][c << 1], c * TILE_SIZE - camX, r * TILE_SIZE - camY,
						Graphics.LEFT | Graphics.TOP, 0);
			}
		}
	}

	/** Adds a thing to the draw list: type 3 is a Target slot, any other an actor. */
	public static void queueDraw(short index, byte type, short x, short y, short z) {
		if (queued == queue.length) {
			// Entries past 256 in one frame are not drawn.
			return;
		}
		int i = queued++;
		// Insertion by y. The comparison is strict, so things with equal y are drawn in the order
		// they were queued. The rows are swapped as arrays, so nothing is allocated.
		while (i > 0 && queue[i - 1][3] > y) {
			short[] moved = queue[i];
			queue[i] = queue[i - 1];
			queue[i - 1] = moved;
			i--;
		}
		queue[i][0] = index;
		queue[i][1] = type;
		queue[i][2] = x;
		queue[i][3] = y;
		queue[i][4] = z;
	}

	/** Paints the draw list from back to front and empties it. */
	public static void drawQueue(Graphics g) {
		for (int i = 0; i < queued; i++) {
			short[] e = queue[i];
			if (e[1] == 3) {
				Target.drawSlot(g, e[0]);
			} else {
				Game.actors[e[0]].paint(g, e[2] - Camera.getCameraX(), e[3] - Camera.getCameraY());
			}
		}
		queued = 0;
	}
}
