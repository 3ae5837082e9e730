/**
 * Controls a Pusher-derived actor whose frame comes from a static table indexed by its state value
 * (attributes[3]) and facing (attributes[15]). onHit advances a step, calls strike on every event
 * frame and moves to state 8 when the animation ends. strike calls takeBlow on qualifying actors
 * whose world box overlaps this actor's move box. A missile or blow arriving outside states 6 and
 * 8 sets flag 128 and moves the actor to state 6.
 */
public final class GuardAi extends Pusher
{
    private static short[][] frameTable;

    public final void onStateChanged() {
        // Rows with no entries keep the current frame; the table has rows for state values 0 to
        // 11, with four columns each.
        if(GuardAi.frameTable[this.attributes[3]].length > 0) {
            super.setFrame(GuardAi.frameTable[this.attributes[3]][this.attributes[15]]);
        }
    }

    @Override
    public final void reset() {
        this.stats = new int[21];
        this.stats[18] = -1;
        this.stats[19] = -1;
        this.stats[1] = this.attributes[16];
        this.stats[8] = this.attributes[21];
        this.stats[20] = this.attributes[19];
    }

    @Override
    public final void onHit() {
        ++this.stepCount;
        if(this.getEventFrame() > 0) {
            this.strike();
        }
        if(this.atFrameEnd()) {
            this.setState((short)8);
        }
    }

    @Override
    public final boolean strike() {
        Actor actor = null;
        final short[] moveBox = this.getMoveBox();
        // The first pass covers every actor slot and wants stats[1] of 6 or 7. The second walks
        // the active ids and wants 4 or 5, so no actor is struck by both passes.
        for(int i = 0; i < Game.actors.length; ++i) {
            if((actor = Game.getActor(i)) != null && actor.testFlag(8)) {
                if(actor.testFlag(16)) {
                    if(!actor.hasFlag(16)) {
                        if(actor.stats[1] == 6 || actor.stats[1] == 7) {
                            if(MathUtil.boxesOverlap(moveBox, actor.getBoxInWorld())) {
                                actor.takeBlow(this);
                            }
                        }
                    }
                }
            }
        }
        for(int j = 0; j < Game.activeCount; ++j) {
            if((actor = Game.getActor((int)Game.activeIds[j])) != null && actor.testFlag(8)) {
                if(!actor.hasFlag(16)) {
                    if(actor.stats[1] == 4 || actor.stats[1] == 5) {
                        if(!actor.testFlag(128)) {
                            if(!actor.testFlag(256)) {
                                if(actor != this) {
                                    if(MathUtil.boxesOverlap(moveBox, actor.getBoxInWorld())) {
                                        actor.takeBlow(this);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final void onDead() {
    }

    @Override
    public final int takeHit(final Missile missile) {
        // While in state 6 or 8, further hits return 0 and cannot restart state 6; takeBlow keeps
        // the same rule.
        if(this.attributes[3] != 6) {
            if(this.attributes[3] != 8) {
                this.setFlag(128);
                this.setState((short)6);
                return 1;
            }
        }
        return 0;
    }

    @Override
    public final int takeBlow(final Actor actor) {
        if(this.attributes[3] != 6) {
            if(this.attributes[3] != 8) {
                this.setFlag(128);
                this.setState((short)6);
                return 1;
            }
        }
        return 0;
    }

    static {
        GuardAi.frameTable = new short[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, new short[0], new short[0], new short[0], new short[0], { 2, 2, 2, 2 }, new short[0], { 3, 3, 3, 3 }, new short[0], new short[0], new short[0] };
    }
}
