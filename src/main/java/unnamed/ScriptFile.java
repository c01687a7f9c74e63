/*
 * Reads numbered rows of comma-separated entries from a key-value resource through ResourceFile.
 */
package unnamed;

public final class ScriptFile {

	public ResourceFile props;

	public ScriptFile(String buf) {
		props = new ResourceFile(buf);
	}

	public final String[][] getNpcTable() {
		int count = props.getInt("npcNum");
		if (count == 0)
			return null;
		String[][] npcs = new String[count][];
		for (int i = 0; i < count; i++) {
			npcs[i] = props.getStringArray(new StringBuffer().append("npc")
					.append(i).toString());
		}
		return npcs;
	}

	/**
	 * For key = "A", the count comes from "numA" and the rows from "A0", "A1" and so on; a count of
	 * 0 or a missing count gives null.
	 */
	public final String[][] getDialog(String key) {
		int count = props.getInt(new StringBuffer().append("num").append(key)
				.toString());
		if (count == 0)
			return null;
		String[][] groups = new String[count][];
		for (int i = 0; i < count; i++) {
			groups[i] = props.getStringArray(new StringBuffer().append(key)
					.append(i).toString());
		}
		return groups;
	}

}
