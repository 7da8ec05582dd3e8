import java.util.Vector;

/**
 * A bitmap font. One image of PackedImages holds the glyphs side by side, in the order of the
 * glyph string, each as wide as its entry in widths. A character the font lacks takes the width
 * of the first glyph and draws nothing.
 */
public final class Display {

    private final short image;
    private final String glyphs;
    private final byte lineHeight;
    private final byte[] widths;
    /**
     * x of each glyph in the font image.
     */
    private final int[] offsets;
    /**
     * Pixels added after every character; -1 draws them closer.
     */
    private int spacing;

    public Display(short image, String glyphs, byte lineHeight, byte[] widths) {
        this.image = image;
        this.glyphs = glyphs;
        this.lineHeight = lineHeight;
        this.widths = widths;
        this.offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            this.offsets[i] = this.offsets[i - 1] + widths[i - 1];
        }
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int lineHeight() {
        return this.lineHeight;
    }

    private int glyph(char c) {
        int i = this.glyphs.indexOf(c);
        return (i < 0) ? 0 : i;
    }

    private int charWidth(char c) {
        return this.widths[glyph(c)] + this.spacing;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public void drawText(PackedImages g, int x, int y, String s) {
        drawText(g, x, y, s, (byte) 0);
    }

    /**
     * Align 0 starts the text at x, 1 centres it on x and 2 ends it at x. The clip is reset
     * afterward.
     */
    public void drawText(PackedImages g, int x, int y, String s, byte align) {
        if (align == 1) {
            x -= stringWidth(s) / 2;
        } else if (align == 2) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            int index = glyph(s.charAt(i));
            if (index > 0) {
                g.drawImageOffset(this.image, x, y, this.widths[index], this.lineHeight, -this.offsets[index], 0);
            }
            x += this.widths[index] + this.spacing;
        }
        g.resetClip();
    }

    /**
     * Splits text into lines no wider than width: at every '\n', and otherwise at the last space
     * that fits, or inside a word longer than a whole line.
     */
    public String[] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        for (int i = 0; i <= text.length; i++) {
            if ((i == text.length) || (text[i] == '\n')) {
                lines.addElement(new String(text, start, i - start));
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            if (text[i] == ' ') {
                space = i;
            }
            lineWidth += charWidth(text[i]);
            if ((lineWidth > width) && (i > start)) {
                int end = (space > start) ? space : i;
                lines.addElement(new String(text, start, end - start));
                start = (space > start) ? space + 1 : i;
                space = -1;
                lineWidth = 0;
                for (int j = start; j <= i; j++) {
                    lineWidth += charWidth(text[j]);
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
