/*
 * Shows an animated loading screen while the outgoing screen is released and the incoming one
 * loads. load() prepares the images and horse animation, and stops music if the state changed.
 * update() runs each frame and advances the animation. On its second call it releases
 * GameMainCanvas.prevScreen. After that it calls nextScreen.load() until that returns true, then
 * swaps the screen into currentScreen, starts the state's music and re-enables input.
 */
package unnamed;

import com.GameMainCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseScreen {
	private GameMainCanvas game;
	private boolean ready = false;
	private Image titleImage;
	private Image dotImage;
	private FlashAnimation horseAnim;
	private int counter = 0;

	public LoadingScreen(GameMainCanvas game) {
		this.game = game;
	}

	public final void reset() {
		System.gc();
	}

	public final boolean load() {
		
		if (this.game.currentState != this.game.lastState) {
			GameMainCanvas.stopMusic();
		}
		
		this.counter = 0;
		this.ready = false;
		this.titleImage = GameUtils.loadImage("/res/Load/load.png");
		this.dotImage = GameUtils.loadImage("/res/Load/loading1.png");
		this.horseAnim = new FlashAnimation("/res/npc/horse.sprite",
				GameUtils.loadImage("/res/npc/horse.png"));
		// Places the horse relative to the title's left edge and 5 pixels above the bottom of the
		// 240x320 screen.
		this.horseAnim.moveTo((240 - this.titleImage.getWidth()) / 2
				+ this.horseAnim.getWidth() / 2, 320 - this.horseAnim.getHeight()
				- 5);
		this.horseAnim.setMode(3);
		
		System.out.println("strat menory is:  "
				+ (Runtime.getRuntime().freeMemory() >> 10));
		return true;
	}

	public final void draw(Graphics g) {
		g.setColor(4986901);
		g.fillRect(0, 0, 240, 320);
		if (GameMainCanvas.uiImages == null) {
			GameMainCanvas.loadUiImages();
		}

		HelpScreen.drawFrame(g, GameMainCanvas.uiImages,
				GameMainCanvas.frameImage, 0, 0, 240, 320);

		this.horseAnim.paint(g);
		g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2 - 10, 106, 0);
		// Draws 0 to 3 dots that cycle with counter, each 10 pixels further right of the title.
		for (int i = 0; i < this.counter % 4; i++)
			g.drawImage(this.dotImage, (240 - this.titleImage.getWidth()) / 2 - 10
					+ this.titleImage.getWidth() + 10 * (i + 1), 116, 0);
	}

	public final void update() {
		try {
			if (this.horseAnim != null) {
				this.horseAnim.nextFrame();
			}
			this.counter += 1;

			// First release the previous screen, then wait for the next one to load.
			if ((this.counter >= 2) && (!this.ready)) {
				if (GameMainCanvas.prevScreen != null) {
					GameMainCanvas.prevScreen.reset();
					System.gc();
				}
				this.ready = true;
				return;
			}
			// A load() that returns false leaves nextScreen in place, so loading is retried on the
			// next update.
			if ((this.ready) && (GameMainCanvas.nextScreen != null)
					&& (GameMainCanvas.nextScreen.load())) {
				GameMainCanvas.currentScreen = GameMainCanvas.nextScreen;
				GameMainCanvas.nextScreen = null;
				this.game.playStateMusic();
				GameUtils.inputEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onKeyPressed(int keyCode) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void commandAction(Command command) {
	}

}
