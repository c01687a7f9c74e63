/*
 * Draws a vertical scroll indicator, with barImage moved along a track in proportion to the
 * selected index. Calls must go setBounds, then setCount, then setIndex, because each uses
 * what the one before stored, and nothing is drawn until setActive(true).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListSelection {
	
	private int posX, posY, trackLength, thumbOffset,stepSize;
	private SpriteAnimation arrows = new SpriteAnimation(GameUtils
			.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
	private Image barImage = GameUtils.loadImage("/res/ac/optionBar.png");
	private boolean visible;

	public final void setBounds(int x, int y, int h) {
		posX = x;
		posY = y;
		trackLength = h - (arrows.getFrameHeight() << 1);
	}
	public final void setCount(int itemCount) {
		// The free travel, the track minus the bar height, is cut into itemCount-1 steps, so the
		// last index lands at the bottom: a 100-pixel track, a 10-pixel bar and 10 items give
		// steps of 10. A single item avoids division by zero.
		stepSize = FixedPoint.div(FixedPoint.toFixed(trackLength
				- barImage.getHeight()), FixedPoint.toFixed(itemCount == 1 ? 1: itemCount - 1));
	}
	public final void setIndex(int i) {
		thumbOffset = FixedPoint.mul(FixedPoint.toFixed(i), stepSize);
	}
	public final void paint(Graphics g, int color) {
		if (visible) {
			int x = this.posX
					- ((arrows.getFrameWidth() - barImage.getWidth()) >> 1)
					- barImage.getWidth(), y = this.posY
					+ arrows.getFrameHeight();
			g.setColor(0x651600);
			g.fillRect(x, y, barImage.getWidth(), trackLength);
			arrows.setPosition(this.posX - arrows.getFrameWidth() + 1, this.posY);
			arrows.setRow(0);
			arrows.draw(g);
			arrows.setPosition(this.posX - arrows.getFrameWidth(), this.posY
					+ trackLength + arrows.getFrameHeight());
			arrows.setRow(1);
			arrows.draw(g);
			g.drawImage(barImage, x, y + FixedPoint.round(thumbOffset),
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void setActive(boolean visible) {
		this.visible = visible;
	}
}
