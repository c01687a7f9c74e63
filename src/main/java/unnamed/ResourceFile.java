/*
 * Loads a classpath text resource and answers lookups on it as a key-value table, where each
 * "\r\n"-separated line key:value is one entry. Every getter rescans the whole trimmed text
 * through findValue, then splits or parses the value with split and toInt. The constructor must
 * run with a non-null path before any getter, and close empties the text so that later lookups
 * return null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceFile {

	/**
	 * Holds the whole decoded resource text that every lookup reads; only a non-null path in the
	 * constructor creates it.
	 */
	private StringBuffer buffer;

	public ResourceFile(String path) {
		if (path != null) {
			String text = null;
			if (buffer != null) {
				buffer.delete(0, buffer.length());
				System.gc();
			}
			buffer = new StringBuffer();
			try {
				text = readText(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			buffer.append(text);
		}
	}

	public final String getValue(String key) {
		return findValue(buffer.toString().trim(), key);
	}

	public final int getInt(String key) {
		String value = findValue(buffer.toString().trim(), key);
		// A missing key yields 0, the same as a stored 0, so callers cannot tell the two apart.
		return value == null ? 0 : toInt(value);
	}

	public final int[] getIntArray(String key) {
		// A missing key or an empty value gives null rather than an empty array.
		if (getValue(key) == null || getValue(key).equals(""))
			return null;
		String[] parts = getStringArray(key);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Each comma-separated piece goes through toInt, so "0x10,5" becomes {16, 5} and an
			// unparsable piece becomes 0.
			values[i] = toInt(parts[i]);
		}
		return values;
	}

	public final String[] getStringArray(String key) {
		String value = findValue(buffer.toString().trim(), key);
		return value != null ? split(value, ",") : null;
	}

	private final String readText(String path) throws IOException {
		if (path == null || path.equals(""))
			return null;
		byte[] bytes = readResource(path);
		String result = null;
		if (bytes == null)
			return null;
		// UTF-8 byte order mark
		if (bytes.length > 3 && bytes[0] == (byte) 0xEF
				&& bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
			try {
				result = new String(bytes, 3, bytes.length - 3, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				result = new String(bytes, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private final byte[] readResource(String path) {
		if (path == null || path.equals(""))
			return null;
		InputStream is = null;
		byte[] bytes = null;
		try {
			is = getClass().getResourceAsStream(path);
			// The stream is drained until read returns -1, in chunks of the available() count when
			// it is positive, else of 4096 bytes: a read or that count may be short of the whole.
			int len = is.available();
			if (len <= 0) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int count;
				byte[] data = new byte[4096];
				while ((count = is.read(data)) != -1) {
					bos.write(data, 0, count);
				}
				bytes = bos.toByteArray();
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
				bytes = new byte[len];
				for (int count; (count = is.read(bytes)) != -1;) {
					bos.write(bytes, 0, count);
				}
				bytes = bos.toByteArray();
			}
		} catch (IOException e) {
			// read failures are ignored; whatever was read is returned
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	private static String findValue(String source, String key) {
		if (source == null || key == null || source.equals("")
				|| key.equals(""))
			return null;
		// Lines must be separated by "\r\n" and empty ones are skipped. The first line starting
		// with the key and a colon wins, and the rest of that line is returned untrimmed: for key
		// "hp", the line "hp:0x20" gives "0x20", while "hpMax:5" does not match.
		String[] lines = split(source, "\r\n");
		for (int i = 0; lines != null && i < lines.length; i++) {
			if (lines[i] == null || lines[i].equals(""))
				continue;
			if (lines[i].startsWith(key + ":")) {
				return lines[i].substring((key + ":").length());
			}
		}
		return null;
	}

	public static int[] parseInts(String source, String separator) {
		if (source == null || source.equals(""))
			return null;
		String[] parts = split(source, separator);
		int[] values = null;
		if (parts != null) {
			values = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				values[i] = toInt(parts[i]);
		}
		return values;
	}

	private static final int toInt(String source) {
		if (source == null || source.equals(""))
			return 0;
		int value = 0;
		try {
			// A "0x" or "0X" prefix selects base 16, so "0x1F" gives 31; any parse failure is
			// printed and leaves the result at 0.
			if (source.startsWith("0x") || source.startsWith("0X")) {
				value = Integer.parseInt(source.substring(2), 16);
			} else {
				value = Integer.parseInt(source);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public static final String[] split(String text, String separator) {
		if (text == null || separator == null)
			return null;
		String parts[] = null;
		// Appends each non-empty piece between separators to an array that grows one slot at a
		// time. For split("1,2,", ","), "1" is taken at i=0 and "2" at i=2, then i=4 equals the
		// length and the result is {"1","2"}. Returns null when no piece is non-empty.
		for (int i = 0; i < text.length();) {
			int j;
			if ((j = text.indexOf(separator, i)) == -1) {
				if (!text.substring(i).equals("")) {
					if (parts == null) {
						parts = new String[1];
					} else {
						String grown[] = new String[parts.length + 1];
						System.arraycopy(parts, 0, grown, 0, parts.length);
						parts = grown;
					}
					parts[parts.length - 1] = text.substring(i);
				}
				break;
			}
			if (!text.substring(i, j).equals("")) {
				if (parts == null) {
					parts = new String[1];
				} else {
					String grown[] = new String[parts.length + 1];
					System.arraycopy(parts, 0, grown, 0, parts.length);
					parts = grown;
				}
				parts[parts.length - 1] = text.substring(i, j);
			}
			i = j + separator.length();
		}
		return parts;
	}

	public final void close() {
		buffer.delete(0, buffer.length());
	}

}
