/*
 * Runs a player-driven actor whose current state number sits in attributes[3]. Each update turns
 * key states into a pending action and facing slot, lets the base Actor update run, then runs the
 * handler for that state: moving, aiming and firing, pushing or climbing boxes, reloading, or
 * being held by another actor. Static fields hold the inventory, coins, clip and ammo, and a
 * weapon table shared by every instance; save and load write and read them. Target locking fills
 * score-sorted candidate arrays that setState, the aim handlers and the attack handler read
 * through targetIndex. onStateChanged maps each state and its sub-mode to an animation row and
 * picks the frame by facing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GunTurret extends Actor {

    /**
     * Animation rows, indexed by the rank that onStateChanged takes from stateFrameCounts. The
     * column is the facing in attributes[15]. Ranks 0 to 18 cover all 19 rows.
     */
    private static short[][] frameTable = {
        new short[]{0, 0, 1, 2, 3, 3, 4, 4},
        new short[]{5, 5, 6, 7},
        new short[]{13, 13, 14, 15, 16, 16, 17, 17},
        new short[]{35, 35, 36, 37},
        new short[]{23, 23, 24, 25},
        new short[]{26, 26, 27, 28},
        new short[]{26, 26, 27, 28},
        new short[]{38, 38, 39, 40},
        new short[]{41, 41, 42, 43},
        new short[]{8, 8, 9, 10, 11, 11, 12, 12},
        new short[]{44, 44, 45, 46},
        new short[]{47, 47, 48, 49},
        new short[]{50, 50, 51, 52},
        new short[]{53, 53, 54, 55},
        new short[]{53, 53, 54, 55},
        new short[]{32, 32, 33, 34},
        new short[]{56, 56, 57, 58},
        new short[]{18, 18, 19, 20, 21, 21, 17, 17},
        new short[]{8, 8, 9, 10, 11, 11, 12, 12},
    };
    /**
     * Counts updates while neither flag 128 nor 256 is set. Every 14th count triggers a
     * regeneration step.
     */
    private int frameTick;

    // Row per state: animation index chosen by the state's sub-mode.
    private static short[][] stateFrameCounts = new short[][]{
        new short[]{0},
        new short[]{1},
        new short[]{0},
        new short[]{0},
        new short[]{1},
        new short[]{2, 3},
        new short[]{4, 5, 6},
        new short[]{0},
        new short[]{7, 8},
        new short[]{1},
        new short[0],
        new short[0],
        new short[]{16},
        new short[]{9},
        new short[]{10, 11, 12},
        new short[]{13, 14},
        new short[]{17},
        new short[]{15},
        new short[]{0},
        new short[]{18},
    };


    /**
     * Action code from this tick's input, or -1 for none. onIdle, onWalk and the state 13 handler
     * consume it.
     */
    public short action;
    /**
     * Facing requested by input: 0 to 3 from the direction bits, 4 to 7 from other keys in the
     * idle state, -1 for none.
     */
    private short targetSlot;
    /**
     * Static. Set after five seconds in state 0, cleared on leaving it. While set, each
     * regeneration step heals 10 instead of 2.
     */
    private static boolean longPressed = false;
    private Pusher grabbedBox;
    /**
     * Facing recorded at grab time. Moving toward this side sets grabMove 1; the opposite
     * direction sets grabMove 2.
     */
    private byte grabSide;
    private Pusher climbedBox;
    /**
     * 0 means climbing up onto climbedBox, 1 means climbing down from it.
     */
    private byte climbMode;
    /**
     * Static scratch box. boxToward writes it, and the climb-up handler writes it and then points
     * boxTop at it. onIdle calls boxToward only while boxTop is null, so the aliased contents are
     * not overwritten while standing on a box.
     */
    private static short[] tempBuffer = new short[4];
    /**
     * Non-null while standing on a box. It holds that box's collision box in world coordinates.
     */
    public static short[] boxTop;
    /**
     * Time the idle state began. 0 means the timer is not running.
     */
    private long pressStartTime = 0;
    /**
     * 0 while holding still, 1 while moving toward grabSide, 2 while moving the other way. It also
     * selects the animation in state 14.
     */
    private byte grabMove;
    /**
     * Presses of the key mask 16512 counted in state 18. Five presses end the hold.
     */
    private byte breakFreePresses;
    /**
     * Set by the key bit 16 in state 13. The next state 13 handler consumes it to move the lock to
     * another target.
     */
    private boolean reselectPending;
    /**
     * reset fills every entry with -1.
     */
    private short[] unitIds = new short[15];
    /**
     * Actor ids and scores of lock candidates, in parallel arrays. Their length of 10 caps the
     * candidate count.
     */
    private short[] sortedIds = new short[10];
    private short[] sortScores = new short[10];
    private byte candidateCount;
    public Actor aimTarget;
    /**
     * Position of the lock in sortedIds. advanceTarget wraps it, and collectCandidates clamps it.
     */
    private byte targetIndex;

    /**
     * Rebuilds the 21-entry stats array from the attribute table. stats[4] and stats[5] are
     * current and full health, as drawHealthBar reads them. stats[1] is set to 7, so strike and
     * collectCandidates, which look for 4 or 5, never match this actor.
     */
    public final void reset() {
        stats = new int[21];
        stats[2] = attributes[16];
        stats[1] = 7;
        stats[8] = attributes[19];
        stats[2] = attributes[16];
        stats[9] = attributes[20];
        stats[4] = stats[5] = 100;
        for (int i = 0; i < unitIds.length; i++) {
            unitIds[i] = -1;
        }
        unlockedFlags[2] = true;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    public final int takeHit(Missile missile) {
        return super.takeHit(missile);
    }

    /**
     * States 6, 15, 16 and 17 ignore blows and report 0. State 14 drops the grabbed box before the
     * base class handles the blow. strike counts any result above 0 as a hit.
     */
    public final int takeBlow(Actor attacker) {
        switch (attributes[3]) {
            case 6:
            case 15:
            case 16:
            case 17:
                return 0;
            case 14:
                releaseBox();
                break;
        }
        return super.takeBlow(attacker);
    }

    protected final void onHurt(Actor attacker, Missile missile) {
        super.onHurt(attacker, missile);
        // Sets the static showHurtIcon flag. drawHurtIcon keeps drawing the icon until
        // iconFrame[0] passes 1.
        Game.playEffect((byte) 0, (short) 1);
        showHurtIcon = true;
    }

    protected final void onKilled(Actor attacker, Missile missile) {
        super.onKilled(attacker, missile);
    }

    /**
     * Works only from state 0. Records the current facing as grabSide and enters state 14 standing
     * still.
     */
    public final boolean grabBox(Pusher box) {
        if (attributes[3] == 0) {
            grabbedBox = box;
            grabSide = (byte) attributes[15];
            grabMove = 0;
            setState((short) 14);
            return true;
        }
        return false;
    }

    /**
     * Works only from state 0. Enters state 15 with climbMode 0; state 15 raises depth and sets
     * boxTop when the animation ends.
     */
    public final boolean climbUp(Pusher box) {
        if (attributes[3] == 0) {
            climbedBox = box;
            climbMode = 0;
            setState((short) 15);
            return true;
        }
        return false;
    }

    /**
     * Works only from state 0. Same as climbUp, but climbMode 1 lowers depth and releases the box
     * at the end.
     */
    public final boolean climbDown(Pusher box) {
        if (attributes[3] == 0) {
            climbedBox = box;
            climbMode = 1;
            setState((short) 15);
            return true;
        }
        return false;
    }

    public final void setState(short s) {
        // This test reads the old state before super.setState replaces it. Leaving aim state 13
        // for any state but 13, 5 or 19 drops the lock, so firing keeps it.
        if (attributes[3] == 13 &&
                s != 13 &&
                s != 5 &&
                s != 19) {
            aimTarget = null;
        }
        // Entering state 13 refreshes the candidates. Without a lock it takes the current
        // candidate and restarts fireCooldown at the fire-delay column, so the first shots use the
        // cooldown power and spread.
        if (s == 13) {
            collectCandidates();
            if (aimTarget == null) {
                aimTarget = currentTarget();
                fireCooldown = weaponTable[weapon][TABLE_FIRE_DELAY];
            }
        }
        super.setState(s);
    }

    /**
     * Example: state 8 uses sub-index 0, giving rank 7, and the frame is frameTable[7][facing].
     * rank is written before the frame is set.
     */
    public final void onStateChanged() {
        int index = 0;
        switch (attributes[3]) {
            case 5:
                index = attackMode;
                break;
            case 6:
                index = hurtMode;
                break;
            case 14:
                index = grabMove;
                break;
            case 15:
                index = climbMode;
                break;
            default:
                break;
        }
        if (stateFrameCounts[attributes[3]].length > 0) {
            rank = stateFrameCounts[attributes[3]][index];
            super.setFrame(frameTable[rank][attributes[15]]);
        }
    }

    public final boolean update() {

            // The idle timer restarts whenever the state is not 0, so only five unbroken idle
            // seconds raise regeneration.
            if (attributes[3] != 0) {
                longPressed = false;
                pressStartTime = 0;
            } else {
                // Staying idle for five seconds speeds up regeneration.
                if (pressStartTime == 0) {
                    pressStartTime = System.currentTimeMillis();
                } else {
                    final long currentTime = System.currentTimeMillis();
                    final long delta = currentTime - pressStartTime;
                    long seconds = (delta) / 1000;
                    if (seconds >= 5) {
                        longPressed = true;
                    }
                }
            }


            // Cleared each tick, so lastItem only names an item used since the previous update.
            lastItem = null;

            // The static cooldown drains by column 5 per update and stops at 0. With the default
            // table, a fire delay of 20 drains in 10 updates and a shot's 12 in 6.
            if ((fireCooldown -= weaponTable[weapon][TABLE_COOLDOWN_DRAIN]) < 0) {
                fireCooldown = 0;
            }
            if (!testFlag(128) && !testFlag(256)) {

                frameTick++;
                // With the default interval, a tick counter at 28 heals 2, or 10 after five idle
                // seconds.
                if (this.frameTick % 14 == 0) {
                    changeHp(longPressed ? 10 : 2);
                }

                // action is cleared every tick, so an action from an earlier tick is never
                // replayed. While paused, targetSlot keeps its last value.
                action = -1;

                if (!Game.paused) {
                    action = -1;
                    targetSlot = -1;
                    // Within each state the first matching test wins. In state 0 the order is the
                    // mask 16512, then double taps, holds, and plain presses. The direction bits
                    // map 1 to slot 2, 2 to 3, 4 to 0 and 8 to 1.
                    switch (attributes[3]) {
                        case 0:
                            if (KeyState.isPressed(16512)) {
                                action = 6;
                                targetSlot = attributes[15];
                            } else if (KeyState.isDoubleTapped(1)) {
                                action = 7;
                                targetSlot = 2;
                            } else if (KeyState.isDoubleTapped(2)) {
                                action = 7;
                                targetSlot = 3;
                            } else if (KeyState.isDoubleTapped(4)) {
                                action = 7;
                                targetSlot = 0;
                            } else if (KeyState.isDoubleTapped(8)) {
                                action = 7;
                                targetSlot = 1;
                            } else if (KeyState.isHeld(1)) {
                                action = 1;
                                targetSlot = 2;
                            } else if (KeyState.isHeld(2)) {
                                action = 1;
                                targetSlot = 3;
                            } else if (KeyState.isHeld(4)) {
                                action = 1;
                                targetSlot = 0;
                            } else if (KeyState.isHeld(8)) {
                                action = 1;
                                targetSlot = 1;
                            } else if (KeyState.isPressed(1)) {
                                targetSlot = 2;
                            } else if (KeyState.isPressed(2)) {
                                targetSlot = 3;
                            } else if (KeyState.isPressed(4)) {
                                targetSlot = 0;
                            } else if (KeyState.isPressed(8)) {
                                targetSlot = 1;
                            } else if (KeyState.isPressed(32)) {
                                targetSlot = 4;
                            } else if (KeyState.isPressed(64)) {
                                targetSlot = 5;
                            } else if (KeyState.isPressed(256)) {
                                targetSlot = 6;
                            } else if (KeyState.isPressed(512)) {
                                targetSlot = 7;
                            } else if (KeyState.isPressed(1024)) {
                                action = 8;
                            }
                            break;

                        // Only held directions count here. Releasing them leaves action at -1,
                        // which onWalk turns into state 0.
                        case 1:
                            if (KeyState.isHeld(1)) {
                                action = 1;
                                targetSlot = 2;
                            } else if (KeyState.isHeld(2)) {
                                action = 1;
                                targetSlot = 3;
                            } else if (KeyState.isHeld(4)) {
                                action = 1;
                                targetSlot = 0;
                            } else if (KeyState.isHeld(8)) {
                                action = 1;
                                targetSlot = 1;
                            }
                            break;

                        case 6:
                            if (KeyState.isPressed(16512)) {
                                // Clearing the keys stops the same press from being read again in
                                // state 5.
                                KeyState.reset();
                                setState((short) 5);
                            }
                            break;

                        // Holding the mask 16512 fires (action 3). Holding a direction walks;
                        // tapping one turns and leaves aiming through action 0. Key bit 16 queues
                        // a lock change.
                        case 13:
                            if (KeyState.isHeld(16512)) {
                                action = 3;
                            } else if (KeyState.isHeld(1)) {
                                action = 1;
                                targetSlot = 2;
                            } else if (KeyState.isHeld(2)) {
                                action = 1;
                                targetSlot = 3;
                            } else if (KeyState.isHeld(4)) {
                                action = 1;
                                targetSlot = 0;
                            } else if (KeyState.isHeld(8)) {
                                action = 1;
                                targetSlot = 1;
                            } else if (KeyState.isPressed(1)) {
                                targetSlot = 2;
                                action = 0;
                            } else if (KeyState.isPressed(2)) {
                                targetSlot = 3;
                                action = 0;
                            } else if (KeyState.isPressed(4)) {
                                targetSlot = 0;
                                action = 0;
                            } else if (KeyState.isPressed(8)) {
                                targetSlot = 1;
                                action = 0;
                            } else if (KeyState.isPressed(16)) {
                                reselectPending = true;
                                KeyState.reset();
                            } else if (KeyState.isPressed(1024)) {
                                action = 8;
                            }
                            break;
                    }
                }
            }
            // When the base update reports the tick as handled, none of the state handlers below
            // run.
            if (super.update()) {
                return true;
            }
            switch (attributes[3]) {
                // Moves one step in the facing direction each tick until the animation ends, then
                // returns to idle.
                case 12: {
                    short step = (short) getStepLength();
                    moveTowards(attributes[15], step);
                    if (atFrameEnd()) {
                        setState((short) 0);
                    }
                    return true;
                }

                case 13:

                    // Turning happens before the action switch, so the new state starts with the
                    // requested facing.
                    if (targetSlot != -1 && attributes[15] != targetSlot) {
                        setFacing(targetSlot);
                    }
                    switch (action) {
                        case 0:
                            setState((short) 0);
                            break;
                        case 1:
                            setState((short) 1);
                            break;
                        case 2:
                            setState((short) 12);
                            break;
                        case 3:
                            attackMode = 0;
                            setState((short) 5);
                            break;
                        case 8:
                            setState((short) 16);
                            break;
                        case 9:
                            setState((short) 19);
                            break;
                    }
                    // Lock upkeep runs only if the action switch left the actor aiming.
                    if (attributes[3] == 13) {
                        if (reselectPending) {
                            reselectPending = false;
                            collectCandidates();
                            // With several candidates it steps targetIndex until the candidate
                            // differs from the old lock. Example: candidates A and B with A locked
                            // at index 0 moves to index 1, B. With one candidate the index wraps
                            // back to it.
                            if (candidateCount > 1) {
                                Actor old = aimTarget;
                                aimTarget = null;
                                do {
                                    advanceTarget();
                                    Actor next = currentTarget();
                                    if (next != old) {
                                        aimTarget = next;
                                        break;
                                    }
                                } while (true);
                            } else {
                                advanceTarget();
                                aimTarget = currentTarget();
                            }
                            // A new lock restarts the cooldown, so its first shots use the
                            // cooldown power and spread.
                            fireCooldown = weaponTable[weapon][TABLE_FIRE_DELAY];
                        }
                        // Keeps facing the locked target every tick while aiming.
                        if (aimTarget != null) {
                            short dir3 = dirToward(aimTarget);
                            if (dir3 != attributes[15]) {
                                setFacing(dir3);
                            }
                        }
                    }
                    return true;

                case 14:
                    // Pressing the mask 16512 lets go. The key reset stops the press from carrying
                    // into state 0.
                    if (KeyState.isPressed(16512)) {
                        KeyState.reset();
                        releaseBox();
                    } else {
                        int v = -1;
                        // Only the axis of grabSide is read: sides 0 and 1 read bits 4 and 8,
                        // sides 2 and 3 read bits 1 and 2.
                        switch (grabSide) {
                            case 0:
                            case 1:
                                if (KeyState.isHeld(4)) {
                                    v = 0;
                                } else if (KeyState.isHeld(8)) {
                                    v = 1;
                                }
                                break;
                            case 2:
                            case 3:
                                if (KeyState.isHeld(1)) {
                                    v = 2;
                                } else if (KeyState.isHeld(2)) {
                                    v = 3;
                                }
                                break;
                        }
                        // From rest, the first direction only picks the mode and facing. Movement
                        // starts on the next tick.
                        if (grabMove == 0) {
                            if (v != -1) {
                                if (v == grabSide) {
                                    grabMove = 1;
                                } else {
                                    grabMove = 2;
                                }
                                setFacing((short) v);
                            }
                        } else {
                            if (v != -1) {
                                if (v != attributes[15]) {
                                    if (v == grabSide) {
                                        grabMove = 1;
                                    } else {
                                        grabMove = 2;
                                    }
                                    setFacing((short) v);
                                }
                                // Mode 1 moves the actor exactly as far as push moved the box.
                                if (grabMove == 1) {
                                    moveTowards((short) v, (short) grabbedBox.push(v));
                                } else if (grabMove == 2) {
                                    moveTowards((short) v, (short) grabbedBox.getSpeed());
                                    int moved = grabbedBox.push(v);
                                    if (moved < grabbedBox.getSpeed()) {
                                        moveTowards((short) mirrorDir((short) v), (short) grabbedBox.getSpeed());
                                    }
                                }
                            } else {
                                // With no direction held, the mode returns to rest and the actor
                                // faces the box again.
                                grabMove = 0;
                                setFacing((short) grabSide);
                            }
                        }
                    }
                    return true;

                case 15: {
                    short step = (short) getStepLength();
                    // On every tick with a positive step, climbing up adds boxHeight + 1 to depth
                    // before moving. Climbing down clears boxTop before moving and subtracts the
                    // same amount after.
                    if (step > 0) {
                        if (climbMode == 0) {
                            attributes[4] += climbedBox.boxHeight + 1;
                        } else if (climbMode == 1) {
                            boxTop = null;
                        }
                    }
                    moveTowards(attributes[15], step);
                    if (step > 0) {
                        if (climbMode == 1) {
                            attributes[4] -= climbedBox.boxHeight + 1;
                        }
                    }
                    // When the climb animation ends, climbing up stores the box's world collision
                    // box in boxTop. Climbing down resets the box to state 0 and forgets it, so
                    // climbedBox must be non-null here.
                    if (atFrameEnd()) {
                        if (climbMode == 0) {
                            if (climbedBox != null) {
                                MathUtil.offsetBox(climbedBox.collisionBox, tempBuffer, climbedBox.getX(), climbedBox.getY());
                                boxTop = tempBuffer;
                            } else {
                                boxTop = null;
                            }
                        } else if (climbMode == 1) {
                            boxTop = null;
                            climbedBox.setState((short) 0);
                            climbedBox = null;
                        }
                        setState((short) 0);
                    }
                    return true;
                }

                // Reload. At the end of the animation, weapon 2 refills its 30-round clip from
                // ammo. Example: clip 12 with ammo 10 gives clip 22 and ammo 0; clip 12 with ammo
                // 100 gives clip 30 and ammo 82. Other weapons are unchanged, and the actor
                // returns to aiming.
                case 16:
                    stepCount++;
                    if (atFrameEnd()) {
                        switch (weapon) {
                            case 2:
                                if (ammo < 30 - clip) {
                                    clip += ammo;
                                    ammo = 0;
                                } else {
                                    ammo -= 30 - clip;
                                    clip = 30;
                                }
                                break;
                        }
                        setState((short) 13);
                    }
                    return true;

                // Sets the grabber to state 15 on the action frame and clears the grabber when the
                // animation ends. grabber must be non-null in this state.
                case 17:
                    if (isActionFrame()) {
                        grabber.setState((short) 15);
                    }
                    if (atFrameEnd()) {
                        grabber = null;
                        setState((short) 0);
                    }
                    return true;

                case 18:
                    // The hold ends once the grabber leaves state 5. Otherwise five separate
                    // presses of the mask 16512 end it, and the counter restarts at 0.
                    if (grabber.attributes[3] != 5) {
                        setState((short) 17);
                    } else {
                        if (KeyState.isPressed(16512)) {
                            KeyState.reset();
                            breakFreePresses++;
                            if (breakFreePresses >= 5) {
                                setState((short) 17);
                                breakFreePresses = 0;
                            }
                        }
                    }
                    return true;

                case 19:
                    // Releasing the mask 16512 moves to state 5 with attackMode 0.
                    if (!KeyState.isHeld(16512)) {
                        attackMode = 0;
                        setState((short) 5);
                    }
                    // Steps the frame index back by one whenever isActionFrame reports true.
                    if (isActionFrame()) {
                        frame[0]--;
                    }
                    if (aimTarget != null) {
                        short dir3 = dirToward(aimTarget);
                        if (dir3 != attributes[15]) {
                            setFacing(dir3);
                        }
                    }
                    return true;
            }
            // States with no handler here report the tick as not handled.
            return false;

    }

    public final void onIdle() {
        // Applies the facing requested this tick before acting. Action 6 starts aiming with a
        // fresh lock at index 0.
        if (targetSlot != -1 && attributes[15] != targetSlot) {
            setFacing(targetSlot);
        }
        switch (action) {
            case 1:
                setState((short) 1);
                break;
            case 3:
                attackMode = 0;
                setState((short) 5);
                break;
            case 6:
                targetIndex = 0;
                aimTarget = null;
                setState((short) 13);
                break;
            case 7:
                // next to a box the double tap climbs onto it; on a box it climbs down
                Pusher box = boxTop != null ? climbedBox : boxToward(targetSlot);
                // No box on that side means state 12, a move in the facing direction.
                if (box == null) {
                    setState((short) 12);
                } else if (boxTop != null) {
                    climbDown(box);
                } else {
                    climbUp(box);
                }
                break;
            case 8:
                setState((short) 16);
                break;
        }
        if (attributes[3] != 0) {
            return;
        }
    }

    // the box that the player touches on side dir, if any
    private Pusher boxToward(int dir) {
        // Shifts the probe box 4 pixels toward dir: 0 subtracts from x, 1 adds to x, 2 subtracts
        // from y, 3 adds to y. It returns the first Pusher in actor order that has flag 8 and a
        // nonzero overlap result.
        MathUtil.offsetBox(collisionBox, tempBuffer, attributes[8] + (dir == 0 ? -4 : dir == 1 ? 4 : 0),
                attributes[9] + (dir == 2 ? -4 : dir == 3 ? 4 : 0));
        for (int n = 0; n < Game.actorCount; n++) {
            Actor a = Game.getActor(Game.actorIds[n]);
            if (a instanceof Pusher && a.testFlag(8) && a.classifyOverlap(tempBuffer) != 0) {
                return (Pusher) a;
            }
        }
        return null;
    }

    /**
     * With no action it stops; with action 3 it attacks. Movement continues only while the state
     * is still 1, one step per call in the requested facing.
     */
    public final void onWalk() {
        switch (action) {
            case -1:
                setState((short) 0);
                break;
            case 3:
                attackMode = 0;
                setState((short) 5);
                break;
        }
        if (attributes[3] != 1) {
            return;
        }
        if (targetSlot != -1 && attributes[15] != targetSlot) {
            setFacing(targetSlot);
        }
        short step = (short) getStepLength();
        moveTowards(attributes[15], step);
    }

    /**
     * grabbedBox must be non-null. The actor goes idle before the box is released.
     */
    public final void releaseBox() {
        setState((short) 0);
        grabbedBox.setState((short) 0);
        grabbedBox = null;
    }

    /**
     * Runs the attack state. While locked it turns toward the target each call. Event frame 1
     * makes a melee strike and event frame 2 fires. For weapon 2, an empty clip goes to reload if
     * ammo is left and back to aiming if not.
     */
    public final void onFall() {
        short dir;
        if (aimTarget != null && (dir = dirToward(aimTarget)) != attributes[15]) {
            setFacing(dir);
        }
        stepCount++;

        if (isActionFrame()) {
            stepForward();
            switch (getEventFrame()) {
                case 1:
                    struck = strike();
                    break;
                case 2:
                    fire();
                    int flag = 0;
                    if (weapon == 2) {
                        clip--;
                        if (clip <= 0) {
                            if (ammo > 0) {
                                flag = 1;
                            } else {
                                flag = -1;
                            }
                        }
                    }
                    if (flag == 1) {
                        setState((short) 16);
                    } else if (flag == -1) {
                        setState((short) 13);
                    }
                    break;
            }
        }
        // If firing changed the state, the end-of-animation handling is skipped.
        if (attributes[3] != 5) {
            return;
        }
        if (atFrameEnd()) {
            // Releasing the mask 16512 returns to aiming. A lock on a target flagged 128 or 256 is
            // dropped first, so setState(13) picks a new one.
            if (!KeyState.isHeld(16512)) {
                if (aimTarget != null && (aimTarget.testFlag(256) || aimTarget.testFlag(128))) {
                    targetIndex = 0;
                    aimTarget = null;
                }
                setState((short) 13);
                return;
            }
            // Holding the key with weapon 2 keeps firing. A missing or flagged lock is replaced
            // from fresh candidates, and stepCount restarts at 0.
            if (weapon == 2 && KeyState.isHeld(16512)) {
                if (aimTarget == null || aimTarget.testFlag(256) || aimTarget.testFlag(128)) {
                    targetIndex = 0;
                    collectCandidates();
                    aimTarget = currentTarget();
                    fireCooldown = weaponTable[weapon][TABLE_FIRE_DELAY];
                }

                if (aimTarget != null) {
                    setFacing((short) dirToward(aimTarget));
                }
                stepCount = 0;
            }
        }
    }

    /**
     * Applies knockback every call. When the animation ends, hurtMode 1 with a grabber moves to
     * the held state 18, hurtMode 2 attacks with attackMode 1, and anything else goes idle.
     * hurtMode is then cleared.
     */
    public final void onFinish() {
        stepKnockBack();

        if (atFrameEnd()) {
            if (hurtMode == 1 && grabber != null) {
                setState((short) 18);
            } else if (hurtMode == 2) {
                attackMode = 1;
                setState((short) 5);
            } else {
                setState((short) 0);
            }
            hurtMode = 0;
        }
    }

    /**
     * Every actor that passes the tests and whose move box overlaps this one is struck, not just
     * the first. The result is true if any of them returned a positive value from takeBlow.
     */
    public final boolean strike() {
        boolean blocked = false;
        final short[] box = getMoveBox();
        Actor a = null;
        for (int n = 0; n < Game.actorCount; n++) {
            if ((a = Game.getActor(Game.actorIds[n])) != null &&
                    a.testFlag(8) &&
                    !a.hasFlag(16) &&
                    (a.stats[1] == 4 || a.stats[1] == 5) &&
                    !a.testFlag(128) &&
                    !a.testFlag(256) &&
                    MathUtil.boxesOverlap(box, a.getBoxInWorld()) &&
                    a.takeBlow(this) > 0) {
                blocked = true;
            }
        }
        return blocked;
    }
    /**
     * Muzzle offsets from the actor position, set by fire from the move box: horizontal centre,
     * bottom edge, and the box height added to depth.
     */
    private int aimOffsetX, aimOffsetY, aimRange;
    /**
     * Static, so it is shared by every instance. update drains it, and fire or a new lock sets it.
     */
    private static int fireCooldown;
    /**
     * Raised by addReserve and capped at weaponTable[2][2].
     */
    private int reserve;
    /**
     * Angle in degrees for each facing index: 0 is 180, 1 is 0, 2 is 90, 3 is 270, and 4 to 7 are
     * the diagonals. Unlocked shots and the candidate view cone use it.
     */
    private final static short[] sectorAngles = new short[]{180, 0, 90, 270, 135, 45, 225, 315};
    // Column indices into weaponTable.
    final static byte TABLE_ATTACK_POWER = 1;
    final static byte TABLE_FIRE_DELAY = 3;
    final static byte TABLE_FIRE_COOLDOWN = 4;
    final static byte TABLE_COOLDOWN_DRAIN = 5;
    final static byte TABLE_SPREAD = 6;
    /**
     * Static animation counter for the icons. Index 1 counts ticks and index 0 is the frame.
     * drawHealthBar and drawHurtIcon share it.
     */
    private static short[] iconFrame = new short[2];

    /**
     * Example: move box {10,20,30,60} at position (15,50) gives muzzle offsets (5,10) and a depth
     * offset of 40. The y difference is negated, so upward is a positive angle for angleOf. Each
     * shot sets the cooldown to column 4.
     */
    public final boolean fire() {
        final short[] box = getMoveBox();
        aimOffsetX = box[0] + ((box[2] - box[0]) / 2) - attributes[8];
        aimOffsetY = box[3] - attributes[9];
        aimRange = box[3] - box[1];

        int mx = attributes[8] + aimOffsetX; // weapon muzzle X
        int my = attributes[9] + aimOffsetY; // weapon muzzle Y
        int mz = attributes[4] + aimRange; // weapon muzzle depth

        int angle = 0;
        int elapsed = 0;

        short effectivePower = weaponTable[weapon][TABLE_ATTACK_POWER];
        // A non-positive power is only reported on the console; the shot still fires.
        if (effectivePower <= 0) {
            System.out.println(">> ERROR : GUN POWER IS " + effectivePower + "!!!");
        }

        elapsed = 50;
        short gunIndex = attributes[6];
        FrameData gfx = Game.animations[gunIndex];
        // The hit image comes from the animation named by attributes[6] at the current frame.
        int imgIndex = gfx.getHitType(attributes[7], frame[0]);
        if (aimTarget != null) {
            int xx = aimTarget.attributes[8] - mx;
            int yy = aimTarget.attributes[9] - my;
            angle = MathUtil.angleOf(xx, -yy);
            // Example with the default table: cooldown 0 uses power 300 from column 1; a running
            // cooldown uses 150 from column 0, plus randomUpTo(10) minus 5 degrees of spread.
            if (fireCooldown != 0) {
                // While the cooldown runs, shots are weaker and scattered.
                effectivePower = weaponTable[weapon][0];
                angle += (MathUtil.randomUpTo(weaponTable[weapon][TABLE_SPREAD]) - (weaponTable[weapon][TABLE_SPREAD] / 2));
                elapsed = 50 + MathUtil.randomUpTo(16);
            }
        } else {
            // Without a lock the shot follows the facing angle, always with spread and a random
            // addition to elapsed.
            angle = sectorAngles[attributes[15]];
            angle += (MathUtil.randomUpTo(weaponTable[weapon][TABLE_SPREAD]) - (weaponTable[weapon][TABLE_SPREAD] / 2));
            elapsed = 50 + MathUtil.randomUpTo(16);
        }
        Missile.spawn(this, mx, my, mz, angle, elapsed, effectivePower, imgIndex);
        fireCooldown = weaponTable[weapon][TABLE_FIRE_COOLDOWN];
        return true;
    }

    /**
     * The write order here must match load exactly. Each inventory slot is written as -1 when
     * empty, or as 1 followed by type and count.
     */
    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeByte(weapon);
        out.writeInt(score);
        out.writeInt(clip);
        out.writeInt(coins);
        out.writeInt(ammo);
        for (int n = 0; n < unlockedFlags.length; n++) {
            out.writeBoolean(unlockedFlags[n]);
        }
        MathUtil.writeShorts(weaponTable, out);
        for (int n = 0; n < inventory.length; n++) {
            Element ii = inventory[n];
            if (ii == null) {
                out.writeByte(-1);
            } else {
                out.writeByte(1);
                out.writeInt(ii.getType());
                out.writeInt(ii.getCount());
            }
        }
    }

    /**
     * Reads fields in the order save wrote them. Any slot marker other than 1 leaves the slot
     * empty, and filled slots are rebuilt with Element.create(1, type, count).
     */
    public final void load(DataInputStream dis) throws IOException {
        super.load(dis);
        weapon = dis.readByte();
        score = dis.readInt();
        clip = dis.readInt();
        coins = dis.readInt();
        ammo = dis.readInt();
        for (int n = 0; n < unlockedFlags.length; n++) {
            unlockedFlags[n] = dis.readBoolean();
        }
        weaponTable = MathUtil.readShorts2D(dis);
        for (int n = 0; n < inventory.length; n++) {
            byte b = dis.readByte();
            if (b == 1) {
                int type = dis.readInt();
                int value = dis.readInt();
                Element ii = Element.create(1, type, value);
                inventory[n] = ii;
            } else {
                inventory[n] = null;
            }
        }
    }
    /**
     * One row per weapon index, with columns named by the TABLE_ constants. Column 0 is the power
     * while the cooldown runs, and row 2 column 2 caps reserve. The table is saved and loaded with
     * the player.
     */
    public static short[][] weaponTable = new short[][]{
        {150, 300, 1, 20, 12, 2, 10},
        {150, 300, 1, 20, 12, 2, 10},
        {150, 300, 1, 20, 12, 2, 10},
    };
    /**
     * 36 static slots shared by the static item methods.
     */
    public static Element[] inventory = new Element[36];
    public static int coins;
    private static int score;
    public static int clip;
    public static int ammo;
    public static Element lastItem;
    public static byte weapon;
    /**
     * reset sets entry 2. addItems sets entry 1 for type 14 and entry 2 for type 15, both through
     * Game.player.
     */
    private boolean[] unlockedFlags = new boolean[3];
    /**
     * Totals that recomputeBonuses rebuilds from the whole inventory.
     */
    private static int attackPower, defensePower;
    /**
     * The actor holding this one. grabbedBy sets it, and state 17 clears it at the end of its
     * animation.
     */
    private Actor grabber;

    /**
     * Only states 0, 1, 3, 4 and 12 report true.
     */
    public final boolean isInterruptible() {
        switch (attributes[3]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 12:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only index 2 has an ammo count; every other index gives 0.
     */
    public static int ammoOf(int index) {
        switch (index) {
            case 2:
                return ammo;
            default:
                return 0;
        }
    }

    /**
     * The amount is added whatever the type. With the default table the cap is 1.
     */
    public final void addReserve(int type, int amount) {
        reserve += amount;
        if (reserve > weaponTable[2][2]) {
            reserve = weaponTable[2][2];
        }
    }

    /**
     * Empties every slot and zeroes score, coins, clip and ammo.
     */
    public static void clearInventory() {
        if (inventory != null) {
            for (int n = 0; n < inventory.length; n++) {
                inventory[n] = null;
            }
        }
        score = coins = clip = ammo = 0;
    }

    /**
     * Starting values. Inventory slots are left as they are.
     */
    public static void resetState() {
        score = 0;
        coins = 120;
        clip = 0;
        ammo = 360;
    }

    /**
     * Slots are filled in order. An empty slot gets a new element of the type before a later slot
     * holding that type is reached. Example: adding 5 where slot 0 holds the type and accepts 3
     * leaves 2, which an empty slot 1 takes if its add accepts them. It returns 0 when everything
     * is placed, or -1 after the last slot if some remains.
     */
    public static int addItems(int depth, int type, int value) {
        if (type == 14) {
            Game.player.unlockedFlags[1] = true;
        } else if (type == 15) {
            Game.player.unlockedFlags[2] = true;
        }
        int remaining = value;
        for (int n = 0; n < inventory.length; n++) {
            Element ii = null;
            if (inventory[n] == null) {
                ii = Element.create(1, type, 0);
                remaining -= ii.add(remaining);
                inventory[n] = ii;
            } else {
                ii = inventory[n];
                if (ii.getKind() == 1 && ii.getType() == type) {
                    remaining -= ii.add(remaining);
                }
            }
            if (remaining <= 0) {
                recomputeBonuses();
                return 0;
            }
        }
        recomputeBonuses();
        return -1;
    }

    /**
     * Each stock row is read in groups of stockColumns. Marker -2 adds to attack and -1 to
     * defense, each adding a random value between the next two entries times the item count. The
     * values are rolled again on every recompute.
     */
    private static void recomputeBonuses() {
        attackPower = defensePower = 0;
        for (int n = 0; n < inventory.length; n++) {
            Element ii = inventory[n];
            if (ii != null) {
                short[] ss = GameData.stocks[ii.getType()];
                for (int m = 0; m < ss.length; m += GameData.stockColumns) {
                    if (ss[m] == -2) {
                        int v = MathUtil.randomBetween(ss[(m + 1)], ss[(m + 2)]);
                        attackPower += (v * ii.getCount());
                    } else if (ss[m] == -1) {
                        int v = MathUtil.randomBetween(ss[(m + 1)], ss[(m + 2)]);
                        defensePower += (v * ii.getCount());
                    }
                }
            }
        }
    }

    /**
     * Fills the arrays with up to 10 qualifying target ids and scores. Example: distance 200 and
     * stats[20] 0 score 800, or 10800 inside the cone. The short cast keeps only 16 bits, so
     * totals above 32767 wrap negative.
     */
    private void collectCandidates() {
        this.candidateCount = 0;
        for (int i = 0; i < Game.targetCount && this.candidateCount < sortedIds.length; i++) {
            Actor a = Game.getActor(Game.targetIds[i]);
            if (!a.hasFlag(16) && (a.stats[1] == 4 || a.stats[1] == 5 || a instanceof GuardAi) && a.testFlag(8)
                    && !a.testFlag(128)) {
                sortedIds[this.candidateCount] = a.attributes[1];
                // Closer and higher-ranked actors score higher.
                sortScores[this.candidateCount] = (short) (1000
                        - MathUtil.approxDistance(Math.abs(a.attributes[8] - attributes[8]), Math.abs(a.attributes[9] - attributes[9]))
                        + a.stats[20] * 1000);
                short facing = attributes[15];
                // The cone spans half of attributes[23] on each side of the facing angle. Example:
                // facing 3 (270) with width 180 gives from 180 and to 360. That wraps to -180 and
                // 0, so an angle is in view when it is at most 0 or at least 180.
                int from = sectorAngles[facing] - (attributes[23] >> 1);
                int to = sectorAngles[facing] + (attributes[23] >> 1);
                int angle = MathUtil.angleOf(a.attributes[8] - attributes[8], -a.attributes[9] + attributes[9]);
                if (to >= 360) {
                    to -= 360;
                    from -= 360;
                }
                boolean inView;
                if (from < 0) {
                    inView = angle <= to || angle >= from + 360;
                } else {
                    // Without wrapping, both edges are excluded.
                    inView = angle > from && angle < to;
                }
                // Actors inside the facing cone take priority.
                if (inView) {
                    sortScores[this.candidateCount] += 10000;
                }
                this.candidateCount++;
            }
        }
        if (this.candidateCount < 2) {
            return;
        }
        // Bubble sort by descending score.
        int limit = this.candidateCount - 1;
        // Each pass sinks the lowest score to the end, so the inner limit shrinks by one. Equal
        // scores are never swapped, so ties keep collection order.
        for (int pass = 0; pass < this.candidateCount - 1; pass++) {
            for (int m = 0; m < limit; m++) {
                short s1 = sortScores[m];
                short s2 = sortScores[m + 1];
                if (s1 < s2) {
                    sortScores[m] = s2;
                    sortScores[m + 1] = s1;
                    short id = sortedIds[m];
                    sortedIds[m] = sortedIds[m + 1];
                    sortedIds[m + 1] = id;
                }
            }
            limit--;
        }
        // Keeps the lock index inside the new count. With fewer than two candidates the method
        // returns before this point.
        if (targetIndex >= this.candidateCount) {
            targetIndex = 0;
        }
    }

    /**
     * Wraps to 0 past the last candidate and does nothing when there are none.
     */
    private void advanceTarget() {
        if (candidateCount <= 0) {
            return;
        }
        targetIndex++;
        if (targetIndex >= candidateCount) {
            targetIndex = 0;
        }
    }

    /**
     * Returns null when there are no candidates. Otherwise it returns the actor at targetIndex.
     */
    private Actor currentTarget() {
        if (candidateCount <= 0) {
            return null;
        }
        return Game.getActor(sortedIds[targetIndex]);
    }

    /**
     * Removes from matching slots in order and empties any slot whose count reaches 0. It returns
     * 0 once the full value is gone, otherwise -1 with whatever it could remove taken. Bonuses are
     * recomputed only if something was removed.
     */
    public static int removeItems(int depth, int type, int value) {
        int remaining = value;
        for (int n = 0; n < inventory.length; n++) {
            Element ii = null;
            if (inventory[n] != null) {
                ii = inventory[n];
                if (ii.getKind() == 1 && ii.getType() == type) {
                    remaining -= ii.remove(remaining);
                    if (ii.getCount() <= 0) {
                        inventory[n] = null;
                    }
                    if (remaining == 0) {
                        recomputeBonuses();
                        return 0;
                    }
                }
            }
        }
        if (remaining < value) {
            recomputeBonuses();
        }
        return -1;
    }

    /**
     * Compares by reference, so only the exact element object is removed. It returns -1 if that
     * object is in no slot.
     */
    public static int removeSlot(Element ii) {
        for (int n = 0; n < inventory.length; n++) {
            Element ii2 = inventory[n];
            if (ii2 == ii) {
                inventory[n] = null;
                recomputeBonuses();
                return 0;
            }
        }
        return -1;
    }

    /**
     * Refused while already held or outside states 0 and 1. The state changes before grabber is
     * assigned.
     */
    public final boolean grabbedBy(Actor other) {
        if (grabber != null) {
            return false;
        }
        if (attributes[3] != 0 && attributes[3] != 1) {
            return false;
        }
        setState((short) 18);
        grabber = other;
        return true;
    }

    /**
     * The item applies itself to this actor. A spent item loses its slot but is still recorded as
     * lastItem.
     */
    public final int useItem(Element ii) {
        if (ii == null) {
            return -1;
        }
        ii.apply(this);
        if (ii.getCount() <= 0) {
            removeSlot(ii);
        }
        lastItem = ii;
        return 0;
    }

    /**
     * Only index 2 also changes attributes[6], the animation fire reads hit images from.
     */
    public final void selectWeapon(byte index) {
        weapon = index;
        switch (index) {
            case 2:
                attributes[6] = 2;
                break;
        }
    }

    /**
     * Chooses the icon by thirds of full health. Example: full 100 and val 50 compare against 66
     * and 33, giving image 5. The counter advances a frame every four calls and cycles through
     * frames 0 to 2.
     */
    public static void drawHealthBar(Graphics g, Actor actor, int yoff) {
        final int full = actor.stats[5];
        final int val = actor.stats[4];
        final int xx = actor.attributes[8] - Camera.getCameraX();
        int yy = actor.attributes[9] - Camera.getCameraY() - yoff
                - 10;
        FrameData ren = Game.animations[Game.iconIndex];
        if (val > ((full / 3) << 1)) {
            ren.drawAt(g, 4, iconFrame, xx, yy, false);
        } else if (val > (full / 3)) {
            ren.drawAt(g, 5, iconFrame, xx, yy, false);
        } else {
            ren.drawAt(g, 3, iconFrame, xx, yy, false);
        }
        iconFrame[1]++;
        if (iconFrame[1] > 3) {
            iconFrame[1] = 0;
            iconFrame[0]++;
            if(iconFrame[0]>=3){
                iconFrame[0]=0;
            }
        }
    }

    /**
     * Drawn 10 pixels below the actor's screen y. In this class only drawHealthBar advances
     * iconFrame[0], so the icon clears once those calls push it past 1.
     */
    public static void drawHurtIcon(Graphics g, Actor actor, int yoff) {
        final int xx = actor.attributes[8] - Camera.getCameraX();
        int yy = actor.attributes[9] - Camera.getCameraY() - -20
                - 10;
        FrameData ren = Game.animations[Game.iconIndex];
        ren.drawAt(g, 6, iconFrame, xx, yy, false);
        iconFrame[1]++;
        if (iconFrame[0] > 1) {
            Actor.showHurtIcon = false;
        }
    }
}
