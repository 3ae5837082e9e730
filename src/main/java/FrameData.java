/*
 * Loads and queries packed animation data for a multi-part figure, and draws its frames through
 * the shared static Sprite table. load reads every table from a stream in one fixed order. An
 * animation is a run of frame references, and each reference points to a frame whose part entries
 * give a sprite frame, an offset and a transform for one part. Callers hold a two-short state
 * (frame, tick within frame) that advanceFrame steps and isLastFrame tests. drawWithPalette picks
 * the sprite each part uses, and that choice persists in activeSprites for later drawParts and
 * drawAt calls.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FrameData {
    /**
     * Sprite index actually drawn per part; starts equal to partSpriteIds and is overwritten by
     * drawWithPalette.
     */
    private short[] activeSprites;
    private short partCount;
    /**
     * Base sprite id per part; drawParts matches a key's part id against these to find the part.
     */
    private short[] partSpriteIds;
    /**
     * Alternate sprite ids per part, chosen by a palette entry's high byte minus one.
     */
    private short[][] partAltSprites;
    private short[][] partSubFrames;
    /**
     * Number of part entries in each frame.
     */
    private byte[] frameSubCounts;
    private short frameCount;
    /**
     * Two bytes per frame: its box index in zoneData, then its box index in zoneData2.
     */
    private byte[] frameIndexBytes;
    /**
     * Packed entries: bits 28-30 transform, 18-27 keyTable index, 9-17 signed dx, 0-8 signed dy.
     */
    private int[] partEntries;
    private short partEntryCount;
    /**
     * Start of each frame's run in partEntries, with one extra slot after the last frame.
     */
    private short[] frameOffsets;
    private byte[] animPartBytes;
    private short animCount;
    private byte[] animCounts;
    /**
     * Start of each animation in frameRefs, counted in shorts, so frame i sits at offset + 2i.
     */
    private short[] animOffsets;
    /**
     * High 16 bits are a part's sprite id, low 16 bits the frame inside that sprite.
     */
    private int[] keyTable;
    private short keyCount;
    /**
     * Two shorts per animation frame: frame index in bits 0-9 and duration in ticks in bits 10-14,
     * then four 4-bit flag fields.
     */
    private short[] frameRefs;
    private short frameRefCount;
    private short[] zoneData;
    private short zoneCount;
    private short[] zoneData2;
    private short zone2Count;
    private byte[] boxData;
    private short boxCount;
    /**
     * Used when drawWithPalette gets null; load leaves it zero-filled, so every part uses its base
     * sprite.
     */
    private short[] defaultFrames;
    /**
     * Shared by all instances and indexed by activeSprites and partAltSprites, so setSprites must
     * run before any drawing.
     */
    private static Sprite[] sprites;
    /**
     * Returned by getBox, so a box is overwritten by the next getBox call of the same kind.
     */
    private static short[] scratchA = new short[4];
    private static short[] scratchB = new short[4];

    public static void setSprites(Sprite[] sprites) {
        FrameData.sprites = sprites;
    }

    public static Sprite[] getSprites() {
        return sprites;
    }

    /**
     * Ignores x, y, mirror and frames: draws frame params[0] at the fixed point (120, 160) with
     * the default palette and does not advance.
     */
    public final void drawCentered(Graphics g, int animIndex, short[] params, int x, int y, boolean mirror, short[] frames) {
        drawWithPalette(g, animIndex, params[0], 120, 160, false, null);
    }

    /**
     * Draws frame params[0] unmirrored, then steps params as an animation state, so it should be
     * called once per tick.
     */
    public final void drawAt(Graphics g, int animIndex, short[] params, int x, int y, boolean mirror) {
        drawParts(g, animIndex, params[0], x, y, false);
        advanceFrame((short)animIndex, params);
    }

    public final void drawWithPalette(Graphics g, int animIndex, int frameIndex, int screenX, int screenY, boolean mirror, short[] palette) {
        short[] frameSet = palette == null ? defaultFrames : palette;
        for (int i = 0; i < partCount; i++) {
            // High byte picks the sprite (0 is the base, n is alternate n-1), and the low byte
            // goes to applyPalette with the base sprite as source; 0x0203 selects
            // partAltSprites[i][1] with code 3.
            int subFrameIndex = frameSet[i] >> 8 & 0xFF;
            int armorCode = frameSet[i] & 0xFF;
            activeSprites[i] = (subFrameIndex == 0) ? partSpriteIds[i] : partAltSprites[i][subFrameIndex - 1];
            sprites[activeSprites[i]].applyPalette(sprites[partSpriteIds[i]], armorCode);
        }
        drawParts(g, animIndex, frameIndex, screenX, screenY, mirror);
    }

    public final void drawParts(Graphics g, int animIndex, int frameIndex, int screenX, int screenY, boolean mirror) {
        // frameIndex counts frames within the animation; the low 10 bits of its first reference
        // short give the frame in the shared tables.
        int entryIndex = frameRefs[animOffsets[animIndex] + (frameIndex << 1)] & 1023;
        for (int i = 0; i < frameSubCounts[entryIndex]; i++) {
            int keyIndex = frameOffsets[entryIndex] + i;
            int keyValue = partEntries[keyIndex] >> 18 & 1023;
            int dx = partEntries[keyIndex] >> 9 & 511;
            int dy = partEntries[keyIndex] & 511;
            int transform = partEntries[keyIndex] >> 28 & 7;
            // sign-extend the 9-bit offsets
            if ((dx & 256) != 0) dx |= -512;
            if ((dy & 256) != 0) dy |= -512;
            // Every key's part id must appear in partSpriteIds, or the search stops at partCount
            // and activeSprites is read out of range.
            int partId = keyTable[keyValue] >> 16 & 65535;
            int spriteFrame = keyTable[keyValue] & 65535;
            int partIndex = 0;
            while (partIndex < partCount) {
                if (partSpriteIds[partIndex] == partId) break;
                partIndex++;
            }
            Sprite sprite = sprites[activeSprites[partIndex]];
            if (mirror) {
                // swap each transform for its horizontally mirrored counterpart
                transform = transform == 0 ? 4 : transform == 4 ? 0 : transform == 2 ? 5 : transform == 5 ? 2 : transform == 1 ? 6 : transform == 3 ? 7 : transform == 6 ? 1 : transform == 7 ? 3 : transform;
                // Reflects the part about x = 0 so its far edge lands at -dx; height is used for
                // the swapped transforms 1, 3, 6 and 7, width otherwise. dx 10 with width 8
                // becomes -18, spanning -18 to -10.
                dx = -dx - ((transform == 1 || transform == 3 || transform == 6 || transform == 7) ? sprite.getFrameHeight(spriteFrame) : sprite.getFrameWidth(spriteFrame));
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            sprite.drawFrame(g, spriteFrame, screenX + dx, screenY + dy, 20, transform);
        }
    }

    /**
     * which 1 reads the frame's first box byte into zoneData, and 2 reads the second into
     * zoneData2; each byte times 4 is the box start, and any other value gives null.
     */
    public final short[] getBox(byte which, int animIndex, int frameIndex) {
        int entryIndex = frameRefs[animOffsets[animIndex] + (frameIndex << 1)] & 1023;
        switch (which) {
            case 1:
                int boxIndex = (frameIndexBytes[entryIndex << 1] & 255) << 2;
                System.arraycopy(zoneData, boxIndex, scratchB, 0, 4);
                return scratchB;
            case 2:
                boxIndex = (frameIndexBytes[(entryIndex << 1) + 1] & 255) << 2;
                System.arraycopy(zoneData2, boxIndex, scratchA, 0, 4);
                return scratchA;
            default:
                return null;
        }
    }

    public final boolean hasFrameFlags(int animIndex, int frameIndex) {
        // A nonzero second reference short means at least one of the four flag nibbles is set.
        short flags = frameRefs[animOffsets[animIndex] + (frameIndex << 1) + 1];
        if (flags != 0) return true;
        return false;
    }

    public final int getHitType(int animIndex, int frameIndex) {
        short flags = frameRefs[animOffsets[animIndex] + (frameIndex << 1) + 1];
        return flags & 15;
    }

    public final int getFrameEffect(int animIndex, int frameIndex) {
        short flags = frameRefs[animOffsets[animIndex] + (frameIndex << 1) + 1];
        return (flags & 240) >> 4;
    }

    public final int getStepLength(int animIndex, int frameIndex) {
        short flags = frameRefs[animOffsets[animIndex] + (frameIndex << 1) + 1];
        return (flags & 3840) >> 8;
    }

    /**
     * The short sign-extends, but masking with 0xF000 before shifting keeps the result in 0-15.
     */
    public final int getEventCode(int animIndex, int frameIndex) {
        short flags = frameRefs[animOffsets[animIndex] + (frameIndex << 1) + 1];
        return (flags & '\uf000') >> 12;
    }

    /**
     * Compares ticks, not frames: durations 2 and 3 total 5, and state {1, 2} has reached 2 + 2 =
     * 4, the last tick.
     */
    public final boolean isLastFrame(int animIndex, short[] state) {
        int totalFrames = 0;
        for (int i = 0; i < animCounts[animIndex]; i++) {
            totalFrames += frameRefs[animOffsets[animIndex] + (i << 1)] >> 10 & 31;
        }
        int currentOffset = 0;
        for (int i = 0; i < state[0]; i++) {
            currentOffset += frameRefs[animOffsets[animIndex] + (i << 1)] >> 10 & 31;
        }
        int currentFrame = currentOffset + state[1];
        if (currentFrame == totalFrames - 1) return true;
        return false;
    }

    public final int getFrameDuration(int animIndex, int frameIndex) {
        return frameRefs[animOffsets[animIndex] + (frameIndex << 1)] >> 10 & 31;
    }

    /**
     * With durations 2 and 3 the state runs {0,0}, {0,1}, {1,0}, {1,1}, {1,2} and then wraps to
     * {0,0}; a duration of 0 acts like 1.
     */
    public final void advanceFrame(short animIndex, short[] state) {
        state[1] += 1;
        if (state[1] < (frameRefs[animOffsets[animIndex] + (state[0] << 1)] >> 10 & 31)) return;
        state[1] = 0;
        state[0] += 1;
        if (state[0] < animCounts[animIndex]) return;
        state[0] = 0;
    }

    /**
     * The stream must match this order exactly, with each count read before its table.
     */
    public static FrameData load(DataInputStream in) throws IOException {
        FrameData data = new FrameData();
        data.partCount = in.readShort();
        data.partSpriteIds = new short[data.partCount];
        data.activeSprites = new short[data.partCount];
        data.partSubFrames = new short[data.partCount][];
        data.partAltSprites = new short[data.partCount][];
        for (int i = 0; i < data.partCount; i++) {
            data.partSpriteIds[i] = in.readShort();
            data.activeSprites[i] = data.partSpriteIds[i];
        }
        for (int i = 0; i < data.partCount; i++) {
            short count = in.readShort();
            data.partSubFrames[i] = new short[count];
            for (int j = 0; j < count; j++) {
                data.partSubFrames[i][j] = in.readShort();
            }
        }
        // Alternate-sprite counts are single bytes, unlike the short counts above.
        for (int i = 0; i < data.partCount; i++) {
            byte count = in.readByte();
            data.partAltSprites[i] = new short[count];
            for (int j = 0; j < count; j++) {
                data.partAltSprites[i][j] = in.readShort();
            }
        }
        data.keyCount = in.readShort();
        data.keyTable = new int[data.keyCount];
        for (int i = 0; i < data.keyCount; i++) {
            data.keyTable[i] = in.readInt();
        }
        data.frameCount = in.readShort();
        data.frameIndexBytes = new byte[data.frameCount << 1];
        in.readFully(data.frameIndexBytes);
        data.frameSubCounts = new byte[data.frameCount];
        in.readFully(data.frameSubCounts);
        // Reads frameCount + 1 offsets.
        data.frameOffsets = new short[data.frameCount + 1];
        for (int i = 0; i < data.frameOffsets.length; i++) {
            data.frameOffsets[i] = in.readShort();
        }
        data.partEntryCount = in.readShort();
        data.partEntries = new int[data.partEntryCount];
        for (int i = 0; i < data.partEntryCount; i++) {
            data.partEntries[i] = in.readInt();
        }
        data.animCount = in.readShort();
        data.animPartBytes = new byte[data.animCount];
        in.readFully(data.animPartBytes);
        data.animCounts = new byte[data.animCount];
        in.readFully(data.animCounts);
        data.animOffsets = new short[data.animCount + 1];
        for (int i = 0; i < data.animOffsets.length; i++) {
            data.animOffsets[i] = in.readShort();
        }
        data.frameRefCount = in.readShort();
        // Two shorts per counted reference.
        data.frameRefs = new short[data.frameRefCount << 1];
        for (int i = 0; i < data.frameRefs.length; i++) {
            data.frameRefs[i] = in.readShort();
        }
        data.zoneCount = in.readShort();
        data.zone2Count = in.readShort();
        data.zoneData = new short[data.zoneCount << 2];
        data.zoneData2 = new short[data.zone2Count << 2];
        for (int i = 0; i < data.zoneData.length; i++) {
            data.zoneData[i] = in.readShort();
        }
        for (int i = 0; i < data.zoneData2.length; i++) {
            data.zoneData2[i] = in.readShort();
        }
        data.boxCount = in.readShort();
        // Five bytes per box record.
        data.boxData = new byte[data.boxCount * 5];
        in.readFully(data.boxData);
        if (data.defaultFrames == null) {
            data.defaultFrames = new short[data.partCount];
        }
        short[] temp = new short[data.partCount];
        System.arraycopy(data.defaultFrames, 0, temp, 0, data.partCount);
        return data;
    }

    public final void markSpriteUsage(long[] usageBitset) {
        for (int i = 0; i < partSpriteIds.length; i++) {
            // Sprite id n sets bit n % 64 of word n / 64, so id 70 sets bit 6 of word 1; the array
            // needs a word for the largest id.
            usageBitset[partSpriteIds[i] / 64] |= 1L << partSpriteIds[i] % 64;
            for (int j = 0; j < partAltSprites[i].length; j++) {
                usageBitset[partAltSprites[i][j] / 64] |= 1L << partAltSprites[i][j] % 64;
            }
        }
    }

    /**
     * partSpriteIds, partAltSprites, frameOffsets and animOffsets are kept, so markSpriteUsage
     * still works, but drawing and every frame query afterwards read nulled arrays.
     */
    public final void releaseData() {
        keyTable = null;
        frameIndexBytes = null;
        frameSubCounts = null;
        partEntries = null;
        animPartBytes = null;
        animCounts = null;
        frameRefs = null;
        zoneData = null;
        zoneData2 = null;
        boxData = null;
    }
}
