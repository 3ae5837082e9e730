import javax.microedition.lcdui.Canvas;

public final class KeyState {
    /**
     * Bit mask of keys down as of the latest poll, while pressed keeps only the bits that went
     * from up to down on that poll.
     */
    private static int held;
    private static int pressed;
    private static int doubleTapped;
    private static int lastPressed;
    /**
     * Polls since lastPressed was recorded; the same mask pressed again counts as a double tap
     * only while this is below 6.
     */
    private static int framesSince;
    /**
     * Key bits written from outside this class; poll reads them whenever queueHead is zero.
     */
    public static int queued;
    
    private static int[] keyQueue = new int[6];
    private static int queueLength;
    private static int queueHead;

    public static void reset() {
        held = 0;
        pressed = 0;
        doubleTapped = 0;
        lastPressed = 0;
        framesSince = 0;
        queued = 0;
        
        // With the buffer and head cleared, the next poll reads queued again.
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueLength = 0;
    }

    public static void poll() {
        int current;
        int i;
        if (queueHead == 0) {
            current = queued;
        } else {
            current = keyQueue[queueHead];
            // The head wraps modulo the buffer length of 6.
            queueHead = (queueHead + 1) % 6;
        }
        
        i = current;
        // Only newly down bits survive: held 1 and current 3 give pressed 2.
        pressed = ~held & i;
        held = i;
        
        framesSince++;
        if (pressed != 0) {
            // Example: mask 4 is pressed, released, then pressed again three polls later;
            // framesSince is 3, so doubleTapped becomes 4 and lastPressed clears, so a third tap
            // starts a new window.
            if (lastPressed != 0 && framesSince < 6 && lastPressed == pressed) {
                doubleTapped = pressed;
                lastPressed = 0;
            } else {
                framesSince = 0;
                doubleTapped = 0;
                lastPressed = pressed;
            }
        } else if (doubleTapped != 0) {
            // A double tap lasts one poll and clears on the next poll with no new press.
            doubleTapped = 0;
        }
    }

    public static boolean isHeld(int mask) {
        if ((held & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyPressed() {
        if (pressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean isDoubleTapped(int mask) {
        if ((doubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressed(int mask) {
        // A zero mask asks whether nothing was newly pressed.
        if (mask == 0 && pressed == 0) {
            return true;
        }
        if ((pressed & mask) != 0) {
            return true;
        }
        return false;
    }

    // Maps a raw key code to the game's internal key bit mask.
    public static int keyToMask(int keyCode) {
        // Each result is a single bit, so results can be OR'd together; codes 1 to 5 share bits
        // with number keys 2, 8, 4, 6 and 5, and unmapped codes give 0.
        switch (keyCode) {
            case -1:
                return 32768;
            case 1:
            case Canvas.KEY_NUM2:
                return 1;
            case 2:
            case Canvas.KEY_NUM8:
                return 2;
            case 3:
            case Canvas.KEY_NUM4:
                return 4;
            case 4:
            case Canvas.KEY_NUM6:
                return 8;
            case 5:
            case Canvas.KEY_NUM5:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM3:
                return 64;
            case Canvas.KEY_NUM7:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
        }
        return 0;
    }
}
