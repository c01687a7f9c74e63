/*
 * Runs a timed intro screen. A curtain opens between two scroll rods over a background, six fort
 * sprites and their fires start one by one, and a reveal window uncovers either a text passage or
 * a row of six images. load is called repeatedly until it returns true. In
 * mode 1 it loads everything in one call; otherwise it does one stage per call. update then
 * advances the shared state (curtainOffset, the clip window, revealed, frameCount), and draw
 * paints from it. The screen ends through game.changeState(4) in mode 0, or by setting finished
 * otherwise.
 */
package unnamed;

import com.GameMainCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemPanel extends BaseScreen {
    private GameMainCanvas game;

    /**
     * Set at construction. Mode 1 loads all at once. Mode 0 adds the six-image row, shows the skip
     * hint and ends with a state change. Any other mode ends by setting finished.
     */
    private int mode;

    /**
     * Next step of load; it advances by one after every call that returns false.
     */
    private int stage;
    private Image fireSprite;
    private Image backImage;
    private Image[] fortImages;
    private Image scrollTile;
    private Image scrollEdge;

    /**
     * Half-width of the visible area around x = 120. It grows by 4 per tick while opening and
     * shrinks by 4 while closing.
     */
    private int curtainOffset;
    /**
     * Tick counter whose modulo tests pace the reveal and the sprites. It is raised to 250 when
     * the reveal completes and to 350 on skip; values above 300 start the closing.
     */
    private int frameCount;

    /**
     * How many forts have been started; at most 6.
     */
    private int fortCount;
    /**
     * How many fires have been started; at most 6, counted apart from fortCount.
     */
    private int fireCount;
    /**
     * Current column of each fort's four-frame strip; 0 while that fort is inactive.
     */
    private int[] fortFrames;
    private int[] fireFrames;
    /**
     * Chooses fortImages[0] or fortImages[1] per fort, picked with GameUtils.randomInt(0, 1).
     */
    private int[] fortIndexes;
    /**
     * Top-left corner of each fort, used for the fort clip and as the base of its fire.
     */
    private int[][] fortPositions;
    private boolean[] fortActive = new boolean[6];
    private boolean[] fireActive = new boolean[6];
    private boolean curtainOpen = false;

    // 滚动区域
    private int clipX, clipY, clipW, clipH;
    /**
     * Starting x passed to the drawing of the text, or of the rightmost image in the image row. It
     * moves right while the window slides.
     */
    private int textX;
    private int lineCount;
    /**
     * Columns uncovered so far. It grows by one every 12 ticks until it reaches lineCount.
     */
    private int revealed;
    /**
     * Once revealed reaches this value, the window stops widening, and both the skip hint and the
     * skip command become active.
     */
    private int visibleLines;

    private int textLeft;
    private String text = null;
    private Image[] digitImages;
    private int charWidth;
    private boolean finished;
    /**
     * False in mode 0 after the digit images load. This blocks sliding and closing until the skip
     * command sets it.
     */
    private boolean canProceed;

    public ItemPanel(GameMainCanvas game, int mode) {
        this.stage = 0;
        fortIndexes = new int[6];
        this.fortImages = new Image[2];
        this.game = game;
        this.mode = mode;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * update and draw read the images and geometry set here, so this must have returned true
     * before either runs.
     */
    public final boolean load() {
        // 序言模式: 一次性加载所有资源
        if (this.mode == 1) {
            // 初始化动画状态
            this.curtainOffset = 0;
            this.fortFrames = new int[]{0, 0, 0, 0, 0, 0};
            this.fireFrames = new int[]{0, 0, 0, 0, 0, 0};
            this.fortCount = 0;

            for (int i = 0; i < 6; i++) {
                this.fortIndexes[i] = GameUtils.randomInt(0, 1);
            }

            // 加载图片
            this.scrollTile = GameUtils.loadImage("/res/logo/scroll1.png");
            this.scrollEdge = GameUtils.loadImage("/res/logo/scroll2.png");
            this.backImage = GameUtils.loadImage("/res/logo/back.png");
            this.fireSprite = GameUtils.loadImage("/res/logo/fire.png");
            this.fortImages[0] = GameUtils.loadImage("/res/logo/fort.png");
            this.fortImages[1] = GameUtils.loadImage("/res/logo/fort1.png");

            this.text = "\u5b59\u8191\u7528\u201d\u56f4\u9b4f\u6551\u8d75\u201c\u7684\u8ba1\u8c0b\u548c\u5e9e\u6d93\u5728\u6842\u9675\u4e4b\u6218\u5927\u83b7\u5168\u80dc\u2026\u2026\u4e0d\u4e45\uff0c\u9b4f\u56fd\u53c8\u4e0e\u97e9\u56fd\u4ea4\u6218\uff0c\u5b59\u8191\u518d\u6b21\u7528\u51fa\u201c\u56f4\u9b4f\u6551\u97e9\u201d\u7684\u5999\u8ba1\uff0c\u5e9e\u6d93\u5927\u6012\uff0c\u6325\u5e08\u53cd\u88ad\uff0c\u7ed3\u679c\u88ab\u5b59\u8191\u7684\u589e\u5175\u51cf\u7076\u8ba1\u8bf1\u5165\u9a6c\u9675\u5c71\u2026\u2026\u7ed3\u679c\u5341\u4e07\u5927\u519b\u5168\u88ab\u6b7c\u706d\u2026\u2026";

            int fontH = GameUtils.defaultFont.getHeight();
            // Centers the background on the 240 px screen; for example, a width of 200 gives
            // textLeft 20.
            this.textLeft = (240 - this.backImage.getWidth()) >> 1;
            this.charWidth = GameUtils.defaultFont.charWidth('\u4f60');
            int totalChars = this.text.length();
            // Text runs in columns of maxRows characters, so lineCount is the rounded-up column
            // count. For example, 85 characters with 10 rows gives 8 + 1 = 9, and exactly 80 gives
            // 9 - 1 = 8.
            int maxRows = (this.backImage.getHeight() - 20) / fontH;
            this.lineCount = totalChars / maxRows + 1;
            if (totalChars % maxRows == 0) this.lineCount--;
            // Number of character widths that fit in the background after a 60 px margin.
            this.visibleLines = (this.backImage.getWidth() - 60) / this.charWidth;
            // 30 px inside the background's right edge; with textLeft 20 this is 190.
            this.textX = 240 - this.textLeft - 30;

            // The window starts as a strip from textX to the screen's right edge (clipX + clipW =
            // 240). It begins 10 px below the background top and is 20 px shorter than the
            // background.
            this.clipY = (320 - this.backImage.getHeight()) / 2 + 10;
            this.clipX = 240 - this.textLeft - 30;
            this.clipW = this.textLeft + 30;
            this.clipH = this.backImage.getHeight() - 20;

            // Forts 0 and 1 sit at the top and bottom beside the left rod, 2 and 3 near the
            // center, and 4 and 5 beside the right rod. Widths are quartered because each fort
            // image is a four-frame strip.
            this.fortPositions = new int[][]{
                {this.scrollTile.getWidth(), (320 - this.backImage.getHeight()) / 2 - 10},
                {this.scrollTile.getWidth(), (320 + this.backImage.getHeight()) / 2 - this.fortImages[0].getHeight() - 5},
                {120 - this.fortImages[0].getWidth() / 4, 160 - this.fortImages[0].getHeight()},
                {120, 160 - this.fortImages[0].getHeight() / 2},
                {240 - this.scrollTile.getWidth() - this.fortImages[0].getWidth() / 4, (320 - this.backImage.getHeight()) / 2 - 10},
                {240 - this.scrollTile.getWidth() - this.fortImages[0].getWidth() / 4, (320 + this.backImage.getHeight()) / 2 - this.fortImages[0].getHeight() - 5}
            };

            this.canProceed = true;
            return true;
        }

        // 逐帧加载模式
        switch (this.stage) {
            case 0:
                this.canProceed = true;
                if (this.mode == 0) {
                    this.digitImages = new Image[]{
                        GameUtils.loadImage("/res/logo/0.png"),
                        GameUtils.loadImage("/res/logo/1.png"),
                        GameUtils.loadImage("/res/logo/2.png"),
                        GameUtils.loadImage("/res/logo/3.png"),
                        GameUtils.loadImage("/res/logo/4.png"),
                        GameUtils.loadImage("/res/logo/5.png")
                    };
                    // Mode 0 keeps canProceed false so the screen waits for the skip command
                    // before finishing.
                    this.canProceed = false;
                }
                break;
            case 1:
                this.curtainOffset = 0;
                this.fortFrames = new int[]{0, 0, 0, 0, 0, 0};
                this.fireFrames = new int[]{0, 0, 0, 0, 0, 0};
                this.fortCount = 0;
                break;
            case 2:
                for (int i = 0; i < 6; i++) {
                    this.fortIndexes[i] = GameUtils.randomInt(0, 1);
                }
                break;
            case 3:
                this.scrollTile = GameUtils.loadImage("/res/logo/scroll1.png");
                this.scrollEdge = GameUtils.loadImage("/res/logo/scroll2.png");
                this.backImage = GameUtils.loadImage("/res/logo/back.png");
                break;
            case 4:
                this.fireSprite = GameUtils.loadImage("/res/logo/fire.png");
                this.fortImages[0] = GameUtils.loadImage("/res/logo/fort.png");
                this.fortImages[1] = GameUtils.loadImage("/res/logo/fort1.png");
                break;
            // In mode 0 the digit images are already set at this point, so text stays null and
            // stage 6 takes the image-row branch.
            case 5:
                if (this.mode != 0 && this.digitImages == null) {
                    this.text = "\u626d\u8f6c\u4e7e\u5764\u518d\u7eed\u7f18\u3002\u5f97\u8499\u4f17\u4ed9\u6765\u76f8\u52a9\uff0c\u5f85\u5230\u4eca\u4e16\u53d9\u65e7\u60c5\u3002\u524d\u751f\u65e0\u7f18\u540c\u767d\u9996\uff0c\u68d2\u6253\u9e33\u9e2f\u4fe9\u897f\u4e1c\u3002\u5a92\u5981\u4e4b\u8a00\u7236\u6bcd\u547d\uff0c";
                } else if (this.mode == 1) {
                    this.text = "\u5b59\u8191\u7528\u201d\u56f4\u9b4f\u6551\u8d75\u201c\u7684\u8ba1\u8c0b\u548c\u5e9e\u6d93\u5728\u6842\u9675\u4e4b\u6218\u5927\u83b7\u5168\u80dc\u2026\u2026\u4e0d\u4e45\uff0c\u9b4f\u56fd\u53c8\u4e0e\u97e9\u56fd\u4ea4\u6218\uff0c\u5b59\u8191\u518d\u6b21\u7528\u51fa\u201c\u56f4\u9b4f\u6551\u97e9\u201d\u7684\u5999\u8ba1\uff0c\u5e9e\u6d93\u5927\u6012\uff0c\u6325\u5e08\u53cd\u88ad\uff0c\u7ed3\u679c\u88ab\u5b59\u8191\u7684\u589e\u5175\u51cf\u7076\u8ba1\u8bf1\u5165\u9a6c\u9675\u5c71\u2026\u2026\u7ed3\u679c\u5341\u4e07\u5927\u519b\u5168\u88ab\u6b7c\u706d\u2026\u2026";
                }
                break;
            case 6:
                this.textLeft = (240 - this.backImage.getWidth()) >> 1;
                if (this.text != null) {
                    int fontH = GameUtils.defaultFont.getHeight();
                    this.charWidth = GameUtils.defaultFont.charWidth('\u4f60');
                    int totalChars = this.text.length();
                    int maxRows = (this.backImage.getHeight() - 20) / fontH;
                    this.lineCount = totalChars / maxRows + 1;
                    if (totalChars % maxRows == 0) this.lineCount--;
                    this.visibleLines = (this.backImage.getWidth() - 60) / this.charWidth;
                    this.textX = 240 - this.textLeft - 30;
                } else {
                    this.lineCount = this.digitImages.length;
                    this.charWidth = (this.backImage.getWidth() - 60) / this.digitImages.length + 1;
                    this.visibleLines = this.digitImages.length;
                    this.textX = 240 - this.textLeft - 50;
                }
                break;
            case 7:
                this.clipY = (320 - this.backImage.getHeight()) / 2 + 10;
                this.clipX = 240 - this.textLeft - 30;
                this.clipW = this.textLeft + 30;
                this.clipH = this.backImage.getHeight() - 20;
                break;
            case 8:
                this.fortPositions = new int[][]{
                    {this.scrollTile.getWidth(), (320 - this.backImage.getHeight()) / 2 - 10},
                    {this.scrollTile.getWidth(), (320 + this.backImage.getHeight()) / 2 - this.fortImages[0].getHeight() - 5},
                    {120 - this.fortImages[0].getWidth() / 4, 160 - this.fortImages[0].getHeight()},
                    {120, 160 - this.fortImages[0].getHeight() / 2},
                    {240 - this.scrollTile.getWidth() - this.fortImages[0].getWidth() / 4, (320 - this.backImage.getHeight()) / 2 - 10},
                    {240 - this.scrollTile.getWidth() - this.fortImages[0].getWidth() / 4, (320 + this.backImage.getHeight()) / 2 - this.fortImages[0].getHeight() - 5}
                };
                // Returns without advancing stage, so any later call repeats this stage and
                // returns true again.
                return true;
            default:
                break;
        }

        this.stage++;
        return false;
    }

    /**
     * Drawing order: black fill, then the background, forts, fires and the text or images, each
     * under its own clip. The black side bars and rods go over those, and the skip hint comes
     * last.
     */
    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The opening spans 2 × curtainOffset from the left rod's x. For example, offset 40 and a
        // rod width of 20 give x 70 and width 80.
        g.setClip(120 - this.scrollEdge.getWidth() / 2 - this.curtainOffset, (320 - this.backImage.getHeight()) / 2, this.curtainOffset << 1, this.backImage.getHeight());
        g.drawImage(this.backImage, this.textLeft, this.clipY - 5, 0);

        for (int i = 0; i < 6; i++) {
            int x = this.fortPositions[i][0];
            int y = this.fortPositions[i][1];
            int frame = this.fortFrames[i];
            int idx = this.fortIndexes[i];

            // The clip shows a single frame; shifting the strip left by frame × quarter-width puts
            // the chosen frame inside it.
            g.setClip(x, y, this.fortImages[0].getWidth() / 4, this.fortImages[0].getHeight());
            g.drawImage(this.fortImages[idx], x - frame * (this.fortImages[idx].getWidth() / 4), y, 0);

            if (this.fireActive[i]) {
                // Fire sits 14 px right of and 8 px above its fort, and is cut from a two-frame
                // strip.
                int fx = this.fortPositions[i][0] + 14;
                int fy = this.fortPositions[i][1] - 8;
                int fn = this.fireFrames[i];
                g.setClip(fx, fy, this.fireSprite.getWidth() / 2, this.fireSprite.getHeight());
                g.drawImage(this.fireSprite, fx - fn * (this.fireSprite.getWidth() / 2), fy, 0);
            }
        }

        // 绘制文字区域
        if (this.text != null) {
            g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            GameUtils.drawWrappedText(g, this.text, this.textX, this.clipY, this.backImage.getHeight() - 20, GameUtils.defaultFont, 255);
        } else {
            g.setClip(this.clipX, this.clipY + 5, this.clipW, this.clipH);
            for (int i = 0; i < this.digitImages.length; i++) {
                // Images are laid right to left, charWidth apart, starting at textX.
                g.drawImage(this.digitImages[i], this.textX - i * this.charWidth, this.clipY + 5, 0);
            }
        }

        // 绘制遮幕和滚动条
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // These bars black out everything outside 120 ± curtainOffset, hiding whatever the earlier
        // clips let through.
        g.fillRect(0, 0, 120 - this.curtainOffset, 320);
        g.fillRect(this.curtainOffset + 120, 0, 120 - this.curtainOffset, 320);
        this.drawScroll(g, 120 - this.scrollEdge.getWidth() / 2 - this.curtainOffset, (320 - this.backImage.getHeight()) / 2);
        this.drawScroll(g, 120 - this.scrollEdge.getWidth() / 2 + this.curtainOffset, (320 - this.backImage.getHeight()) / 2);

        // 绘制底部提示
        g.setColor(255, 255, 255);
        g.setFont(GameUtils.defaultFont);
        // Same condition that commandAction checks, so the hint appears only when skip will work.
        if (this.mode == 0 && this.revealed >= this.visibleLines) {
            g.drawString("\u8df3\u8fc7", 240 - g.getFont().stringWidth("\u8df3\u8fc7") - 5, 320 - g.getFont().getHeight() - 5, 0);
        }
    }

    /**
     * Caps are centered on the background's top and bottom edges. The tile count rounds down; for
     * example, a height of 260 with 25 px tiles draws 10 tiles covering 250 px.
     */
    private void drawScroll(Graphics g, int x, int y) {
        g.drawImage(this.scrollEdge, x, y - this.scrollEdge.getHeight() / 2, 0);
        g.drawImage(this.scrollEdge, x, y - this.scrollEdge.getHeight() / 2 + this.backImage.getHeight(), 0);
        for (int i = 0; i < this.backImage.getHeight() / this.scrollTile.getHeight(); i++) {
            g.drawImage(this.scrollTile, x, y + i * this.scrollTile.getHeight(), 0);
        }
    }

    /**
     * One tick. It opens the curtain, then reveals the window column by column, starts and
     * animates the forts, and finally closes the curtain and ends the screen.
     */
    public final void update() {
        // The curtain opens until the offset reaches 115 minus half the rod width. curtainOpen
        // then latches, so this branch never runs again even as the offset later shrinks.
        if (this.curtainOffset < 115 - this.scrollEdge.getWidth() / 2 && !this.curtainOpen) {
            this.curtainOffset += 4;
        } else {
            this.curtainOpen = true;

            // The step is charWidth / 12 + 1 px per tick; charWidth 16 gives 2. While columns
            // remain, clipW grows here and clipX falls below, so the right edge stays fixed.
            // Afterwards, if canProceed, the +step here cancels that -step while textX scrolls the
            // text right.
            if (this.revealed < this.visibleLines) {
                this.clipW += this.charWidth / 12 + 1;
            } else if (this.canProceed) {
                this.clipX += this.charWidth / 12 + 1;
                if (this.revealed <= this.lineCount) {
                    this.textX += this.charWidth / 12 + 1;
                }
            }

            if (this.revealed < this.lineCount) {
                this.clipX -= this.charWidth / 12 + 1;
                if (this.frameCount % 12 == 0) {
                    this.revealed++;
                }
            } else {
                // After the last column, modes other than 0 shrink the window by one character
                // width per tick. Raising frameCount to 250 means closing starts about 50 ticks
                // later.
                if (this.canProceed && this.mode != 0) {
                    this.clipW -= this.charWidth;
                }
                if (this.frameCount < 250) {
                    this.frameCount = 250;
                }
            }

            // 逐个启动城堡动画和火焰
            if (this.frameCount++ % 15 == 0 && this.fortCount < 6 && this.clipW > 10) {
                this.fortFrames[this.fortCount] = GameUtils.randomInt(0, 3);
                this.fortActive[this.fortCount++] = true;
            } else if (this.frameCount % 17 == 0 && this.fireCount < 6 && this.clipW > 10) {
                this.fireActive[this.fireCount++] = true;
            }

            for (int i = 0; i < 6; i++) {
                if (this.fortActive[i]) {
                    // Cycles active forts through frames 2, 1, 3, 2, 1, 3…; frame 0 is shown only
                    // by inactive forts.
                    this.fortFrames[i] = (this.fortFrames[i] + 1) % 3 + 1;
                    if (this.frameCount % 5 == 0) {
                        // Fires toggle between their two frames every 5 ticks, but only for forts
                        // already started.
                        this.fireFrames[i] = (this.fireFrames[i] + 1) % 2;
                    }
                } else {
                    this.fortFrames[i] = 0;
                }
            }

            // After tick 300 the curtain closes by 4 per tick (only if canProceed). Once only the
            // rods remain, mode 0 switches game state and other modes set finished.
            if (this.frameCount > 300 && this.curtainOpen) {
                if (this.curtainOffset > this.scrollEdge.getWidth() / 2) {
                    if (this.canProceed) {
                        this.curtainOffset -= 4;
                    }
                } else if (this.mode == 0) {
                    if (this.canProceed) {
                        this.game.changeState(4);
                    }
                } else {
                    this.finished = true;
                }
            }
        }
    }

    /**
     * Drops references to the images, frame arrays and text, then asks for garbage collection.
     */
    public final void reset() {
        this.fireSprite = null;
        this.backImage = null;
        this.fortImages = null;
        this.scrollTile = null;
        this.scrollEdge = null;
        this.fireFrames = null;
        this.fortFrames = null;
        this.fortIndexes = null;
        this.text = null;
        System.gc();
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Skip only works after visibleLines columns are revealed. In mode 0 it also needs a current
     * screen, and it sets canProceed so update can close the curtain. Other modes finish at once. Both
     * cases push frameCount past the 300 threshold.
     */
    public final void commandAction(Command command) {
        if (this.mode == 0) {
            if (command == this.game.softKeys.getRightCommand() && GameMainCanvas.currentScreen != null && this.revealed >= this.visibleLines) {
                this.canProceed = true;
                this.frameCount = 350;
            }
        } else if (command == this.game.softKeys.getRightCommand() && this.revealed >= this.visibleLines) {
            this.frameCount = 350;
            this.finished = true;
        }
    }
}
