/*
 * Battle sprite that pairs a FlashAnimation with the PlayerStats record held in stats. setup
 * places it at its home position, sets an enemy's level, clears fatigue and sets its starting pose.
 * revive clamps the stat pools and makes it active again. applyState turns the current state into a
 * fighting pose. stats must be assigned before setup or revive, because both dereference it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Fighter extends FlashAnimation {
	private int statusEffect;
	private int battleState;
	private String name;
	public int id;
	public boolean isPlayer;
	public int attackMode;
	public int homeX;
	public int approachOffsetX;
	public int grade;
	public int statusTurns;
	public boolean evaded;
	public PlayerStats stats;
	public int startFrame;
	public int attackBuffTurns;
	public int timeLimit;
	private int homeY;
	public int defenseBuffTurns;
	public int timer;

	public Fighter(String spritePath, Image sprite, int id) {
		super(spritePath, sprite);
		this.timeLimit = 3;
		setId(id);
	}

	public final void revive() {
		this.stats.refillPools();
		this.setActive(true);
		setState(0);
		this.applyState();
	}

	public final void setup(int level, String name, boolean isPlayerSide,
			int homeX, int homeY) {
		this.setName(name);
		this.isPlayer = isPlayerSide;
		if (!this.isPlayer) {
			this.stats.setLevel(level);
		}
		this.homeX = homeX;
		this.homeY = homeY;
		this.moveTo(homeX, homeY);
		this.stats.fatigue = 0;
		this.setState(0);
		this.applyState();
	}

	public final void resetOffset() {
		this.moveTo(this.homeX, this.homeY);
	}

	// Maps the current state to the pose used while fighting
	public final void applyState() {
		// States 7, 8 and any unlisted value keep the current pose; states 2 and 14 change the pose
		// only on the player side.
		switch (this.getState()) {
		case 0:
			setMode(0);
			return;
		case 1:
			setMode(6);
			return;
		case 2:
			if (this.isPlayer) {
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
			if (this.isPlayer) {
				this.setMode(9);
			}
			break;
		}
	}

	public final int getStatusEffect() {
		return this.statusEffect;
	}

	/**
	 * The turn count is stored negated in statusTurns, which counts up to 0 one turn at a time.
	 */
	public final void setStatusEffect(int effect, int turns) {
		this.statusEffect = effect;
		this.statusTurns = -turns;
	}

	// Logical battle state 0-16 that applyState turns into a pose
	public final int getState() {
		return this.battleState;
	}

	public final void setState(int state) {
		this.battleState = state;
	}

	public final int getId() {
		return this.id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}
}
