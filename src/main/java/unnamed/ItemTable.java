/*
 * Fills parallel arrays of names, descriptions, costs, rates and limits from "/res/UI/Money.txt",
 * one index per entry.
 */
package unnamed;

public final class ItemTable {

	public String names[];

	public String descriptions[];

	public int costs[];

	public int rates[];
	
	public int limits[];

	private ResourceFile reader = null;

	public int count;

	public final void reset() {
		names = null;
		descriptions = null;
		costs = null;
		limits = null;
	}

	public final void load(int type) {
		reader = new ResourceFile("/res/UI/Money.txt");
		// "Num" must exist and be plain decimal, and each key from "0" to Num-1 must hold five
		// comma-separated fields: a name, a description, then three decimal integers.
		int count = Integer.parseInt(reader.getValue("Num"));
		this.count = count;
		names = new String[count];
		descriptions = new String[count];
		costs = new int[count];
		rates = new int[count];
		limits = new int[count];
		for (int i = 0; i < count; i++) {
					String[] tmp = reader.getStringArray(Integer.toString(i));
					names[i] = tmp[0];
					descriptions[i] = tmp[1];
					costs[i] = Integer.parseInt(tmp[2]);
					rates[i] = Integer.parseInt(tmp[3]);
					limits[i] = Integer.parseInt(tmp[4]);
				}
		reader = null;
		System.gc();
	}

}
