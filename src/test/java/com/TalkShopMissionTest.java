package com;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogView;
import unnamed.Item;
import unnamed.MapScreen;
import unnamed.Mission;
import unnamed.NpcSprite;
import unnamed.PlayerStats;
import unnamed.StoryScene;

/**
 * Talking to NPCs, the missions of 西村 (map 2) and the shop of the 药店 (map 13), from a new game
 * whose opening is played with FIRE. The tests run in name order: the village first, then the shop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkShopMissionTest {
	private static GameMainCanvas game;

	@Test
	public void a_talkingToAnNpcShowsItsLinesAndCloses() throws Exception {
		toVillage();
		assertEquals(Arrays.asList("我每天都在村里巡逻。"), talk(npc(7), false));
		int x = hero().getX();
		GameHarness.hold(GameHarness.LEFT, 300);
		assertTrue("the map takes the keys again", hero().getX() < x);
	}

	@Test
	public void b_missionIsAcceptedListedAndFinishedByBringingWhatItAsks() throws Exception {
		toVillage();
		NpcSprite zhao = npc(5);
		List<String> lines = talk(zhao, false);
		assertEquals("答应/拒绝", lines.get(lines.size() - 1));
		assertEquals(1, game.missionManager.getMissionStatus(40));
		assertEquals(Arrays.asList("赵婶的请求"), sideMissionsInMenu());

		PlayerStats stats = hero().stats;
		int money = game.inventory.getMoney(), exp = stats.getExp(), medicine = count(0, 1);
		assertTrue(medicine >= 2);
		assertEquals(Arrays.asList("太好了！这点心意你收下吧。"), talk(zhao, false));
		assertEquals(3, game.missionManager.getMissionStatus(40));
		assertEquals(money + 300, game.inventory.getMoney());
		assertEquals(exp + 50, stats.getExp());
		assertEquals(medicine - 2, count(0, 1));
		// the reward's 灵芝 is what the main mission 寻找灵芝 asks: the map takes it and finishes the mission
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.missionManager.getMissionStatus(9) == 3;
			}
		}, 5000);
		assertEquals(0, count(3, 2));
		assertEquals(new ArrayList<String>(), sideMissionsInMenu());
	}

	@Test
	public void c_missionDeclinedThenFinishedByTalkingToItsEndNpc() throws Exception {
		toVillage();
		NpcSprite tang = npc(6), yang = npc(19);
		talk(tang, true);
		assertFalse("拒绝 takes no mission", game.missionManager.containsMission(41));
		talk(tang, false);
		assertEquals(1, game.missionManager.getMissionStatus(41));

		assertEquals(Arrays.asList("小唐让你来的？这封密函你拿去吧。"), talk(yang, false));
		assertEquals(2, game.missionManager.getMissionStatus(41));
		assertEquals("the end NPC hands over the letter", 1, count(3, 0));

		PlayerStats stats = hero().stats;
		int money = game.inventory.getMoney(), level = stats.getLevel(), exp = stats.getExp();
		assertEquals(Arrays.asList("就是这封！多谢你了。"), talk(tang, false));
		assertEquals(3, game.missionManager.getMissionStatus(41));
		assertEquals(money + 200, game.inventory.getMoney());
		assertTrue("80 exp", stats.getLevel() > level || stats.getExp() == exp + 80);
		assertEquals(0, count(3, 0));
	}

	@Test
	public void d_shopSellsForItsPriceAndRefusesTooLittleMoney() throws Exception {
		toVillage();
		enter(13);
		talk(npc(1), false);
		Object menu = GameHarness.field(map(), "menuScreen");
		assertEquals("the medicine list", 11, GameHarness.field(menu, "screenState"));

		GameHarness.tap(GameHarness.DOWN);
		Item item = selected(menu);
		assertEquals("金创药", item.name);
		int money = game.inventory.getMoney(), have = count(0, item.id);
		GameHarness.tap(GameHarness.FIRE);
		GameHarness.tap(GameHarness.RIGHT);
		GameHarness.tap(GameHarness.SOFT_LEFT);
		assertEquals(money - item.price, game.inventory.getMoney());
		assertEquals(have + 1, count(0, item.id));

		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.DOWN);
		item = selected(menu);
		money = game.inventory.getMoney();
		have = count(0, item.id);
		GameHarness.tap(GameHarness.FIRE);
		for (int i = 0; i <= money / item.price; i++) {
			GameHarness.tap(GameHarness.RIGHT);
		}
		GameHarness.tap(GameHarness.SOFT_LEFT);
		assertEquals("余额不足!", ((String[]) GameHarness.field(menu, "popupLines"))[0]);
		assertEquals(money, game.inventory.getMoney());
		assertEquals(have, count(0, item.id));
		GameHarness.tap(GameHarness.FIRE);
		GameHarness.tap(GameHarness.SOFT_RIGHT);
		assertEquals("back on the map", 0, map().currentScene);
	}

	@Test
	public void e_eachShopNpcOpensItsOwnShopOrNothingWhenDeclined() throws Exception {
		toVillage();
		// {map, menu state for the first option, for the second (-1: none, the map stays)}
		int[][] shops = { { 12, 9, -1 }, { 14, 10, -1 }, { 30, 12, 13 } };
		for (int[] shop : shops) {
			enter(shop[0]);
			for (int option = 2; option >= 1; option--) {
				talk(map().sprites[0], option == 2);
				Object menu = GameHarness.field(map(), "menuScreen");
				assertEquals("map " + shop[0] + " option " + option, shop[option], menu == null ? -1 : GameHarness.field(menu, "screenState"));
				if (menu != null) {
					GameHarness.tap(GameHarness.SOFT_RIGHT);
					assertTrue(onMap());
				}
			}
		}
	}

	/**
	 * The walk from 西村 to the shops is long (gates and the world map's fights): the hero enters
	 * the map as its gate from 大梁城 places him (MapScreen.switchChange).
	 */
	private static void enter(final int mapId) throws Exception {
		MapScreen.mapId = mapId;
		hero().setPosition(110, 212);
		MapScreen.cameraX = MapScreen.cameraY = 0;
		game.changeState(4);
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return onMap() && MapScreen.mapId == mapId && map().sprites != null;
			}
		}, 20000);
	}

	/** A new game, its opening played with FIRE (once per JVM): the hero stands in 西村. */
	private static void toVillage() throws Exception {
		if (game == null) {
			game = GameHarness.start();
			GameHarness.newGame();
			long end = System.currentTimeMillis() + 120000;
			while (!(StoryScene.scriptIndex == 3 && onMap()) && System.currentTimeMillis() < end) {
				GameHarness.tap(GameHarness.FIRE);
			}
		}
		assertTrue(onMap());
	}

	/** A quick key press: down for one frame, then one frame up. */

	private static boolean onMap() {
		return GameHarness.screen() instanceof MapScreen && map().currentScene == 0;
	}

	private static MapScreen map() {
		return (MapScreen) GameHarness.screen();
	}

	private static NpcSprite hero() {
		return game.party.team[game.party.leaderIndex];
	}

	private static NpcSprite npc(int id) {
		for (NpcSprite s : map().sprites) {
			if (s.id == id) {
				return s;
			}
		}
		throw new AssertionError("no NPC " + id + " on map " + MapScreen.mapId);
	}

	private static int count(int type, int id) {
		return game.inventory.findItem(type, id).count;
	}

	private static Item selected(Object menu) throws Exception {
		Object list = GameHarness.field(menu, "listMenu");
		int i = (Integer) list.getClass().getMethod("getSelectedIndex").invoke(list);
		return ((Item[]) GameHarness.field(menu, "items"))[i];
	}

	/** Walks (arrow keys) until the hero stands at the NPC, which then waits to talk. */
	private static void walkTo(NpcSprite npc) throws Exception {
		for (int i = 0; i < 40 && npc.getPlayState() != 2; i++) {
			int dx = npc.getX() - hero().getX(), dy = npc.getY() - hero().getY();
			if (Math.abs(dx) > 6) {
				GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, Math.min(Math.abs(dx), 80) * 13);
			} else {
				GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, Math.max(Math.min(Math.abs(dy), 80), 4) * 13);
			}
		}
		assertEquals("next to " + npc.name, 2, npc.getPlayState());
	}

	/**
	 * Talks to the NPC: FIRE, then FIRE through the rows, taking the second option of a choice
	 * when asked. Returns the lines the map showed, and checks that the dialogue closed.
	 */
	private static List<String> talk(NpcSprite npc, boolean secondOption) throws Exception {
		walkTo(npc);
		List<String> shown = new ArrayList<String>();
		GameHarness.tap(GameHarness.FIRE);
		for (int i = 0; i < 20; i++) {
			DialogView dialog = (DialogView) GameHarness.field(map(), "dialog");
			String[] row = dialog == null || dialog.runner == null ? null : dialog.runner.current();
			if (row == null) {
				break;
			}
			assertTrue((Boolean) GameHarness.field(map(), "showDialog"));
			if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(row[2])) {
				shown.add(row[2]);
				if (secondOption && "2".equals(row[0])) {
					GameHarness.tap(GameHarness.DOWN);
				}
			}
			GameHarness.tap(GameHarness.FIRE);
		}
		assertNull("the dialogue closed", GameHarness.field(map(), "dialog"));
		assertFalse(shown.isEmpty());
		return shown;
	}

	/** The side missions the menu (菜单 -> 任务 -> right) lists; back on the map after. */
	private static List<String> sideMissionsInMenu() throws Exception {
		GameHarness.tap(GameHarness.SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap(GameHarness.FIRE);
		GameHarness.tap(GameHarness.RIGHT);
		Object menu = GameHarness.field(map(), "menuScreen");
		assertEquals(5, GameHarness.field(menu, "screenState"));
		List<String> names = new ArrayList<String>();
		Mission[] list = (Mission[]) GameHarness.field(menu, "questList");
		for (int i = 0; list != null && i < list.length; i++) {
			names.add(list[i].name);
		}
		GameHarness.tap(GameHarness.SOFT_RIGHT);
		GameHarness.tap(GameHarness.SOFT_RIGHT);
		assertTrue(onMap());
		return names;
	}

}
