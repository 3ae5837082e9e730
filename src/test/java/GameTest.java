/*
 * Plays a fresh game from the data files with key masks (8 right, 2 down) to check walking into
 * walls, the double-tap roll with the camera following, and that the animation data parse the same
 * from a stream giving at most three bytes a read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The scene from the real data files, played frame by frame. */
@RunWith(InEmulator.class)
public class GameTest {

	@Before
	public void newGame() {
		Emulator.newGame();
	}

	@Test
	public void playerWalksAndIsStoppedByAWall() {
		assertEquals(4, Game.screen);
		short x = Game.player.getX();
		Emulator.frames(10, 8); // right
		assertTrue(Game.player.getX() > x);
		assertEquals(1, Game.player.attributes[15]);
		// 200 frames of down bring the player against the wall; five more must leave y unchanged,
		// with the player still on an open cell.
		Emulator.frames(200, 2); // down, into the bottom wall
		int y = Game.player.getY();
		assertTrue(y < TileMap.getHeight() - TileMap.getTileHeight());
		Emulator.frames(5, 2);
		assertEquals(y, Game.player.getY());
		assertEquals(0, TileMap.getCollision(Game.player.getX(), y));
	}

	@Test
	public void aDoubleTapRollsAndTheCameraFollows() {
		int x = Game.player.getX();
		int cameraX = Camera.getCameraX();
		Emulator.frames(1, 8);
		Emulator.frames(1, 0);
		Emulator.frames(1, 8);
		assertEquals(12, Game.player.attributes[3]);
		Emulator.frames(8, 0);
		assertEquals(0, Game.player.attributes[3]);
		// The roll moves the player more than 30 px within 8 frames.
		assertTrue(Game.player.getX() - x > 30);
		Emulator.frames(40, 8);
		assertTrue(Camera.getCameraX() > cameraX);
		assertTrue(Game.player.getX() - Camera.getCameraX() < 240);
	}

	@Test
	public void theAnimationsLoadAlikeFromAStreamThatGivesFewBytesARead() throws IOException {
		DataInputStream in = new DataInputStream(new FilterInputStream(Game.openStream("anims")) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read returns at most 3 bytes, so the data match only if loading never
				// expects one read to fill its buffer.
				return super.read(b, off, Math.min(len, 3));
			}
		});
		FrameData[] animations = new FrameData[in.readShort()];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = FrameData.load(in);
		}
		// -1 shows every byte was used, no more and no fewer.
		assertEquals(-1, in.read());
		int player = Game.player.attributes[6];
		// Compares the first frame's duration for actions 0 to 58 of the player's animation set.
		for (int action = 0; action <= 58; action++) {
			assertEquals(Game.animations[player].getFrameDuration(action, 0), animations[player].getFrameDuration(action, 0));
		}
	}
}
