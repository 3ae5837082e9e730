/**
 * Becomes the active actor on update either unconditionally (activation 0) or when the player's
 * point is inside its bounds (activation 1); other activation values never trigger it.
 */
public final class Switch extends Actor {

    private int activation;
    private boolean consumed;

    public final void reset() {
        this.stats = new int[21];
    }

    public final void onStateChanged() {
    }

    public Switch(int activation) {
        this.consumed = false;
        this.activation = activation;
    }

    public final boolean update() {
        // activate has no effect once this is already active, so calling it on every update only
        // takes over once.
        if (this.activation == 0) { activate(); return true; }
        if (this.activation == 1 && Game.activeActor != this) {
            Actor player = Game.player;
            short[] hitBox = this.getBoundsBox();
            if (MathUtil.pointInRect(player.attributes[8], player.attributes[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                activate();
            }
        }
        // Returns true whether or not anything happened, unlike Cover.update.
        return true;
    }

    public final void activate() {
        if (Game.activeActor != this) {
                int i;
                if (Game.activeActor != null && Game.activeActor != this) {
                    Game.activeActor.trackIndex = -1;
                    setFlag(256);
                }
                Game.activeEntry = Game.getEntry(this.attributes[1]);
                Game.activeActor = this;
                // Clears the selection and returns a player that has flag 8 to state 0; the loop
                // body runs exactly once.
                Game.selectedIndex = -1;
                for (i = 0; i <= 0; ++i) {
                    if (Game.player.testFlag(8)) {
                        Game.player.setState((short)0);
                    }
                }
                KeyState.reset();
        }
    }
}
