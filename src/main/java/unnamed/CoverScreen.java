/*
 * Runs the title sequence and main menu as one screen; the static state field picks what draw,
 * update and the key and command handlers do. load() does one setup step per call and returns true
 * only at the last: slot labels, cover and menu images, the animated menu sprite and soft-key
 * geometry. update() advances the slide-in and menu rotation animations each tick from flags that
 * onKeyPressed sets. Keys and soft commands move state between the menu, a save-slot list, a
 * HelpScreen sub-screen, a more-games page and an exit confirmation. Because state is static,
 * every instance shares it and reset() leaves it as it is.
 */
package unnamed;

import com.GameMainCanvas;
import com.MyMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen extends BaseScreen {
    private GameMainCanvas game = null;
    private Image[] coverImages = null;
    /**
     * Screen mode: 1 intro slide-in, 2 press-any-key prompt, 3 main menu, 4 save-slot list, 5 help
     * sub-screen, 6 more-games page, 7 exit confirmation, 8 more-games page on the way out. load()
     * step 4 sets it back to 1.
     */
    private static int state = 1;
    /**
     * Starts at minus the cover height and climbs to 0 in update(), delaying the horizontal slide
     * until it gets there.
     */
    private int coverOffsetY = 0;
    private int coverX = 0;
    /**
     * Second slide counter; update() leaves state 1 for the menu once it has fallen to 240 minus
     * the width of coverImages[2].
     */
    private int scrollLimit = 0;
    private Image[] menuImages;
    private int menuX = 0;
    private FlashAnimation menuSprite;
    private int frameCounter = 0;
    private int blinkCounter = 0;
    /**
     * Counts the backward menuFrame steps taken while turningBack; the sprite only rotates once it
     * is above 2.
     */
    private int scrollSteps = 0;
    /**
     * Pixels moved per tick by every slide in update(); load() rounds the start positions to
     * multiples of it.
     */
    private int scrollStep = 40;
    private boolean downPressed = false;
    private boolean upPressed = false;
    private int moveTimer = 0;
    /**
     * Set once the sprite has slid in; draw() shows the menu strip only after that.
     */
    private boolean menuReady = false;
    /**
     * Menu item 0 to 6, wrapped in update(); onKeyPressed maps each value to start, load, help,
     * music toggle, more games or exit.
     */
    private int selectedItem = 0;
    /**
     * Index into menuImages; menu keys are accepted only while it is 3.
     */
    private int menuFrame = 0;
    private boolean itemChanged = false;
    private boolean turningBack = false;
    private String[] slotLabels = new String[3];
    private int cursor = 0;
    private Image softButtonImage;
    private int leftSoftKeyX;
    private int leftSoftKeyY;
    private int softKeyWidth;
    private int softKeyHeight;
    private int rightSoftKeyX;
    private int rightSoftKeyY;
    private Image lastImage;
    private HelpScreen subScreen;
    private int initStepIndex = 0;
    /**
     * Top margin of the save-slot list, set to 15 by load().
     */
    private int menuOffset;

    public CoverScreen(GameMainCanvas game) {
        this.lastImage = null;
        this.game = game;
    }

    /**
     * Performs one loading step per call; returns true once all steps are done.
     */
    @Override
    public final boolean load() {
        System.out.println("initIndex" + this.initStepIndex);
        // Steps must run in this order: step 2 reads sizes of images from step 1, step 4 needs
        // images from steps 1 and 3, and step 6 uses the soft-key size set in step 5.
        switch (this.initStepIndex) {
        case 0:
            for (int i = 0; i < 3; i++) {
                // A slot with flag 0 gets the not-opened label; otherwise it shows its saved name,
                // unless that name is null or "no", which gets the no-record label.
                if (this.game.stateFlags[i] == 0) {
                    this.slotLabels[i] = "尚未开启";
                } else if ((this.game.saveSlotNames[i] != null) && (!this.game.saveSlotNames[i].equals("no"))) {
                    this.slotLabels[i] = this.game.saveSlotNames[i];
                } else {
                    this.slotLabels[i] = "没有记录";
                }
            }
            break;
        case 1:
            this.coverImages = new Image[4];
            this.coverImages[0] = GameUtils.loadImage("/res/cover/cover01.png");
            this.coverImages[1] = GameUtils.loadImage("/res/cover/cover04.png");
            this.coverImages[2] = GameUtils.loadImage("/res/cover/cover04.png");
            this.coverImages[3] = GameUtils.loadImage("/res/cover/cover04.png");
            break;
        case 2:
            this.scrollSteps = 0;
            this.moveTimer = 0;
            this.coverOffsetY = (-this.coverImages[0].getHeight());
            // Width plus scrollStep minus width mod scrollStep is a multiple of scrollStep, so
            // adding scrollStep lands exactly on 0: width 250 and step 40 give 250 + 40 - 10 =
            // 280, so coverX starts at -280 and reaches 0 in 7 ticks.
            this.coverX = (-(this.coverImages[1].getWidth() + this.scrollStep + -this.coverImages[1].getWidth() % this.scrollStep));
            // Same rounding: width 250 gives 270, which update() lowers by 40 until it reaches -10
            // (240 - 250), also in 7 ticks; images 1 and 2 load the same file, so both counters
            // finish together.
            this.scrollLimit = (240 + this.scrollStep + -this.coverImages[2].getWidth() % this.scrollStep);
            break;
        case 3:
            this.menuImages = new Image[4];
            this.menuImages[0] = GameUtils.loadImage("/res/cover/menu01.png");
            this.menuImages[1] = GameUtils.loadImage("/res/cover/menu02.png");
            this.menuImages[2] = GameUtils.loadImage("/res/cover/menu03.png");
            this.menuImages[3] = GameUtils.loadImage("/res/cover/menu04.png");

            this.menuSprite = new FlashAnimation("/res/cover/cover05.andyliu", "/res/cover/cover051.png");
            break;
        case 4:
            // Starts the sprite past the right edge at the bottom so update() can slide it in
            // leftwards.
            this.menuSprite.moveTo(240 + this.menuSprite.getWidth(), 320);
            this.menuSprite.setFrame(0);
            this.menuX = (-this.coverImages[3].getWidth());
            this.menuFrame = 3;

            state = 1;
            this.menuOffset = 15;
            break;

        case 5:
            this.softKeyWidth = 50;
            this.softKeyHeight = 30;
            this.leftSoftKeyX = 3;
            this.leftSoftKeyY = (320 - this.softKeyHeight - 5);
            break;
        case 6:
            this.rightSoftKeyX = (240 - this.softKeyWidth - 5);
            this.rightSoftKeyY = (320 - this.softKeyHeight - 5);
            break;

        case 7:
            this.game.initNpcs();
            // The last step returns without advancing initStepIndex, so further calls repeat it.
            return true;
        default:
            break;
        }
        this.initStepIndex++;
        return false;
    }

    @Override
    public final void draw(Graphics gr) {
        gr.setFont(GameUtils.defaultFont);
        switch (state) {
        case 1:
            drawCover(gr);
            break;
        case 2:
            drawCover(gr);
            gr.setFont(GameUtils.defaultFont);			
            String enterGame = "任意键进入游戏";
            // blinkCounter rises every 5 frames, so the prompt is hidden one blink period in three
            // and stays hidden for the first 7 frames after a key release clears the counters; 240
            // - width >> 1 subtracts before shifting, centring the text.
            if ((this.blinkCounter % 3 != 0) && (this.frameCounter > 6)) {
                gr.drawString(enterGame, 
                		240 - gr.getFont().stringWidth(enterGame) >> 1, 
                        320 - gr.getFont().getHeight() - 20, 0);
            }
            break;
        case 3:
            drawCover(gr);

            this.menuSprite.paint(gr);
            // The menu strip shows only after the slide-in and while the sprite rests on frame 0.
            if ((this.menuReady) && (this.menuSprite.getFrame() == 0)) {
                // The clip is one eighth of the menu image tall; the image is drawn shifted up by
                // selectedItem eighths, so one row shows through it. With height 160 and item 2,
                // the image is drawn 40 pixels higher.
                gr.setClip((240 - this.menuImages[0].getWidth()) / 2, 
                		320 - this.menuSprite.getHeight() / 2, 
                        this.menuImages[0].getWidth(), 
                        this.menuImages[0].getHeight() / 8);
                // With music on, item 3 shows the eighth row (offset 7) instead of the fourth.
                if ((this.game.musicOn) && (this.selectedItem == 3))
                    gr.drawImage(this.menuImages[this.menuFrame], 
                    		(240 - this.menuImages[0].getWidth()) / 2, 
                            320 - this.menuSprite.getHeight() / 2 - 7 * this.menuImages[0].getHeight() / 8, 0);
                else {
                    gr.drawImage(this.menuImages[this.menuFrame], 
                    		(240 - this.menuImages[0].getWidth()) / 2, 
                            320 - this.menuSprite.getHeight() / 2 - this.selectedItem * this.menuImages[0].getHeight() / 8, 0);
                }
            }
            break;
        case 4:
            gr.setColor(4986901);
            gr.fillRect(0, 0, 240, 320);

            // UI images are loaded the first time this list is drawn.
            if (GameMainCanvas.uiImages == null)
                GameMainCanvas.loadUiImages();
            HelpScreen.drawFrame(gr, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 0, 0, 240, 320);

            // Slots are 135 by 42 at x 52, spaced by 52 pixels; with menuOffset 15 their tops are
            // at 30, 82 and 134.
            int startY = this.menuOffset + 15;
            int x = 52;
            int y = startY;
            int width = 135;
            int height = 42;
            gr.setFont(GameUtils.defaultFont);

            gr.setColor(3942696);
            gr.fillRect(0, 0, 240, 0);

            gr.setColor(5651509);
            gr.drawLine(0, 0, 240, 0);
            gr.drawLine(0, 0, 240, 0);

            if (this.softButtonImage == null) {
                this.softButtonImage = GameUtils.loadImage("/res/UI/softButtonText.png");
            }
            drawPanel(gr, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 
            		this.leftSoftKeyX, this.leftSoftKeyY, this.softKeyWidth, this.softKeyHeight, 0);

            // The same image serves both keys: 0 for the left and 1 for the right, each with half
            // the image width, centred in its panel using that half width.
            HelpScreen.drawScrollImageH(gr, this.softButtonImage, 
            		0, this.softButtonImage.getWidth() / 2, 
            		this.softButtonImage.getHeight(), this.leftSoftKeyX + (this.softKeyWidth - this.softButtonImage.getWidth() / 2) / 2, 
            		this.leftSoftKeyY + (this.softKeyHeight - this.softButtonImage.getHeight()) / 2);
            drawPanel(gr, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 
            		this.rightSoftKeyX, this.rightSoftKeyY, this.softKeyWidth, this.softKeyHeight, 0);
            HelpScreen.drawScrollImageH(gr, this.softButtonImage, 
            		1, this.softButtonImage.getWidth() / 2, 
            		this.softButtonImage.getHeight(), this.rightSoftKeyX + (this.softKeyWidth - this.softButtonImage.getWidth() / 2) / 2, 
            		this.rightSoftKeyY + (this.softKeyHeight - this.softButtonImage.getHeight()) / 2);
            int i = 0;
            while (i < 3) {
                drawPanel(gr, GameMainCanvas.uiImages, GameMainCanvas.frameImage, x, y + i * (height + 10), width, height, 3746344);
                // The slot under the cursor gets the highlight colour.
                if (i == this.cursor)
                    gr.setColor(15851107);
                else
                    gr.setColor(16777215);
                // Centres each label in its slot, offset by the slot's row.
                gr.drawString(this.slotLabels[i], 
                		(width - GameUtils.defaultFont.stringWidth(this.slotLabels[i]) >> 1) + x, 
                        (height - GameUtils.defaultFont.getHeight() >> 1) + y + i * (height + 10), 0);
                ++i;
            }
            break;
        case 5:
            this.subScreen.draw(gr);
            break;
        case 6:
            drawMoreGames(gr);
            break;
        case 7:
            // Saves the current colour so it can be restored after the full-screen dialog.
            int prev = gr.getColor();
            gr.setColor(263172);
            gr.fillRect(0, 0, 240, 320);
            gr.setColor(16777215);
            int textY = 130;

            String text = "确定退出游戏？";

            int charWidth = GameUtils.defaultFont.stringWidth("更");
            // Centres six widths of one CJK glyph, plus 3 pixels: a 12-pixel glyph gives (240 -
            // 72) / 2 + 3 = 87.
            int textX = (240 - charWidth * 6) / 2 + 3;
            gr.drawString(text, textX, textY, 0);
            // Soft-key captions sit at y 300, the left at x 12 and the right inset from the right
            // edge.
            gr.drawString("确定", 12, 300, 0);
            text = "退出";
            gr.drawString("返回", 
            		240 - GameUtils.defaultFont.stringWidth(text) - 3 - 3 - 3 - 3, 
                    300, 0);
            gr.setColor(prev);
            break;
        case 8:
            drawMoreGames(gr);
        }
    }

    /**
     * Loads the background on first use, then draws three centred text lines and the two soft-key
     * captions, restoring the caller's colour.
     */
    private void drawMoreGames(Graphics gr) {
        if (this.lastImage == null)
            this.lastImage = GameUtils.loadImage("/bin/last.png");
        int prev = gr.getColor();
        gr.setColor(263172);
        gr.fillRect(0, 0, 240, 320);
        gr.drawImage(this.lastImage, 0, 0, 0);
        gr.setColor(16777215);
        int textY = 120;
        int charWidth = GameUtils.defaultFont.stringWidth("更");
        String text = "更多精彩游戏";
        int textX = (240 - charWidth * 6) / 2 + 3;
        gr.drawString(text, textX, textY, 0);
        textY += 25;
        text = "尽在游戏频道";
        textX = (240 - charWidth * 6) / 2 + 3;
        gr.drawString(text, textX, textY, 0);
        text = "wap.gamechannel.example";
        textX = (240 - charWidth * 6) / 2;
        // textY += 30 inside the call puts the third line at 175, after 120 and 145.
        gr.drawString(text, textX, textY += 30, 0);
        gr.drawString("确认", 12, 300, 0);
        text = "退出";
        gr.drawString(text, 
        		240 - GameUtils.defaultFont.stringWidth(text) - 3 - 3 - 3 - 3, 
                300, 0);
        gr.setColor(prev);
    }

    /**
     * Fills with bgcolor and adds the frame only when both frame images exist, so before they are
     * loaded it is a plain fill.
     */
    private static void drawPanel(Graphics gr, Image[] images, Image image, 
    		int x, int y, int width, int height, int bgcolor) {
        gr.setColor(bgcolor);
        gr.fillRect(x, y, width, height);
        if ((images != null) && (image != null))
            HelpScreen.drawFrame(gr, images, image, x, y, width, height);
    }

    /**
     * Clears to black and draws the cover at coverX, the slide position that update() advances.
     */
    private void drawCover(Graphics gr) {
        gr.setColor(0, 0, 0);
        gr.fillRect(0, 0, 240, 320);
        gr.drawImage(this.coverImages[0], this.coverX, 0, 0);
    }

    @Override
    public final void update() {
        switch (state) {
        case 1:
            // The horizontal slide only starts on the tick after coverOffsetY has reached 0.
            if (this.coverOffsetY < 0) {
                this.coverOffsetY += this.scrollStep;
                if (this.coverOffsetY > 0) {
                    this.coverOffsetY = 0;
                    break;
                }
            } else {
                if (this.coverX < 0) {
                    this.coverX += this.scrollStep;
                }

                // If coverImages[2] failed to load, the screen goes straight to the menu.
                if ((this.coverImages[2] != null) && (this.scrollLimit > 240 - this.coverImages[2].getWidth()))
                    this.scrollLimit -= this.scrollStep;
                else
                    state = 3;
            }
            break;
        case 2:
            // Post-increment: blinkCounter rises on frames 0, 5, 10 and so on.
            if (this.frameCounter++ % 5 == 0)
                ++this.blinkCounter;
            break;
        case 3:
            // Slides menuX right and clamps it at the centred position.
            if (this.menuX < (240 - this.coverImages[3].getWidth()) / 2) {
                this.menuX += this.scrollStep;
                if (this.menuX > (240 - this.coverImages[3].getWidth()) / 2)
                    this.menuX = ((240 - this.coverImages[3].getWidth()) / 2);
            }
            // While the sprite's x is not negative it keeps sliding left; the menu logic in the
            // else branch runs only once x is negative.
            if (this.menuSprite.getX() >= 0) {
                this.menuSprite.move(-this.scrollStep, 0);
                if (this.menuSprite.getX() < 0)
                    this.menuSprite.moveTo(120, 320);
            } else {
                this.menuReady = true;
                // Up steps the sprite back one frame per tick once the turn-back has finished
                // (scrollSteps above 2). moveTimer counts these frames, and reaching half the
                // frame count flags itemChanged; returning to frame 0 ends the move.
                if ((this.upPressed) && (this.scrollSteps > 2)) {
                    this.menuSprite.prevFrame();
                    ++this.moveTimer;
                    if (this.menuSprite.getFrameCount() / 2 == this.moveTimer)
                        this.itemChanged = true;
                    if (this.menuSprite.getFrame() == 0) {
                        this.upPressed = false;
                        this.moveTimer = 0;
                    }
                }
                // Down mirrors this forwards; reaching the last frame snaps back to frame 0 and
                // ends the move.
                if ((this.downPressed) && (this.scrollSteps > 2)) {
                    this.menuSprite.nextFrame();
                    ++this.moveTimer;
                    if (this.menuSprite.getFrameCount() / 2 == this.moveTimer)
                        this.itemChanged = true;
                    if (this.menuSprite.getFrame() == this.menuSprite.getFrameCount() - 1) {
                        this.menuSprite.setFrame(0);
                        this.downPressed = false;
                        this.moveTimer = 0;
                    }
                }

                // frameCounter++ is last in the condition, so it only advances when the earlier
                // tests pass. Every second such tick moves menuFrame on: from 0 it goes 1, 2, 3
                // and stops there.
                if ((this.menuSprite.getFrame() == 0) && (this.itemChanged) && (this.frameCounter++ % 2 == 0)) {
                    this.menuFrame = ((this.menuFrame + 1) % 4);
                    if (this.menuFrame == 3)
                        this.itemChanged = false;
                }
                // Turning back steps menuFrame from 3 down to 0, raising scrollSteps each time, so
                // scrollSteps is 3 when rotation may start. Reaching 0 ends the turn-back and
                // clears scrollSteps.
                if ((this.menuSprite.getFrame() == 0) && (this.turningBack) && (this.frameCounter++ % 2 == 0)) {
                    if (this.menuFrame == 0) {
                        this.turningBack = false;
                        this.scrollSteps = 0;
                        break;
                    }
                    this.menuFrame = ((this.menuFrame - 1) % 4);
                    ++this.scrollSteps;
                }
                // The selection changes on the second sprite frame of a move. Up turns 0 into 7
                // first, so (7 - 1) % 7 gives 6, keeping the index in 0 to 6; the break skips the
                // down test on that tick.
                if ((this.upPressed) && (this.moveTimer == 2)) {
                    if (this.selectedItem == 0)
                        this.selectedItem = 7;
                    this.selectedItem = ((this.selectedItem - 1) % 7);
                    this.menuFrame = 0;
                    break;
                }
                if ((this.downPressed) && (this.moveTimer == 2)) {
                    // Down wraps 6 back to 0.
                    this.selectedItem = ((this.selectedItem + 1) % 7);
                    this.menuFrame = 0;
                }
            }
        }
    }

    @Override
    public final void reset() {
        // Drops the image and sprite references and asks for garbage collection so their memory
        // can be reclaimed.
        this.menuImages = null;
        this.coverImages = null;
        this.menuSprite = null;
        System.gc();
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        switch (state) {
        case 2:
            // Any key leaves the prompt for the menu.
            state = 3;
            break;
        case 3:
            // Menu keys are ignored until the item animation has settled at menuFrame 3.
            if (this.menuFrame == 3) {
                switch(keyCode) {
                    // Key codes 2 and 5 start an up or a down move; both also start the turn-back
                    // animation that update() runs first.
                    case 2:
                        this.upPressed = true;
                        this.turningBack = true;
                        break;
                    case 5:
                        this.downPressed = true;
                        this.turningBack = true;
                        break;
                    case 8:
                        // Key code 8 acts on the highlighted item.
                        switch(this.selectedItem) {
                        case 0:
                            this.game.startGame(0);
                            break;
                        case 1:
                            state = 4;
                            break;
                        case 4:
                            // Items 4 and 2 share one HelpScreen, created on first use, and open
                            // sections 0 and 1.
                            if (this.subScreen == null) {
                                this.subScreen = new HelpScreen(this.game);
                            }
                            this.subScreen.loadSection(0);
                            state = 5;
                            break;
                        case 2:
                            if (this.subScreen == null) {
                                this.subScreen = new HelpScreen(this.game);
                            }
                            this.subScreen.loadSection(1);
                            state = 5;
                            break;
                        case 5:
                            state = 6;
                            break;
                        case 6:
                            state = 7;
                            break;
                        case 3:
                            // Flips the music flag and stops the music or starts it again to
                            // match.
                            if (this.game.musicOn) {
                                this.game.musicOn = false;
                                GameMainCanvas.stopMusic();
                            } else {
                                this.game.musicOn = true;
                                this.game.restartMusic();
                            }
                        }
                    }
            }
            break;
        case 4:
            switch(keyCode) {
            case 1:
                // Key code 1 moves up with wrap: 0 becomes 3 first, so (3 - 1) % 3 gives 2.
                if (this.cursor == 0)
                    this.cursor = 3;
                this.cursor = ((this.cursor - 1) % 3);
                break;
            case 8:
                // Only slots with a positive flag and a real saved name load, using the same name
                // test as the labels in load(). The inventory is created first when missing, then
                // the game moves on with changeState(4).
                if ((this.game.stateFlags[this.cursor] > 0) 
                        && (this.game.saveSlotNames[this.cursor] != null) 
                        && (!this.game.saveSlotNames[this.cursor].equals("no"))) {
                    if (this.game.inventory == null)
                        this.game.createInventory();
                    this.game.loadGame(this.cursor);
                    this.game.changeState(4);
                }
                break;
            case 6:
                // Key code 6 moves down, wrapping 2 back to 0.
                this.cursor = ((this.cursor + 1) % 3);
            }
            break;
        case 5:
            this.subScreen.turnPage(keyCode);
            break;
        case 6:
            // Key code -6 asks the platform to open the web page and then exits; if the request
            // cannot be handled, the exception is printed and the screen stays.
            if (keyCode == -6) {
                try {
                    MyMidlet.instance.platformRequest("http://portal.gamechannel.example/gamecms/go/jpgd");
                    MyMidlet.exit();
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
            if (keyCode == -7)
                state = 3;
            break;
        case 7:
            // Key code -6 confirms and shows the more-games page as state 8; -7 goes back to the
            // menu.
            if (keyCode == -6) {
                state = 8;
            }
            if (keyCode == -7) {
                state = 3;
            }
            break;
        case 8:
            if (keyCode == -6) {
                try {
                    MyMidlet.instance.platformRequest("http://portal.gamechannel.example/gamecms/go/jpgd");
                    MyMidlet.exit();
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
            // In state 8 both keys end the app, and -6 first opens the page.
            if (keyCode == -7)
                MyMidlet.exit();
            break;
        }

    }

    @Override
	public final void onKeyReleased(int keyCode) {
        switch (state) {
        case 2:
            // Releasing a key on the prompt restarts the blink timing.
            this.frameCounter = 0;
            this.blinkCounter = 0;
            break;
        }
    }

    @Override
	public final void commandAction(Command command) {
        switch (state) {
        case 4:
            // The left command loads a slot under the same conditions as key code 8; the right
            // command returns to the menu.
            if (command == this.game.softKeys.getLeftCommand()) {
                if ((this.game.stateFlags[this.cursor] > 0) 
                        && (this.game.saveSlotNames[this.cursor] != null) 
                        && (!this.game.saveSlotNames[this.cursor].equals("no"))) {
                    if (this.game.inventory == null)
                        this.game.createInventory();
                    this.game.loadGame(this.cursor);
                    this.game.changeState(4);
                }
            } else if (command == this.game.softKeys.getRightCommand())
                state = 3;
            break;
        case 5:
            // Forwards the command to the help screen. Once it reports finished it is dropped, so
            // the next help item builds a new one, and the menu returns.
            this.subScreen.onCommand(command);
            if (this.subScreen.finished) {
                this.subScreen = null;
                state = 3;
            }
        }
    }
}
