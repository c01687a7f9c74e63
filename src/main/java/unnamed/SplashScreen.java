/*
 * Runs the opening sequence: a black screen with the game logo and a sound prompt, then a scripted
 * animation of three logo pieces, then a hand-off to the canvas. load reads all images and the
 * sound before anything is drawn, and commandAction leaves the prompt and records the music
 * choice. update steps the animation through advanceFrame, and draw paints whichever phase is
 * current. frameIndex is static, so every instance shares it, and each soft key resets it to 0.
 */
package unnamed;

import com.GameMainCanvas;
import com.Player;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {
    /**
     * The canvas owns the soft keys, receives the music choice and is told to change state when
     * the animation ends.
     */
    private GameMainCanvas game;
    private static Command okCommand;
    private static Command backCommand;

    static {
        okCommand = new Command("确定", Command.ITEM, 1);
        backCommand = new Command("返回", Command.ITEM, 1);
    }

    /**
     * After load this holds the six /bin/logoN.png frames, and only a non-null array lets update
     * run.
     */
    private Image[] logoImages;
    private short[] logoTimes;
    private int logoIndex;
    /**
     * Set in load; the animation's last frame is held until more than 2000 ms have passed since
     * then.
     */
    private long startTime;
    private SoundPlayer audioPlayer;
    private Image gameLogo;
    private Image bgTile;
    private Image bgImage;
    private Image logo51;
    private Image logo52;
    private Image soundAskImage;
    /**
     * True while the animation plays; advanceFrame does nothing otherwise.
     */
    private boolean animating;
    private boolean finished;
    /**
     * True until a soft key is pressed; it selects the prompt screen in draw.
     */
    private boolean showLogo;
    /**
     * The minimum number of ms between frames, which is also the delay of most frames.
     */
    private static int frameDelay = 40;
    private long lastFrameTime;
    /**
     * The row of frames being shown.
     */
    private static int frameIndex = 0;
    /**
     * The x of each of the three columns, relative to the background drawn at (32, 30).
     */
    private int[] columnX;
    /**
     * Y offsets added to 100 when a plain logo image is drawn.
     */
    private int[] offsets;
    /**
     * For image 5, these codes pick the variant: types[0] draws logo51, types[1] logoImages[5] and
     * types[2] logo52, while types[3] draws nothing.
     */
    private int[] types;
    /**
     * In the animation script, image -1 hides a column, and 3 or 4 draw at the first or last
     * column's x. Eighth values in some rows are never read here.
     */
    private int[][] frames;
    private int screenWidth;
    private int screenHeight;

    public SplashScreen(GameMainCanvas game) {
        super();
        this.logoImages = null;
        this.logoIndex = -1;
        this.logo51 = null;
        this.logo52 = null;
        this.animating = false;
        this.finished = false;
        this.showLogo = true;
        this.lastFrameTime = 0L;
        this.columnX = new int[]{35, 88, 140};
        this.offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.types = new int[]{18, 15, -2, 0};
        // each frame: image and y offset for each of the three columns, then the frame delay in ms
        this.frames = new int[][]{
                {2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500},
                {2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], SplashScreen.frameDelay},
                {2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], SplashScreen.frameDelay},
                {2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], SplashScreen.frameDelay, 2},
                {-1, this.types[0], -1, this.types[0], -1, this.types[0], SplashScreen.frameDelay},
                {-1, this.types[0], 5, this.types[0], -1, this.types[0], SplashScreen.frameDelay},
                {-1, this.types[0], 5, this.types[1], -1, this.types[0], SplashScreen.frameDelay},
                {-1, this.types[0], 5, this.types[2], -1, this.types[0], SplashScreen.frameDelay},
                {-1, this.types[0], 5, this.types[3], -1, this.types[0], SplashScreen.frameDelay},
                {-1, this.types[0], 5, this.types[0], -1, this.types[0], SplashScreen.frameDelay},
                {-1, this.types[0], 5, this.types[1], 5, this.types[0], SplashScreen.frameDelay, 1},
                {-1, this.types[0], 5, this.types[2], 5, this.types[1], SplashScreen.frameDelay},
                {5, this.types[0], 5, this.types[3], 5, this.types[2], SplashScreen.frameDelay},
                {5, this.types[1], 5, this.types[0], 5, this.types[3], SplashScreen.frameDelay},
                {5, this.types[2], 5, this.types[1], 5, this.types[0], SplashScreen.frameDelay},
                {5, this.types[3], 5, this.types[2], 5, this.types[1], SplashScreen.frameDelay},
                {5, this.types[0], 5, this.types[3], 5, this.types[2], SplashScreen.frameDelay},
                {5, this.types[1], 5, this.types[0], 5, this.types[3], SplashScreen.frameDelay},
                {5, this.types[2], 2, this.offsets[0], 5, this.types[0], SplashScreen.frameDelay},
                {5, this.types[3], 2, this.offsets[1], 5, this.types[1], SplashScreen.frameDelay},
                {5, this.types[0], 2, this.offsets[2], 5, this.types[2], SplashScreen.frameDelay},
                {5, this.types[1], 2, this.offsets[3], 5, this.types[3], SplashScreen.frameDelay},
                {5, this.types[2], 2, this.offsets[4], 5, this.types[0], SplashScreen.frameDelay},
                {5, this.types[3], 2, this.offsets[5], 5, this.types[1], SplashScreen.frameDelay},
                {3, this.offsets[0], 2, this.offsets[6], 5, this.types[2], SplashScreen.frameDelay},
                {3, this.offsets[1], 2, this.offsets[6], 5, this.types[3], SplashScreen.frameDelay},
                {3, this.offsets[2], 2, this.offsets[6], 5, this.types[0], SplashScreen.frameDelay},
                {3, this.offsets[3], 2, this.offsets[6], 5, this.types[1], SplashScreen.frameDelay},
                {3, this.offsets[4], 2, this.offsets[6], 5, this.types[2], SplashScreen.frameDelay},
                {3, this.offsets[5], 2, this.offsets[6], 5, this.types[3], SplashScreen.frameDelay},
                {4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], SplashScreen.frameDelay},
                {4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], SplashScreen.frameDelay},
                {4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], SplashScreen.frameDelay},
                {4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000},
        };
        this.game = game;
        // Registers both commands on the canvas soft keys so that their presses reach
        // commandAction.
        this.game.softKeys.setCommands(this.game, GameUtils.defaultFont, okCommand, backCommand);
    }

    /**
     * Always returns true. A load failure is printed, and every field after the failing one is
     * left null.
     */
    public final boolean load() {
        // Player.load must have run, and its first logo path must be non-blank for the configured
        // logos to load.
        if (Player.logos != null && !Player.logos[0].trim().equals("") && Player.logoTimes != null) {
            this.logoImages = new Image[Player.logos.length];
            this.logoTimes = new short[Player.logoTimes.length];
            for (int i = 0; i < this.logoImages.length; ++i) {
                this.logoImages[i] = GameUtils.loadImage(Player.logos[i]);
                this.logoTimes[i] = Player.logoTimes[i];
            }
        }
        // Layout assumes a fixed 240x320 screen.
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.startTime = System.currentTimeMillis();
        this.startTime = System.currentTimeMillis();
        try {
            this.audioPlayer = new SoundPlayer("/bin/s.mp3", "audio/mpeg", 1);
            this.soundAskImage = Image.createImage("/bin/soundAsk.png");
            this.gameLogo = Image.createImage("/bin/gameLogo.png");
            this.bgImage = Image.createImage("/bin/bg.png");
            this.bgTile = Image.createImage("/bin/bg1.png");
            // logoImages is replaced here by the six bundled frames, which the indexes in frames
            // refer to.
            this.logoImages = new Image[6];
            for (int j = 0; j < this.logoImages.length; ++j) {
                this.logoImages[j] = Image.createImage("/bin/logo" + j + ".png");
            }
            this.logo51 = Image.createImage("/bin/logo51.png");
            this.logo52 = Image.createImage("/bin/logo52.png");
        } catch (Exception ex) {
            System.out.println("there is a error when init");
            ex.printStackTrace();
        }
        System.gc();
        return true;
    }

    /**
     * Draws one of three phases: the prompt while showLogo is set, the animation while animating
     * is set, and a black screen after the animation ends.
     */
    public final void draw(final Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.showLogo) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Centres the logo; a 200 px wide logo on the 240 px screen sits at x 20.
            g.drawImage(this.gameLogo, (this.screenWidth - this.gameLogo.getWidth()) / 2, (this.screenHeight - this.gameLogo.getHeight()) / 2, 0);
            g.drawImage(this.soundAskImage, 0, this.screenHeight - this.soundAskImage.getHeight(), 0);
        } else if (this.animating) {
            g.translate(0, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(1776411);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // The +1 covers a partial tile at the right edge; a 50 px tile draws 5 copies across
            // 240 px.
            for (int i = 0; i < this.screenWidth / this.bgTile.getWidth() + 1; ++i) {
                g.drawImage(this.bgTile, i * this.bgTile.getWidth(), 30, 0);
            }
            // All later coordinates are relative to (32, 30), where the background is drawn.
            g.translate(32, 30);
            g.drawImage(this.bgImage, 0, 0, 0);
            for (int i = 0; i < this.columnX.length; ++i) {
                // Index i << 1 is column i's image slot and (i << 1) + 1 is its y value or type
                // code.
                if (this.frames[SplashScreen.frameIndex][i << 1] != -1) {
                    int x = this.columnX[i];
                    if (this.frames[SplashScreen.frameIndex][i << 1] == 3) {
                        x = this.columnX[0];
                    } else if (this.frames[SplashScreen.frameIndex][i << 1] == 4) {
                        x = this.columnX[2];
                    }
                    // Anchor 17 is HCENTER|TOP, and offsetX shifts the second and third columns
                    // one pixel left for the logo51 and logo52 variants.
                    if (this.frames[SplashScreen.frameIndex][i << 1] == 5) {
                        final int[] offsetX = {0, -1, -1};
                        if (this.frames[SplashScreen.frameIndex][(i << 1) + 1] == this.types[0]) {
                            g.drawImage(this.logo51, x + offsetX[i], 73, 17);
                        } else if (this.frames[SplashScreen.frameIndex][(i << 1) + 1] == this.types[1]) {
                            g.drawImage(this.logoImages[this.frames[SplashScreen.frameIndex][i << 1]], x, 100, 3);
                        } else if (this.frames[SplashScreen.frameIndex][(i << 1) + 1] == this.types[2]) {
                            g.drawImage(this.logo52, x + offsetX[i], 72, 17);
                        }
                    } else {
                        // Anchor 3 centres the image on (x, 100 + offset); frame 0 centres every
                        // piece at y 102.
                        g.drawImage(this.logoImages[this.frames[SplashScreen.frameIndex][i << 1]], x, 100 + this.frames[SplashScreen.frameIndex][(i << 1) + 1], 3);
                    }
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    /**
     * Does nothing until load has filled logoImages; each call may block for a whole frame delay
     * inside advanceFrame.
     */
    public final void update() {
        if (this.logoImages == null) {
            System.out.print("logo == null");
            return;
        }
        if (this.logoIndex >= this.logoImages.length) {
            return;
        }
        this.advanceFrame();
        if (this.logoIndex >= this.logoImages.length) {
            return;
        }
    }

    /**
     * Drops the logo references; the other images stay held.
     */
    public final void reset() {
        if (this.logoImages != null) {
            this.logoImages = null;
        }
        if (this.logoTimes != null) {
            this.logoTimes = null;
        }
    }

    public final void onKeyPressed(final int key) {
    }

    public final void onKeyReleased(final int key) {
    }

    /**
     * Ignored once the animation is running while input is enabled. Either key restarts the
     * animation at frame 0, but only OK plays the sound and sets musicOn.
     */
    public final void commandAction(final Command command) {
        if (GameUtils.inputEnabled && this.animating) {
            return;
        }
        if (command == SplashScreen.okCommand) {
            this.showLogo = false;
            this.animating = true;
            this.audioPlayer.play();
            this.game.musicOn = true;
            SplashScreen.frameIndex = 0;
        } else if (command == SplashScreen.backCommand) {
            this.showLogo = false;
            this.animating = true;
            this.game.musicOn = false;
            SplashScreen.frameIndex = 0;
        }
    }

    /**
     * Sleeps on the calling thread for the current frame's delay, then moves to the next row;
     * frame 0 waits 500 ms before frame 1 shows.
     */
    private void advanceFrame() {
        if (!this.animating) {
            return;
        }
        try {
            Thread.sleep(this.frames[SplashScreen.frameIndex][6]);
            ++SplashScreen.frameIndex;
            // The first call only records the time. Later calls top up the wait so that at least
            // frameDelay ms separate successive advances.
            if (this.lastFrameTime == 0L) {
                this.lastFrameTime = System.currentTimeMillis();
            } else {
                final long interval;
                if ((interval = System.currentTimeMillis() - this.lastFrameTime) < SplashScreen.frameDelay) {
                    try {
                        Thread.sleep(SplashScreen.frameDelay - interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.lastFrameTime = System.currentTimeMillis();
            }
            // Past the last row, the index stays on it so the final frame remains visible.
            if (SplashScreen.frameIndex >= this.frames.length) {
                SplashScreen.frameIndex = this.frames.length - 1;
                if (this.startTime == 0L) {
                    this.startTime = System.currentTimeMillis();
                    return;
                }
                // After more than 2000 ms since startTime, the sound is released and the canvas
                // switches to state 7; until then each call re-waits the last frame's 1000 ms.
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.animating = false;
                    this.audioPlayer.release();
                    this.audioPlayer = null;
                    this.game.changeState(7);
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
