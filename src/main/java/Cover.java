public final class Cover extends Actor {
    public final void reset() {
    }

    public final void onStateChanged() {
    }

    public final boolean update() {
        if (World.activeActor != this) {
            Actor player = World.player;
            short[] hitBox = this.getBoundsBox();
            if (Collision.pointInRect(player.attributes[8], player.attributes[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                if (World.activeActor != null && World.activeActor != this) {
                    World.activeActor.animIndex = -1;
                    World.activeActor.setFlag(256);
                    World.activeActor.clearFlag(8);
                    World.activeActor.clearFlag(16);
                }
                World.activeEntry = World.getEntry(this.attributes[1]);
                World.activeActor = this;
                return true;
            }
        }
        return false;
    }
}
