/*
 * Tracks a party of NpcSprites with a parallel memberFlags array, and sells items.
 * Each add or remove rebuilds both arrays so they stay the same length. Ids are matched against
 * each sprite's id field. Flags are set to 0 by removeMember(int), 1 by addMember(int), joinFight and
 * addNpc, and 2 by leaveFight. Id 100 also switches leaderIndex.
 */
package unnamed;

// 队伍成员管理，以及物品出售
public class ItemCalculator {
    public NpcSprite[] team;
    public int[] memberFlags;
    public int leaderIndex;

    public ItemCalculator() {
    }

    /**
     * Only categories 0, 1, 4 and 5 sell. Their price is divided by calcPrice in selling mode,
     * multiplied by count and added to the money; every other category returns false without effect.
     */
    public static final boolean sellItem(Item item, int count, int slot, GameState inventory) {
        switch (item.type) {
            case 0:
            case 1:
            case 4:
            case 5:
                int price = calcPrice(item.price, true);
                inventory.advanceRound(price * count);
                inventory.removeFromSlot(item, count, slot);
                return true;
        }
        return false;
    }

    // 缩减为十分之一，最少为 1
    public static final int calcPrice(int price, boolean selling) {
        if (selling) {
            return price / 10 > 0 ? price / 10 : 1;
        } else {
            return price;
        }
    }

    /**
     * Every member starts with flag 0, while leaderIndex starts at 1.
     */
    public ItemCalculator(NpcSprite[] npcs) {
        this.team = npcs;
        this.memberFlags = new int[npcs.length];
        for (int i = 0; i < npcs.length; i++) {
            this.memberFlags[i] = 0;
        }
        this.leaderIndex = 1;
    }

    public int currentIndex() {
        return this.leaderIndex;
    }

    /**
     * Copies team into an array one longer; existing flags are kept and the new member gets
     * flag 1.
     */
    public void addNpc(NpcSprite npc) {
        int oldLen = this.team.length;
        NpcSprite[] newMembers = new NpcSprite[oldLen + 1];
        int[] newFlags = new int[oldLen + 1];
        for (int i = 0; i < oldLen; i++) {
            newMembers[i] = this.team[i];
        }
        newMembers[oldLen] = npc;
        this.team = null;
        this.team = new NpcSprite[oldLen + 1];
        for (int i = 0; i < oldLen + 1; i++) {
            this.team[i] = newMembers[i];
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
     * Matches by reference and needs npc in team exactly once. If it is absent, copying runs
     * past the shorter arrays; if it appears twice, the last slot stays null.
     */
    public void removeMember(NpcSprite npc) {
        int oldLen = this.team.length;
        NpcSprite[] newMembers = new NpcSprite[oldLen - 1];
        int[] newFlags = new int[oldLen - 1];
        int idx = 0;
        for (int i = 0; i < oldLen; i++) {
            if (this.team[i] != npc) {
                newMembers[idx] = this.team[i];
                newFlags[idx] = this.memberFlags[i];
                idx++;
            }
        }
        this.team = null;
        this.memberFlags = null;
        this.team = newMembers;
        this.memberFlags = newFlags;
        System.gc();
    }

    /**
     * Removes only the first member whose id equals id.
     */
    public void deleteMember(int id) {
        for (int i = 0; i < this.team.length; i++) {
            if (id == this.team[i].id) {
                removeMember(this.team[i]);
                return;
            }
        }
    }

    /**
     * Sets flag 1 on every member with this id. It hides every member, matching or not.
     */
    public void addMember(int id) {
        System.out.println("inTeam" + id);
        if (id == 100) {
            this.leaderIndex = 1;
        }
        for (int i = 0; i < this.team.length; i++) {
            if (id == this.team[i].id) {
                this.memberFlags[i] = 1;
            }
            this.team[i].setVisible(false);
        }
    }

    /**
     * Mirror of addMember(int): flag 0 for matches, and every member hidden.
     */
    public void removeMember(int id) {
        System.out.println("outTeam" + id);
        if (id == 100) {
            this.leaderIndex = 0;
        }
        for (int i = 0; i < this.team.length; i++) {
            if (id == this.team[i].id) {
                this.memberFlags[i] = 0;
            }
            this.team[i].setVisible(false);
        }
    }

    /**
     * Only the first matching member is marked.
     */
    public void joinFight(int id) {
        for (int i = 0; i < this.team.length; i++) {
            if (this.team[i].id == id) {
                this.memberFlags[i] = 1;
                return;
            }
        }
    }

    /**
     * Flag 2 on the first matching member only.
     */
    public void leaveFight(int id) {
        for (int i = 0; i < this.team.length; i++) {
            if (this.team[i].id == id) {
                this.memberFlags[i] = 2;
                return;
            }
        }
    }
}
