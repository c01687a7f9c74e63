/*
 * Shared helpers for the screens: the default small system font, bounded random numbers, image
 * loading that prints the error and returns null on failure, string splitting, and text layout.
 * The layout code breaks lines by counting characters, each taken to be as wide as one CJK glyph.
 * drawClippedText and drawTextBlock set their own clip and then reset it to the full 240 by 320
 * screen.
 */
package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
    static {
        new Command("系统菜单", 2, 0);
        new Command("人物背包", 8, 1);
    }

    private static Random random = new Random();

    static {
        int[] tileIndices = { 0, 3, 6, 9 };
    }

    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static boolean inputEnabled;
	public static boolean screenEnabled;

    public static int randomInt(int min, int max) {
        // Masking off the sign bit keeps the value non-negative before the modulo, so the result
        // lies in min..max inclusive: randomInt(3, 5) adds 3 to a value from 0 to 2.
        return (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1) + min;
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

	public static String[] split(String s, String delim) {
        Vector v = new Vector();
        int offset = 0;
        // Empty fields are kept: split("a,,b", ",") gives "a", "" and "b". A trailing delimiter
        // adds a final empty string, and with no delimiter the whole string is returned alone.
        for (int pos = s.indexOf(delim); (pos < s.length()) && (pos != -1); pos = s.indexOf(delim,
                pos + delim.length())) {
            v.addElement(s.substring(offset, pos));
            offset = pos + delim.length();
        }
        v.addElement(s.substring(offset));

        String[] ret = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            ret[i] = ((String) v.elementAt(i));
        }
        return ret;
    }

    public static int countLines(String text, int lineWidth, Font font) {
        int chWidth = font.charWidth('你');
        int len = text.length();
        // Ceiling of length over characters per line: 25 characters at 10 per line give 3 lines,
        // 20 give 2, and empty text gives 0.
        int charsPerLine = lineWidth / chWidth;
        int lineCount = len / charsPerLine + 1;
        if (len % charsPerLine == 0) {
            --lineCount;
        }
        return lineCount;
    }

    public static void drawWrappedText(Graphics g, String text, int x, int y, int columnHeight,
            Font font, int color) {
        g.setColor(255);
        g.setFont(font);
        int charHeight = font.getHeight();
        int chWidth = font.charWidth('你');
        int len = text.length();
        // Lays text out in vertical columns. Each column holds columnHeight / charHeight
        // characters drawn downwards, and each next column moves one glyph width to the left.
        int charsPerLine = columnHeight / charHeight;
        int lineCount = len / charsPerLine + 1;
        if (len % charsPerLine == 0) {
            --lineCount;
        }
        for (int l = 0; l <= lineCount; ++l) {
            for (int i = 0; i < charsPerLine; ++i) {
                if (l * charsPerLine + i < len) {
                    g.drawSubstring(text, l * charsPerLine + i, 1, x - l * chWidth, y + i
                            * charHeight, 0);
                }
            }
        }
    }

    public static void drawClippedText(Graphics g, String text, int x, int y, int lineWidth,
            int clipHeight, Font font, int color) {
        g.setClip(x, y, lineWidth, clipHeight);
        g.setColor(16777215);
        g.setFont(font);
        int charHeight = font.getHeight();
        int chWidth = font.charWidth('你');
        int len = text.length();
        int charsPerLine = lineWidth / chWidth;
        int lineCount = len / charsPerLine + 1;
        if (len % charsPerLine == 0) {
            --lineCount;
        }
        for (int l = 0; l < lineCount; ++l) {
            int subLen = charsPerLine;
            // The last line gets only the characters that remain: 25 at 10 per line draws 10, 10
            // and 5.
            if (charsPerLine + charsPerLine * l > len) {
                subLen = len - charsPerLine * l;
            }
            // Anchor 20 is TOP | LEFT.
            g.drawSubstring(text, charsPerLine * l, subLen, x, y + charHeight * l, 20);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws text wrapped to the box, breaking at newlines; returns the height
     * of the whole text when it overflows the box, otherwise 0.
     */
    public static int drawTextBlock(Graphics g, String text, int x, int y, int w, int h,
            int color, int scroll) {
        g.setClip(x, y, w, h);
        g.setColor(16777215);
        g.setFont(defaultFont);
        int chWidth = defaultFont.charWidth('你');
        int lineHeight = defaultFont.getHeight();

        int pos = 0;
        int chars = 0;
        int lineCount = 0;
        boolean overflow = false;
        int totalLen = text.length();

        while (pos < totalLen) {
            char ch;
            // A line ends at a newline or after w / chWidth characters. If it ends by width and
            // the next character is a newline, that newline is skipped too, so no blank line
            // follows.
            while (((ch = text.charAt(pos + chars)) != '\n') && (chars < w / chWidth)) {
                ++chars;
                if (pos + chars >= totalLen) {
                    break;
                }
            }
            // scroll moves every line up, and the clip hides lines outside the box.
            g.drawSubstring(text, pos, chars, x, y + lineCount * lineHeight - scroll, 20);
            pos += (ch == '\n' ? chars + 1 : chars);
            chars = 0;

            ++lineCount;
            if (lineCount > h / lineHeight) {
                overflow = true;
            }
        }

        if (overflow) {
            // This reduces to lineCount * lineHeight: with lineHeight 16 and h 100, 9 lines return
            // 96 + 48 = 144.
            lineCount = h / lineHeight * lineHeight + (lineCount - h / lineHeight) * lineHeight;
        } else {
            lineCount = 0;
        }

        g.setClip(0, 0, 240, 320);
        return lineCount;
    }

    private GameUtils() {
    }

    public static final String currentTimeString() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        StringBuffer sb = new StringBuffer();
        // Calendar months start at 0, hence the + 1. The result reads month/day, two spaces, then
        // hour:minute, with no zero padding.
        sb.append(calendar.get(Calendar.MONTH) + 1);
        sb.append("/");
        sb.append(calendar.get(Calendar.DAY_OF_MONTH) + "  ");
        sb.append(calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(":");
        sb.append(calendar.get(Calendar.MINUTE));

        return sb.toString();
    }
}
