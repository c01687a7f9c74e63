/*
 * An Item with kind 4 that adds a colour (0xff00ff unless changed) and an alpha to a level cap;
 * copyWithMultiplier returns a counted copy whose name gets a × and the amount appended.
 */
package unnamed;

public final class BonusItem extends Item
{
	public int maxLevel;
	public int color;
	public int alpha;

	public BonusItem() {
		this.kind = 4;
		this.color = 0xff00ff;
	}

	public final BonusItem copyWithMultiplier(int amount) {
		BonusItem copy = new BonusItem();
		copy.id = this.id;
		copy.name = (new StringBuffer()).append(this.name).append("×").append(amount).toString();
		copy.maxLevel = this.maxLevel;
		copy.count = amount;
		copy.price = this.price;
		copy.color = this.color;
		copy.alpha = this.alpha;
		copy.sortOrder = this.sortOrder;
		copy.quality = this.quality;
		return copy;
	}
}
