/**
 * Reset copies attributes 16-21 into stats 21-26, with 18 and 19 crossed into 24 and 23, then
 * enters state 0; each state change restarts frame 0.
 */
public final class Lever extends Actor {
    public final void reset() {
        this.stats = new int[28];
        this.stats[21] = this.attributes[16];
        this.stats[22] = this.attributes[17];
        this.stats[24] = this.attributes[18];
        this.stats[23] = this.attributes[19];
        this.stats[25] = this.attributes[20];
        this.stats[26] = this.attributes[21];
        this.setState((short)0);
    }

    public final void onStateChanged() {
        this.setFrame((short)0);
    }

    public final void onIdle() {
    }

    public final void onWalk() {
    }
}
