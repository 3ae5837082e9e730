/*
 * Shows a grid of items a page at a time and moves a cursor over them from key presses. setItems
 * must come first to supply items and per-slot cells, handleInput moves the cursor and scrolls by
 * rows, and draw hands each visible slot to GameScreen.
 */
import javax.microedition.lcdui.Graphics;

final class PagedList {
    private int kind;
    private int[][] cells;
    private Object[] items;
    private int cursor;
    private int top;
    private int cols;
    private int rows;
    private int count;
    
    public boolean drawEmpty;
    public boolean bounded;
    public boolean horizontalInput;
    public boolean verticalInput;

    public PagedList(int kind) {
        this.kind = kind;
    }

    public final void setItems(Object[] items, int[][] cells, int width, int height) {
        this.items = items;
        this.cells = cells;
        this.cols = width;
        this.rows = height;
        
        int total = width * height;
        // Rounds the item total up to whole pages, at least one: 7 items on a 2 by 2 page give 4,
        // then 8, and 0 items give 4. A zero width or height makes the division throw.
        this.count = this.items.length / total * total;
        
        if (this.items.length % total > 0 || this.count == 0) {
            this.count += total;
        }
        
        if (this.cursor >= this.count) {
            this.cursor = this.count - 1;
        }
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final Object getSelected() {
        if (this.cursor >= 0 && this.cursor < this.items.length) {
            return this.items[this.cursor];
        }
        return null;
    }

    public final void draw(Graphics g) {
        for (int i = this.top; i < this.top + this.cols * this.rows; i++) {
            // Missing or null items are drawn only with drawEmpty. cells is indexed by slot within
            // the page, so it needs cols times rows entries.
            if (i < this.items.length && this.items[i] != null || this.drawEmpty) {
                Object content = null;
                if (i < this.items.length) {
                    content = this.items[i];
                }
                
                GameScreen.drawMenuItem(g, this.kind, this.cursor == i, this.cells[i - this.top], content, this);
            }
        }
    }

    // Key masks are the ones produced by KeyState.keyToMask.
    public final int handleInput() {
        int max;
        // When bounded, the cursor can reach the padding slots counted by setItems; otherwise it
        // stops at the last item.
        if (this.bounded) {
            max = this.count;
        } else {
            max = this.items.length;
        }
        
        if (this.horizontalInput) {
            if (KeyState.isPressed(4)) {
                KeyState.reset();
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
            } else if (KeyState.isPressed(8)) {
                KeyState.reset();
                this.cursor++;
                if (this.cursor >= max) {
                    this.cursor = max - 1;
                }
            }
        }
        
        if (this.verticalInput) {
            if (KeyState.isPressed(1)) {
                KeyState.reset();
                this.cursor -= this.cols;
                // Vertical moves wrap to the far end, not to the same column: with 2 columns,
                // cursor 1 moving up becomes max-1.
                if (this.cursor < 0) {
                    this.cursor = max - 1;
                }
            } else if (KeyState.isPressed(2)) {
                KeyState.reset();
                this.cursor += this.cols;
                if (this.cursor >= max) {
                    this.cursor = 0;
                }
            }
        }
        
        int visible = this.cols * this.rows;
        // Scrolls at most one row per call, so after a wrap the page catches up with the cursor
        // over later calls.
        if (this.cursor < this.top) {
            this.top -= this.cols;
        } else if (this.cursor >= this.top + visible) {
            this.top += this.cols;
        }
        
        // These masks are checked after any cursor move, and 0 means neither was pressed.
        if (KeyState.isPressed(16512)) {
            KeyState.reset();
            return -1;
        }
        if (KeyState.isPressed(40960)) {
            KeyState.reset();
            return -2;
        }
        return 0;
    }
}
