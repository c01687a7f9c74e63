/*
 * Writes small UTF-8 data files beside the test classes, opens them through ResourceFile by
 * classpath path, and checks single values, numbers and comma lists, including the answers for
 * absent keys. A counter gives each file its own name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The key:value rules of the data files that ResourceFile reads. */
public class ResourceFileTest {

	@Test
	public void keyColonValueLinesOnCrlfFirstKeyWins() throws Exception {
		// The leading CRLF makes an empty first line, and hp appears twice, so reading 32 and not
		// 99 proves the first line wins.
		ResourceFile file = new ResourceFile(resource("\r\nhp:0x20\r\nhpMax:5\r\nname:张三\r\nhp:99\r\n"
				+ "sp: 7 \r\nlf:1\nnext:2\r\n"));
		assertEquals("hex, and the first hp line wins", 32, file.getInt("hp"));
		assertEquals("hp does not match hpMax:", 5, file.getInt("hpMax"));
		assertEquals("UTF-8", "张三", file.getValue("name"));
		assertEquals("untrimmed", " 7 ", file.getValue("sp"));
		// The lone LF stays inside the value of lf, so next never starts a line of its own and
		// reads as absent.
		assertEquals("a lone LF ends no line", "1\nnext:2", file.getValue("lf"));
		assertNull(file.getValue("next"));
		assertNull(file.getValue("missing"));
		assertEquals(0, file.getInt("missing"));
		file.close();
		assertNull("closed", file.getValue("hpMax"));
		assertEquals("the BOM is no part of the first key", 5, new ResourceFile(resource("\uFEFFhp:5\r\n")).getInt("hp"));
		// GameHarness.shortReads gives back a class known here only as a Class, so its constructor
		// and getValue are reached by reflection.
		Object whole = com.GameHarness.shortReads(ResourceFile.class).getConstructor(String.class)
				.newInstance(resource("hp:5\r\nsp:6\r\n"));
		assertEquals("a short stream is read to its end", "6", whole.getClass().getMethod("getValue", String.class).invoke(whole, "sp"));
	}

	@Test
	public void listsDropEmptyPieces() throws Exception {
		ResourceFile file = new ResourceFile(resource("list:a,,b,\r\nnums:0x10,,5,x\r\nempty:\r\n"));
		assertArrayEquals(new String[] { "a", "b" }, file.getStringArray("list"));
		assertArrayEquals("hex, and text that is no number is 0", new int[] { 16, 5, 0 }, file.getIntArray("nums"));
		assertNull(file.getIntArray("empty"));
		assertNull(file.getIntArray("missing"));
		assertNull(file.getStringArray("missing"));
		assertNull("no piece", ResourceFile.split(",,", ","));
		assertArrayEquals(new int[] { 1, 10 }, ResourceFile.parseInts("1;0x0A;", ";"));
		assertNull(ResourceFile.parseInts("", ";"));
	}

	private static int count;

	/** Writes a data file (UTF-8, no BOM) next to this class, where ResourceFile's lookup finds it. */
	private static String resource(String text) throws Exception {
		String name = "data" + count++ + ".txt";
		// Finds the folder of the compiled test class, which is the /unnamed/ classpath path that
		// the method returns.
		File file = new File(new File(ResourceFileTest.class.getResource("ResourceFileTest.class").toURI()).getParentFile(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		file.deleteOnExit();
		return "/unnamed/" + name;
	}
}
