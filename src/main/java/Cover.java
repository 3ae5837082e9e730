/**
 * Claims the active-actor slot when the player's point (attributes 8 and 9) is inside this actor's
 * bounds box. The previous holder gets trackIndex -1, flag 256 set and flags 8 and 16 cleared,
 * then attributes[1]'s entry becomes active. update returns true only on that takeover.
 */
public final class Cover extends Actor {
    public final void reset() {
    }

    public final void onStateChanged() {
    }

    public final boolean update() {
        if (Game.activeActor != this) {
            Actor player = Game.player;
            short[] hitBox = this.getBoundsBox();
            if (MathUtil.pointInRect(player.attributes[8], player.attributes[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                if (Game.activeActor != null && Game.activeActor != this) {
                    Game.activeActor.trackIndex = -1;
                    Game.activeActor.setFlag(256);
                    Game.activeActor.clearFlag(8);
                    Game.activeActor.clearFlag(16);
                }
                Game.activeEntry = Game.getEntry(this.attributes[1]);
                Game.activeActor = this;
                return true;
            }
        }
        return false;
    }
}
