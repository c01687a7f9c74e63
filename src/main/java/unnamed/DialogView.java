package unnamed;

import com.GameMainCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The dialogue box at the bottom of the screen. It shows the speaker's name and the text of the
 * runner's current row, revealed a few characters per paint; FIRE completes the text, turns the
 * page or goes to the next row. A choice row (mode 2) lists its "/"-separated options; UP and
 * DOWN move the cursor and FIRE chooses. After the last row the listener gets setPaused(false),
 * stop() and start(), in that order.
 */
public final class DialogView {
    private static final int HEIGHT = 80;
    private static final int MARGIN = 6;
    /** Name rows of the heroes 100, 101 and 102 when they speak (as StoryScene pairs them). */
    private static final int[] HERO_NAMES = { 39, 40, 49 };
    public ScriptRunner runner;
    /** Characters revealed per paint. */
    public int speed = 2;
    private int y = 320 - HEIGHT;
    private Font font = GameUtils.defaultFont;
    private String[] row;
    private String[] lines;
    private boolean choice;
    private int page;
    private int revealed;
    private int cursor;
    private int result;
    private boolean finished;

    public DialogView(GameMainCanvas game, ScriptRunner runner) {
        this.runner = runner;
    }

    /** Sets the box up at the runner's current row. */
    public final void start() {
        this.row = null;
        this.result = 0;
        this.finished = false;
    }

    /** Opens the box at the runner's current row and pauses the listener. */
    public final void show() {
        this.start();
        if (this.runner != null && this.runner.listener != null) {
            this.runner.listener.setPaused(true);
        }
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getResult() {
        return this.result;
    }

    private int linesPerPage() {
        int n = (HEIGHT - 2 * MARGIN) / this.font.getHeight() - 1;
        return n < 1 ? 1 : n;
    }

    /** Lays out the runner's current row when it changed; false when there is none. */
    private boolean layout() {
        String[] current = this.runner == null ? null : this.runner.current();
        if (current == null) {
            return false;
        }
        if (current != this.row) {
            this.row = current;
            this.page = 0;
            this.revealed = 0;
            this.cursor = 0;
            String text = current.length > 2 ? current[2] : "";
            this.choice = this.runner.speakerMode() == 2;
            this.lines = this.choice ? GameUtils.split(text, "/") : this.wrap(text);
        }
        return true;
    }

    private String[] wrap(String text) {
        int width = 240 - 2 * MARGIN;
        java.util.Vector v = new java.util.Vector();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                v.addElement(text.substring(start, i));
                start = i + 1;
            } else if (this.font.substringWidth(text, start, i - start + 1) > width) {
                v.addElement(text.substring(start, i));
                start = i;
            }
        }
        v.addElement(text.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    private int pageChars() {
        int n = 0;
        int end = Math.min(this.lines.length, (this.page + 1) * this.linesPerPage());
        for (int i = this.page * this.linesPerPage(); i < end; ++i) {
            n += this.lines[i].length();
        }
        return n;
    }

    /** The reveal advances in paint, which every caller drives (StoryScene and FightScene never call update). */
    public final void update() {
        this.layout();
    }

    public final void paint(Graphics g) {
        if (!this.layout()) {
            return;
        }
        if (!this.choice) {
            this.revealed += this.speed;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202040);
        g.fillRect(0, this.y, 240, HEIGHT);
        g.setColor(0xFFFFFF);
        g.drawRect(1, this.y + 1, 237, HEIGHT - 3);
        g.setFont(this.font);
        int fh = this.font.getHeight();
        int ty = this.y + MARGIN;
        int speaker = this.runner.currentSpeaker();
        if (speaker >= 100 && speaker - 100 < HERO_NAMES.length) {
            speaker = HERO_NAMES[speaker - 100];
        }
        if (speaker > 0 && speaker < GameMainCanvas.npcNames.length) {
            g.setColor(0xFFFF00);
            g.drawString(GameMainCanvas.npcNames[speaker], MARGIN, ty, Graphics.LEFT | Graphics.TOP);
        }
        ty += fh;
        int first = this.page * this.linesPerPage();
        int end = Math.min(this.lines.length, first + this.linesPerPage());
        int left = this.choice ? Integer.MAX_VALUE : this.revealed;
        for (int i = first; i < end && left > 0; ++i) {
            String line = this.lines[i];
            if (this.choice && i == this.cursor) {
                g.setColor(0x6060C0);
                g.fillRect(MARGIN, ty, 240 - 2 * MARGIN, fh);
            }
            g.setColor(0xFFFFFF);
            g.drawString(line.length() > left ? line.substring(0, left) : line,
                    MARGIN + (this.choice ? 8 : 0), ty, Graphics.LEFT | Graphics.TOP);
            left -= line.length();
            ty += fh;
        }
    }

    public final void keyPressed(int action) {
        if (this.finished || this.runner == null) {
            return;
        }
        if (!this.layout()) {
            if (action == 8) {
                this.finish();
            }
            return;
        }
        if (this.choice) {
            if (action == 1) {
                this.cursor = (this.cursor + this.lines.length - 1) % this.lines.length;
                this.page = this.cursor / this.linesPerPage();
            } else if (action == 6) {
                this.cursor = (this.cursor + 1) % this.lines.length;
                this.page = this.cursor / this.linesPerPage();
            } else if (action == 8) {
                this.result = this.cursor;
                StoryScene.choiceFlag = this.result != 0;
                this.nextRow();
            }
            return;
        }
        if (action != 8) {
            return;
        }
        if (this.revealed < this.pageChars()) {
            this.revealed = this.pageChars();
        } else if ((this.page + 1) * this.linesPerPage() < this.lines.length) {
            ++this.page;
            this.revealed = 0;
        } else {
            this.nextRow();
        }
    }

    private void nextRow() {
        if (!this.runner.next()) {
            this.finish();
        }
    }

    private void finish() {
        this.finished = true;
        Playable listener = this.runner.listener;
        if (listener != null) {
            listener.setPaused(false);
            listener.stop();
            listener.start();
        }
    }

    public final void dispose() {
        this.runner = null;
        this.row = null;
        this.lines = null;
    }
}
