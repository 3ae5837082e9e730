/*
 * Moves a sprite's center point and draws it. The constructor or setPosition places the center.
 * Each update either carries the sprite along with a parent rectangle's moves or steps it toward a
 * target rectangle's center, and draw renders it through GameScreen. A rectangle's center is
 * element 1 plus half of element 3, and element 2 plus half of element 4.
 */
import javax.microedition.lcdui.Graphics;

final class MovingSprite {
    private int[][] positions;
    private int[] parentBounds;
    private int[] targetBounds;
    private int spriteType;
    private int groupId;
    private int centerX;
    private int centerY;
    private int stepX;
    private int stepY;
    private int speed;
    private boolean visible;
    private boolean active;
    private boolean moving;
    private int[] background;
    private int[] offset;

    public MovingSprite(int spriteType, int groupId, int[] bounds) {
        this.spriteType = spriteType;
        this.groupId = groupId;
        if (bounds != null) {
            // For bounds {0,10,20,30,40} the center is (25,40); a null bounds leaves it at (0,0).
            this.centerX = bounds[1] + (bounds[3] >> 1);
            this.centerY = bounds[2] + (bounds[4] >> 1);
        }
        this.visible = true;
        this.active = true;
        this.moving = false;
    }

    public final void setBackground(int[] bg) {
        this.background = bg;
    }

    public final void setParent(int[] parent) {
        if (parent == null && this.parentBounds == null) {
            return;
        }
        if (parent == null && this.parentBounds != null) {
            this.parentBounds = null;
        } else {
            if (this.offset == null) {
                this.offset = new int[4];
            }
            this.parentBounds = parent;
            // Records the current center and its distance from the parent's center, so update can
            // shift the sprite by as much as the parent later moves.
            this.offset[0] = this.centerX;
            this.offset[1] = this.centerY;
            this.offset[2] = this.centerX - (this.parentBounds[1] + this.parentBounds[3] / 2);
            this.offset[3] = this.centerY - (this.parentBounds[2] + this.parentBounds[4] / 2);
        }
    }

    public final void setTarget(int[] target, int speed) {
        this.targetBounds = target;
        // A speed of zero or less keeps the previous speed; speed is read only when update starts
        // a new leg.
        if (speed > 0) {
            this.speed = speed;
        }
    }

    public final void setPosition(int[] bounds) {
        int cx = bounds[1] + (bounds[3] >> 1);
        int cy = bounds[2] + (bounds[4] >> 1);
        this.centerX = cx;
        this.centerY = cy;
        this.moving = false;
        this.targetBounds = null;
    }

    public final int[][] getPositions() {
        int[][] src = GameScreen.getSpriteEntries(this.groupId);
        int i;
        if (this.positions == null) {
            // Allocated once from the first call's entry count and reused, so later calls
            // overwrite the array returned earlier.
            this.positions = new int[src.length][5];
        }
        i = 0;
        while (i < src.length) {
            // Shifts each entry so the point (120,160) of the group's entries lands on the sprite
            // center: x 130 with centerX 50 becomes 60. Sizes are copied unchanged.
            this.positions[i][1] = src[i][1] - 120 + this.centerX;
            this.positions[i][2] = src[i][2] - 160 + this.centerY;
            this.positions[i][3] = src[i][3];
            this.positions[i][4] = src[i][4];
            ++i;
        }
        return this.positions;
    }

    public final void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.background != null) {
            Game.setClip(g, this.background, true);
        }
        GameScreen.drawComponent(g, this.spriteType, this.centerX, this.centerY, this);
        Game.resetClip(g);
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        if (this.parentBounds != null) {
            // ox and oy are how far the sprite has moved on its own since the last sync; they are
            // kept when it is re-anchored.
            int ox = this.centerX - this.offset[0];
            int oy = this.centerY - this.offset[1];
            // Re-anchors only after the parent moves: parent center 100 and sprite 110 give
            // offset[2] 10, and a parent at 120 makes offset[0] 130 and centerX 130 plus ox.
            if (this.offset[0] - this.offset[2] != this.parentBounds[1] + this.parentBounds[3] / 2) {
                this.offset[0] = this.parentBounds[1] + this.parentBounds[3] / 2 + this.offset[2];
                this.centerX = this.offset[0] + ox;
            }
            if (this.offset[1] - this.offset[3] != this.parentBounds[2] + this.parentBounds[4] / 2) {
                this.offset[1] = this.parentBounds[2] + this.parentBounds[4] / 2 + this.offset[3];
                this.centerY = this.offset[1] + oy;
            }
        }
        if (this.targetBounds != null) {
            int targetX = this.targetBounds[1] + this.targetBounds[3] / 2;
            int targetY = this.targetBounds[2] + this.targetBounds[4] / 2;
            // A leg's first call only computes the step, and movement starts on the next call. The
            // step is not recomputed until the target is reached, even if the target rectangle
            // changes.
            if (!this.moving) {
                if (this.centerX != targetX || this.centerY != targetY) {
                    // The y difference is negated for angleOf and the sine result is negated back,
                    // so stepY uses the same sign as centerY.
                    int direction = MathUtil.angleOf(targetX - this.centerX, -(targetY - this.centerY));
                    this.stepX = MathUtil.scaledCos(this.speed, direction);
                    this.stepY = -MathUtil.scaledSin(this.speed, direction);
                    this.moving = true;
                }
            } else {
                this.centerX += this.stepX;
                // Overshoot snaps to the target: from 0 toward 10 with stepX 4 the path is 4, 8,
                // then 12 clamped to 10. A zero step snaps that axis at once.
                if ((this.stepX >= 0 && this.centerX > targetX) || (this.stepX <= 0 && this.centerX < targetX)) {
                    this.centerX = targetX;
                }
                
                this.centerY += this.stepY;
                if ((this.stepY >= 0 && this.centerY > targetY) || (this.stepY <= 0 && this.centerY < targetY)) {
                    this.centerY = targetY;
                }
                
                // The leg ends only when both axes are on target; a later target move starts a new
                // leg.
                if (this.centerX == targetX && this.centerY == targetY) {
                    this.moving = false;
                }
            }
        }
    }

    static int getGroup(MovingSprite s) {
        return s.groupId;
    }

    static boolean setVisible(MovingSprite s, boolean visible) {
        s.visible = visible;
        return visible;
    }

    static boolean setActive(MovingSprite s, boolean active) {
        s.active = active;
        return active;
    }
}
