/*
 * Map character sprite that either holds a fixed frame, cycles its frames, or walks a closed loop
 * of waypoints. applyState chooses a single frame or a direction sequence from facing. updateSprite runs
 * once per tick; in path mode it moves 2 pixels toward the next waypoint, waits at each waypoint,
 * then picks a new heading. While playState is 1 or 2, updateSprite does nothing; stopWalking sets playState
 * to 2 and resets the frame.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class NpcSprite extends Sprite {
	public StringTables talkTables;
	public Mission mission;
	public PlayerStats stats;
	public String name;
	public int direction;
	public int columns;
	public int rows;
	public int facing;
	public int offset;
	public int xOffset;
	public int yOffset;
	public int[] idleFrames;
	public int[] up;
	public int[] down;
	public int[] left;
	public int[] right;
	public boolean isFlipped;
	public boolean isMoving;
	private int pathIndex;
	public int moveMode;
	public int moveStep;
	/**
	 * Identity table filled in the static block: entry k holds k for k from 0 to 19.
	 */
	public static int[] INDEX_TABLE;
	public int speed;
	public int[][] path;
	public int lastDir;
	private int playState;
	public int upFrame;
	public int downFrame;
	public int leftFrame;
	public int rightFrame;
	private int pauseCounter;
	private int pauseLimit;
	public int delay;
	public int id;
	public int questId;
	public int talkId;
	public int missionId;
	public int menuType;
	public int repeatFlag;
	public boolean textOnly;
	public boolean activeFlag;
	public int walkTick;
	public boolean movable;
	public boolean interactive;
	public int maxX;
	public int minX;
	public int maxY;
	public int minY;
	public int frameWidth;
	public int frameHeight;
	public int spriteX;
	public int spriteY;

	/**
	 * The raw frame is the row times columns, so each row spans columns
	 * frames; with 4 columns, row 2 selects frame 8.
	 */
	public final void setDirection(int direction) {
		this.direction = direction;
		this.setFrame(this.direction * this.columns);
	}

	public NpcSprite(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
		this.idleFrames = null;
		this.up = null;
		this.down = null;
		this.left = null;
		this.right = null;
		this.pauseCounter = 0;
		this.pauseLimit = 80;
		// Replaces the default of 80 with GameUtils.randomInt(6, 10) times 10, so the pause length
		// always differs in steps of 10 between sprites.
		this.pauseLimit = GameUtils.randomInt(6, 10) * 10;
	}

	/**
	 * States 0 to 3 show a single stored frame. States 4 to 7 load a direction sequence and reset
	 * pathIndex, so walking restarts from the first waypoint. State 8 loads idleFrames.
	 */
	public final void applyState() {
		switch (this.facing) {
		case 0:
			this.setFrame(this.upFrame);
			return;
		case 1:
			this.setFrame(this.downFrame);
			return;
		case 2:
			this.setFrame(this.leftFrame);
			return;
		case 3:
			this.setFrame(this.rightFrame);
			return;
		case 4:
			this.pathIndex = 0;
			this.setFrameSequence(this.up);
			this.setFrame(0);
			return;
		case 5:
			this.pathIndex = 0;
			this.setFrameSequence(this.down);
			this.setFrame(0);
			return;
		case 6:
			this.pathIndex = 0;
			this.setFrameSequence(this.left);
			this.setFrame(0);
			return;
		case 7:
			this.pathIndex = 0;
			this.setFrameSequence(this.right);
			this.setFrame(0);
			return;
		case 8:
			this.setFrameSequence(this.idleFrames);
			this.setFrame(0);
			return;
		}
	}

	public final void updateSprite() {
		if (this.playState != 1 & this.playState != 2) {
			switch (this.moveMode) {
			case 0:
				return;
			case 1:
				this.nextFrame();
				return;
			case 2:
				// Walk along the path, pausing at each waypoint
				if (1 + this.pathIndex == this.path.length) {
					// Once the last waypoint is reached, the index wraps to 0, the state's frames
					// are reapplied and the pause counter restarts. A path needs at least two
					// points.
					this.pathIndex = 0;
					this.applyState();
					this.pauseCounter = 0;
				}
				// Arrival is an exact coordinate match, so each leg must run along one axis by a
				// multiple of 2 pixels for the sprite to land on the waypoint.
				if (this.path[1 + this.pathIndex][0] == this.getX()
						& this.path[1 + this.pathIndex][1] == this.getY()) {
					this.pathIndex++;
					this.setFrame(0);
					// The counter runs from 1 to pauseLimit and wraps back to 1.
					if (++this.pauseCounter == 1 + this.pauseLimit) {
						this.pauseCounter = 1;
					}
					// Until the counter reaches pauseLimit, the index is stepped back so the
					// sprite stays put; it lingers about pauseLimit ticks at each waypoint before
					// heading on.
					boolean pauseOver = this.pauseCounter == this.pauseLimit;
					if (!pauseOver) {
						this.pathIndex--;
					}
					if (pauseOver) {
						int dx;
						int dy;
						// Heading is the current point minus the next one; at the final point the
						// first point is used as the next, which closes the loop.
						if (1 + this.pathIndex != this.path.length) {
							dx = this.path[this.pathIndex][0]
									- this.path[1 + this.pathIndex][0];
							dy = this.path[this.pathIndex][1]
									- this.path[1 + this.pathIndex][1];
						} else {
							dx = this.path[this.pathIndex][0]
									- this.path[0][0];
							dy = this.path[this.pathIndex][1]
									- this.path[0][1];
						}
						// dx of 0 with positive dy (heading up) selects up and otherwise down;
						// positive dx (heading left) selects left and negative dx selects right.
						if (dx == 0) {
							if (dy > 0) {
								this.setFrameSequence(this.up);
								this.nextFrame();
							} else {
								this.setFrameSequence(this.down);
								this.nextFrame();
							}
						} else if (dx > 0) {
							this.setFrameSequence(this.left);
							this.nextFrame();
						} else {
							this.setFrameSequence(this.right);
							this.nextFrame();
						}
					}
					break;
				}
				// Moves 2 pixels along the axis that differs. The sign of -d/|d| points at the
				// next waypoint: from (10,20) toward (10,40), dy = -20 and the move is +2 in y.
				// Consecutive points must differ, or the division fails.
				int dx = this.path[this.pathIndex][0]
						- this.path[1 + this.pathIndex][0];
				int dy = this.path[this.pathIndex][1]
						- this.path[1 + this.pathIndex][1];
				if (dx == 0) {
					this.nextFrame();
					this.move(0, (-dy / Math.abs(dy)) * 2);
				} else {
					this.nextFrame();
					this.move(-dx / Math.abs(dx) * 2, 0);
				}
				break;
			}
		} else {
			return;
		}
	}

	public final void stopWalking() {
		this.playState = 2;
		this.setFrame(0);
	}

	public final int getPlayState() {
		return this.playState;
	}

	public final void setPlayState(int state) {
		this.playState = state;
	}

	static {
		// Every index stores its own value.
		INDEX_TABLE = new int[20];
		INDEX_TABLE[0] = 0;
		INDEX_TABLE[1] = 1;
		INDEX_TABLE[2] = 2;
		INDEX_TABLE[3] = 3;
		INDEX_TABLE[4] = 4;
		INDEX_TABLE[5] = 5;
		INDEX_TABLE[6] = 6;
		INDEX_TABLE[7] = 7;
		INDEX_TABLE[8] = 8;
		INDEX_TABLE[9] = 9;
		INDEX_TABLE[10] = 10;
		INDEX_TABLE[11] = 11;
		INDEX_TABLE[12] = 12;
		INDEX_TABLE[13] = 13;
		INDEX_TABLE[14] = 14;
		INDEX_TABLE[15] = 15;
		INDEX_TABLE[16] = 16;
		INDEX_TABLE[17] = 17;
		INDEX_TABLE[18] = 18;
		INDEX_TABLE[19] = 19;
	}
}
