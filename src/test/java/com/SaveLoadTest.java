/*
 * Starts one game through GameHarness and checks the new game's party, and that a save and its
 * later load give back the same state, both by direct calls and through the map menu and the
 * cover's 继续. The two tests run in name order on the shared game, and the second starts from where
 * the first left the map. state() packs the leader, position, map, camera, member flags, main
 * mission, money and the bytes written by PlayerStats.writeTo and GameState.save into one string,
 * so a round trip is checked as two equal strings. playToFreePlay taps FIRE until the map takes
 * input.
 */
package com;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.*;

/** The party of a new game, and saving and loading it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static GameMainCanvas game;

	@BeforeClass
	public static void newGame() throws Exception {
		game = GameHarness.start();
		GameHarness.newGame();
	}

	/** The cover's initNpcs and new game's startGame build the party; joinFight(103) sends 103 to fight. */
	@Test
	public void a_newGamePartyAndItsOwnSaveAndLoad() throws Exception {
		ItemCalculator party = game.party;
		// Ids in slot order; the leader is the member at leaderIndex, which here is slot 1, not
		// slot 0.
		int[] ids = new int[party.team.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = party.team[i].id;
		}
		assertArrayEquals(new int[] { 102, 100, 101, 103 }, ids);
		// Only the fourth member, 103, has its flag set.
		assertArrayEquals(new int[] { 0, 0, 0, 1 }, party.memberFlags);
		assertEquals(100, party.team[party.leaderIndex].id);

		playToFreePlay();
		// Runs before saveGame, so the saved mission state includes this update.
		game.missionManager.updateMission(game.missionManager.findMission(9)); // still a main mission after
		assertTrue(game.saveGame(1));
		String saved = state();
		NpcSprite leader = party.team[party.leaderIndex];
		// Each change below touches something state() records, so the comparison after loadGame
		// fails if the load leaves any of them as they are.
		leader.setPosition(leader.getX() + 30, leader.getY() + 20);
		leader.stats.setStat(0, 3, 0);
		party.team[3].stats.setLevel(40);
		party.memberFlags[3] = 0;
		game.inventory.advanceRound(-100);
		game.inventory.removeFromSlot(game.inventory.findItem(0, 1), 1, 0);
		game.missionManager.findMission(9).status = 3;
		party.leaderIndex = 0;
		game.loadGame(1);
		assertEquals(saved, state());
	}

	/**
	 * The main mission finished (灵芝 brought), then 菜单 > 系统 > 存档 saves slot 1; 返回 goes to the
	 * cover, whose 继续 loads it.
	 */
	@Test
	public void b_saveFromTheMenuAndContinueFromTheCover() throws Exception {
		// Adding mission goods 2 to the bag lets mission 9 finish; the wait polls until its status
		// is 3.
		game.inventory.addToSlot(game.inventory.findMissionGoods(2), 1, 0, 0, 0);
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.missionManager.getMissionStatus(9) == 3;
			}
		}, 5000);
		GameHarness.hold(GameHarness.DOWN, 400);
		GameHarness.tap(GameHarness.SOFT_LEFT);
		// Five DOWNs from the first menu entry reach 系统.
		for (int i = 0; i < 5; i++) {
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap(GameHarness.FIRE); // 系统
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.FIRE); // 存档
		Object menu = GameHarness.field(GameHarness.screen(), "menuScreen");
		// Before the save, the first slot label reads 没有记录.
		assertEquals("没有记录", ((String[]) GameHarness.field(menu, "slotLabels"))[0]);
		GameHarness.tap(GameHarness.FIRE);
		// Captured right after the save and before any other change, so it is what the cover's 继续
		// must bring back.
		String saved = state();
		assertEquals("保存成功!", ((String[]) GameHarness.field(menu, "popupLines"))[0]);
		// After saving, the label shows the game's name for slot 0.
		assertEquals(game.saveSlotNames[0], ((String[]) GameHarness.field(menu, "slotLabels"))[0]);
		GameHarness.tap(GameHarness.FIRE);

		for (int i = 0; i < 3; i++) {
			GameHarness.tap(GameHarness.SOFT_RIGHT); // to the system menu, the menu, the map
		}
		assertNull(GameHarness.field(GameHarness.screen(), "menuScreen"));
		GameHarness.hold(GameHarness.UP, 400);
		// Changes the inventory after the save, as test a does, so the final equality depends on
		// the load.
		game.inventory.advanceRound(-100);
		GameHarness.tap(GameHarness.SOFT_LEFT);
		for (int i = 0; i < 5; i++) {
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap(GameHarness.FIRE);
		for (int i = 0; i < 3; i++) {
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap(GameHarness.FIRE); // 返回
		// The cover's menu is settled once state and menuFrame are both 3; keys are only sent
		// after that.
		final CoverScreen cover = GameHarness.waitForScreen(CoverScreen.class, 30000);
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) GameHarness.field(cover, "state") == 3 && (Integer) GameHarness.field(cover, "menuFrame") == 3;
			}
		}, 20000);
		// RIGHT moves the selection from entry 0 to entry 1, 继续.
		GameHarness.tap(GameHarness.RIGHT);
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) GameHarness.field(cover, "selectedItem") == 1 && (Integer) GameHarness.field(cover, "menuFrame") == 3;
			}
		}, 5000);
		GameHarness.tap(GameHarness.FIRE); // 继续
		assertEquals(game.saveSlotNames[0], ((String[]) GameHarness.field(cover, "slotLabels"))[0]);
		GameHarness.tap(GameHarness.FIRE);
		playToFreePlay();
		assertEquals(saved, state());
	}

	/** Leader, position, map, main mission, every member's stats and flag, and the bag. */
	private static String state() throws Exception {
		ItemCalculator party = game.party;
		NpcSprite leader = party.team[party.leaderIndex];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (NpcSprite member : party.team) {
			PlayerStats.writeTo(out, member.stats);
		}
		GameState.save(out, game.inventory);
		// MapScreen holds mapId and the camera as statics, so they reflect whichever map is
		// current.
		return "leader " + party.leaderIndex + " at " + leader.getX() + "," + leader.getY() + " map " + MapScreen.mapId
				+ " camera " + MapScreen.cameraX + "," + MapScreen.cameraY + " flags " + Arrays.toString(party.memberFlags)
				+ " mission " + leader.questId + " status " + game.missionManager.getMissionStatus(leader.questId)
				+ " money " + game.inventory.getMoney() + " stats and bag " + Arrays.toString(bytes.toByteArray());
	}

	private static void playToFreePlay() throws Exception {
		// Taps for at most 80 seconds; the assertion after the loop fails the test if the map
		// never gets control.
		long end = System.currentTimeMillis() + 80000;
		while (!freePlay() && System.currentTimeMillis() < end) {
			GameHarness.tap(GameHarness.FIRE);
		}
		assertTrue("the map has control", freePlay());
	}

	private static boolean freePlay() throws Exception {
		// Free play needs a MapScreen with no scene running and a script index past 0; the second
		// check after 300 ms rules out a scene that starts straight away.
		if (!(GameHarness.screen() instanceof MapScreen) || ((MapScreen) GameHarness.screen()).currentScene != 0
				|| StoryScene.scriptIndex == 0) {
			return false;
		}
		Thread.sleep(300);
		return GameHarness.screen() instanceof MapScreen && ((MapScreen) GameHarness.screen()).currentScene == 0;
	}

}
