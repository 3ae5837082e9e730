import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frame rectangles, with colour palettes: palette 0 holds the image's own
 * colours, each other palette the colours that replace them.
 */
public final class Sprite {

	// FrameData's transform codes (0 none, 1-3 rotations, 4 mirror, 5-7 mirrored rotations) as MIDP transforms
	private static final int[] transforms = { 0, 5, 3, 6, 2, 1, 7, 4 };
	private Image source;
	private Image image;
	private short[] frames;
	private int[][] palettes;

	public static Sprite load(DataInputStream in) throws IOException {
		Sprite sprite = new Sprite();
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		sprite.source = sprite.image = Image.createImage(png, 0, png.length);
		sprite.frames = new short[in.readShort() << 2];
		for (int i = 0; i < sprite.frames.length; i++) {
			sprite.frames[i] = in.readShort();
		}
		sprite.palettes = new int[in.readByte()][];
		for (int i = 0; i < sprite.palettes.length; i++) {
			sprite.palettes[i] = new int[in.readByte()];
			for (int j = 0; j < sprite.palettes[i].length; j++) {
				sprite.palettes[i][j] = in.readInt();
			}
		}
		return sprite;
	}

	public final int getFrameWidth(int frame) {
		return frames[(frame << 2) + 2];
	}

	public final int getFrameHeight(int frame) {
		return frames[(frame << 2) + 3];
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
		int i = frame << 2;
		g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transforms[transform & 7], x, y, anchor);
	}

	/** Colours this sprite with palette code of base: 0 keeps the base colours. */
	public final void applyPalette(Sprite base, int code) {
		if (code <= 0 || code >= base.palettes.length) {
			image = source;
			return;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int[] rgb = new int[w * h];
		source.getRGB(rgb, 0, w, 0, 0, w, h);
		int[] from = base.palettes[0];
		int[] to = base.palettes[code];
		for (int p = 0; p < rgb.length; p++) {
			for (int c = 0; c < from.length && c < to.length; c++) {
				if ((rgb[p] & 0xffffff) == from[c]) {
					rgb[p] = (rgb[p] & 0xff000000) | to[c];
					break;
				}
			}
		}
		image = Image.createRGBImage(rgb, w, h, true);
	}
}
