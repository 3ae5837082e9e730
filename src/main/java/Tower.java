public final class Tower extends Actor {
    public final void reset() {
        int[] actorStats = new int[21];
        this.stats = actorStats;
    }

    public final void onStateChanged() {
    }
}
