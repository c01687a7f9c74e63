/*
 * Lays out and paints a panel in one of three modes chosen at construction: mode 1 draws a header
 * strip with one centred cursor frame, mode 2 draws the strip with a row of items and a highlight
 * bar over the selected one, and mode 3 draws four labelled rows of values, three with filled
 * bars. The constructor loads each mode's fixed images; setImages (modes 1 and 2) or setHeadImage
 * and setData (mode 3) must run before paint. handleKey moves the mode 2 selection that paint then
 * reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusPanel {
    private int mode;
    private int panelWidth;
    private int panelHeight;
    private Image panelImage;
    private Image expImage;
    private int top;
    private int left;
    private Image[] barImages;
    private Image barTile;
    private Image numberImage;
    private Image smallNumberImage;
    private SpriteAnimation header;
    private SpriteAnimation bar;
    private SpriteAnimation cursor;
    private int itemCount;
    private int selected;
    private int startX;
    private int startY;
    private int columnCount;
    private boolean visible = true;
    private int[][] rowLayout;
    private int[][] labelValues;
    private int[] fillWidths;
    private int statBarWidth = 75;
    private int expBarWidth = 185;

    /**
     * left centres the panel in 240 pixels: (240 - 220) >> 1 gives 10, since minus binds tighter
     * than the shift.
     */
    public StatusPanel(int mode) {
        this.mode = mode;
        this.panelWidth = 220;
        this.left = 240 - this.panelWidth >> 1;
        this.top = 5;
        switch (this.mode) {
            case 1:
            case 2:
                this.panelImage = GameUtils.loadImage("/res/ac/tfz.png");
                this.panelHeight = this.panelImage.getHeight();
                this.header = new SpriteAnimation(GameUtils.loadImage("/res/ac/tfj.png"), 2, 0, 0);
                // Tile copies needed to span the width past half a header cell, plus one so a
                // partial tile is still covered.
                this.columnCount = (this.panelWidth - (this.header.getFrameWidth() >> 1)) / this.panelImage.getWidth() + 1;
                return;
            // Mode 3 only loads the exp image and moves the panel up; the head image and panel
            // height come later from setHeadImage.
            case 3:
                this.expImage = GameUtils.loadImage("/res/ac/EXP.png");
                this.top = 2;
            default:
        }
    }

    /**
     * Only usable in mode 3, the one mode whose constructor loads expImage.
     */
    public final void setHeadImage(Image panelImage) {
        this.panelImage = panelImage;
        this.panelHeight = this.panelImage.getHeight() + this.expImage.getHeight() - 2;
    }

    /**
     * Gives the cursor sheet count frames stacked as rows and centres it in the panel. A count of
     * 1 is passed on as 0 so the single frame spans the whole image height, while itemCount never
     * drops below 1. In mode 2 the items sit side by side: with left 10, a 220-wide panel and
     * three 40-wide frames, startX = 10 + ((220 - 120) >> 1) = 60. startY centres one frame in
     * panelHeight, offset by top.
     */
    public final void setImages(Image cursorImage, Image barImage, int count, int row) {
        this.itemCount = count == 0 ? 1 : count;
        if (count == 1) {
            count = 0;
        }

        switch (this.mode) {
            case 1:
                if (this.cursor == null) {
                    this.cursor = new SpriteAnimation(cursorImage, 0, count, 0);
                } else {
                    this.cursor.setImage(cursorImage, 0, count);
                }

                this.startX = this.left + (this.panelWidth - this.cursor.getFrameWidth() >> 1);
                this.cursor.setRow(row);
                break;
            case 2:
                if (this.cursor == null) {
                    this.cursor = new SpriteAnimation(cursorImage, 0, count, 0);
                } else {
                    this.cursor.setImage(cursorImage, 0, count);
                }

                // The highlight bar sheet is created on the first call only; later calls keep that
                // first bar image.
                if (this.bar == null) {
                    this.bar = new SpriteAnimation(barImage, 0, count, 0);
                }

                this.startX = this.left + (this.panelWidth - this.cursor.getFrameWidth() * count >> 1);
        }

        this.startY = (this.panelHeight - this.cursor.getFrameHeight() >> 1) + this.top;
        this.cursor.setPosition(this.startX, this.startY);
    }

    /**
     * Row order matches the four rows paint draws in mode 3, and fillWidths follows the bar
     * indices 0, 1 and 2 used in rowLayout. Example: hp 40 of 100 on the 75-pixel bar fills about
     * 75 / 100 × 40 = 30 pixels.
     */
    public final void setData(PlayerStats stats) {
        this.labelValues = null;
        this.labelValues = new int[][]{{stats.getHp(), stats.getHpMax()}, {stats.getMp(), stats.getMpMax()}, {stats.getLevel()}, {stats.getExp(), stats.getExpToNext()}};
        this.fillWidths = null;
        // Filled bar widths, scaled from current/maximum with fixed-point arithmetic.
        this.fillWidths = new int[]{FixedPoint.round(FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(this.statBarWidth), FixedPoint.toFixed(stats.getHpMax())), FixedPoint.toFixed(stats.getHp()))), FixedPoint.round(FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(this.statBarWidth), FixedPoint.toFixed(stats.getMpMax())), FixedPoint.toFixed(stats.getMp()))), FixedPoint.round(FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(this.expBarWidth), FixedPoint.toFixed(stats.getExpToNext())), FixedPoint.toFixed(stats.getExp())))};
    }

    public final void paint(Graphics graphics) {
        if (this.visible) {
            switch (this.mode) {
                case 1:
                    this.paintHeader(graphics);
                    this.cursor.draw(graphics);
                    return;
                case 2:
                    this.paintHeader(graphics);

                    // The one cursor sprite is moved and switched to each item's row before every
                    // draw, then the bar's row for the selected index is drawn over that item.
                    for(int item = 0; item < this.itemCount; ++item) {
                        this.cursor.setPosition(this.startX + item * this.cursor.getFrameWidth(), this.startY);
                        this.cursor.setRow(item);
                        this.cursor.draw(graphics);
                    }

                    this.bar.setRow(this.selected);
                    this.bar.setPosition(this.startX + this.selected * this.cursor.getFrameWidth(), this.startY);
                    this.bar.draw(graphics);
                    return;
                case 3:
                    // The cap sheet and the three-row label sheet are created on the first mode 3
                    // paint.
                    if (this.bar == null) {
                        this.bar = new SpriteAnimation(GameUtils.loadImage("/res/ac/tiaoHead.png"), 2, 0, 0);
                        this.cursor = new SpriteAnimation(GameUtils.loadImage("/res/ac/text1.png"), 0, 3, 0);
                    }

                    graphics.drawImage(this.panelImage, this.left, this.top, 0);
                    int labelX = this.left + this.panelImage.getWidth() + 10;
                    // The number images and rowLayout are built once, from labelX as computed on
                    // that first paint.
                    if (this.numberImage == null) {
                        this.numberImage = GameUtils.loadImage("/res/ac/num4.png");
                        this.smallNumberImage = GameUtils.loadImage("/res/ac/num.png");
                        // Each entry: x, bar index (-1 for no bar, 2 for the exp row), bar width.
                        this.rowLayout = new int[][]{{labelX, 0, this.statBarWidth}, {labelX, 1, this.statBarWidth}, {labelX + 10, -1}, {this.left, 2, this.expBarWidth}};
                    }

                    for(int row = 0; row < 4; ++row) {
                        // itemCount serves as the y of the first row here; each later row sits one
                        // label height plus 8 pixels lower.
                        int rowY = this.itemCount + row * (this.cursor.getFrameHeight() + 8);
                        // The exp row (bar index 2) draws expImage at the panel's left edge in
                        // place of a label cell.
                        if (this.rowLayout[row][1] != 2) {
                            this.cursor.setRow(row);
                            this.cursor.setPosition(labelX, rowY + 15);
                            this.cursor.draw(graphics);
                        } else {
                            graphics.drawImage(this.expImage, this.rowLayout[row][0], rowY + 15, 0);
                        }

                        if (this.rowLayout[row][1] != -1) {
                            int barX = this.rowLayout[row][0] + this.cursor.getFrameWidth() + 5;
                            int barWidth = this.rowLayout[row][2];
                            int barIndex = this.rowLayout[row][1];
                            int barY = rowY + 17;
                            if (this.barImages == null) {
                                this.barImages = new Image[]{GameUtils.loadImage("/res/ac/tiao1.png"), GameUtils.loadImage("/res/ac/tiao2.png"), GameUtils.loadImage("/res/ac/tiao3.png")};
                                this.barTile = GameUtils.loadImage("/res/ac/tiao4.png");
                            }

                            // One extra tile covers the remainder; the count comes from the fill
                            // image's width but also drives the background tiles. Example: a
                            // 75-pixel bar with 10-pixel tiles gives 8 tiles, and the clip trims
                            // 80 pixels back to 75.
                            int tileCount = barWidth / this.barImages[barIndex].getWidth() + 1;
                            graphics.setClip(barX, barY, barWidth, this.bar.getFrameHeight());

                            for(int tile = 0; tile < tileCount; ++tile) {
                                graphics.drawImage(this.barTile, barX - 3 + this.bar.getFrameWidth() + tile * this.barTile.getWidth(), barY + 1, 0);
                            }

                            // Clip the filled part of the bar to the value's width.
                            graphics.setClip(barX - 3 + this.bar.getFrameWidth(), barY + 1, this.fillWidths[barIndex] - ((this.bar.getFrameWidth() >> 1) + 6), this.barTile.getHeight());

                            // Fill tiles start at the same x as the background tiles and are cut
                            // off at the width of the fill clip.
                            for(int tile = 0; tile < tileCount; ++tile) {
                                graphics.drawImage(this.barImages[barIndex], barX - 3 + this.bar.getFrameWidth() + tile * this.barImages[barIndex].getWidth(), barY + 1, 0);
                            }

                            // Column 0 of the cap sheet goes at the bar's left end and column 1 at
                            // barX + barWidth - capWidth. Each cap draw sets its own clip and ends
                            // by resetting it to 240 by 320, which also clears the fill clip
                            // before the numbers are drawn.
                            this.bar.setColumn(0);
                            this.bar.setPosition(barX, barY);
                            this.bar.draw(graphics);
                            this.bar.setColumn(1);
                            this.bar.setPosition(barX + (barWidth - (this.bar.getFrameWidth() << 1)) + this.bar.getFrameWidth(), barY);
                            this.bar.draw(graphics);
                            int numberX = this.rowLayout[row][0] + this.cursor.getFrameWidth() + 2;
                            int current = this.labelValues[row][0];
                            int maximum = this.labelValues[row][1];
                            // Treats the number image as 11 equal glyph cells, matching the 11
                            // passed to the drawing calls.
                            int digitWidth = this.numberImage.getWidth() / 11;
                            int areaWidth = this.rowLayout[row][2];
                            // Counts the digits of both values plus one cell for the separator,
                            // then centres that in the bar width. Example: 40 and 100 with 6-pixel
                            // digits give 36, so textX = numberX + ((75 - 36) >> 1) = numberX +
                            // 19.
                            int textWidth = Integer.toString(current).length() * digitWidth + Integer.toString(maximum).length() * digitWidth + digitWidth;
                            int textX = numberX + (areaWidth - textWidth >> 1);
                            // Each call's returned x becomes the start of the next part, so
                            // current value, separator and maximum follow one another.
                            textX = HelpScreen.drawNumber(graphics, this.numberImage, current, textX, rowY + 18 - this.barTile.getHeight() - 1, 11);
                            textX = HelpScreen.drawSeparator(graphics, this.numberImage, textX, rowY + 18 - this.barTile.getHeight() - 1, 11);
                            HelpScreen.drawNumber(graphics, this.numberImage, maximum, textX, rowY + 18 - this.barTile.getHeight() - 1, 11);
                        } else {
                            // The level row has no bar and shows only its current value, in the
                            // smaller digit image.
                            HelpScreen.drawNumber(graphics, this.smallNumberImage, this.labelValues[row][0], this.rowLayout[row][0] + this.cursor.getFrameWidth() + 8, rowY + 18, 11);
                        }
                    }
            }
        }

    }

    /**
     * Draws column 1 of the header sheet at the left, the panel tile repeated columnCount times
     * under a clip starting after that cap, then column 0 ending at the panel's right edge. Tiles
     * and the right cap use y 5, equal to top in modes 1 and 2, while the left cap uses top.
     */
    private final void paintHeader(Graphics graphics) {
        this.header.setPosition(this.left, this.top);
        this.header.setColumn(1);
        this.header.draw(graphics);
        int clipX = this.left + this.header.getFrameWidth();
        graphics.setClip(clipX, 5, this.panelWidth, this.header.getFrameHeight());

        for(int column = 0; column < this.columnCount; ++column) {
            graphics.drawImage(this.panelImage, this.left + column * this.panelImage.getWidth(), 5, 0);
        }

        graphics.setClip(0, 0, 240, 320);
        int rightX = this.left + this.panelWidth;
        this.header.setPosition(rightX - this.header.getFrameWidth(), 5);
        this.header.setColumn(0);
        this.header.draw(graphics);
    }

    /**
     * Only mode 2 reacts: key 2 moves the selection back and key 5 forward, both wrapping, so with
     * 3 items key 2 at 0 selects 2. Returns true when the key was used.
     */
    public final boolean handleKey(int key) {
        if (this.mode == 2) {
            switch (key) {
                case 2:
                    if (this.selected - 1 < 0) {
                        this.selected = this.itemCount - 1;
                    } else {
                        --this.selected;
                    }

                    return true;
                case 5:
                    if (this.selected + 1 >= this.itemCount) {
                        this.selected = 0;
                    } else {
                        ++this.selected;
                    }

                    return true;
            }
        }

        return false;
    }

    public final int getSelected() {
        return this.selected;
    }

    /**
     * Switching mode here loads none of the new mode's images.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * left and columnCount keep the values computed from the constructor's width.
     */
    public final void setWidth(int panelWidth) {
        this.panelWidth = panelWidth;
    }

    public final int getHeight() {
        return this.panelHeight;
    }

    public final int getY() {
        return this.top;
    }

    public final int getX() {
        return this.left;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
