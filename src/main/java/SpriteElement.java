/**
 * Builds an element for one id from the shared GameData tables: the constructor copies that id's
 * price row into stats and its stock row into modifiers. stats[3] caps count in add, and stats[5]
 * is the amount apply takes from count. apply reads its effects from GameData.stocks, not from the
 * copy. add and remove both clamp count and return how much actually moved.
 */
final class SpriteElement extends Element {

    private short[] stats;
    private short[] modifiers;

    public SpriteElement(int id) {
        this.kind = 1;
        this.type = (byte) id;
        this.name = GameData.names[id][0];

        this.stats = new short[GameData.prices[id].length];
        System.arraycopy(GameData.prices[id], 0, this.stats, 0, this.stats.length);

        this.modifiers = new short[GameData.stocks[id].length];
        System.arraycopy(GameData.stocks[id], 0, this.modifiers, 0, this.modifiers.length);
    }

    public final short getStat(int index) {
        // An index outside this range returns -32768 as a marker value instead of throwing.
        if ((index >= 0) && (index <= this.stats.length / GameData.priceColumns)) {
            return this.stats[index];
        }

        return (short) (-32768);
    }

    public final boolean apply(Actor npc) {
        if (npc == null) {
            return false;
        }

        short[] data = GameData.stocks[this.getType()];
        // Each stock row is stockColumns wide. Column 0 picks the effect (-3 changes hp, -1 adds
        // to reserve 2), and columns 1 and 2 bound the random amount.
        for (int i = 0; i < data.length; i += GameData.stockColumns) {
            short value = (short) MathUtil.randomBetween(data[i + 1], data[i + 2]);

            switch (data[i]) {
                case -3:
                    npc.changeHp(value);
                    break;

                case -1:
                    ((GunTurret) npc).addReserve(2, value);
                    break;
            }
        }

        this.count -= this.stats[5];

        return true;
    }

    public final int add(int amount) {
        int temp;
        // Example: count 8, cap 10, add 5 makes 13, so count drops to 10 and 2 is returned as the
        // amount taken.
        if ((temp = (this.count += amount)) > this.stats[3]) {
            this.count = this.stats[3];
            amount -= temp - this.stats[3];
        }

        return amount;
    }

    public final int remove(int amount) {
        int remaining;
        // Example: count 3, remove 5 gives remaining -2, so count becomes 0 and 3 is returned.
        if ((remaining = this.count - amount) < 0) {
            this.count = 0;

            return amount + remaining;
        }
        else {
            this.count = (short) remaining;

            return amount;
        }
    }
}
