/*
 * Drives the visuals of one skill use in battle: an optional mainSprite for the caster's animation
 * plus an array of effect sprites built from a Limits entry. init and configure
 * create them hidden. placeMainSprite and placeSprite position them against Fighters, and
 * stepMainSprite and stepSprite move them each frame, according to mode and kind. update steps
 * every sprite and holds each on its last frame, and draw draws them. getFrame and
 * getFrameCount report progress from sprites[0] when present, else from mainSprite, which lets
 * callers time phases. reset clears owner links and drops every reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectPlayer {
	public int mode;
	public int kind;
	private FlashAnimation mainSprite;
	/**
	 * Parallel 13-entry tables: entry k of this one pairs with entry k of kinds.
	 */
	public static final int[] modes = {
		0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0
	};
	public static final int[] kinds = {
		3, 3, 0, 1, 4, 4, 4, 3, 3, 5, 3, 1, 4
	};
	/**
	 * Filled entirely by configure; the loops in setRunning, update, reset and draw assume no
	 * null entries.
	 */
	FlashAnimation[] sprites;

	public final void setRunning(boolean active) {
		if (this.mainSprite != null) {
			this.mainSprite.setActive(active);
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				this.sprites[i].setActive(active);
			}
		}
	}

	/**
	 * A null array or slot returns at once. Type 5 uses move. Type 4 shifts from the sprite's
	 * own position, subtracting offset[0] on the player side and adding it for enemies so the
	 * effect mirrors. For a player-side sprite at (50,30), 20x10, with offset {5,3}, moveTo
	 * receives (65,43). Type 1 anchors to mainSprite, one width right on the player side and two
	 * for enemies. Other types do nothing.
	 */
	public final void stepSprite(Fighter fighter, int[] offset, int index) {
		if (this.sprites == null) {
			return;
		}
		if (this.sprites[index] == null) {
			return;
		}
		if (this.kind == 5) {
			this.sprites[index].move(offset[0], offset[1]);
			return;
		}
		if (fighter.isPlayer) {
			if (this.kind == 4) {
				this.sprites[index].moveTo(this.sprites[index].getX() - offset[0]
						+ this.sprites[index].getWidth(), this.sprites[index]
						.getY()
						+ this.sprites[index].getHeight()
						+ offset[1]);
				return;
			}
			if (this.kind == 1) {
				if (this.mainSprite == null) {
					return;
				}
				this.sprites[index].moveTo(this.mainSprite.getX()
						- this.mainSprite.getWidth() / 2
						+ this.mainSprite.getWidth(),
						this.mainSprite.getY()
								- this.sprites[index].getHeight() / 2
								+ this.mainSprite.getHeight() + 5);
				return;
			}
		} else {
			if (this.kind == 4) {
				this.sprites[index].moveTo(this.sprites[index].getX() + offset[0]
						+ this.sprites[index].getWidth(), this.sprites[index]
						.getY()
						+ this.sprites[index].getHeight()
						+ offset[1]);
				return;
			}
			if (this.kind == 1) {
				if (this.mainSprite == null) {
					return;
				}
				this.sprites[index].moveTo(this.mainSprite.getX()
						- this.mainSprite.getWidth() / 2
						+ this.mainSprite.getWidth() * 2,
						this.mainSprite.getY()
								- this.sprites[index].getHeight() / 2
								+ this.mainSprite.getHeight() + 5);
			}
		}
	}

	/**
	 * Mode 2 works in two frame windows measured by getFrame. With 20 frames, frames 4 to 8 rise
	 * by offset[1] and frames 10 to 17 shift by offset[2]; frames 0 to 3, 9, 18 and 19 leave the
	 * sprite untouched. The player side therefore needs offset to have three entries. On the enemy
	 * side, mode 1 uses move and mode 2 switches at the half-way frame.
	 */
	public final void stepMainSprite(Fighter fighter, int[] offset) {
		if (this.mainSprite == null) {
			return;
		}
		if (fighter.isPlayer) {
			if (this.mode == 1) {
				this.mainSprite.moveTo(this.mainSprite.getX()
						- offset[0] + this.mainSprite.getWidth(),
						this.mainSprite.getY()
								+ this.mainSprite.getHeight()
								+ offset[1]);
				return;
			}
			if (this.mode == 2) {
				if (this.getFrame() < this.getFrameCount() / 2 - 1
						&& this.getFrame() > 3) {
					this.mainSprite.moveTo(this.mainSprite.getX()
							- offset[0] + this.mainSprite.getWidth(),
							this.mainSprite.getY()
									+ this.mainSprite.getHeight()
									- offset[1]);
					return;
				}
				if (this.getFrame() > this.getFrameCount() / 2 - 1 && this.getFrame() <= this.getFrameCount() - 3) {
					this.mainSprite.moveTo(
							this.mainSprite.getX()
									- offset[0] + this.mainSprite.getWidth(),
							offset[2] + this.mainSprite.getY()
									+ this.mainSprite.getHeight());
					return;
				}
			}
		} else {
			if (this.mode == 1) {
				this.mainSprite.move(offset[0], offset[1]);
				return;
			}
			if (this.mode == 2) {
				if (this.getFrame() > this.getFrameCount() / 2 - 1) {
					this.mainSprite.moveTo(this.mainSprite.getX()
							+ offset[0] + this.mainSprite.getWidth(),
							offset[1] + this.mainSprite.getY()
									+ this.mainSprite.getHeight());
					return;
				}
				this.mainSprite.moveTo(this.mainSprite.getX()
						+ offset[0] + this.mainSprite.getWidth(),
						this.mainSprite.getY()
								+ this.mainSprite.getHeight()
								- offset[1]);
			}
		}
	}

	/**
	 * Both branches send mainSprite to the fighter's x plus width and y plus height, whichever
	 * side the fighter is on.
	 */
	public final void placeMainSprite(Fighter fighter) {
		if (this.mainSprite != null) {
			if (fighter.isPlayer) {
				this.mainSprite.moveTo(fighter.getX() + fighter.getWidth(),
						fighter.getY() + fighter.getHeight());
			} else {
				this.mainSprite.moveTo(fighter.getX() + fighter.getWidth(),
						fighter.getY() + fighter.getHeight());
			}
		}
	}

	/**
	 * Type 5 anchors above the target, type 0 at the target's base, type 1 at the source, type 3
	 * below the target and type 4 below the source; other types leave the sprite alone. For
	 * example, type 0 on an enemy target at (100,40) sized 30x50 moves to (115,90).
	 */
	public final void placeSprite(Fighter source, Fighter target,
			int index) {
		if (this.sprites == null) {
			return;
		}
		if (this.sprites[index] == null) {
			return;
		}
		if (this.kind == 5) {
			if (target.isPlayer) {
				this.sprites[index].moveTo(target.getX()
						+ this.sprites[index].getWidth()
						+ target.getWidth() / 2, target.getY()
						- this.sprites[index].getHeight() + 10);
				return;
			}
			this.sprites[index].moveTo(target.getX() + target.getWidth()
					+ target.getWidth() / 2 + this.sprites[index].getWidth(),
					target.getY() - this.sprites[index].getHeight());
			return;
		}
		switch (this.kind) {
		case 0:
			if (target.isPlayer) {
				this.sprites[index].moveTo(target.getX(), target.getY()
						+ target.getHeight());
				return;
			}
			this.sprites[index].moveTo(target.getX() + target.getWidth()
					/ 2, target.getY() + target.getHeight());
			return;
		case 1:
			if (source.isPlayer) {
				this.sprites[index].moveTo(source.getX() - source.getWidth()
						/ 2, source.getY());
				return;
			}
			this.sprites[index].moveTo(source.getX() + source.getWidth() / 2,
					source.getY());
			return;
		case 3:
			if (target.isPlayer) {
				this.sprites[index].moveTo(
						target.getX() + target.getWidth()
								+ target.getWidth() / 2
								- this.sprites[index].getWidth() / 2,
						target.getY() + target.getHeight() + 20);
				return;
			}
			this.sprites[index].moveTo(target.getX()
					+ this.sprites[index].getWidth(),
					target.getY() + target.getHeight());
			return;
		case 4:
			if (source.isPlayer) {
				this.sprites[index].moveTo(source.getX(),
						source.getY() + source.getHeight() + 5);
				return;
			}
			this.sprites[index].moveTo(source.getX() + 2 * source.getWidth(),
					source.getY() + source.getHeight() + 5);
			return;
		default:
			return;
		}
	}

	/**
	 * A player-side fighter is hidden first. Skills 4, 12, 3 and 11 load shared animation data
	 * with their own images. A player fighter with id 2 instead takes its own state 2 pose, is
	 * shown again and gets no mainSprite. Other player ids load p<id> files, except id 3, which
	 * reads p0 data with the p01 image. An enemy takes its state 1 pose and jumps to a frame set by its
	 * startFrame. Any newly created mainSprite starts hidden.
	 */
	public final void init(int skillId, Fighter fighter) {
		if (fighter.isPlayer) {
			fighter.setActive(false);
		}
		if (skillId == 4) {
			this.mainSprite = new FlashAnimation("/res/fightImg/skill/xiaoyao.b",
					"/res/fightImg/skill/xiaoyao.png");
		} else if (skillId == 12) {
			this.mainSprite = new FlashAnimation("/res/fightImg/skill/xiaoyao.b",
					"/res/fightImg/skill/xiaoyao1.png");
		} else if (skillId == 3) {
			this.mainSprite = new FlashAnimation(
					"/res/fightImg/skill/zhigejian.b",
					"/res/fightImg/skill/zhigejian.png");
		} else if (skillId == 11) {
			this.mainSprite = new FlashAnimation(
					"/res/fightImg/skill/zhigejian.b",
					"/res/fightImg/skill/zhigejian1.png");
		} else if (fighter.isPlayer && 100 + fighter.getId() == 102) {
			fighter.setState(2);
			fighter.setActive(true);
			fighter.applyState();
		} else if (fighter.isPlayer) {
			if (fighter.getId() == 3) {
				this.mainSprite = new FlashAnimation("/res/fightImg/skill/p0.b",
						"/res/fightImg/skill/p01.png");
			} else {
				this.mainSprite = new FlashAnimation(
						(new StringBuffer())
								.append("/res/fightImg/skill/p")
								.append(fighter.getId()).append(".b")
								.toString(),
						(new StringBuffer())
								.append("/res/fightImg/skill/p")
								.append(fighter.getId()).append(".png")
								.toString());
			}
		} else {
			fighter.setState(1);
			System.out.println((new StringBuffer()).append("player.Fightframe")
					.append(fighter.startFrame).toString());
			fighter.applyState();
			// For example, with 10 frames and startFrame 1 the enemy shows frame 7.
			fighter.setFrame(fighter.getFrameCount() - fighter.startFrame - 2);
		}
		System.out.println((new StringBuffer()).append("player.getId()")
				.append(fighter.getId()).toString());
		System.out.println((new StringBuffer()).append("id")
				.append(fighter.getId()).toString());
		if (this.mainSprite != null) {
			this.mainSprite.setActive(false);
		}
	}

	/**
	 * count must be at least 1 because sprites[0] is always assigned. With no iconFile, the first
	 * sprite loads s<iconId> data and image; otherwise it loads iconDir as data and iconFile as
	 * image. Every other slot is built from sprites[0], and all start hidden.
	 */
	public final void configure(int iconId, int count, Limits skill,
			boolean isPlayer) {
		this.sprites = new FlashAnimation[count];
		if (skill.iconFile == null || skill.iconFile.equals("")) {
			this.sprites[0] = new FlashAnimation(
					(new StringBuffer())
							.append("/res/fightImg/skill/s")
							.append(iconId).append(".b")
							.toString(),
					(new StringBuffer())
							.append("/res/fightImg/skill/s")
							.append(iconId).append(".png")
							.toString());
		} else {
			this.sprites[0] = new FlashAnimation(
					(new StringBuffer())
							.append("/res/fightImg/skill/")
							.append(skill.iconDir).toString(),
					(new StringBuffer())
							.append("/res/fightImg/skill/")
							.append(skill.iconFile).toString());
		}
		// Images named s5.png choose mode 0 for a player caster, mode 1 for variant 1 and mode 2
		// otherwise.
		if (skill.iconFile != null && skill.iconFile.endsWith("s5.png")) {
			if (isPlayer) {
				this.sprites[0].setMode(0);
			} else if (skill.variant == 1) {
				this.sprites[0].setMode(1);
			} else {
				this.sprites[0].setMode(2);
			}
		}
		this.sprites[0].setActive(false);
		for (int i = 1; i < this.sprites.length; i++) {
			this.sprites[i] = new FlashAnimation(this.sprites[0]);
			this.sprites[i].setActive(false);
		}
	}

	/**
	 * Each sprite advances until it reaches its last frame and then stays clamped there, so
	 * one-shot effects keep their final frame visible until reset.
	 */
	public final void update() {
		if (this.mainSprite != null) {
			if (this.mainSprite.getFrame() >= this.mainSprite.getFrameCount() - 1) {
				this.mainSprite.setFrame(this.mainSprite.getFrameCount() - 1);
			} else {
				this.mainSprite.nextFrame();
			}
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				if (this.sprites[i].getFrame() >= this.sprites[i]
						.getFrameCount() - 1) {
					this.sprites[i].setFrame(this.sprites[i].getFrameCount() - 1);
				} else {
					this.sprites[i].nextFrame();
				}
			}
		}
	}

	/**
	 * Owner links are cleared before the references are dropped; afterwards getFrame and
	 * getFrameCount both return 0.
	 */
	public final void reset() {
		if (this.mainSprite != null) {
			this.mainSprite.owner = null;
			this.mainSprite = null;
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				this.sprites[i].owner = null;
				this.sprites[i] = null;
			}
			this.sprites = null;
		}
	}

	/**
	 * Returns 0 when no sprite exists, the same as getFrameCount, so both frame windows in
	 * stepMainSprite are empty.
	 */
	public final int getFrame() {
		if (this.sprites != null) {
			return this.sprites[0].getFrame();
		}
		if (this.mainSprite != null) {
			return this.mainSprite.getFrame();
		}
		return 0;
	}

	public final int getFrameCount() {
		if (this.sprites != null) {
			return this.sprites[0].getFrameCount();
		}
		if (this.mainSprite != null) {
			return this.mainSprite.getFrameCount();
		}
		return 0;
	}

	/**
	 * mainSprite is painted first, so the effect sprites are drawn over it.
	 */
	public final void draw(Graphics g) {
		if (this.mainSprite != null) {
			this.mainSprite.paint(g);
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				this.sprites[i].paint(g);
			}
		}
	}
}
