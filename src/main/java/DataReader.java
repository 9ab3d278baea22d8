/*
 * Builds an id-to-text table once, in the constructor, from a whole resource. read then turns one
 * entry into an int array, replacing each two-character escape with code 10, and passes it through
 * the renderer when one was given.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The string table: one string a line, its id, a space, then the text, in which \n stands for a
 * line break. read gives character codes, or glyph indices when built with a renderer.
 */
public final class DataReader {

    private Hashtable strings = new Hashtable();
    private TextRenderer renderer;

    public DataReader(String name, TextRenderer renderer) {
        this.renderer = renderer;
        StringBuffer line = new StringBuffer();
        String data = text(name);
        // The loop runs one step past the end and treats that step as a line break, so a last line
        // with no trailing break is still stored.
        for (int i = 0; i <= data.length(); i++) {
            char c = i < data.length() ? data.charAt(i) : '\n';
            if (c == '\n') {
                String text = line.toString();
                int space = text.indexOf(' ');
                // Lines with no space, or starting with one (such as empty lines), are skipped;
                // text before the space must parse as an integer, or parseInt throws.
                if (space > 0) {
                    strings.put(new Integer(Integer.parseInt(text.substring(0, space))), text.substring(space + 1));
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
    }

    /** A UTF-8 text resource, whole. */
    public static String text(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(DataReader.class.getResourceAsStream("/" + name), "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
        return text.toString();
    }

    public int[] read(int id) {
        // The id must be in the table, as the text is used at once.
        String text = (String) strings.get(new Integer(id));
        // Escapes only shorten the text, so its length bounds the code count: "a\nb" is four chars
        // and gives three codes.
        int[] raw = new int[text.length()];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                c = 10;
                i++;
            }
            raw[n++] = c;
        }
        int[] codes = new int[n];
        System.arraycopy(raw, 0, codes, 0, n);
        return renderer == null ? codes : renderer.convert(codes);
    }

    public void close() {
        strings = null;
        renderer = null;
    }
}
