/*
 * Wraps a MIDP sprite with a fixed index and a play state that moves from 0 to 1 once, on the
 * first activate() call.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ActorSprite extends Sprite {
    private int playState;
    public boolean visible = true;
    private int index;

    public ActorSprite(Image image, int frameWidth, int frameHeight, int x, int y, int frameCount, int index) {
        super(image, frameWidth, frameHeight);
        this.index = index;
        this.playState = 0;
        // Collision covers the lower half of the frame, shifted down 2 pixels: a 32-pixel-high
        // frame gives y 18 and height 16.
        defineCollisionRectangle(0, frameHeight / 2 + 2, frameWidth, frameHeight / 2);
        this.setPosition(x, y);
        this.setVisible(true);
        // Frame 1 stays until activate() switches to frame 0.
        this.setFrame(1);
    }

    /**
     * Activate this sprite: if its state is still 0, shows frame 0 and sets the state to 1.
     */
    public final void activate() {
        if (this.playState == 0) {
            this.setFrame(0);
            this.playState = 1;
        }
    }

    public final int getPlayState() {
        return this.playState;
    }

    public final int getIndex() {
        return this.index;
    }
}
