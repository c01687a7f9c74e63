/*
 * Reads a key=value configuration resource into static fields that other classes read: logo image
 * paths and display times, an about text, an SMS mode, commands, prefix, game id and a price. load
 * must run before any of these fields is read. It turns the resource into text, then findValue
 * returns the rest of the first CRLF-separated line that starts with name=, and splitString breaks
 * comma lists into arrays. getSmsNumber then builds a number from the loaded SMS fields, or falls
 * back to the first SMS command.
 */
package com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class Player {
	public static String[] logos;
	public static short[] logoTimes;
	public static String aboutUs;
	private static byte mode;
	private static String[] smsCommands;
	private static String smsPrefix;
	private static String gameId;
	public static int price = 1;

	/**
	 * Each field comes from the first line that begins with its key, so a missing key leaves that
	 * field null.
	 */
	public static void load(String path) {
		String text = readTextFile(path);
		String addMenu = findValue(text, "addMenu");
		String addMenuLink = findValue(text, "addMenuLink");
		logos = getValues(text, "logo");

		String logoTimeStr = findValue(text, "logoTime");
		String[] logoTimeParts = splitString(logoTimeStr, ",");
		int[] times = null;
		// An item that does not parse becomes 0; for example logoTime=0x7D0,1500 gives 2000 and
		// 1500.
		if (logoTimeParts != null && logoTimeParts.length > 0) {
			times = new int[logoTimeParts.length];
			for (int i = 0; i < logoTimeParts.length; i++) {
				times[i] = parseIntegerValue(logoTimeParts[i]);
			}
		}

		if (times != null) {
			logoTimes = new short[times.length];
			for (int i = 0; i < times.length; i++) {
				// The cast to short keeps only the low 16 bits, so values above 32767 wrap.
				logoTimes[i] = (short) times[i];
			}
		} else {
			// logoTimes is null when the logoTime line is absent or holds no non-empty items.
			logoTimes = null;
		}
		// aboutUs may span several lines: it is everything between aboutus: and the first
		// aboutusEnd after it.
		aboutUs = getTextValue(text, "aboutus:", "aboutusEnd");
		mode = parseMode(findValue(text, "mode"));
		smsCommands = getValues(text, "smsCommand");
		smsPrefix = findValue(text, "smsPrefix");
		String smsPhoneNum = findValue(text, "smsPhoneNum");
		String smsMsg = findValue(text, "smsMsg");
		gameId = findValue(text, "gameId");
		String channelId = findValue(text, "channelId");
		String priceText = findValue(text, "price");
		// load expects a plain decimal price= line, because Integer.parseInt throws
		// NumberFormatException on null or non-numeric text.
		price = Integer.parseInt(priceText);
	}

	/**
	 * In mode 1 the number is smsPrefix, fixed digits, gameId and a dash suffix; prefix 106,
	 * gameId 88 and anInt 3 give 1065378801102-3. Any other mode returns the first smsCommand, or
	 * null when none were loaded.
	 */
	public static String getSmsNumber(int anInt) {
		Object localObject = null;
		if (mode == MODE_SMSPHONENO_WITH_GAMEID) {
			StringBuffer localStringBuffer = new StringBuffer();
			localStringBuffer.append(smsPrefix);
			localStringBuffer.append("537");
			localStringBuffer.append(gameId);
			localStringBuffer.append("01");
			localStringBuffer.append("102");
			if (anInt < 10) {
				localStringBuffer.append("-" + anInt);
			} else {
				localStringBuffer.append("-" + anInt);
			}
			localObject = localStringBuffer.toString();
		} else {
			if (smsCommands != null) {
				localObject = smsCommands[0];
			}
		}
		return (String) localObject;
	}

	/**
	 * Returns null for an empty path, a missing resource or a failed decode.
	 */
	private static String readTextFile(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		String text = null;
		byte[] bytes = readResource(path);
		if (bytes == null) {
			System.out.println(path + "文件不存在");
		} else {
			// a UTF-8 byte order mark selects UTF-8, anything else is read as ISO8859-1
			if ((bytes.length > 3) && (bytes[0] == -17) && (bytes[1] == -69)
					&& (bytes[2] == -65)) {
				try {
					text = new String(bytes, 3, bytes.length - 3, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}catch(Exception e){
						e.printStackTrace();
					}
			} else {
				try {
					// ISO8859-1 maps each byte to exactly one char, so any byte sequence decodes.
					text = new String(bytes, "ISO8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return text;
	}

	/**
	 * Returns the whole resource as bytes, or null for an empty path, a missing resource or an
	 * IOException; the stream is closed in every case.
	 */
	private static byte[] readResource(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		byte[] retval = null;
		InputStream is = null;
		try {
			is = new Player().getClass().getResourceAsStream(path);
			if (is == null) {
				return null;
			}
			// available() can report 0 when the size is unknown, so that case copies 4096-byte
			// chunks until end of stream; otherwise the chunks are of the reported size, since a
			// read may give less than it asks and available() less than the whole resource.
			int length = is.available();
			if (length <= 0) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int cnt = -1;
				while ((cnt = is.read(buffer)) != -1) {
					os.write(buffer, 0, cnt);
				}
				retval = os.toByteArray();
			} else {
				ByteArrayOutputStream os = new ByteArrayOutputStream(length);
				retval = new byte[length];
				for (int cnt; (cnt = is.read(retval)) != -1;) {
					os.write(retval, 0, cnt);
				}
				retval = os.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	/**
	 * Lines are separated only by CRLF, and the result is the text after name= on the first
	 * matching line, or null.
	 */
	private static String findValue(String text, String name) {
		if ((text == null) || (name == null) || (text.equals(""))
				|| (name.equals(""))) {
			return null;
		}
		String[] split = splitString(text, "\r\n");
		String value = null;
		for (int i = 0; (split != null) && (i < split.length); i++) {
			// Including = in the prefix keeps a lookup of logo from matching a logoTime= line.
			if ((split[i] == null) || (split[i].equals(""))
					|| (!split[i].startsWith(name + "="))) {
				continue;
			}
			value = split[i].substring((name + "=").length());
			break;
		}
		return value;
	}

	private static String[] getValues(String text, String name) {
		return splitString(findValue(text, name), ",");
	}

	/**
	 * Returns null rather than an empty array for null input or when every piece is empty. Empty
	 * pieces are dropped, so "a,,b" gives {a, b}, and the array grows by one slot per piece.
	 */
	public static String[] splitString(String str, String separator) {
		String[] strings = null;
		if ((str != null) && (separator != null)) {
			for (int i = 0; i < str.length();) {
				int endIndex = str.indexOf(separator, i);
				if (endIndex == -1) {
					if (!str.substring(i).equals("")) {
						if (strings == null) {
							strings = new String[1];
						} else {
							String[] result = new String[strings.length + 1];
							System.arraycopy(strings, 0, result, 0,
									strings.length);
							strings = result;
						}
						strings[(strings.length - 1)] = str.substring(i);
					}
				} else {
					if (!str.substring(i, endIndex).equals("")) {
						if (strings == null) {
							strings = new String[1];
						} else {
							String[] result = new String[strings.length + 1];
							System.arraycopy(strings, 0, result, 0,
									strings.length);
							strings = result;
						}
						strings[(strings.length - 1)] = str.substring(i,
								endIndex);
					}
					// Skipping the full separator length lets multi-char separators such as CRLF
					// work.
					i = endIndex + separator.length();
					continue;
				}
				// Reached after the last piece, which has no separator after it.
				break;
			}
		}
		return strings;
	}

	/**
	 * Accepts decimal or 0x hex. Empty, missing or unparseable text gives 0, and so does any value
	 * above 127, such as 0x80, because Byte.parseByte rejects it.
	 */
	private static byte parseMode(String text) {
		if ((text == null) || (text.equals(""))) {
			return 0;
		}
		byte retval = 0;
		try {
			if ((text.startsWith("0x")) || (text.startsWith("0X")))
				retval = Byte.parseByte(text.substring(2), 16);
			else
				retval = Byte.parseByte(text);
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * Accepts decimal or 0x hex; empty or unparseable text gives 0.
	 */
	private static int parseIntegerValue(String text) {
		if ((text == null) || (text.equals(""))) {
			return 0;
		}
		int retval = 0;
		try {
			if ((text.startsWith("0x")) || (text.startsWith("0X")))
				retval = Integer.parseInt(text.substring(2), 16);
			else
				retval = Integer.parseInt(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * A null startName searches from index 0 and a null endName runs to the end. Returns null when
	 * startName, or endName after it, is absent; "x aboutus:Hi aboutusEnd" gives "Hi ".
	 */
	private static String getTextValue(String text, String startName, String endName) {
		String retval = null;
		if ((text == null) || (text.equals("")))
			return null;
		int index = 0;
		if (startName != null)
			index = text.indexOf(startName);
		if (index < 0)
			return null;
		if (endName == null) {
			if (startName != null)
				retval = text.substring(index + startName.length());
			else
				retval = text;
		} else {
			int endIndex = text.indexOf(endName, index);
			if (endIndex >= 0) {
				if (startName != null)
					retval = text.substring(index + startName.length(), endIndex);
				else
					retval = text.substring(0, endIndex);
			}
		}
		return retval;
	}

	/**
	 * The mode in which getSmsNumber assembles the number from smsPrefix and gameId.
	 */
	private final static byte MODE_SMSPHONENO_WITH_GAMEID = 1;
}
