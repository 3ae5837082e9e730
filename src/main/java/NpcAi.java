/*
 * Controls an NPC through its state value in attributes[3]. onIdle and onWalk look for a target
 * and start state 5, and onFall turns toward the target and fires missiles on event frames.
 * walkToLever walks to a Lever, presses it, waits out countdowns taken from the lever's stats and
 * can chain on to the next lever. Targets are searched in a view cone until a sighting or hit sets
 * alerted; after that the nearest candidate within distance 200 is used. After death the NPC may
 * revive inside another actor's bounds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NpcAi extends Actor
{
    /**
     * Set only by assignLever and null until then; update checks it before calling walkToLever. It
     * is not saved, and load re-binds it from stats[22].
     */
    private Lever lever;
    private static short[][] actionFrameTable;
    /**
     * Set when alignToTarget is blocked on its axis; onFall then faces by dir8 and shoots through
     * fireDiagonal.
     */
    private boolean diagonalMode = false;
    /**
     * Set by a sighting in findTargetInView or by takeHit, and cleared when findNearestTarget
     * finds nothing. While it is set, searches use nearest distance instead of the view cone.
     */
    private boolean alerted = false;
    private short[] reviveBox;
    private short reviveTimer;
    private boolean leverPressed = false;
    private boolean leverAnimating = false;
    private boolean leverWaiting = false;
    private int shotOffsetX;
    private int shotOffsetY;
    private int shotHeight;

    /**
     * attributes[20] feeds both stats[22] and stats[17], and onIdle tests stats[22] first. A value
     * of 3 enters state 15 with actor 3 as the lever, 0 plays animation 0 in state 9, and -1 takes
     * neither branch. stats[21] = 3 is the cooldown handed out after an attack.
     */
    public final void reset() {
        this.setState((short)10);
        this.stats = new int[27];
        this.setFacing(this.attributes[15]);
        this.stats[22] = this.attributes[20];
        this.stats[26] = -1;
        this.stats[1] = this.attributes[16];
        this.stats[14] = this.attributes[17];
        this.stats[17] = this.attributes[20];
        this.stats[15] = this.attributes[18];
        this.stats[16] = this.attributes[19];
        this.stats[18] = this.attributes[21];
        this.stats[19] = this.attributes[22];
        this.stats[21] = 3;
        this.stats[8] = this.attributes[29];
        this.stats[9] = this.attributes[30];
        this.stats[5] = this.attributes[24];
        this.stats[4] = this.stats[5];
        this.stats[20] = this.attributes[39];
    }

    @Override
    public void onStateChanged() {
        // b picks a block of four columns, so the column is facing + 4 * b: state 6 with hurtMode
        // 2 and facing 1 reads column 9, which is frame 24.
        byte b;
        switch(this.attributes[3]) {
            case 5:
            {
                b = this.attackMode;
                break;
            }
            case 6:
            {
                b = this.hurtMode;
                break;
            }
            case 8:
            {
                b = this.mode;
                break;
            }
            default:
            {
                b = 0;
                break;
            }
        }
        if(this.attributes[3] == 10 && this.attributes[32] >= 0) {
            this.rank = -1;
            this.setFrame(NpcAi.actionFrameTable[0][this.attributes[15]]);
            return;
        }
        if(NpcAi.actionFrameTable[this.attributes[3]].length > 0) {
            super.setFrame(NpcAi.actionFrameTable[this.attributes[3]][this.attributes[15] + (b << 2)]);
        }
    }

    public boolean update() {
        // States 12 and 13 return true without calling Actor.update; the other cases fall through
        // to it.
        switch(this.attributes[3]) {
            case 12:
            {
                this.alignToTarget();
                return true;
            }
            case 13:
            {
                // reviveTimer starts at attributes[34] * 14, and the revive happens once it drops
                // below zero: with attributes[34] = 2 it starts at 28 and revives on the 29th
                // call.
                --this.reviveTimer;
                if(this.reviveTimer < 0) {
                    this.setFlag(16);
                    this.clearFlag(128);
                    this.stats[4] = this.stats[5];
                    this.attributes[4] = 1;
                    this.setPos((short)MathUtil.randomBetween(this.reviveBox[0], this.reviveBox[2]), (short)MathUtil.randomBetween(this.reviveBox[1], this.reviveBox[3]));
                    this.setState((short)0);
                    return true;
                }
                return true;
            }
            case 15:
            {
                if(this.lever != null) {
                    this.walkToLever();
                }
                break;
            }
            case 16:
            {
                if(this.lever != null) {
                    this.walkToLever();
                }
                break;
            }
            case 17:
            {
                // Starting from 2, stats[24] reaches 0 on the second call and the NPC returns to
                // state 15.
                --this.stats[24];
                if(this.stats[24] > 0) {
                    break;
                }
                this.setState((short)15);
                break;
            }
        }
        return super.update();
    }

    @Override
    public final void onIdle() {
        // Lever duty comes first, then a preset animation, then the pause counter; targeting is
        // reached only after all three.
        if(this.stats[22] > 0) {
            this.setState((short)15);
            this.assignLever(this.stats[22]);
            return;
        }
        if(this.stats[17] >= 0) {
            this.setAnim(this.stats[17]);
            this.setState((short)9);
            return;
        }
        if(this.pauseTime > 0) {
            --this.pauseTime;
            return;
        }
        // A held target is dropped when it is out of sight or passes the testFlag(128) or
        // hasFlag(256) check, so that it is searched for again.
        if(this.target != null && (!this.canSee(this.target) || this.target.testFlag(128) || this.target.hasFlag(256))) {
            this.target = null;
        }
        if(this.target == null) {
            this.target = (this.alerted ? this.findNearestTarget() : this.findTargetInView());
        }
        if(this.target != null && this.cooldown == 0) {
            this.setState((short)5);
            return;
        }
        this.setState((short)0);
    }

    @Override
    public final void onWalk() {
        this.target = (this.alerted ? this.findNearestTarget() : this.findTargetInView());
        if(this.target != null) {
            this.setState((short)5);
            return;
        }
        short i = (short)this.getStepLength();
        // A non-positive move with a positive step means the NPC is blocked, so it turns back; a
        // zero step never counts as blocked.
        if(this.moveTowards(this.attributes[15], i) <= 0 && i > 0) {
            this.setFacing(this.backDir());
        }
        if(this.atFrameEnd()) {
            this.setFacing((short)MathUtil.randomUpTo(4));
        }
    }

    @Override
    public final void updateWaiting() {
        if(this.isActionFrame()) {
            int step;
            if((step = this.getStepLength()) > 0) {
                this.moveTowards(this.attributes[15], (short)step);
            }
            this.fire();
        }
        // waitTime counts finished animation loops. At zero the parent's moving flag is cleared
        // and, if loop is set, the NPC returns to state 0. Only the view cone is searched below,
        // even when the NPC is alerted.
        if(Game.animations[this.attributes[6]].isLastFrame((int)this.attributes[7], this.frame) && this.waitTime > 0) {
            --this.waitTime;
            if(this.waitTime <= 0) {
                this.parent.moving = false;
                if(this.loop) {
                    this.setState((short)0);
                }
            }
        }
        if(this.target == null) {
            this.target = this.findTargetInView();
        }
        if(this.target != null) {
            this.setState((short)5);
        }
    }

    /**
     * Runs as state 12 after onFall finds no four-way direction. With the y difference negated for
     * angleOf, angles 0–90 and 270–359 use facing 1 and angles 91–269 use facing 0. While dir4
     * still returns -1 the NPC walks along that facing; once dir4 gives a direction, it faces dir8
     * and returns to state 5.
     */
    public void alignToTarget() {
        ++this.stepCount;
        this.target = this.findNearestTarget();
        if(this.target == null) {
            this.setState((short)0);
            return;
        }
        int angle;
        if(((angle = MathUtil.angleOf(this.target.attributes[8] - this.attributes[8], -(this.target.attributes[9] - this.attributes[9]))) <= 90 && angle >= 0) || (angle >= 270 && angle < 360)) {
            if(Actor.dir4(this.target.attributes[8] - this.attributes[8], this.target.attributes[9] - this.attributes[9]) == -1) {
                if(this.attributes[15] != 1) {
                    this.setFacing((short)1);
                }
                short i = (short)this.getStepLength();
                // When blocked on the axis, the NPC switches to diagonal aiming and attacks from
                // here. Reaching the end of the walk cycle gives up to state 0.
                if(this.moveTowards((short)1, i) <= 0 && i > 0) {
                    this.diagonalMode = true;
                    this.setState((short)5);
                }
                if(this.atFrameEnd()) {
                    this.setFacing((short)1);
                    this.setState((short)0);
                }
                return;
            }
            final short dir;
            if(this.attributes[15] != (dir = Actor.dir8(this.target.attributes[8] - this.attributes[8], this.target.attributes[9] - this.attributes[9]))) {
                this.setFacing(dir);
            }
            this.setState((short)5);
            return;
        }
        if(angle <= 180 && angle > 90 || angle < 270 && angle > 180) {
            if(Actor.dir4(this.target.attributes[8] - this.attributes[8], this.target.attributes[9] - this.attributes[9]) == -1) {
                if(this.attributes[15] != 0) {
                    this.setFacing((short)0);
                }
                short i = (short)this.getStepLength();
                if(this.moveTowards((short)0, i) <= 0 && i > 0) {
                    this.diagonalMode = true;
                    this.setState((short)5);
                }
                if(this.atFrameEnd()) {
                    this.setFacing((short)0);
                    this.setState((short)0);
                }
                return;
            }
            final short dir;
            if(this.attributes[15] != (dir = Actor.dir8(this.target.attributes[8] - this.attributes[8], this.target.attributes[9] - this.attributes[9]))) {
                this.setFacing(dir);
            }
            this.setState((short)5);
        }
    }

    @Override
    public final void onHit() {
        ++this.stepCount;
        this.stepKnockBack();
        // Requiring stepCount above 1 keeps this state for at least two calls, even if atFrameEnd
        // is already true on the first. hurtMode is reset so that the next hurt uses block 0.
        if(this.stepCount > 1 && this.atFrameEnd()) {
            this.setState((short)0);
            this.hurtMode = 0;
        }
    }

    @Override
    public final void onFall() {
        // Clearing these stops onIdle from taking the lever or preset-animation branches once the
        // NPC has attacked.
        this.stats[22] = 0;
        this.stats[17] = -1;
        if(this.alerted) {
            this.target = Game.player;
        } else {
            this.target = this.findNearestTarget();
        }
        if(this.target == null) {
            this.setState((short)1);
            return;
        }
        if(this.target != null) {
            if(this.diagonalMode) {
                final short dir = Actor.dir8(this.target.attributes[8] - this.attributes[8], this.target.attributes[9] - this.attributes[9]);
                if(dir != this.attributes[15]) {
                    this.setFacing(dir);
                }
            }
            else {
                final short dir2 = Actor.dir4(this.target.attributes[8] - this.attributes[8], this.target.attributes[9] - this.attributes[9]);
                // There is no straight four-way line to the target, so state 12 lets alignToTarget
                // move into line.
                if(dir2 == -1) {
                    this.setState((short)12);
                    return;
                }
                if(dir2 != this.attributes[15]) {
                    this.setFacing(dir2);
                }
            }
        }
        if(this.isActionFrame()) {
            this.stepForward();
            switch(this.getEventFrame()) {
                // strike returns false on every call, so struck is false after event frame 1;
                // event frame 2 only shoots.
                case 1:
                {
                    this.struck = this.strike();
                    if(this.diagonalMode) {
                        this.fireDiagonal();
                        break;
                    }
                    this.fire();
                    break;
                }
                case 2:
                {
                    if(this.diagonalMode) {
                        this.fireDiagonal();
                        break;
                    }
                    this.fire();
                    break;
                }
            }
        }
        if(this.atFrameEnd()) {
            // target cannot be null here, because a null target returned above. With stats[21] at
            // its reset value of 3 this branch runs, and a zero cooldown becomes 3.
            if(this.stats[21] > 0 || (this.target.testFlag(256) && !this.canSee(this.target))) {
                if(this.cooldown == 0) {
                    this.cooldown = (short)this.stats[21];
                }
                this.setState((short)0);
            }
        }
    }

    @Override
    public final void onFinish() {
        if(this.atFrameEnd()) {
            this.setState((short)0);
        }
    }

    @Override
    public final void onDead() {
        this.stepKnockBack();
        if(this.atFrameEnd()) {
            this.mode = 0;
            final Actor actor;
            // Revival needs the actor in attributes[33] to exist with flag 8. Its bounds become
            // the spawn area, flag 16 is cleared and state 13 counts down in update; otherwise
            // Actor.onDead runs.
            if((actor = Game.getActor((int)this.attributes[33])) != null && actor.testFlag(8)) {
                this.reviveBox = actor.getBoundsBox();
                this.reviveTimer = (short)(this.attributes[34] * 14);
                this.clearFlag(16);
                this.setState((short)13);
            }
            else {
                super.onDead();
            }
            // When attributes[36] is 1, this also calls Target.acquire at the NPC's position with
            // a MathUtil.randomUpTo(5) value.
            if(this.attributes[36] == 1) {
                Target.acquire(Game.scene, (short)MathUtil.randomUpTo(5), this.attributes[8], this.attributes[9], (short)0, -1);
            }
        }
    }

    /**
     * Binds the Lever in Game.actors[id] and replaces stats[22] with the lever's attributes[1],
     * the value that load later passes back here. When the slot holds no Lever, it prints a
     * message and returns false.
     */
    private boolean assignLever(final int id) {
        if(Game.actors[id] instanceof Lever) {
            final Lever lever = (Lever)Game.actors[id];
            if(lever == null) {
                System.out.println("Không phải là đối tượng vô giá trị được thiết lập để NPC");
                return false;
            }
            this.stats[22] = lever.attributes[1];
            this.lever = lever;
            return true;
        }
        else {
            System.out.println("Khi một lỗi để thiết lập các điểm đường dẫn, một đối tượng đường dẫn điểm được thiết lập để NPC");
            return false;
        }
    }

    /**
     * A target in view aborts the walk to state 5. Otherwise one phase runs per call: the press
     * countdown, the lever animation, the wait countdown, or, with none of these active,
     * approaching or operating the lever.
     */
    private void walkToLever() {
        this.target = this.findTargetInView();
        if(this.target != null) {
            this.setState((short)5);
            return;
        }
        if(this.leverPressed) {
            // This is a post-decrement, so stats[24] = 2 fires on the third call and leaves -1. A
            // lever stats[24] of 0 or more is played as a frame before the wait; otherwise the
            // wait starts at once.
            if(this.stats[24]-- <= 0) {
                if(this.lever.stats[24] >= 0) {
                    this.leverAnimating = true;
                    this.setFrame((short)this.lever.stats[24]);
                }
                else {
                    this.startLeverWait();
                }
                this.leverPressed = false;
            }
            return;
        }
        if(this.leverAnimating) {
            if(this.atFrameEnd()) {
                this.leverAnimating = false;
                this.startLeverWait();
            }
            return;
        }
        if(this.leverWaiting) {
            // A value of -1 after the decrement means it was exactly 0. Starting from 1, the
            // second call sets Game.variables at the lever's stats[26] when that index is
            // positive, and restores the current state's frame.
            if(this.stats[23]-- <= 0) {
                if(this.stats[23] == -1) {
                    final int n;
                    if((n = this.lever.stats[26]) > 0) {
                        Game.variables[n] = 1;
                    }
                    this.onStateChanged();
                }
                this.leverWaiting = false;
            }
            return;
        }
        final short[] array;
        (array = new short[4])[0] = (short)(this.lever.getX() - 8);
        array[1] = (short)(this.lever.getY() - 8);
        array[2] = 16;
        array[3] = 16;
        // When close to the lever, the NPC presses it if it is in state 0. Once the lever sits in
        // state 1 with both countdowns done, the NPC releases it and chains to the lever id in its
        // stats[21].
        if(MathUtil.pointInRect(this.getX(), this.getY(), array)) {
            if(this.lever.attributes[3] == 0) {
                (this.lever).setState((short)1);
                this.leverPressed = true;
                // This is integer division: 140 gives 2, and anything under 70 gives 0.
                this.stats[24] = this.lever.stats[22] / 70;
                // show the idle frame without leaving the current state
                final short state = this.attributes[3];
                this.attributes[3] = 0;
                this.onStateChanged();
                this.attributes[3] = state;
                return;
            }
            if(this.lever.attributes[3] == 1 && this.stats[23] <= 0 && this.stats[24] <= 0) {
                this.lever.setState((short)0);
                final int n3;
                // assignLever runs before setState, so stats[22] already names the next lever when
                // state 15 begins. An id of 0 or less, or a failed bind, ends the walk in state 0.
                if((n3 = this.lever.stats[21]) <= 0 || !this.assignLever(n3)) {
                    this.setState((short)0);
                }
                else {
                    this.setState((short)15);
                }
            }
            return;
        }
        else {
            // x is corrected first: below lever x - 8 gives 1 and above lever x + 8 gives 0. Only
            // within that band does y decide: 3 below lever y - 8 and 2 above lever y + 8. Inside
            // both bands the value stays 1. The move uses twice the step length.
            int n4 = 1;
            if(this.attributes[8] < this.lever.getX() - 8) {
                n4 = 1;
            }
            else if(this.attributes[8] > this.lever.getX() + 8) {
                n4 = 0;
            }
            else if(this.attributes[9] < this.lever.getY() - 8) {
                n4 = 3;
            }
            else if(this.attributes[9] > this.lever.getY() + 8) {
                n4 = 2;
            }
            if(n4 != this.attributes[15]) {
                this.setFacing((short)n4);
            }
            final short moved = this.moveTowards((short)n4, (short)(this.getStepLength() << 1));
            if(this.atFrameEnd()) {
                this.setFacing((short)n4);
                this.pauseTime = 10;
                this.setState((short)0);
            }
            // Being blocked, or having the player inside the move box, abandons the walk to state
            // 0 with stats[24] at 100. Game variable stats[26] is set when that index is 0 or
            // more.
            if(moved <= 0 || MathUtil.pointInBox(Game.player.getX(), Game.player.getY(), this.getMoveBox())) {
                this.setState((short)0);
                this.stats[24] = 100;
                if(this.stats[26] >= 0) {
                    Game.variables[this.stats[26]] = 1;
                }
            }
            return;
        }
    }

    /**
     * Swaps in the idle frame the same way as the press step, then loads the wait from
     * lever.stats[23] / 70.
     */
    private void startLeverWait() {
        this.leverWaiting = true;
        final short state = this.attributes[3];
        this.attributes[3] = 0;
        this.onStateChanged();
        this.attributes[3] = state;
        this.stats[23] = this.lever.stats[23] / 70;
    }

    @Override
    public final boolean strike() {
        Actor actor = null;
        for(int i = 0; i < Game.actors.length; ++i) {
            if((actor = Game.getActor(i)) != null && actor.testFlag(8)) {
                if(actor.testFlag(16)) {
                    if(!actor.hasFlag(16)) {
                        if(actor.stats[1] == 6 || actor.stats[1] == 7) {
                            this.getMoveBox();
                            actor.getBoxInWorld();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Offsets are relative to the NPC's position. A move box of {10, 20, 30, 60} at (18, 50) gives
     * shotOffsetX = 2, shotOffsetY = -5 and shotHeight = 40, so fire passes 20 and fireDiagonal
     * passes 15 to Missile.spawn.
     */
    private void computeOffsets() {
        final short[] moveBox;
        this.shotOffsetX = (moveBox = this.getMoveBox())[0] + (moveBox[2] - moveBox[0]) / 2 - this.attributes[8];
        this.shotOffsetY = moveBox[3] - this.attributes[9] - 15;
        this.shotHeight = moveBox[3] - moveBox[1];
    }

    /**
     * Aims the same way as fire, but passes shotHeight - 25 instead of shotHeight - 20.
     */
    private boolean fireDiagonal() {
        if(this.target != null) {
            this.computeOffsets();
            short n;
            short n2;
            short n3;
            if(Game.classTypes[this.target.attributes[0]] == 92) {
                final short[] boundsBox;
                n = (short)MathUtil.randomBetween((boundsBox = this.target.getBoundsBox())[0], boundsBox[2]);
                n2 = (short)MathUtil.randomBetween(boundsBox[1], boundsBox[3]);
                n3 = (short)(this.shotHeight - 25);
            }
            else {
                n = this.target.attributes[8];
                n2 = this.target.attributes[9];
                n3 = (short)(this.shotHeight - 25);
            }
            final short n4 = (short)MathUtil.angleOf(n - this.attributes[8], -(n2 - this.attributes[9]));
            final int n5 = Game.animations[this.attributes[6]].getHitType(this.attributes[7], this.frame[0]);
            Missile.spawn(this, this.getX() + this.shotOffsetX, this.getY() + this.shotOffsetY, n3, n4, 25 + MathUtil.randomBetween(0, 16), this.stats[8], n5);
            return true;
        }
        return true;
    }

    /**
     * For a target whose Game.classTypes entry is 92, it aims at a random point in the target's
     * bounds box; otherwise it aims at the target's position. The angle is taken from the NPC's
     * position rather than the muzzle, with the y difference negated. Returns true with or without
     * a target.
     */
    @Override
    public final boolean fire() {
        if(this.target != null) {
            this.computeOffsets();
            short n;
            short n2;
            short n3;
            if(Game.classTypes[this.target.attributes[0]] == 92) {
                final short[] boundsBox;
                n = (short)MathUtil.randomBetween((boundsBox = this.target.getBoundsBox())[0], boundsBox[2]);
                n2 = (short)MathUtil.randomBetween(boundsBox[1], boundsBox[3]);
                n3 = (short)this.shotHeight;
            }
            else {
                n = this.target.attributes[8];
                n2 = this.target.attributes[9];
                n3 = (short)this.shotHeight;
            }
            final short n4 = (short)MathUtil.angleOf(n - this.attributes[8], -(n2 - this.attributes[9]));
            final int n5 = Game.animations[this.attributes[6]].getHitType(this.attributes[7], this.frame[0]);
            Missile.spawn(this, this.getX() + this.shotOffsetX, this.getY() + this.shotOffsetY, n3 - 20, n4, 25 + MathUtil.randomBetween(0, 16), this.stats[8], n5);
            return true;
        }
        return true;
    }

    @Override
    public final boolean canSee(final Actor actor) {
        return MathUtil.inViewCone(Actor.dirAngle(this.attributes[15]), this.attributes[8], this.attributes[9], (int)this.attributes[28], (int)this.attributes[27], actor.attributes[8], actor.attributes[9]);
    }

    public int takeHit(final Missile missile) {
        // Any hit outside state 5 alerts the NPC and switches it to state 5 before the hit is
        // handled.
        if(this.attributes[3] != 5) {
            this.alerted = true;
            this.setState((short)5);
        }
        switch(this.attributes[3]) {
            case 10:
            {
                return 0;
            }
            default:
            {
                short attr;
                // A negative missile attribute -5 is negated unless attributes[37] is 1, so -3
                // becomes 3. With attributes[37] = 1 it stays negative, and mode 1 selects the
                // second block of the state-8 frame row.
                if((attr = missile.getAttr(-5)) < 0 && !(this.attributes[37] == 1)) {
                    missile.setAttr(-5, -attr);
                }
                else if(attr < 0) {
                    this.mode = 1;
                }
                return super.takeHit(missile);
            }
        }
    }

    @Override
    protected void onKilled(final Actor actor, final Missile missile) {
        super.onKilled(actor, missile);
    }

    // the view cone check works in screen coordinates
    private Actor findTargetInView() {
        // Candidates pass the same filter as in findNearestTarget. The last match in index order
        // is kept rather than the nearest, and any match sets alerted.
        Actor found = null;
        for(int i = 0; i < Game.actors.length; ++i) {
            final Actor actor;
            if((actor = Game.getActor(i)) != null && actor.testFlag(16)) {
                if(actor.testFlag(8)) {
                    if(!actor.hasFlag(16)) {
                        if(actor.stats[1] == 6 || actor.stats[1] == 7) {
                            final int n = actor.attributes[8] - Camera.getCameraX();
                            final int n2 = actor.attributes[9] - Camera.getCameraY();
                            if(MathUtil.inViewCone(Actor.dirAngle(this.attributes[15]), this.attributes[8] - Camera.getCameraX(), this.attributes[9] - Camera.getCameraY(), this.attributes[28], this.attributes[27], n, n2)) {
                                found = actor;
                                if(actor != null) {
                                    this.alerted = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Keeps the candidate with the smallest approxDistance below 200: a distance of exactly 200 is
     * excluded, and ties keep the lower index. Finding none clears alerted, which sends the NPC
     * back to view-cone searches.
     */
    private Actor findNearestTarget() {
        Actor nearest = null;
        int n = 200;
        for(int i = 0; i < Game.actors.length; ++i) {
            final Actor actor;
            if((actor = Game.getActor(i)) != null && actor.testFlag(16)) {
                if(actor.testFlag(8)) {
                    if(!actor.hasFlag(16)) {
                        if(actor.stats[1] == 6 || actor.stats[1] == 7) {
                            final int b;
                            if((b = MathUtil.approxDistance(actor.attributes[8] - this.attributes[8], actor.attributes[9] - this.attributes[9])) < n) {
                                nearest = actor;
                                n = b;
                            }
                        }
                    }
                }
            }
        }
        if(nearest == null) {
            this.alerted = false;
        }
        return nearest;
    }

    public final void setTarget(final Actor target) {
        this.target = target;
    }

    /**
     * The three lever flags follow the parent's data, and load must read them in the same order.
     */
    public void save(final DataOutputStream out) throws IOException {
        super.save(out);
        out.writeBoolean(this.leverPressed);
        out.writeBoolean(this.leverAnimating);
        out.writeBoolean(this.leverWaiting);
    }

    public void load(final DataInputStream in) throws IOException {
        super.load(in);
        this.leverPressed = in.readBoolean();
        this.leverAnimating = in.readBoolean();
        this.leverWaiting = in.readBoolean();
        if(super.stats.length >= 22 && super.stats[22] > 0) {
            this.assignLever(super.stats[22]);
        }
    }

    static {
        // There is one row per state value 0–17. The column is facing + 4 times the variant chosen
        // in onStateChanged, and an empty row leaves the frame unchanged.
        actionFrameTable = new short[][]{
                new short[]{0, 0, 1, 2},
                new short[]{3, 3, 4, 5},
                new short[0],
                new short[]{0, 0, 1, 2},
                new short[]{3, 3, 4, 5},
                new short[]{6, 6, 7, 8},
                new short[]{18, 18, 19, 20, 18, 18, 19, 20, 24, 24, 25, 26},
                new short[0],
                new short[]{27, 27, 28, 29, 30, 30, 31, 32},
                new short[0],
                new short[0],
                new short[0],
                new short[]{3, 3, 4, 5},
                new short[]{0, 0, 1, 2},
                new short[]{47, 47, 48, 49},
                new short[]{3, 3, 4, 5},
                new short[]{3, 3, 4, 5},
                new short[0]
        };
    }
}
