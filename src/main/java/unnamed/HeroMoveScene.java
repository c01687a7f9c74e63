/*
 * Plays a short intro scene: a full-screen background, a hero animation at the screen centre, and
 * six flower sprites falling over them, with a fixed label at the bottom-right corner. load builds
 * every resource and is run by the constructor. update advances the hero every fifth tick and
 * moves and recycles the flowers, and draw paints them back to front. reset drops all references,
 * so draw and update need load to run again after it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HeroMoveScene extends BaseScreen {


    private FlashAnimation heroAnimation;

    private Image flowerImage;
    private Image backImage;

    private Sprite[] flowers;

    private int frameCounter;
    /**
     * Set true by the first sprite moved and never cleared in this class, so the random drift
     * choice is made only once.
     */
    private boolean driftPicked;

    public HeroMoveScene(final com.GameMainCanvas game) {
        this.flowers = null;
        this.driftPicked = false;
        this.load();
    }

    public final boolean load() {
        this.backImage = GameUtils.loadImage("/res/heromove/heroback.png");
        this.flowerImage = GameUtils.loadImage("/res/heromove/huaban.png");
        this.heroAnimation = new FlashAnimation("/res/heromove/heromove.samtaylor","/res/heromove/heromove.png");
        this.heroAnimation.moveTo(120, 160);
        this.flowers = new Sprite[6];
        for (int i = 0; i < this.flowers.length; ++i) {
            // The strip holds six equal frames side by side, and the sequence shows each for two
            // ticks, so one cycle takes twelve updates. Start x is one frame width plus 0..240,
            // and start y is 0..300 pixels above the top edge, which staggers their entry.
            this.flowers[i] = new Sprite(this.flowerImage, this.flowerImage.getWidth() / 6, this.flowerImage.getHeight());
            final int offsetY = GameUtils.randomInt(0, 300);
            final int offsetX = GameUtils.randomInt(0, 240);
            this.flowers[i].setPosition(this.flowers[0].getWidth() + offsetX, -offsetY);
            this.flowers[i].setFrameSequence(new int[] {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5});
        }
        return true;
    }

    public final void draw(Graphics g) {
        g.drawImage(this.backImage, 0, 0, 0);
        this.heroAnimation.paint(g);
        for (int i = 0; i < this.flowers.length; ++i) {
            this.flowers[i].paint(g);
        }
        g.setColor(255, 255, 255);
        // Right-aligned with a 5-pixel margin from the corner of the 240x320 area, measured with
        // the shared default font.
        g.drawString("\u8df3\u8fc7", 240 - GameUtils.defaultFont.stringWidth("\u8df3\u8fc7") - 5, 320 - GameUtils.defaultFont.getHeight() - 5, 0);
    }

    public final void update() {
        // The post-increment tests the old count, so the hero advances on ticks 0, 5, 10 and so
        // on.
        if (this.frameCounter++ % 5 == 0) {
            this.heroAnimation.nextFrame();
        }
        for (int i = 0; i < this.flowers.length; ++i) {
            this.flowers[i].nextFrame();
            final Sprite sprite = this.flowers[i];
            int drift = 0;
            if (!this.driftPicked) {
                this.driftPicked = true;
                drift = GameUtils.randomInt(0, 1);
            }
            // Drift 0 moves 1 left and 3 down; drift 1 moves 3 left and 1 down.
            switch (drift) {
                case 0: {
                    sprite.move(-1, 3);
                    break;
                }
                case 1: {
                    sprite.move(-3, 1);
                    break;
                }
            }
            // Once past the left edge or below y 320, the sprite re-enters 0..100 pixels above the
            // top, so the six keep falling without end.
            if (sprite.getX() < 0 | sprite.getY() > 320) {
                final int offsetY = GameUtils.randomInt(0, 100);
                final int offsetX = GameUtils.randomInt(0, 240);

                sprite.setPosition(this.flowers[0].getWidth() + offsetX, -offsetY);
            }
        }
    }

    public final void reset() {
        this.heroAnimation = null;
        this.backImage = null;
        this.flowers = null;
        this.flowerImage = null;
    }

	public final void onKeyPressed(int keyCode) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void commandAction(Command c) {
	}
}
