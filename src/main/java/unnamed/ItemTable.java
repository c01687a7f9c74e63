/*
 * Fills parallel arrays of labels, descriptions, prices, rates and limits from "/res/UI/Money.txt",
 * one index per entry.
 */
package unnamed;

public final class ItemTable {

	public String labels[];

	public String descriptions[];

	public int prices[];

	public int rates[];
	
	public int limits[];

	private ResourceFile reader = null;

	public int count;

	public final void release() {
		labels = null;
		descriptions = null;
		prices = null;
		limits = null;
	}

	public final void load(int type) {
		reader = new ResourceFile("/res/UI/Money.txt");
		// "Num" must exist and be plain decimal, and each key from "0" to Num-1 must hold five
		// comma-separated fields: a name, a description, then three decimal integers.
		int count = Integer.parseInt(reader.getValue("Num"));
		this.count = count;
		labels = new String[count];
		descriptions = new String[count];
		prices = new int[count];
		rates = new int[count];
		limits = new int[count];
		for (int i = 0; i < count; i++) {
					String[] fields = reader.getStringArray(Integer.toString(i));
					labels[i] = fields[0];
					descriptions[i] = fields[1];
					prices[i] = Integer.parseInt(fields[2]);
					rates[i] = Integer.parseInt(fields[3]);
					limits[i] = Integer.parseInt(fields[4]);
				}
		reader = null;
		System.gc();
	}

}
