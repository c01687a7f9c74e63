package unnamed;

/**
 * A mission as MissionManager loads it from /res/data/mission<id>.txt or mainmission<id>.txt.
 */
public final class Mission {
	public int id;
	public String name;
	public String description;
	public boolean isMain;
	public int type;
	// 0 not taken, 1 accepted, 2 reported to the end npc, 3 complete
	public int status;
	public int level;
	public int startNpcId;
	public int endNpcId;
	// rows {kind, id, amount}: kind 0..4 item category, 5 money, 6 experience
	public int[][] rewards;
	// rows {category, id, count} of what the mission asks for
	public int[][] costs;
}
