import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, in the binary formats its loaders read, into the folder given
 * as the first argument: ud, ur (GameScreen), goods (GameData), resmap4.bin (ResMapLoader),
 * move (MoveTable), sprites (Sprite), anims (FrameData) and scene (Game). Every image is a plain
 * placeholder of one colour a kind of thing; digits and menu labels are drawn in a 3x5 pixel font.
 * Run: java tools/DataGen.java target/generated-resources
 */
public class DataGen {

	static File dir;

	public static void main(String[] args) throws IOException {
		// args[0] is required. The result of mkdirs is not checked, so a folder that cannot be
		// made shows up as an exception when the first file is opened.
		dir = new File(args[0]);
		dir.mkdirs();
		// writeUi must run only once, since its tables are static and only grow.
		writeUi();
		writeGoods();
		writeMap();
		writeMoves();
		writeSprites();
		writeAnims();
		writeScene();
	}

	// ------------------------------------------------------------------ helpers

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	static void file(String name, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		body.write(out);
		// The body is built in memory first, so a body that throws leaves any existing file
		// untouched.
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			f.write(bytes.toByteArray());
		}
	}

	static void shorts(DataOutputStream out, List<short[]> rows) throws IOException {
		// writeShort keeps only the low 16 bits, so counts and values above 65535 wrap silently.
		out.writeShort(rows.size());
		for (short[] row : rows) {
			out.writeShort(row.length);
			for (short v : row) {
				out.writeShort(v);
			}
		}
	}

	static short[] s(int... v) {
		short[] r = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			// Truncates to 16 bits: 40000 becomes -25536.
			r[i] = (short) v[i];
		}
		return r;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A w x h image of one colour; a ring of thickness 2 when hollow. */
	static BufferedImage plain(int colour, int w, int h, boolean hollow) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// When hollow, only the outer 2 pixels on each side are drawn.
				if (!hollow || x < 2 || y < 2 || x >= w - 2 || y >= h - 2) {
					img.setRGB(x, y, 0xff000000 | colour);
				}
			}
		}
		return img;
	}

	static final Map<Character, String> FONT = new HashMap<>();

	static {
		String[] glyphs = { "0111101101101111", "1010110010010111", "2111001111100111", "3111001111001111",
				"4101101111001001", "5111100111001111", "6111100111101111", "7111001001001001",
				"8111101111101111", "9111101111001111", "~000011110000000", "T111010010010010",
				"I111010010010111", "E111100111100111", "P111101111100100", "U101101101101111",
				"C111100100100111", "R111101111110101", "O111101101101111", "G111100101101111",
				"M101111111101101", "N111101101101101", " 000000000000000" };
		for (String g : glyphs) {
			// The first character is the key, the other 15 are the bits.
			FONT.put(g.charAt(0), g.substring(1));
		}
	}

	/** Text in the 3x5 font, one colour on a clear ground, scaled. */
	static BufferedImage text(String text, int colour, int scale) {
		// Each glyph is 3 columns plus a 1-column gap, with the last gap dropped: "MENU" at scale
		// 2 is 4*4*2-2 = 30 wide and 10 high. An empty string gives a negative width, and a
		// character missing from FONT gives a null glyph; both throw.
		BufferedImage img = new BufferedImage(text.length() * 4 * scale - scale, 5 * scale, BufferedImage.TYPE_INT_ARGB);
		for (int c = 0; c < text.length(); c++) {
			String bits = FONT.get(text.charAt(c));
			// Glyph bits are 5 rows of 3, read row by row; each set bit fills a scale x scale
			// block.
			for (int i = 0; i < 15; i++) {
				if (bits.charAt(i) == '1') {
					for (int k = 0; k < scale * scale; k++) {
						img.setRGB((c * 4 + i % 3) * scale + k % scale, (i / 3) * scale + k / scale, 0xff000000 | colour);
					}
				}
			}
		}
		return img;
	}

	// ------------------------------------------------------------------ ud, ur: the UI

	static final List<byte[]> uiImages = new ArrayList<>();
	static final List<short[]> spriteInfo = new ArrayList<>();
	static final Map<String, Integer> infoIndex = new HashMap<>();
	// frameTable[id][state][frame] = {subImage, x offset, y offset, ...}
	static final List<List<List<short[]>>> frameTable = new ArrayList<>();

	/** The spriteInfo entry of an image (drawn whole), made once. */
	static int uiImage(String key, BufferedImage img) throws IOException {
		// The key alone decides reuse: a later call with the same key gets the first image,
		// whatever it would draw. Box and ring keys hold kind and size but not colour.
		Integer index = infoIndex.get(key);
		if (index == null) {
			uiImages.add(png(img));
			index = spriteInfo.size();
			// Image index, source x, source y, width and height: the whole PNG.
			spriteInfo.add(s(uiImages.size() - 1, 0, 0, img.getWidth(), img.getHeight()));
			infoIndex.put(key, index);
		}
		return index;
	}

	/** The spriteInfo entry of a layout rect of w x h. */
	static int uiRect(int w, int h) {
		String key = "rect" + w + "x" + h;
		Integer index = infoIndex.get(key);
		if (index == null) {
			index = spriteInfo.size();
			// -1 in the image slot marks a rect that is only a layout area, with nothing drawn.
			spriteInfo.add(s(-1, 0, 0, 0, w, h));
			infoIndex.put(key, index);
		}
		return index;
	}

	static List<Integer> current;

	/** Starts frame (id << 16 | state << 8 | frame); what follows is placed as if it were drawn at 120, 160. */
	static void frame(int frameId) {
		// Example: 0x10302 is id 1, state 3, frame 2. Ids below 0x10000 fall in id 0, so 0x100 + d
		// is id 0, state 1, frame d.
		int id = frameId >> 16, state = frameId >> 8 & 0xff, frame = frameId & 0xff;
		// Missing ids, states and frames are padded with empty entries, so every index up to the
		// highest one is written.
		while (frameTable.size() <= id) {
			frameTable.add(new ArrayList<>());
		}
		while (frameTable.get(id).size() <= state) {
			frameTable.get(id).add(new ArrayList<>());
		}
		List<short[]> frames = frameTable.get(id).get(state);
		while (frames.size() <= frame) {
			frames.add(new short[0]);
		}
		current = new ArrayList<>();
		currentSlot = frames;
		currentFrame = frame;
	}

	static List<short[]> currentSlot;
	static int currentFrame;

	static void add(int info, int x, int y, int w, int h) {
		current.add(info);
		// Stores the centre relative to 120, 160; a 24x24 box at 108, 148 gets offset 0, 0.
		current.add(x + w / 2 - 120);
		current.add(y + h / 2 - 160);
		short[] f = new short[current.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = (short) (int) current.get(i);
		}
		// Each add rewrites the slot with every entry since frame(), so entry numbers count from 0
		// in call order. An add before any frame() call fails on the null list.
		currentSlot.set(currentFrame, f);
	}

	/** An image of one colour at x, y. */
	static void box(String kind, int colour, int x, int y, int w, int h) throws IOException {
		add(uiImage(kind + w + "x" + h, plain(colour, w, h, false)), x, y, w, h);
	}

	static void ring(String kind, int colour, int x, int y, int w, int h) throws IOException {
		add(uiImage(kind + w + "x" + h, plain(colour, w, h, true)), x, y, w, h);
	}

	static void label(String text, int colour, int scale, int cx, int cy) throws IOException {
		BufferedImage img = text(text, colour, scale);
		add(uiImage("text" + text + colour + scale, img), cx - img.getWidth() / 2, cy - img.getHeight() / 2,
				img.getWidth(), img.getHeight());
	}

	static void rect(int x, int y, int w, int h) {
		add(uiRect(w, h), x, y, w, h);
	}

	static final int PANEL = 0x283848, SLOT = 0x101820, GOLD = 0xe0b020, GREY = 0x707880, WHITE = 0xffffff,
			YELLOW = 0xffe040, DARK = 0x080c18;
	static final int ITEMS = 16;

	static void writeUi() throws IOException {
		String digits = "0123456789~";
		// digits has 11 characters, so d = 10 is the '~' glyph.
		for (int d = 0; d < 11; d++) { // 256 + digit: the inventory counts
			frame(0x100 + d);
			label(digits.substring(d, d + 1), WHITE, 1, 120, 160);
		}
		for (int i = 0; i < ITEMS; i++) { // 1024 + icon, 1280 + icon: item icons, large and small
			frame(0x400 + i);
			box("icon", 0x00e0e0, 108, 148, 24, 24);
			frame(0x500 + i);
			box("icon", 0x00e0e0, 110, 150, 20, 20);
		}
		// 0x10000 the health panel: rect 1 holds the health animation
		frame(0x10000);
		box("panel", PANEL, 60, 150, 120, 20);
		rect(60, 150, 120, 20);
		rect(70, 154, 100, 12);
		frame(0x10100); // the footer
		box("panel", PANEL, 0, 151, 240, 18);
		rect(0, 151, 240, 18);
		// 0x10200 the ammunition bar, drawn full screen: rect 0 clip, rect 1 ammo (3 digits 10 apart)
		frame(0x10200);
		box("panel", PANEL, 2, 2, 76, 16);
		rect(8, 4, 10, 12);
		rect(40, 4, 10, 12);
		for (int d = 0; d < 10; d++) {
			// Frames 1-10 are the white digits 0-9, and frames 11-20 (from 0x1020B) the yellow
			// ones.
			frame(0x10201 + d);
			label(digits.substring(d, d + 1), WHITE, 2, 120, 160);
			frame(0x1020B + d);
			label(digits.substring(d, d + 1), YELLOW, 2, 120, 160);
		}
		// 0x10300 the pause menu, full screen: rects 1-3 its items; frames 1-6 the items, plain and chosen
		frame(0x10300);
		box("panel", PANEL, 40, 100, 160, 120);
		rect(40, 100, 160, 120);
		String[] pauseItems = { "TIEP TUC", "TRO GIUP", "MENU" };
		for (int i = 0; i < 3; i++) {
			// Rows 36 apart and 28 high.
			rect(50, 110 + i * 36, 140, 28);
		}
		for (int i = 0; i < 3; i++) {
			// Item i is frame 1 + 2i plain and frame 2 + 2i chosen. Both are drawn at 120, 160, so
			// the parent frame's rects carry the place.
			frame(0x10301 + i * 2);
			box("item", GREY, 50, 146, 140, 28);
			label(pauseItems[i], WHITE, 2, 120, 160);
			frame(0x10302 + i * 2);
			box("chosen", GOLD, 50, 146, 140, 28);
			label(pauseItems[i], DARK, 2, 120, 160);
		}
		// 0x10400 the inventory: rect 1 its area, 2-10 the cells, 11/12 and 13/14 where the option
		// menu and the item view come from and go to, 15 the item's name
		frame(0x10400);
		box("panel", PANEL, 12, 42, 216, 236);
		rect(12, 42, 216, 236);
		rect(12, 42, 216, 236);
		for (int i = 0; i < 9; i++) {
			// A 3x3 grid, 60 apart across and 54 down; cell 4, the centre, is at 92, 110.
			rect(32 + i % 3 * 60, 56 + i / 3 * 54, 44, 44);
		}
		rect(70, 16, 100, 96); // out of sight above the option menu's window
		rect(70, 112, 100, 96);
		rect(20, 260, 200, 200); // out of sight below the item view's window
		rect(20, 60, 200, 200);
		rect(20, 226, 200, 20);
		frame(0x10401);
		box("slot", SLOT, 98, 138, 44, 44);
		frame(0x10402); // the option menu: rect 0 its area, 1-3 its rows
		box("panel", GREY, 70, 112, 100, 96);
		rect(70, 112, 100, 96);
		for (int i = 0; i < 3; i++) {
			rect(74, 118 + i * 30, 92, 24);
		}
		frame(0x10403); // the item view: rect 0 its area, 1 the icon, 2 the text
		box("panel", PANEL, 20, 60, 200, 200);
		rect(20, 60, 200, 200);
		rect(100, 68, 40, 40);
		rect(28, 116, 184, 136);
		frame(0x10404);
		box("chosen", GOLD, 74, 148, 92, 24);
		frame(0x10405);
		box("chosen", GOLD, 98, 138, 44, 44);
		frame(0x10500); // the dialog box, full screen: rect 0 its text
		box("panel", PANEL, 4, 196, 232, 100);
		rect(12, 204, 216, 84);
		frame(0x10600);
		box("panel", PANEL, 70, 140, 100, 40);
		rect(70, 140, 100, 40);
		frame(0x10700);
		box("panel", PANEL, 70, 140, 100, 40);
		rect(70, 140, 100, 40);
		frame(0x10701);
		box("panel", PANEL, 70, 140, 100, 40);
		rect(70, 140, 100, 40);
		frame(0x10800); // the reward's text panel: rect 1 "Nhan", rect 2 the item's name
		box("panel", PANEL, 20, 130, 200, 60);
		rect(20, 130, 200, 60);
		rect(20, 136, 200, 20);
		rect(20, 160, 200, 24);
		frame(0x10900); // the reward's icon holder
		box("slot", SLOT, 96, 136, 48, 48);
		rect(96, 136, 48, 48);
		// 0x20000 the inventory screen: its ground and where its panels go
		frame(0x20000);
		box("ground", DARK, 0, 0, 240, 320);
		rect(0, 0, 240, 320);
		rect(0, 0, 240, 320);
		rect(60, 2, 120, 20);
		rect(0, 0, 240, 320);
		rect(0, 302, 240, 18);
		rect(0, 0, 240, 320);
		rect(0, 0, 240, 320);
		rect(40, 330, 160, 120);
		rect(40, 100, 160, 120);
		rect(12, 330, 216, 236);
		rect(12, 42, 216, 236);
		frame(0x20100); // the reward box: where its two panels come from, go to and leave to
		rect(0, 0, 240, 320);
		rect(96, -64, 48, 48);
		rect(96, 86, 48, 48);
		rect(96, -64, 48, 48);
		rect(20, 340, 200, 60);
		rect(20, 150, 200, 60);
		rect(20, 340, 200, 60);
		// Frames 0x20200, 0x20300 and 0x20400, each with five identical 20x20 rects at the centre.
		for (int id = 0x20200; id <= 0x20400; id += 0x100) {
			frame(id);
			for (int i = 0; i < 5; i++) {
				rect(110, 150, 20, 20);
			}
		}
		// 0x30000-0x30200 the health animation, high, middle and low
		int[] healthColours = { 0x30d040, 0xe0d020, 0xe02020 };
		int[] healthFrames = { 9, 11, 7 };
		for (int state = 0; state < 3; state++) {
			for (int f = 0; f < healthFrames[state]; f++) {
				frame(0x30000 + (state << 8) + f);
				// Widths cycle 80, 84, 88. Each state's key holds the state, so each colour gets
				// its own image.
				int w = 80 + (f % 3) * 4;
				box("health" + state, healthColours[state], 120 - w / 2, 156, w, 8);
			}
		}
		// the map's frame, larger than the screen; rect 0 is the map (SubScreen centres it, the arrows scroll
		// it back toward the top left corner)
		frame(0x50100);
		// 288x384 centred on 120, 160 gives offsets of 24 and 32.
		ring("map", 0x40a060, 0, 0, 288, 384);
		rect(0, 0, 288, 384);

		file("ud", out -> {
			shorts(out, spriteInfo);
			out.writeShort(frameTable.size());
			for (List<List<short[]>> states : frameTable) {
				out.writeShort(states.size());
				for (List<short[]> frames : states) {
					shorts(out, frames);
				}
			}
		});
		file("ur", out -> {
			out.writeShort(uiImages.size());
			// The count is written twice; each image then carries its own index, equal to its
			// place in the list.
			out.writeShort(uiImages.size());
			for (int i = 0; i < uiImages.size(); i++) {
				out.writeShort(i);
				out.writeInt(uiImages.get(i).length);
				out.write(uiImages.get(i));
			}
		});
	}

	// ------------------------------------------------------------------ goods: the items

	static final String[] ITEM_NAMES = { "B\u0103ng c\u1ee9u th\u01b0\u01a1ng", "H\u1ed9p \u0111\u1ea1n",
			"Th\u1ebb t\u1eeb", "B\u1ea3n \u0111\u1ed3", "Ch\u00eca kh\u00f3a", "Th\u01b0 tay", "\u0110\u00e8n pin",
			"B\u1ed9 \u0111\u00e0m", "\u1ed0ng nh\u00f2m", "D\u00e2y th\u1eebng", "Bi\u1ec3n hi\u1ec7u",
			"L\u01b0\u01a1ng kh\u00f4", "N\u01b0\u1edbc", "Huy hi\u1ec7u", "S\u00fang l\u1ee5c",
			"S\u00fang tr\u01b0\u1eddng" };
	static final String[] ITEM_TEXTS = { "H\u1ed3i ph\u1ee5c 30-40 m\u00e1u.", "Th\u00eam \u0111\u1ea1n d\u1ef1 tr\u1eef.",
			"M\u1edf c\u1eeda kho.", "B\u1ea3n \u0111\u1ed3 khu v\u1ef1c.", "Ch\u00eca kh\u00f3a c\u0169.",
			"Th\u01b0 g\u1eedi \u0111\u1ed9i tr\u01b0\u1edfng.", "Soi s\u00e1ng n\u01a1i t\u1ed1i.",
			"Li\u00ean l\u1ea1c v\u1edbi \u0111\u1ed9i.", "Nh\u00ecn xa.", "Leo tr\u00e8o.", "D\u1ea5u hi\u1ec7u.",
			"\u0102n \u0111\u1ec3 h\u1ed3i 10 m\u00e1u.", "U\u1ed1ng \u0111\u1ec3 h\u1ed3i 5 m\u00e1u.",
			"Huy hi\u1ec7u danh d\u1ef1.", "S\u00fang ng\u1eafn, s\u00e1t th\u01b0\u01a1ng g\u1ea5p \u0111\u00f4i.",
			"S\u00fang tr\u01b0\u1eddng, d\u00f9ng h\u1ed9p \u0111\u1ea1n 30 vi\u00ean." };

	/** One table of GameData: its title, columns and rows. */
	static void table(DataOutputStream out, String title, int columns, Object[][] rows) throws IOException {
		out.writeUTF(title);
		out.writeUTF("");
		out.writeByte(columns);
		out.writeShort(rows.length);
		for (Object[] row : rows) {
			// The number of records in a row is its length over the column count. The six-value
			// rows of "prices" count as 6, and the three-value effect rows as 1.
			out.writeShort(row.length / columns);
		}
		out.writeShort(0);
		for (Object[] row : rows) {
			for (Object v : row) {
				if (v instanceof String) {
					out.writeUTF((String) v);
				} else {
					// Any value that is not a String must be an Integer, written as a short.
					out.writeShort((Integer) v);
				}
			}
		}
	}

	static void writeGoods() throws IOException {
		Object[][] names = new Object[ITEMS][];
		Object[][] prices = new Object[ITEMS][];
		Object[][] stocks = new Object[ITEMS][];
		Object[][] texts = new Object[ITEMS][];
		for (int i = 0; i < ITEMS; i++) {
			names[i] = new Object[] { ITEM_NAMES[i] };
			texts[i] = new Object[] { ITEM_TEXTS[i] };
			// Usable: items 0, 1, 7, 11, 12, 14 and 15. Droppable: every item below 14 except 2.
			boolean usable = i <= 1 || i == 7 || i == 11 || i == 12 || i >= 14;
			boolean droppable = i != 2 && i < 14;
			// usable, droppable, price, most held, icon, used up by one use
			prices[i] = new Object[] { usable ? 1 : 0, droppable ? 1 : 0, 10, i >= 14 ? 1 : 9, i, i >= 14 || i == 7 ? 0 : 1 };
			// effects: -3 health, -1 reserve ammunition; {kind, least, most}
			stocks[i] = i == 0 ? new Object[] { -3, 30, 40 } : i == 1 ? new Object[] { -1, 30, 30 }
					: i == 11 ? new Object[] { -3, 10, 10 } : i == 12 ? new Object[] { -3, 5, 5 } : new Object[0];
		}
		file("goods", out -> {
			out.writeUTF("goods");
			out.writeByte(1);
			table(out, "names", 1, names);
			table(out, "prices", 1, prices);
			table(out, "stocks", 3, stocks);
			table(out, "descriptions", 1, texts);
		});
	}

	// ------------------------------------------------------------------ resmap4.bin: the map

	static final int COLUMNS = 30, ROWS = 40;
	static final byte[][] WALLS = new byte[ROWS][COLUMNS];

	static void wall(int c0, int r0, int c1, int r1) {
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				// Ranges are inclusive at both ends and indexed [row][column]; columns run 0-29
				// and rows 0-39.
				WALLS[r][c] = 1;
			}
		}
	}

	static void writeMap() throws IOException {
		wall(0, 0, COLUMNS - 1, 0);
		wall(0, ROWS - 1, COLUMNS - 1, ROWS - 1);
		wall(0, 0, 0, ROWS - 1);
		wall(COLUMNS - 1, 0, COLUMNS - 1, ROWS - 1);
		wall(1, 24, 11, 24); // the wall between the two halves, with a door at columns 12-17
		wall(18, 24, 28, 24);
		wall(19, 6, 19, 17); // a wall in the upper hall
		wall(6, 30, 8, 32); // a pillar in the lower hall
		file("resmap4.bin", out -> {
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(ROWS);
			for (int r = 0; r < ROWS; r++) {
				out.writeShort(COLUMNS);
				for (int c = 0; c < COLUMNS; c++) {
					// Wall tiles use frame 1 of the tile sprite, the wall-coloured half; floor
					// tiles use frame 0.
					out.writeByte(WALLS[r][c]); // the tile's frame in the tile sprite
					out.writeByte(WALLS[r][c]); // its collision
				}
			}
			// the checkpoints: {actor id, x, y} where the player starts again
			out.writeShort(1);
			out.writeShort(2);
			// The same places where SWITCH_START and COVER stand in writeScene.
			for (short[] e : new short[][] { s(SWITCH_START, 80, 580), s(COVER, 240, 350) }) {
				for (short v : e) {
					out.writeShort(v);
				}
			}
		});
	}

	// ------------------------------------------------------------------ move: the MoveTable

	static void writeMoves() throws IOException {
		List<short[]> offsets = new ArrayList<>();
		int[][] steps = { { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 } };
		for (int[] step : steps) {
			short[] o = new short[40];
			// 20 steps of 2 pixels: 40 pixels a pass.
			for (int i = 0; i < 40; i += 2) {
				o[i] = (short) step[0];
				o[i + 1] = (short) step[1];
			}
			offsets.add(o);
		}
		file("move", out -> {
			// Two sequences follow, each a shorts() list of segments.
			out.writeShort(2);
			// 0: a patrol, right and back; 1: down and back up ({offsets, repeat, action} a segment)
			shorts(out, List.of(s(0, 1, 3), s(1, 1, 3)));
			shorts(out, List.of(s(2, 1, 3), s(3, 1, 3)));
			shorts(out, offsets);
		});
	}

	// ------------------------------------------------------------------ sprites

	static final int TILES = 0, PLAYER = 1, ENEMY = 2, SPECIAL = 3, BARREL = 4, VILLAGER = 5, BOX = 6, LEVER = 7,
			TOWER = 8, ITEM = 9, ICON_HIGH = 10, ICON_MIDDLE = 11, ICON_LOW = 12, ICON_HIT = 13;
	// the frames every person's sprite has: body, marker of the facing, muzzle flash, lying body
	static final int[][] PERSON_FRAMES = { { 0, 0, 16, 28 }, { 16, 0, 6, 6 }, { 16, 8, 10, 3 }, { 0, 28, 28, 10 } };

	static void sprite(DataOutputStream out, int colour, int w, int h, int[][] frames) throws IOException {
		byte[] image = png(plain(colour, w, h, false));
		out.writeInt(image.length);
		out.write(image);
		out.writeShort(frames.length);
		for (int[] f : frames) {
			for (int v : f) {
				out.writeShort(v);
			}
		}
		out.writeByte(1);
		out.writeByte(1);
		out.writeInt(colour);
	}

	static void writeSprites() throws IOException {
		file("sprites", out -> {
			// Must equal the number of entries below (the tiles plus each sprite() call), in the
			// order of the TILES..ICON_HIT constants.
			out.writeShort(14);
			// the tiles: floor and wall, each its colour
			BufferedImage tiles = plain(0x303c34, 32, 16, false);
			for (int y = 0; y < 16; y++) {
				for (int x = 16; x < 32; x++) {
					tiles.setRGB(x, y, 0xff806040);
				}
			}
			byte[] image = png(tiles);
			out.writeInt(image.length);
			out.write(image);
			out.writeShort(2);
			// Frame 0 is the floor half, frame 1 the wall half, each given as x, y, w, h.
			for (short v : s(0, 0, 16, 16, 16, 0, 16, 16)) {
				out.writeShort(v);
			}
			// The tile entry ends with one 0 byte, where sprite() writes 1, 1 and the colour.
			out.writeByte(0);
			// A person image is 28x38: the 16x28 body at the top left and the 28x10 lying body
			// below it at y 28.
			sprite(out, 0x2060ff, 28, 38, PERSON_FRAMES);
			sprite(out, 0xe02020, 28, 38, PERSON_FRAMES);
			sprite(out, 0xc000c0, 28, 38, PERSON_FRAMES);
			sprite(out, 0xff8000, 96, 72, new int[][] { { 0, 0, 16, 20 }, { 0, 0, 96, 72 }, { 0, 0, 20, 8 } });
			sprite(out, 0x20c040, 28, 38, PERSON_FRAMES);
			sprite(out, 0xc0a060, 32, 24, new int[][] { { 0, 0, 32, 24 } });
			sprite(out, 0xffff00, 12, 16, new int[][] { { 0, 0, 6, 16 }, { 0, 0, 12, 4 } });
			sprite(out, 0xa0a0a0, 24, 48, new int[][] { { 0, 0, 24, 48 } });
			sprite(out, 0x00e0e0, 10, 10, new int[][] { { 0, 0, 10, 10 } });
			sprite(out, 0x30d040, 16, 4, new int[][] { { 0, 0, 16, 4 } });
			sprite(out, 0xe0d020, 16, 4, new int[][] { { 0, 0, 16, 4 } });
			sprite(out, 0xe02020, 16, 4, new int[][] { { 0, 0, 16, 4 } });
			sprite(out, 0xffffff, 8, 8, new int[][] { { 0, 0, 8, 8 } });
		});
	}

	// ------------------------------------------------------------------ anims: FrameData

	/** One FrameData: sprite parts, frames of parts with their two boxes, and actions of timed frames. */
	static class Anim {
		final List<Integer> parts = new ArrayList<>();
		final List<Integer> keys = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>(); // zone 1, zone 2, part entries...
		final List<short[]> zones1 = new ArrayList<>();
		final List<short[]> zones2 = new ArrayList<>();
		final List<List<int[]>> actions = new ArrayList<>(); // {frame, duration, flags}

		int zone(List<short[]> zones, short[] box) {
			for (int i = 0; i < zones.size(); i++) {
				// Boxes are shared by content. The index is written as one byte, so each list
				// holds at most 256 distinct boxes.
				if (java.util.Arrays.equals(zones.get(i), box)) {
					return i;
				}
			}
			zones.add(box);
			return zones.size() - 1;
		}

		int key(int sprite, int spriteFrame) {
			// parts holds each sprite once; keys holds each sprite and frame pair once, with the
			// sprite in the high 16 bits.
			if (!parts.contains(sprite)) {
				parts.add(sprite);
			}
			int key = sprite << 16 | spriteFrame;
			if (!keys.contains(key)) {
				keys.add(key);
			}
			return keys.indexOf(key);
		}

		/** A frame: its footprint, its body box and parts {sprite, frame, dx, dy}. */
		int frame(short[] footprint, short[] body, int[]... partList) {
			int[] f = new int[2 + partList.length];
			f[0] = zone(zones1, footprint);
			f[1] = zone(zones2, body);
			for (int i = 0; i < partList.length; i++) {
				int[] p = partList[i];
				// Packs a part into one int: the key index above bit 18, then dx and dy as 9-bit
				// two's complement fields. Offsets must stay within -256..255 and the key index
				// below 8192. Example: key 2 at -8, -28 gives 2<<18 | 504<<9 | 484 = 782820.
				f[2 + i] = key(p[0], p[1]) << 18 | (p[2] & 511) << 9 | (p[3] & 511);
			}
			frames.add(f);
			return frames.size() - 1;
		}

		/** Adds action number n: frames {frame, duration, flags}; flags are event<<12 | step<<8 | shake<<4 | hit. */
		void action(int n, int[]... refs) {
			while (actions.size() <= n) {
				// Gaps are padded with null, and write() reads every action's size, so every
				// number up to the highest must be set before writing.
				actions.add(null);
			}
			actions.set(n, List.of(refs));
		}

		void write(DataOutputStream out) throws IOException {
			out.writeShort(parts.size());
			for (int p : parts) {
				out.writeShort(p);
			}
			for (int p : parts) {
				out.writeShort(0);
			}
			for (int p : parts) {
				out.writeByte(0);
			}
			out.writeShort(keys.size());
			for (int k : keys) {
				out.writeInt(k);
			}
			out.writeShort(frames.size());
			for (int[] f : frames) {
				out.writeByte(f[0]);
				out.writeByte(f[1]);
			}
			for (int[] f : frames) {
				// Part counts per frame and frame counts per action are single bytes, so at most
				// 255 each.
				out.writeByte(f.length - 2);
			}
			int offset = 0;
			for (int[] f : frames) {
				// Each frame's first part, as an index into the flat part list; the total follows
				// twice.
				out.writeShort(offset);
				offset += f.length - 2;
			}
			out.writeShort(offset);
			out.writeShort(offset);
			for (int[] f : frames) {
				for (int i = 2; i < f.length; i++) {
					out.writeInt(f[i]);
				}
			}
			out.writeShort(actions.size());
			for (List<int[]> a : actions) {
				out.writeByte(0);
			}
			for (List<int[]> a : actions) {
				out.writeByte(a.size());
			}
			int refs = 0;
			for (List<int[]> a : actions) {
				// Offsets count shorts, two per action frame. The totals follow, first in shorts,
				// then in frames.
				out.writeShort(refs * 2);
				refs += a.size();
			}
			out.writeShort(refs * 2);
			out.writeShort(refs);
			for (List<int[]> a : actions) {
				for (int[] r : a) {
					// The duration goes above bit 10 and the frame index in the low 10 bits, so a
					// frame index must stay below 1024 and a duration below 64. Frame 5 for 3
					// ticks gives 3077.
					out.writeShort(r[1] << 10 | r[0]);
					out.writeShort(r[2]);
				}
			}
			out.writeShort(zones1.size());
			out.writeShort(zones2.size());
			for (short[] z : zones1) {
				for (short v : z) {
					out.writeShort(v);
				}
			}
			for (short[] z : zones2) {
				for (short v : z) {
					out.writeShort(v);
				}
			}
			out.writeShort(0);
		}
	}

	/**
	 * Boxes are x0, y0, x1, y1, with y 0 at the feet.
	 */
	static final short[] FOOT = s(-7, -10, 7, 0), BODY = s(-9, -28, 9, 2), NONE = s(0, 0, 0, 0);

	static int[] ref(int frame, int duration, int event, int step, int hit) {
		// The shake field (bits 4-7) is always 0 here. Step and hit take 4 bits each, so a value
		// above 15 spills into the next field.
		return new int[] { frame, duration, event << 12 | step << 8 | hit };
	}

	// where a person's marker and muzzle flash stand for facings left, up, down, up-left, down-left
	static final int[][] MARKER = { { -13, -22 }, { -3, -34 }, { -3, 0 }, { -13, -30 }, { -13, -6 } };
	static final int[][] FLASH = { { -20, -18 }, { -5, -38 }, { -5, 2 }, { -18, -34 }, { -18, -2 } };

	/** A person's frames for a facing: standing, stepping, firing and lying, each with the footprint box. */
	static int[] personFrames(Anim a, int sprite, int facing) {
		int[] marker = MARKER[facing], flash = FLASH[facing];
		int stand = a.frame(FOOT, BODY, new int[] { sprite, 0, -8, -28 }, new int[] { sprite, 1, marker[0], marker[1] });
		// The step frame lifts the body and the marker by 2 pixels.
		int step = a.frame(FOOT, BODY, new int[] { sprite, 0, -8, -30 }, new int[] { sprite, 1, marker[0], marker[1] - 2 });
		int fire = a.frame(FOOT, BODY, new int[] { sprite, 0, -8, -28 }, new int[] { sprite, 1, marker[0], marker[1] },
				new int[] { sprite, 2, flash[0], flash[1] });
		// Lying uses only frame 3 of the sprite, with no marker.
		int lying = a.frame(FOOT, BODY, new int[] { sprite, 3, -14, -10 });
		return new int[] { stand, step, fire, lying };
	}

	// the kinds of action a person has
	static final int IDLE = 0, WALK = 1, FIRE = 2, HIT = 3, HEAVY_HIT = 4, DEAD = 5, ROLL = 6, AIM = 7, CLIMB = 8,
			RELOAD = 9, CHARGE = 10, HOLD = 11, FREE = 12, PUSH = 13;

	/** The frames of one action of a person; frame 0 has no time and carries the footprint. */
	static void personAction(Anim a, int n, int[] f, int kind) {
		switch (kind) {
			case WALK:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[1], 2, 0, 3, 0), ref(f[0], 2, 0, 3, 0));
				break;
			case FIRE:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[2], 2, 2, 0, 0), ref(f[0], 3, 0, 0, 0));
				break;
			case HIT:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[1], 2, 0, 2, 0), ref(f[0], 2, 0, 0, 0));
				break;
			case HEAVY_HIT:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[1], 3, 0, 4, 0), ref(f[3], 4, 0, 0, 0));
				break;
			case DEAD:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[1], 3, 0, 1, 0), ref(f[3], 10, 0, 0, 0));
				break;
			case ROLL:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[3], 3, 0, 7, 0), ref(f[1], 3, 0, 7, 0));
				break;
			case AIM:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[2], 4, 0, 0, 0));
				break;
			case CLIMB:
				// one frame rises and steps; the loop comes back to a still one
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[0], 1, 0, 0, 0), ref(f[1], 1, 0, 12, 0), ref(f[1], 4, 0, 0, 0));
				break;
			case RELOAD:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[1], 8, 0, 0, 0), ref(f[0], 6, 0, 0, 0));
				break;
			case CHARGE: {
				int[][] refs = new int[17][];
				refs[0] = ref(f[0], 0, 0, 0, 0);
				for (int i = 1; i < refs.length; i++) {
					// Odd positions show frame 1 (the step) and even ones frame 0, one tick each,
					// with event 3 and step 6.
					refs[i] = ref(f[i % 2], 1, 3, 6, 0);
				}
				a.action(n, refs);
				break;
			}
			case HOLD:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[2], 31, 0, 0, 0), ref(f[0], 31, 0, 0, 0));
				break;
			case FREE:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[2], 3, 0, 0, 1), ref(f[0], 3, 0, 0, 0));
				break;
			case PUSH:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[1], 3, 0, 0, 0), ref(f[0], 3, 0, 0, 0));
				break;
			default:
				a.action(n, ref(f[0], 0, 0, 0, 0), ref(f[0], 4, 0, 0, 0));
		}
	}

	/** A person's animation: kinds[k] is the kind of actions base[k], base[k]+1, ... one a facing. */
	static Anim person(int sprite, int count, int[] bases, int[] kinds, int[] facingsPerBase) {
		Anim a = new Anim();
		// One set of four frames for each of the five facings: 20 frames an animation.
		int[][] frames = new int[5][];
		for (int facing = 0; facing < 5; facing++) {
			frames[facing] = personFrames(a, sprite, facing);
		}
		// Every action from 0 to count - 1 starts as idle so none is left null; the loop below
		// overrides the listed ones. The count must reach the last base plus its facings: 56 + 3 =
		// 59 for the player, 47 + 3 = 50 for npcs.
		for (int n = 0; n < count; n++) {
			personAction(a, n, frames[0], IDLE);
		}
		for (int k = 0; k < bases.length; k++) {
			// A facingsPerBase value above 5 would index past frames; bases, kinds and
			// facingsPerBase must be the same length.
			for (int facing = 0; facing < facingsPerBase[k]; facing++) {
				personAction(a, bases[k] + facing, frames[facing], kinds[k]);
			}
		}
		return a;
	}

	/** A thing of one frame: its footprint, its body box and its sprite frame at dx, dy. */
	static Anim thing(int sprite, short[] footprint, short[] body, int dx, int dy) {
		Anim a = new Anim();
		int f = a.frame(footprint, body, new int[] { sprite, 0, dx, dy });
		a.action(0, ref(f, 0, 0, 0, 0), ref(f, 8, 0, 0, 0));
		return a;
	}

	static Anim player() {
		// GunTurret.frameTable: the rows of its states and the actions they name
		return person(PLAYER, 59,
				new int[] { 0, 5, 8, 13, 18, 23, 26, 32, 35, 38, 41, 44, 47, 50, 53, 56 },
				new int[] { IDLE, WALK, AIM, FIRE, RELOAD, HIT, HEAVY_HIT, FREE, FIRE, DEAD, DEAD, PUSH, PUSH, PUSH,
						CLIMB, ROLL },
				new int[] { 5, 3, 5, 5, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 });
	}

	static Anim npc(int sprite) {
		// NpcAi.actionFrameTable and SpecialNpcAi.frameTable
		return person(sprite, 50,
				new int[] { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 47 },
				new int[] { IDLE, WALK, FIRE, CHARGE, HOLD, IDLE, HIT, IDLE, HEAVY_HIT, DEAD, DEAD, IDLE, IDLE, FIRE, DEAD,
						IDLE },
				new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 });
	}

	static void writeAnims() throws IOException {
		// The list position is the animation number that actors and the scene header refer to, so
		// the order must stay.
		List<Anim> anims = new ArrayList<>();
		anims.add(player()); // 0 the player with the pistol
		Anim icons = new Anim(); // 1 icons: 3 low, 4 high, 5 middle health, 6 hit
		int[] iconSprites = { ICON_LOW, ICON_HIGH, ICON_MIDDLE, ICON_LOW, ICON_HIGH, ICON_MIDDLE, ICON_HIT };
		for (int n = 0; n < iconSprites.length; n++) {
			int f = icons.frame(NONE, NONE, new int[] { iconSprites[n], 0, -8, -2 });
			// Three 4-tick frames of the same image.
			icons.action(n, ref(f, 4, 0, 0, 0), ref(f, 4, 0, 0, 0), ref(f, 4, 0, 0, 0));
		}
		anims.add(icons);
		anims.add(player()); // 2 the player with the rifle
		Anim items = new Anim(); // 3 dropped items, five kinds
		int item = items.frame(NONE, NONE, new int[] { ITEM, 0, -5, -10 });
		for (int n = 0; n < 5; n++) {
			// Each of the five actions is one 8-tick frame.
			items.action(n, ref(item, 8, 0, 0, 0));
		}
		anims.add(items);
		anims.add(npc(ENEMY)); // 4
		anims.add(npc(SPECIAL)); // 5
		Anim barrel = new Anim(); // 6: standing, exploding (event 1 hurts what its box holds), burnt
		int whole = barrel.frame(s(-8, -8, 8, 0), s(-8, -20, 8, 0), new int[] { BARREL, 0, -8, -20 });
		int blast = barrel.frame(s(-8, -8, 8, 0), s(-48, -48, 48, 24), new int[] { BARREL, 1, -48, -48 });
		int burnt = barrel.frame(s(-8, -8, 8, 0), s(-8, -8, 8, 0), new int[] { BARREL, 2, -10, -8 });
		barrel.action(0, ref(whole, 0, 0, 0, 0), ref(whole, 8, 0, 0, 0));
		barrel.action(1, ref(whole, 0, 0, 0, 0), ref(whole, 8, 0, 0, 0));
		barrel.action(2, ref(blast, 3, 1, 0, 0), ref(blast, 3, 0, 0, 0));
		barrel.action(3, ref(burnt, 0, 0, 0, 0), ref(burnt, 8, 0, 0, 0));
		anims.add(barrel);
		anims.add(npc(VILLAGER)); // 7
		anims.add(thing(BOX, s(-16, -12, 16, 0), s(-16, -24, 16, 0), -16, -24)); // 8
		anims.add(thing(LEVER, s(-3, -4, 3, 0), s(-3, -16, 3, 0), -3, -16)); // 9
		anims.add(thing(TOWER, s(-12, -10, 12, 0), s(-12, -48, 12, 0), -12, -48)); // 10
		file("anims", out -> {
			out.writeShort(anims.size());
			for (Anim a : anims) {
				a.write(out);
			}
		});
	}

	// ------------------------------------------------------------------ scene: classes, actors, scripts, tracks

	// class ids (attributes[0]) and the type code Game builds each from
	static final int[][] CLASSES = {
			{ 90, 64 }, // 0 GunTurret, the player
			{ 91, 64 }, // 1 NpcAi
			{ 93, 64 }, // 2 SpecialNpcAi
			{ 94, 64 }, // 3 GuardAi, the barrel
			{ 95, 64 | 16 }, // 4 PassiveAi
			{ 96, 64 | 16 }, // 5 Pusher
			{ 98, 16 }, // 6 Lever
			{ 99, 16 }, // 7 Trigger
			{ 97, 16 }, // 8 Camera region
			{ 100, 16 }, // 9 Switch
			{ 101, 16 }, // 10 Cover
			{ 92, 64 | 16 }, // 11 Tower
	};

	// actor ids
	static final int PLAYER_ID = 0, SWITCH_START = 1, VILLAGER_ID = 2, GREET_TRIGGER = 3, BOX_ID = 4, TOWER_ID = 5,
			COVER = 6, ENEMY_A = 7, ENEMY_B = 8, BARREL_ID = 9, LEVER_1 = 10, LEVER_2 = 11, CAMERA_ID = 12,
			SPECIAL_ID = 13, AMBUSH_TRIGGER = 14, ENEMY_C = 15, ALARM_TRIGGER = 16, WORKER = 17, SWITCH_GIFT = 18,
			RADIO_TRIGGER = 19;
	// variables
	static final int V_NEAR_VILLAGER = 0, V_GREETED = 1, V_LEVER = 2, V_ENEMY_A_DEAD = 3, V_IN_HALL = 4,
			V_LEFT_HALL = 5, V_AMBUSH = 6, V_AMBUSH_DONE = 7, V_ALARM = 8, V_RADIO = 9, V_RADIO_DONE = 10,
			VARIABLES = 16;

	static final List<short[]> actors = new ArrayList<>();
	static final List<Integer> tracks = new ArrayList<>();
	static final List<byte[][]> conditions = new ArrayList<>();
	static final List<byte[][]> scripts = new ArrayList<>();

	/** An actor: class, id, flags, animation, x, y, its bounds box and facing; attributes 16.. follow. */
	static short[] actor(int cls, int id, int flags, int anim, int x, int y, int[] bounds, int facing, int... more) {
		// 40 attributes; `more` fills from 16, so it takes at most 24 values. Attributes 3, 4, 7
		// and 14 stay 0.
		short[] a = new short[40];
		a[0] = (short) cls;
		a[1] = (short) id;
		a[2] = (short) flags;
		// -1 means no scripts; scripted() sets it to 0.
		a[5] = -1;
		a[6] = (short) anim;
		a[8] = (short) x;
		a[9] = (short) y;
		for (int i = 0; i < 4; i++) {
			a[10 + i] = (short) bounds[i];
		}
		a[15] = (short) facing;
		for (int i = 0; i < more.length; i++) {
			a[16 + i] = (short) more[i];
		}
		actors.add(a);
		// tracks, conditions and scripts get one entry per actor so they stay aligned with actors
		// by index.
		tracks.add(-1);
		conditions.add(new byte[0][]);
		scripts.add(new byte[0][]);
		return a;
	}

	/** Gives the last actor its scripts: condition, script, condition, script... */
	static void scripted(byte[]... pairs) {
		// Acts on the last actor added, so it must follow that actor() call directly. An odd
		// number of arguments drops the last one.
		int last = actors.size() - 1;
		actors.get(last)[5] = 0;
		byte[][] c = new byte[pairs.length / 2][];
		byte[][] sc = new byte[pairs.length / 2][];
		for (int i = 0; i < c.length; i++) {
			c[i] = pairs[i * 2];
			sc[i] = pairs[i * 2 + 1];
		}
		conditions.set(last, c);
		scripts.set(last, sc);
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	/** A script from its commands (Game.resumeScript); text is written as UTF. */
	static byte[] script(Object... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Object p : parts) {
			if (p instanceof String) {
				out.writeUTF((String) p);
			} else if (p instanceof short[]) {
				for (short v : (short[]) p) {
					out.writeShort(v);
				}
			} else {
				// Integers become one byte each, so values outside -128..255 wrap; coordinates and
				// counts above that go in as s(...).
				out.writeByte((Integer) p);
			}
		}
		// A 0 byte ends the script.
		out.writeByte(0);
		return bytes.toByteArray();
	}

	static int[] around(int x, int y, int w, int h) {
		// Halves are integer halves: around(80, 580, 16, 16) is {72, 572, 88, 588}, and an odd
		// size loses a pixel.
		return new int[] { x - w / 2, y - h / 2, x + w / 2, y + h / 2 };
	}

	static final int WALK_TO = 1, ACTION = 2, MOVE = 3, CAMERA = 4, WAIT = 5, SAY = 6, DIALOG = 7, SET = 8,
			GIVE = 9, TAKE = 10, SHAKE = 11, EFFECT = 12, SHOW = 13, HIDE = 14, STATE = 15;
	/**
	 * 24: both flags 8 and 16.
	 */
	static final int PRESENT = 8 | 16;

	static void writeScene() throws IOException {
		// the player: attack (19), defence (20), aiming cone (23)
		short[] p = actor(0, PLAYER_ID, PRESENT, 0, 80, 580, around(80, 580, 16, 16), 1);
		p[19] = 20;
		p[20] = 5;
		p[23] = 90;
		// the first checkpoint: a Switch the player starts in (mode 1, attribute 16)
		actor(9, SWITCH_START, 8, -1, 80, 580, around(80, 580, 64, 64), 0, 1);
		// a villager who greets the player once, near him, and gives medicine and a rifle
		actor(4, VILLAGER_ID, PRESENT, 7, 200, 560, around(200, 560, 16, 16), 0);
		scripted(b(V_NEAR_VILLAGER, 1, V_GREETED, 0), script(
				WALK_TO, PLAYER_ID, s(160), s(560), 1,
				SAY, VILLAGER_ID, "Xin ch\u00e0o!",
				WAIT, 10,
				DIALOG, "C\u1ea9n th\u1eadn, b\u1ecdn ch\u00fang \u1edf ph\u00eda tr\u00ean. C\u1ea7m l\u1ea5y nh\u1eefng th\u1ee9 n\u00e0y.",
				GIVE, 0, 2,
				GIVE, 15, 1,
				GIVE, 7, 1,
				SET, V_GREETED, s(1),
				SHOW, SWITCH_GIFT));
		// the trigger around the villager
		actor(7, GREET_TRIGGER, 8, -1, 200, 560, around(200, 560, 96, 80), PLAYER_ID, 0, V_NEAR_VILLAGER, 1, 0, -1, 0);
		// a box: side 0, grabbable (17), push step (18), pushed by walking into it (20)
		actor(5, BOX_ID, PRESENT, 8, 360, 480, around(360, 480, 32, 12), 0, 0, 1, 4, 0, 1);
		actor(11, TOWER_ID, PRESENT, 10, 420, 580, around(420, 580, 24, 10), 0);
		// the checkpoint past the door
		actor(10, COVER, 8, -1, 240, 350, around(240, 350, 80, 40), 0);
		// enemy A: wakes when seen (17 = 2), patrols MoveTable sequence 0 (20), view cone 90 (27), range 140 (28)
		short[] e = actor(1, ENEMY_A, PRESENT, 4, 120, 200, around(120, 200, 24, 24), 1,
				5, 2, 0, 0, 0, -1, V_ENEMY_A_DEAD, 0, 400, 0, 0, 90, 140, 8, 0, 0, -1, -1, 0, 0, 1, 0, 0, 1);
		// enemy B works the levers (20 = lever id) and revives after 5 seconds inside the first lever's box (33, 34)
		actor(1, ENEMY_B, PRESENT, 4, 60, 120, around(60, 120, 24, 24), 3,
				5, 0, 0, 0, LEVER_1, -1, -1, 0, 400, 0, 0, 90, 120, 8, 0, 0, -1, LEVER_1, 5, 0, 0, 0, 0, 1);
		// the barrel, an enemy-side thing that explodes: attack 60 (21)
		actor(3, BARREL_ID, PRESENT, 6, 200, 200, around(200, 200, 16, 8), 0, 5, 1, 4, 0, 1, 60);
		// two levers: next lever (16), pull ms (17), the worker's pull action (18), wait ms (19), event variable (21)
		actor(6, LEVER_1, PRESENT, 9, 40, 80, around(40, 80, 8, 8), 0, LEVER_2, 700, 47, 1400, 0, V_LEVER);
		actor(6, LEVER_2, PRESENT, 9, 280, 80, around(280, 80, 8, 8), 0, LEVER_1, 700, 47, 1400, 0, V_LEVER);
		// the camera region: the upper hall, its bottom edge solid (16); variables on entering and leaving
		actor(8, CAMERA_ID, 8, -1, 240, 190, new int[] { 0, 0, 480, 384 }, 0, 1, 0, 0, V_IN_HALL, V_LEFT_HALL, 8, 8);
		// the grabbing enemy, hidden until the ambush
		actor(2, SPECIAL_ID, 0, 5, 400, 160, around(400, 160, 24, 24), 3,
				5, 0, 0, 0, -1, -1, -1, 0, 300, 0, 0, 90, 150, 10, 0, 0, -1, -1, 0, 0, 0, 0, 0, 2);
		// the ambush: entering the hall's right side walks the player in line below the grabbing enemy, facing up
		// (its run meets him only in line), shows the enemy, pans to it and sets it running
		actor(7, AMBUSH_TRIGGER, 8, -1, 400, 250, around(400, 250, 40, 40), PLAYER_ID, 0, V_AMBUSH, 1, 0, -1, 0);
		scripted(b(V_AMBUSH, 1, V_AMBUSH_DONE, 0), script(
				SET, V_AMBUSH_DONE, s(1),
				WALK_TO, PLAYER_ID, s(400), s(250), 2,
				SHOW, SPECIAL_ID,
				CAMERA, s(400), s(160), 12,
				SAY, SPECIAL_ID, "B\u1eaft \u0111\u01b0\u1ee3c m\u00e0y!",
				WAIT, 12,
				CAMERA, s(-1), s(0), 0,
				SHAKE, 6, s(400),
				STATE, SPECIAL_ID, 14));
		// enemy C sleeps until the alarm variable is set (17 = 5, 18 = variable)
		actor(1, ENEMY_C, PRESENT, 4, 420, 340, around(420, 340, 24, 24), 0,
				5, 5, V_ALARM, 0, -1, -1, -1, 0, 400, 0, 0, 90, 140, 8, 0, 0, -1, -1, 0, 0, 0, 0, 0, 1);
		actor(7, ALARM_TRIGGER, 8, -1, 240, 400, around(240, 400, 100, 24), PLAYER_ID, 0, V_ALARM, 1, 0, -1, 0);
		// a worker walking a track
		actor(4, WORKER, PRESENT, 7, 100, 450, around(100, 450, 16, 16), 1);
		// The worker is the last actor added at this point, so this gives it track 0.
		tracks.set(tracks.size() - 1, 0);
		// a checkpoint that acts at once when the villager's script shows it
		actor(9, SWITCH_GIFT, 0, -1, 200, 560, around(200, 560, 16, 16), 0, 0);

		// calling the team: using the radio (item 7) inside the box by the tower (condition 2)
		actor(7, RADIO_TRIGGER, 8, -1, 420, 560, around(420, 560, 100, 80), PLAYER_ID, 2, V_RADIO, 1, 7, -1, 0);
		scripted(b(V_RADIO, 1, V_RADIO_DONE, 0), script(
				SET, V_RADIO_DONE, s(1),
				DIALOG, "\u0110\u1ed9i \u0111\u00e3 nh\u1eadn tin. B\u1ecdn ch\u00fang canh c\u00e1c c\u1ea7n g\u1ea1t ph\u00eda tr\u00ean."));

		// track 0: time, action, x, y, flags (1 faces right, 8 stops)
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(track);
		// The worker walks from x 100 to 400 and back, then stands; each key takes 9 bytes.
		int[][] keys = { { 20, 3, 100, 450, 1 }, { 90, 3, 400, 450, 0 }, { 160, 3, 100, 450, 1 }, { 230, 0, 100, 450, 1 },
				{ 231, 0, 100, 450, 8 } };
		for (int[] k : keys) {
			t.writeShort(k[0]);
			// The action goes in the high byte of its short.
			t.writeShort(k[1] << 8);
			t.writeShort(k[2]);
			t.writeShort(k[3]);
			t.writeByte(k[4]);
		}

		file("scene", out -> {
			// A class's place in CLASSES is the cls number passed to actor().
			out.writeShort(CLASSES.length);
			for (int[] c : CLASSES) {
				out.writeShort(c[0]);
				out.writeInt(c[1]);
			}
			out.writeShort(1); // the icons' animation
			out.writeShort(3); // the dropped items' animation
			out.writeShort(VARIABLES);
			out.writeShort(actors.size());
			for (int i = 0; i < actors.size(); i++) {
				short[] a = actors.get(i);
				out.writeShort(a.length);
				for (short v : a) {
					out.writeShort(v);
				}
				// -1 for actors without a track.
				out.writeShort(tracks.get(i));
				bytes2D(out, conditions.get(i));
				bytes2D(out, scripts.get(i));
			}
			// One track, written as a single row.
			out.writeShort(1);
			bytes2D(out, new byte[][] { track.toByteArray() });
		});
	}

	static void bytes2D(DataOutputStream out, byte[][] rows) throws IOException {
		out.writeShort(rows.length);
		for (byte[] r : rows) {
			// A row longer than 65535 bytes wraps its length.
			out.writeShort(r.length);
			out.write(r);
		}
	}
}
