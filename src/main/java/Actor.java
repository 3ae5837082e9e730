/*
 * Base behaviour for scene actors on Java ME: a short[] attribute record and an int[] stats record
 * drive a per-tick state machine in update(). Each tick, update() counts down timers, applies
 * frame effects, advances the actor's script through Game and then dispatches on the state in
 * attributes[3]. Movement is split four ways: moveTowards for axis steps with tile, view and actor
 * blocking; walkLine for angled knockback; approachTarget for walks to a point; and state 9 for
 * MoveTable offset sequences. The starters for actions, approaches and moves take a second actor
 * whose moving flag is cleared when the work completes, and that is what lets a paused script on
 * that actor resume. Damage enters through takeHit or takeBlow, which change HP and then pick
 * onHurt or onKilled.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	/**
	 * Slots as used here: [0] class index into Game tables, [1] actor id for logs, [2] instance
	 * flags, [3] state, [4] height drawn above y, [5] script gate (negative disables scripts), [6]
	 * animation, [7] action, [8]/[9] x and y, [10..13] bounds box, [15] facing.
	 */
	public short[] attributes;
	/**
	 * Slots as used here: [4] HP clamped to [5], [6] clamped to [7], [8] attack, [9] defense,
	 * [14..16] the state-10 wait rule, [17] running move sequence or -1, [18]/[19] Game.variables
	 * slots written on finish and on death.
	 */
	public int[] stats;
	protected boolean struck;
	/**
	 * Probe position inside moveTowards; the real position in attributes[8]/[9] is written only
	 * after all chunks are checked.
	 */
	private short moveX;
	private short moveY;
	public short stepCount = 0;
	public short pauseTime = 0;
	public short cooldown = 0;
	/**
	 * frame[0] is the frame index used for boxes, events and step lengths, and
	 * FrameData.advanceFrame moves the pair on; setFrame zeroes it and sets frameLimit to -1.
	 */
	public short[] frame = new short[2];
	public short[] frameLimit = new short[2];
	private short targetX;
	private short targetY;
	private short finalFacing;
	/**
	 * Angle from the last hit source to this actor, so stepKnockBack pushes away from the source.
	 */
	private int knockAngle;
	public byte attackMode;
	public byte hurtMode;
	public byte mode;
	public short rank;
	private byte hitTimer = 0;
	private byte stunTimer = 0;
	/**
	 * Reused on every getBoundsBox call, so a caller holding the result sees it overwritten by the
	 * next call.
	 */
	private short[] boundsBuf = new short[4];
	/**
	 * Each element is a String[] of text and a tick counter kept as a string; drawSpeech advances
	 * and expires them.
	 */
	Vector speechLines = new Vector();
	private int groupId = -1;
	public Actor target;
	protected int waitTime;
	protected boolean loop;
	/**
	 * Layout: [0] segment index, [1] segment count, [2] repeats left for the segment, [3] offset
	 * pair index, [4] row in MoveTable.offsets, [5] action to show.
	 */
	private short[] moveData;
	private Actor moveTarget;
	private int moveSlot;
	private int moveValue;
	int trackIndex;
	private int pathIndex = 0;
	public byte[][] scriptConditions;
	public byte[][] scripts;
	public byte[] data;
	/**
	 * pendingIndex is the script slot being run; resumeOffset and waitingCommand come from
	 * Game.pausedOffset and Game.pausedCommand; -1 in these means nothing to resume.
	 */
	private int pendingIndex = -1;
	private int resumeOffset = -1;
	private int waitingCommand = -1;
	public int waitFrames;
	public short priority = 0;
	/**
	 * While true updateScript does not run scripts; waitFrames reaching zero clears it, as do the
	 * actions this actor handed to others.
	 */
	public boolean moving;
	protected Actor parent;
	public short[] collisionBox;
	public short boxHeight;
	/**
	 * Static scratch boxes shared by all actors; their contents hold only until the next collision
	 * check by any actor.
	 */
	public static short[] sharedBox = new short[4];
	private static short[] tmpBox = new short[4];
	/**
	 * Distance still to cover in the current moveTowards call; setting it to 0 ends the chunk
	 * loop.
	 */
	private static short stepLeft = 0;
	private short waitCounter = 0;
	private boolean waitDone = false;
	public static boolean showHurtIcon = false;

	/**
	 * Class-wide flags from Game.classFlags for this actor's class, unlike the per-instance bits
	 * in attributes[2] used by the next three methods.
	 */
	public final boolean hasFlag(int i) {
		return (i & Game.classFlags[this.attributes[0]]) != 0;
	}

	public final void setFlag(int i) {
		this.attributes[2] |= i;
	}

	public final void clearFlag(int i) {
		// i ^ 0xFFFFFFFF is ~i, so only the given bits are cleared.
		this.attributes[2] &= (i ^ 0xFFFFFFFF);
	}

	public final boolean testFlag(int i) {
		return (this.attributes[2] & i) != 0;
	}

	/**
	 * The state slot is zeroed before Game.setupActor and reset() run, so both see the actor as
	 * idle.
	 */
	public final void bindAttributes(short[] attributes) {
		this.attributes = attributes;
		this.attributes[3] = 0;
		Game.setupActor(this);
		reset();
	}

	public final short[] getBoundsBox() {
		this.boundsBuf[0] = this.attributes[10];
		this.boundsBuf[1] = this.attributes[11];
		this.boundsBuf[2] = this.attributes[12];
		this.boundsBuf[3] = this.attributes[13];
		return this.boundsBuf;
	}

	public boolean strike() {
		return false;
	}

	/**
	 * State 2 plays the action; after the last frame has been reached waitTime times,
	 * parent.moving is cleared, and with loop true the actor also returns to state 0.
	 */
	public final void startAction(Actor parent, int action, int waitTime, boolean loop) {
		setState((short) 2);
		setFrame((short) action);
		this.waitTime = waitTime;
		this.loop = loop;
		this.parent = parent;
	}

	public void updateWaiting() {
		// isActionFrame fires once per action frame, so the step and fire() happen once, not on
		// every tick the frame lasts.
		if (isActionFrame()) {
			int i;
			if ((i = getStepLength()) > 0) {
				moveTowards(this.attributes[15], (short) i);
			}
			fire();
		}
		FrameData w;
		// Only a positive waitTime counts down; with waitTime 0 the action keeps playing and
		// parent is never released here.
		if ((w = Game.animations[this.attributes[6]]).isLastFrame((int) this.attributes[7], this.frame) && this.waitTime > 0) {
			this.waitTime -= 1;
			if (this.waitTime <= 0) {
				this.parent.moving = false;
				if (this.loop) {
					setState((short) 0);
				}
			}
		}
	}

	/**
	 * Closes X first and Y only once X matches, capping each step at the remaining gap. From
	 * (10,50) toward (30,20) with a step length of 8, it moves right 8, 8, then 4, and only then
	 * starts moving up.
	 */
	private void approachTarget() {
		int i = (short) getStepLength();
		int j = 1;
		short x = this.attributes[8];
		short y = this.attributes[9];
		if (x < this.targetX) {
			j = 1;
			if (this.targetX - x < i) {
				i = this.targetX - x;
			}
		} else if (x > this.targetX) {
			j = 0;
			if (x - this.targetX < i) {
				i = x - this.targetX;
			}
		} else if (y < this.targetY) {
			j = 3;
			if (this.targetY - y < i) {
				i = this.targetY - y;
			}
		} else if (y > this.targetY) {
			j = 2;
			if (y - this.targetY < i) {
				i = y - this.targetY;
			}
		}
		// Facing is set only when it changes, since setFacing also calls onStateChanged.
		if (j != this.attributes[15]) {
			setFacing((short) j);
		}
		moveTowards((short) j, (short) i);
		// On arrival the actor turns to finalFacing, goes idle and frees the script waiting on
		// parent.
		if (this.targetX == this.attributes[8] && this.targetY == this.attributes[9]) {
			setFacing(this.finalFacing);
			setState((short) 0);
			this.parent.moving = false;
		}
	}

	/**
	 * Only sets the goal; approachTarget does the walking each tick while the state is 4.
	 */
	public final void startApproach(short x, short y, short finalFacing, boolean loop, Actor parent) {
		this.targetX = x;
		this.targetY = y;
		this.finalFacing = finalFacing;
		setState((short) 4);
		this.parent = parent;
	}

	public boolean fire() {
		return false;
	}

	public final void setAnim(int sequence) { ///> 移动动画部分;
		if (this.moveData == null)
			this.moveData = new short[6];
		this.stats[17] = sequence;
		loadMoveFrame(sequence, 0, 0);
		// Repeat count of the first segment; loadMoveFrame does not set it, so callers set it
		// after each new segment.
		this.moveData[2] = MoveTable.sequences[sequence][this.moveData[0]][1];
	}

	private void loadMoveFrame(int sequence, int segment, int unused) {
		this.moveData[1] = (short) MoveTable.sequences[sequence].length;
		this.moveData[0] = (short) segment;
		this.moveData[4] = MoveTable.sequences[sequence][this.moveData[0]][0];
		this.moveData[3] = 0;
		// Each MoveTable.sequences row holds the offsets row, the repeat count and the action,
		// read here and in update() state 9.
		this.moveData[5] = MoveTable.sequences[this.stats[17]][this.moveData[0]][2];
	}

	/**
	 * When the sequence ends, update() clears moveTarget.moving and, if slot is non-negative,
	 * stores value into Game.variables[slot].
	 */
	public final void startMove(Actor moveTarget, int sequence, int slot, int value) {
		this.moveTarget = moveTarget;
		this.moveSlot = slot;
		this.moveValue = value;
		setAnim(sequence);
		setState((short) 9);
	}

	public final void setGroup(int group) {
		if (this.groupId == group) {
			return;
		}
		this.groupId = group;
	}

	/**
	 * Each call is one tick. A counter starting at -2 is not drawn for two calls, then draws 2
	 * pixels higher per call from y-22, and at 8 it draws at y-36 and is dropped.
	 */
	private void drawSpeech(Graphics graphics, int x, int y) {
		for (int i = 0; i < this.speechLines.size(); i++) {
			String[] line;
			int j = Integer.parseInt((line = (String[]) this.speechLines.elementAt(i))[1]);
			if (line[0].startsWith("-")) {
				// lines starting with '-' only advance their timer
				j++;
			} else if (++j > 0) {
				MathUtil.drawOutlinedString(graphics, line[0], x, y - 20 - (j << 1), 33, 15776265, 0);
			}
			// The line is removed and reinserted at the same index to store the new counter; when
			// dropped, i-- keeps the next line from being skipped.
			this.speechLines.removeElementAt(i);
			if (j < 8) {
				line[1] = String.valueOf(j);
				this.speechLines.insertElementAt(line, i);
			} else {
				i--;
			}
		}
	}

	public abstract void reset();

	/**
	 * Sets facing toward the source, records the knockback angle and hit type, then enters state 6
	 * so onHit runs next tick.
	 */
	protected void onHurt(Actor attacker, Missile hitter) {
		if (this instanceof GunTurret) return;

		if (attacker == null && hitter == null) {
			return;
		}
		int i = 0;
		int j = 0;

		if (attacker != null || hitter != null) {
			int hitType;
			short dir; ///< 攻击方向
			if (attacker != null) {
				// A melee hit type comes from the attacker's current animation frame; a missile
				// carries it in attribute 4.
				hitType = Game.animations[attacker.attributes[6]]
						.getHitType(attacker.attributes[7], attacker.frame[0]);
				dir = dirTo(attacker);
			} else {
				///< 子弹:
				hitType = hitter.getAttr(4);
				// Missile position is read from getAttr(-1) and getAttr(-2) and turned into a
				// 4-way direction relative to this actor.
				dir = dirFromDelta(hitter.getAttr(-1), hitter.getAttr(-2));
			}

			this.setFacing((short) dir);

			if (attacker != null) {
				if (!(this instanceof GunTurret)) {
					computeKnockAngle(attacker.attributes[8], attacker.attributes[9]);
				}
			} else if (!(this instanceof GunTurret)) {
				computeKnockAngle(hitter.getAttr(-1), hitter.getAttr(-2));
			}

			hurtMode = (byte) hitType;
			if (this instanceof GunTurret) {
				setState((short) 5);
				return;
			}
			setState((short) 6);
		}
	}

	/**
	 * Facing and knockback are set only when a source is known; flag 128 and state 8 are set
	 * either way, and onDead finishes the death.
	 */
	protected void onKilled(Actor attacker, Missile hit) {
		if (attacker != null || hit != null) {
			short dir;
			if (attacker != null) {
				dir = dirTo(attacker);
			} else {
				dir = dirFromDelta(hit.getAttr(-1), hit.getAttr(-2));
			}
			setFacing(dir);

			if (attacker != null) {
				computeKnockAngle(attacker.attributes[8], attacker.attributes[9]);
			} else {
				computeKnockAngle(hit.getAttr(-1), hit.getAttr(-2));
			}
		}
		setFlag(128);
		setState((short) 8);
	}

	public int takeHit(Missile missile) ///< 挨子弹;
	{
		short damage;
		// A negative damage value means a kill-level hit: HP is reduced by the full maximum in
		// stats[5], while the negative raw value is still returned.
		if ((damage = missile.getAttr(-5)) < 0) {
			changeHp(-this.stats[5]);
		} else {
			changeHp(-damage);
		}
		if (this.stats[4] <= 0) {
			onKilled(null, missile);
		} else {
			onHurt(null, missile);
		}
		return damage;
	}

	public int takeBlow(Actor attacker) {
		// A GunTurret attacker facing the same way as this actor kills outright: state 8 without
		// any HP change, returning 100.
		if (attacker instanceof GunTurret && attacker.attributes[15] == this.attributes[15]) {
			this.setFlag(128);
			this.setState((short) 8);
			return 100;
		}
		int attack = attacker.stats[8]; ///< 攻击力
		int defense = this.stats[9]; ///< 防御力
		int damage; ///< 伤害值
		// 80% of attack minus defense, floored at 0, plus a flat 20% of attack. Attack 50 and
		// defense 20 give 24 + 10 = 34; with defense 70 the first part is 0, so 10.
		if ((damage = ((attack - defense) * 80) / 100) < 0) damage = 0;
		damage += (attack * (100 - 80)) / 100;

		this.changeHp(-damage);

		if (this.stats[4] <= 0) {
			this.onKilled(attacker, null);
		} else {
			this.onHurt(attacker, null);
		}
		return damage;
	}

	/// 血量;
	public final void changeHp(int amount) {
		this.stats[4] += amount;
		if (this.stats[4] < 0) {
			this.stats[4] = 0;
		} else if (this.stats[4] > this.stats[5]) {
			this.stats[4] = this.stats[5];
		}
		// stats[6] is clamped to 0..stats[7] on every HP change too; the early return only skips
		// the upper check when it was negative.
		if (this.stats[6] < 0) {
			this.stats[6] = 0;
			return;
		}
		if (this.stats[6] > this.stats[7]) {
			this.stats[6] = this.stats[7];
		}
	}

	public void setState(short state) {
		attributes[3] = state;
		stepCount = 0;
		onStateChanged();
	}

	public final void setFacing(short dir) {
		// Short attribute records have no facing slot; onStateChanged still runs.
		if (this.attributes.length > 15)
			this.attributes[15] = dir;
		onStateChanged();
	}

	public abstract void onStateChanged();

	public final void setFrame(short action) {
		attributes[7] = action;
		frame[1] = 0;
		frame[0] = 0;
		frameLimit[0] = -1;
		frameLimit[1] = -1;
	}

	public final boolean atFrameEnd() {
		// Compares (frame[0], frame[1]) against frameLimit in order and is true while at or before
		// the limit; after setFrame the limit is (-1,-1), so it stays false until frameLimit is
		// raised.
		if (frame[0] < frameLimit[0]) return true;
		if (frame[0] == frameLimit[0] && frame[1] <= frameLimit[1]) return true;
		return false;
	}

	public final void setPos(short x, short y) {
		attributes[8] = x;
		attributes[9] = y;
	}

	public final short getX() {
		return attributes[8];
	}

	public final short getY() {
		return attributes[9];
	}

	public final void applyAnim() {
		short anim = this.attributes[6];
		short action = this.attributes[7];
		if (anim < 0 || action < 0) {
			return;
		}
		FrameData w;
		if ((w = Game.animations[anim]) == null) {
			return;
		}
		w.advanceFrame(action, this.frame);
	}

	private short dirTo(Actor actor) {
		return dir8(actor.attributes[8] - this.attributes[8], actor.attributes[9] - this.attributes[9]);
	}

	public final short dirToward(Actor target) {
		byte dir;
		int i;
		// Angle in degrees with y negated so screen-up is positive, split into 45-degree sectors
		// centred on the axes and diagonals: 1 right, 5 up-right, 2 up, 4 up-left, 0 left, 6
		// down-left, 3 down, 7 down-right. For example 30 gives 5.
		if ((i = MathUtil.angleOf(target.attributes[8] - this.attributes[8], (target.attributes[9] - this.attributes[9]) * -1)) >= 360) i -= 360;
		if ((i >= 0 && i < 23) || (i >= 338 && i < 360))
			dir = 1;
		else if (i >= 23 && i < 68)
			dir = 5;
		else if (i >= 68 && i < 113)
			dir = 2;
		else if (i >= 113 && i < 158)
			dir = 4;
		else if (i >= 158 && i < 203)
			dir = 0;
		else if (i >= 203 && i < 248)
			dir = 6;
		else if (i >= 248 && i < 293)
			dir = 3;
		else if (i >= 293 && i < 338) {
			dir = 7;
		} else {
			dir = -1;
		}
		return dir;
	}

	private short dirFromDelta(int x, int y) {
		return dir8(x - this.attributes[8], y - this.attributes[9]);
	}

	public final byte backDir() {
		return opposite((int) this.attributes[15]);
	}

	public static byte mirrorDir(short dir) {
		return opposite((int) dir);
	}

	/**
	 * Four 90-degree sectors: 0..44 and 315..359 give 1, 45..134 give 2, 135..224 give 0, 225..314
	 * give 3; an angle of 100 gives 2.
	 */
	public static final short dir8(int dx, int dy) {
		short r;
		int i;
		if ((i = MathUtil.angleOf(dx, dy * -1)) >= 360) i -= 360;

		if ((i >= 0 && i < 45) || (i >= 315 && i < 360))
			r = 1;
		else if (i >= 45 && i < 135)
			r = 2;
		else if (i >= 135 && i < 225)
			r = 0;
		else if (i >= 225 && i < 315)
			r = 3;
		else {
			r = -1;
		}
		return r;
	}

	/**
	 * Accepts only 30-degree windows around each axis: 80 gives 2 and 350 gives 1, but 60 gives
	 * -1.
	 */
	public final static short dir4(int x, int y) {
		int i;
		if ((i = MathUtil.angleOf(x, y * -1)) >= 360) i -= 360;
		if (i > 15 && i < 345) {
			if (i <= 105 && i >= 75) return 2;
			if (i <= 195 && i >= 165) return 0;
			if (i <= 285 && i >= 255) return 3;
			return -1;
		}
		return 1;
	}

	/**
	 * Pairs each direction code with its reverse, matching the sectors of dirToward; unknown codes
	 * give -1.
	 */
	private static byte opposite(int dir) {
		switch (dir) {
			case 0:
				return 1;
			case 1:
				return 0;
			case 2:
				return 3;
			case 3:
				return 2;
			case 4:
				return 7;
			case 5:
				return 6;
			case 6:
				return 5;
			case 7:
				return 4;
			default:
				return -1;
		}
	}

	/**
	 * Centre angle of each direction sector; unknown codes fall back to 0.
	 */
	public final static short dirAngle(int arg) {
		switch (arg) {
			case 0:
				return 180;
			case 1:
				return 0;
			case 2:
				return 90;
			case 3:
				return 270;
			case 4:
				return 135;
			case 5:
				return 45;
			case 6:
				return 225;
			case 7:
				return 315;
		}
		return 0;
	}

	public final short[] getMoveBox() {
		short anim = this.attributes[6];
		short action = this.attributes[7];
		short frameIndex = this.frame[0];
		short x = this.attributes[8];
		short y = this.attributes[9];

		// Box kind 2 of the current frame, later used for boxHeight.
		short[] box = Game.animations[anim].getBox((byte) 2, action, frameIndex);

		// mirrored facings shift the box horizontally
		if ((box[0] != 0 || box[0] != box[2])
				&& (this.attributes[15] == 1 || this.attributes[15] == 5 || this.attributes[15] == 7)) {
			short width;
			// Mirrors the box about x = 0 for right-facing codes 1, 5 and 7: -10..4 has width
			// |-10+4| = 6 and becomes -4..10.
			if ((width = (short) (box[0] + box[2])) < 0) width = (short) -width;
			box[0] += width;
			box[2] += width;
		}
		MathUtil.translate(box, x, y);
		return box;
	}

	public final short[] getBoxInWorld() {
		short[] ps = Game.animations[this.attributes[6]]
				.getBox((byte) 1, this.attributes[7], this.frame[0]);
		MathUtil.translate(ps, this.attributes[8], this.attributes[9]);
		return ps;
	}

	public final boolean isActionFrame() {
		boolean bool = Game.animations[this.attributes[6]].hasFrameFlags(this.attributes[7], this.frame[0]);
		if (this.frame[1] == 0 && bool) return true;
		return false;
	}

	public final int getStepLength() {
		// No animation means no step, so stepForward and stepKnockBack do nothing.
		return this.attributes[6] < 0 ? 0 : Game.animations[this.attributes[6]].getStepLength(this.attributes[7], this.frame[0]);
	}

	public final byte getEventFrame() {
		byte event = (byte) Game.animations[this.attributes[6]].getEventCode(this.attributes[7], this.frame[0]);
		// Event codes are reported only when frame[1] is 0, so one frame's event is seen once.
		if (this.frame[1] == 0 && event > 0) return event;
		return -1;
	}

	public final void stepForward() {
		short s;
		if ((s = (short) getStepLength()) == 0) return;
		moveTowards(this.attributes[15], s);
	}

	public final void stepKnockBack() {
		short s;
		if ((s = (short) getStepLength()) == 0) return;
		walkLine(this.knockAngle, s);
	}

	private void computeKnockAngle(int x, int y) {
		int dy = this.attributes[9] - y;
		// The vector runs from the source to this actor, with y negated like the direction
		// helpers.
		knockAngle = MathUtil.angleOf(this.attributes[8] - x, dy * -1);
	}

	public boolean overlaps(Actor other) {
		short[] box = getBoundsBox();
		// Tests the other actor's position point, not its box, against this actor's bounds in
		// attributes[10..13].
		return MathUtil.pointInRect(other.attributes[8], other.attributes[9], box[0], box[1], box[2], box[3]);
	}

	public boolean canSee(Actor other) {
		return false;
	}

	public final void updateScript() {
		// A negative attributes[5] turns scripting off for this actor.
		if (this.attributes[5] < 0) return;

		if (this.moving) {
			if (this.waitFrames > 0) {
				this.waitFrames -= 1;
				if (this.waitFrames <= 0) this.moving = false;
			}
			return;
		}

		// A paused script is resumed with the saved offset and command; if it pauses again, the
		// new resume point is saved and moving blocks further runs.
		if (this.pendingIndex != -1 || this.resumeOffset != -1) {
			Game.resumeScript(this, this.scripts[this.pendingIndex], this.resumeOffset, this.waitingCommand);
			this.resumeOffset = -1;
			this.waitingCommand = -1;
			if (!Game.isScriptFinished()) {
				this.moving = true;
				this.resumeOffset = Game.pausedOffset;
				this.waitingCommand = Game.pausedCommand;
			} else {
				this.pendingIndex = -1;
			}
			return;
		}

		int i;
		// Game.findScriptIndex picks which script, if any, should start now; a negative result
		// means none.
		if ((i = Game.findScriptIndex(this)) < 0) return;
		this.pendingIndex = i;
		Game.runScript(this, this.scripts[i]);

		if (!Game.isScriptFinished()) {
			this.moving = true;
			this.resumeOffset = Game.pausedOffset;
			this.waitingCommand = Game.pausedCommand;
		} else {
			this.pendingIndex = -1;
		}
	}

	/**
	 * Moves along one axis code (0 left, 1 right, 2 up, 3 down) in chunks of up to 15. Each chunk
	 * is cut back by the largest blocking depth found and the loop stops after a blocked chunk.
	 * Distance 20 tries 15 then 5; if the first chunk meets 4 pixels of overlap, the actor moves
	 * 11 and stops. Returns the pixels actually moved.
	 */
	public final short moveTowards(short walkDir, short distance) {
		short newX = this.moveX = this.attributes[8];
		short newY = this.moveY = this.attributes[9];

		stepLeft = distance;

		short moved = 0;

		// moves in chunks of at most 15 pixels, stopping at the first obstacle
		while (stepLeft > 0) {
			short blocked = 0;
			short step;
			if (stepLeft > 15) {
				step = 15;
				stepLeft -= 15;
			} else {
				step = stepLeft;
				stepLeft = 0;
			}

			switch (walkDir) {
				case 0:
					// The map edge blocks the whole chunk, so an actor too near the edge does not
					// move at all in that direction.
					if (this.moveX > step) this.moveX -= step; else blocked = step;
					break;
				case 1:
					if (this.moveX < TileMap.getWidth() - step) this.moveX += step; else blocked = step;
					break;
				case 2:
					if (this.moveY > step) this.moveY -= step; else blocked = step;
					break;
				case 3:
					if (this.moveY < TileMap.getHeight() - step) this.moveY += step; else blocked = step;
					break;
				default:
					break;
			}

			MathUtil.offsetBox(this.collisionBox, sharedBox, this.moveX, this.moveY);

			// The player is also held inside the camera view and, when set, inside
			// GunTurret.boxTop, by how far the probe would leave them.
			if (this == Game.player) {
				short[] bounds = Camera.getViewRect();
				short s;
				if (!MathUtil.pointInRect(this.moveX, this.moveY, bounds[0], bounds[1], bounds[2], bounds[3])
						&& (s = edgeDistance(this.moveX, this.moveY, bounds, walkDir)) > 0) {
					blocked = s;
				}
				short[] path;
				if ((path = GunTurret.boxTop) != null
						&& !MathUtil.pointInRect(this.moveX, this.moveY, path[0], path[1], path[2], path[3])
						&& (s = edgeDistance(this.moveX, this.moveY, path, walkDir)) > blocked) {
					blocked = s;
				}
			}

			if (TileMap.getCollision(this.moveX, this.moveY) != 0) {
				// Tile blocking treats the actor as a point at the probe and tmpBox as the whole
				// tile cell containing it.
				sharedBox[0] = sharedBox[2] = this.moveX;
				sharedBox[1] = sharedBox[3] = this.moveY;

				short tileW = (short) TileMap.getTileWidth();
				short tileH = (short) TileMap.getTileHeight();

				tmpBox[0] = (short) (this.moveX / tileW * tileW);
				tmpBox[1] = (short) (this.moveY / tileH * tileH);
				tmpBox[2] = (short) ((this.moveX / tileW + 1) * tileW);
				tmpBox[3] = (short) ((this.moveY / tileH + 1) * tileH);

				short s;
				if ((s = overlapDistance(sharedBox, tmpBox, walkDir)) > blocked) {
					blocked = s;
				}
			}

			// sharedBox was overwritten by the tile check, so the collision box is placed again
			// before the actor checks.
			MathUtil.offsetBox(this.collisionBox, sharedBox, this.moveX, this.moveY);

			for (int i1 = 0; i1 < Game.actors.length; i1++) {
				Actor other;
				// Only actors with class flag 64 and instance flag 16 block, and only if this
				// actor's height is no more than theirs plus their box height.
				if ((other = Game.actors[i1]) != null && other != this
						&& other.collisionBox != null
						&& other.hasFlag(64)
						&& other.testFlag(16)
						&& this.attributes[4] <= other.attributes[4] + other.boxHeight) {
					MathUtil.offsetBox(other.collisionBox, tmpBox, other.attributes[8], other.attributes[9]);
					short s;
					if ((s = overlapDistance(sharedBox, tmpBox, walkDir)) > blocked) {
						blocked = s;
					}
				}
			}
			for (int i1 = 0; i1 < Game.activeCount; i1++) {
				Actor other;
				// Same rule over the active list, except two SpecialNpcAi actors never block each
				// other.
				if ((other = Game.getActor(Game.activeIds[i1])) != null && other != this
						&& other.collisionBox != null
						&& other.hasFlag(64)
						&& other.testFlag(16)
						&& (!(other instanceof SpecialNpcAi) || !(this instanceof SpecialNpcAi))
						&& this.attributes[4] <= other.attributes[4] + other.boxHeight) {
					MathUtil.offsetBox(other.collisionBox, tmpBox, other.attributes[8], other.attributes[9]);
					short s;
					if ((s = overlapDistance(sharedBox, tmpBox, walkDir)) > blocked) {
						blocked = s;
					}
				}
			}

			short advance = (short) (step - blocked);

			switch (walkDir) {
				case 0:
					newX -= advance;
					break;
				case 1:
					newX += advance;
					break;
				case 2:
					newY -= advance;
					break;
				case 3:
					newY += advance;
					break;
				default:
					break;
			}

			moved += advance;

			// The probe is reset to the committed position, so the next chunk starts where this
			// one actually ended.
			this.moveX = newX;
			this.moveY = newY;

			if (blocked > 0) {
				stepLeft = 0;
			}
		}

		this.attributes[8] = newX;
		this.attributes[9] = newY;

		return moved;
	}

	/**
	 * Angled move along dir in degrees by speed. It stops at the first blocked sub-step, leaving
	 * the actor at the last clear point, and returns -1 if stopped or 0 if the whole path was
	 * clear. Blocking here uses tiles and actors with class flag 64 and instance flag 8.
	 */
	private int walkLine(int dir, int speed) {
		int result = 0;

		int dx = MathUtil.scaledCos(speed, dir);
		int dy = -MathUtil.scaledSin(speed, dir);

		short startX = this.attributes[8];
		short startY = this.attributes[9];

		int x = startX;
		int y = startY;
		int lastX = startX;
		int lastY = startY;

		int steps;
		int stepX;
		int stepY;
		if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
			steps = 1;
			stepX = dx;
			stepY = dy;
		} else {
			// split the move into sub-steps of about 4 pixels
			steps = ((Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) << 8) / 4 >> 8;
			// Fixed-point split into steps of about 4 pixels: dx 12 and dy -5 give 3 steps of x +4
			// and y -2.
			stepX = (dx << 8) / steps >> 8;
			stepY = (dy << 8) / steps >> 8;
		}

		int n = 0;
		while (n < steps) {
			try {
				// The faster-changing axis is stepped and the other is recomputed from the line
				// through the start using MathUtil.tan; the vertical angles 90 and 270 skip that.
				if (Math.abs(stepX) >= Math.abs(stepY)) {
					x += stepX;
					if (dir != 90 && dir != 270) {
						y = (-(x - startX) * MathUtil.tan(dir) >> 12) + startY;
					}
				} else {
					y += stepY;
					if (dir != 90 && dir != 270) {
						x = ((-(y - startY) << 16) / MathUtil.tan(dir) >> 4) + startX;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (TileMap.getCollision(x, y) == 0) {
				MathUtil.offsetBox(this.collisionBox, sharedBox, x, y);

				for (int i2 = 0; i2 < Game.actors.length; i2++) {
					Actor other;
					if ((other = Game.actors[i2]) != null && other != this
							&& other.collisionBox != null
							&& other.hasFlag(64)
							&& other.testFlag(8)) {
						MathUtil.offsetBox(other.collisionBox, tmpBox, other.attributes[8], other.attributes[9]);
						if (MathUtil.boxesOverlap(sharedBox, tmpBox)) {
							result = -1;
							// The break leaves only this loop; the result check below stops the
							// walk.
							break;
						}
					}
				}
				for (int i2 = 0; i2 < Game.activeCount; i2++) {
					Actor other;
					if ((other = Game.getActor(Game.activeIds[i2])) != null
							&& other != this
							&& other.collisionBox != null
							&& other.hasFlag(64)
							&& other.testFlag(8)) {
						MathUtil.offsetBox(other.collisionBox, tmpBox, other.attributes[8], other.attributes[9]);
						if (MathUtil.boxesOverlap(sharedBox, tmpBox)) {
							result = -1;
							break;
						}
					}
				}

				if (result == 0) {
					lastX = x;
					lastY = y;
					n++;
					continue;
				}
				break;
			}
			result = -1;
			break;
		}

		setPos((short) lastX, (short) lastY);

		return result;
	}

	/**
	 * Repeats while the current frame has no positive duration. Each pass refreshes the collision
	 * box relative to the position and the box height, then advances the animation, so the loop
	 * ends only on a frame with a positive duration.
	 */
	public final void readBoxFrames() {
		if (this.attributes[6] < 0) return;

		FrameData w;
		if ((w = Game.animations[this.attributes[6]]) == null) return;

		while (w.getFrameDuration(this.attributes[7], this.frame[0]) <= 0) {
			if (this.collisionBox == null) this.collisionBox = new short[4];
			short[] box = this.collisionBox;
			if (box != null) {
				short[] worldBox = getBoxInWorld();
				System.arraycopy(worldBox, 0, box, 0, worldBox.length);
			}
			this.collisionBox[0] -= this.attributes[8];
			this.collisionBox[1] -= this.attributes[9];
			this.collisionBox[2] -= this.attributes[8];
			this.collisionBox[3] -= this.attributes[9];

			// A zero-size box means no collision box, and the blocking checks in moveTowards and
			// walkLine skip actors whose box is null.
			if (this.collisionBox[0] == this.collisionBox[2] && this.collisionBox[1] == this.collisionBox[3]) {
				this.collisionBox = null;
			}

			short[] ps = getMoveBox();
			this.boxHeight = (short) (ps[3] - ps[1]);

			applyAnim();
		}
	}

	/**
	 * How far outside rect a point is along the travel direction; moving left at x 8 with rect[0]
	 * 10 gives 2.
	 */
	private static short edgeDistance(short x, short y, short[] rect, int dir) {
		if (MathUtil.pointInRect(x, y, rect[0], rect[1], rect[2], rect[3])) {
			return 0;
		}
		short s;
		switch (dir) {
			case 0:
				s = (short) (rect[0] - x);
				break;
			case 1:
				s = (short) (x - rect[2]);
				break;
			case 2:
				s = (short) (rect[1] - y);
				break;
			case 3:
				s = (short) (y - rect[3]);
				break;
			default:
				s = 0;
		}
		return s;
	}

	/**
	 * Overlap depth plus one along the travel direction, which is the amount to give back. Moving
	 * right with box[2] 110 against box2[0] 105 gives 6.
	 */
	private static short overlapDistance(short[] box, short[] box2, int dir) {
		if (!MathUtil.boxesOverlap(box, box2)) {
			return 0;
		}
		short s;
		switch (dir) {
			case 0:
				s = (short) (box2[2] - box[0] + 1);
				break;
			case 1:
				s = (short) (box[2] - box2[0] + 1);
				break;
			case 2:
				s = (short) (box2[3] - box[1] + 1);
				break;
			case 3:
				s = (short) (box[3] - box2[1] + 1);
				break;
			default:
				s = 0;
		}
		return s;
	}

	/**
	 * 0 for no box or no overlap, 2 when this actor's box strictly contains box, 3 when it lies
	 * strictly inside box, 1 for any other overlap.
	 */
	public final int classifyOverlap(short[] box) {
		if (this.collisionBox != null) {
			MathUtil.offsetBox(this.collisionBox, sharedBox, this.attributes[8], this.attributes[9]);

			if (MathUtil.boxesOverlap(box, sharedBox)) {
				if (sharedBox[0] < box[0] && sharedBox[2] > box[2]
						&& sharedBox[1] < box[1] && sharedBox[3] > box[3])
					return 2;
				if (sharedBox[0] > box[0] && sharedBox[2] < box[2]
						&& sharedBox[1] > box[1] && sharedBox[3] < box[3]) {
					return 3;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The write order here must match load exactly.
	 */
	public void save(DataOutputStream stream) throws IOException {
		MathUtil.writeShorts(this.attributes, stream);
		MathUtil.writeInts(this.stats, stream);

		stream.writeBoolean(this.moving);
		stream.writeInt(this.waitFrames);

		stream.writeInt(this.pendingIndex);
		stream.writeInt(this.resumeOffset);
		stream.writeInt(this.waitingCommand);

		MathUtil.writeBytes2D(this.scripts, stream);

		MathUtil.writeShorts(this.collisionBox, stream);
		stream.writeShort(this.boxHeight);

		Log.write(new StringBuffer()
				.append("actor ")
				.append(this.attributes[1])
				.append(" save.")
				.toString());
	}

	/**
	 * Arrays are replaced by the stored ones, and neither Game.setupActor nor reset() runs here.
	 */
	public void load(DataInputStream stream) throws IOException {
		this.attributes = MathUtil.readShorts(stream);
		this.stats = MathUtil.readInts(stream);

		this.moving = stream.readBoolean();
		this.waitFrames = stream.readInt();

		this.pendingIndex = stream.readInt();
		this.resumeOffset = stream.readInt();
		this.waitingCommand = stream.readInt();

		this.scripts = MathUtil.readBytes2D(stream);

		this.collisionBox = MathUtil.readShorts(stream);
		this.boxHeight = stream.readShort();
	}

	public boolean update() {
		if (this.stunTimer > 0) {
			this.stunTimer--;
		}
		if (this.hitTimer > 0) this.hitTimer--;
		if (this.cooldown > 0) this.cooldown = ((short) (this.cooldown - 1));

		if (this.attributes[6] >= 0) {
			FrameData w;
			if ((w = Game.animations[this.attributes[6]]) == null) {
				System.out.println(new StringBuffer()
						.append("ERROR->>doCommonLogic(),Animation obj is null!")
						.append(this.attributes[1]).toString());
			} else {
				// Frame effect 1 shakes the screen; other codes do nothing here.
				switch (w.getFrameEffect(this.attributes[7], this.frame[0])) {
					case 1:
						Game.shake(10, 500);
						break;
					default:
						break;
				}
			}
		}

		// The script runs before the state dispatch, so a state it sets takes effect this same
		// tick.
		updateScript();

		switch (this.attributes[3]) {
			case 0:
				onIdle();
				return true;
			case 1:
				onWalk();
				return true;
			case 2:
				updateWaiting();
				return true;
			case 4:
				approachTarget();
				return true;
			case 5:
				onFall();
				return true;
			case 6:
				onHit();
				return true;
			case 8:
				onDead();
				return true;
			case 11:
				onFinish();
				return true;
			case 3:
				return true;
			case 7:
				return true;
			case 9:
				// follow the offsets of the current move sequence
				if (this.moveData != null) {
					// Switches to the segment's action only when it differs, since setFrame
					// restarts the frame.
					if (this.attributes[7] != this.moveData[5]) {
						setFrame(this.moveData[5]);
					}
					short[][] offsets = MoveTable.offsets;
					// Each offsets row holds x,y pairs applied one per tick; a 6-entry row with 2
					// repeats moves the actor for 6 ticks before the next segment.
					short count = (short) (offsets[this.moveData[4]].length >> 1);
					short dx = offsets[this.moveData[4]][this.moveData[3] << 1];
					short dy = offsets[this.moveData[4]][(this.moveData[3] << 1) + 1];
					this.attributes[8] += dx;
					this.attributes[9] += dy;
					this.moveData[3]++;
					if (this.moveData[3] >= count) {
						this.moveData[2]--;
						if (this.moveData[2] <= 0) {
							this.moveData[0]++;
							if (this.moveData[0] >= this.moveData[1]) {
								if (this.moveTarget != null) {
									this.moveTarget.moving = false;
									this.moveTarget = null;
								}
								if (this.moveSlot >= 0) {
									Game.variables[this.moveSlot] = (short) this.moveValue;
									this.moveSlot = -1;
								}
								this.stats[17] = -1;
								setState((short) 0);
							} else {
								loadMoveFrame(this.stats[17], this.moveData[0], 0);
								this.moveData[2] = MoveTable.sequences[this.stats[17]][this.moveData[0]][1];
							}
						} else {
							loadMoveFrame(this.stats[17], this.moveData[0], 0);
						}
					}
				}
				return true;
			case 10:
				// A met condition is acted on one tick later: clear the stats[18] variable, set
				// flag 16, then state 11 sends the actor back to idle.
				if (this.waitDone) {
					this.waitDone = false;

					if (this.stats[18] >= 0)
						Game.variables[this.stats[18]] = 0;

					this.setFlag(16);
					setState((short) 11);
				} else if (this.waitCounter > 0) {
					this.waitCounter -= 1;
					if (this.waitCounter <= 0) {
						this.waitDone = true;
					}
				} else {
					Actor other;
					// stats[14] picks the wait rule: 0 at once; 1 when actor stats[16] of class
					// type 98 is in state 1, plus an optional stats[15]-tick delay; 2 when on
					// screen; 3 when actor stats[16] is gone or has flag 256; 4 after stats[15]
					// ticks; 5 when Game.variables[stats[15]] is positive.
					switch (this.stats[14]) {
						case 0:
							this.waitDone = true;
							break;
						case 1:
							if ((other = Game.getActor(this.stats[16])) != null
									&& Game.classTypes[other.attributes[0]] == 98
									&& other.attributes[3] == 1) {
								if (this.stats[15] > 0) {
									this.waitCounter = (short) this.stats[15];
									break;
								}
								this.waitDone = true;
							}
							break;
						case 2:
							if (MathUtil.boxesOverlap(Camera.getViewRect(), this.getBoundsBox()))
								this.waitDone = true;
							break;
						case 3:
							other = Game.getActor(this.stats[16]);
							if (other == null || other.testFlag(256)) {
								this.waitDone = true;
							}
							break;
						case 4:
							this.waitCounter = (short) this.stats[15];
							break;
						case 5:
							if (Game.variables[this.stats[15]] > 0)
								this.waitDone = true;
							break;
						default:
							break;
					}
				}
				return true;
		}
		return false;
	}

	public void onIdle() {}

	public void onWalk() {}

	public void onHit() {}

	public void onFall() {}

	public void onDead() {
		// Once the frame check passes the actor is marked finished (256) and loses flags 8 and 16,
		// so it no longer blocks knockback or walking.
		if (atFrameEnd()) {
			clearFlag(128);
			setFlag(256);
			clearFlag(8);
			clearFlag(16);

			if (this.stats[19] >= 0)
				Game.variables[this.stats[19]] = 1;
		}
	}

	public void onFinish() {
		setState((short) 0);
	}

	/**
	 * Places a track-driven actor for Game.frameTime. It moves pathIndex back or forward to the
	 * entry whose time brackets the current time, applies the entry's flags and action on an exact
	 * time match, and otherwise places the actor by linear interpolation toward the next entry.
	 */
	final void snapToPath() {
		byte[] path = Game.pathData[Game.sceneIndex][this.trackIndex];

		// each entry is 9 bytes: time, action, x, y and flags
		int count = path.length / 9;
		int j;
		while (true) {
			j = this.pathIndex * 9;
			byte flags = path[j + 8];
			if (Game.frameTime == Game.toShort(path[j], path[j + 1])) {
				if (!(this instanceof Tower)) {
					// Flag bits 2 or 4 make the actor non-blocking and bit 4 also clears flag 8;
					// bit 1 faces right, otherwise left. Towers skip this.
					if ((flags & 2) != 2 && (flags & 4) != 4) {
						setFlag(16);
					} else {
						clearFlag(16);
						if ((flags & 4) == 4) {
							clearFlag(8);
						}
					}
					if ((flags & 1) == 1) {
						setFacing((short) 1);
						onStateChanged();
					} else {
						setFacing((short) 0);
						onStateChanged();
					}
				}
				// Flag bit 8 ends the track.
				if ((flags & 8) == 8) {
					this.trackIndex = -1;
					return;
				}
				int action = path[j + 2] & 0xff;
				this.attributes[8] = Game.toShort(path[j + 4], path[j + 4 + 1]);
				this.attributes[9] = Game.toShort(path[j + 6], path[j + 6 + 1]);
				setFrame((short) action);
				break;
			}
			if (Game.frameTime > Game.toShort(path[path.length - 9], path[path.length - 9 + 1])
					|| Game.frameTime > Game.toShort(path[j], path[j + 1])
					&& Game.frameTime < Game.toShort(path[j + 9], path[j + 9 + 1])) {
				break;
			}
			if (Game.frameTime < Game.toShort(path[j], path[j + 1])) {
				this.pathIndex -= 1;
				// A time before the first entry hides the actor from blocking and leaves it where
				// it is.
				if (this.pathIndex < 0) {
					clearFlag(16);
					this.pathIndex = 0;
					return;
				}
				continue;
			}
			if (Game.frameTime >= Game.toShort(path[j + 9], path[j + 9 + 1])) {
				this.pathIndex += 1;
			}
		}
		if (this.pathIndex < count - 1) {
			short k = Game.toShort(path[j + 4], path[j + 4 + 1]);
			short m = Game.toShort(path[j + 6], path[j + 6 + 1]);
			short n = Game.toShort(path[j + 4 + 9], path[j + 4 + 9 + 1]);
			short i1 = Game.toShort(path[j + 6 + 9], path[j + 6 + 9 + 1]);
			// The factors of 3 cancel. Times 100 and 120 with x from 40 to 80 at time 110 give 40
			// + 40 × 30 / 60 = 60.
			int i2 = (Game.toShort(path[j + 9], path[j + 9 + 1])
					- Game.toShort(path[j], path[j + 1])) * 3;
			int i3 = (Game.frameTime - Game.toShort(path[j], path[j + 1])) * 3;
			this.attributes[8] = (short) (k + (n - k) * i3 / i2);
			this.attributes[9] = (short) (m + (i1 - m) * i3 / i2);
		}
	}

	public void paint(Graphics graphics, int x, int y) {
		try {
			short s1;
			if ((s1 = this.attributes[6]) < 0) {
				return;
			}
			FrameData animation;
			if ((animation = Game.animations[s1]) == null) {
				System.out.println(
						new StringBuffer()
								.append(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=")
								.append(this.attributes[1])
								.append("\n\tclassID=")
								.append(this.attributes[0])
								.append("\n\tanimationID=")
								.append(s1).toString());
				return;
			}

			// Class flag 32 selects palette drawing; both paths mirror for right-facing codes and
			// draw at y minus the height slot.
			if (!hasFlag(32)) {
				try {
					animation.drawParts(graphics,
							this.attributes[7], this.frame[0],
							x, y - this.attributes[4],
							(this.attributes[15] == 1) || (this.attributes[15] == 5) || (this.attributes[15] == 7));
				} catch (Exception e) {
					graphics.setColor(16711680);
					graphics.drawString(e.toString(), 0, 20, 0);
					e.printStackTrace();
				}
			} else
				animation.drawWithPalette(graphics,
						this.attributes[7], this.frame[0],
						x, y - this.attributes[4],
						(this.attributes[15] == 1) || (this.attributes[15] == 5) || (this.attributes[15] == 7), null);

			// Speech, the turret hurt icon and the health bar are hidden once the actor has flag
			// 256.
			if (!testFlag(256)) {
				drawSpeech(graphics, x, y);

				if (showHurtIcon
						&& (this instanceof GunTurret)
						&& !testFlag(256)) {
					GunTurret.drawHurtIcon(graphics, this, -20);
				}

				// The health bar appears only on the actor the player is aiming at.
				if (this == Game.player.aimTarget) {
					GunTurret.drawHealthBar(graphics, this, this.boxHeight);
				}
			}
		} catch (Exception e) {
			graphics.setColor(16711680);
			graphics.drawString(e.toString(), 0, 20, 0);
			e.printStackTrace();
		}
	}
}
