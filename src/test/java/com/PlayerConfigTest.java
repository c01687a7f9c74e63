/*
 * Checks how Player.load turns a key=value resource into its static fields logos, logoTimes,
 * aboutUs and price, and how getSmsNumber builds a number from mode, smsPrefix, gameId and
 * smsCommand. Each test loads a file and then reads the statics, so each assertion sees only the
 * last load. The config helper writes each text as a new numbered file beside the compiled test
 * class, optionally after the UTF-8 byte order mark, and returns its /com/ resource path.
 */
package com;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** com.Player's parsing of the key=value configuration that MyMidlet loads. */
public class PlayerConfigTest {

	@Test
	public void shippedConfigGivesTheLogosTimesAboutTextAndPrice() throws Exception {
		Player.load("/bin/config.txt");
		assertEquals(6, Player.logos.length);
		assertEquals("/bin/logo0.png", Player.logos[0]);
		assertEquals(6, Player.logoTimes.length);
		assertEquals(1500, Player.logoTimes[0]);
		assertEquals("\r\n本游戏为单机角色扮演游戏。\r\n版本：1.0\r\n客服电话：13800000000\r\n", Player.aboutUs);
		assertEquals(1, Player.price);
		// The class from GameHarness.shortReads has its own statics, so it is driven by
		// reflection; its aboutUs must equal the one read through a normal stream.
		Class<?> shortReads = GameHarness.shortReads(Player.class);
		shortReads.getMethod("load", String.class).invoke(null, "/bin/config.txt");
		assertEquals("a stream that gives less than it reports is read to its end", Player.aboutUs,
				shortReads.getField("aboutUs").get(null));
	}

	@Test
	public void linesAreCrlfAndTheFirstExactKeyWins() throws Exception {
		// Worked through: 0x7D0 is hex 2000, the empty item is dropped, abc gives 0 and 40000 cast
		// to short gives -25536. The second logo= line and price=6 are ignored, and the lone LF
		// stays inside the smsCommand value.
		Player.load(config(false, "logoTime=0x7D0,,1500,abc,40000\r\nlogo=/a.png,,/b.png\r\n"
				+ "logo=/c.png\r\nsmsCommand=A\nB,C\r\nprice=5\r\nprice=6\r\n"));
		assertArrayEquals("logo does not match logoTime=", new String[] { "/a.png", "/b.png" }, Player.logos);
		assertArrayEquals("hex, empty dropped, bad text 0, wraps to short",
				new short[] { 2000, 1500, 0, (short) 40000 }, Player.logoTimes);
		assertEquals(5, Player.price);
		assertEquals("no mode: the first command; a lone LF ends no line", "A\nB", Player.getSmsNumber(1));
		// A load without an aboutus: block leaves aboutUs null, whatever an earlier load set.
		assertNull(Player.aboutUs);
	}

	@Test
	public void aboutBlockSpansLinesAndNeedsTheBomForUtf8() throws Exception {
		String text = "x=1\r\naboutus:\r\n关于\r\n第二行\r\naboutusEnd\r\nprice=1\r\n";
		Player.load(config(true, text));
		// The text runs from the end of the aboutus: marker to aboutusEnd, keeping the CRLF after
		// the marker and after each line.
		assertEquals("\r\n关于\r\n第二行\r\n", Player.aboutUs);
		assertNull("no logoTime line", Player.logoTimes);
		// Without the BOM the same text decodes to 21 chars, one per UTF-8 byte, instead of 11.
		Player.load(config(false, text));
		assertEquals("without the BOM each byte is one char", "\r\n关于\r\n第二行\r\n".getBytes("UTF-8").length,
				Player.aboutUs.length());
		Player.load(config(true, "price=7\r\n"));
		assertEquals("the BOM is no part of the first line's key", 7, Player.price);
	}

	@Test
	public void smsNumberIsBuiltInMode1AndIsTheFirstCommandOtherwise() throws Exception {
		Player.load(config(false, "mode=1\r\nsmsPrefix=106\r\ngameId=88\r\nsmsCommand=A1,B2\r\nprice=1\r\n"));
		// In mode 1 smsCommand is not used, and the count argument appears only after the '-': 3
		// gives -3 and 12 gives -12.
		assertEquals("1065378801102-3", Player.getSmsNumber(3));
		assertEquals("1065378801102-12", Player.getSmsNumber(12));
		Player.load(config(false, "mode=0x01\r\nsmsPrefix=106\r\ngameId=88\r\nprice=1\r\n"));
		assertEquals("hex mode", "1065378801102-3", Player.getSmsNumber(3));
		// 0x80 is 128, which is above 127, so mode counts as 0 and the first smsCommand item, A1,
		// is returned.
		Player.load(config(false, "mode=0x80\r\nsmsCommand=A1,B2\r\nprice=1\r\n"));
		assertEquals("a mode above 127 is 0", "A1", Player.getSmsNumber(3));
	}

	@Test
	public void priceIsRequired() throws Exception {
		// An empty price value and a path with no resource must both throw NumberFormatException
		// out of load.
		for (String path : new String[] { config(false, "logo=/a.png\r\nprice=\r\n"), "/com/none.txt" }) {
			try {
				Player.load(path);
				fail(path);
			} catch (NumberFormatException expected) {
			}
		}
	}

	/**
	 * Incremented on each config call, so every call writes a separate file.
	 */
	private static int count;

	/** Writes a configuration next to this class, where Player's resource lookup finds it. */
	private static String config(boolean bom, String text) throws Exception {
		String name = "config" + count++ + ".txt";
		// Finds the directory of the compiled test class from its URL; a file written there is on
		// the classpath under /com/.
		File file = new File(new File(PlayerConfigTest.class.getResource("PlayerConfigTest.class").toURI()).getParentFile(), name);
		FileOutputStream out = new FileOutputStream(file);
		if (bom) {
			out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
		}
		out.write(text.getBytes("UTF-8"));
		out.close();
		file.deleteOnExit();
		return "/com/" + name;
	}
}
