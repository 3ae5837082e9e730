/**
 * Abstract base for elements with a name, kind, type and count. Subclasses supply stat lookup,
 * application to an Actor and count changes, and create is the factory for the one concrete
 * variant built here.
 */
abstract class Element {
    protected String name;
    protected byte kind;
    protected short type;
    protected short count;

    /**
     * Returns null unless id is 1 and type is a valid index into GameData.names; otherwise it
     * makes a SpriteElement of that type and passes count to its add.
     */
    public static Element create(int id, int type, int count) {
        if (id == 0) {
            return null;
        }
        if (id != 1) {
            return null;
        }
        if (type >= GameData.names.length || type < 0) {
            return null;
        }
        SpriteElement el = new SpriteElement(type);
        el.add(count);
        return el;
    }

    public final short getType() {
        return this.type;
    }

    public final String getName() {
        return this.name;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final short getCount() {
        return this.count;
    }

    public abstract short getStat(int index);

    public abstract boolean apply(Actor actor);

    public abstract int add(int amount);

    public abstract int remove(int amount);
}
