/*
 * Tracks a party of NpcSprites with a parallel memberFlags array, and computes item strike damage.
 * Each add or remove rebuilds both arrays so they stay the same length. Ids are matched against
 * each sprite's repeat field. Flags are set to 0 by leaveTeam, 1 by joinTeam, markJoined and
 * addMember, and 2 by markEngaged. Id 100 also switches playerJoined.
 */
package unnamed;

// 队伍成员管理，以及物品伤害计算
public class ItemCalculator {
    public NpcSprite[] members;
    public int[] memberFlags;
    public int playerJoined;

    public ItemCalculator() {
    }

    /**
     * Only categories 0, 1, 4 and 5 strike. Their power is divided by scaleDamage in boss mode,
     * multiplied by x and added to the scene; every other category returns false without effect.
     */
    public static final boolean tryStrike(Item item, int x, int y, BattleScene scene) {
        switch (item.category) {
            case 0:
            case 1:
            case 4:
            case 5:
                int power = scaleDamage(item.basePower, true);
                scene.addDamage(power * x);
                scene.showItemEffect(item, x, y);
                return true;
        }
        return false;
    }

    // 缩减为十分之一，最少为 1
    public static final int scaleDamage(int power, boolean boss) {
        if (boss) {
            return power / 10 > 0 ? power / 10 : 1;
        } else {
            return power;
        }
    }

    /**
     * Every member starts with flag 0, while playerJoined starts at 1.
     */
    public ItemCalculator(NpcSprite[] npcs) {
        this.members = npcs;
        this.memberFlags = new int[npcs.length];
        for (int i = 0; i < npcs.length; i++) {
            this.memberFlags[i] = 0;
        }
        this.playerJoined = 1;
    }

    public int getJoinedFlag() {
        return this.playerJoined;
    }

    /**
     * Copies members into an array one longer; existing flags are kept and the new member gets
     * flag 1.
     */
    public void addMember(NpcSprite npc) {
        int oldLen = this.members.length;
        NpcSprite[] newMembers = new NpcSprite[oldLen + 1];
        int[] newFlags = new int[oldLen + 1];
        for (int i = 0; i < oldLen; i++) {
            newMembers[i] = this.members[i];
        }
        newMembers[oldLen] = npc;
        this.members = null;
        this.members = new NpcSprite[oldLen + 1];
        for (int i = 0; i < oldLen + 1; i++) {
            this.members[i] = newMembers[i];
            if (i < oldLen) {
                newFlags[i] = this.memberFlags[i];
            } else {
                newFlags[i] = 1;
            }
        }
        this.memberFlags = null;
        this.memberFlags = newFlags;
        System.gc();
    }

    /**
     * Matches by reference and needs npc in members exactly once. If it is absent, copying runs
     * past the shorter arrays; if it appears twice, the last slot stays null.
     */
    public void removeMember(NpcSprite npc) {
        int oldLen = this.members.length;
        NpcSprite[] newMembers = new NpcSprite[oldLen - 1];
        int[] newFlags = new int[oldLen - 1];
        int idx = 0;
        for (int i = 0; i < oldLen; i++) {
            if (this.members[i] != npc) {
                newMembers[idx] = this.members[i];
                newFlags[idx] = this.memberFlags[i];
                idx++;
            }
        }
        this.members = null;
        this.memberFlags = null;
        this.members = newMembers;
        this.memberFlags = newFlags;
        System.gc();
    }

    /**
     * Removes only the first member whose repeat equals id.
     */
    public void removeById(int id) {
        for (int i = 0; i < this.members.length; i++) {
            if (id == this.members[i].repeat) {
                removeMember(this.members[i]);
                return;
            }
        }
    }

    /**
     * Sets flag 1 on every member with this id. It hides every member, matching or not.
     */
    public void joinTeam(int id) {
        System.out.println("inTeam" + id);
        if (id == 100) {
            this.playerJoined = 1;
        }
        for (int i = 0; i < this.members.length; i++) {
            if (id == this.members[i].repeat) {
                this.memberFlags[i] = 1;
            }
            this.members[i].setVisible(false);
        }
    }

    /**
     * Mirror of joinTeam: flag 0 for matches, and every member hidden.
     */
    public void leaveTeam(int id) {
        System.out.println("outTeam" + id);
        if (id == 100) {
            this.playerJoined = 0;
        }
        for (int i = 0; i < this.members.length; i++) {
            if (id == this.members[i].repeat) {
                this.memberFlags[i] = 0;
            }
            this.members[i].setVisible(false);
        }
    }

    /**
     * Only the first matching member is marked.
     */
    public void markJoined(int id) {
        for (int i = 0; i < this.members.length; i++) {
            if (this.members[i].repeat == id) {
                this.memberFlags[i] = 1;
                return;
            }
        }
    }

    /**
     * Flag 2 on the first matching member only.
     */
    public void markEngaged(int id) {
        for (int i = 0; i < this.members.length; i++) {
            if (this.members[i].repeat == id) {
                this.memberFlags[i] = 2;
                return;
            }
        }
    }
}
