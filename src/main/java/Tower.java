/**
 * Reset only allocates a 21-entry stats array; state changes do nothing.
 */
public final class Tower extends Actor {
    public final void reset() {
        this.stats = new int[21];
    }

    public final void onStateChanged() {
    }
}
