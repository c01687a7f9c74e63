/*
 * Provides one reusable on-screen panel for the game's menus, whose look and key handling depend
 * on the numeric mode. The modes cover item lists, text lists, equipment boards with stat rows,
 * attribute points, party members, skills with their descriptions and task lists. The setup
 * methods load images lazily and set the content origin, row gap and how many rows fit, then
 * choose the mode. After that, paint draws by mode and handleKey moves the selection and returns a
 * result code to the caller. selectedIndex, scrollOffset, visibleCount and itemCount are shared by
 * drawing, key handling and the optional scroll bar, so they must stay consistent: rows
 * scrollOffset through scrollOffset + visibleCount - 1 are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel {
    /**
     * Panel bounds in screen pixels. setLayout can later overwrite width and height, and in layout
     * kind 0 width becomes the x of the stat number column.
     */
    private int posX;
    private int posY;
    private int width;
    private int height;
    /**
     * Absolute index into the current list, not a screen row. The highlighted row on screen is
     * selectedIndex - scrollOffset.
     */
    private int selectedIndex;
    /**
     * Index of the first list entry drawn. Key handling keeps it such that the selected entry
     * stays within the visibleCount drawn rows.
     */
    private int scrollOffset;
    /**
     * Total number of entries, used by handleKey to wrap the selection from last to first and
     * back.
     */
    private int itemCount;
    /**
     * Chooses the branch in both paint and handleKey. Setup methods and handleKey reassign it (for
     * example 8 becomes 9 on confirm, and layout kind 0 gives 2), so it describes the current
     * screen, not only the value passed to the constructor.
     */
    public int mode;
    /**
     * Optional scroll indicator. Every use except the one in setTasks is guarded by a null check.
     */
    private ListSelection scrollBar;
    private PlayerStats playerData;
    /**
     * Top-left origin of the first content row. Each mode derives it from posX/posY plus its own
     * margins.
     */
    private int contentX;
    private int contentY;
    /**
     * Pixels added between rows. Row pitch is row height plus this gap.
     */
    private int rowGap;
    /**
     * Rows actually drawn: the smaller of the entry count and maxVisible, set by the list setup
     * methods.
     */
    private int visibleCount;
    /**
     * Rows that fit in the panel height, computed as (height - rowGap) / (rowHeight + rowGap).
     */
    private int maxVisible;
    /**
     * Cursor y for the first visible row, offset by half the difference between the row height and
     * the cursor frame height so the cursor is vertically centred on the row.
     */
    private int cursorBaseY;
    private SpriteAnimation iconSprite;
    /**
     * Its role changes by mode. It is the pointer in the list modes, but a strip of labels picked
     * by row in modes 2, 4 and 5 (see drawNumbers), and the name strip picked by column in mode 7.
     */
    private SpriteAnimation cursorSprite;
    private SpriteAnimation decorSprite;
    /**
     * Entries for the list modes. In mode 8 the array holds Limits objects and is cast back when a
     * skill is confirmed.
     */
    private Item[] items;
    private Image bgImage;
    private Image iconImage;
    private Image goodsIcon;
    private Image otherIcon;
    /**
     * Toggled by the confirm key. While it is true, the up/down keys return 3 and do not move the
     * selection.
     */
    private boolean selecting;
    /**
     * Set when the current list has no entries. paint then shows a message, and the movement and
     * confirm keys return 0.
     */
    private boolean empty;
    /**
     * Per-slot ids, where -1 marks an empty slot that is skipped when drawing and counting.
     */
    private int[] slotIds;
    private Mission[] tasks;
    /**
     * Per-stat rows. Column 0 holds the base number. drawNumbers reads the signed change from
     * column 1 in mode 2 and from column 2 otherwise, and mode 5 also reads columns 1 and 2 of row
     * 4.
     */
    private int[][] values;
    private String description;
    /**
     * Points shown in mode 5. handleKey compares it with -1 and with 0 to decide the result code
     * for keys 2 and 5.
     */
    private int remainingPoints;
    private String header;
    /**
     * Vertical offset of the description text in mode 9. It advances while painting and wraps to
     * -110.
     */
    private int textScroll;
    /**
     * In mode 2, per-slot {x, y} offsets from the content origin. In modes 10 and 11, per-row
     * {sheet kind, frame column, text colour}, where -1 in column 0 leaves the row blank.
     */
    private int[][] slotTable;
    private SpriteAnimation ribbonSprite;
    /**
     * Digit sheets, each loaded on first use: plain for values, and separate sheets for positive
     * and negative changes.
     */
    private Image numImage;
    private Image plusNumImage;
    private Image minusNumImage;
    private String[] labels;
    /**
     * In mode 12 it selects the tab (0 or 1) that is framed. In mode 2 it selects the decor row,
     * and -1 hides the decor.
     */
    private int subIndex;

    /**
     * Sets bounds and the mode, then does per-mode setup. Modes not listed, and those that only
     * load images, finish their layout later through a setter.
     */
    public ListPanel(int posX, int posY, int w, int h, int mode) {
        this.posX = posX;
        this.posY = posY;
        this.width = w;
        this.height = h;
        this.mode = mode;
        switch (this.mode) {
            case 1:
                this.contentY = this.posY + 12;
                this.rowGap = 9;
                this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
                this.cursorSprite.setRow(1);
                this.contentX = this.posX + this.cursorSprite.getFrameWidth() + 12;
                this.cursorSprite.setPosition(this.posX + 8, this.posY + 12);
                break;
            case 2:
                this.setLayout(0, this.posX, this.posY, this.width, this.height);
                break;
            case 3:
                this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
                this.cursorSprite.setRow(1);
                this.contentX = this.posX + this.cursorSprite.getFrameWidth() + 12;
                this.cursorSprite.setPosition(this.posX + 8, this.posY + 12);
                this.contentY = this.posY + 12;
                this.rowGap = 8;
                // Rows that fit for text lines. For example, height 200, gap 8 and a 16 px font
                // give (200-8)/(16+8) = 8.
                this.visibleCount = (this.height - this.rowGap) / (GameUtils.defaultFont.getHeight() + this.rowGap);
                this.maxVisible = this.visibleCount;
                // Subtraction binds tighter than >>, so this halves (font height - cursor height).
                // For example, (16 - 10) >> 1 = 3 px down.
                this.cursorBaseY = this.contentY + (GameUtils.defaultFont.getHeight() - this.cursorSprite.getFrameHeight() >> 1);
                // This overrides the 12 px margin set a few lines above, so text in mode 3 starts
                // 16 px right of the cursor frame.
                this.contentX = this.posX + this.cursorSprite.getFrameWidth() + 16;
                break;
            case 5:
                this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/pTil.png"), 0, 5, 0);
                this.bgImage = GameUtils.loadImage("/res/ac/ptd.png");
                this.contentX = this.posX + 8;
                // Rows start 24 px below the top plus the header image, which paint draws at posY
                // + 12.
                this.contentY = this.posY + (24 + this.bgImage.getHeight());
                this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/pIntro.png"), 0, 6, 0);
                // Mode 5 always shows five attribute rows.
                this.itemCount = 5;
                break;
            case 7:
                this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/pSel.png"), 0, 3, 0);
                this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/playerName.png"), 3, 0, 0);
                this.contentY = this.posY + 20;
                this.contentX = this.posX + 10;
                break;
            case 8:
                this.iconImage = GameUtils.loadImage("/res/ac/esoIcon.png");
                this.contentX = this.posX + 15;
                this.contentY = this.posY + GameUtils.defaultFont.getHeight() + 20;
                this.rowGap = 12;
                this.visibleCount = (this.height - this.rowGap) / (this.iconImage.getHeight() + this.rowGap);
                this.maxVisible = this.visibleCount;
                break;
            case 10:
                // Placeholder tables with -1 in every row, so nothing is drawn in the slot rows
                // until real data arrives.
                this.setEquipPanel(new int[][]{{-1, -1}, {-1, -1}, {-1, -1}}, null);
                break;
            case 11:
                this.setItemPanel(new int[][]{{-1, -1}, {-1, -1}, {-1, -1}}, (Item[])null);
                break;
            case 12:
                this.decorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/missType.png"), 0, 2, 0);
                this.contentX = this.posX + 15;
                // The first task row sits below the tab images, which paint draws at posY + 15.
                this.contentY = this.posY + 40 + this.decorSprite.getFrameHeight();
                // A single row until setTasks computes the real count.
                this.visibleCount = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Reconfigures the panel for an equipment board (kind 0, mode 2) or for a short list with stat
     * rows below it (any other kind, mode 4). It can be called again with new bounds.
     */
    public final void setLayout(int kind, int posX, int posY, int width, int height) {
        // Loads the shared sprites only on the first call, so repeated layout changes reuse them.
        if (this.iconSprite == null) {
            this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/equipment.png"), 5, 0, 0);
            this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/pIntro.png"), 0, 6, 0);
        }

        this.empty = false;
        this.height = height;
        this.width = width;
        this.posX = posX;
        this.posY = posY;
        if (kind == 0) {
            // Images for the board and its selection marker, loaded once.
            if (this.bgImage == null) {
                this.bgImage = GameUtils.loadImage("/res/ac/eqBar.png");
                this.iconImage = GameUtils.loadImage("/res/ac/shs.png");
            }

            // Centres the board image in the left half. For example, width 240 and an image 100
            // wide give (120 - 100) >> 1 = 10 px from posX.
            this.contentX = posX + (this.width / 2 - this.bgImage.getWidth() >> 1);
            this.contentY = posY + (this.height - this.bgImage.getHeight() >> 1);
            // From here on width no longer means the panel width. Mode 2 paint passes it as the x
            // of the stat number column, just right of the half.
            this.width = width / 2 + 18;
            this.rowGap = 6;
            this.mode = 2;
        } else {
            // The list keeps two thirds of the height, and mode 4 paint draws the six stat rows
            // below posY + height. For example, 180 becomes 120.
            this.height = (this.height << 1) / 3;
            this.contentX = this.posX + 10;
            this.contentY = this.posY + 10;
            this.rowGap = 8;
            this.maxVisible = 3;
            this.mode = 4;
        }

    }

    /**
     * Reuses the existing cursorSprite, so one of the setups that creates it must run first. Mode
     * 13 paints like mode 1.
     */
    public final void setupCompact() {
        this.contentY = this.posY + 12;
        this.rowGap = 9;
        this.setSelectedIndex(0);
        this.contentX = this.posX + this.cursorSprite.getFrameWidth() + 12;
        this.cursorSprite.setPosition(this.posX + 8, this.posY + 12);
        this.mode = 13;
    }

    /**
     * Prepares a three-row item panel with a decorated header per row. The cursorSprite null check
     * stands in for "first call" and loads every image the mode needs.
     */
    public final void setItemPanel(int[][] slotTable, Item[] items) {
        if (this.cursorSprite == null) {
            this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
            this.cursorSprite.setRow(1);
            this.bgImage = GameUtils.loadImage("/res/ac/systhCL.png");
            this.iconImage = GameUtils.loadImage("/res/ac/equipment.png");
            this.otherIcon = GameUtils.loadImage("/res/ac/otherIcon.png");
            this.decorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/wrouCle.png"), 0, 3, 0);
            this.iconSprite = new SpriteAnimation(this.iconImage, 5, 0, 0);
        }

        // Mode 11 paint reads items[row].name for each row whose slotTable entry is not -1, so the
        // array must cover those rows.
        this.items = items;
        this.setSelectedIndex(0);
        this.slotTable = slotTable;
        this.contentX = this.posX + 10;
        this.contentY = this.posY + 12;
        this.itemCount = 3;
        this.mode = 11;
    }

    /**
     * Same as setItemPanel but without row headers, for mode 10. It also relies on bgImage, which
     * only the first-call block loads.
     */
    public final void setEquipPanel(int[][] slotTable, Item[] items) {
        if (this.cursorSprite == null) {
            this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
            this.cursorSprite.setRow(1);
            this.bgImage = GameUtils.loadImage("/res/ac/systhCL.png");
            this.iconImage = GameUtils.loadImage("/res/ac/equipment.png");
            this.otherIcon = GameUtils.loadImage("/res/ac/otherIcon.png");
            this.iconSprite = new SpriteAnimation(this.iconImage, 5, 0, 0);
        }

        this.items = items;
        this.setSelectedIndex(0);
        this.slotTable = slotTable;
        // Rows start 20 px below the background image's height. paint draws that image at posY +
        // 15.
        this.contentY = this.posY + 20 + this.bgImage.getHeight();
        this.contentX = this.posX + 15;
        this.itemCount = 3;
        this.mode = 10;
    }

    /**
     * Counts filled slots. For example, {101, -1, 102} gives itemCount 2. Mode 7 paint packs those
     * filled slots into consecutive rows.
     */
    public final void setPartyIds(int[] ids) {
        this.slotIds = ids;
        this.itemCount = 0;

        for(int index = 0; index < this.slotIds.length; ++index) {
            if (this.slotIds[index] != -1) {
                ++this.itemCount;
            }
        }

    }

    /**
     * Turns global input and screen updates off while a list is swapped. Its two callers,
     * setItemList and setSkills, turn both back on once the layout is computed.
     */
    private void setItems(Item[] items) {
        GameUtils.inputEnabled = false;
        GameUtils.screenEnabled = false;
        this.items = null;
        this.items = items;
        this.setSelectedIndex(0);
        this.scrollOffset = 0;
    }

    /**
     * Returns true for a count of zero or less after marking the panel empty and resetting
     * selection and scroll. Callers then skip the rest of their setup.
     */
    private boolean checkEmpty(int count) {
        if (count <= 0) {
            this.empty = true;
            this.itemCount = 0;
            this.setSelectedIndex(0);
            this.scrollOffset = 0;
            return true;
        } else {
            this.empty = false;
            return false;
        }
    }

    /**
     * Loads a new item list. layout 0 and 1 pick the icon sheet from category, layout 2 keeps the
     * current sprite. Then the rows that fit, the cursor offset and the scroll bar are recomputed.
     * With a null or empty array only checkEmpty runs.
     */
    public final void setItemList(Item[] items, int category, int layout) {
        if (!this.checkEmpty(items == null ? 0 : items.length)) {
            this.setItems(items);
            this.itemCount = items.length;
            switch (layout) {
                case 0:
                    if (this.iconSprite == null) {
                        // Creates an empty sprite here; setImage below attaches the sheet for the
                        // category.
                        this.iconSprite = new SpriteAnimation();
                    }

                    switch (category) {
                        case 0:
                            if (this.bgImage == null) {
                                this.bgImage = GameUtils.loadImage("/res/ac/medicneIcon.png");
                            }

                            this.iconSprite.setImage(this.bgImage, 3, 0);
                            break;
                        case 1:
                            if (this.iconImage == null) {
                                this.iconImage = GameUtils.loadImage("/res/ac/esoIcon.png");
                            }

                            this.iconSprite.setImage(this.iconImage, 0, 0);
                            break;
                        case 2:
                            if (this.goodsIcon == null) {
                                this.goodsIcon = GameUtils.loadImage("/res/ac/mgoodsIcon.png");
                            }

                            this.iconSprite.setImage(this.goodsIcon, 0, 0);
                            break;
                        case 3:
                            if (this.otherIcon == null) {
                                this.otherIcon = GameUtils.loadImage("/res/ac/otherIcon.png");
                            }

                            // No break, but it only falls into the empty default branch.
                            this.iconSprite.setImage(this.otherIcon, 4, 0);
                        default:
                            break;
                    }

                    // Rows that fit for icon rows. For example, height 150, gap 6 and a 20 px
                    // frame give (150-6)/26 = 5.
                    this.visibleCount = (this.height - this.rowGap) / (this.iconSprite.getFrameHeight() + this.rowGap);
                    this.maxVisible = this.visibleCount;
                    break;
                case 1:
                    switch (category) {
                        case 0:
                            this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/medicneIcon.png"), 3, 0, 0);
                            break;
                        case 1:
                            if (this.iconSprite == null) {
                                this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/equipment.png"), 5, 0, 0);
                            }

                            this.iconSprite.setImage(this.iconImage, 5, 0);
                            break;
                        case 4:
                            if (this.iconSprite == null) {
                                this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/otherIcon.png"), 4, 0, 0);
                            }

                            this.iconSprite.setImage(this.otherIcon, 4, 0);
                    }

                    this.visibleCount = (this.height - this.rowGap) / (this.iconSprite.getFrameHeight() + this.rowGap);
                    this.maxVisible = this.visibleCount;
                    break;
                case 2:
                    // Layout 2 leaves the sprite unchanged, so a sprite must already exist from
                    // earlier setup.
                    this.visibleCount = (this.height - this.rowGap) / (this.iconSprite.getFrameHeight() + this.rowGap);
                    this.maxVisible = this.visibleCount;
            }

            // Cursor offset from the first row so it is centred on the icon frame height, not the
            // font height.
            this.cursorBaseY = this.contentY + (this.iconSprite.getFrameHeight() - this.cursorSprite.getFrameHeight() >> 1);
            // Short lists draw only their own length. For example, 3 items with room for 5 draws 3
            // rows.
            this.visibleCount = items.length < this.maxVisible ? items.length : this.maxVisible;
            this.refreshScrollBar();
            // Suggests collection of the old list and images before input resumes.
            Runtime.getRuntime().gc();
            GameUtils.inputEnabled = true;
            GameUtils.screenEnabled = true;
        }
    }

    /**
     * Text-only list for mode 3. Row height is the font height, and the selection and scroll start
     * at the top.
     */
    public final void setLabels(String[] labels) {
        this.itemCount = labels.length;
        this.setSelectedIndex(0);
        this.scrollOffset = 0;
        this.labels = labels;
        this.visibleCount = (this.height - this.rowGap) / (GameUtils.defaultFont.getHeight() + this.rowGap);
        this.maxVisible = this.visibleCount;
        this.visibleCount = labels.length < this.maxVisible ? labels.length : this.maxVisible;
        this.refreshScrollBar();
    }

    /**
     * A null array only marks the panel empty and keeps the previous tasks. Otherwise the scroll
     * bar is moved to the right edge, which requires setScrollBar to have supplied a bar first.
     */
    public final void setTasks(Mission[] tasks) {
        if (tasks == null) {
            this.empty = true;
            this.setSelectedIndex(0);
            this.scrollOffset = 0;
        } else {
            this.empty = false;
            this.tasks = tasks;
            this.itemCount = tasks.length;
            int listHeight = this.height - 30;
            this.scrollBar.setBounds(this.posX + this.width - 10, this.contentY - 3, listHeight);
            // Same row pitch (font height + 6) as mode 12 paint. For example, height 200 and a 16
            // px font give 170/22 = 7 rows.
            this.visibleCount = listHeight / (GameUtils.defaultFont.getHeight() + 6);
            this.maxVisible = this.visibleCount;
            this.visibleCount = tasks.length < this.maxVisible ? tasks.length : this.maxVisible;
            this.refreshScrollBar();
        }
    }

    /**
     * Stores stat values and slot ids. Outside mode 4 it also fixes a five-row selection and
     * resets it. Mode 4 keeps the length and selection of its item list.
     */
    public final void setValues(int[][] values, int[] ids) {
        this.slotIds = ids;
        this.values = values;
        if (this.mode != 4) {
            this.itemCount = 5;
            this.visibleCount = 5;
            this.setSelectedIndex(0);
            this.refreshScrollBar();
        }

    }

    /**
     * Fills the skill list for mode 8. Each label is the name, "lv." and the player's level for
     * that skill id. The header is rebuilt even when the list is empty.
     */
    public final void setSkills(Limits[] skills, PlayerStats player) {
        if (this.checkEmpty(skills == null ? 0 : skills.length)) {
            this.header = "技能点：" + player.getStat(0, 4);
        } else {
            this.setItems(skills);
            this.labels = new String[skills.length];
            this.header = "技能点：" + player.getStat(0, 4);

            for(int index = 0; index < this.labels.length; ++index) {
                this.labels[index] = skills[index].name + "lv." + player.skillLevels[skills[index].id];
            }

            this.playerData = player;
            // Rows are sized by iconImage, which the mode 8 constructor branch loads.
            this.visibleCount = (this.height - this.rowGap) / (this.iconImage.getHeight() + this.rowGap);
            this.maxVisible = this.visibleCount;
            this.visibleCount = this.items.length < this.maxVisible ? this.items.length : this.maxVisible;
            this.itemCount = this.items.length;
            this.refreshScrollBar();
            Runtime.getRuntime().gc();
            // Switching to mode 8 also makes the confirm key open the skill description (mode 9).
            this.mode = 8;
            GameUtils.inputEnabled = true;
            GameUtils.screenEnabled = true;
        }
    }

    /**
     * Sets the five attribute rows for mode 5 without touching selection or scroll.
     */
    public final void setValue(int[][] values, int remainingPoints) {
        this.remainingPoints = remainingPoints;
        this.values = values;
        this.itemCount = 5;
        this.visibleCount = 5;
    }

    /**
     * Draws white text with anchor 0, which MIDP treats as top-left.
     */
    private static void drawText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Sets the default font, draws the content for the current mode, then draws the scroll bar on
     * top when one is attached.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(GameUtils.defaultFont);
        switch (this.mode) {
            case 1:
                this.drawItemList(graphics);
                break;
            case 2: {
                if (this.slotTable == null) {
                    // Default slot offsets for the five board positions, used when none were
                    // supplied.
                    this.slotTable = new int[][]{{23, -1}, {23, 25}, {-2, 47}, {49, 44}, {8, 90}};
                }

                graphics.drawImage(this.bgImage, this.contentX, this.contentY, 0);
                // Loads the decor sprites on first paint and positions them against the board
                // image, so their position follows the contentX/contentY of that first paint.
                if (this.decorSprite == null) {
                    this.decorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/taozhuang.png"), 0, 6, 0);
                    this.decorSprite.setPosition(this.contentX + this.bgImage.getWidth() - 8, this.contentY - 3);
                    this.ribbonSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/tjuan.png"), 4, 0, -1);
                    this.ribbonSprite.setFrameDelay(100);
                    this.ribbonSprite.setPosition(this.contentX + this.bgImage.getWidth() - 20, this.contentY - 15);
                    this.ribbonSprite.start();
                }

                // The decor and animated ribbon appear only while subIndex is not -1.
                if (this.subIndex != -1) {
                    this.ribbonSprite.draw(graphics);
                    this.decorSprite.setRow(this.subIndex);
                    this.decorSprite.draw(graphics);
                }

                int slot;
                // Iterates over slotTable but reads slotIds at the same index, so slotIds needs at
                // least as many entries. Each filled slot draws icon frame column = slot index.
                for(slot = 0; slot < this.slotTable.length; ++slot) {
                    if (this.slotIds[slot] != -1) {
                        this.iconSprite.setPosition(this.contentX + this.slotTable[slot][0], this.contentY + this.slotTable[slot][1]);
                        this.iconSprite.setColumn(slot);
                        this.iconSprite.draw(graphics);
                    }
                }

                // The marker image is drawn 1 px left and 2 px up of the selected slot's offset.
                graphics.drawImage(this.iconImage, this.contentX + this.slotTable[this.selectedIndex][0] - 1, this.contentY + this.slotTable[this.selectedIndex][1] - 2, 0);

                // Six stat rows at x = width (see setLayout), spaced by the label frame height
                // plus 8.
                for(slot = 0; slot < 6; ++slot) {
                    this.drawNumbers(graphics, this.width, this.contentY + slot * (this.cursorSprite.getFrameHeight() + 8), slot);
                }
                break;
            }
            case 3: {
                // Cursor y from the on-screen row. For example, with selectedIndex 5, scrollOffset
                // 3 and a 24 px pitch, it sits 48 px below cursorBaseY.
                int cursorY = this.cursorBaseY + (this.selectedIndex - this.scrollOffset) * (GameUtils.defaultFont.getHeight() + this.rowGap);
                this.cursorSprite.setPosition(this.cursorSprite.getX(), cursorY);
                this.cursorSprite.draw(graphics);
                graphics.setFont(GameUtils.defaultFont);
                graphics.setColor(0xf1de63);

                for(int i = 0; i < this.visibleCount; ++i) {
                    int lineY = this.contentY + i * (GameUtils.defaultFont.getHeight() + this.rowGap);
                    graphics.drawString(this.labels[i + this.scrollOffset], this.contentX, lineY, 0);
                }
                break;
            }
            // Equipment list plus six stat rows. The icon column comes from the first entry's kind
            // and applies to every row.
            case 4: {
                if (!this.empty) {
                    Equipment[] equips = (Equipment[])this.items;
                    this.iconSprite.setColumn(equips[0].kind);
                    // Highlight band behind the selected on-screen row, 2 px above it and 4 px
                    // taller than the icon.
                    drawFrame(graphics, this.posX + 3, this.contentY - 2 + (this.selectedIndex - this.scrollOffset) * (this.iconSprite.getFrameHeight() + this.rowGap), this.width - 6, this.iconSprite.getFrameHeight() + 4, 5705995, 13739935, false);

                    for(int i = 0; i < this.visibleCount; ++i) {
                        this.iconSprite.setPosition(this.contentX, this.contentY + i * (this.iconSprite.getFrameHeight() + this.rowGap));
                        this.iconSprite.draw(graphics);
                        if (this.selectedIndex == i + this.scrollOffset) {
                            graphics.setColor(0xf1de63);
                        } else {
                            graphics.setColor(equips[i + this.scrollOffset].color);
                        }

                        // Anchor 36 is BOTTOM|LEFT, so y at the row's icon bottom aligns the text
                        // baseline area with the icon's lower edge.
                        graphics.drawString(equips[i + this.scrollOffset].name, this.contentX + this.iconSprite.getFrameWidth() + 9, this.contentY + this.iconSprite.getFrameHeight() + i * (this.iconSprite.getFrameHeight() + this.rowGap), 36);
                    }
                } else {
                    drawText(graphics, "没有物品！", this.posX + 10, this.posY + 20);
                }

                for(int i = 0; i < 6; ++i) {
                    // Lays stats 0-2 in a left column and 3-5 in a right column shifted by the
                    // label width + 80. For example, i = 4 lands in the right column, second row.
                    this.drawNumbers(graphics, this.contentX + (i > 2 ? this.cursorSprite.getFrameWidth() + 80 : 0), this.posY + this.height + 5 + (i > 2 ? i - 3 : i) * (this.cursorSprite.getFrameHeight() + 8), i);
                }
                break;
            }
            // Attribute panel. It shows remaining points beside the header, then five rows with an
            // icon, a base value and one or two labelled extra values.
            case 5: {
                graphics.drawImage(this.bgImage, this.contentX, this.posY + 12, 0);
                drawFrame(graphics, this.posX + 3, this.contentY - 5 + this.selectedIndex * (this.iconSprite.getFrameHeight() + 12), this.width - 6, this.iconSprite.getFrameHeight() + 10, 5705995, 13739935, false);
                if (this.numImage == null) {
                    this.numImage = GameUtils.loadImage("/res/ac/num.png");
                }

                // The digits start right after the header image, 2 px lower than it.
                HelpScreen.drawNumber(graphics, this.numImage, this.remainingPoints, this.contentX + this.bgImage.getWidth(), this.posY + 14, 11);

                int i;
                for(i = 0; i < 5; ++i) {
                    this.iconSprite.setPosition(this.contentX, this.contentY + i * (this.iconSprite.getFrameHeight() + 12));
                    this.iconSprite.setRow(i);
                    this.iconSprite.draw(graphics);
                    HelpScreen.drawNumber(graphics, this.numImage, this.values[i][0], this.contentX + this.iconSprite.getFrameWidth(), this.contentY + 2 + i * (this.iconSprite.getFrameHeight() + 12), 11);
                    // Rows 0-3 show one labelled value (column 1) at the panel centre + 10.
                    if (i != 4) {
                        this.cursorSprite.setRow(i);
                        this.cursorSprite.setPosition(this.posX + this.width / 2 + 10, this.contentY - 1 + i * (this.iconSprite.getFrameHeight() + 12));
                        this.cursorSprite.draw(graphics);
                        HelpScreen.drawNumber(graphics, this.numImage, this.values[i][1], this.posX + this.width / 2 + 10 + this.cursorSprite.getFrameWidth(), this.contentY + 2 + i * (this.iconSprite.getFrameHeight() + 12), 11);
                    } else {
                        // Row 4 shows two labelled values: label row 4 with column 1 just left of
                        // centre, and label row 5 with column 2 to its right. values[4] therefore
                        // needs three columns.
                        this.cursorSprite.setRow(i);
                        this.cursorSprite.setPosition(this.posX + this.width / 2 + 5 - this.cursorSprite.getFrameWidth(), this.contentY - 1 + i * (this.iconSprite.getFrameHeight() + 12));
                        this.cursorSprite.draw(graphics);
                        HelpScreen.drawNumber(graphics, this.numImage, this.values[i][1], this.posX + this.width / 2 + 5, this.contentY + 2 + i * (this.iconSprite.getFrameHeight() + 12), 11);
                        this.cursorSprite.setPosition(this.posX + this.width / 2 + 15 + this.cursorSprite.getFrameWidth(), this.contentY - 1 + i * (this.iconSprite.getFrameHeight() + 12));
                        this.cursorSprite.setRow(i + 1);
                        this.cursorSprite.draw(graphics);
                        HelpScreen.drawNumber(graphics, this.numImage, this.values[i][2], this.posX + this.width / 2 + 15 + (this.cursorSprite.getFrameWidth() << 1), this.contentY + 2 + i * (this.iconSprite.getFrameHeight() + 12), 11);
                    }
                }
                break;
            }
            case 7: {
                // Highlight behind the selected party row, with a 15 px gap between rows.
                drawFrame(graphics, this.posX + 3, this.contentY - 5 + this.selectedIndex * (this.iconSprite.getFrameHeight() + 15), this.width - 6, this.iconSprite.getFrameHeight() + 10, 5705995, 13739935, false);
                int index = 0;

                for(int slot = 0; slot < 3; ++slot) {
                    if (this.slotIds[slot] != -1) {
                        int kind = 0;
                        // Id 101 picks icon row 2 and name column 2, id 102 picks 1, and any other
                        // filled id uses 0.
                        if (this.slotIds[slot] == 101) {
                            kind = 2;
                        }

                        if (this.slotIds[slot] == 102) {
                            kind = 1;
                        }

                        this.iconSprite.setPosition(this.contentX, this.contentY + index * (this.iconSprite.getFrameHeight() + 15));
                        this.iconSprite.setRow(kind);
                        this.iconSprite.draw(graphics);
                        this.cursorSprite.setPosition(this.contentX + this.iconSprite.getFrameWidth() + 15, this.contentY + (this.iconSprite.getFrameHeight() - this.cursorSprite.getFrameHeight()) / 2 + index * (this.iconSprite.getFrameHeight() + 15));
                        this.cursorSprite.setColumn(kind);
                        this.cursorSprite.draw(graphics);
                        // Only filled slots advance the row index, so empty slots leave no gap on
                        // screen.
                        ++index;
                    }
                }
                break;
            }
            case 8: {
                graphics.setColor(16711680);
                // Red header showing the skill points text built in setSkills.
                graphics.drawString(this.header, this.contentX, this.posY + 9, 0);
                if (this.empty) {
                    drawText(graphics, "还没学技能！", this.posX + 20, this.contentY);
                } else {
                    // Selection band in red, unlike the green used by the other lists.
                    drawFrame(graphics, this.posX + 3, this.contentY - 3 + (this.selectedIndex - this.scrollOffset) * (this.iconImage.getHeight() + this.rowGap), this.width - 6, this.iconImage.getHeight() + 6, 16711680, 13739935, false);

                    for(int i = 0; i < this.visibleCount; ++i) {
                        graphics.drawImage(this.iconImage, this.contentX, this.contentY + i * (this.iconImage.getHeight() + this.rowGap), 0);
                        graphics.setColor(0xffe950);
                        graphics.drawString(this.labels[i + this.scrollOffset], this.contentX + this.iconImage.getWidth() + 10, this.contentY + this.iconImage.getHeight() + i * (this.iconImage.getHeight() + this.rowGap), 36);
                    }
                }
                break;
            }
            // Skill description screen. It shows the header, the selected skill's label and a
            // scrolling text block.
            case 9: {
                graphics.setColor(16711680);
                graphics.drawString(this.header, this.contentX, this.posY + 9, 0);
                graphics.setColor(16777215);
                graphics.drawString(this.labels[this.selectedIndex], this.contentX, this.contentY, 0);
                int textHeight;
                // When drawTextBlock returns a positive value, the offset grows by 2 each paint.
                // Once it reaches that value it is reset to -110, the same box height passed in
                // the call.
                if ((textHeight = GameUtils.drawTextBlock(graphics, this.description, this.contentX, this.contentY + GameUtils.defaultFont.getHeight(), this.width - 20, 110, 16777215, this.textScroll)) > 0) {
                    this.textScroll += 2;
                    if (this.textScroll >= textHeight) {
                        this.textScroll = -110;
                    }
                }
                break;
            }
            case 10: {
                // Row height is the icon frame plus 6. Consecutive rows are rowHeight + 10 apart.
                int rowHeight = this.iconSprite.getFrameHeight() + 6;
                graphics.drawImage(this.bgImage, this.contentX, this.posY + 15, 0);

                int row;
                for(row = 0; row < 3; ++row) {
                    drawFrame(graphics, this.posX + 3, this.contentY + row * (rowHeight + 10), this.width - 6, rowHeight, 5705995, 13739935, false);
                    if (this.slotTable != null && this.slotTable[row][0] != -1) {
                        // Kind 1 selects the equipment sheet and kind 4 the other-items sheet. Any
                        // other kind keeps whatever image the sprite last had.
                        switch (this.slotTable[row][0]) {
                            case 1:
                                this.iconSprite.setImage(this.iconImage, 5, 0);
                                break;
                            case 4:
                                this.iconSprite.setImage(this.otherIcon, 4, 0);
                        }

                        this.iconSprite.setPosition(this.posX + 10 + this.cursorSprite.getFrameWidth() + 5, this.contentY + 3 + row * (rowHeight + 10));
                        this.iconSprite.setColumn(this.slotTable[row][1]);
                        this.iconSprite.draw(graphics);
                        graphics.setColor(this.slotTable[row][2]);
                        graphics.drawString(this.items[row].name, this.posX + 20 + this.cursorSprite.getFrameWidth() + this.iconSprite.getFrameWidth(), this.contentY + this.iconSprite.getFrameHeight() + 3 + row * (rowHeight + 10), 36);
                    }
                }

                // The cursor is centred vertically in the selected row: half of (rowHeight -
                // cursor height) plus the row offset.
                this.cursorSprite.setPosition(this.posX + 10, this.contentY + (rowHeight - this.cursorSprite.getFrameHeight() >> 1) + this.selectedIndex * (rowHeight + 10));
                this.cursorSprite.draw(graphics);
                break;
            }
            case 11: {
                int rowHeight = this.iconSprite.getFrameHeight() + 6;

                for(int row = 0; row < 3; ++row) {
                    this.decorSprite.setPosition(this.contentX, this.contentY + row * (this.decorSprite.getFrameHeight() + rowHeight + 10));
                    this.decorSprite.setRow(row);
                    this.decorSprite.draw(graphics);
                    // Each row sits below its own header frame. For example, with a 12 px header
                    // and rowHeight 26: row 0 at 12 + 5 = 17, row 1 at 24 + 5 + 36 = 65.
                    int rowY = (row + 1) * this.decorSprite.getFrameHeight() + 5 + (rowHeight + 10) * row;
                    drawFrame(graphics, this.posX + 3, this.contentY + rowY, this.width - 6, rowHeight, 5705995, 13739935, false);
                    if (this.slotTable != null && this.slotTable[row][0] != -1) {
                        switch (this.slotTable[row][0]) {
                            case 1:
                                this.iconSprite.setImage(this.iconImage, 5, 0);
                                break;
                            case 4:
                                this.iconSprite.setImage(this.otherIcon, 4, 0);
                        }

                        this.iconSprite.setPosition(this.posX + 10 + this.cursorSprite.getFrameWidth() + 5, this.contentY + 3 + rowY);
                        this.iconSprite.setColumn(this.slotTable[row][1]);
                        this.iconSprite.draw(graphics);
                        graphics.setColor(this.slotTable[row][2]);
                        graphics.drawString(this.items[row].name, this.posX + 20 + this.cursorSprite.getFrameWidth() + this.iconSprite.getFrameWidth(), this.contentY + this.iconSprite.getFrameHeight() + 3 + rowY, 36);
                    }
                }

                // Uses the same rowY formula as the loop, with selectedIndex in place of row.
                this.cursorSprite.setPosition(this.posX + 10, this.contentY + (rowHeight - this.cursorSprite.getFrameHeight() >> 1) + (this.selectedIndex + 1) * this.decorSprite.getFrameHeight() + 5 + (rowHeight + 10) * this.selectedIndex);
                this.cursorSprite.draw(graphics);
                break;
            }
            // Task screen. Two tab images sit at the top with a frame around the tab chosen by
            // subIndex, a four-colour divider follows, then the task names.
            case 12: {
                drawFrame(graphics, this.subIndex == 0 ? this.contentX + 25 : this.contentX + 60 + this.decorSprite.getFrameWidth(), this.posY + 10, this.decorSprite.getFrameWidth() + 10, this.decorSprite.getFrameHeight() + 10, 5705995, 13739935, true);
                this.decorSprite.setPosition(this.contentX + 30, this.posY + 15);
                this.decorSprite.setRow(0);
                this.decorSprite.draw(graphics);
                this.decorSprite.setPosition(this.contentX + 65 + this.decorSprite.getFrameWidth(), this.posY + 15);
                this.decorSprite.setRow(1);
                this.decorSprite.draw(graphics);
                int lineW = this.width - 6;
                int lineY = this.contentY - 14;
                int lineX = this.posX + 3;
                graphics.setColor(3410948);
                graphics.drawLine(lineX, lineY, lineX + lineW, lineY);
                graphics.setColor(13739935);
                graphics.drawLine(lineX, lineY + 1, lineX + lineW, lineY + 1);
                graphics.setColor(7357777);
                graphics.drawLine(lineX, lineY + 2, lineX + lineW, lineY + 2);
                graphics.setColor(3424064);
                graphics.drawLine(lineX, lineY + 3, lineX + lineW, lineY + 3);
                int rowStep = GameUtils.defaultFont.getHeight() + 6;
                // Returning here also skips the scroll bar paint at the end of the method.
                if (this.empty) {
                    drawText(graphics, "没有接任务！", this.posX + 20, this.contentY + 5);
                    return;
                }

                // The band height equals the row pitch, matching the pitch setTasks used to count
                // rows.
                drawFrame(graphics, this.posX + 3, this.contentY - 3 + (this.selectedIndex - this.scrollOffset) * rowStep, this.width - 6, rowStep, 5705995, 13739935, false);

                for(int taskIndex = 0; taskIndex < this.visibleCount; ++taskIndex) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.tasks[taskIndex + this.scrollOffset].name, this.contentX, this.contentY + taskIndex * rowStep, 0);
                }
                break;
            }
            case 13:
                this.drawItemList(graphics);
                break;
            default:
                break;
        }

        if (this.scrollBar != null) {
            this.scrollBar.paint(graphics, 6624768);
        }

    }

    /**
     * Draws one stat row: a label frame picked by index, the base value, and for a non-zero
     * change, a separator and the change digits. Positive changes use the num1 sheet, negative
     * ones use num2 with the absolute value, and zero shows nothing more.
     */
    private final void drawNumbers(Graphics graphics, int x, int y, int index) {
        if (this.numImage == null) {
            this.numImage = GameUtils.loadImage("/res/ac/num.png");
        }

        this.cursorSprite.setPosition(x, y);
        this.cursorSprite.setRow(index);
        this.cursorSprite.draw(graphics);
        // drawNumber returns the x where the digits end, so the change is placed right after the
        // base value.
        int endX = HelpScreen.drawNumber(graphics, this.numImage, this.values[index][0], x + this.cursorSprite.getFrameWidth() + 3, y + 3, 11);
        int delta;
        int afterSign;
        if ((delta = this.values[index][this.mode == 2 ? 1 : 2]) > 0) {
            if (this.plusNumImage == null) {
                this.plusNumImage = GameUtils.loadImage("/res/ac/num1.png");
            }

            afterSign = HelpScreen.drawSeparator(graphics, this.plusNumImage, endX, y + 3, 11);
            HelpScreen.drawNumber(graphics, this.plusNumImage, delta, afterSign, y + 3, 11);
        } else if (delta < 0) {
            if (this.minusNumImage == null) {
                this.minusNumImage = GameUtils.loadImage("/res/ac/num2.png");
            }

            afterSign = HelpScreen.drawSeparator(graphics, this.minusNumImage, endX, y + 3, 11);
            HelpScreen.drawNumber(graphics, this.minusNumImage, Math.abs(delta), afterSign, y + 3, 11);
        }

    }

    /**
     * Draws modes 1 and 13. Each entry's type picks where the icon column and text colour come
     * from.
     */
    private final void drawItemList(Graphics graphics) {
        if (this.empty) {
            drawText(graphics, "没有物品", this.posX + 20, this.posY + 20);
        } else {
            int cursorY = this.cursorBaseY + (this.selectedIndex - this.scrollOffset) * (this.iconSprite.getFrameHeight() + this.rowGap);
            this.cursorSprite.setPosition(this.cursorSprite.getX(), cursorY);
            this.cursorSprite.draw(graphics);

            for(int i = 0; i < this.visibleCount; ++i) {
                int color = 16777215;
                // Types 0, 1 and 4 take the column from their kind, and 1 and 4 also take their
                // colour. Types 2 and 3 use column 0. Any other type keeps the previous column and
                // white.
                switch (this.items[i + this.scrollOffset].type) {
                    case 0:
                        this.iconSprite.setColumn(((Card)this.items[i + this.scrollOffset]).kind);
                        break;
                    case 1:
                        this.iconSprite.setColumn(((Equipment)this.items[i + this.scrollOffset]).kind);
                        color = ((Equipment)this.items[i + this.scrollOffset]).color;
                        break;
                    case 2:
                        this.iconSprite.setColumn(0);
                        break;
                    case 3:
                        this.iconSprite.setColumn(0);
                        break;
                    case 4:
                        this.iconSprite.setColumn(((BonusItem)this.items[i + this.scrollOffset]).kind);
                        color = ((BonusItem)this.items[i + this.scrollOffset]).color;
                }

                this.iconSprite.setPosition(this.contentX, this.contentY + i * (this.iconSprite.getFrameHeight() + this.rowGap));
                this.iconSprite.draw(graphics);
                if (this.selectedIndex == i + this.scrollOffset) {
                    graphics.setColor(0xf1de63);
                } else {
                    graphics.setColor(color);
                }

                graphics.drawString(this.items[i + this.scrollOffset].name, this.contentX + this.iconSprite.getFrameWidth() + 8, this.contentY + this.iconSprite.getFrameHeight() + i * (this.iconSprite.getFrameHeight() + this.rowGap), 36);
            }
        }

    }

    /**
     * Handles keys 1 and 6 (move up and down), 2 and 5 (mode 5 point checks, mode 12 tab switch)
     * and 8 (confirm). It returns a code for the caller: 0 nothing, 1 moved, 7 moved in mode 4 or
     * tab switched, 3 blocked by selecting or allowed by points, and 2, 4 or 6 depending on the
     * confirm case.
     */
    public final int handleKey(int key) {
        keySwitch:
        switch (key) {
            case 1:
                if (this.empty) {
                    return 0;
                }

                if (this.mode == 9) {
                    return 0;
                }

                if (!this.selecting) {
                    // Scrolls up one row before moving when the selection is at the top visible
                    // row.
                    if (this.scrollOffset != 0 && this.selectedIndex <= this.scrollOffset) {
                        --this.scrollOffset;
                    }

                    // Wrapping from the first entry goes to the last one with the view at the end.
                    // For example, itemCount 10 and 4 visible give selection 9 and offset 6.
                    if (this.selectedIndex - 1 < 0) {
                        this.setSelectedIndex(this.itemCount - 1);
                        this.scrollOffset = this.itemCount - this.visibleCount;
                    } else {
                        --this.selectedIndex;
                    }

                    this.updateScrollBar();
                    if (this.mode != 4) {
                        return 1;
                    }

                    return 7;
                }

                return 3;
            case 2:
                switch (this.mode) {
                    case 5:
                        if (this.remainingPoints != -1) {
                            return 2;
                        }
                        break;
                    // Switching tabs resets the list to its top and returns 7.
                    case 12:
                        this.subIndex = 0;
                        this.setSelectedIndex(0);
                        this.scrollOffset = 0;
                        return 7;
                }
                break;
            case 5:
                switch (this.mode) {
                    case 5:
                        if (this.remainingPoints > 0) {
                            return 3;
                        }
                        break;
                    case 12:
                        this.subIndex = 1;
                        this.setSelectedIndex(0);
                        this.scrollOffset = 0;
                        return 7;
                }
                break;
            case 6:
                if (this.empty) {
                    return 0;
                }

                if (this.mode == 9) {
                    return 0;
                }

                if (!this.selecting) {
                    // Scrolls down one row when the selection is on the last visible row. For
                    // example, with 4 visible, offset 0 and selection 3, the offset becomes 1 and
                    // the selection 4.
                    if (this.scrollOffset != this.itemCount - 1 && this.selectedIndex >= this.visibleCount - 1 + this.scrollOffset) {
                        ++this.scrollOffset;
                    }

                    // Wrapping past the last entry returns to the first with the view at the top.
                    if (this.selectedIndex + 1 >= this.itemCount) {
                        this.setSelectedIndex(0);
                        this.scrollOffset = 0;
                    } else {
                        ++this.selectedIndex;
                    }

                    this.updateScrollBar();
                    if (this.mode != 4) {
                        return 1;
                    }

                    return 7;
                }

                return 3;
            case 8:
                if (this.empty) {
                    return 0;
                }

                switch (this.mode) {
                    case 1:
                    case 7:
                        this.selecting = !this.selecting;
                        return 2;
                    // A filled slot toggles selecting and returns 6. An empty slot switches the
                    // panel to list mode 4 and returns 2.
                    case 2:
                        if (this.slotIds[this.selectedIndex] != -1) {
                            this.selecting = !this.selecting;
                            return 6;
                        }

                        this.mode = 4;
                        return 2;
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        // These modes only leave the inner switch and fall through to return 2.
                        // Modes not listed leave the outer switch instead and reach the final
                        // check.
                        break;
                    case 4:
                        this.selecting = !this.selecting;
                        return 4;
                    case 5:
                        return 4;
                    default:
                        break keySwitch;
                    // Builds the description for the selected skill at its current level, plus the
                    // next level and the upgrade cost when the level is below 9, then switches to
                    // mode 9 with the text scroll reset.
                    case 8:
                        this.mode = 9;
                        this.textScroll = 0;
                        StringBuffer buffer = new StringBuffer();
                        Limits skill = (Limits)this.items[this.selectedIndex];
                        buffer.append("技能范围：" + skill.getRange(this.playerData.skillLevels[skill.id]) + "\n");
                        // effectType 0, 2 and 3 describe HP, defence and attack bonuses, the last
                        // two with a duration. Any other type shows damage.
                        if (skill.effectType == 0) {
                            buffer.append("技能效果:加" + skill.getEffect(this.playerData.skillLevels[skill.id], this.playerData) + "血");
                        } else if (skill.effectType == 2) {
                            buffer.append("技能效果:加" + skill.getEffect(this.playerData.skillLevels[skill.id], this.playerData) + "防。持续" + skill.duration + "回合");
                        } else if (skill.effectType == 3) {
                            buffer.append("技能效果:加" + skill.getEffect(this.playerData.skillLevels[skill.id], this.playerData) + "攻。持续" + skill.duration + "回合");
                        } else {
                            buffer.append("技能伤害:" + skill.getEffect(this.playerData.skillLevels[skill.id], this.playerData) + ",");
                        }

                        buffer.append("消耗灵力:" + skill.getCost(this.playerData.skillLevels[skill.id]) + "\n");
                        if (this.playerData.skillLevels[skill.id] < 9) {
                            buffer.append("下一级\n");
                            buffer.append("技能范围：" + skill.getRange(this.playerData.skillLevels[skill.id] + 1) + "\n");
                            if (skill.effectType == 0) {
                                buffer.append("技能效果:加" + skill.getEffect(this.playerData.skillLevels[skill.id] + 1, this.playerData) + "血");
                            } else if (skill.effectType == 2) {
                                buffer.append("技能效果:加" + skill.getEffect(this.playerData.skillLevels[skill.id] + 1, this.playerData) + "防。持续" + skill.duration + "回合");
                            } else if (skill.effectType == 3) {
                                buffer.append("技能效果:加" + skill.getEffect(this.playerData.skillLevels[skill.id] + 1, this.playerData) + "攻。持续" + skill.duration + "回合");
                            } else {
                                buffer.append("技能伤害:" + skill.getEffect(this.playerData.skillLevels[skill.id] + 1, this.playerData) + ",");
                            }

                            buffer.append("消耗灵力:" + skill.getCost(this.playerData.skillLevels[skill.id] + 1) + "\n");
                            buffer.append("需要消耗" + Limits.getUpgradeCost(this.playerData.skillLevels[skill.id]) + "点升级");
                        }

                        this.description = null;
                        this.description = buffer.toString();
                        // toString already produced an independent String, so clearing the buffer
                        // leaves description intact.
                        buffer.delete(0, this.description.length());
                        Runtime.getRuntime().gc();
                }

                return 2;
            default:
                break;
        }

        // Reached by keys without a mode-specific result. It returns 0 for an empty list,
        // otherwise 2 while selecting and 0 when not.
        if (this.empty) {
            return 0;
        } else {
            return this.selecting ? 2 : 0;
        }
    }

    public final void setSelecting(boolean value) {
        this.selecting = false;
    }

    /**
     * Pushes the selection to the bar only when the list is longer than the rows shown.
     */
    private final void updateScrollBar() {
        if (this.scrollBar != null && this.itemCount > this.visibleCount) {
            this.scrollBar.setIndex(this.selectedIndex);
        }

    }

    /**
     * A longer list gets the bar set to the full count, reset to the top and activated. Otherwise
     * an attached bar is deactivated.
     */
    private final void refreshScrollBar() {
        if (this.scrollBar != null && this.itemCount > this.visibleCount) {
            this.scrollBar.setCount(this.itemCount);
            this.scrollBar.setIndex(0);
            this.scrollBar.setActive(true);
        } else if (this.scrollBar != null) {
            this.scrollBar.setActive(false);
        }

    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Adopts only the first non-null bar, placing it 10 px from the right edge with the height
     * minus 16. Passing null detaches the bar. Either way its active state is recomputed.
     */
    public final void setScrollBar(ListSelection scroller) {
        int barX = this.posX + this.width - 10;
        int barY = this.posY + 8;
        if (this.scrollBar == null && scroller != null) {
            this.scrollBar = scroller;
            this.scrollBar.setBounds(barX, barY, this.height - 16);
        }

        if (scroller == null) {
            this.scrollBar = null;
        }

        this.refreshScrollBar();
    }

    /**
     * Fills the inside of the rectangle with topColor and draws the top and bottom edges, plus the
     * left and right edges when sides is true. Drawing is clipped to the rectangle meanwhile.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int topColor, int bottomColor, boolean sides) {
        if (sides) {
            graphics.setClip(x, y, w, h);
            graphics.setColor(topColor);
            graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
            graphics.setColor(13739935);
            graphics.drawLine(x, y, x + w, y);
            graphics.drawLine(x, y, x, y + h);
            graphics.drawLine(x, y + h - 1, x + w, y + h - 1);
            graphics.drawLine(x + w - 1, y, x + w - 1, y + h);
        } else {
            graphics.setClip(x, y, w, h);
            graphics.setColor(topColor);
            graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
            graphics.setColor(13739935);
            graphics.drawLine(x, y, x + w, y);
            graphics.drawLine(x, y + h - 1, x + w, y + h - 1);
        }

        // Restores the clip to a fixed 240×320 area so later drawing is not confined to the frame.
        graphics.setClip(0, 0, 240, 320);
    }

    public final int getSubIndex() {
        return this.subIndex;
    }

    public final void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public final void setCursorVisible(boolean value) {
        this.empty = false;
    }

    public final void setSlotTable(int[][] slotTable) {
        this.slotTable = slotTable;
    }

    /**
     * Negative values clamp to 0. There is no upper bound check against itemCount.
     */
    public final void setSelectedIndex(int selectedIndex) {
        if (selectedIndex < 0) {
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = selectedIndex;
        }
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * Negative offsets clamp to 0, with no upper bound check.
     */
    public final void setScrollOffset(int offset) {
        if (offset < 0) {
            this.scrollOffset = 0;
        } else {
            this.scrollOffset = offset;
        }
    }
}
