/*
 * Battle sprite that pairs an AnimSprite with the PlayerStats record held in character. init
 * places it at a slot and lane, sets an enemy's level, clears fatigue and sets its starting pose.
 * reset clamps the stat pools and makes it active again. updateState turns the current mode into a
 * fighting pose. character must be assigned before init or reset, because both dereference it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Fighter extends AnimSprite {
	private int state;
	public int stance;
	public boolean isPlayerSide;
	public int rowIndex;
	public int slot;
	public int count;
	public int level;
	public int shiftX;
	public boolean isAnimating;
	public PlayerStats character;
	public int index;
	public int maxHp;
	public int direction;
	private int lane;
	public int power;

	public Fighter(String spritePath, Image sprite, int stanceValue) {
		super(spritePath, sprite);
		this.direction = 3;
		setStance(stanceValue);
	}

	public final void reset() {
		this.character.clampPools();
		this.setActive(true);
		setAnim(0);
		this.updateState();
	}

	public final void init(int level, String spritePath, boolean isPlayerSide,
			int slot, int lane) {
		this.setPath(spritePath);
		this.isPlayerSide = isPlayerSide;
		if (!this.isPlayerSide) {
			this.character.setLevel(level);
		}
		this.slot = slot;
		this.lane = lane;
		this.moveTo(slot, lane);
		this.character.fatigue = 0;
		this.setAnim(0);
		this.updateState();
	}

	public final void resize() {
		this.moveTo(this.slot, this.lane);
	}

	// Maps the current mode to the pose used while fighting
	public final void updateState() {
		// Modes 7, 8 and any unlisted value keep the current mode; modes 2 and 14 change the pose
		// only on the player side.
		switch (this.getMode()) {
		case 0:
			setMode(0);
			return;
		case 1:
			setMode(6);
			return;
		case 2:
			if (this.isPlayerSide) {
				setMode(10);
			}
			return;
		case 3:
			setMode(1);
			return;
		case 4:
			setMode(5);
			return;
		case 5:
			System.out.println("setPoison");
			this.setMode(7);
			return;
		case 6:
			System.out.println((new StringBuffer())
					.append(this.getName()).append("setSwoon")
					.toString());
			this.setMode(8);
			return;
		case 7:
			return;
		case 8:
			return;
		case 10:
			this.setMode(3);
			return;
		case 11:
			this.setMode(4);
			return;
		case 12:
			this.setMode(2);
			return;
		case 14:
			if (this.isPlayerSide) {
				this.setMode(9);
			}
			break;
		}
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * The shift is stored negated in shiftX, so a positive shift moves the fighter toward smaller
	 * x wherever shiftX is applied.
	 */
	public final void setPosition(int state, int shift) {
		this.state = state;
		this.shiftX = -shift;
	}
}
