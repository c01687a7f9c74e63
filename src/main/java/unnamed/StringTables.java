package unnamed;

public final class StringTables {
	public String[][] a;
	public String[][] b;
	public String[][] c;
	public String[][] d;
}
