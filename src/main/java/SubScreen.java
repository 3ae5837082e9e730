import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SubScreen {

    // Offset cuộn của bản đồ
    private static short offsetX;
    private static short offsetY;

    // Player đang được vẽ trong map
    private static Actor player;

    // Viewport rect:
    // [?, x, y, width, height]
    private static int[] viewRect;

    // Blink / animation tick cho marker người chơi
    private static int blinkTick;

    private SubScreen() {
        // no instance
    }

    public static void setPlayer(Actor player) {
        SubScreen.player = player;
    }

    /*
     * Set viewRect và tính offset từ chênh lệch giữa
     * tâm viewport mới và tâm của vùng tham chiếu
     */
    public static void setViewRect(int[] viewRect) {
        // The array is kept by reference, and index 0 is not read here. Centring example: a
        // viewport at x 20 with width 200 has centre 120, and a reference at x 40 with width 160
        // also has centre 120, so offsetX is 0.
        SubScreen.viewRect = viewRect;

        // Tâm map hiện tại (theo viewport mới)
        int mapCenterX = viewRect[1] + viewRect[3] / 2;
        int mapCenterY = viewRect[2] + viewRect[4] / 2;

        // Tâm của vùng tham chiếu
        int playerScreenX = GameScreen.getSpriteEntries(327936)[0][1]
                + GameScreen.getSpriteEntries(327936)[0][3] / 2;
        int playerScreenY = GameScreen.getSpriteEntries(327936)[0][2]
                + GameScreen.getSpriteEntries(327936)[0][4] / 2;

        // Offset = chênh lệch giữa hai tâm
        offsetX = (short) (mapCenterX - playerScreenX);
        offsetY = (short) (mapCenterY - playerScreenY);
    }

    /**
     * Nothing is drawn until setViewRect has been called.
     */
    public static void render(Graphics graphics) {
        // Chưa có viewport thì không vẽ
        if (viewRect == null) {
            return;
        }

        Game.setClip(graphics, viewRect, true);

        // The grid assumes a 240x320 screen and is centred on it, one line every 16 px. For width
        // 200, vertical lines run at x 20, 36, ... up to 212.
        graphics.setColor(0x2d, 0x60, 0x34); // Xanh lá đậm

        // Vẽ lưới dọc
        for (int x = (240 - viewRect[3]) / 2;
                x < (240 + viewRect[3]) / 2;
                x += 16) {

            graphics.drawLine(
                    x + offsetX,
                    (320 - viewRect[4]) / 2 + offsetY,
                    x + offsetX,
                    (320 + viewRect[4]) / 2 + offsetY
            );
        }

        // Vẽ lưới ngang
        for (int y = (320 - viewRect[4]) / 2;
                y < (320 + viewRect[4]) / 2;
                y += 16) {

            graphics.drawLine(
                    (240 - viewRect[3]) / 2 + offsetX,
                    y + offsetY,
                    (240 + viewRect[3]) / 2 + offsetX,
                    y + offsetY
            );
        }

        // Duyệt danh sách marker (không vẽ gì)
        for (int i = 0; i < Game.actors.length; i++) {
        }

        // Không có player -> không vẽ marker
        if (player == null) {
            return;
        }

        /*
         * Lấy vị trí player theo game map
         * 100000 là hệ số tỉ lệ
         */
        short playerMapX = player.attributes[8];
        short playerMapY = player.attributes[9];

        // Normalize về 0–100000
        int normX = playerMapX * 100000 / TileMap.getWidth();
        // TileMap width and height must be non-zero. The position is scaled to 0..100000 of the
        // map size before dividing, so integer division keeps precision. For example, x 50 on a
        // width of 200 gives 25000.
        int normY = playerMapY * 100000 / TileMap.getHeight();

        // Convert sang toạ độ viewport thật
        int screenX = normX * GameScreen.getSpriteEntries(327936)[0][3] / 100000
                + GameScreen.getSpriteEntries(327936)[0][1];
        // The scaled position is mapped into the reference rectangle. For example, 25000 of width
        // 160 plus left edge 40 gives 80.
        int screenY = normY * GameScreen.getSpriteEntries(327936)[0][4] / 100000
                + GameScreen.getSpriteEntries(327936)[0][2];

        // Nhấp nháy vị trí player
        if (blinkTick++ > 5) {

            // Outer ring (vàng)
            graphics.setColor(0xffff00);
            graphics.fillArc(
                    screenX - 6 + offsetX,
                    screenY - 6 + offsetY,
                    12, 12,
                    0, 360
            );

            // Inner dot (đỏ)
            graphics.setColor(0xff0000);
            graphics.fillArc(
                    screenX - 4 + offsetX,
                    screenY - 4 + offsetY,
                    8, 8,
                    0, 360
            );

            // Text "Vị trí hiện tại"
            Font old = graphics.getFont();
            // The caller's font is saved so it can be restored after the label.
            graphics.setFont(Font.getFont(0, 0, 16));

            MathUtil.drawOutlinedString(
                    graphics,
                    "Vị trí hiện tại",
                    screenX + 10 + offsetX,
                    screenY
                    - graphics.getFont().getHeight() / 2
                    + offsetY,
                    20,
                    0xffff00,
                    0
            );

            graphics.setFont(old);
        }

        // Reset blink
        if (blinkTick > 10) {
            // blinkTick runs through 0..10, and the marker shows while its old value is 6..10,
            // which is 5 of every 11 renders.
            blinkTick = 0;
        }

        // Vẽ frame 327936 tại tâm màn hình cộng offset
        GameScreen.drawFrame(
                graphics,
                327936,
                120 + offsetX,
                160 + offsetY
        );

        Game.resetClip(graphics);
    }

    public static void scroll() {
        if (viewRect == null) {
            return;
        }

        int mapCenterX = viewRect[1] + viewRect[3] / 2;
        int mapCenterY = viewRect[2] + viewRect[4] / 2;

        // Only one direction moves per call, in the order 1, 2, 4, 8. A 6 px step that crosses the
        // viewport centre is undone rather than clamped, so movement can stop up to 5 px short.
        // 120 and 160 are half the 240x320 screen.
        if (KeyState.isHeld(1)) {
            offsetY += 6;
            if (offsetY + 160 > mapCenterY) {
                offsetY -= 6;
            }
        } else if (KeyState.isHeld(2)) {
            offsetY -= 6;
            if (offsetY + 160 < mapCenterY) {
                offsetY += 6;
            }
        } else if (KeyState.isHeld(4)) {
            offsetX += 6;
            if (offsetX + 120 > mapCenterX) {
                offsetX -= 6;
            }
        } else if (KeyState.isHeld(8)) {
            offsetX -= 6;
            if (offsetX + 120 < mapCenterX) {
                offsetX += 6;
            }
        }
    }
}
