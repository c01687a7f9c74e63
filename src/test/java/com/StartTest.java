/*
 * Runs the MIDlet through GameHarness and checks the start sequence, the cover menu, music and
 * pausing by reading screens' private fields and painted pixels. The s_ test stands alone; the
 * t-tests share one run in name order. t2 records the leader's position, map and money and saves
 * slot 0, and t4 continues from that save, compares the values and then exits. pixel draws a
 * screen into a 240x320 image and returns one RGB value, music reads the static bgMusic by
 * reflection with null meaning silence, and choose steps the seven-entry cover menu the shorter
 * way round.
 */
package com;

import static com.GameHarness.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.*;

/**
 * The start sequence, the cover menu, music and pause, in one run of the MIDlet: the t-methods run
 * in name order, each going on from where the last one left the game, and the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Written by t2 just before saveGame(0) and compared by t4 after the continue.
	 */
	private static int savedX, savedY, savedMap, savedMoney;

	@Test
	public void s_soundFilesAreValidAndAMissingSoundFailsQuietly() throws Exception {
		for (String name : new String[] { "menu", "map", "fight" }) {
			InputStream in = StartTest.class.getResourceAsStream("/res/sound/" + name + ".mid");
			// MidiSystem parses each MIDI resource; at least one track means the file is usable.
			assertTrue(name, MidiSystem.getSequence(in).getTracks().length > 0);
		}
		InputStream mp3 = StartTest.class.getResourceAsStream("/bin/s.mp3");
		// An MPEG audio frame starts with 11 set bits: 0xFF, then the top three bits of the next
		// byte.
		assertTrue("MPEG frame sync", mp3.read() == 0xff && (mp3.read() & 0xe0) == 0xe0);
		// A SoundPlayer for a resource that does not exist must let play, stop and release return
		// without throwing.
		SoundPlayer missing = new SoundPlayer("/res/sound/none.mid", "audio/midi", -1);
		missing.play();
		missing.stop();
		missing.release();
	}

	@Test
	public void t1_logoAndSoundPromptLeadThroughTheAnimationToTheCover() throws Exception {
		GameMainCanvas g = start();
		waitForScreen(SplashScreen.class, 10000);
		assertEquals(1, g.currentState);
		// pixel masks off alpha, so 0 means black.
		assertEquals("the prompt is drawn on black", 0, pixel(screen(), 0, 0));
		assertTrue("logo and sound prompt", pixel(screen(), 120, 160) != 0 && pixel(screen(), 120, 315) != 0);
		press(SOFT_RIGHT);
		assertFalse("right soft key: music off", g.musicOn);
		Set<Integer> logoFrames = new HashSet<Integer>();
		for (BaseScreen s; (s = screen()) instanceof SplashScreen;) {
			// Only frames with the 0x1B1B1B background are sampled, so frames showing the prompt
			// are not counted as logo frames.
			if (pixel(s, 0, 0) == 0x1b1b1b) { // the animation's background
				logoFrames.add(pixel(s, 120, 130));
			}
			Thread.sleep(50);
		}
		// At least three different colours at (120,130) show that the logo changes over time.
		assertTrue("the logo animates", logoFrames.size() >= 3);
		waitForScreen(CoverScreen.class, 30000);
		assertEquals(7, g.currentState);

		// Replays the splash so the other soft key can be checked.
		g.changeState(1);
		waitForScreen(SplashScreen.class, 10000);
		press(SOFT_LEFT);
		assertTrue("left soft key: music on", g.musicOn);
		waitForScreen(CoverScreen.class, 30000);
	}

	@Test
	public void t2_coverContinueHelpAboutMusicAndNewGame() throws Exception {
		GameMainCanvas g = start();
		choose(1);
		press(FIRE);
		assertEquals(4, coverState());
		// With no save, all three slots read 没有记录, and FIRE keeps the cover in state 4.
		assertArrayEquals(new String[] { "没有记录", "没有记录", "没有记录" }, (String[]) GameHarness.field(screen(), "slotLabels"));
		press(FIRE);
		assertEquals("nothing to load", 4, coverState());
		press(SOFT_RIGHT);
		assertEquals(3, coverState());

		choose(2);
		press(FIRE);
		assertEquals("help", 5, coverState());
		press(DOWN);
		// subScreen is the help view; DOWN turns it to page 1.
		assertEquals("next page", 1, GameHarness.field(GameHarness.field(screen(), "subScreen"), "currentPage"));
		press(SOFT_RIGHT);
		assertEquals(3, coverState());

		choose(4);
		press(FIRE);
		assertEquals("about", 5, coverState());
		String[] about = ((String[][]) GameHarness.field(GameHarness.field(screen(), "subScreen"), "sections"))[0];
		// The lines match the shipped config's aboutUs text under a 游戏关于 heading.
		assertArrayEquals(new String[] { "游戏关于", "本游戏为单机角色扮演游戏。", "版本：1.0", "客服电话：13800000000" }, about);
		press(SOFT_RIGHT);
		assertEquals(3, coverState());

		choose(3);
		press(FIRE);
		// FIRE on the music entry toggles musicOn and either stops the menu music or starts it
		// again.
		assertFalse(g.musicOn);
		assertNull("music stopped", music());
		press(FIRE);
		assertTrue(g.musicOn);
		assertNotNull("menu music again", music());

		// a scroll of a mode past 0 and 1 loads stage by stage with text; its back sits centred
		ItemPanel scroll = new ItemPanel(g, 2);
		// load returns false until every stage is done, so the empty loop spins until loading
		// ends.
		while (!scroll.load()) {
		}
		for (int i = 0; i < 40; i++) {
			scroll.update();
		}
		// Two points 90 px apart on row 277, both inside 20..220, must have the same colour.
		assertEquals("back.png, 200 px wide, spans 20 to 220", pixel(scroll, 120, 277), pixel(scroll, 210, 277));

		choose(0);
		newGame();
		assertEquals(4, g.currentState);
		NpcSprite hero = g.party.team[g.party.leaderIndex];
		savedX = hero.getX();
		savedY = hero.getY();
		savedMap = MapScreen.mapId;
		savedMoney = g.inventory.getMoney();
		g.saveGame(0); // as the menu's save does; t4 continues from it
	}

	@Test
	public void t3_musicFollowsTheStateAndPauseResumes() throws Exception {
		GameMainCanvas g = start();
		waitFor(musicPlaying(), 5000);
		// At most 300 presses; the wait that follows fails the test if no fight came.
		for (int i = 0; i < 300 && !(screen() instanceof FightScene); i++) {
			press(FIRE); // the opening story leads into a fight
		}
		waitForScreen(FightScene.class, 1000);
		waitFor(musicPlaying(), 5000);

		// Pausing as the platform would must stop the music and show the pause screen.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertPaused(g);
		// SOFT_RIGHT and FIRE leave the game paused; only SOFT_LEFT resumes it.
		press(SOFT_RIGHT);
		press(FIRE);
		assertPaused(g);
		press(SOFT_LEFT);
		assertNotNull("fight music again", music());

		// hideNotify pauses in the same way.
		g.hideNotify();
		assertPaused(g);
		press(SOFT_LEFT);
		assertNotNull(music());
	}

	@Test
	public void t4_continueLoadsTheSaveAndExitAsksThenEndsTheMidlet() throws Exception {
		GameMainCanvas g = start();
		// Back to the cover, where 继续 should load the slot saved in t2.
		g.changeState(7);
		choose(1);
		press(FIRE);
		// After t2's save, slot 0 no longer reads 没有记录.
		assertFalse("没有记录".equals(((String[]) GameHarness.field(screen(), "slotLabels"))[0]));
		press(FIRE);
		waitForScreen(MapScreen.class, 20000);
		NpcSprite hero = g.party.team[g.party.leaderIndex];
		assertEquals(savedMap, MapScreen.mapId);
		assertEquals(savedX, hero.getX());
		assertEquals(savedY, hero.getY());
		assertEquals(savedMoney, g.inventory.getMoney());

		g.changeState(7);
		choose(6);
		press(FIRE);
		// Choosing exit first asks, in state 7: SOFT_RIGHT goes back to 3, and SOFT_LEFT confirms
		// into state 8.
		assertEquals("asks", 7, coverState());
		press(SOFT_RIGHT);
		assertEquals("back to the menu", 3, coverState());
		choose(6);
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(8, coverState());
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MyMidlet);
		press(SOFT_RIGHT); // 退出, the way out that makes no platformRequest
		// The MIDlet has ended once the bridge no longer reports a MyMidlet.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof MyMidlet);
			}
		}, 5000);
	}

	/** The pause screen: black, with its text in white, and no music. */
	private static void assertPaused(GameMainCanvas g) throws Exception {
		assertNull(music());
		Image img = Image.createImage(240, 320);
		// The canvas's own paint is used, so this sees whatever the pause view draws.
		g.paint(img.getGraphics());
		int[] row = new int[240 * 20];
		// Reads a band 20 pixels high starting at row 160, where the pause text is expected.
		img.getRGB(row, 0, 240, 0, 160, 240, 20);
		boolean text = false;
		for (int p : row) {
			// Equal red, green and blue mean grey; any pixel brighter than 0xC0 counts as text.
			assertTrue("white on black only", (p & 0xff) == (p >> 8 & 0xff) && (p & 0xff) == (p >> 16 & 0xff));
			text |= (p & 0xff) > 0xc0;
		}
		assertTrue("游戏暂停中", text);
	}

	private static int pixel(BaseScreen s, int x, int y) {
		Image img = Image.createImage(240, 320);
		s.draw(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static Object music() throws Exception {
		Field f = GameMainCanvas.class.getDeclaredField("bgMusic");
		f.setAccessible(true);
		// bgMusic is static, so get takes null.
		return f.get(null);
	}

	private static Callable<Boolean> musicPlaying() {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return music() != null;
			}
		};
	}

	private static int coverState() throws Exception {
		return (Integer) GameHarness.field(screen(), "state");
	}

	/** Waits for the cover menu, turns it to an entry and waits until it stands still there. */
	private static void choose(final int item) throws Exception {
		final Callable<Boolean> still = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				BaseScreen s = screen();
				return s instanceof CoverScreen && coverState() == 3 && (Boolean) GameHarness.field(s, "menuReady")
						&& (Integer) GameHarness.field(s, "menuFrame") == 3;
			}
		};
		waitFor(still, 20000);
		while ((Integer) GameHarness.field(screen(), "selectedItem") != item) {
			final int from = (Integer) GameHarness.field(screen(), "selectedItem");
			// The seven entries form a ring: (item - from + 7) % 7 is the number of steps to the
			// right, and up to 3 goes RIGHT. From 1 to 6, for example, that gives (6-1+7)%7 = 5,
			// so LEFT takes two steps.
			press((item - from + 7) % 7 <= 3 ? RIGHT : LEFT);
			// Waits until the selection has left from and the menu has settled again, so each
			// press is counted as exactly one move.
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return (Integer) GameHarness.field(screen(), "selectedItem") != from && still.call();
				}
			}, 5000);
		}
	}
}
