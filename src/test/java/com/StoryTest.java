package com;

import static com.GameHarness.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogView;
import unnamed.FightScene;
import unnamed.MapScreen;
import unnamed.NpcSprite;
import unnamed.ScriptRunner;
import unnamed.StoryScene;
import unnamed.StringTables;
import unnamed.TextBox;

/**
 * The story chain as a new game plays it: 0.txt on map 9, map&2, 1.txt and its fight on map 2,
 * 2.txt on map 2, then free play. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	@Test
	public void a_newGamePlaysTheOpeningThenHandsOverToTheMap() throws Exception {
		newGame();
		final GameMainCanvas game = GameHarness.start();
		final StoryScene scene = waitForScene(0, 9, null);
		// step 1: the text box; a key advances only once all its text is out
		waitFor(fieldIs(scene, "frame", 1000), 20000);
		String lines = "一";
		for (int i = 0; i < 19; i++) {
			lines += "\n一"; // 20 short lines, more than the length alone counts
		}
		TextBox box = new TextBox();
		box.setText(lines, Font.getDefaultFont(), 20, 30, 200, 260);
		assertEquals(38, ((short[]) GameHarness.field(box, "lineStarts"))[19]);
		press(FIRE);
		// step 2: the first line appears by itself, then FIRE goes to the next line
		assertEquals(0, GameHarness.field(scene, "mode"));
		final DialogView dialog = (DialogView) GameHarness.field(scene, "dialog");
		final String first = dialog.runner.current()[2];
		assertTrue(first.startsWith("墨离"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) GameHarness.field(dialog, "revealed") >= first.length();
			}
		}, 5000);
		press(FIRE);
		assertTrue(dialog.runner.current()[2].startsWith("参将大人"));
		// step 3: 参将 walks up to the hero
		fireUntil(fieldIs(scene, "mode", 3), 10000);
		NpcSprite[] actors = (NpcSprite[]) GameHarness.field(scene, "npcs");
		int before = distance(actors[1], actors[0]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !fieldIs(scene, "mode", 3).call();
			}
		}, 20000);
		assertTrue(distance(actors[1], actors[0]) < before / 2);
		// steps 4-6: medicine and money, the hero joins, map&2 places him at tile (4,6)
		int money = game.inventory.getMoney();
		int medicine1 = game.inventory.findCard(1).count, medicine4 = game.inventory.findCard(4).count;
		fireUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MapScreen.mapId == 2;
			}
		}, 20000);
		assertEquals(money + 200, game.inventory.getMoney());
		assertEquals(medicine1 + 1, game.inventory.findCard(1).count);
		assertEquals(medicine4 + 1, game.inventory.findCard(4).count);
		assertEquals(1, StoryScene.scriptIndex);
		waitForScreen(MapScreen.class, 20000);
		NpcSprite hero = game.party.team[game.party.leaderIndex];
		assertEquals(100, hero.id);
		assertEquals(64, hero.getX());
		assertEquals(96, hero.getY());
	}

	@Test
	public void b_laterStepsTriggerOnTheirMapAndPlayThrough() throws Exception {
		final GameMainCanvas game = GameHarness.start();
		// 1.txt on map 2: talk, 山贼 walks up, then nextIndex&2 and the boss fight
		StoryScene scene = waitForScene(1, 2, null);
		fireUntil(fieldIs(scene, "mode", 3), 10000);
		NpcSprite[] actors = (NpcSprite[]) GameHarness.field(scene, "npcs");
		int before = distance(actors[1], actors[0]);
		fireUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen() instanceof FightScene;
			}
		}, 30000);
		assertTrue(distance(actors[1], actors[0]) < before);
		assertTrue(FightScene.isBossFight);
		assertEquals(2, StoryScene.scriptIndex);
		// the fight plays through (won, or lost into FightScene's story-step-2 branch) back to map 2
		final StoryScene fightStep = scene;
		fireUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen() instanceof MapScreen && ((MapScreen) screen()).cartoon != fightStep;
			}
		}, 60000);
		// 2.txt on map 2: 孙梦 joins the team in 老墨子's place, gives medicine, unlocks the horse and the
		// avoid switch and gives the main mission; nextIndex&3 on exit
		waitForScene(2, 2, fightStep);
		int medicine4 = game.inventory.findCard(4).count;
		assertEquals(0, memberFlag(game, 101));
		fireUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((MapScreen) screen()).cartoon == null;
			}
		}, 30000);
		assertEquals(3, StoryScene.scriptIndex);
		assertEquals(medicine4 + 1, game.inventory.findCard(4).count);
		assertEquals(1, memberFlag(game, 101));
		assertEquals("老墨子 leaves as 孙梦 joins", 0, memberFlag(game, 103));
		assertTrue("openHorse", GameMainCanvas.horseUnlocked && GameMainCanvas.avoidSwitchUnlocked);
		// getMission&9: the leader's main mission, unfinished
		NpcSprite hero = game.party.team[game.party.leaderIndex];
		assertEquals(9, hero.questId);
		assertEquals(0, game.missionManager.getMissionStatus(9));
		// control is back on the map: the hero shows and walks, and # switches avoidance on and off
		MapScreen map = (MapScreen) screen();
		assertEquals(0, map.currentScene);
		assertTrue(hero.isVisible());
		int x = hero.getX();
		hold(RIGHT, 600);
		assertTrue(hero.getX() > x);
		press('#');
		assertTrue(GameMainCanvas.isFlagC);
		press('#');
		assertFalse(GameMainCanvas.isFlagC);
	}

	@Test
	public void c_scriptIndexDecidesTheSceneDueOnThisMap() throws Exception {
		GameMainCanvas game = GameHarness.start();
		final MapScreen map = waitForScreen(MapScreen.class, 5000);
		assertEquals(2, MapScreen.mapId);
		// no 3.txt: nothing is due; script 0 starts on map 9, not here
		for (int index : new int[] { 3, 0 }) {
			StoryScene.scriptIndex = index;
			Thread.sleep(10 * GameMainCanvas.frameInterval);
			assertNull(map.cartoon);
		}
		// back at 2 the map's own tick starts 2.txt again; its end moves the index on, so it is due no more
		StoryScene.scriptIndex = 2;
		waitForScene(2, 2, null);
		fireUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.cartoon == null;
			}
		}, 30000);
		assertEquals(3, StoryScene.scriptIndex);
		Thread.sleep(10 * GameMainCanvas.frameInterval);
		assertNull(map.cartoon);
		// the test script 90.txt, with no init, no NPC table and no step 2: steps 1, 3 and 4 run once each
		int money = game.inventory.getMoney();
		StoryScene.scriptIndex = 90;
		waitForScene(90, 2, null);
		fireUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.cartoon == null;
			}
		}, 30000);
		assertEquals(money + 111, game.inventory.getMoney());
		assertEquals(3, StoryScene.scriptIndex);
	}

	@Test
	public void d_dialogueRevealsWhilePaintedAndFireSkipsThenAdvances() throws Exception {
		GameMainCanvas game = GameHarness.start();
		StringTables tables = new StringTables();
		tables.talkBefore = new String[][] { { "1", "54", "abcdefghijklmnopqrstuvwxyz", "0" }, { "1", "39", "next", "0" } };
		ScriptRunner runner = new ScriptRunner(game);
		runner.setTable(tables);
		DialogView dialog = new DialogView(game, runner);
		dialog.start();
		Image screen = Image.createImage(240, 320);
		// painting alone reveals the line, a few characters a frame, as StoryScene drives it
		dialog.paint(screen.getGraphics());
		int shown = (Integer) GameHarness.field(dialog, "revealed");
		assertTrue(shown > 0 && shown < 26);
		// FIRE while revealing shows the whole line and stays on it; the next FIRE goes on
		dialog.keyPressed(8);
		assertTrue((Integer) GameHarness.field(dialog, "revealed") >= 26);
		assertEquals("abcdefghijklmnopqrstuvwxyz", runner.current()[2]);
		dialog.keyPressed(8);
		assertEquals("next", runner.current()[2]);
	}

	/** Waits for a story scene other than {@code old} to play the given script on the given map. */
	private static StoryScene waitForScene(final int index, final int mapId, final StoryScene old) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen() instanceof MapScreen && ((MapScreen) screen()).cartoon != null
						&& ((MapScreen) screen()).cartoon != old
						&& StoryScene.scriptIndex == index && MapScreen.mapId == mapId;
			}
		}, 30000);
		return ((MapScreen) screen()).cartoon;
	}

	/** Presses FIRE, as a player reading the story does, until the condition holds. */
	private static void fireUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue("timed out; screen is " + screen(), System.currentTimeMillis() < end);
			press(FIRE);
		}
	}

	private static Callable<Boolean> fieldIs(final Object o, final String name, final int value) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return o != null && ((Integer) GameHarness.field(o, name)) == value;
			}
		};
	}

	private static int memberFlag(GameMainCanvas game, int id) {
		for (int i = 0; i < game.party.team.length; i++) {
			if (game.party.team[i].id == id) {
				return game.party.memberFlags[i];
			}
		}
		return -1;
	}

	private static int distance(NpcSprite a, NpcSprite b) {
		return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
	}

}
