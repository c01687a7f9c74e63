package unnamed;

import com.GameMainCanvas;

/**
 * The cursor of a dialogue: one of the four groups of a StringTables (talkBefore before the
 * mission, talkWait waiting, talkMissionOver mission done, talkMissionEnd mission ended) and the
 * row shown now. Each row is {mode, speakerId, text, ctrl}; mode 1 is an NPC on the map
 * speaking, mode 2 a choice row.
 */
public final class ScriptRunner {
    public StringTables tables;
    public Playable listener;
    private int group;
    private int row;

    public ScriptRunner(GameMainCanvas game) {
    }

    /** Selects group 0..3 and goes back to its first row. */
    public final void setStart(int group) {
        this.group = group;
        this.row = 0;
    }

    public final void setTalk(StringTables tables, int group) {
        this.tables = tables;
        this.setStart(group);
    }

    public final void setTable(StringTables tables) {
        this.setTalk(tables, 0);
    }

    public final void setListener(Playable listener) {
        this.listener = listener;
    }

    private String[][] rows() {
        if (this.tables == null) {
            return null;
        }
        switch (this.group) {
        case 0:
            return this.tables.talkBefore;
        case 1:
            return this.tables.talkWait;
        case 2:
            return this.tables.talkMissionOver;
        case 3:
            return this.tables.talkMissionEnd;
        }
        return null;
    }

    /** The row shown now, or null past the end or in an empty group. */
    public final String[] current() {
        String[][] rows = this.rows();
        if (rows == null || this.row >= rows.length) {
            return null;
        }
        return rows[this.row];
    }

    /** Moves to the next row; false when the group has ended. */
    public final boolean next() {
        ++this.row;
        return this.current() != null;
    }

    private int column(int index) {
        String[] row = this.current();
        if (row == null || row.length <= index) {
            return -1;
        }
        try {
            return Integer.parseInt(row[index].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public final int currentSpeaker() {
        return this.column(1);
    }

    public final int speakerMode() {
        return this.column(0);
    }
}
