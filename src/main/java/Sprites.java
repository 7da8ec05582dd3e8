/**
 * The image, sprite and animation tables over PackedImages, and sprite drawing.
 *
 * The game's art is missing, so these tables stand in for its tables and describe the blank
 * placeholders shipped in /image.dat: every image is a flat block (the font images are wide
 * enough for Battle's placeholder glyphs), every sprite is an 8 by 8 block of an image, and every
 * animation has four frames of one piece, a horse block coloured by its coat.
 */
public final class Sprites {

    /**
     * Size of each image.
     */
    static final short[] imageWidths = new short[128];
    static final short[] imageHeights = new short[128];

    /**
     * Per sprite: its image, its size, and its origin, the offset (zero or negative) at which its
     * image is drawn from the sprite's position.
     */
    static final short[] imageIndex = new short[256];
    static final short[] widths = new short[256];
    static final short[] heights = new short[256];
    static final short[] sourceX = new short[256];
    static final short[] sourceY = new short[256];

    /**
     * Per animation: its first frame (one entry more closes the last one), its box and pivot.
     */
    static final short[] partStart = new short[9];
    static final short[] frameWidths = new short[8];
    static final short[] frameHeights = new short[8];
    static final short[] pivotX = new short[8];
    static final short[] pivotY = new short[8];

    /**
     * Per frame: its first piece (one entry more closes the last one), the ticks it lasts, and
     * its attach point in attachX, where a rider overlay is placed.
     */
    static final short[] frameRanges = new short[33];
    static final byte[] frameSpan = new byte[32];
    static final short[] frameIndex = new short[32];
    static final short[] attachX = {18};

    /**
     * Per piece: a sprite (isSprite 1) or an image (isSprite 0), its place in the frame box and
     * its flip (0 none, 1 horizontal, 2 vertical).
     */
    static final short[] spriteIndex = new short[32];
    static final byte[] isSprite = new byte[32];
    static final short[] partX = new short[32];
    static final short[] partY = new short[32];
    static final byte[] partFlags = new byte[32];

    /**
     * Ticks an animation advances per update.
     */
    static final int frameStep = 1;

    static {
        for (int i = 0; i < imageWidths.length; i++) {
            imageWidths[i] = 16;
            imageHeights[i] = 16;
        }
        // The font images are 75 to 84, all but 78.
        for (int i = 75; i <= 84; i++) {
            if (i != 78) {
                imageWidths[i] = (short) (Battle.textFontData.length() * 6);
                imageHeights[i] = 13;
            }
        }
        for (int i = 0; i < imageIndex.length; i++) {
            imageIndex[i] = (short) (1 + i % 70);
            widths[i] = 8;
            heights[i] = 8;
        }
        for (int i = 0; i < partStart.length; i++) {
            partStart[i] = (short) (i * 4);
        }
        for (int i = 0; i < frameWidths.length; i++) {
            frameWidths[i] = 16;
            frameHeights[i] = 16;
        }
        for (int i = 0; i < frameRanges.length; i++) {
            frameRanges[i] = (short) i;
        }
        for (int i = 0; i < spriteIndex.length; i++) {
            frameSpan[i] = 2;
            // Sprites 0xcd to 0xf0 have one copy per coat, so the horse takes its coat's colour.
            spriteIndex[i] = 0xcd;
            isSprite[i] = 1;
        }
    }

    private Sprites() {
    }

    static void drawSprite(PackedImages g, int id, int x, int y) {
        drawSpriteMirror(g, id, x, y, 0);
    }

    /**
     * Mirror 0 draws as stored, 1 flips horizontally and 2 vertically.
     */
    static void drawSpriteMirror(PackedImages g, int id, int x, int y, int mirror) {
        g.drawImageTransformed(imageIndex[id], x, y, widths[id], heights[id], sourceX[id], sourceY[id], mirror);
    }

    /**
     * Draws only the top-left w by h of the sprite.
     */
    static void drawSpriteRegion(PackedImages g, int id, int x, int y, int w, int h) {
        g.drawImageTransformed(imageIndex[id], x, y, w, h, sourceX[id], sourceY[id], 0);
    }

    /**
     * Draws the sprite again and again down from y to the bottom of the screen.
     */
    static void drawRepeat(PackedImages g, int id, int x, int y) {
        for (; y < 208; y += heights[id]) {
            drawSprite(g, id, x, y);
        }
    }
}
