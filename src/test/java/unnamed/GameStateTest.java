package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The bag (GameState) on the shipped item files: adding, stacking, using, selling
 * (ItemCalculator.sellItem with calcPrice) and discarding (tryDiscard), and the equipment copies
 * that Equipment.upgrade makes from a piece's forging.
 */
public class GameStateTest {

	@Test
	public void shippedItemsAreAddedUsedSoldAndDiscardedWithCountsAndMoneyRight() {
		GameState bag = new GameState();
		assertEquals(10, bag.getCards().length);
		assertEquals(55, bag.getGoods().length);
		assertEquals(13, bag.getSkills().length);
		assertEquals("密函", bag.findItemName(3, 0));
		assertEquals("青铜碎片", bag.findItem(4, 0).name);

		Card salve = bag.findCard(1); // 金创药: 50 money, heals 30% of HP
		bag.addToSlot(salve, 3, 0, 0, 0);
		bag.addToSlot(salve, 2, 0, 0, 0);
		Item held = bag.findItemInCategory(0, 1);
		assertEquals(5, held.count);
		assertEquals("金创药×5", held.name);

		PlayerStats hero = new PlayerStats();
		PlayerStats.initPreset(100, hero);
		hero.setHp(100);
		hero.setStat(5, 1, 4); // a piece's agility, a skill bonus
		hero.setStat(3, 0, 20); // attack is 2 x attack + defense + base skill, as the preset's 59 is
		assertEquals(2 * 20 + 18 + 5, hero.getStat(3, 2));
		assertTrue(bag.applyEffect(hero, held, 0, 100));
		assertEquals(100 + hero.getHpMax() * 30 / 100, hero.getHp());
		assertEquals(4, bag.findCard(1).count);

		assertTrue(ItemCalculator.sellItem(held, 2, 0, bag)); // sells for a tenth of the price
		assertEquals(10, bag.getMoney());
		assertEquals(2, bag.findCard(1).count);

		assertTrue(bag.tryDiscard(held, 1, 0));
		assertEquals(1, bag.findCard(1).count);
		assertEquals(10, bag.getMoney());
	}

	@Test
	public void fullBagRefusedDiscardsAndUnsellableGoods() {
		GameState bag = new GameState();
		Card salve = bag.findCard(1);
		bag.addToSlot(salve, 98, 0, 0, 0);
		assertFalse(bag.wouldOverflow(salve, 1)); // a stack holds 99
		assertTrue(bag.wouldOverflow(salve, 2));
		Equipment sword = bag.getGoods()[33];
		for (int i = 0; i < 98; i++) {
			bag.addToSlot(sword, 0, 0, 0, 0);
		}
		assertFalse(bag.wouldOverflow(sword, 1)); // the bag holds 99 pieces
		bag.addToSlot(sword, 0, 0, 0, 0);
		assertTrue(bag.wouldOverflow(sword, 1));

		// mission goods (useType 10) and 无敌药 (useType 5) cannot be thrown away; 潜力重置丸 (4) can
		bag.addToSlot(bag.findMissionGoods(0), 1, 0, 0, 0);
		bag.addToSlot(bag.findCard(9), 1, 0, 0, 0);
		bag.addToSlot(bag.findCard(7), 1, 0, 0, 0);
		assertFalse(bag.tryDiscard(bag.findItemInCategory(3, 0), 1, 0));
		assertFalse(bag.tryDiscard(bag.findItemInCategory(0, 9), 1, 0));
		assertTrue(bag.tryDiscard(bag.findItemInCategory(0, 7), 1, 0));
		assertEquals(1, bag.findMissionGoods(0).count);
		assertEquals(1, bag.findCard(9).count);
		assertEquals(0, bag.findCard(7).count);

		// mission goods and skill books are not sold; a material priced 0 sells for 1
		bag.addToSlot(bag.findSkill(0), 1, 0, 0, 0);
		assertFalse(ItemCalculator.sellItem(bag.findItemInCategory(3, 0), 1, 0, bag));
		assertFalse(ItemCalculator.sellItem(bag.findItemInCategory(2, 0), 1, 0, bag));
		assertEquals(0, bag.getMoney());
		assertEquals(1, bag.findSkill(0).count);
		bag.addToSlot(bag.findComboGoods(0), 3, 0, 0, 0);
		assertTrue(ItemCalculator.sellItem(bag.findItemInCategory(4, 0), 3, 0, bag));
		assertEquals(3, bag.getMoney());
		assertEquals(0, bag.findComboGoods(0).count);
		assertEquals(50, ItemCalculator.calcPrice(50, false)); // the shop's price is the full one
	}

	@Test
	public void equipmentCopiesKeepTheirForgingAndFindEquipmentFindsThem() {
		GameState bag = new GameState();
		Equipment jade = bag.getGoods()[9]; // 龙纹佩, a kind 4 piece: defense 29, vitality 145, price 5000
		bag.addToSlot(jade, 5, 7, 10, 75); // forge level 5, variant 7, value 10, tier 75, as the mall's set
		bag.addToSlot(bag.getGoods()[5], 0, 0, 0, 0); // 钢护腕, unforged

		Equipment forged = bag.findEquipment(4, 9);
		assertEquals(5, forged.forgeLevel);
		assertEquals("精准之龙纹佩", forged.name);
		assertEquals(0x008000, forged.color);
		assertEquals(6, forged.effectType);
		assertEquals(20, forged.outerPower);
		assertEquals(20, forged.agility);
		assertEquals(10, forged.hitEffect);
		assertEquals(29 + 29 * 75 / 100 + 1, forged.defense);
		assertEquals(145 + 145 * 75 / 100 + 1, forged.vitality);
		assertEquals(0, jade.forgeLevel); // the table's piece stays as loaded
		assertEquals(29, jade.defense);
		assertEquals("钢护腕", bag.findEquipment(4, 5).name);
		assertNull(bag.findEquipment(0, 9));
		assertNull(bag.findEquipment(4, 10));

		Equipment[] pieces = bag.getGoodsByCategory(4);
		assertEquals(2, pieces.length);
		int sold = pieces[0].id == 9 ? 0 : 1;
		assertTrue(ItemCalculator.sellItem(pieces[sold], 1, sold, bag));
		assertEquals(500, bag.getMoney());
		assertNull(bag.findEquipment(4, 9));
		assertTrue(bag.tryDiscard(bag.getGoodsByCategory(4)[0], 1, 0));
		assertNull(bag.getGoodsByCategory(4));
		assertNull(bag.findEquipment(4, 5));
		assertFalse("no kind 4 piece left to take", bag.takeEquipment(4, 5, 0, 0, 0, 0));
	}

	@Test
	public void upgradeNamesByVariantAndBoostsTheStatsOfThePiecesOwnKind() {
		Equipment sword = new GameState().getGoods()[33]; // 木剑, a weapon: attack 10
		Equipment plain = sword.upgrade(0, 0, 0, 0);
		assertEquals("木剑", plain.name);
		assertEquals(10, plain.attack);
		assertEquals(-1, plain.effectType);
		assertEquals(0xFFFFFF, plain.color);

		Equipment forged = sword.upgrade(2, 3, 4, 10);
		assertEquals("暴怒之木剑+4", forged.name);
		assertEquals(2, forged.forgeLevel);
		assertEquals(0x3366FF, forged.color);
		assertEquals(10 + 1 + 1, forged.attack); // a tenth, rounded down, plus one
		assertEquals(0, forged.defense);
		assertEquals(8, forged.bone);
		assertEquals(8, forged.outerPower);
		assertEquals(0, forged.agility);

		Equipment cursed = sword.upgrade(1, 6, 3, 0); // 悲剧之 lowers all five attributes
		assertEquals("悲剧之木剑+3", cursed.name);
		assertEquals(-3, cursed.bone);
		assertEquals(-3, cursed.spirit);
		assertEquals(-3, cursed.outerPower);
		assertEquals(-3, cursed.talent);
		assertEquals(-3, cursed.agility);
		assertEquals(10, cursed.attack);
	}
}
