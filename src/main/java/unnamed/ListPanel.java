package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel {
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int selectedIndex;
    private int scrollOffset;
    private int itemCount;
    public int mode;
    private ListSelection scrollBar;
    private PlayerStats playerData;
    private int contentX;
    private int contentY;
    private int rowGap;
    private int visibleCount;
    private int maxVisible;
    private int cursorBaseY;
    private SpriteAnimation iconSprite;
    private SpriteAnimation cursorSprite;
    private SpriteAnimation decorSprite;
    private Item[] items;
    private Image bgImage;
    private Image iconImage;
    private Image goodsIcon;
    private Image otherIcon;
    private boolean selecting;
    private boolean empty;
    private int[] selectionFlags;
    private Mission[] tasks;
    private int[][] values;
    private String description;
    private int pendingValue;
    private String header;
    private int textScroll;
    private int[][] slotOffsets;
    private SpriteAnimation ribbonSprite;
    private Image numImage;
    private Image numImage1;
    private Image numImage2;
    private String[] labels;
    private int subIndex;

    public ListPanel(int poX, int posY, int w, int h, int mode) {
        this.posX = poX;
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
                this.visibleCount = (this.height - this.rowGap) / (GameUtils.defaultFont.getHeight() + this.rowGap);
                this.maxVisible = this.visibleCount;
                this.cursorBaseY = this.contentY + (GameUtils.defaultFont.getHeight() - this.cursorSprite.getFrameHeight() >> 1);
                this.contentX = this.posX + this.cursorSprite.getFrameWidth() + 16;
                break;
            case 5:
                this.iconSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/pTil.png"), 0, 5, 0);
                this.bgImage = GameUtils.loadImage("/res/ac/ptd.png");
                this.contentX = this.posX + 8;
                this.contentY = this.posY + (24 + this.bgImage.getHeight());
                this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/pIntro.png"), 0, 6, 0);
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
                this.setEquipPanel(new int[][]{{-1, -1}, {-1, -1}, {-1, -1}}, null);
                break;
            case 11:
                this.setItemPanel(new int[][]{{-1, -1}, {-1, -1}, {-1, -1}}, (Item[])null);
                break;
            case 12:
                this.decorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/missType.png"), 0, 2, 0);
                this.contentX = this.posX + 15;
                this.contentY = this.posY + 40 + this.decorSprite.getFrameHeight();
                this.visibleCount = 1;
                break;
            default:
                break;
        }
    }

    public final void setLayout(int kind, int posX, int posY, int width, int height) {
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
            if (this.bgImage == null) {
                this.bgImage = GameUtils.loadImage("/res/ac/eqBar.png");
                this.iconImage = GameUtils.loadImage("/res/ac/shs.png");
            }

            this.contentX = posX + (this.width / 2 - this.bgImage.getWidth() >> 1);
            this.contentY = posY + (this.height - this.bgImage.getHeight() >> 1);
            this.width = width / 2 + 18;
            this.rowGap = 6;
            this.mode = 2;
        } else {
            this.height = (this.height << 1) / 3;
            this.contentX = this.posX + 10;
            this.contentY = this.posY + 10;
            this.rowGap = 8;
            this.maxVisible = 3;
            this.mode = 4;
        }

    }

    public final void setupCompact() {
        this.contentY = this.posY + 12;
        this.rowGap = 9;
        this.setSelectedIndex(0);
        this.contentX = this.posX + this.cursorSprite.getFrameWidth() + 12;
        this.cursorSprite.setPosition(this.posX + 8, this.posY + 12);
        this.mode = 13;
    }

    public final void setItemPanel(int[][] slotOffsets, Item[] items) {
        if (this.cursorSprite == null) {
            this.cursorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
            this.cursorSprite.setRow(1);
            this.bgImage = GameUtils.loadImage("/res/ac/systhCL.png");
            this.iconImage = GameUtils.loadImage("/res/ac/equipment.png");
            this.otherIcon = GameUtils.loadImage("/res/ac/otherIcon.png");
            this.decorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/wrouCle.png"), 0, 3, 0);
            this.iconSprite = new SpriteAnimation(this.iconImage, 5, 0, 0);
        }

        this.items = items;
        this.setSelectedIndex(0);
        this.slotOffsets = slotOffsets;
        this.contentX = this.posX + 10;
        this.contentY = this.posY + 12;
        this.itemCount = 3;
        this.mode = 11;
    }

    public final void setEquipPanel(int[][] slotOffsets, Item[] items) {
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
        this.slotOffsets = slotOffsets;
        this.contentY = this.posY + 20 + this.bgImage.getHeight();
        this.contentX = this.posX + 15;
        this.itemCount = 3;
        this.mode = 10;
    }

    public final void setPartyIds(int[] flags) {
        this.selectionFlags = flags;
        this.itemCount = 0;

        for(int index = 0; index < this.selectionFlags.length; ++index) {
            if (this.selectionFlags[index] != -1) {
                ++this.itemCount;
            }
        }

    }

    private void setItems(Item[] items) {
        GameUtils.inputEnabled = false;
        GameUtils.screenEnabled = false;
        this.items = null;
        this.items = items;
        this.setSelectedIndex(0);
        this.scrollOffset = 0;
    }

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

    public final void setItemList(Item[] items, int category, int layout) {
        if (!this.checkEmpty(items == null ? 0 : items.length)) {
            this.setItems(items);
            this.itemCount = items.length;
            switch (layout) {
                case 0:
                    if (this.iconSprite == null) {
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

                            this.iconSprite.setImage(this.otherIcon, 4, 0);
                        default:
                            break;
                    }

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
                    this.visibleCount = (this.height - this.rowGap) / (this.iconSprite.getFrameHeight() + this.rowGap);
                    this.maxVisible = this.visibleCount;
            }

            this.cursorBaseY = this.contentY + (this.iconSprite.getFrameHeight() - this.cursorSprite.getFrameHeight() >> 1);
            this.visibleCount = items.length < this.maxVisible ? items.length : this.maxVisible;
            this.refreshScrollBar();
            Runtime.getRuntime().gc();
            GameUtils.inputEnabled = true;
            GameUtils.screenEnabled = true;
        }
    }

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
            this.visibleCount = listHeight / (GameUtils.defaultFont.getHeight() + 6);
            this.maxVisible = this.visibleCount;
            this.visibleCount = tasks.length < this.maxVisible ? tasks.length : this.maxVisible;
            this.refreshScrollBar();
        }
    }

    public final void setValues(int[][] values, int[] flags) {
        this.selectionFlags = flags;
        this.values = values;
        if (this.mode != 4) {
            this.itemCount = 5;
            this.visibleCount = 5;
            this.setSelectedIndex(0);
            this.refreshScrollBar();
        }

    }

    public final void setSkills(Limits[] skills, PlayerStats player) {
        if (this.checkEmpty(skills == null ? 0 : skills.length)) {
            this.header = "技能点：" + player.getStat(0, 4);
        } else {
            this.setItems(skills);
            this.labels = new String[skills.length];
            this.header = "技能点：" + player.getStat(0, 4);

            for(int index = 0; index < this.labels.length; ++index) {
                this.labels[index] = skills[index].name + "lv." + player.slotCounts[skills[index].id];
            }

            this.playerData = player;
            this.visibleCount = (this.height - this.rowGap) / (this.iconImage.getHeight() + this.rowGap);
            this.maxVisible = this.visibleCount;
            this.visibleCount = this.items.length < this.maxVisible ? this.items.length : this.maxVisible;
            this.itemCount = this.items.length;
            this.refreshScrollBar();
            Runtime.getRuntime().gc();
            this.mode = 8;
            GameUtils.inputEnabled = true;
            GameUtils.screenEnabled = true;
        }
    }

    public final void setValue(int[][] values, int pending) {
        this.pendingValue = pending;
        this.values = values;
        this.itemCount = 5;
        this.visibleCount = 5;
    }

    private static void drawText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 0);
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(GameUtils.defaultFont);
        switch (this.mode) {
            case 1:
                this.drawItemList(graphics);
                break;
            case 2: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                if (panel.slotOffsets == null) {
                    panel.slotOffsets = new int[][]{{23, -1}, {23, 25}, {-2, 47}, {49, 44}, {8, 90}};
                }

                gfx.drawImage(panel.bgImage, panel.contentX, panel.contentY, 0);
                if (panel.decorSprite == null) {
                    panel.decorSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/taozhuang.png"), 0, 6, 0);
                    panel.decorSprite.setPosition(panel.contentX + panel.bgImage.getWidth() - 8, panel.contentY - 3);
                    panel.ribbonSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/tjuan.png"), 4, 0, -1);
                    panel.ribbonSprite.setFrameDelay(100);
                    panel.ribbonSprite.setPosition(panel.contentX + panel.bgImage.getWidth() - 20, panel.contentY - 15);
                    panel.ribbonSprite.start();
                }

                if (panel.subIndex != -1) {
                    panel.ribbonSprite.draw(gfx);
                    panel.decorSprite.setRow(panel.subIndex);
                    panel.decorSprite.draw(gfx);
                }

                int slot;
                for(slot = 0; slot < panel.slotOffsets.length; ++slot) {
                    if (panel.selectionFlags[slot] != -1) {
                        panel.iconSprite.setPosition(panel.contentX + panel.slotOffsets[slot][0], panel.contentY + panel.slotOffsets[slot][1]);
                        panel.iconSprite.setColumn(slot);
                        panel.iconSprite.draw(gfx);
                    }
                }

                gfx.drawImage(panel.iconImage, panel.contentX + panel.slotOffsets[panel.selectedIndex][0] - 1, panel.contentY + panel.slotOffsets[panel.selectedIndex][1] - 2, 0);

                for(slot = 0; slot < 6; ++slot) {
                    panel.drawNumbers(gfx, panel.width, panel.contentY + slot * (panel.cursorSprite.getFrameHeight() + 8), slot);
                }
                break;
            }
            case 3: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                int cursorY = panel.cursorBaseY + (panel.selectedIndex - panel.scrollOffset) * (GameUtils.defaultFont.getHeight() + panel.rowGap);
                panel.cursorSprite.setPosition(panel.cursorSprite.getX(), cursorY);
                panel.cursorSprite.draw(gfx);
                gfx.setFont(GameUtils.defaultFont);
                gfx.setColor(0xf1de63);

                for(int i = 0; i < panel.visibleCount; ++i) {
                    int lineY = panel.contentY + i * (GameUtils.defaultFont.getHeight() + panel.rowGap);
                    gfx.drawString(panel.labels[i + panel.scrollOffset], panel.contentX, lineY, 0);
                }
                break;
            }
            case 4: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                if (!panel.empty) {
                    Equipment[] equips = (Equipment[])panel.items;
                    panel.iconSprite.setColumn(equips[0].kind);
                    drawFrame(gfx, panel.posX + 3, panel.contentY - 2 + (panel.selectedIndex - panel.scrollOffset) * (panel.iconSprite.getFrameHeight() + panel.rowGap), panel.width - 6, panel.iconSprite.getFrameHeight() + 4, 5705995, 13739935, false);

                    for(int i = 0; i < panel.visibleCount; ++i) {
                        panel.iconSprite.setPosition(panel.contentX, panel.contentY + i * (panel.iconSprite.getFrameHeight() + panel.rowGap));
                        panel.iconSprite.draw(gfx);
                        if (panel.selectedIndex == i + panel.scrollOffset) {
                            gfx.setColor(0xf1de63);
                        } else {
                            gfx.setColor(equips[i + panel.scrollOffset].color);
                        }

                        gfx.drawString(equips[i + panel.scrollOffset].name, panel.contentX + panel.iconSprite.getFrameWidth() + 9, panel.contentY + panel.iconSprite.getFrameHeight() + i * (panel.iconSprite.getFrameHeight() + panel.rowGap), 36);
                    }
                } else {
                    drawText(gfx, "没有物品！", panel.posX + 10, panel.posY + 20);
                }

                for(int i = 0; i < 6; ++i) {
                    panel.drawNumbers(gfx, panel.contentX + (i > 2 ? panel.cursorSprite.getFrameWidth() + 80 : 0), panel.posY + panel.height + 5 + (i > 2 ? i - 3 : i) * (panel.cursorSprite.getFrameHeight() + 8), i);
                }
                break;
            }
            case 5: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                gfx.drawImage(panel.bgImage, panel.contentX, panel.posY + 12, 0);
                drawFrame(gfx, panel.posX + 3, panel.contentY - 5 + panel.selectedIndex * (panel.iconSprite.getFrameHeight() + 12), panel.width - 6, panel.iconSprite.getFrameHeight() + 10, 5705995, 13739935, false);
                if (panel.numImage == null) {
                    panel.numImage = GameUtils.loadImage("/res/ac/num.png");
                }

                HelpScreen.drawNumber(gfx, panel.numImage, panel.pendingValue, panel.contentX + panel.bgImage.getWidth(), panel.posY + 14, 11);

                int i;
                for(i = 0; i < 5; ++i) {
                    panel.iconSprite.setPosition(panel.contentX, panel.contentY + i * (panel.iconSprite.getFrameHeight() + 12));
                    panel.iconSprite.setRow(i);
                    panel.iconSprite.draw(gfx);
                    HelpScreen.drawNumber(gfx, panel.numImage, panel.values[i][0], panel.contentX + panel.iconSprite.getFrameWidth(), panel.contentY + 2 + i * (panel.iconSprite.getFrameHeight() + 12), 11);
                    if (i != 4) {
                        panel.cursorSprite.setRow(i);
                        panel.cursorSprite.setPosition(panel.posX + panel.width / 2 + 10, panel.contentY - 1 + i * (panel.iconSprite.getFrameHeight() + 12));
                        panel.cursorSprite.draw(gfx);
                        HelpScreen.drawNumber(gfx, panel.numImage, panel.values[i][1], panel.posX + panel.width / 2 + 10 + panel.cursorSprite.getFrameWidth(), panel.contentY + 2 + i * (panel.iconSprite.getFrameHeight() + 12), 11);
                    } else {
                        panel.cursorSprite.setRow(i);
                        panel.cursorSprite.setPosition(panel.posX + panel.width / 2 + 5 - panel.cursorSprite.getFrameWidth(), panel.contentY - 1 + i * (panel.iconSprite.getFrameHeight() + 12));
                        panel.cursorSprite.draw(gfx);
                        HelpScreen.drawNumber(gfx, panel.numImage, panel.values[i][1], panel.posX + panel.width / 2 + 5, panel.contentY + 2 + i * (panel.iconSprite.getFrameHeight() + 12), 11);
                        panel.cursorSprite.setPosition(panel.posX + panel.width / 2 + 15 + panel.cursorSprite.getFrameWidth(), panel.contentY - 1 + i * (panel.iconSprite.getFrameHeight() + 12));
                        panel.cursorSprite.setRow(i + 1);
                        panel.cursorSprite.draw(gfx);
                        HelpScreen.drawNumber(gfx, panel.numImage, panel.values[i][2], panel.posX + panel.width / 2 + 15 + (panel.cursorSprite.getFrameWidth() << 1), panel.contentY + 2 + i * (panel.iconSprite.getFrameHeight() + 12), 11);
                    }
                }
                break;
            }
            case 7: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                drawFrame(gfx, panel.posX + 3, panel.contentY - 5 + panel.selectedIndex * (panel.iconSprite.getFrameHeight() + 15), panel.width - 6, panel.iconSprite.getFrameHeight() + 10, 5705995, 13739935, false);
                int index = 0;

                for(int slot = 0; slot < 3; ++slot) {
                    if (panel.selectionFlags[slot] != -1) {
                        int kind = 0;
                        if (panel.selectionFlags[slot] == 101) {
                            kind = 2;
                        }

                        if (panel.selectionFlags[slot] == 102) {
                            kind = 1;
                        }

                        panel.iconSprite.setPosition(panel.contentX, panel.contentY + index * (panel.iconSprite.getFrameHeight() + 15));
                        panel.iconSprite.setRow(kind);
                        panel.iconSprite.draw(gfx);
                        panel.cursorSprite.setPosition(panel.contentX + panel.iconSprite.getFrameWidth() + 15, panel.contentY + (panel.iconSprite.getFrameHeight() - panel.cursorSprite.getFrameHeight()) / 2 + index * (panel.iconSprite.getFrameHeight() + 15));
                        panel.cursorSprite.setColumn(kind);
                        panel.cursorSprite.draw(gfx);
                        ++index;
                    }
                }
                break;
            }
            case 8: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                gfx.setColor(16711680);
                gfx.drawString(panel.header, panel.contentX, panel.posY + 9, 0);
                if (panel.empty) {
                    drawText(gfx, "还没学技能！", panel.posX + 20, panel.contentY);
                } else {
                    drawFrame(gfx, panel.posX + 3, panel.contentY - 3 + (panel.selectedIndex - panel.scrollOffset) * (panel.iconImage.getHeight() + panel.rowGap), panel.width - 6, panel.iconImage.getHeight() + 6, 16711680, 13739935, false);

                    for(int i = 0; i < panel.visibleCount; ++i) {
                        gfx.drawImage(panel.iconImage, panel.contentX, panel.contentY + i * (panel.iconImage.getHeight() + panel.rowGap), 0);
                        gfx.setColor(0xffe950);
                        gfx.drawString(panel.labels[i + panel.scrollOffset], panel.contentX + panel.iconImage.getWidth() + 10, panel.contentY + panel.iconImage.getHeight() + i * (panel.iconImage.getHeight() + panel.rowGap), 36);
                    }
                }
                break;
            }
            case 9: {
                Graphics gfx = graphics;
                ListPanel panel = this;
                gfx.setColor(16711680);
                gfx.drawString(panel.header, panel.contentX, panel.posY + 9, 0);
                gfx.setColor(16777215);
                gfx.drawString(panel.labels[panel.selectedIndex], panel.contentX, panel.contentY, 0);
                int heightlimit;
                if ((heightlimit = GameUtils.drawTextBlock(gfx, panel.description, panel.contentX, panel.contentY + GameUtils.defaultFont.getHeight(), panel.width - 20, 110, 16777215, panel.textScroll)) > 0) {
                    panel.textScroll += 2;
                    if (panel.textScroll >= heightlimit) {
                        panel.textScroll = -110;
                    }
                }
                break;
            }
            case 10: {
                int rowHeight = this.iconSprite.getFrameHeight() + 6;
                graphics.drawImage(this.bgImage, this.contentX, this.posY + 15, 0);

                int rowY;
                for(rowY = 0; rowY < 3; ++rowY) {
                    drawFrame(graphics, this.posX + 3, this.contentY + rowY * (rowHeight + 10), this.width - 6, rowHeight, 5705995, 13739935, false);
                    if (this.slotOffsets != null && this.slotOffsets[rowY][0] != -1) {
                        switch (this.slotOffsets[rowY][0]) {
                            case 1:
                                this.iconSprite.setImage(this.iconImage, 5, 0);
                                break;
                            case 4:
                                this.iconSprite.setImage(this.otherIcon, 4, 0);
                        }

                        this.iconSprite.setPosition(this.posX + 10 + this.cursorSprite.getFrameWidth() + 5, this.contentY + 3 + rowY * (rowHeight + 10));
                        this.iconSprite.setColumn(this.slotOffsets[rowY][1]);
                        this.iconSprite.draw(graphics);
                        graphics.setColor(this.slotOffsets[rowY][2]);
                        graphics.drawString(this.items[rowY].name, this.posX + 20 + this.cursorSprite.getFrameWidth() + this.iconSprite.getFrameWidth(), this.contentY + this.iconSprite.getFrameHeight() + 3 + rowY * (rowHeight + 10), 36);
                    }
                }

                this.cursorSprite.setPosition(this.posX + 10, this.contentY + (rowHeight - this.cursorSprite.getFrameHeight() >> 1) + this.selectedIndex * (rowHeight + 10));
                this.cursorSprite.draw(graphics);
                break;
            }
            case 11: {
                int rowY2 = this.iconSprite.getFrameHeight() + 6;

                for(int row = 0; row < 3; ++row) {
                    this.decorSprite.setPosition(this.contentX, this.contentY + row * (this.decorSprite.getFrameHeight() + rowY2 + 10));
                    this.decorSprite.setRow(row);
                    this.decorSprite.draw(graphics);
                    int rowY = (row + 1) * this.decorSprite.getFrameHeight() + 5 + (rowY2 + 10) * row;
                    drawFrame(graphics, this.posX + 3, this.contentY + rowY, this.width - 6, rowY2, 5705995, 13739935, false);
                    if (this.slotOffsets != null && this.slotOffsets[row][0] != -1) {
                        switch (this.slotOffsets[row][0]) {
                            case 1:
                                this.iconSprite.setImage(this.iconImage, 5, 0);
                                break;
                            case 4:
                                this.iconSprite.setImage(this.otherIcon, 4, 0);
                        }

                        this.iconSprite.setPosition(this.posX + 10 + this.cursorSprite.getFrameWidth() + 5, this.contentY + 3 + rowY);
                        this.iconSprite.setColumn(this.slotOffsets[row][1]);
                        this.iconSprite.draw(graphics);
                        graphics.setColor(this.slotOffsets[row][2]);
                        graphics.drawString(this.items[row].name, this.posX + 20 + this.cursorSprite.getFrameWidth() + this.iconSprite.getFrameWidth(), this.contentY + this.iconSprite.getFrameHeight() + 3 + rowY, 36);
                    }
                }

                this.cursorSprite.setPosition(this.posX + 10, this.contentY + (rowY2 - this.cursorSprite.getFrameHeight() >> 1) + (this.selectedIndex + 1) * this.decorSprite.getFrameHeight() + 5 + (rowY2 + 10) * this.selectedIndex);
                this.cursorSprite.draw(graphics);
                break;
            }
            case 12: {
                drawFrame(graphics, this.subIndex == 0 ? this.contentX + 25 : this.contentX + 60 + this.decorSprite.getFrameWidth(), this.posY + 10, this.decorSprite.getFrameWidth() + 10, this.decorSprite.getFrameHeight() + 10, 5705995, 13739935, true);
                this.decorSprite.setPosition(this.contentX + 30, this.posY + 15);
                this.decorSprite.setRow(0);
                this.decorSprite.draw(graphics);
                this.decorSprite.setPosition(this.contentX + 65 + this.decorSprite.getFrameWidth(), this.posY + 15);
                this.decorSprite.setRow(1);
                this.decorSprite.draw(graphics);
                int left = this.posX + 3;
                int top = this.contentY - 14;
                int lineW = this.width - 6;
                int lineY = top;
                int lineX = left;
                Graphics gfx2 = graphics;
                graphics.setColor(3410948);
                gfx2.drawLine(lineX, lineY, lineX + lineW, lineY);
                gfx2.setColor(13739935);
                gfx2.drawLine(lineX, lineY + 1, lineX + lineW, lineY + 1);
                gfx2.setColor(7357777);
                gfx2.drawLine(lineX, lineY + 2, lineX + lineW, lineY + 2);
                gfx2.setColor(3424064);
                gfx2.drawLine(lineX, lineY + 3, lineX + lineW, lineY + 3);
                int rowStep = GameUtils.defaultFont.getHeight() + 6;
                if (this.empty) {
                    drawText(graphics, "没有接任务！", this.posX + 20, this.contentY + 5);
                    return;
                }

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

        Graphics gfx = graphics;
        ListPanel panel = this;
        if (panel.scrollBar != null) {
            panel.scrollBar.paint(gfx, 6624768);
        }

    }

    private final void drawNumbers(Graphics graphics, int x, int y, int index) {
        if (this.numImage == null) {
            this.numImage = GameUtils.loadImage("/res/ac/num.png");
        }

        this.cursorSprite.setPosition(x, y);
        this.cursorSprite.setRow(index);
        this.cursorSprite.draw(graphics);
        int endX = HelpScreen.drawNumber(graphics, this.numImage, this.values[index][0], x + this.cursorSprite.getFrameWidth() + 3, y + 3, 11);
        int second;
        int afterSign;
        if ((second = this.values[index][this.mode == 2 ? 1 : 2]) > 0) {
            if (this.numImage1 == null) {
                this.numImage1 = GameUtils.loadImage("/res/ac/num1.png");
            }

            afterSign = HelpScreen.drawSeparator(graphics, this.numImage1, endX, y + 3, 11);
            HelpScreen.drawNumber(graphics, this.numImage1, second, afterSign, y + 3, 11);
        } else if (second < 0) {
            if (this.numImage2 == null) {
                this.numImage2 = GameUtils.loadImage("/res/ac/num2.png");
            }

            afterSign = HelpScreen.drawSeparator(graphics, this.numImage2, endX, y + 3, 11);
            HelpScreen.drawNumber(graphics, this.numImage2, Math.abs(second), afterSign, y + 3, 11);
        }

    }

    private final void drawItemList(Graphics graphics) {
        if (this.empty) {
            drawText(graphics, "没有物品", this.posX + 20, this.posY + 20);
        } else {
            int cursorY = this.cursorBaseY + (this.selectedIndex - this.scrollOffset) * (this.iconSprite.getFrameHeight() + this.rowGap);
            this.cursorSprite.setPosition(this.cursorSprite.getX(), cursorY);
            this.cursorSprite.draw(graphics);

            for(int i = 0; i < this.visibleCount; ++i) {
                int color = 16777215;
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
                    if (this.scrollOffset != 0 && this.selectedIndex <= this.scrollOffset) {
                        --this.scrollOffset;
                    }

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
                        if (this.pendingValue != -1) {
                            return 2;
                        }
                        break;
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
                        if (this.pendingValue > 0) {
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
                    if (this.scrollOffset != this.itemCount - 1 && this.selectedIndex >= this.visibleCount - 1 + this.scrollOffset) {
                        ++this.scrollOffset;
                    }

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
                    case 2:
                        if (this.selectionFlags[this.selectedIndex] != -1) {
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
                        break;
                    case 4:
                        this.selecting = !this.selecting;
                        return 4;
                    case 5:
                        return 4;
                    default:
                        break keySwitch;
                    case 8:
                        this.mode = 9;
                        this.textScroll = 0;
                        StringBuffer buffer = new StringBuffer();
                        Limits skill = (Limits)this.items[this.selectedIndex];
                        buffer.append("技能范围：" + skill.getRange(this.playerData.slotCounts[skill.id]) + "\n");
                        if (skill.effectType == 0) {
                            buffer.append("技能效果:加" + skill.getEffect(this.playerData.slotCounts[skill.id], this.playerData) + "血");
                        } else if (skill.effectType == 2) {
                            buffer.append("技能效果:加" + skill.getEffect(this.playerData.slotCounts[skill.id], this.playerData) + "防。持续" + skill.duration + "回合");
                        } else if (skill.effectType == 3) {
                            buffer.append("技能效果:加" + skill.getEffect(this.playerData.slotCounts[skill.id], this.playerData) + "攻。持续" + skill.duration + "回合");
                        } else {
                            buffer.append("技能伤害:" + skill.getEffect(this.playerData.slotCounts[skill.id], this.playerData) + ",");
                        }

                        buffer.append("消耗灵力:" + skill.getCost(this.playerData.slotCounts[skill.id]) + "\n");
                        if (this.playerData.slotCounts[skill.id] < 9) {
                            buffer.append("下一级\n");
                            buffer.append("技能范围：" + skill.getRange(this.playerData.slotCounts[skill.id] + 1) + "\n");
                            if (skill.effectType == 0) {
                                buffer.append("技能效果:加" + skill.getEffect(this.playerData.slotCounts[skill.id] + 1, this.playerData) + "血");
                            } else if (skill.effectType == 2) {
                                buffer.append("技能效果:加" + skill.getEffect(this.playerData.slotCounts[skill.id] + 1, this.playerData) + "防。持续" + skill.duration + "回合");
                            } else if (skill.effectType == 3) {
                                buffer.append("技能效果:加" + skill.getEffect(this.playerData.slotCounts[skill.id] + 1, this.playerData) + "攻。持续" + skill.duration + "回合");
                            } else {
                                buffer.append("技能伤害:" + skill.getEffect(this.playerData.slotCounts[skill.id] + 1, this.playerData) + ",");
                            }

                            buffer.append("消耗灵力:" + skill.getCost(this.playerData.slotCounts[skill.id] + 1) + "\n");
                            buffer.append("需要消耗" + Limits.getUpgradeCost(this.playerData.slotCounts[skill.id]) + "点升级");
                        }

                        this.description = null;
                        this.description = buffer.toString();
                        buffer.delete(0, this.description.length());
                        Runtime.getRuntime().gc();
                }

                return 2;
            default:
                break;
        }

        if (this.empty) {
            return 0;
        } else {
            return this.selecting ? 2 : 0;
        }
    }

    public final void setSelecting(boolean value) {
        this.selecting = false;
    }

    private final void updateScrollBar() {
        if (this.scrollBar != null && this.itemCount > this.visibleCount) {
            this.scrollBar.setIndex(this.selectedIndex);
        }

    }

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

    private static void drawFrame(Graphics graphics, int poX, int posY, int w, int h, int topColor, int bottomColor, boolean sides) {
        if (sides) {
            graphics.setClip(poX, posY, w, h);
            graphics.setColor(topColor);
            graphics.fillRect(poX + 1, posY + 1, w - 2, h - 2);
            graphics.setColor(13739935);
            graphics.drawLine(poX, posY, poX + w, posY);
            graphics.drawLine(poX, posY, poX, posY + h);
            graphics.drawLine(poX, posY + h - 1, poX + w, posY + h - 1);
            graphics.drawLine(poX + w - 1, posY, poX + w - 1, posY + h);
        } else {
            graphics.setClip(poX, posY, w, h);
            graphics.setColor(topColor);
            graphics.fillRect(poX + 1, posY + 1, w - 2, h - 2);
            graphics.setColor(13739935);
            graphics.drawLine(poX, posY, poX + w, posY);
            graphics.drawLine(poX, posY + h - 1, poX + w, posY + h - 1);
        }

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

    public final void setSlotTable(int[][] slotOffsets) {
        this.slotOffsets = slotOffsets;
    }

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

    public final void setScrollOffset(int offset) {
        if (offset < 0) {
            this.scrollOffset = 0;
        } else {
            this.scrollOffset = offset;
        }
    }
}
