/*
 * Skill entry (an Item of category 2) whose level is not stored on the object but read from
 * PlayerStats.skillLevels at this.id. getDescription builds a display line from that level using
 * getRange and getEffect. getCost and getEffect return id-keyed per-level numbers that
 * change formula once the level reaches 9. upgrade spends points from a stat pool to raise the
 * stored level. copyWithCount makes a counted stack entry.
 */
package unnamed;

public final class Limits extends Item {
	public static int SKILL_COUNT = 13;

	public int effectType;
	public int variant;
	public int duration;
	public int learnerId;
	public int scope;
	public String iconFile;
	public String iconDir;

	public Limits() {
		this.type = 2;
	}

	/**
	 * The level is looked up as stats.skillLevels[this.id] at each use, so stats must be non-null
	 * and the array must cover id. effectType 0, 2 and 3 each choose a labelled effect text, and 2
	 * and 3 also append duration; any other effectType shows getEffect as a damage figure.
	 */
	public final String getDescription(PlayerStats stats) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append((new StringBuffer()).append(this.name).append("lv.")
				.append(stats.skillLevels[this.id]).append(",").toString());
		buffer.append((new StringBuffer()).append("\u6280\u80fd\u8303\u56f4:").append(getRange(stats.skillLevels[this.id])).append(",")
				.toString());
		if (this.effectType == 0) {
			buffer.append((new StringBuffer()).append("\u6280\u80fd\u6548\u679c:\u52a0").append(getEffect(stats.skillLevels[this.id], stats))
					.append("\u8840").toString());
		} else if (this.effectType == 2) {
			buffer.append((new StringBuffer()).append("\u6280\u80fd\u6548\u679c:\u4e34\u65f6\u52a0").append(getEffect(stats.skillLevels[this.id], stats))
					.append("\u9632\u3002\u6301\u7eed").append(this.duration).append("\u56de\u5408").toString());
		} else if (this.effectType == 3) {
			buffer.append((new StringBuffer()).append("\u6280\u80fd\u6548\u679c:\u4e34\u65f6\u52a0").append(getEffect(stats.skillLevels[this.id], stats))
					.append("\u653b\u3002\u6301\u7eed").append(this.duration).append("\u56de\u5408").toString());
		} else {
			buffer.append((new StringBuffer()).append("\u6280\u80fd\u4f24\u5bb3:").append(getEffect(stats.skillLevels[this.id], stats)).append(",")
					.toString());
		}
		return buffer.toString();
	}

	/**
	 * Below level 9 each listed id follows its own linear formula; at 9 and above it returns a
	 * flat value. For id 0, level 3 gives 3*10+40 = 70 and level 9 gives 300. Ids without a case
	 * return 0.
	 */
	public final int getCost(int level) {
		switch (this.id) {
		case 0:
			if (level < 9) {
				return level * 10 + 40;
			}
			return 300;
		case 1:
			if (level < 9) {
				return level * 10 + 35;
			}
			return 150;
		case 2:
			if (level < 9) {
				return level * 5 + 25;
			}
			return 150;
		case 3:
			if (level < 9) {
				return level * 10 + 25;
			}
			return 180;
		case 4:
			if (level < 9) {
				return level * 11 + 33;
			}
			return 180;
		case 5:
			if (level < 9) {
				return level * 15 + 45;
			}
			return 200;
		case 11:
			if (level < 9) {
				return level * 10 + 25;
			}
			return 180;
		case 12:
			if (level < 9) {
				return level * 11 + 33;
			}
			return 180;
		}
		return 0;
	}

	/**
	 * Returns 1 when scope is 2, or when scope is 1 and the level is at least 9; otherwise 0.
	 * getRange applies the same test, so the two must change together.
	 */
	public final int getTargetScope(int level) {
		if (this.scope == 2) {
			return 1;
		}
		if (this.scope == 1 && level >= 9) {
			return 1;
		}
		return 0;
	}

	public final String getRange(int level) {
		if (this.scope == 2) {
			return "\u5168\u4f53";
		}
		if (this.scope == 1 && level >= 9) {
			return "\u5168\u4f53";
		}
		return "\u5355\u4f53";
	}

	public static int getUpgradeCost(int level) {
		return level + 1;
	}

	/**
	 * Returns 2 when the level is already 9 or more, 0 after a successful raise, and 1 when points is
	 * below the next price. The price is the current level plus one and is taken from stat (0, 4).
	 * For example, at level 3 with points = 5 the price is 4: the pool drops by 4, the level becomes 4
	 * and the method returns 0.
	 */
	public final int upgrade(int points, PlayerStats stats) {
		if (stats.skillLevels[this.id] >= 9) {
			return 2;
		}
		if (stats.skillLevels[this.id] < 9 && points >= 1 + stats.skillLevels[this.id]) {
			stats.setStat(0, 4, stats.getStat(0, 4) - (stats.skillLevels[this.id] + 1));
			stats.skillLevels[this.id]++;
			return 0;
		}
		return 1;
	}

	/**
	 * Ids 0 and 2 are flat per-level values. Ids 3, 4, 5, 11 and 12 multiply the level by a stat
	 * mix, then shift right by 3 (divide by 8) below level 9 and by 2 (divide by 4) from 9, which
	 * doubles the rate at the cap. For id 3 at level 4 with talent 10 and outer power 20: 4*(10+60) =
	 * 280, and 280 >> 3 = 35. Id 1 is unshifted at every level.
	 */
	public final int getEffect(int level, PlayerStats stats) {
		switch (this.id) {
		case 0:
			if (level < 9) {
				return level * 10 + 10;
			}
			return 100;
		case 1:
			if (level < 9) {
				return level * (stats.getTalentTotal() + stats.getSpiritTotal());
			}
			return level * (stats.getTalentTotal() + stats.getSpiritTotal());
		case 2:
			if (level < 9) {
				return level * 10 + 40;
			}
			return 200;
		case 3:
			if (level < 9) {
				return level * (stats.getTalentTotal() + stats.getOuterPowerTotal() * 3) >> 3;
			}
			return level * (stats.getTalentTotal() + stats.getOuterPowerTotal() * 3) >> 2;
		case 4:
			if (level < 9) {
				return level * (stats.getTalentTotal() + stats.getAgilityTotal()) >> 3;
			}
			return level * (stats.getTalentTotal() + stats.getAgilityTotal()) >> 2;
		case 5:
			if (level < 9) {
				return level * (stats.getTalentTotal() + stats.getAgilityTotal() * 2) >> 3;
			}
			return level * (stats.getTalentTotal() + stats.getAgilityTotal() * 2) >> 2;
		case 11:
			if (level < 9) {
				return level * (stats.getTalentTotal() + stats.getOuterPowerTotal() * 3) >> 3;
			}
			return level * (stats.getTalentTotal() + stats.getOuterPowerTotal() * 3) >> 2;
		case 12:
			if (level < 9) {
				return level * (stats.getTalentTotal() + stats.getAgilityTotal()) >> 3;
			}
			return level * (stats.getTalentTotal() + stats.getAgilityTotal()) >> 2;
		}
		return 0;
	}

	/**
	 * Copies only id, price, useType and learnerId, sets count to amount and appends a × suffix and the
	 * amount to the name; every other field keeps its default.
	 */
	public final Limits copyWithCount(int amount) {
		Limits copy = new Limits();
		copy.id = this.id;
		copy.name = (new StringBuffer()).append(this.name).append("\u00d7").append(amount).toString();
		copy.price = this.price;
		copy.useType = this.useType;
		copy.count = amount;
		copy.learnerId = this.learnerId;
		return copy;
	}
}
