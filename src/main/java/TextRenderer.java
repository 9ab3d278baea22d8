import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text as glyph indices. The font data file holds the Font size on its first line and the
 * characters on its second; a character's position there is its glyph index, and glyph 0 is the
 * space. Each glyph is drawn with the phone's Font. Style 1 is highlighted.
 */
public final class TextRenderer {

    public int height;
    public int[] charWidths;
    private String chars;
    private Font font;

    public TextRenderer(String name) {
        String data = DataReader.text(name);
        // The size line must come first; everything after the first newline is the glyph list.
        int eol = data.indexOf('\n');
        // The number must be one of Font's SIZE_ constants, as getFont accepts no other size.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Integer.parseInt(data.substring(0, eol).trim()));
        chars = data.substring(eol + 1);
        // Drops one trailing newline so it does not become a glyph with its own width.
        if (chars.endsWith("\n")) {
            chars = chars.substring(0, chars.length() - 1);
        }
        height = font.getHeight();
        // One width per glyph index, in the order of the characters line.
        charWidths = new int[chars.length()];
        for (int i = 0; i < charWidths.length; i++) {
            charWidths[i] = font.charWidth(chars.charAt(i));
        }
    }

    public void release() {
        chars = null;
        charWidths = null;
        font = null;
    }

    public int width(int[] text) {
        int w = 0;
        for (int i = 0; i < text.length; i++) {
            // Every entry must be a glyph index from 0 to charWidths.length - 1.
            w += charWidths[text[i]];
        }
        return w;
    }

    public void drawChar(Graphics g, int x, int y, int style, int glyph) {
        // Resets the clip to the whole 128x160 screen so an earlier clip cannot cut the text.
        g.setClip(0, 0, 128, 160);
        g.setFont(font);
        g.setColor(style == 1 ? 0xE29F1C : 0xFFFFFF);
        g.drawChar(chars.charAt(glyph), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int style, int[] text) {
        for (int i = 0; i < text.length; i++) {
            drawChar(g, x, y, style, text[i]);
            x += charWidths[text[i]];
        }
    }

    /** Character codes to glyph indices; a character the font lacks becomes the space. */
    public int[] convert(int[] raw) {
        int[] glyphs = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // indexOf gives -1 for a character the font lacks; max turns that into glyph 0, the
            // space.
            glyphs[i] = Math.max(0, chars.indexOf(raw[i]));
        }
        return glyphs;
    }

    public int[] encode(String text) {
        int[] raw = new int[text.length()];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = text.charAt(i);
        }
        return convert(raw);
    }

    /**
     * Breaks raw text into glyph lines no wider than width, at spaces where it can and at each
     * newline (code 10).
     */
    public int[][] wrap(int[] raw, int width) {
        int[] glyphs = convert(raw);
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        // <= lets empty input give one empty line and text ending in a newline give a final empty
        // line.
        while (start <= raw.length) {
            int end = start, lineWidth = 0, lastSpace = -1;
            while (end < raw.length && raw[end] != 10
                    && (lineWidth + charWidths[glyphs[end]] <= width || end == start)) {
                if (raw[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += charWidths[glyphs[end]];
                end++;
            }
            // By default the next line starts past the newline or past the end.
            int next = end + 1;
            // Broke on width with a space after the line's first glyph: cut there and drop the
            // space. With glyphs 5 wide and width 20, "ab cd" gives "ab" and "cd".
            if (end < raw.length && raw[end] != 10 && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < raw.length && raw[end] != 10) {
                // No usable space: break mid-word, and the glyph that did not fit starts the next
                // line.
                next = end;
            }
            int[] line = new int[end - start];
            System.arraycopy(glyphs, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public static int[] concat(int[] a, int[] b) {
        int[] both = new int[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
