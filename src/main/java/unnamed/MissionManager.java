/*
 * Keeps the player's mission list as two vectors held in step: records, small int arrays used for
 * saving, and missions, the parsed Mission objects. addMission, removeMission and setRecords
 * change both vectors. acceptMission and completeMission also set the party leader's questId, and
 * checkCondition tests inventory and skill levels for the active main mission, marking it status 3
 * when they are met. getRecords and setRecords turn the list into int arrays and back, reloading
 * Mission objects from resource files, while static loaders parse text resources into NPCs, boxes,
 * switch points, missions and item tables.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MissionManager {
    // each entry is {mission id, status or -1 for a main mission, status as last saved}
    private Vector<int[]> records;
    /**
     * Scratch reference to the array most recently built by addMission; the same array also sits
     * in records.
     */
    private int[] record;
    /**
     * Id of the active main mission, 0 when none; checkCondition switches on it, and no case
     * matches 0.
     */
    private int mainMissionId;
    private Vector<Mission> missions;
    private com.GameMainCanvas game;

    public MissionManager(com.GameMainCanvas game) {
        this.records = null;
        this.missions = null;
        this.records = new Vector();
        this.missions = new Vector();
        this.game = game;
    }

    /**
     * Type 0 collects main missions, and type 1 collects side missions not yet at status 3. Any
     * other type, or an empty selection, yields null rather than an empty array. Example: main A,
     * side B at status 3 and side C at status 1 give [A] for 0 and [C] for 1.
     */
    public final Mission[] getMissions(int type) {
        final Vector<Mission> v = new Vector<Mission>();
        if (type == 0) {
            for (int i = 0; i < this.missions.size(); ++i) {
                if (this.missions.elementAt(i).isMain) {
                    v.addElement(this.missions.elementAt(i));
                }
            }
            final Mission[] result = new Mission[v.size()];
            for (int j = 0; j < result.length; ++j) {
                result[j] = v.elementAt(j);
            }
            if (v.size() != 0) {
                return result;
            }
        }
        else if (type == 1) {
            for (int k = 0; k < this.missions.size(); ++k) {
                if (this.missions.elementAt(k).isMain || this.missions.elementAt(k).status == 3) {
                    continue;
                }
                v.addElement(this.missions.elementAt(k));
            }
            final Mission[] result = new Mission[v.size()];
            for (int l = 0; l < result.length; ++l) {
                result[l] = v.elementAt(l);
            }
            if (v.size() != 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Appends without checking for an existing id, so acceptMission tests containsMission first.
     * Main missions get -1 in slot 1, which setRecords later reads to choose loadMainMission over
     * loadMission; slot 2 stays 0 until getRecords fills it.
     */
    public final void addMission(final Mission mission) {
        (this.record = new int[3])[0] = mission.id;
        if (mission.isMain) {
            this.record[1] = -1;
        }
        else {
            this.record[1] = mission.status;
        }
        this.records.addElement(this.record);
        this.missions.addElement(mission);
    }

    /**
     * Only slot 1 of each matching record changes. The Mission object and slot 2 are left as they
     * are, since getRecords refreshes slot 2 from the object.
     */
    public final void updateMission(final Mission mission) {
        for (int i = 0; i < this.records.size(); ++i) {
            if (mission.id == this.records.elementAt(i)[0]) {
                this.records.elementAt(i)[1] = mission.isMain ? -1 : mission.status;
                System.out.println("doherh");
            }
        }
        System.out.println("updatat");
    }

    /**
     * 移除某项任务
     */
    public final void removeMission(final int id) {
        // Finds the Mission through missions, then drops entries with its id from both vectors to
        // keep them in step.
        if (this.containsMission(id)) {
            final Mission mission = this.findMission(id);
            for (int i = 0; i < this.records.size(); ++i) {
                if (mission.id == this.records.elementAt(i)[0]) {
                    this.records.removeElementAt(i);
                }
            }
            for (int j = 0; j < this.missions.size(); ++j) {
                if (mission.id == this.missions.elementAt(j).id) {
                    this.missions.removeElementAt(j);
                }
            }
        }
        else {
            System.out.println("任务管理器中没有该任务");
        }
    }

    public final void acceptMission(final int id) {
        // The active id and the leader's questId are switched even when the mission is already
        // held, so accepting a held mission only makes it active again.
        this.mainMissionId = id;
        game.party.team[game.party.leaderIndex].questId = id;
        if (this.containsMission(id)) {
            System.out.println("任务管理器中已含有该任务");
        }
        else {
            this.addMission(loadMainMission(id));
        }
    }

    /**
     * After removal, both the active id and the leader's questId go back to 0, which
     * checkCondition treats as no mission.
     */
    public final void completeMission(final int id) {
        this.removeMission(id);
        this.mainMissionId = 0;
        game.party.team[game.party.leaderIndex].questId = 0;
    }

    /**
     * Checks records rather than missions, and copes with a null records vector, the state left by
     * the no-argument constructor.
     */
    public final boolean containsMission(final int id) {
        if (this.records == null || this.records.isEmpty()) {
            return false;
        }
        for (int i = 0; i < this.records.size(); ++i) {
            if (id == this.records.elementAt(i)[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 means the id is not held; 3 is the value checkCondition sets once its requirements hold.
     */
    public final int getMissionStatus(final int id) {
        if (this.missions.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < this.missions.size(); ++i) {
            if (id == this.missions.elementAt(i).id) {
                return this.missions.elementAt(i).status;
            }
        }
        return -1;
    }

    /**
     * 通过任务id获得任务对象
     * @param missionId The id of the mission
     * @return The Mission object
     */
    public final Mission findMission(final int missionId) {
        // Returns null for an absent id, while checkCondition and getRecords dereference the
        // result directly, so they rely on the id being held.
        if (this.missions.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.missions.size(); ++i) {
            if (missionId == this.missions.elementAt(i).id) {
                return this.missions.elementAt(i);
            }
        }
        System.out.println("管理器中没有该任务");
        return null;
    }

    public final String getMissionName(final int id) {
        if (this.missions.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.missions.size(); ++i) {
            if (id == this.missions.elementAt(i).id) {
                return this.missions.elementAt(i).name;
            }
        }
        return null;
    }

    /**
     * True only for a held mission at status 3, the state checkCondition sets once the
     * requirements are met.
     */
    public final boolean isMissionReady(final int id) {
        if (!this.containsMission(id)) {
            return false;
        }
        if (this.getMissionStatus(id) != 3) {
            return false;
        }
        return true;
    }

    public final void setMainMissionId(final int id) {
        this.mainMissionId = id;
    }

    public final int getMainMissionId() {
        return this.mainMissionId;
    }

    /**
     * Returns the very arrays stored in records, not copies, after writing each mission's current
     * status into slot 2. Every record id must still have a Mission, or the status read throws. An
     * empty list gives null, which setRecords treats as nothing to restore.
     */
    public final int[][] getRecords() {
        if (this.records.isEmpty()) {
            return null;
        }
        final int[][] array = new int[this.records.size()][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.records.elementAt(i);
            array[i][2] = this.findMission(array[i][0]).status;
        }
        return array;
    }

    /**
     * Null input leaves everything as it is; otherwise both vectors are replaced. The given arrays
     * are stored as they are, and each Mission is rebuilt from its resource file and then given
     * the saved slot 2 status. Example: {7, -1, 3} reloads mainmission7.txt with status 3, while
     * {12, 1, 2} reloads mission12.txt with status 2.
     */
    public final void setRecords(final int[][] data) {
        if (data == null) {
            return;
        }
        if (!this.records.isEmpty()) {
            this.records.removeAllElements();
        }
        for (int i = 0; i < data.length; ++i) {
            this.records.addElement(data[i]);
        }
        Mission mission = new Mission();
        // An empty data array clears the missions too, so both vectors stay the same length.
        if (this.records.isEmpty()) {
            if (this.missions != null) {
                this.missions.removeAllElements();
            }
        }
        else {
            if (!this.missions.isEmpty()) {
                this.missions.removeAllElements();
            }
            for (int j = 0; j < this.records.size(); ++j) {
                if (this.records.elementAt(j)[1] == -1) {
                    mission = loadMainMission(this.records.elementAt(j)[0]);
                }
                else {
                    mission = loadMission(this.records.elementAt(j)[0]);
                }
                mission.status = this.records.elementAt(j)[2];
                this.missions.addElement(mission);
            }
        }
    }


	/**
	 * Acts only on the active main mission and expects it to be held, since findMission is
	 * dereferenced without a null check.
	 */
	public final void checkCondition() {
		switch (this.mainMissionId) {
			case 8: {
				// Both counts must reach 3 before either is taken, so partial progress costs
				// nothing; then three of each are consumed.
				if (game.inventory.findMissionGoods(1).count >= 3
						&& game.inventory.findMissionGoods(3).count >= 3) {
					game.inventory.findMissionGoods(1).count -= 3;
					game.inventory.findMissionGoods(3).count -= 3;
					this.findMission(this.mainMissionId).status = 3;
				}
				break;
			}
			case 9: {
				if (game.inventory.findMissionGoods(2).count > 0) {
					--game.inventory.findMissionGoods(2).count;
					this.findMission(this.mainMissionId).status = 3;
				}
				break;
			}
			case 100: {
				final Item item = game.inventory.findItem(2, 100);
				final int skillLevel = game.party.team[game.party.leaderIndex].stats.skillLevels[3];
				// Needs exactly one of that item and a nonzero skill at index 3. completeMission
				// then removes the mission from both lists and clears the active id and questId.
				if (item != null && item.count == 1 && skillLevel > 0) {
					this.findMission(this.mainMissionId).status = 3;
					this.completeMission(this.mainMissionId);
					this.mainMissionId = 0;
					game.party.team[game.party.leaderIndex].questId = 0;
					break;
				}
				break;
			}
			case 102: {
				final int skillLevel = game.party.team[game.party.leaderIndex].stats.skillLevels[2];
				if (skillLevel >= 2) {
					// Unlike case 100, the mission stays in both lists at status 3, and only the
					// active id and questId are cleared.
					this.findMission(this.mainMissionId).status = 3;
					this.mainMissionId = 0;
					game.party.team[game.party.leaderIndex].questId = 0;
					break;
				}
				break;
			}
			case 103: {
				// Cases 103 to 105 consume nothing; holding the looked-up equipment is enough.
				final Equipment equipment = game.inventory.getGoodsAt(1, 23,
						1, 0, 0, 5);
				if (equipment != null) {
					this.findMission(this.mainMissionId).status = 3;
				}
				break;
			}
			case 104: {
				if (game.inventory.findEquipment(4, 5) != null) {
					this.findMission(this.mainMissionId).status = 3;
				}
				break;
			}
			case 105: {
				if (game.inventory.findEquipment(4, 8) != null) {
					this.findMission(this.mainMissionId).status = 3;
				}
				break;
			}
		}
	}

    /**
     * Leaves both vectors and game null, and of the instance methods only containsMission guards
     * against that, so the others would throw on an instance built this way.
     */
    public MissionManager() {}

    /**
     * Builds the NPCs of resource set res from /res/data/res<res>.txt. The key '<res>npccount'
     * gives the count, and each '<res>npc<i>' holds one string row of at least 31 columns. For res
     * 3 the keys are '3npccount', '3npc0', '3npc1' and so on.
     */
    public static NpcSprite[] loadNpcs(int res) {
        ResourceFile file = new ResourceFile(new StringBuffer().append("/res/data/res" + res + ".txt").toString());
        NpcSprite[] npcs = new NpcSprite[file.getInt(new StringBuffer().append(res + "npccount").toString())];
        for (int i = 0; i < npcs.length; i++) {
            String[] data = file.getStringArray(new StringBuffer().append(res + "npc" + i).toString());
            Image image = GameUtils.loadImage(data[0]);
            // Column 2 holds frame width|height for the sprite constructor, column 3 the start x|y
            // and column 4 the facing.
            String[] pair = ResourceFile.split(data[2], "|");
            npcs[i] = new NpcSprite(image, Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
            npcs[i].name = data[1];
            pair = ResourceFile.split(data[3], "|");
            npcs[i].setPosition(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
            npcs[i].facing = Integer.parseInt(data[4]);
            // Columns 5 to 8 are '|' separated int lists for up, down, left and right, where '0'
            // means none and gives null.
            if (!data[5].equals("0")) {
                npcs[i].up = ResourceFile.parseInts(data[5],"|");
            } else {
                npcs[i].up = null;
            }
            if (!data[6].equals("0")) {
                npcs[i].down = ResourceFile.parseInts(data[6],"|");
            } else {
                npcs[i].down = null;
            }
            if (!data[7].equals("0")) {
                npcs[i].left = ResourceFile.parseInts(data[7],"|");
            } else {
                npcs[i].left = null;
            }
            if (!data[8].equals("0")) {
                npcs[i].right = ResourceFile.parseInts(data[8],"|");
            } else {
                npcs[i].right = null;
            }
            npcs[i].moveMode = Integer.parseInt(data[9]);
            npcs[i].speed = Integer.parseInt(data[10]);
            // Column 11 is the number of path points and column 12 the points, separated by '|',
            // with each point's ints separated by '.'. The count, not the split length, sizes the
            // path. Example: '2' with '10.20|30.40' gives {{10,20},{30,40}}.
            if (!data[11].equals("0")) {
                int pointCount = Integer.parseInt(data[11]);
                String[] points = ResourceFile.split(data[12],"|");
                npcs[i].path = new int[pointCount][];
                for (int j = 0; j < pointCount; j++) {
                    npcs[i].path[j] = ResourceFile.parseInts(points[j], ".");
                }
            } else {
                npcs[i].path = null;
            }
            npcs[i].id = Integer.parseInt(data[13]);
            npcs[i].talkId = Integer.parseInt(data[14]);
            npcs[i].movable = "yes".equals(data[15]);
            // '250' in columns 16 to 19 leaves that bound unassigned here, so the sprite keeps its
            // own value.
            if (!data[16].equals("250")) {
                npcs[i].maxX = Integer.parseInt(data[16]);
            }
            if (!data[17].equals("250")) {
                npcs[i].minX = Integer.parseInt(data[17]);
            }
            if (!data[18].equals("250")) {
                npcs[i].maxY = Integer.parseInt(data[18]);
            }
            if (!data[19].equals("250")) {
                npcs[i].minY = Integer.parseInt(data[19]);
            }
            npcs[i].missionId = Integer.parseInt(data[20]);
            npcs[i].menuType = Integer.parseInt(data[21]);
            npcs[i].repeatFlag = Integer.parseInt(data[22]);
            npcs[i].textOnly = "yes".equals(data[23]);
            npcs[i].activeFlag = "yes".equals(data[24]);
            if ("yes".equals(data[25])) {
                npcs[i].interactive = true;
            } else {
                npcs[i].interactive = false;
            }

            // Columns 26 to 29 set frame size and sprite offset; column 30 lists idle frames, and
            // '0' leaves them unassigned.
            npcs[i].frameWidth = Integer.parseInt(data[26]);
            npcs[i].frameHeight = Integer.parseInt(data[27]);
            npcs[i].spriteX = Integer.parseInt(data[28]);
            npcs[i].spriteY = Integer.parseInt(data[29]);
            if (!data[30].equals("0")) {
                npcs[i].idleFrames = ResourceFile.parseInts(data[30],"|");
            }
            npcs[i].setVisible(true);
            // The collision box spans the full width and a 14-pixel band centred on the bottom
            // edge; for a sprite 32 pixels high it covers rows 25 to 38. applyState comes last so
            // it sees every field set above.
            npcs[i].defineCollisionRectangle(0, npcs[i].getHeight() - 7, npcs[i].getWidth(), 14);
            npcs[i].applyState();
        }
        file.close();
        return npcs;
    }

    /**
     * Reads '<res>boxcount' and six ints per '<res>box<i>' from the same file as loadNpcs, passing
     * them to ActorSprite in order; all boxes share the given image.
     */
    public static ActorSprite[] loadBoxes(Image image, int res) {
        ResourceFile file = new ResourceFile(new StringBuffer().append("/res/data/res" + res + ".txt").toString());
        ActorSprite[] boxes = new ActorSprite[file.getInt(new StringBuffer().append(res + "boxcount").toString())];
        for (int i = 0; i < boxes.length; i++) {
            int[] data = file.getIntArray(new StringBuffer().append(res + "box" + i).toString());
            boxes[i] = new ActorSprite(image, data[0], data[1], data[2], data[3], data[4], data[5]);
        }
        file.close();
        return boxes;
    }

    /**
     * Same layout, with '<res>switchpointcount' and eleven ints per '<res>switchpoint<i>'.
     */
    public static SwitchPoint[] loadSwitchPoints(Image image, int res) {
        ResourceFile file = new ResourceFile(new StringBuffer().append("/res/data/res" + res + ".txt").toString());
        SwitchPoint[] switchPoints = new SwitchPoint[file.getInt(new StringBuffer().append(res + "switchpointcount").toString())];

        for (int i = 0; i < switchPoints.length; i++) {
            int[] data = file.getIntArray(new StringBuffer().append(res + "switchpoint" + i).toString());
            switchPoints[i] = new SwitchPoint(image, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10]);
        }
        file.close();
        return switchPoints;
    }

    /**
     * Parses /res/data/mission<id>.txt, where the 'mission' row gives id, name, main flag ('yes'
     * alone sets isMain), type, level, status, start and end NPC ids and description in columns 0
     * to 8.
     */
    public static Mission loadMission(int id) {
        ResourceFile file = new ResourceFile(new StringBuffer().append("/res/data/mission").append(id).append(".txt").toString());
        Mission mission = new Mission();
        String[] strs = file.getStringArray("mission");
        mission.id = Integer.parseInt(strs[0]);
        mission.name = strs[1];
        if ("yes".equals(strs[2])) {
            mission.isMain = true;
        }
        mission.type = Integer.parseInt(strs[3]);
        mission.level = Integer.parseInt(strs[4]);
        mission.status = Integer.parseInt(strs[5]);
        mission.startNpcId = Integer.parseInt(strs[6]);
        mission.endNpcId = Integer.parseInt(strs[7]);
        mission.description = strs[8];
        strs = file.getStringArray("missionprize");
        int count = file.getInt("awardlen");
        strs = file.getStringArray("award");
        // Rewards and costs are row lists sized by 'awardlen' and 'missionelementslen', each row
        // being '|' separated ints; when 'missionelements' is absent, the cost rows stay null.
        mission.rewards = new int[count][];
        for (int i = 0; i < count; i++) {
            mission.rewards[i] = ResourceFile.parseInts(strs[i],"|");
        }
        count = file.getInt("missionelementslen");
        strs = file.getStringArray("missionelements");
        mission.costs = new int[count][];
        for (int i = 0; i < count; i++) {
            if (strs == null) {
                break;
            }
            mission.costs[i] = ResourceFile.parseInts(strs[i],"|");
        }
        file.close();
        return mission;
    }

    /**
     * Reads the shorter /res/data/mainmission<id>.txt row of id, name, description, status and
     * main flag, with no rewards or costs; acceptMission and setRecords rely on it.
     */
    private static Mission loadMainMission(int id) {
        ResourceFile file = new ResourceFile(new StringBuffer().append("/res/data/mainmission").append(id).append(".txt").toString());
        Mission mission = new Mission();
        String[] strs = file.getStringArray("mainmission");
        mission.id = Integer.parseInt(strs[0]);
        mission.name = strs[1];
        mission.description = strs[2];
        mission.status = Integer.parseInt(strs[3]);
        if ("yes".equals(strs[4])) {
            mission.isMain = true;
        } else {
            mission.isMain = false;
        }
        file.close();
        return mission;
    }

    /**
     * Each table loader from here on reads 'count', then rows keyed '0', '1' and so on, and
     * requests a garbage collection after closing the file. Medicine column 7 is read only for
     * kind 2.
     */
    public static Card[] loadMedicines() {
        ResourceFile file = new ResourceFile("/res/data/medicine.txt");
        Card[] medicines = new Card[file.getInt("count")];
        for (int i = 0; i < medicines.length; i++) {
            String[] data = file.getStringArray(Integer.toString(i));
            Card medicine = new Card();
            medicine.id = Integer.parseInt(data[0]);
            medicine.name = data[1];
            medicine.description = data[2];
            medicine.price = Integer.parseInt(data[3]);
            medicine.useType = Integer.parseInt(data[4]);
            medicine.percent = Integer.parseInt(data[5]);
            medicine.kind = Integer.parseInt(data[6]);
            if (medicine.kind == 2) {
                medicine.effectMode = Integer.parseInt(data[7]);
            }
            medicines[i] = medicine;
        }
        file.close();
        Runtime.getRuntime().gc();
        return medicines;
    }

    public static BonusItem[] loadComboGoods() {
        ResourceFile file = new ResourceFile("/res/data/combogoods.txt");
        BonusItem[] goods = new BonusItem[file.getInt("count")];
        for (int i = 0; i < goods.length; i++) {
            String[] data = file.getStringArray(Integer.toString(i));
            BonusItem good = new BonusItem();
            good.id = Integer.parseInt(data[0]);
            good.name = data[1];
            good.description = data[2];
            good.kind = Integer.parseInt(data[3]);
            // Kind 3 rows have no color, so power sits in column 4; other kinds carry color in
            // column 4 and power in column 5.
            if (good.kind == 3) {
                good.power = Integer.parseInt(data[4]);
            } else {
                good.color = Integer.parseInt(data[4]);
                good.power = Integer.parseInt(data[5]);
            }
            goods[i] = good;
        }
        file.close();
        Runtime.getRuntime().gc();
        return goods;
    }

    public static DefaultSettings[] loadMissionGoods() {
        ResourceFile file = new ResourceFile("/res/data/missiongoods.txt");
        // Mission goods rows hold four columns: id, name, description and price.
        DefaultSettings[] goods = new DefaultSettings[file.getInt("count")];
        for (int i = 0; i < goods.length; i++) {
            String[] data = file.getStringArray(Integer.toString(i));
            DefaultSettings good = new DefaultSettings();
            good.id = Integer.parseInt(data[0]);
            good.name = data[1];
            good.description = data[2];
            good.price = Integer.parseInt(data[3]);
            goods[i] = good;
        }
        file.close();
        Runtime.getRuntime().gc();
        return goods;
    }

    public static Equipment[] loadEquipments() {
		ResourceFile file = new ResourceFile("/res/data/equipment.txt");
		Equipment[] equips = new Equipment[file.getInt("count")];
		for (int i = 0; i < equips.length; i++) {
			String[] data = file.getStringArray(Integer.toString(i));
			Equipment equip = new Equipment();
			equip.id = Integer.parseInt(data[0]);
			equip.name = data[1];
			equip.description = data[2];
			equip.kind = Integer.parseInt(data[3]);
			// The kind decides which stat columns follow column 3 and where price starts, with
			// weight and required level in the two columns after price. Example: kind 1 reads
			// defense 4, inner power 5 and vitality 6, then price 7, weight 8 and level 9; kind 2
			// reads attack 4 and price 5.
			int priceColumn = 0;
			switch (equip.kind) {
				case 0:
				case 3: {
					equip.defense = Integer.parseInt(data[4]);
					equip.innerPower = Integer.parseInt(data[5]);
					priceColumn = 6;
					break;
				}
				case 1: {
					equip.defense = Integer.parseInt(data[4]);
					equip.innerPower = Integer.parseInt(data[5]);
					equip.vitality = Integer.parseInt(data[6]);
					priceColumn = 7;
					break;
				}
				case 2: {
					equip.attack = Integer.parseInt(data[4]);
					priceColumn = 5;
					break;
				}
				case 4: {
					equip.defense = Integer.parseInt(data[4]);
					equip.vitality = Integer.parseInt(data[5]);
					priceColumn = 6;
					break;
				}
			}
			equip.price = Integer.parseInt(data[priceColumn]);
			equip.weight = Integer.parseInt(data[priceColumn + 1]);
			equip.requiredLevel = Integer.parseInt(data[priceColumn + 2]);
			equips[i] = equip;
		}
		file.close();
		Runtime.getRuntime().gc();
		return equips;
	}

    /**
     * 加载【滴答】
     */
    public static Limits[] loadTicks() {
        ResourceFile file = new ResourceFile("/res/data/tick.txt");
        Limits[] ticks = new Limits[file.getInt("count")];
        for (int i = 0; i < ticks.length; i++) {
            Limits limits = new Limits();
            String[] data = file.getStringArray(Integer.toString(i));
            limits.id = Integer.parseInt(data[0]);
            limits.name = data[1];
            limits.description = data[2];
            limits.effectType = Integer.parseInt(data[3]);
            limits.price = Integer.parseInt(data[4]);
            // 'n' in column 5 means no icon and leaves both icon fields unset, yet columns 7 to 10
            // are read regardless, so each row needs at least eleven columns.
            if (!data[5].equals("n")) {
                limits.iconDir = data[5];
                limits.iconFile = data[6];
            }
            limits.variant = Integer.parseInt(data[7]);
            limits.duration = Integer.parseInt(data[8]);
            limits.learnerId = Integer.parseInt(data[9]);
            limits.scope = Integer.parseInt(data[10]);
            ticks[i] = limits;
        }
        file.close();
        Runtime.getRuntime().gc();
        return ticks;
    }
    
}
