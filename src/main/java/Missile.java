import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A shot: flies along its angle each frame, stops at a blocking tile and hits the body of the first
 * actor of the other side whose box it enters.
 */
public final class Missile {

	private static final Vector flying = new Vector();
	private Actor owner;
	private int x;
	private int y;
	private int z;
	private int angle;
	private int speed;
	private short power;
	private short hitType;

	public static void spawn(Actor owner, int x, int y, int z, int angle, int speed, int power, int hitType) {
		Missile m = new Missile();
		m.owner = owner;
		m.x = x;
		m.y = y;
		m.z = z;
		m.angle = angle;
		m.speed = speed;
		m.power = (short) power;
		m.hitType = (short) hitType;
		flying.addElement(m);
	}

	public static void clear() {
		flying.removeAllElements();
	}

	public final short getAttr(int index) {
		switch (index) {
			case -1:
				return (short) x;
			case -2:
				return (short) y;
			case -5:
				return power;
			case 4:
				return hitType;
		}
		return 0;
	}

	public final void setAttr(int index, int value) {
		if (index == -5) {
			power = (short) value;
		}
	}

	private static boolean playerSide(Actor a) {
		return a.stats[1] == 6 || a.stats[1] == 7;
	}

	/** Moves every shot one frame; removes those that hit something. */
	public static void updateAll() {
		for (int i = flying.size() - 1; i >= 0; i--) {
			if (((Missile) flying.elementAt(i)).fly()) {
				flying.removeElementAt(i);
			}
		}
	}

	// in steps of at most 4 pixels; true when the shot has ended
	private boolean fly() {
		int steps = (speed + 3) / 4;
		int startX = x;
		int startY = y;
		for (int s = 1; s <= steps; s++) {
			x = startX + MathUtil.scaledCos(speed * s / steps, angle);
			y = startY - MathUtil.scaledSin(speed * s / steps, angle);
			if (TileMap.getCollision(x, y) != 0) {
				return true;
			}
			for (int i = 0; i < Game.actors.length; i++) {
				Actor a = Game.actors[i];
				if (a != null && a != owner && a.stats != null && a.attributes[6] >= 0
						&& a.stats[1] >= 4 && a.stats[1] <= 7 && playerSide(a) != playerSide(owner)
						&& a.testFlag(8) && !a.testFlag(128) && !a.testFlag(256) && !a.hasFlag(16)
						&& MathUtil.pointInBox(x, y, a.getMoveBox())) {
					a.takeHit(this);
					return true;
				}
			}
		}
		return false;
	}

	public static void drawAll(Graphics g) {
		g.setColor(0xffff40);
		for (int i = 0; i < flying.size(); i++) {
			Missile m = (Missile) flying.elementAt(i);
			int sx = m.x - Camera.getCameraX();
			int sy = m.y - m.z - Camera.getCameraY();
			g.drawLine(sx, sy, sx - MathUtil.scaledCos(6, m.angle), sy + MathUtil.scaledSin(6, m.angle));
		}
	}
}
