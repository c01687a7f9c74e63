package com;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;

import unnamed.*;

/**
 * The system menu (菜单) as the map's left soft key opens it after the opening story, and the
 * smith's and the shop's MenuScreen as their NPCs open it. Keys go in as the player presses them.
 */
public class MenuTest {
	static final int DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;
	static GameMainCanvas game;

	@BeforeClass
	public static void playOpening() throws Exception {
		game = GameHarness.start();
		GameHarness.newGame();
		long end = System.currentTimeMillis() + 80000;
		while (!freePlay() && System.currentTimeMillis() < end) {
			GameHarness.tap(FIRE);
		}
		assertTrue("the opening story hands the map back", freePlay());
	}

	/** The map has control and no story scene is due on it any more. */
	private static boolean freePlay() throws Exception {
		if (!(GameHarness.screen() instanceof MapScreen) || map().currentScene != 0 || StoryScene.scriptIndex == 0) {
			return false;
		}
		Thread.sleep(300);
		return GameHarness.screen() instanceof MapScreen && map().currentScene == 0;
	}

	/** Each test starts on the map with the menu closed. */
	@Before
	public void backToTheMap() throws Exception {
		close();
	}

	@Test
	public void statusPointsForTheChosenMember() throws Exception {
		PlayerStats stats = member(101);
		stats.setStat(0, 3, 8);
		int vitality = stats.getStat(1, 0);
		open(0);
		// 孙梦 joined in 老墨子's place: the list holds the hero and her
		assertArrayEquals(new int[] { 100, -1, 101 }, (int[]) GameHarness.field(menu(), "partyIds"));
		GameHarness.tap(DOWN); // the second entry of the party is the member at partyIds[2]
		GameHarness.tap(FIRE);
		assertSame(stats, GameHarness.field(menu(), "playerStats"));
		for (int i = 0; i < 3; i++) {
			GameHarness.tap(RIGHT);
		}
		GameHarness.tap(LEFT);
		GameHarness.tap(FIRE); // two points committed
		assertEquals(6, stats.getStat(0, 3));
		assertEquals(vitality + 2, stats.getStat(1, 0));
		for (int i = 0; i <= 6; i++) {
			GameHarness.tap(RIGHT); // one press more than the points left
		}
		GameHarness.tap(FIRE);
		assertEquals(0, stats.getStat(0, 3));
		assertEquals(vitality + 8, stats.getStat(1, 0));
		GameHarness.tap(LEFT); // after the commit the spent points are kept
		GameHarness.tap(OK);
		assertEquals(vitality + 8, stats.getStat(1, 0));
		close();
	}

	@Test
	public void learnAndUpgradeASkill() throws Exception {
		GameState bag = game.inventory;
		PlayerStats hero = member(100);
		bag.addToSlot(bag.findItem(2, 3), 2, 0, 0, 0); // 止戈剑, the hero's book
		bag.addToSlot(bag.findItem(2, 0), 1, 0, 0, 0); // 回春术, 102's book
		assertEquals(0, hero.skillLevels[3]);
		open(2);
		GameHarness.tap(FIRE);
		GameHarness.tap(RIGHT); // bag tab 1: skill books
		select(bag.findItem(2, 3).name);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE); // 学习技能
		assertEquals(1, hero.skillLevels[3]);
		assertEquals(1, bag.findItem(2, 3).count);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE);
		assertPopup("不能重复学习!");
		GameHarness.tap(FIRE);
		select(bag.findItem(2, 0).name);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE);
		assertPopup("不能学习该技能!");
		assertEquals(0, hero.skillLevels[0]);
		close();

		hero.setStat(0, 4, 3);
		open(3);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE); // the skill's page
		GameHarness.tap(FIRE); // upgrade: level 1 -> 2 costs 2
		assertEquals(2, hero.skillLevels[3]);
		assertEquals(1, hero.getStat(0, 4));
		GameHarness.tap(FIRE);
		GameHarness.tap(OK); // 2 -> 3 costs 3
		assertPopup("技能点不够!");
		assertEquals(2, hero.skillLevels[3]);
		close();

		int[] learnt = hero.skillLevels.clone();
		java.util.Arrays.fill(hero.skillLevels, 1); // all 13 skills, more than the list's 6 rows
		open(3);
		GameHarness.tap(FIRE);
		for (int i = 0; i < 7; i++) {
			GameHarness.tap(DOWN);
		}
		ListPanel list = (ListPanel) GameHarness.field(menu(), "listMenu");
		assertEquals(7, list.getSelectedIndex());
		assertEquals(2, list.getScrollOffset());
		Image shot = Image.createImage(240, 320);
		list.paint(shot.getGraphics());
		int rowY = (Integer) GameHarness.field(list, "contentY") + 5 * (16 + 12); // the last shown row
		assertEquals("the red highlight frames the chosen skill's row", 0xff0000, rgb(shot, 220, rowY));
		close();
		System.arraycopy(learnt, 0, hero.skillLevels, 0, learnt.length);
	}

	@Test
	public void equipAndUnequip() throws Exception {
		GameState bag = game.inventory;
		PlayerStats hero = member(100);
		bag.addToSlot(bag.findItem(1, 13), 0, 0, 0, 0); // 铜盔 needs level 7
		assertEquals(-1, hero.equipIds[0]);
		int defense = hero.getDefense(), heads = bag.getGoodsByCategory(0).length;
		open(1);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE); // slot 0, head: the bag's head pieces
		select(bag.findItem(1, 13).name);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE); // 装备
		assertPopup("等级不够!");
		assertEquals(-1, hero.equipIds[0]);
		GameHarness.tap(FIRE);
		select(bag.findItem(1, 12).name); // 皮帽
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE);
		assertEquals(100, hero.equipIds[0]);
		assertTrue(hero.getDefense() > defense);
		assertEquals(heads - 1, bag.getGoodsByCategory(0).length);
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE); // 卸载
		assertEquals(-1, hero.equipIds[0]);
		assertEquals(defense, hero.getDefense());
		assertEquals(heads, bag.getGoodsByCategory(0).length);
		close();
	}

	@Test
	public void bagUseSellDiscard() throws Exception {
		GameState bag = game.inventory;
		PlayerStats hero = member(100);
		Item medicine = bag.findItem(0, 1); // 金创药, 30% of the life, price 50
		bag.addToSlot(medicine, 5, 0, 0, 0);
		hero.adjustHp(-hero.getHpMax() / 2);
		int hp = hero.getHp(), count = medicine.count, money = bag.getMoney();
		open(2);
		GameHarness.tap(FIRE);
		select(medicine.name);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE); // 使用药品
		assertEquals(hp + hero.getHpMax() * 30 / 100, hero.getHp());
		assertEquals(count - 1, medicine.count);
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE); // 淘汰卖出 two, at a tenth of the price
		GameHarness.tap(RIGHT);
		GameHarness.tap(RIGHT);
		GameHarness.tap(OK);
		assertEquals(count - 3, medicine.count);
		select(medicine.name + "×" + (count - 3)); // the list shows what is left
		assertEquals(money + 2 * (medicine.price / 10), bag.getMoney());
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE); // 丢弃 one
		GameHarness.tap(RIGHT);
		GameHarness.tap(OK);
		assertEquals(count - 4, medicine.count);
		assertEquals(money + 2 * (medicine.price / 10), bag.getMoney());
		close();
	}

	@Test
	public void shopRefusesAFullBagAndTooLittleMoney() throws Exception {
		GameState bag = game.inventory;
		travelToNpc(1); // the medicine shop
		talk(0);
		assertEquals(11, GameHarness.field(menu(), "screenState"));
		Item herb = bag.findItem(0, 0); // 止血草
		bag.addToSlot(herb, 98 - herb.count, 0, 0, 0);
		int money = bag.getMoney();
		select(herb.name);
		GameHarness.tap(FIRE);
		GameHarness.tap(RIGHT);
		GameHarness.tap(RIGHT);
		GameHarness.tap(OK); // 98 + 2 is more than a stack holds
		assertPopup("背包已满!");
		assertEquals(98, herb.count);
		assertEquals(money, bag.getMoney());
		GameHarness.tap(FIRE);
		bag.setMoney(herb.price - 1);
		GameHarness.tap(FIRE);
		GameHarness.tap(RIGHT);
		GameHarness.tap(OK);
		assertPopup("余额不足!");
		assertEquals(98, herb.count);
		assertEquals(herb.price - 1, bag.getMoney());
		bag.setMoney(money);
		close();
	}

	@Test
	public void forgeAndSynthesise() throws Exception {
		ListPanel bare = new ListPanel(10, 10, 220, 185, 0);
		bare.setScrollBar(null); // as a craft screen drops the list's bar; this list has none yet
		assertNull(GameHarness.field(bare, "scrollBar"));
		GameState bag = game.inventory;
		bag.addToSlot(bag.findItem(4, 3), 1, 0, 0, 0); // 劣质兽皮, kind 1
		bag.addToSlot(bag.findItem(4, 1), 1, 0, 0, 0); // 劣质宝石, kind 2
		int hides = bag.findItem(4, 3).count, gems = bag.findItem(4, 1).count;
		bag.addToSlot(bag.findItem(1, 1), 0, 1, 2, 0); // two equal 铜环 of effect 0, value 2
		bag.addToSlot(bag.findItem(1, 1), 0, 1, 2, 0);
		travelToNpc(2);
		talk(0); // 锻造
		assertEquals(12, GameHarness.field(menu(), "screenState"));
		GameHarness.tap(FIRE); // slot 0: equipment, the head pieces
		select(bag.findItem(1, 12).name);
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE); // slot 1: materials
		select(bag.findItem(4, 3).name);
		GameHarness.tap(FIRE);
		GameHarness.tap(OK); // forge with one material only
		assertPopup("不能锻造!");
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE);
		select(bag.findItem(4, 1).name);
		GameHarness.tap(FIRE);
		GameHarness.tap(OK);
		assertPopup("锻造成功!");
		assertEquals(hides - 1, bag.findItem(4, 3).count);
		assertEquals(gems - 1, bag.findItem(4, 1).count);
		Equipment forged = null;
		for (Equipment e : bag.getGoodsByCategory(0)) {
			if (e.id == 12 && e.forgeLevel == 1) {
				forged = e;
			}
		}
		assertNotNull("the forged 皮帽 is in the bag", forged);
		GameHarness.tap(FIRE);
		close();

		talk(1); // 合成
		assertEquals(13, GameHarness.field(menu(), "screenState"));
		int rings = bag.getGoodsByCategory(4).length;
		GameHarness.tap(FIRE);
		GameHarness.tap(LEFT); // from the materials to the last equipment tab: 佩饰
		select("铜环+2");
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE);
		GameHarness.tap(LEFT);
		select("铜环+2");
		GameHarness.tap(FIRE);
		GameHarness.tap(OK);
		assertPopup("合成成功!");
		Equipment[] pieces = bag.getGoodsByCategory(4);
		assertEquals(rings - 1, pieces.length);
		boolean merged = false;
		for (Equipment e : pieces) {
			merged |= e.id == 1 && e.effectType == 0 && e.baseValue == 3;
		}
		assertTrue("the merged 铜环 is in the bag", merged);
		GameHarness.tap(FIRE);
		close();
	}

	@Test
	public void missionListShowsAnAcceptedMission() throws Exception {
		open(4); // the main tab: the story's main mission
		Mission[] shown = (Mission[]) GameHarness.field(menu(), "questList");
		assertEquals(1, shown.length);
		assertEquals("寻找灵芝", shown[0].name);
		assertEquals(shown[0].description, GameHarness.field(menu(), "message"));
		GameHarness.tap(RIGHT);
		assertEquals("没有接任务", GameHarness.field(menu(), "message"));
		close();
		travel(2);
		NpcSprite npc = npcWith(40);
		talk(npc, 0); // 赵婶's request: 答应
		open(4);
		GameHarness.tap(RIGHT); // the side missions
		shown = (Mission[]) GameHarness.field(menu(), "questList");
		assertEquals(1, shown.length);
		assertEquals(40, shown[0].id);
		assertEquals(shown[0].description, GameHarness.field(menu(), "message"));
		close();
	}

	@Test
	public void helpOpensAndBackReturnsToTheMap() throws Exception {
		open(5);
		GameHarness.tap(FIRE);
		assertEquals(18, GameHarness.field(menu(), "screenState"));
		assertNotNull(GameHarness.field(menu(), "subScreen"));
		GameHarness.tap(RIGHT);
		GameHarness.tap(BACK);
		assertEquals(6, GameHarness.field(menu(), "screenState"));
		GameHarness.tap(BACK);
		assertEquals(0, GameHarness.field(menu(), "screenState"));
		GameHarness.tap(BACK);
		assertNull(menu());
		assertEquals(0, map().currentScene);
		assertEquals("菜单", game.softKeys.getLeftCommand().getLabel());
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static MapScreen map() {
		return (MapScreen) GameHarness.screen();
	}

	private static Object menu() throws Exception {
		return GameHarness.field(map(), "menuScreen");
	}

	private static PlayerStats member(int id) {
		for (NpcSprite s : game.party.team) {
			if (s.id == id) {
				return s.stats;
			}
		}
		return null;
	}

	/** Opens the menu on the given entry and, for the four member pages, takes the first member. */
	private static void open(int entry) throws Exception {
		GameHarness.tap(OK);
		assertNotNull("the map's 菜单 opens the menu", menu());
		for (int i = 0; i < entry; i++) {
			GameHarness.tap(DOWN);
		}
		GameHarness.tap(FIRE);
	}

	/** Closes any message and backs out to the map. */
	private static void close() throws Exception {
		for (int i = 0; i < 10 && menu() != null; i++) {
			GameHarness.tap((Byte) GameHarness.field(menu(), "popupType") == 1 ? FIRE : BACK);
		}
		assertNull(menu());
	}

	/** Moves the list cursor down to the entry of this name. */
	private static void select(String name) throws Exception {
		for (int i = 0; i < 30; i++) {
			Item[] items = (Item[]) GameHarness.field(menu(), "items");
			Object list = GameHarness.field(menu(), "listMenu");
			if (items != null && items[((ListPanel) list).getSelectedIndex()].name.contains(name)) {
				return;
			}
			GameHarness.tap(DOWN);
		}
		fail("no entry " + name);
	}

	private static int rgb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xffffff;
	}

	private static void assertPopup(String line) throws Exception {
		assertEquals(line, ((String[]) GameHarness.field(menu(), "popupLines"))[0]);
		assertTrue(((Byte) GameHarness.field(menu(), "popupType")) != 0);
	}

	/** Goes to a map as a gate does: map id, spawn and camera, then the map state. */
	private static void travel(int mapId) throws Exception {
		if (MapScreen.mapId == mapId) {
			return;
		}
		final MapScreen old = map();
		MapScreen.mapId = mapId;
		game.party.team[game.party.leaderIndex].setPosition(60, 60);
		MapScreen.cameraX = 0;
		MapScreen.cameraY = 0;
		game.changeState(4);
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return GameHarness.screen() != old && GameHarness.screen() instanceof MapScreen && freePlay();
			}
		}, 20000);
	}

	/** Goes to the town whose data has an NPC of this menu type, as the shipped maps place them. */
	private static void travelToNpc(int menuType) throws Exception {
		for (int id = 2; id <= 35; id++) {
			ResourceFile file = new ResourceFile("/res/data/res" + id + ".txt");
			for (int i = 0; i < file.getInt(id + "npccount"); i++) {
				if (Integer.parseInt(file.getStringArray(id + "npc" + i)[21]) == menuType) {
					travel(id);
					return;
				}
			}
		}
		fail("no NPC of menu type " + menuType);
	}

	private static NpcSprite npcWith(int missionId) {
		for (NpcSprite s : map().sprites) {
			if (s.missionId == missionId && s.id < 100) {
				return s;
			}
		}
		return null;
	}

	/** Talks to the town's NPC that has a menu. */
	private static void talk(int choice) throws Exception {
		for (NpcSprite s : map().sprites) {
			if (s.menuType != 0) {
				talk(s, choice);
				return;
			}
		}
	}

	/** Stands the hero on the NPC's feet, talks, and takes the given choice. */
	private static void talk(final NpcSprite npc, int choice) throws Exception {
		NpcSprite hero = game.party.team[game.party.leaderIndex];
		hero.setPosition(npc.getX(), npc.getY() + npc.getHeight() - hero.getHeight() + 3);
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return npc.getPlayState() == 2;
			}
		}, 5000);
		GameHarness.tap(FIRE);
		for (int i = 0; i < 20 && GameHarness.field(map(), "dialog") != null && !(Boolean) GameHarness.field(GameHarness.field(map(), "dialog"), "choice"); i++) {
			GameHarness.tap(FIRE);
		}
		for (int i = 0; i < choice; i++) {
			GameHarness.tap(DOWN);
		}
		for (int i = 0; i < 20 && (Boolean) GameHarness.field(map(), "showDialog"); i++) {
			GameHarness.tap(FIRE);
		}
	}
}
