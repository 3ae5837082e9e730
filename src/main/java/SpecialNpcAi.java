/*
 * Extends the NPC with a two-level frame lookup and three more states. onStateChanged maps the
 * state and a variant (attackMode, hurtMode, mode or the altPose flag) through directionTable to a
 * frameTable row, then picks the column by facing. update runs the inherited update first and
 * handles states 14, 15 and 16 only when that returns false. State 16 ignores hits and blows, and
 * save and load append altPose after the parent's data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SpecialNpcAi extends NpcAi
{
    private static short[][] frameTable;
    private static short[][] directionTable;
    private boolean altPose;

    public final void onStateChanged() {
        byte n = 0;
        switch(this.attributes[3]) {
            case 0:
            case 1:
            case 12:
            case 15:
            {
                // altPose forces variant 1 in these states and in state 6; for example, state 0
                // then uses row directionTable[0][1] = 12.
                if(this.altPose) {
                    n = 1;
                    break;
                }
                break;
            }
            case 5:
            {
                n = this.attackMode;
                break;
            }
            case 6:
            {
                n = this.hurtMode;
                if(this.altPose) {
                    n = 1;
                    break;
                }
                break;
            }
            case 8:
            {
                n = this.mode;
                break;
            }
        }
        if(this.attributes[3] == 10 && this.attributes[32] >= 0) {
            this.rank = -1;
            this.setFrame(SpecialNpcAi.frameTable[0][this.attributes[15]]);
            return;
        }
        if(SpecialNpcAi.directionTable[this.attributes[3]].length > 0) {
            // State 15 skips directionTable and uses frameTable row 1.
            if(this.attributes[3] == 15) {
                this.setFrame(SpecialNpcAi.frameTable[1][this.attributes[15]]);
                return;
            }
            // For example, state 8 with mode 2 and facing 2 reads directionTable[8][2] = 11 and
            // then frameTable[11][2] = 43; the chosen row is kept in rank.
            this.rank = SpecialNpcAi.directionTable[this.attributes[3]][n];
            this.setFrame(SpecialNpcAi.frameTable[this.rank][this.attributes[15]]);
        }
    }

    public final boolean update() {
        // NpcAi.update returns true for states 12 and 13, and otherwise whatever Actor.update
        // returns. Only a false result reaches the cases below, and in state 15 walkToLever may
        // already have run.
        if(super.update()) {
            return true;
        }
        switch(this.attributes[3]) {
            case 14:
            {
                this.moveTowards(this.attributes[15], (short)this.getStepLength());
                // The GunTurret cast is reached only after a non-negative event frame and a box
                // overlap, and the target must be a GunTurret at that point. A successful grab
                // switches to state 5 with attackMode 1.
                if(this.getEventFrame() >= 0 && MathUtil.boxesOverlap(this.getMoveBox(), this.target.getBoxInWorld()) && ((GunTurret)this.target).grabbedBy(this)) {
                    this.attackMode = 1;
                    this.setState((short)5);
                }
                if(this.atFrameEnd()) {
                    this.setState((short)0);
                }
                return true;
            }
            case 15:
            {
                this.moveTowards(this.backDir(), (short)this.getStepLength());
                if(this.atFrameEnd()) {
                    this.setState((short)16);
                }
                return true;
            }
            case 16:
            {
                if(this.atFrameEnd()) {
                    this.setState((short)0);
                }
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    @Override
    public final void alignToTarget() {
        super.alignToTarget();
    }

    public final int takeHit(final Missile missile) {
        switch(this.attributes[3]) {
            // State 16 takes no damage from missiles; takeBlow below does the same for blows.
            case 16:
            {
                return 0;
            }
            default:
            {
                return super.takeHit(missile);
            }
        }
    }

    public final int takeBlow(final Actor actor) {
        switch(this.attributes[3]) {
            case 16:
            {
                return 0;
            }
            default:
            {
                return super.takeBlow(actor);
            }
        }
    }

    @Override
    protected final void onHurt(final Actor actor, final Missile missile) {
        super.onHurt(actor, missile);
    }

    @Override
    protected final void onKilled(final Actor actor, final Missile missile) {
        // mode 2 makes the state-8 lookup use directionTable[8][2], which is row 11. altPose is
        // cleared only after the parent has handled the kill.
        if(this.altPose) {
            this.mode = 2;
        }
        super.onKilled(actor, missile);
        this.altPose = false;
    }

    public final void save(final DataOutputStream out) throws IOException {
        super.save(out);
        out.writeBoolean(this.altPose);
    }

    public final void load(final DataInputStream in) throws IOException {
        super.load(in);
        this.altPose = in.readBoolean();
    }

    static {
        // Each row has four columns, indexed by facing. directionTable holds one row per state
        // 0–16, with one frameTable row per variant, and an empty row leaves the frame unchanged.
        frameTable = new short[][]{
                {0, 0, 1, 2},
                {3, 3, 4, 5},
                {6, 6, 7, 8},
                {12, 12, 13, 14},
                {39, 39, 40, 41},
                {18, 18, 19, 20},
                {18, 18, 19, 20},
                {24, 24, 25, 26},
                {27, 27, 28, 29},
                {30, 30, 31, 32},
                {33, 33, 34, 35},
                {42, 42, 43, 44},
                {36, 36, 37, 38},
                {9, 9, 10, 11},
                {15, 15, 16, 17},
                {47, 47, 48, 49}
        };
        directionTable = new short[][]{
                {0, 12},
                {1, 12},
                new short[0],
                {0},
                {1},
                {2, 3, 4},
                {5, 6, 7},
                {0},
                {8, 9, 11},
                {1, 12},
                new short[0],
                new short[0],
                {1, 12},
                {0},
                {13},
                {15},
                {10}
        };
    }
}
