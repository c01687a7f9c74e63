/*
 * Holds one character's progression and combat numbers in a 6-row int matrix and keeps derived
 * values in step with their bases. initPreset or readFrom must install the matrix first, because
 * every accessor indexes it directly. setStat is the central writer: changing a base recomputes
 * attack, defense, critical and dodge through the static formulas. HP and MP change through
 * clamped adjusters, and gainExp drives levelling and refills both pools. readFrom and writeTo
 * serialise the matrix, arrays and byte-sized bonuses in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PlayerStats {

    /**
     * Static, so one cap is shared by every instance; readFrom overwrites it and writeTo saves it
     * with each record.
     */
    public static byte levelCap = 75;
    public static int lowHpPercent = 10;

    private int rageCounter;
    private int cooldown;
    public int attackBonus;
    public int defenseBonus;
    public int guardBonus;
    private int pendingCount;
    private int pendingDamage;
    public int hitBonus;
    public int lifeStealPercent;
    public int reflectPercent;
    public int stunChance;
    public int manaRegenPercent;
    public byte suitIndex = -1;
    public boolean enabled;
    public int fatigue;
    public int[] skillLevels;
    public int[] equipIds;
    /**
     * Row layout as the getters use it: row 0 holds level, exp, exp to next, points and victory
     * count. Rows 1 and 2 (HP, MP) hold base, bonus, current, max and max bonus. Row 3 holds outer
     * power base, bonus, attack and attack bonus. Row 4 holds talent base, bonus, defense and
     * defense bonus. Row 5 holds agility base, bonus, critical, critical bonus, dodge and dodge
     * bonus.
     */
    private int[][] stats;
    /*
    [0] 等级
     */

    public PlayerStats() {
        skillLevels = new int[Limits.SKILL_COUNT];
        equipIds = new int[]{-1, -1, -1, -1, -1};
    }

    /**
     * Clears only the transient counters and the attack and defense bonuses; guardBonus, the
     * matrix and the other bonus fields keep their values.
     */
    public final void reset() {
        pendingDamage = 0;
        pendingCount = 0;
        defenseBonus = 0;
        attackBonus = 0;
        rageCounter = 0;
        cooldown = 0;
    }

    public final void setLevel(int level) {
        // Sets the level without recomputing exp to next in [0][2], then refills HP and MP.
        stats[0][0] = level;
        refillPools();
    }

    // Sets the base stats for the given preset type.
    public final void applyPreset(int presetType) {
        // Order matters: row 3 column 0 reads the current talent, so talent (row 4) is set last,
        // which recomputes attack with the final values. Preset 100 gives attack 2*18+18+5 = 59,
        // defense 3*18 = 54 and HP max 18*11 = 198, matching initPreset.
        switch (presetType) {
            case 100:
            case 1033:
                setStat(1, 0, 18);
                setStat(2, 0, 8);
                setStat(5, 0, 5);
                setStat(3, 0, 18);
                setStat(4, 0, 18);
                return;
            case 101:
                setStat(1, 0, 14);
                setStat(2, 0, 13);
                setStat(5, 0, 12);
                setStat(3, 0, 13);
                setStat(4, 0, 13);
                return;
            case 102:
                setStat(1, 0, 9);
                setStat(2, 0, 20);
                setStat(5, 0, 15);
                setStat(3, 0, 9);
                setStat(4, 0, 15);
                return;
            default:
                return;
        }
    }

    public final void setHpBase(int value) {
        // Sets both the base maximum and current HP; with a nonzero max bonus in [1][4], current
        // ends below getHpMax().
        stats[1][3] = value;
        stats[1][2] = value;
    }

    public final void setHp(int value) {
        // Unlike adjustHp, this does no clamping.
        stats[1][2] = value;
    }

    public final void adjustHp(int delta) {
        stats[1][2] += delta;
        
        // Clamped to [0, getHpMax()]: with max 198 and current 150, +100 gives 198 and -200 gives
        // 0.
        if (stats[1][2] > getHpMax()) {
            stats[1][2] = getHpMax();
        }
        if (stats[1][2] < 0) {
            stats[1][2] = 0;
        }
    }

    public final void adjustMp(int delta) {
        stats[2][2] += delta;
        
        if (stats[2][2] > getMpMax()) {
            stats[2][2] = getMpMax();
        }
        if (stats[2][2] < 0) {
            stats[2][2] = 0;
        }
    }

    public final int getStat(int row, int column) {
        // There is no bounds check, and rows 3 and 4 from the presets only have columns 0 to 3.
        return stats[row][column];
    }

    // Setting a base value also updates the values derived from it.
    public final void setStat(int row, int column, int value) {
        // Only the listed row and column pairs are written, and any other combination is ignored.
        // Column 0 replaces a base, while the other listed columns add the value as a delta.
        switch (row) {
            case 0:
                stats[row][column] = value;
                return;
            // 攻击
            case 3:
                switch (column) {
                    case 0:
                        stats[row][column] = value;
                        // Attack = 2*outer power + talent + agility, e.g. 2*13+13+12 = 51 for
                        // preset 101's bases.
                        stats[row][column + 2] = sumWeighted(stats[3][column], stats[4][0], stats[5][0]);
                        recalcDerived();
                        return;
                    case 1:
                    case 3:
                        stats[row][column] += value;
                        return;
                    default:
                        return;
                }
            // 防御
            case 4:
                switch (column) {
                    case 0:
                        stats[row][column] = value;
                        // Defense is three times talent, and attack is recomputed because talent
                        // is one of its inputs.
                        stats[row][column + 2] = triple(stats[row][column]);
                        stats[3][column + 2] = sumWeighted(stats[3][column], stats[row][column], stats[5][0]);
                        recalcDerived();
                        return;
                    case 1:
                    case 3:
                        stats[row][column] += value;
                        return;
                    default:
                        return;
                }
            // 必杀
            case 5:
                switch (column) {
                    case 0:
                        stats[row][column] = value;
                        recalcDerived();
                        return;
                    case 1:
                        stats[row][column] += value;
                        // A bonus change rebuilds the critical and dodge bonuses from the bonus
                        // columns alone, replacing anything added to [5][3] or [5][5] directly.
                        stats[5][3] = calcCritical(stats[5][1], stats[3][1], stats[4][1], stats[2][1]);
                        stats[5][5] = calcDodge(stats[5][1], stats[4][1], stats[1][1]);
                        return;
                    case 3:
                    case 5:
                        stats[row][column] += value;
                        return;
                    default:
                        return;
                }
            // 体力
            case 1:
            case 2:
                switch (column) {
                    case 0:
                        // A zero base is ignored. Otherwise max = 11*base, e.g. 18 gives 198, and
                        // the current value is left unchanged.
                        if (value != 0) {
                            stats[row][column] = value;
                            stats[row][column + 3] = scaleTimesEleven(stats[row][column]);
                            recalcDerived();
                        }
                        return;
                    case 1:
                    case 4:
                        stats[row][column] += value;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Recalculate the base critical (stats[5][2]) and dodge
     * (stats[5][4]) percentages from the base stats.
     */
    private final void recalcDerived() {
        // Both results carry a floor of 10. With preset 100 bases (agility 5, outer power 18,
        // talent 18, spirit 8, row 1 base 18), critical is (20+18+36+16)/20 = 4, +10 = 14, and
        // dodge is (10+18+18)/20 = 2, +10 = 12.
        stats[5][2] = calcCritical(stats[5][0], stats[3][0], stats[4][0], stats[2][0]) + 10;
        stats[5][4] = calcDodge(stats[5][0], stats[4][0], stats[1][0]) + 10;
    }

    public final void addFatigue(int delta) {
        fatigue += delta;
        // The two clamps together leave fatigue at 0 after every call, whatever the delta.
        if (fatigue > 0) {
            fatigue = 0;
        }
        
        if (fatigue < 0) {
            fatigue = 0;
        }
    }

    // 获取下一级所需经验
    public final int getExpToNext() {
        return stats[0][2];
    }

    public final int getExp() {
        return stats[0][1];
    }

    // 灵力
    public final int getSpiritTotal() {
        return stats[2][0] + stats[2][1];
    }

    public final int getOuterPowerTotal() {
        return stats[3][0] + stats[3][1];
    }

    public final int getTalentTotal() {
        return stats[4][0] + stats[4][1];
    }

    public final int getAgilityTotal() {
        return stats[5][0] + stats[5][1];
    }

    // Adds experience; returns true when a level is gained.
    public final boolean gainExp(int expEarned) {
        // At the cap, experience still accumulates but stops at the exp-to-next value, and no
        // level is gained.
        if (stats[0][0] >= levelCap) {
            stats[0][1] += expEarned;
            if (stats[0][1] >= stats[0][2]) {
                stats[0][1] = stats[0][2];
                return false;
            }
            return false;
        }
        stats[0][1] += expEarned;
        // Levels up once: leftover exp carries over and the next requirement becomes
        // level*level*20+60, so reaching level 2 needs 140. The recursive gainExp(0) applies
        // further levels that the leftover covers, and true is returned once.
        if (stats[0][1] >= stats[0][2]) {
            stats[0][0]++;
            stats[0][1] -= stats[0][2];
            stats[0][2] = stats[0][0] * stats[0][0] * 20 + 60;
            stats[0][3] += 4;
            stats[0][4]++;
            gainExp(0);
            refillPools();
            return true;
        }
        return false;
    }

    // 设定经验值
    public final void setExp(int exp) {
        stats[0][1] = exp;
    }

    public final void addVictories(int n) {
        stats[0][4] += n;
    }

    public final void addPoints(int n) {
        stats[0][3] += n;
    }

    // 获取等级
    public final int getLevel() {
        return stats[0][0];
    }

    public final int getHp() {
        return stats[1][2];
    }

    public final int getHpMax() {
        return stats[1][3] + stats[1][4];
    }

    public final int getMpMax() {
        return stats[2][3] + stats[2][4];
    }

    public final int getMp() {
        return stats[2][2];
    }

    
    /**
     * 设置攻击
     */
    public final int setAttack(int attack) {
        
        System.out.println("设置攻击" + attack);
        
        // Overwrites the computed attack in [3][2]; the next base change to row 3 or 4 through
        // setStat replaces it.
        stats[3][2] = attack;
        return attack;
    }

    // 获取当前攻击
    public final int getAttack() {
        return stats[3][2] + stats[3][3] + attackBonus;
    }

    public final int getDefense() {
        // guardBonus adds to defense like defenseBonus, but reset() leaves it in place.
        return stats[4][2] + stats[4][3] + defenseBonus + guardBonus;
    }

    public final void setDodge(int value) {
        stats[5][4] = value;
    }

    // 闪躲
    public final int getDodge() {
        return stats[5][4] + stats[5][5];
    }

    public final void setCritical(int value) {
        stats[5][2] = value;
    }

    public final int getCritical() {
        return stats[5][2] + stats[5][3];
    }

    public static final int calcDodge(int agility, int talent, int bone) {
        // Integer division truncates, so a weighted sum below 20 contributes 0.
        return ((agility << 1) + talent + bone) / 20;
    }

    public static final int calcCritical(int agility, int outerPower, int talent, int spirit) {
        // Agility is weighted 4, outer power and spirit 2 each, and talent 1; the sum is divided
        // by 20 with truncation.
        return ((agility << 2) + talent + (outerPower << 1) + (spirit << 1)) / 20;
    }

    public static final int scaleTimesEleven(int v) {
        return v * 11;
    }

    public static final int scaleTimesElevenSecond(int v) {
        return v * 11;
    }

    public static final int sumWeighted(int a, int b, int c) {
        return (a << 1) + b + c;
    }

    public static final int triple(int v) {
        return v * 3;
    }

    public static final void initPreset(int mode, PlayerStats out) {
        switch (mode) {
            case 100: {
                int[][] preset = new int[][]{
                    {1, 0, 80, 0, 1},
                    {18, 0, 198, 198, 0},
                    {8, 0, 88, 88, 0},
                    {18, 0, 59, 0},
                    {18, 0, 54, 0},
                    {5, 0, 14, 0, 12, 0}
                };
                out.stats = preset;
                return;
            }
            case 101: {
                int[][] preset = new int[][]{
                    {15, 0, 4560, 0, 15},
                    {17, 0, 187, 187, 0},
                    {40, 0, 440, 440, 0},
                    {15, 0, 78, 0},
                    {18, 0, 55, 0},
                    {30, 0, 14, 0, 12, 0}
                };
                out.stats = preset;
                return;
            }
            case 102: {
                int[][] preset = new int[][]{
                    {16, 0, 5180, 0, 16},
                    {20, 0, 220, 220, 0},
                    {20, 0, 220, 220, 0},
                    {24, 0, 109, 0},
                    {31, 0, 94, 0},
                    {30, 0, 14, 0, 12, 0}
                };
                out.stats = preset;
                return;
            }
            case 103: {
                int[][] preset = new int[][]{
                    {1, 0, 80, 0, 1},
                    {18, 0, 10000, 10000, 0},
                    {8, 0, 10000, 10000, 0},
                    {18, 0, 59, 0},
                    {18, 0, 54, 0},
                    {5, 0, 14, 0, 12, 0}
                };
                out.stats = preset;
                return;
            }
            default: {
                out.stats = new int[6][6];
                return;
            }
        }
    }

    public static final void readFrom(DataInputStream is, PlayerStats out) {
        try {
            // Fields are read in exactly the order writeTo emits them, so any change to one side
            // needs the same change on the other.
            out.stats = MenuScreen.readIntMatrix(is);
            out.equipIds = MenuScreen.readIntArray(is);
            out.skillLevels = MenuScreen.readIntArray(is);
            levelCap = is.readByte();
            // Reverses the +10 applied on write, so a stored 9 restores -1.
            out.suitIndex = (byte) (is.readByte() - 10);
            out.enabled = is.readBoolean();
            out.hitBonus = is.readByte();
            out.lifeStealPercent = is.readByte();
            out.reflectPercent = is.readByte();
            out.stunChance = is.readByte();
            out.manaRegenPercent = is.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void writeTo(DataOutputStream os, PlayerStats in) {
        try {
            MenuScreen.writeIntMatrix(os, in.stats);
            MenuScreen.writeIntArray(os, in.equipIds);
            MenuScreen.writeIntArray(os, in.skillLevels);
            os.writeByte(levelCap);
            os.writeByte(in.suitIndex + 10);
            os.writeBoolean(in.enabled);
            // Each of these is a single signed byte, so values outside -128..127 do not survive a
            // round trip.
            os.writeByte(in.hitBonus);
            os.writeByte(in.lifeStealPercent);
            os.writeByte(in.reflectPercent);
            os.writeByte(in.stunChance);
            os.writeByte(in.manaRegenPercent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Negates every slot value.
    public final void negateSkillLevels() {
        // Applying it twice restores the original values.
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = -skillLevels[i];
        }
    }

    // Refills HP and MP to their maxima.
    public final void refillPools() {
        // Adding the full maximum and letting the clamp cut it back sets any non-negative current
        // value to exactly the maximum.
        adjustHp(getHpMax());
        adjustMp(getMpMax());
    }
}
