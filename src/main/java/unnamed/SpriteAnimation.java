/*
 * Draws one cell of a sprite sheet at a set position, clipping to that cell and shifting the whole
 * image so the chosen row and column land there. Cell size comes from dividing the image by the
 * column and row counts, where a count of 0 makes one cell span that side. Once started, draw
 * itself advances the cell on a timer, through rows if the sheet has any and otherwise through
 * columns, then wraps or stops by loop mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int rows;
    private int columns;
    private int row;
    private int column;
    private int loopMode;
    private int frameIndex;
    private int columnIndex;
    private int x;
    private int y;
    private boolean visible = true;
    private boolean running;
    private boolean animating;
    private int frameDelay;
    private long lastFrameTime;

    /**
     * A nonzero loop mode marks the sheet as animating, but cells only advance once start sets
     * running. Example: a 96 by 64 image with 3 columns and 2 rows gives 32 by 32 cells.
     */
    public SpriteAnimation(Image image, int columns, int rows, int loopMode) {
        if (image == null) {
            throw new NullPointerException("图片不存在！");
        } else {
            this.image = image;
            if (columns != 0) {
                this.frameWidth = image.getWidth() / columns;
            } else {
                this.frameWidth = image.getWidth();
            }

            if (rows != 0) {
                this.frameHeight = image.getHeight() / rows;
            } else {
                this.frameHeight = image.getHeight();
            }

            this.loopMode = loopMode;
            if (this.loopMode != 0) {
                this.animating = true;
            }

            this.columns = columns;
            this.rows = rows;
        }
    }

    public SpriteAnimation() {
    }

    // The argument is ignored; the delay is always 100 ms.
    public final void setFrameDelay(int delay) {
        this.frameDelay = 100;
    }

    /**
     * A null image is ignored. The counts here only set cell size; the column and row counts that
     * draw steps through keep their earlier values.
     */
    public final void setImage(Image image, int columns, int rows) {
        if (image != null) {
            this.image = image;
            if (columns != 0) {
                this.frameWidth = image.getWidth() / columns;
            } else {
                this.frameWidth = image.getWidth();
            }

            if (rows != 0) {
                this.frameHeight = image.getHeight() / rows;
            } else {
                this.frameHeight = image.getHeight();
            }
        }

    }

    public final int getFrameWidth() {
        if (this.frameWidth != 0) {
            return this.frameWidth;
        } else {
            return this.columns == 0 ? this.image.getWidth() : this.image.getWidth() / this.columns;
        }
    }

    public final int getFrameHeight() {
        if (this.frameHeight != 0) {
            return this.frameHeight;
        } else {
            return this.rows == 0 ? this.image.getHeight() : this.image.getHeight() / this.rows;
        }
    }

    public final void setColumn(int column) {
        this.column = column;
    }

    public final void setRow(int row) {
        this.row = row;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics graphics) {
        if (this.visible && this.image != null) {
            if (this.running && this.animating) {
                // A step happens only when more than frameDelay milliseconds have passed since the
                // last one; frameDelay is 0 until setFrameDelay runs, which allows at most one
                // step per millisecond.
                if (System.currentTimeMillis() - this.frameDelay > this.lastFrameTime) {
                    this.lastFrameTime = System.currentTimeMillis();
                    // Step through rows when the sheet has rows, otherwise through columns.
                    if (this.rows != 0) {
                        if (this.frameIndex < this.rows) {
                            this.row = this.frameIndex;
                            ++this.frameIndex;
                            // columnIndex is never changed, so with a nonzero column count the
                            // column is pinned to 0 while rows advance.
                            if (this.columnIndex < this.columns) {
                                this.column = this.columnIndex;
                                this.row = this.frameIndex - 1;
                            }
                        }

                        // With 3 rows and loop mode -1, steps show rows 0, 1, 2, 0 and so on; with
                        // any other mode, the step that sets row 2 resets it to 0 here, so that
                        // call draws row 0 and nothing advances until start runs again.
                        if (this.frameIndex == this.rows) {
                            // A loop mode of -1 repeats forever; anything else stops after one pass.
                            if (this.loopMode == -1) {
                                this.frameIndex = 0;
                            } else {
                                this.running = false;
                                this.animating = false;
                                this.row = 0;
                                this.frameIndex = 0;
                            }
                        }
                    } else {
                        if (this.frameIndex < this.columns) {
                            this.column = this.frameIndex;
                            ++this.frameIndex;
                        }

                        if (this.frameIndex == this.columns) {
                            if (this.loopMode == -1) {
                                this.frameIndex = 0;
                            } else {
                                this.running = false;
                                this.animating = false;
                                this.column = 0;
                                this.frameIndex = 0;
                            }
                        }
                    }
                }
            }

            // Example: column 2 of 32-pixel cells at x 10 draws the image from x -54, so the clip
            // shows exactly that cell. Anchor 20 is TOP | LEFT; the clip is then reset to a fixed
            // 240 by 320 area, dropping any clip the caller had set.
            graphics.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
            int imageX = this.x - this.column * this.frameWidth;
            int imageY = this.y - this.row * this.frameHeight;
            graphics.drawImage(this.image, imageX, imageY, 20);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Also sets animating, which a loop mode of 0 otherwise leaves false.
     */
    public final void start() {
        this.running = true;
        this.animating = true;
    }

    public final int getX() {
        return this.x;
    }
}
