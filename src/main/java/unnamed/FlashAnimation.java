/*
 * Frame animation read from a key:value file (.b, .sprite, .andyliu, .samtaylor): width and height
 * cut the image into a grid of frames, offsetX/offsetY give the reference offset, and actions
 * names how many actions follow as action<i> lists of frame indices. Each frame is drawn centred
 * on the anchor, so getWidth/getHeight are half extents and getX()+getWidth() is the anchor x.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Builds its frames from a key:value resource, picks the cell for the current action and frame,
 * and draws it by clipping to a frame-sized window and shifting the whole sheet so that cell falls
 * inside it. The copy constructor points at the same image and action arrays as its source, which
 * it keeps in owner, but has its own anchor, action, frame and visibility, so many sprites can use
 * one load. nextFrame and prevFrame wrap within the current action, and setMode starts the new
 * action at frame 0.
 */
public class FlashAnimation {
	public Object owner;
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int columns;
	private int offsetX;
	private int offsetY;
	private int[][] actions;
	private int action;
	private int frame;
	private int anchorX;
	private int anchorY;
	private boolean active = true;

	public FlashAnimation(String animPath, String imagePath) {
		this(animPath, GameUtils.loadImage(imagePath));
	}

	public FlashAnimation(String animPath, Image image) {
		ResourceFile file = new ResourceFile(animPath);
		this.image = image;
		this.frameWidth = file.getInt("width");
		this.frameHeight = file.getInt("height");
		// Whole frames across the sheet; with a 96-pixel image and 32-pixel frames this is 3, so
		// frame index 4 is column 1, row 1.
		this.columns = image.getWidth() / this.frameWidth;
		this.offsetX = file.getInt("offsetX");
		this.offsetY = file.getInt("offsetY");
		this.actions = new int[file.getInt("actions")][];
		for (int i = 0; i < this.actions.length; i++) {
			this.actions[i] = file.getIntArray("action" + i);
		}
		file.close();
	}

	public FlashAnimation(FlashAnimation shared) {
		this.owner = shared;
		this.image = shared.image;
		this.frameWidth = shared.frameWidth;
		this.frameHeight = shared.frameHeight;
		this.columns = shared.columns;
		this.offsetX = shared.offsetX;
		this.offsetY = shared.offsetY;
		this.actions = shared.actions;
	}

	public int getX() {
		// Anchor minus half the frame width; an anchor of 100 with 32-pixel frames gives 84.
		return this.anchorX - this.frameWidth / 2;
	}

	public int getY() {
		return this.anchorY - this.frameHeight / 2;
	}

	public int getWidth() {
		return this.frameWidth / 2;
	}

	public int getHeight() {
		return this.frameHeight / 2;
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public int getOffsetY() {
		return this.offsetY;
	}

	public void moveTo(int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
	}

	public void move(int dx, int dy) {
		this.anchorX += dx;
		this.anchorY += dy;
	}

	public int getFrame() {
		return this.frame;
	}

	public int getFrameCount() {
		return this.actions[this.action].length;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void nextFrame() {
		this.frame = (this.frame + 1) % getFrameCount();
	}

	public void prevFrame() {
		// Adding the count before subtracting keeps the result non-negative: frame 0 of 4 becomes
		// 3.
		this.frame = (this.frame + getFrameCount() - 1) % getFrameCount();
	}

	public void setMode(int action) {
		this.action = action;
		this.frame = 0;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isVisible() {
		return this.active;
	}

	public void paint(Graphics g) {
		if (!this.active) {
			return;
		}
		int index = this.actions[this.action][this.frame];
		int x = getX();
		int y = getY();
		// The caller's clip is saved here and restored after drawing, because clipRect only
		// narrows it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, this.frameWidth, this.frameHeight);
		// For index 4 in 3 columns of 32 by 32, the sheet is drawn at x-32, y-32, so cell (1,1)
		// lies under the clip.
		g.drawImage(this.image, x - index % this.columns * this.frameWidth,
				y - index / this.columns * this.frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// Map-space rectangle against a layer: any non-empty cell of a TiledLayer, else its bounds
	public static boolean intersects(Layer l, int x, int y, int w, int h) {
		if (!(l instanceof TiledLayer)) {
			return x < l.getX() + l.getWidth() && l.getX() < x + w
					&& y < l.getY() + l.getHeight() && l.getY() < y + h;
		}
		TiledLayer t = (TiledLayer) l;
		// A rectangle wholly left of or above the layer would otherwise be clamped onto column or
		// row 0. One wholly right or below gets left > right or top > bottom, and the loop finds
		// nothing.
		if (x + w <= t.getX() || y + h <= t.getY()) {
			return false;
		}
		int left = Math.max(0, (x - t.getX()) / t.getCellWidth());
		int top = Math.max(0, (y - t.getY()) / t.getCellHeight());
		// x+w-1 is the last covered pixel; with the layer at 0, 16-pixel cells, x 10 and w 6 this
		// is column 0.
		int right = Math.min(t.getColumns() - 1, (x + w - 1 - t.getX()) / t.getCellWidth());
		int bottom = Math.min(t.getRows() - 1, (y + h - 1 - t.getY()) / t.getCellHeight());
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				// Cell value 0 is an empty TiledLayer cell.
				if (t.getCell(col, row) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
