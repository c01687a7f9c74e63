/*
 * An Item of category 4 that adds a colour (0xff00ff unless changed) and a power to a material kind;
 * copyWithCount returns a counted copy whose name gets a × and the amount appended.
 */
package unnamed;

public final class BonusItem extends Item
{
	public int kind;
	public int color;
	public int power;

	public BonusItem() {
		this.type = 4;
		this.color = 0xff00ff;
	}

	public final BonusItem copyWithCount(int amount) {
		BonusItem copy = new BonusItem();
		copy.id = this.id;
		copy.name = (new StringBuffer()).append(this.name).append("×").append(amount).toString();
		copy.kind = this.kind;
		copy.count = amount;
		copy.price = this.price;
		copy.color = this.color;
		copy.power = this.power;
		copy.description = this.description;
		copy.useType = this.useType;
		return copy;
	}
}
