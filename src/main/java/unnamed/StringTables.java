/*
 * Holds four public two-dimensional string arrays, each null until assigned.
 */
package unnamed;

public final class StringTables {
	public String[][] talkBefore;
	public String[][] talkWait;
	public String[][] talkMissionOver;
	public String[][] talkMissionEnd;
}
