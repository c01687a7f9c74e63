/*
 * Combines equipment and hands out reward items through a GameState. tryMerge checks that two
 * pieces match and asks the state to add an upgraded piece. spawnIfSorted orders a set by
 * id and, if the keys run 10, 11, 12 and so on, adds a random piece made from findSpecialGoods(9).
 */
package unnamed;

import java.util.Random;

// 合并两件相同的物品，或在物品按顺序集齐时生成新物品
public final class Synthesizer {
    public final boolean tryMerge(Equipment a, Equipment b, GameState inventory) {
        if ((a == null) || (b == null)) return false;
        // Both pieces need the same effectType within 0..5, plus equal baseValue and id. Any
        // mismatch, or a type of -1, returns false and spawns nothing.
        if ((a.effectType == -1) || (b.effectType == -1) || (a.effectType >= 6) || (b.effectType >= 6) || (a.effectType != b.effectType) || (a.baseValue != b.baseValue) || (a.id != b.id)) return false;

        // Two level-5 pieces of baseValue 10 spawn from b with effectType + 7 and the same value.
        // Otherwise a spawns with the higher forgeLevel, effectType + 1 and baseValue + 1; for
        // example, type 2 value 4 becomes type 3 value 5.
        if ((a.forgeLevel == 5) && (b.forgeLevel == 5) && (a.baseValue == 10)) {
            inventory.addToSlot(b, b.forgeLevel, b.effectType + 7, b.baseValue, max(a.tier, b.tier));
        } else {
            inventory.addToSlot(a, max(a.forgeLevel, b.forgeLevel), b.effectType + 1, b.baseValue + 1, max(a.tier, b.tier));
        }
        return true;
    }

    /**
     * Sorts the caller's array in place, so its order changes even when this returns false.
     */
    public final boolean spawnIfSorted(Item[] items, GameState inventory) {
        for (int i = 0; i < items.length; i++)
            for (int j = items.length - 1; j > i; j--)
                if (items[j].id < items[i].id) {
                    Item temp = items[i];
                    items[i] = items[j];
                    items[j] = temp;
                }
        for (int i = 0; i < items.length; i++)
            if (items[i].id != i + 10) return false;
        Random rng = new Random();
        // Math.abs keeps the remainders non-negative, so the two random arguments fall in 1..5 and
        // 1..7.
        inventory.addToSlot(inventory.findSpecialGoods(9), 0, Math.abs(rng.nextInt() % 5) + 1, (Math.abs(rng.nextInt() % 7) + 1), 0);
        return true;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }
}
