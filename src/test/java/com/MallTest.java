package com;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import unnamed.MapScreen;

/**
 * The SMS mall (商城): the map's right soft key opens MenuScreen's offer list, choosing an offer
 * opens SmsSendScreen, and confirming sends through MyMidlet.sendMsg and SmsSender. The emulator
 * has no sms:// connection, so a send is refused; TestSmsService stands in for a phone that sends.
 */
public class MallTest {
	private static final int SILVER = 5; // 银两: 50000 money, may be bought again and again
	private static final int DROP = 2; // 掉落翻倍: may be bought once

	@Test
	public void refusedSendShowsFailureGrantsNothingAndGoesBack() throws Exception {
		GameMainCanvas game = GameHarness.start();
		MapScreen map = idleMap();
		Object menu = openMall(map);
		String[][] labels = (String[][]) field(menu, "listLabels");
		assertEquals(16, labels[0].length);
		assertEquals("银两", labels[0][SILVER]);
		int money = game.inventory.getMoney();
		int[] levels = GameMainCanvas.itemLevels.clone();

		Object sms = choose(menu, SILVER);
		GameHarness.press(GameHarness.SOFT_LEFT); // 确定: asks leave to receive game messages
		assertEquals(4, field(sms, "state"));
		GameHarness.press(GameHarness.SOFT_LEFT); // 确定: sends
		waitState(sms, 2); // 发送失败，请检查网络
		assertTrue(MyMidlet.sendoff);
		assertFalse(MyMidlet.sendOver);
		assertEquals(money, game.inventory.getMoney());
		assertArrayEquals(levels, GameMainCanvas.itemLevels);

		GameHarness.press(GameHarness.SOFT_RIGHT); // 返回: back to the offer list
		waitMenuState(menu, 16);
		assertNull(field(menu, "smsScreen"));
		assertFalse(MyMidlet.isSendMesage);
		GameHarness.press(GameHarness.SOFT_RIGHT); // and back to the map
		assertEquals(0, map.currentScene);
		assertEquals(money, game.inventory.getMoney());
	}

	@Test
	public void testOnlySmsServiceSendsAndTheOfferIsGranted() throws Exception {
		GameMainCanvas game = GameHarness.start();
		MapScreen map = idleMap();
		TestSmsService service = new TestSmsService();
		service.register();
		try {
			Object menu = openMall(map);
			int money = game.inventory.getMoney();
			int bought = GameMainCanvas.itemLevels[SILVER];
			buy(menu, SILVER);
			assertEquals(Arrays.asList("106600000000:" + Player.getSmsNumber(SILVER), "106600000:55"), service.sent);
			assertEquals(money + 50000, game.inventory.getMoney());
			assertEquals(bought + 1, GameMainCanvas.itemLevels[SILVER]);
			assertEquals(0, GameMainCanvas.itemCounts[SILVER]);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertEquals(0, map.currentScene);
		} finally {
			service.unregister();
		}
	}

	@Test
	public void onceOnlyOffersAndGiftsCannotBeBoughtAgain() throws Exception {
		GameMainCanvas game = GameHarness.start();
		MapScreen map = idleMap();
		TestSmsService service = new TestSmsService();
		service.register();
		try {
			Object menu = openMall(map);
			// 十元赠礼 costs nothing and is given, not bought: 确定 sends nothing
			Object gift = choose(menu, 14);
			GameHarness.press(GameHarness.SOFT_LEFT);
			assertEquals(0, field(gift, "state"));
			assertFalse(MyMidlet.isSendMesage);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			waitMenuState(menu, 16);

			int speed = GameMainCanvas.speedLevel;
			buy(menu, DROP);
			assertEquals(speed * 2, GameMainCanvas.speedLevel);
			// opened once: choosing it again says 已经开通的功能 and opens no SMS screen
			GameHarness.press(GameHarness.FIRE);
			assertEquals(16, field(menu, "screenState"));
			assertNull(field(menu, "smsScreen"));
			assertArrayEquals(new String[] { "已经开通的功能" }, (String[]) field(menu, "popupLines"));
			assertEquals(2, service.sent.size());
			GameHarness.press(GameHarness.FIRE); // closes the message
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertEquals(0, map.currentScene);
		} finally {
			service.unregister();
		}
	}

	/** Buys an offer on a phone that sends: the first, free message, then the paid one. */
	private static void buy(Object menu, int offer) throws Exception {
		Object sms = choose(menu, offer);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> Boolean.FALSE.equals(field(sms, "free")) && Integer.valueOf(0).equals(field(sms, "state")), 10000);
		GameHarness.press(GameHarness.SOFT_LEFT);
		waitState(sms, 3); // 发送成功，数据已保存
		GameHarness.press(GameHarness.SOFT_RIGHT); // 返回 grants the offer
		waitMenuState(menu, 16);
	}

	/** The map as the player has it: the opening story played through with the fire key. */
	private static MapScreen idleMap() throws Exception {
		if (!(GameHarness.screen() instanceof MapScreen)) {
			GameHarness.newGame();
		}
		for (int i = 0; i < 400; i++) {
			if (GameHarness.screen() instanceof MapScreen) {
				MapScreen map = (MapScreen) GameHarness.screen();
				if (map.currentScene == 0 && map.cartoon == null) {
					return map;
				}
				Object menu = field(map, "menuScreen");
				if (map.currentScene == 1 && menu != null) { // left open by a failed test
					GameHarness.press((Integer) field(menu, "popupType") != 0 ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
					continue;
				}
			}
			GameHarness.press(GameHarness.FIRE);
		}
		throw new AssertionError("the opening story did not hand the map back");
	}

	private static Object openMall(MapScreen map) throws Exception {
		assertEquals("商城", GameHarness.start().softKeys.getRightCommand().getLabel());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(1, map.currentScene);
		Object menu = field(map, "menuScreen");
		assertEquals(16, field(menu, "screenState"));
		return menu;
	}

	/** Moves the list cursor to the offer and chooses it with the fire key. */
	private static Object choose(Object menu, int offer) throws Exception {
		Object list = field(menu, "listMenu");
		while ((Integer) list.getClass().getMethod("getSelectedIndex").invoke(list) != offer) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(19, field(menu, "screenState"));
		Object sms = field(menu, "smsScreen");
		assertEquals(offer, field(sms, "itemIndex"));
		return sms;
	}

	private static void waitState(Object sms, int state) throws Exception {
		GameHarness.waitFor(() -> Integer.valueOf(state).equals(field(sms, "state")), 10000);
	}

	private static void waitMenuState(Object menu, int state) throws Exception {
		GameHarness.waitFor(() -> Integer.valueOf(state).equals(field(menu, "screenState")), 5000);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
