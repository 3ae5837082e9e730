public final class Switch extends Actor {

    private int mode2;
    private boolean consumed;

    public final void reset() {
        int[] actorStats = new int[21];
        this.stats = actorStats;
    }

    public final void onStateChanged() {
    }

    public Switch(int mode) {
        this.consumed = false;
        this.mode2 = mode;
    }

    public final boolean update() {
        if (this.mode2 == 0) { activate(); return true; }
        if (this.mode2 == 1 && World.activeActor != this) {
            Actor player = World.player;
            short[] hitBox = this.getBoundsBox();
            if (Collision.pointInRect(player.attributes[8], player.attributes[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                int i;
                if (World.activeActor != null && World.activeActor != this) {
                    World.activeActor.animIndex = -1;
                    setFlag(256);
                }
                World.activeEntry = World.getEntry(this.attributes[1]);
                World.activeActor = this;
                World.selectedIndex = -1;
                for (i = 0; i <= 0; ++i) {
                    if (World.partyMembers[0].testFlag(8)) {
                        World.partyMembers[0].setState((short)0);
                    }
                }
                KeyState.reset();
            }
        }
        return true;
    }
}
