/*
 * Holds the stats of an equipment item and derives stronger copies of it. In upgrade, the kind
 * argument picks the name prefix, the color and the effectType with its secondary stat bonuses,
 * while the item's own kind field picks which base stats boost raises by the tier percentage.
 * describe then renders the result as comma-separated text.
 */
package unnamed;

public final class Equipment extends Item {

	public int kind;

	public int attack;
	
	public int defense;

	public int vitality;

	public int innerPower;

	public int bone;
	
	public int spirit;
	
	public int outerPower;

	public int talent;

	public int agility;
	
	public int forgeLevel;
	
	public int tier;
	
	public int baseValue;
	
	public byte effectType;
	
	public byte hitEffect, lifeStealEffect, reflectEffect, stunEffect, manaRegenEffect;

	public int color = 0xFFFFFF;

	public int weight;
		
	private static final int[] COLORS = new int[] {
	0xFFFFFF, 0x00FF00,	0x3366FF, 0xFF00FF, 0xFF6600, 0xFF0000, 0x008000 };

	public static final String[][] titles = {
	{ "浩劫之", "精准之" }, { "迅影之", "渴望之" }, { "暴怒之", "预言之" }, { "元神之", "蔷薇之" },
			{ "幽冥之", "恐惧之" }, { "悲剧之" } };

	private static final String[][] statLabels = {
			{ "锻造等级", "攻击力加", "防御力加", "内力值加", "生命值加" },
			{ "根骨加", "灵力加", "外功加", "资质加", "敏捷加" },
			{ "附加命中效果", "附加吸血效果", "附加伤害反弹效果", "附加眩晕效果", "附加回蓝效果" } };

	public Equipment() {
		type = 1;
	}

	// Raises a value by the given percentage plus one
	private static int boost(int value, int percent) {
		if (percent > 0) {
			// Integer division drops the fraction before the extra one is added: boost(50, 10) is
			// 50 + 5 + 1 = 56 and boost(5, 10) is 5 + 0 + 1 = 6, while a tier of 0 or less leaves
			// the value unchanged.
			return value + (value * percent / 100 + 1);
		} else {
			return value;
		}
	}
	
	public final Equipment upgrade(int level,int kind,int value,int tier){
		Equipment e = new Equipment();
		e.id = this.id;
		e.forgeLevel = level;
		e.requiredLevel = this.requiredLevel;
		// A kind above 6 takes the last color; otherwise the forge level indexes COLORS, so the
		// level must stay within 0 to 6.
		e.color = COLORS[kind > 6 ? COLORS.length - 1 : level];
		e.baseValue = value;
		// Kind 0 keeps the name. Kinds 1 to 6 prefix titles[kind-1][0] and append "+value", and
		// kinds above 6 prefix titles[kind-7][1] with no value; for kind 3 and value 4, the name
		// gets the third row's first title and ends in "+4".
		e.name = kind == 0 ? this.name : kind > 6 ? new StringBuffer().append(
				titles[kind - 7][1]).append(this.name).toString()
				: new StringBuffer().append(titles[kind - 1][0]).append(
						this.name).append("+").append(value).toString();
		e.weight = weight;
		e.tier=tier;
		e.description = this.description;
		e.price = this.price;
		e.kind = this.kind;
		// effectType is kind minus one, so kind 0 gives -1, which matches no case here or in
		// describe. Cases 6 to 10 repeat the stat pairs of cases 0 to 4 and also set one effect
		// value, and case 5 lowers all five secondary stats by value.
		e.effectType = (byte)(kind-1);
		switch(e.effectType){
			case 0:
				// Shifting left by one doubles the value, so a value of 7 adds 14 to each stat of
				// the pair.
				e.outerPower = value << 1;
				e.agility = value << 1;
				break;
			case 1:
				e.talent = value << 1;
				e.agility = value << 1;
				break;
			case 2:
				e.bone = value << 1;
				e.outerPower = value << 1;
				break;
			case 3:
				e.bone = value << 1;
				e.spirit = value << 1;
				break;
			case 4:
				e.spirit = value << 1;
				e.agility = value << 1;
				break;
			case 5:
				e.spirit = -value;
				e.bone = -value;
				e.outerPower = -value;
				e.talent = -value;
				e.agility = -value;
				break;
			case 6:
				e.outerPower = value << 1;
				e.agility = value << 1;
				e.hitEffect =10;
				break;
			case 7:
				e.talent = value << 1;
				e.agility = value << 1;
				e.lifeStealEffect =10;
				break;
			case 8:
				e.bone = value << 1;
				e.outerPower = value << 1;
				e.reflectEffect =10;
				break;
			case 9:
				e.bone = value << 1;
				e.spirit = value << 1;
				e.stunEffect =6;
				break;
			case 10:
				e.spirit = value << 1;
				e.agility = value << 1;
				e.manaRegenEffect =5;
				break;	
		}
		// The item's own kind, not the argument, selects which base stats are scaled; all other
		// base stats of the copy stay 0.
		switch (this.kind) {
			case 0:
				e.defense = boost(this.defense, tier);
				e.innerPower = boost(this.innerPower, tier);
				break;
			case 1:
				e.defense = boost(this.defense, tier);
				e.innerPower = boost(this.innerPower, tier);
				e.vitality = boost(this.vitality, tier);
				break;
			case 2:
				e.attack = boost(this.attack, tier);
				break;
			case 3:
				e.defense = boost(this.defense, tier);
				e.innerPower = boost(this.innerPower, tier);
				break;
			case 4:
				e.defense = boost(this.defense, tier);
				e.vitality = boost(this.vitality, tier);
				break;				
		}
		// describe appends e.description at its end, so that field must hold the source
		// description when describe is called; the result then replaces it.
		e.description = describe(e);
		return e;
	}
	
	public final static String describe(Equipment e) {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer().append(e.name).append(",").toString());
		if (e.forgeLevel > 0) {
			sb.append(new StringBuffer().append(statLabels[0][0]).append(
					e.forgeLevel).append(",").toString());
		}
		switch (e.kind) {
			case 0:
				sb.append(new StringBuffer().append(statLabels[0][2]).append(
						e.defense).append(",").toString());
				sb.append(new StringBuffer().append(statLabels[0][3]).append(
						e.innerPower).toString());
				break;
			case 1:
				sb.append(new StringBuffer().append(statLabels[0][2]).append(
						e.defense).append(",").toString());
				sb.append(new StringBuffer().append(statLabels[0][3]).append(
						e.innerPower).append(",").toString());
				sb.append(new StringBuffer().append(statLabels[0][4]).append(
						e.vitality).toString());
				break;
			case 2:
				sb.append(new StringBuffer().append(statLabels[0][1]).append(
						e.attack).toString());
				break;
			case 3:
				sb.append(new StringBuffer().append(statLabels[0][2]).append(
						e.defense).append(",").toString());
				sb.append(new StringBuffer().append(statLabels[0][3]).append(
						e.innerPower).toString());
				break;
			case 4:
				sb.append(new StringBuffer().append(statLabels[0][2]).append(
						e.defense).append(",").toString());
				sb.append(new StringBuffer().append(statLabels[0][4]).append(
						e.vitality).toString());
				break;
		}
		switch (e.effectType){
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// Only positive secondary stats are listed, so zeros and negative values are left
				// out.
				sb.append(e.bone > 0 ? (new StringBuffer().append(",").append(statLabels[1][0]).append(e.bone).toString()) : "");
	            sb.append(e.spirit > 0 ? (new StringBuffer().append(",").append(statLabels[1][1]).append(e.spirit).toString()) : "");
	            sb.append(e.outerPower > 0 ? (new StringBuffer().append(",").append(statLabels[1][2]).append(e.outerPower).toString()) : "");
	            sb.append(e.talent > 0 ? (new StringBuffer().append(",").append(statLabels[1][3]).append(e.talent).toString()) : "");
	            sb.append(e.agility > 0 ? (new StringBuffer().append(",").append(statLabels[1][4]).append(e.agility).toString()) : "");
	            break;
	        case 5:
	            sb.append(",所有属性有所减少！");
		}
		
		// statLabels[2] is indexed by effectType minus 6, so effect types 6 to 10 map to its five
		// labels.
		if(e.effectType>5){			
			sb.append(new StringBuffer().append(",").append(statLabels[2][e.effectType-6]).toString());
		}
		
		sb.append(new StringBuffer().append(",").append(e.description).toString());
		return sb.toString();
	}
}
