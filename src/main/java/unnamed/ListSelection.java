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
	private SpriteAnimation thumb = new SpriteAnimation(GameUtils
			.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
	private Image barImage = GameUtils.loadImage("/res/ac/optionBar.png");
	private boolean visible;

	public final void setBounds(int x, int y, int h) {
		posX = x;
		posY = y;
		trackLength = h - (thumb.getFrameHeight() << 1);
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
	public final void paint(Graphics g, int len) {
		if (visible) {
			int x = this.posX
					- ((thumb.getFrameWidth() - barImage.getWidth()) >> 1)
					- barImage.getWidth(), y = this.posY
					+ thumb.getFrameHeight();
			g.setColor(0x651600);
			g.fillRect(x, y, barImage.getWidth(), trackLength);
			thumb.setPosition(this.posX - thumb.getFrameWidth() + 1, this.posY);
			thumb.setRow(0);
			thumb.draw(g);
			thumb.setPosition(this.posX - thumb.getFrameWidth(), this.posY
					+ trackLength + thumb.getFrameHeight());
			thumb.setRow(1);
			thumb.draw(g);
			g.drawImage(barImage, x, y + FixedPoint.round(thumbOffset),
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void setActive(boolean visible) {
		this.visible = visible;
	}
}
