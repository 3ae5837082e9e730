abstract class Element {
    protected String name;
    protected byte layer;
    protected short width;
    protected short height;

    public static Element create(int id, int type, int index) {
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
        el.valueAt(index);
        return el;
    }

    public final short getWidth() {
        return this.width;
    }

    public final String getName() {
        return this.name;
    }

    public final byte getLayer() {
        return this.layer;
    }

    public final short getHeight() {
        return this.height;
    }

    public abstract short computeSize(int index);

    public abstract boolean apply(Actor actor);

    public abstract int valueAt(int index);

    public abstract int slotAt(int index);
}
