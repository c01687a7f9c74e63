package com;

import static com.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Equipment;
import unnamed.FightScene;
import unnamed.FlashAnimation;
import unnamed.Item;
import unnamed.ItemPanel;
import unnamed.MapLayer;
import unnamed.MapScreen;
import unnamed.NpcSprite;
import unnamed.ResourceFile;

/**
 * Walking the maps on a new game, played with the device keys: the opening scenes and the story
 * fight are played through with FIRE, then the hero walks map 2 (西村, 368x320) and the world map.
 * Each test starts where it needs the hero, as a gate puts him there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	private static GameMainCanvas game;

	@BeforeClass
	public static void playOpening() throws Exception {
		newGame();
		game = start();
		long end = System.currentTimeMillis() + 120000;
		while (!(screen() instanceof MapScreen && map().currentScene == 0) && System.currentTimeMillis() < end) {
			tap(screen() instanceof ItemPanel ? SOFT_RIGHT : FIRE); // lines, the story fight, lines
		}
		assertEquals(0, map().currentScene);
	}

	@Test
	public void a_walkingStopsAtWallsAndCameraFollows() throws Exception {
		travel(2, 64, 96, 0, 0);
		hold(RIGHT, 600);
		assertTrue(hero().getX() > 64);
		assertEquals(96, hero().getY());
		// against the right wall he slides down into the corner, where the walls hold him
		holdUntilStill(RIGHT);
		int w = map().mapLayer.getWidth(), h = map().mapLayer.getHeight();
		assertTrue(hero().getX() + hero().getWidth() <= w - 16 && hero().getX() + hero().getWidth() > w - 24);
		assertTrue(hero().getY() + hero().getHeight() <= h - 16 && hero().getY() > 96);
		assertEquals(w - 240, MapScreen.cameraX);
		assertEquals(0, MapScreen.cameraY);
		// a layer of tiles of another size is cut at that size
		MapLayer small = new MapLayer(3, 1, Image.createImage(24, 8), 8, 8, new int[][] { { 1, 2, 3 } });
		assertEquals(24, small.getWidth());
		assertEquals(3, small.getCell(2, 0));
	}

	@Test
	public void b_gateToWorldMapAndBackToTown() throws Exception {
		travel(2, 326, 260, 128, 0);
		holdUntil(LEFT, onMap(1)); // along the bottom wall into 西村's gate
		waitForFreeMap();
		assertPlace(20, 282, 0, 122); // res2.txt gate 0
		// mounted where a town's gate puts him on the world map, he stays clear of that town's gate
		for (int id = 2; id <= 35; id++) {
			ResourceFile file = new ResourceFile("/res/data/res" + id + ".txt");
			for (int i = 0; i < file.getInt(id + "switchpointcount"); i++) {
				int[] spawn = file.getIntArray(id + "switchpoint" + i);
				if (spawn[2] == 1) {
					travel(1, spawn[4], spawn[5], spawn[6], spawn[7]);
					tap('*');
					Thread.sleep(5 * GameMainCanvas.frameInterval);
					assertEquals("res" + id, 1, MapScreen.mapId);
					assertEquals(1, state("currentMode"));
					hold(spawn[4] < 256 ? RIGHT : LEFT, 300); // off the wall's edge, where he can get down
					tap('*');
					assertEquals(0, state("currentMode"));
				}
			}
			file.close();
		}
		travel(1, 20, 282, 0, 122);
		holdUntil(UP, onMap(2)); // into the world map's 西村 gate
		waitForFreeMap();
		assertPlace(300, 30, 120, 0);
	}

	@Test
	public void c_closedGatesSayWhyAndOpenWhenDone() throws Exception {
		travel(25, 110, 40, 0, 0); // 幻境二's gate 0 opens for script indices 999..1006 only
		holdUntil(UP, flag("showNotice"));
		assertEquals("暂时不能进入！", state("noticeText"));
		assertEquals(25, MapScreen.mapId);

		// 鹿野村's gate waits for missions 1..19: the story's 寻找灵芝 (9) until 灵芝 is brought
		travel(1, 20, 80, 0, 0);
		holdUntil(UP, flag("showMissionTip"));
		assertEquals(1, MapScreen.mapId);
		game.inventory.addToSlot(game.inventory.findMissionGoods(2), 1, 0, 0, 0);
		holdUntil(UP, onMap(34));
		assertEquals(3, game.missionManager.getMissionStatus(9));
		assertEquals(0, game.inventory.findMissionGoods(2).count);
		waitForFreeMap();
		assertPlace(80, 520, 0, 300);

		travel(1, 430, 230, 272, 0); // below 马陵山 (level 65)
		holdUntil(UP, flag("showNotice"));
		assertEquals("本地图需队列成员等级全部达到65级才可以进入！", state("noticeText"));
		assertEquals(1, MapScreen.mapId);
	}

	@Test
	public void d_chestOpensOnceIntoTheBag() throws Exception {
		travel(34, 80, 512, 0, 300); // 鹿野村外围一: chest 36 at (40,528)
		holdUntil(LEFT, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Integer) state("boxId")) == 36;
			}
		});
		int[] before = bag();
		press(FIRE);
		int[] after = bag();
		int changed = 0;
		for (int i = 0; i < before.length; i++) {
			changed += after[i] > before[i] ? 1 : 0;
		}
		assertEquals("one of medicine, equipment, materials, money, experience", 1, changed);
		assertTrue(flag("isGetItem").call());
		assertEquals(1, map().chests[1].getPlayState());
		press(FIRE);
		assertArrayEquals(after, bag());

		travel(1, 20, 282, 0, 122);
		travel(34, 80, 512, 0, 300);
		assertEquals(1, map().chests[1].getPlayState()); // still open
		hold(LEFT, 600);
		press(FIRE);
		assertArrayEquals(after, bag());
	}

	@Test
	public void e_horseRidesFasterAndDismountsOnlyWhereFree() throws Exception {
		travel(1, 70, 80, 0, 0);
		GameMainCanvas.horseUnlocked = false; // as before the story's openHorse
		tap('*');
		assertEquals(0, state("currentMode"));
		GameMainCanvas.horseUnlocked = true;
		tap('*');
		assertEquals(1, state("currentMode"));
		assertFalse(hero().isVisible());
		assertTrue(speed(RIGHT) > 6);
		holdUntilStill(LEFT);
		tap('*'); // the wall is where he would land
		assertEquals("此处不能下马", state("noticeText"));
		assertEquals(1, state("currentMode"));
		hold(RIGHT, 300);
		FlashAnimation horse = (FlashAnimation) state("flashAnimation");
		int x = horse.getX() + MapScreen.cameraX - 10;
		tap('*');
		assertEquals(0, state("currentMode"));
		assertTrue(hero().isVisible());
		assertEquals(x, hero().getX());
		assertTrue(speed(RIGHT) <= 4);
	}

	@Test
	public void f_avoidSwitchAndEncounters() throws Exception {
		travel(1, 200, 400, 80, 240); // the world map has encounters
		GameMainCanvas.avoidSwitchUnlocked = false; // as before the story's openHorse
		tap('#');
		assertFalse(GameMainCanvas.isFlagC);
		GameMainCanvas.avoidSwitchUnlocked = true;
		tap('#');
		assertTrue(GameMainCanvas.isFlagC);
		assertEquals("开启避怪", state("noticeText"));
		walkUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Integer) state("stepCount")) > 60; // 20 steps past 40, each an even chance of a fight
			}
		});
		assertTrue(screen() instanceof MapScreen);
		tap('#');
		assertFalse(GameMainCanvas.isFlagC);
		assertEquals("取消避怪", state("noticeText"));
		assertEquals(0, state("stepCount"));
		walkUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !(screen() instanceof MapScreen);
			}
		});
		waitForScreen(FightScene.class, 5000);
		assertEquals(6, game.currentState);
	}

	private static MapScreen map() {
		return (MapScreen) screen();
	}

	private static NpcSprite hero() {
		return game.party.team[game.party.leaderIndex];
	}

	private static Object state(String name) throws Exception {
		Field f = MapScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen());
	}

	private static Callable<Boolean> flag(final String name) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) state(name);
			}
		};
	}

	private static Callable<Boolean> onMap(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return MapScreen.mapId == id;
			}
		};
	}

	/** The gate's spawn and camera; the key still held on arrival may take one more step. */
	private static void assertPlace(int x, int y, int cameraX, int cameraY) {
		String place = hero().getX() + "," + hero().getY() + " " + MapScreen.cameraX + "," + MapScreen.cameraY;
		assertTrue(place, Math.abs(hero().getX() - x) + Math.abs(hero().getY() - y) <= 4);
		assertTrue(place, MapScreen.cameraX == cameraX && MapScreen.cameraY == cameraY);
	}

	/** Puts the hero at a place, as a gate does: on another map through the loading screen. */
	private static void travel(int mapId, int x, int y, int cameraX, int cameraY) throws Exception {
		if (MapScreen.mapId != mapId || !(screen() instanceof MapScreen)) {
			MapScreen.mapId = mapId;
			hero().setPosition(x, y);
			MapScreen.cameraX = cameraX;
			MapScreen.cameraY = cameraY;
			game.changeState(4);
			waitForFreeMap();
		}
		hero().setPosition(x, y);
		MapScreen.cameraX = cameraX;
		MapScreen.cameraY = cameraY;
	}

	private static void waitForFreeMap() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen() instanceof MapScreen && map().currentScene == 0;
			}
		}, 10000);
		Thread.sleep(3 * GameMainCanvas.frameInterval);
	}

	private static void tap(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(GameMainCanvas.frameInterval);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(2 * GameMainCanvas.frameInterval);
	}

	private static void holdUntil(int key, Callable<Boolean> condition) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			waitFor(condition, 10000);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(3 * GameMainCanvas.frameInterval);
		}
	}

	/** Holds the key until the hero (or his horse) stops moving. */
	private static void holdUntilStill(int key) throws Exception {
		holdUntil(key, new Callable<Boolean>() {
			String last = "";

			public Boolean call() throws Exception {
				Thread.sleep(6 * GameMainCanvas.frameInterval);
				Object horse = state("flashAnimation");
				String now = hero().getX() + "," + hero().getY() + " " + MapScreen.cameraX + "," + MapScreen.cameraY
						+ (horse == null ? "" : " " + ((FlashAnimation) horse).getX() + "," + ((FlashAnimation) horse).getY());
				boolean still = now.equals(last);
				last = now;
				return still;
			}
		});
	}

	/** Walks left and right until the condition holds. */
	private static void walkUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		for (int key = RIGHT; !condition.call(); key = key == RIGHT ? LEFT : RIGHT) {
			assertTrue("still walking", System.currentTimeMillis() < end);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			for (int i = 0; i < 25 && !condition.call(); i++) {
				Thread.sleep(20);
			}
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		}
		Thread.sleep(3 * GameMainCanvas.frameInterval);
	}

	/** Pixels per frame, on foot or on horseback, in map coordinates, while the key is held. */
	private static double speed(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			Thread.sleep(4 * GameMainCanvas.frameInterval);
			int x0 = worldX(), t0 = (Integer) state("frameTick");
			Thread.sleep(10 * GameMainCanvas.frameInterval);
			return (worldX() - x0) / (double) ((Integer) state("frameTick") - t0);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(3 * GameMainCanvas.frameInterval);
		}
	}

	private static int worldX() throws Exception {
		FlashAnimation horse = (FlashAnimation) state("flashAnimation");
		return horse == null ? hero().getX() : horse.getX() + MapScreen.cameraX;
	}

	/** Medicine, equipment pieces, materials, money and the leader's experience. */
	private static int[] bag() {
		int[] r = new int[5];
		for (int type = 0; type <= 4; type += 4) {
			Item[] items = game.inventory.getCountedItems(type);
			for (int i = 0; items != null && i < items.length; i++) {
				r[type == 0 ? 0 : 2] += items[i].count;
			}
		}
		for (int kind = 0; kind < 5; kind++) {
			Equipment[] pieces = game.inventory.getGoodsByCategory(kind);
			r[1] += pieces == null ? 0 : pieces.length;
		}
		r[3] = game.inventory.getMoney();
		r[4] = hero().stats.getExp();
		return r;
	}
}
