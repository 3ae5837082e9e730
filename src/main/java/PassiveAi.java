/**
 * Actor whose state changes set its frame from a static table, picked by attributes[3] as the row
 * and attributes[15] as the column, skipping rows with no entries.
 */
public final class PassiveAi extends Actor
{
    private static short[][] frameTable;

    public final void reset() {
        this.stats = new int[21];
    }

    @Override
    public final void onStateChanged() {
        // Empty rows leave the frame unchanged; non-empty rows have four entries, so
        // attributes[15] must be 0 to 3.
        if(PassiveAi.frameTable[this.attributes[3]].length > 0) {
            this.setFrame(PassiveAi.frameTable[this.attributes[3]][this.attributes[15]]);
        }
    }

    static {
        // Rows 3 and 4 repeat rows 0 and 1.
        PassiveAi.frameTable = new short[][] { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, new short[0], { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] };
    }
}
