package unnamed;

public final class StringTables {
	public String[][] stringsA;
	public String[][] stringsB;
	public String[][] stringsC;
	public String[][] stringsD;
}
