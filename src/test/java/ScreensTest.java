import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu, the inventory and the map, driven by keys through GameScreen's states. */
@RunWith(InEmulator.class)
public class ScreensTest {

	/**
	 * Key masks as the game reads them; RIGHT_SOFT closes screens and POUND opens the map.
	 */
	static final int OK = 16384, LEFT_SOFT = 4096, RIGHT_SOFT = 8192, DOWN = 2, RIGHT = 8, POUND = 2048;

	@Before
	public void newGame() {
		Emulator.newGame();
		Game.getActor(8).clearFlag(24); // no enemy in the way
	}

	/** Presses a key for one frame, then lets two frames pass. */
	static void press(int key) {
		Emulator.frames(1, key);
		// The two idle frames let the screen act on the press and make the next press count as
		// new.
		Emulator.frames(2, 0);
	}

	static Element slot(int type) {
		for (int i = 0; i < GunTurret.inventory.length; i++) {
			if (GunTurret.inventory[i] != null && GunTurret.inventory[i].getType() == type) {
				return GunTurret.inventory[i];
			}
		}
		return null;
	}

	@Test
	public void thePauseMenuStopsTheGameContinuesHelpsAndGoesBackToTheMainMenu() {
		press(LEFT_SOFT);
		assertEquals(3, Game.screen);
		assertTrue(Game.paused);
		int time = Game.frameTime;
		Emulator.frames(10, 0);
		assertEquals(time, Game.frameTime);
		press(OK); // continue
		assertEquals(4, Game.screen);
		assertFalse(Game.paused);
		press(LEFT_SOFT);
		press(DOWN);
		press(OK); // help
		press(RIGHT_SOFT); // closes the help, not the menu
		assertEquals(3, Game.screen);
		press(DOWN);
		press(OK); // back to the main menu?
		press(RIGHT_SOFT); // no: stay
		assertEquals(3, Game.screen);
		press(OK);
		press(LEFT_SOFT); // yes
		assertEquals(2, Game.screen);
	}

	static PagedList menu(String name) throws Exception {
		// Reflection reads GameScreen's private static menus, so renaming the field breaks this
		// only at run time.
		Field menu = GameScreen.class.getDeclaredField(name);
		menu.setAccessible(true);
		return (PagedList) menu.get(null);
	}

	/** Chooses an option of the inventory's option menu (0 use, 1 view, 2 discard) with the arrows. */
	static void option(int option) throws Exception {
		// At most three presses of DOWN; the loop stops early once the cursor is on the option.
		for (int i = 0; i < 3 && menu("optionMenu").getCursor() != option; i++) {
			press(DOWN);
		}
		press(OK);
	}

	@Test
	public void theInventoryUsesViewsAndDiscardsItems() throws Exception {
		GunTurret.addItems(0, 0, 2); // medicine, usable and droppable, first
		GunTurret.addItems(0, 2, 1); // a key card: neither
		Game.player.changeHp(-60);
		press(RIGHT_SOFT);
		assertEquals(3, Game.screen);
		press(OK); // the first cell
		option(0); // use
		// Health is down to 40 after -60, and the medicine must give back at least 30.
		assertTrue(Game.player.stats[4] >= 40 + 30);
		assertEquals(1, slot(0).getCount());
		press(RIGHT); // the key card
		press(OK);
		option(0); // use: refused
		option(2); // discard: refused
		assertEquals(1, slot(2).getCount());
		option(1); // view
		press(OK); // closes the view
		press(RIGHT_SOFT); // closes the options
		// 1 << 2 is the left arrow.
		press(1 << 2); // back to the medicine
		press(OK);
		option(2); // discard
		assertEquals(null, slot(0));
		press(RIGHT_SOFT); // closes the inventory
		assertEquals(4, Game.screen);
	}

	@Test
	public void thePistolIsTakenInHand() throws Exception {
		GunTurret.addItems(0, 14, 1);
		press(RIGHT_SOFT);
		press(OK);
		option(0); // use
		assertEquals(1, GunTurret.weapon);
	}

	@Test
	public void discardingTheOnlyItemOfTheSecondPageLeavesTheCursorOnTheLastItem() throws Exception {
		// Ten items, of types 3 to 12; nine presses of RIGHT reach the tenth, on the second page.
		for (int type = 3; type <= 12; type++) {
			GunTurret.addItems(0, type, 1);
		}
		press(RIGHT_SOFT);
		for (int i = 0; i < 9; i++) {
			press(RIGHT);
		}
		press(OK);
		option(2); // discard the tenth
		assertEquals(null, slot(12));
		// After the discard the cursor sits on the ninth item, index 8, which is type 11.
		assertEquals(8, menu("mainMenu").getCursor());
		assertEquals(slot(11), menu("mainMenu").getSelected());
	}

	@Test
	public void aPanelReachesATargetAlmostStraightBelowIt() {
		MovingSprite panel = new MovingSprite(0, 0x10000, new int[] { 0, 100, 0, 10, 10 });
		panel.setTarget(new int[] { 0, 102, 200, 10, 10 }, 20); // a step of 20 has no x part
		for (int i = 0; i < 12; i++) {
			panel.update();
		}
		int[] layout = GameScreen.getSpriteEntries(0x10000)[0];
		assertEquals(layout[1] - 120 + 107, panel.getPositions()[0][1]);
		assertEquals(layout[2] - 160 + 205, panel.getPositions()[0][2]);
	}

	/** Whether the map shows the marker's red at x, y in one of the frames of a blink. */
	static boolean markedAt(int x, int y) {
		// 240 x 320 is the screen size the map is drawn for.
		Image image = Image.createImage(240, 320);
		int[] rgb = new int[1];
		boolean marked = false;
		// Twelve renders span the blink, so the lit frame is caught.
		for (int i = 0; i < 12; i++) {
			GameScreen.render(image.getGraphics());
			image.getRGB(rgb, 0, 1, x, y, 1, 1);
			// The alpha is masked off before comparing against pure red.
			marked |= (rgb[0] & 0xffffff) == 0xff0000;
		}
		return marked;
	}

	@Test
	public void theMapMarksWhereThePlayerStands() {
		Game.player.setPos((short) 240, (short) 320); // the middle of the 480 x 640 map
		press(POUND);
		assertEquals(3, Game.screen);
		assertTrue(markedAt(120, 160));
		press(RIGHT_SOFT);
		Game.player.setPos((short) 120, (short) 480);
		press(POUND); // a quarter across and three quarters down the map's 288 x 384
		assertFalse(markedAt(120, 160));
		// The 480 x 640 map is drawn at 288 x 384, so 120, 480 maps to 72, 288. The map's middle,
		// 144, 192, sits at the screen centre 120, 160, which puts the marker at 48, 256.
		assertTrue(markedAt(120 + 72 - 144, 160 + 288 - 192));
		press(RIGHT_SOFT);
		assertEquals(4, Game.screen);
	}
}
