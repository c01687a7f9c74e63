package com;

import static com.GameHarness.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CoverScreen;
import unnamed.FightScene;
import unnamed.Fighter;
import unnamed.GameState;
import unnamed.MapScreen;
import unnamed.NpcSprite;
import unnamed.PlayerStats;
import unnamed.StoryScene;

/**
 * Battles as the player meets them: the story fight of script 1 on map 2, then random encounters
 * on the world map. FightScene is driven through its own menu with the device keys: FIRE on the
 * centre is attack, LEFT skill, DOWN medicine, UP defend and RIGHT escape.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	private static GameMainCanvas game;

	@Test
	public void a_storyFightAttackSkillMedicineAndWinWithRewards() throws Exception {
		newGame();
		game = start();
		long end = System.currentTimeMillis() + 60000;
		while (!(screen() instanceof FightScene) && System.currentTimeMillis() < end) {
			tap(FIRE); // the opening scene on map 9, then script 1 on map 2 starts the story fight
		}
		assertEquals(6, game.currentState);
		waitForMenu();
		Fighter[] heroes = fighters("players");
		Fighter[] enemies = fighters("enemies");
		// story1.txt: 山贼 level 1 (grade 0) and 山贼头目 level 2 (grade 1)
		assertEquals(2, enemies.length);
		int money = game.inventory.getMoney();
		int bag = bagCount(game.inventory);
		int[][] before = new int[heroes.length][];
		for (int i = 0; i < heroes.length; i++) {
			PlayerStats s = heroes[i].stats;
			before[i] = new int[] { s.getLevel(), s.getExp(), s.getExpToNext() };
		}

		// no escape from a story fight (不能逃跑): the message goes with FIRE and 墨离 still has his turn
		tap(RIGHT);
		tap(FIRE);
		assertEquals("\u4e0d\u80fd\u9003\u8dd1", ((String[]) field("messages"))[0]);
		tap(FIRE);
		waitForMenu();
		assertEquals(0, intField("activeIndex"));

		// 墨离 defends: LEFT back to the centre, UP, FIRE; his defence doubles for the round
		Fighter moli = heroes[0];
		int defence = moli.stats.getDefense();
		tap(LEFT);
		tap(UP);
		tap(FIRE);
		waitForMenu();
		assertEquals(1, intField("activeIndex"));
		assertEquals(2 * defence, moli.stats.getDefense());

		// 老墨子's skill: LEFT opens his list (highest id first); the second entry is 破阵剑 (id 11,
		// cost 10 x level 1 + 25), aimed at the first live enemy, 山贼
		Fighter lao = heroes[1];
		int mp = lao.stats.getMp();
		tap(LEFT);
		tap(FIRE);
		assertEquals(8, intField("state"));
		tap(DOWN);
		assertEquals(11, intField("selectedIndex"));
		tap(FIRE);
		assertEquals(2, intField("state"));
		int[] hit = act(FIRE);
		assertEquals(Math.max(0, 92 - hit[0]), enemies[0].stats.getHp());
		assertEquals(mp - 35, lao.stats.getMp());

		// after the enemies' turn, 墨离 gives 老墨子 清心散 (card 4: 30% of his inner strength, capped)
		waitForMenu();
		assertEquals(0, intField("activeIndex"));
		int cards = game.inventory.getCards()[4].count;
		mp = lao.stats.getMp();
		tap(DOWN);
		tap(FIRE);
		assertEquals(9, intField("state"));
		for (int i = 0; i < 4; i++) {
			if (game.inventory.getCards()[i].count > 0) {
				tap(DOWN);
			}
		}
		tap(FIRE);
		assertEquals(3, intField("state"));
		tap(DOWN); // from 墨离 to 老墨子
		tap(FIRE);
		waitForMenu();
		assertEquals(cards - 1, game.inventory.getCards()[4].count);
		assertEquals(Math.min(lao.stats.getMpMax(), mp + lao.stats.getMpMax() * 30 / 100), lao.stats.getMp());

		// 老墨子 attacks: FIRE on the centre, FIRE on the first live enemy
		assertEquals(1, intField("activeIndex"));
		Fighter target = enemies[enemies[0].stats.getHp() > 0 ? 0 : 1];
		int hp = target.stats.getHp();
		hit = act(FIRE, FIRE);
		assertTrue(hit[0] == 0 || hit[0] >= 1000); // a dodge, or his attack of 1000
		assertEquals(Math.max(0, hp - hit[0]), target.stats.getHp());

		// and the party attacks on until the enemies fall
		for (int i = 0; i < 8 && intField("state") != 6; i++) {
			waitForMenu();
			if (intField("state") == 1) {
				tap(FIRE);
				assertEquals(2, intField("state"));
				tap(FIRE);
			}
		}
		waitForMenu();
		assertEquals(6, intField("state"));
		for (Fighter enemy : enemies) {
			assertEquals(0, enemy.stats.getHp());
		}
		String[] messages = (String[]) field("messages");
		assertEquals("\u6218\u6597\u80dc\u5229", messages[0]); // 战斗胜利
		// gold from each enemy (grade 0: 5 x level 1 + 50, grade 1: 10 x level 2); experience 50 x 1
		// + 75 x 2, split between the two heroes (the enemies' levels are within 5 of theirs, so no 75% cut)
		assertEquals(money + 55 + 20, game.inventory.getMoney());
		for (int i = 0; i < heroes.length; i++) {
			PlayerStats s = heroes[i].stats;
			int exp = before[i][1] + 200 / heroes.length;
			if (exp >= before[i][2]) {
				assertEquals(before[i][0] + 1, s.getLevel());
				exp -= before[i][2];
			}
			assertEquals(exp, s.getExp());
		}
		assertEquals(bag - 1 + itemsNamed(messages), bagCount(game.inventory));

		for (int i = 0; i < messages.length; i++) {
			tap(FIRE);
		}
		waitForScreen(MapScreen.class, 20000);
		assertEquals(2, MapScreen.mapId);
	}

	@Test
	public void b_worldMapEncounterEscapeThenDefeatEndsTheGame() throws Exception {
		MapScreen map = waitForScreen(MapScreen.class, 20000);
		for (int i = 0; i < 120 && (map.currentScene != 0 || StoryScene.scriptIndex < 3); i++) {
			tap(FIRE); // script 2, where 孙梦 joins, plays after the story fight
		}
		// out of 西村 as a player leaves: down to the bottom wall, then right into its gate (res2.txt)
		NpcSprite leader = game.party.team[game.party.leaderIndex];
		hold(DOWN, 3000);
		for (int i = 0; i < 16 && MapScreen.mapId != 1; i++) {
			hold(RIGHT, 500);
		}

		// escape: RIGHT on the menu; a failed try (逃跑失败) passes the turn on, a good one leaves
		walkIntoEncounter();
		int money = game.inventory.getMoney();
		int exp = leader.stats.getExp();
		for (int i = 0; i < 40 && screen() instanceof FightScene; i++) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return !(screen() instanceof FightScene) || (Boolean) field("showingMessage") || intField("state") == 1;
				}
			}, 30000);
			if (screen() instanceof FightScene) {
				if ((Boolean) field("showingMessage")) {
					assertEquals("\u9003\u8dd1\u5931\u8d25", ((String[]) field("messages"))[0]);
					tap(FIRE);
				} else {
					tap(RIGHT);
					tap(FIRE);
				}
			}
		}
		waitForScreen(MapScreen.class, 20000);
		assertEquals(1, MapScreen.mapId);
		assertEquals(money, game.inventory.getMoney());
		assertEquals(exp, leader.stats.getExp());

		// defeat: the party worn down to 1 HP defends (UP) until it falls; off the story that is game over
		walkIntoEncounter();
		waitForMenu();
		Fighter[] heroes = fighters("players");
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].stats.setHp(1);
		}
		for (int i = 0; i < 20 && intField("state") != 6; i++) {
			waitForMenu();
			if (intField("state") == 1) {
				tap(UP);
				tap(FIRE);
			}
		}
		assertEquals("\u6218\u6597\u5931\u8d25", ((String[]) field("messages"))[0]); // 战斗失败
		tap(FIRE);
		waitForScreen(CoverScreen.class, 20000);
		assertEquals(7, game.currentState);
	}

	@Test
	public void c_scriptedFightEndsAsItsFlashCaseSays() throws Exception {
		// flash.txt: 山贼 (no skills: an empty list) with 1 HP and 山贼头目 with 100000; once the
		// 山贼 falls (flash case 2) the script ends the fight in victory (state 6)
		newGame();
		game = start();
		FightScene.setScriptFile("/fight/flash.txt");
		game.changeState(6);
		waitForScreen(FightScene.class, 20000);
		waitForMenu();
		Fighter[] enemies = fighters("enemies");
		for (int i = 0; i < 8 && enemies[0].stats.getHp() > 0; i++) {
			waitForMenu();
			if (intField("state") == 1) {
				tap(FIRE);
				tap(FIRE);
			}
		}
		waitForMenu();
		assertEquals(6, intField("state"));
		assertTrue(enemies[1].stats.getHp() > 0);
		String[] messages = (String[]) field("messages");
		assertEquals("\u6218\u6597\u80dc\u5229", messages[0]);
		for (int i = 0; i < messages.length; i++) {
			tap(FIRE);
		}
		waitForScreen(MapScreen.class, 20000);
	}

	/** A quick press, as a player taps: one frame down, one up (the scenes act on the press and draw in between). */
	private static void tap(int key) throws InterruptedException {
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(GameMainCanvas.frameInterval);
		display.keyReleased(key);
		Thread.sleep(GameMainCanvas.frameInterval);
	}

	/** Walks up and down the world map until its encounter table starts a battle. */
	private static void walkIntoEncounter() throws Exception {
		waitForScreen(MapScreen.class, 20000);
		assertEquals(1, MapScreen.mapId);
		for (int i = 0; i < 40 && !(screen() instanceof FightScene); i++) {
			hold(i % 2 == 0 ? DOWN : UP, 600);
		}
		waitForScreen(FightScene.class, 20000);
		assertEquals(6, game.currentState);
	}

	/** Presses the keys of one command and returns the numbers that the battle shows for it. */
	private static int[] act(int... keys) throws Exception {
		for (int i = 0; i < keys.length - 1; i++) {
			tap(keys[i]);
		}
		int lastKey = keys[keys.length - 1];
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(lastKey); // watched from the press on: the numbers show for a few frames only
		final int[][][] shown = new int[1][][];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				shown[0] = (int[][]) field("damageNumbers");
				return shown[0] != null;
			}
		}, 20000);
		int[] first = shown[0][0].clone();
		display.keyReleased(lastKey);
		waitForMenu();
		return first;
	}

	/** Waits until the battle asks for a hero's command (state 1) or shows its result (6). */
	private static void waitForMenu() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int s = intField("state");
				return !(Boolean) field("showingMessage") && (s == 1 || s == 6);
			}
		}, 30000);
		Thread.sleep(3 * GameMainCanvas.frameInterval); // one paint, which picks the list entry
	}

	/** Counted items in the bag (medicine, skill books, mission goods, materials); no equipment drops below level 7. */
	private static int bagCount(GameState bag) {
		int n = 0;
		for (int type = 0; type <= 4; type++) {
			unnamed.Item[] items = type == 1 ? null : bag.getCountedItems(type);
			for (int i = 0; items != null && i < items.length; i++) {
				n += items[i].count;
			}
		}
		return n;
	}

	/** Sums the "X<n>" counts of the reward lines that name an item. */
	private static int itemsNamed(String[] messages) {
		int n = 0;
		for (int i = 0; i < messages.length; i++) {
			int x = messages[i].lastIndexOf('X');
			if (messages[i].startsWith("\u83b7\u5f97") && x > 0) {
				n += Integer.parseInt(messages[i].substring(x + 1).trim());
			}
		}
		return n;
	}

	private static Fighter[] fighters(String name) throws Exception {
		return (Fighter[]) field(name);
	}

	private static int intField(String name) throws Exception {
		return ((Integer) field(name)).intValue();
	}

	private static Object field(String name) throws Exception {
		Object scene = screen();
		java.lang.reflect.Field f = FightScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(scene);
	}
}
