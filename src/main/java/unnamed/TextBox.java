/*
 * Splits a string into lines and reveals it one character per draw call. setText must run
 * first. It breaks lines at CR or LF, or where a line would pass 200 px, and stores each line's
 * start and end index. draw draws the frame and the visible lines, scrolling once they
 * overflow the height. dispose clears all state for reuse.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.GameMainCanvas;

public final class TextBox {

    private int firstLine;
    private int originX;
    private int originY;
    private int maxHeight;
    private int lineHeight;
    private int revealed;
    private int length;
    private int lastLine;
    private Font font;
    private String text;
    /**
     * Indexes are shorts, so the text length must stay within the short range.
     */
    private short[] lineEnds;
    private short[] lineStarts;


    public final void dispose() {
        this.lineEnds = null;
        this.lineStarts = null;
        this.text = null;
        this.font = null;
        this.lastLine = 0;
        this.firstLine = 0;
        this.lineHeight = 0;
        this.originX = 0;
        this.originY = 0;
        this.maxHeight = 0;
        this.revealed = 0;
        this.length = 0;
    }

    public final void setText(String text, Font font, int x, int y, int width, int height) {
        System.out.println("boxboxbox box box ");
        this.text = text;
        this.font = font;
        // Layout always uses origin (20, 30) and a 260 px height.
        this.originX = 20;
        this.originY = 30;
        this.maxHeight = 260;
        this.length = text.length();
        this.lineHeight = font.getHeight() + 2;
        // Value is characters per 200 px line; for example, charWidth 12 gives 16. That makes 400
        // characters estimate 25 lines, and arrays of 25 × 3 / 2 + 10 = 47 entries. Each CR or LF
        // adds a line.
        int charsPerLine = 200 / font.charWidth('\u4f60');
        int maxLines = this.length / charsPerLine;
        for (int k = 0; k < this.length; k++) {
            if ((text.charAt(k) == '\r') || (text.charAt(k) == '\n')) maxLines++;
        }
        this.lineStarts = new short[(maxLines * 3 / 2) + 10];
        this.lineEnds = new short[(maxLines * 3 / 2) + 10];
        this.lineStarts[0] = (short) 0;
        int lineIdx = 0;
        short i = 0;
        while (i < this.length) {
            char c = text.charAt(i);
            if ((c == '\r') || (c == '\n')) {
                this.lineEnds[lineIdx++] = i;
                this.lineStarts[lineIdx] = (short) (i + 1);
            } else if (font.substringWidth(text, this.lineStarts[lineIdx], (i - this.lineStarts[lineIdx])) > 200) {
                this.lineEnds[lineIdx++] = (short) (i - 1);
                this.lineStarts[lineIdx] = (short) (i - 1);
            }
            i++;
        }
        // The last line always runs to the end of the text.
        this.lineEnds[lineIdx] = (short) this.length;
    }

    /**
     * Each call shows one more character and returns true once the whole string is out.
     */
    public final boolean draw(Graphics g, int color) {
        g.setColor(4986901);
        g.fillRect(0, 0, 240, 320);
        if (GameMainCanvas.uiImages == null) GameMainCanvas.loadUiImages();
        HelpScreen.drawFrame(g, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 0, 0, 240, 320);
        boolean finished = false;
        this.revealed++;
        if (this.revealed >= this.length) {
            finished = true;
            this.revealed = this.length;
        }
        // At most one new line per call. When lines × lineHeight exceed 260 the top line scrolls
        // off; for example, lineHeight 18 fits 14 lines, and the 15th (270 px) pushes firstLine
        // up.
        if (this.revealed > this.lineEnds[this.lastLine]) {
            this.lastLine++;
            if (this.lineHeight * (this.lastLine - this.firstLine + 1) > this.maxHeight) {
                this.firstLine++;
            }
        }
        g.setFont(this.font);
        for (int idx = this.firstLine; idx <= this.lastLine; idx++) {
            g.setColor(16777215);
            // Clamping to revealed draws the current line only up to the last revealed character.
            int end = this.lineEnds[idx] < this.revealed ? this.lineEnds[idx] : this.revealed;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawSubstring(this.text, this.lineStarts[idx], end - this.lineStarts[idx], this.originX, this.originY + this.lineHeight * (idx - this.firstLine), 20);
        }
        return finished;
    }
}
