/*
 * Pools 127 timed animation instances placed at map positions. initSlots fills every slot with an
 * idle instance and must run before acquire, which marks the first free slot used, restarts its
 * animation and stores x and y with a z of 0. flushSlots queues each used slot's index to TileMap
 * with kind 3. drawSlot, called with such an index, draws that slot through the camera and frees
 * it once its timer runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class Target {

    public short animId = 0;
    public short animArg = 0;
    /**
     * Current animation frame state, advanced in place by advanceFrame; index 0 is the frame that
     * gets drawn.
     */
    private short[] frame = new short[2];
    /**
     * Number of passes through the last frame still allowed before finished becomes true; a value
     * of zero or below never finishes.
     */
    private int timer;
    private boolean finished;

    public Target(short id, short arg, int time) {
        // Starts idle with an id and arg of -1, for which isFinished reports true.
        this.reset(((short) (-1)), ((short) (-1)), time);
    }

    public final void reset(short id, short arg, int time) {
        this.animId = id;
        this.animArg = arg;
        this.frame[1] = 0;
        this.frame[0] = 0;
        this.timer = time;
        this.finished = false;
    }

    private boolean tick(Graphics graphics, int x, int y, int z, short[] frame, boolean useCameraOffset) {
        FrameData animation;
        if ((animation = Game.animations[this.animId]) != null) {
            animation.advanceFrame(this.animArg, this.frame);
        }

        try {
            if (useCameraOffset) {
                // Subtracting the camera position turns world coordinates into screen coordinates;
                // z then lifts the drawing by subtracting from y.
                x -= Camera.getCameraX();
                y -= Camera.getCameraY();
            }

            animation.drawParts(graphics, this.animArg, frame[0], x, y - z, false);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        // Counts down only on ticks that land on the last frame: with a time of 2, the second such
        // tick sets finished.
        if ((Game.animations[this.animId].isLastFrame(this.animArg, this.frame)) && (this.timer > 0)) {
            this.timer--;
            if (this.timer == 0) {
                this.finished = true;
            }
        }

        return this.finished;
    }

    public final boolean isFinished() {
        if (this.animId == -1 && this.animArg == -1) {
            return true;
        }

        return this.finished;
    }

    public final boolean draw(Graphics graphics, int x, int y, int z, boolean useCameraOffset) {
        return this.tick(graphics, x, y, z, this.frame, useCameraOffset);
    }

    private static Target[] slots = new Target[127];
    private static short[][] slotData = new short[127][3];
    private static byte[] slotUsed = new byte[127];

    public static void initSlots() {
        for (int i = 0; i < Target.slots.length; i++) {
            Target.slots[i] = new Target((short) (-1), (short) (-1), (int) (-1));
            Target.slotUsed[i] = (byte) 0;
        }
    }

    public static boolean acquire(short id, short arg, short x, short y, short type, int duration) {
        int i = 0;
        // Scans from index 0, so lower slots are reused first; returns false when all 127 are in
        // use, and the request is dropped.
        while (i < Target.slots.length) {
            if (Target.slotUsed[i] == 0) {
                Target.slotUsed[i] = (byte) 1;
                Target.slots[i].reset(id, arg, duration);
                Target.slotData[i][0] = x;
                Target.slotData[i][1] = y;
                Target.slotData[i][2] = 0;
                return true;
            }

            i++;
        }

        return false;
    }

    public static void flushSlots() {
        for (int i = 0; i < Target.slots.length; i++) {
            if (Target.slotUsed[i] == 1 && Target.slots[i] != null) {
                TileMap.queueDraw((short) i, (byte) 3, Target.slotData[i][0], Target.slotData[i][1], Target.slotData[i][2]);
            }
        }
    }

    // Draws a used slot and frees it once its animation has finished
    public static void drawSlot(Graphics graphics, int index) {
        if (((index >= 0) && (index < Target.slots.length)) && (Target.slots[index] != null) && (Target.slotUsed[index] != 0)) {
            // draw returns true once the timer has expired, which frees the slot for acquire to
            // reuse.
            if (Target.slots[index].draw(graphics, Target.slotData[index][0], Target.slotData[index][1], Target.slotData[index][2], true)) {
                if ((index >= 0) && (index < Target.slots.length)) {
                    if ((Target.slots[index] != null) && (Target.slotUsed[index] != 0)) {
                        Target.slotUsed[index] = (byte) 0;
                    }
                }
            }
        }
    }
}
