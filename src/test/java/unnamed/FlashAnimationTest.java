package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle's hero sprite as FightScene and EffectPlayer use it: /res/fightImg/sprite/100.b cut
 * from 100.png (32x48 frames), its attack action played through, moved and drawn on a screen;
 * and a SpriteAnimation sheet of rows and columns played through.
 */
public class FlashAnimationTest {
	private static final int COLOUR = 0xff3050c0; // the placeholder PNG's flat colour

	@BeforeClass
	public static void emulator() throws Exception {
		com.GameHarness.start(); // images need the emulator's MIDP implementation
	}

	@Test
	public void heroSpritePlaysItsAttackAndDrawsOneFrameAtItsAnchor() {
		FlashAnimation hero = new FlashAnimation("/res/fightImg/sprite/100.b",
				GameUtils.loadImage("/res/fightImg/sprite/100.png"));
		// action 6, the attack Fighter.applyState picks for state 1, runs 12 frames and wraps to 0
		hero.setMode(6);
		assertEquals(0, hero.getFrame());
		for (int i = 1; i < 12; i++) {
			hero.nextFrame();
			assertEquals(i, hero.getFrame());
		}
		hero.nextFrame();
		assertEquals(0, hero.getFrame());
		hero.setFrame(3); // a frame of the fourth column of the strip
		hero.setMode(0); // choosing an action starts it over
		assertEquals(0, hero.getFrame());
		assertEquals(4, hero.getFrameCount());
		hero.nextFrame();
		hero.nextFrame();
		hero.nextFrame();

		// placed and moved as FightScene's fighters are, it draws one 32x48 frame centred on its anchor
		hero.moveTo(100, 100);
		hero.move(20, -10);
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		hero.paint(g);
		assertEquals(COLOUR, pixel(screen, 104, 66));
		assertEquals(COLOUR, pixel(screen, 135, 113));
		assertFalse(COLOUR == pixel(screen, 103, 90));
		assertFalse(COLOUR == pixel(screen, 136, 90));
		assertFalse(COLOUR == pixel(screen, 120, 65));
		assertFalse(COLOUR == pixel(screen, 120, 114));
		assertEquals(240, g.getClipWidth()); // the screen's clip is given back

		// a copy, as EffectPlayer makes, shares the frames but has its own place and action
		FlashAnimation copy = new FlashAnimation(hero);
		copy.setMode(6);
		copy.moveTo(30, 30);
		copy.paint(g);
		assertEquals(COLOUR, pixel(screen, 14, 6));
		assertEquals(12, copy.getFrameCount());
		assertEquals(4, hero.getFrameCount());

		// a hidden sprite is not drawn
		Image blank = Image.createImage(240, 320);
		hero.setActive(false);
		hero.paint(blank.getGraphics());
		assertFalse(COLOUR == pixel(blank, 120, 90));
	}

	@Test
	public void sheetOfRowsAndColumnsPlaysEveryRowFromTheFirst() throws Exception {
		int[] colours = { 0xffff0000, 0xff00ff00, 0xff0000ff }; // one colour a row of 8x4 pixels
		int[] argb = new int[8 * 12];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = colours[i / 32];
		}
		SpriteAnimation sheet = new SpriteAnimation(Image.createRGBImage(argb, 8, 12, true), 2, 3, -1);
		sheet.setPosition(10, 10);
		sheet.start();
		for (int i = 0; i < 6; i++) {
			Thread.sleep(5);
			Image screen = Image.createImage(240, 320);
			sheet.draw(screen.getGraphics());
			assertEquals("step " + i, colours[i % 3], pixel(screen, 11, 11));
		}
	}

	private static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}
}
