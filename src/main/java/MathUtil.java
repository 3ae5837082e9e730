/*
 * Provides the game's integer geometry, degree-based angles and trigonometry, random numbers,
 * length-prefixed array encoding for streams, and text drawing. angleOf avoids floating point by
 * searching a fixed-point tan table that the static initializer fills once. Each array writer puts
 * a short length before the data, with -1 standing for null, and the matching reader must be
 * called at the same point in the stream. The text helpers wrap with the Graphics object's current
 * font, so the font has to be set before drawing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Geometry, trigonometry (degrees), random numbers, stream and text helpers.
 * Boxes are {left, top, right, bottom}, rects are {x, y, width, height}.
 */
public final class MathUtil {

	/**
	 * Shared by randomUpTo and randomBetween.
	 */
	private static final Random random = new Random();
	// tan of 0..90 degrees in 1/4096 fixed point
	private static final int[] tanTable = new int[91];

	static {
		// Only entries 0..89 are computed here; entry 90 stands for a vertical vector and is
		// larger than any ratio, so the search in angleOf stops there.
		for (int i = 0; i < 90; i++) {
			tanTable[i] = (int) (Math.tan(Math.toRadians(i)) * 4096);
		}
		tanTable[90] = Integer.MAX_VALUE;
	}

	private MathUtil() {
	}

	/**
	 * All four edges count as inside.
	 */
	public static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public static boolean pointInRect(int x, int y, short[] rect) {
		// The rect becomes a box with right = x + width, so a rect at x 0 with width 10 contains x
		// 10.
		return pointInRect(x, y, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
	}

	public static boolean pointInBox(int x, int y, short[] box) {
		return pointInRect(x, y, box[0], box[1], box[2], box[3]);
	}

	public static boolean boxesOverlap(short[] a, short[] b) {
		// Boxes that only touch, such as a[2] == b[0], count as overlapping.
		return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
	}

	/** Moves a box by x, y in place. */
	public static void translate(short[] box, int x, int y) {
		box[0] += x;
		box[1] += y;
		box[2] += x;
		box[3] += y;
	}

	/** Writes box moved by x, y into out; a missing box is the point x, y. */
	public static void offsetBox(short[] box, short[] out, int x, int y) {
		if (box == null) {
			out[0] = out[2] = (short) x;
			out[1] = out[3] = (short) y;
			return;
		}
		out[0] = (short) (box[0] + x);
		out[1] = (short) (box[1] + y);
		out[2] = (short) (box[2] + x);
		out[3] = (short) (box[3] + y);
	}

	/** Angle of the vector dx, dy (y up) in degrees, 0..359. */
	public static int angleOf(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int a;
		if (ax == 0) {
			a = ay == 0 ? 0 : 90;
		} else {
			// The slope ay / ax in 1/4096 fixed point; for dx 4, dy 4 it is 4096.
			long ratio = ((long) ay << 12) / ax;
			a = 0;
			// Stops at the first degree whose midpoint with the next degree is not below the
			// ratio, which rounds to the nearest degree: 4096 gives 45. The sum is taken as a long
			// because tanTable[90] is Integer.MAX_VALUE.
			while (a < 90 && ((long) tanTable[a] + tanTable[a + 1]) / 2 < ratio) {
				a++;
			}
		}
		// Maps the first-quadrant angle to its quadrant: dx -4, dy 4 gives 135, dx -4, dy -4 gives
		// 225, and dx 4, dy -4 gives 315.
		if (dx < 0) {
			a = dy < 0 ? 180 + a : 180 - a;
		} else if (dy < 0) {
			a = 360 - a;
		}
		// A tiny negative dy can round to 0 and become 360, which this turns back into 0.
		return a % 360;
	}

	/** tan of an angle in degrees, in 1/4096 fixed point. */
	public static int tan(int degrees) {
		return (int) (Math.tan(Math.toRadians(degrees)) * 4096);
	}

	public static int scaledCos(int length, int degrees) {
		// Adding 0.5 before floor rounds half up, so a length of 10 at 60 degrees gives 5.
		return (int) Math.floor(length * Math.cos(Math.toRadians(degrees)) + 0.5);
	}

	public static int scaledSin(int length, int degrees) {
		return (int) Math.floor(length * Math.sin(Math.toRadians(degrees)) + 0.5);
	}

	/** 0 up to n - 1. */
	public static int randomUpTo(int n) {
		// Masking the sign bit makes negative nextInt values usable, and an n of zero or less
		// returns 0.
		return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
	}

	/** from up to to, both included. */
	public static int randomBetween(int from, int to) {
		return from + randomUpTo(to - from + 1);
	}

	public static int approxDistance(int dx, int dy) {
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int max = Math.max(dx, dy);
		int min = Math.min(dx, dy);
		// Estimates the Euclidean length as max + 3/8 of min: for 3 and 4 this is 4 + (9 >> 3) =
		// 5.
		return max + (min * 3 >> 3);
	}

	/** Whether tx, ty lies within range of x, y and inside the cone of coneDeg around facingDeg (y down). */
	public static boolean inViewCone(int facingDeg, int x, int y, int range, int coneDeg, int tx, int ty) {
		if (approxDistance(tx - x, ty - y) > range) {
			return false;
		}
		// y - ty flips screen y, which grows downward, into the upward y that angleOf expects.
		int diff = angleOf(tx - x, y - ty) - facingDeg;
		// Folds the difference into -180..179: an angle of 350 with a facing of 10 gives 340, then
		// (340 + 540) % 360 - 180 = -20.
		diff = ((diff % 360) + 540) % 360 - 180;
		return Math.abs(diff) <= coneDeg / 2;
	}

	public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
		// A length of -1 marks null, and readShorts returns null when it reads it.
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	public static short[] readShorts(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length < 0) {
			return null;
		}
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public static void writeShorts(short[][] values, DataOutputStream out) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			writeShorts(values[i], out);
		}
	}

	public static short[][] readShorts2D(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length < 0) {
			return null;
		}
		short[][] values = new short[length][];
		for (int i = 0; i < length; i++) {
			values[i] = readShorts(in);
		}
		return values;
	}

	public static void writeInts(int[] values, DataOutputStream out) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length < 0) {
			return null;
		}
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	public static void writeBytes2D(byte[][] values, DataOutputStream out) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			// Each row carries its own length, and -1 marks a null row.
			out.writeShort(values[i] == null ? -1 : values[i].length);
			if (values[i] != null) {
				out.write(values[i]);
			}
		}
	}

	public static byte[][] readBytes2D(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length < 0) {
			return null;
		}
		byte[][] values = new byte[length][];
		for (int i = 0; i < length; i++) {
			int n = in.readShort();
			// A negative row length leaves that row null.
			if (n >= 0) {
				values[i] = new byte[n];
				in.readFully(values[i]);
			}
		}
		return values;
	}

	/** Splits text into lines that fit width in the font. */
	private static Vector wrap(Font font, String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastSpace = -1;
			// Grows the line one character at a time while it still fits the width, stopping at a
			// newline.
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			// If the line would end inside a word, it is cut back to the last space.
			if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastSpace > start) {
				end = lastSpace;
			} else if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			lines.addElement(text.substring(start, end));
			// The space or newline that ended the line is skipped and does not start the next one.
			start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		return lines;
	}

	/** Draws text wrapped to w, scrolled down by scrollY and clipped to x, y, w, h; returns its height. */
	public static int drawWrappedText(Graphics g, String text, int scrollY, int x, int y, int w, int h, int anchor) {
		Font font = g.getFont();
		Vector lines = wrap(font, text, w);
		int lineX = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
		int horizontal = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0 ? anchor & (Graphics.HCENTER | Graphics.RIGHT) : Graphics.LEFT;
		// Saves the caller's clip, which clipRect narrows below, so that it can be restored
		// afterwards.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), lineX, y + scrollY + i * font.getHeight(),
					horizontal | Graphics.TOP);
		}
		g.setClip(cx, cy, cw, ch);
		// Returns the full height of all lines even when the clip hides some of them, so callers
		// can limit the scroll.
		return lines.size() * font.getHeight();
	}

	/** Draws text wrapped inside a layout rect {image, x, y, w, h}. */
	public static int drawTextInRect(Graphics g, String text, int offset, int[] rect, int anchor) {
		// Element 0 of the rect, the image, is not used here.
		return drawWrappedText(g, text, offset, rect[1], rect[2], rect[3], rect[4], anchor);
	}

	public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int colour, int outline) {
		// Draws the outline colour at four one-pixel offsets, then the text in its own colour on
		// top.
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}
}
