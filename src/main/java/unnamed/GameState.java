/*
 * Keeps a party's inventory and money. Owned equipment lives in five per-kind lists of six-int
 * entries. Cards, skills, mission goods and combo goods are counted in the count field of
 * catalogue objects, which the constructor loads once. An equipment entry is added with wearer 0,
 * gets a wearer id when equipped, and is kept ordered by sortSlots; removal sorts the target to
 * the end and shrinks the array, so a stored slot index holds only until the next add, equip,
 * unequip or removal. Equipping and unequipping add or subtract the piece's stats on a PlayerStats
 * and recompute its suit index. save and load move the slot lists, counted stock and money in one
 * fixed order.
 */
package unnamed;

import com.GameMainCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameState
{
  private int[][] ownedHeadwear; // each entry is int[]{item id, forge level, wearer id or 0, upgrade kind, upgrade value, tier}
  /**
   * Same six-int entry layout as ownedHeadwear; removing the only entry sets the list to null
   * rather than leaving an empty array, and each of the five lists starts null until something is
   * added or loaded.
   */
  private int[][] ownedArmour;
  private int[][] ownedWeapons;
  private int[][] ownedBoots;
  private int[][] ownedAccessories;
  /**
   * Equipment catalogue; slot entries store only an id, and a readable piece is got by matching
   * that id here and calling upgrade with the entry's level, upgrade and tier.
   */
  private Equipment[] goods;
  /**
   * The count field of each catalogue card is the number owned; addCount and resetCounts change it
   * in place, the same way as for the three arrays below.
   */
  private Card[] cards;
  /**
   * Index i here lines up with index i of PlayerStats.skillLevels, which getLearnedSkills relies
   * on.
   */
  private Limits[] skills;
  private DefaultSettings[] missionGoods;
  private BonusItem[] comboGoods;
  /**
   * Changed only by setMoney, advanceRound and load.
   */
  private int money;

  /**
   * Slot lists stay null and money 0 until items are added or load runs.
   */
  public GameState() {
    this.skills = MissionManager.loadTicks();
    this.missionGoods = MissionManager.loadMissionGoods();
    this.cards = MissionManager.loadMedicines();
    this.comboGoods = MissionManager.loadComboGoods();
    this.goods = MissionManager.loadEquipments();
  }

  /**
   * For counted types (0 cards, 2 skills, 3 mission goods, 4 combo goods), countOrLevel is added
   * to the catalogue count. For equipment it becomes the level of a new entry, and the upgrade and
   * tier arguments fill that entry, with wearer 0. Each call adds a separate entry, so two
   * identical pieces give two entries.
   */
  public final void addToSlot(Item item, int countOrLevel, int upgradeKind, int upgradeValue, int tier) {
    // A null item is ignored, so a failed lookup such as findItem returning null can be passed
    // straight in.
    if(item == null) {
      return ;
    }
    switch(item.type) {
    case 0:
      addCount(cards, item.id, countOrLevel);
      break;
    case 4:
      addCount(comboGoods, item.id, countOrLevel);
      break;
    case 1:
      switch(((Equipment)item).kind) {
      case 0:
        if(ownedHeadwear == null) {
          // The first piece of a kind gets a one-entry list, which needs no sort.
          ownedHeadwear = new int[1][];
          ownedHeadwear[0] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
        } else {
          // resizeSlots leaves the new last cell null until the next line fills it; the sort then
          // places the new unworn entry among the other unworn ones by id and level.
          ownedHeadwear = resizeSlots(ownedHeadwear, 1);
          ownedHeadwear[ownedHeadwear.length - 1] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
          sortSlots(ownedHeadwear);
        }
        break;
      // Kinds 1 to 4 repeat the headwear steps on their own lists.
      case 1:
        if(ownedArmour == null) {
          ownedArmour = new int[1][];
          ownedArmour[0] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
        } else {
          ownedArmour = resizeSlots(ownedArmour, 1);
          ownedArmour[ownedArmour.length - 1] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
          sortSlots(ownedArmour);
        }
        break;
      case 2:
        if(ownedWeapons == null) {
          ownedWeapons = new int[1][];
          ownedWeapons[0] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
        } else {
          ownedWeapons = resizeSlots(ownedWeapons, 1);
          ownedWeapons[ownedWeapons.length - 1] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
          sortSlots(ownedWeapons);
        }
        break;
      case 3:
        if(ownedBoots == null) {
          ownedBoots = new int[1][];
          ownedBoots[0] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
        } else {
          ownedBoots = resizeSlots(ownedBoots, 1);
          ownedBoots[ownedBoots.length - 1] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
          sortSlots(ownedBoots);
        }
        break;
      case 4:
        if(ownedAccessories == null) {
          ownedAccessories = new int[1][];
          ownedAccessories[0] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
        } else {
          ownedAccessories = resizeSlots(ownedAccessories, 1);
          ownedAccessories[ownedAccessories.length - 1] = new int[]{item.id, countOrLevel, 0, upgradeKind, upgradeValue, tier};
          sortSlots(ownedAccessories);
        }
        break;
      }
      break;
    case 2:
      addCount(skills, item.id, countOrLevel);
      break;
    case 3:
      addCount(missionGoods, item.id, countOrLevel);
      break;
  }

  }

  /**
   * amount only matters for counted types, where it is subtracted from the catalogue count; index
   * only matters for equipment, where it is the entry's current position in that kind's list.
   */
  public final void removeFromSlot(Item item, int amount, int index) {
    switch(item.type) {
    case 0:
      addCount(cards, item.id, -amount);
      break;
    case 4:
      addCount(comboGoods, item.id, -amount);
      break;
    case 1:
      switch(((Equipment)item).kind) {
      case 0:
        // A list of one entry is dropped whole, whatever index says; the list for this kind must
        // not be null here.
        if(ownedHeadwear.length == 1) {
          ownedHeadwear = null;
        } else {
          // A wearer of Integer.MAX_VALUE makes the first pass of sortSlots move this entry to the
          // end, where it is cut off. Example: wearers [0, 0, 7] and index 1 give [0, 7, MAX]
          // after sorting, and the last entry is dropped, leaving two.
          ownedHeadwear[index][2] = Integer.MAX_VALUE;
          sortSlots(ownedHeadwear);
          ownedHeadwear[ownedHeadwear.length - 1] = null;
          ownedHeadwear = resizeSlots(ownedHeadwear, -1);
        }
        break;
      case 1:
        if(ownedArmour.length == 1) {
          ownedArmour = null;
        } else {
          ownedArmour[index][2] = Integer.MAX_VALUE;
          sortSlots(ownedArmour);
          ownedArmour[ownedArmour.length - 1] = null;
          ownedArmour = resizeSlots(ownedArmour, -1);
        }
        break;
      case 2:
        if(ownedWeapons.length == 1) {
          ownedWeapons = null;
        } else {
          ownedWeapons[index][2] = Integer.MAX_VALUE;
          sortSlots(ownedWeapons);
          ownedWeapons[ownedWeapons.length - 1] = null;
          ownedWeapons = resizeSlots(ownedWeapons, -1);
        }
        break;
      case 3:
        if(ownedBoots.length == 1) {
          ownedBoots = null;
        } else {
          ownedBoots[index][2] = Integer.MAX_VALUE;
          sortSlots(ownedBoots);
          ownedBoots[ownedBoots.length - 1] = null;
          ownedBoots = resizeSlots(ownedBoots, -1);
        }
        break;
      case 4:
        if(ownedAccessories.length == 1) {
          ownedAccessories = null;
        } else {
          ownedAccessories[index][2] = Integer.MAX_VALUE;
          sortSlots(ownedAccessories);
          ownedAccessories[ownedAccessories.length - 1] = null;
          ownedAccessories = resizeSlots(ownedAccessories, -1);
        }
        break;
      }
      break;
    case 2:
      addCount(skills, item.id, -amount);
      break;
    case 3:
      addCount(missionGoods, item.id, -amount);
      break;
    }
  }

  /**
   * Removes the first entry equal in id, level, wearer, upgrade kind and upgrade value (tier is
   * not compared) whose id is in the catalogue, and reports whether one went. removeFromSlot picks
   * the list to shrink by that catalogue piece's kind, so slots must be the list of the same kind.
   */
  private final boolean consumeMatch(int[][] slots, int id, int level, int wearerId, int upgradeKind, int upgradeValue) {
    for(int i = 0; slots != null && i < slots.length; ++i) {
      if(slots[i][0] == id && slots[i][1] == level && slots[i][2] == wearerId && slots[i][3] == upgradeKind && slots[i][4] == upgradeValue) {
        for(int j = 0; j < goods.length; ++j) {
          if(goods[j].id == id) {
            // Returning at once matters: removeFromSlot reorders and replaces the list, so i no
            // longer points into the current array.
            removeFromSlot(goods[j], 0, i);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Takes one piece of this kind and id whose level, wearer, upgrade kind and upgrade value are
   * all zero, so a worn or forged piece is never taken; an unknown kind or no match gives false.
   */
  public final boolean takeEquipment(int kind, int id, int level, int wearerId, int upgradeKind, int upgradeValue) {
    switch(kind) {
    case 0:
      return consumeMatch(ownedHeadwear, id, 0, 0, 0, 0);
    case 1:
      return consumeMatch(ownedArmour, id, 0, 0, 0, 0);
    case 2:
      return consumeMatch(ownedWeapons, id, 0, 0, 0, 0);
    case 3:
      return consumeMatch(ownedBoots, id, 0, 0, 0, 0);
    case 4:
      return consumeMatch(ownedAccessories, id, 0, 0, 0, 0);
    default:
      return false;
    }
  }

  /**
   * Matches the first entry equal in id, level, upgrade kind, upgrade value and tier, whether worn
   * or not, and returns the catalogue piece passed through upgrade with those same values; a null
   * list or no match gives null.
   */
  private final Equipment findGoods(int[][] slots, int id, int level, int upgradeKind, int upgradeValue, int tier) {
    if(slots == null) {
      return null;
    }

    for(int i = 0; i < slots.length; ++i) {
      if(slots[i][0] == id && slots[i][1] == level && slots[i][3] == upgradeKind && slots[i][4] == upgradeValue && slots[i][5] == tier) {
        for(int j = 0; j < goods.length; ++j) {
          if(goods[j].id == id) {
            return goods[j].upgrade(level, upgradeKind, upgradeValue, tier);
          }
        }
      }
    }
    return null;
  }

  /**
   * Upgrade kind and value are looked up as zero, so only pieces without that upgrade match; a
   * kind outside 0 to 4 gives null.
   */
  public final Equipment getGoodsAt(int kind, int id, int level, int upgradeKind, int upgradeValue, int tier) {
    switch(kind) {
    case 0:
      return findGoods(ownedHeadwear, id, level, 0, 0, tier);
    case 1:
      return findGoods(ownedArmour, id, level, 0, 0, tier);
    case 2:
      return findGoods(ownedWeapons, id, level, 0, 0, tier);
    case 3:
      return findGoods(ownedBoots, id, level, 0, 0, tier);
    case 4:
      return findGoods(ownedAccessories, id, level, 0, 0, tier);
    default:
      return null;
    }
  }

  // The first piece with this id in the slot list of this kind, whatever its forging, or null.
  public final Equipment findEquipment(int kind, int id) {
    // A kind outside 0 to 4 maps to null and so returns null.
    int[][] slots = kind == 0 ? ownedHeadwear : kind == 1 ? ownedArmour : kind == 2 ? ownedWeapons : kind == 3 ? ownedBoots : kind == 4 ? ownedAccessories : null;
    if(slots == null) {
      return null;
    }
    for(int i = 0; i < slots.length; ++i) {
      if(slots[i][0] == id) {
        for(int j = 0; j < goods.length; ++j) {
          if(goods[j].id == id) {
            return goods[j].upgrade(slots[i][1], slots[i][3], slots[i][4], slots[i][5]);
          }
        }
      }
    }
    return null;
  }

  /**
   * Adds to every catalogue entry with the id, not only the first. An unknown id changes nothing.
   * Counts have no bound here; wouldOverflow is the separate check.
   */
  private static void addCount(Item[] arr, int id, int amount) {
    for(int i = 0; i < arr.length; ++i) {
      if(arr[i].id == id) {
        arr[i].count += amount;
      }
    }
  }

  public final int getMoney() {
    return this.money;
  }

  public final void setMoney(int value) {
    this.money = value;
  }

  /**
   * Adds value to money; a negative value subtracts, with no floor at zero.
   */
  public final void advanceRound(int value)
  {
    this.money += value;
  }

  /**
   * item must be a Card. Kinds 0 and 1 restore a share of max HP or MP, and kind 2 branches on
   * effectMode. Any other kind returns true without consuming. Consuming goes through
   * removeFromSlot with amount 1 and forwards slotIndex.
   */
  public final boolean applyEffect(PlayerStats player, Item item, int slotIndex, int memberId) {
    switch(((Card)item).kind) {
    case 0:
      // Multiplying before dividing keeps small percentages: max 480 and percent 25 give 480 * 25
      // / 100 = 120.
      player.adjustHp(player.getHpMax() * ((Card)item).percent / 100);
      removeFromSlot(item, 1, slotIndex);
      break;
    case 1:
      player.adjustMp(player.getMpMax() * ((Card)item).percent / 100);
      removeFromSlot(item, 1, slotIndex);
      break;
    case 2:
      switch(((Card)item).effectMode) {
      case 0:
        int i;
        // memberId picks which skill indices drop back to level 1: 100 resets 1 to 4, 101 resets 1
        // and 2, and 102 resets 0 and 5. Skills at 0 stay unlearned. Any other id resets nothing,
        // yet the card is still used.
        switch(memberId) {
        case 100:
          for(i = 1; i <= 4; ++i) {
            if(player.skillLevels[i] > 0) {
              player.skillLevels[i] = 1;
            }
          }
          break;
        case 101:
          if(player.skillLevels[1] > 0) {
            player.skillLevels[1] = 1;
          }
          if(player.skillLevels[2] > 0) {
            player.skillLevels[2] = 1;
          }
          break;
        case 102:
          if(player.skillLevels[0] > 0) {
            player.skillLevels[0] = 1;
          }
          if(player.skillLevels[5] > 0) {
            player.skillLevels[5] = 1;
          }
          break;
        }

        player.setStat(0, 4, player.getLevel());
        removeFromSlot(item, 1, slotIndex);
        return true;
      case 1:
        // Base points come from column 0 of a GameMainCanvas.npcStats row chosen by memberId (100
        // takes row 1, 101 row 2, 102 row 0, other ids 0), plus four per level: base 6 at level 10
        // gives 6 + (10 << 2) = 46.
        int bonusPoints = 0;
        switch(memberId) {
        case 100:
          bonusPoints = GameMainCanvas.npcStats[1][0];
          break;
        case 101:
          bonusPoints = GameMainCanvas.npcStats[2][0];
          break;
        case 102:
          bonusPoints = GameMainCanvas.npcStats[0][0];
          break;
        }

        player.setStat(0, 3, bonusPoints + (player.getLevel() << 2));
        player.applyPreset(memberId);
        removeFromSlot(item, 1, slotIndex);
        return true;
      case 2:
        // effectMode 2 refuses: it returns false and keeps the card.
        return false;
      default:
        return true;
      }
    }
    return true;
  }

  /**
   * index is the entry's position before this call; sortSlots moves entries afterwards. If
   * player.equipIds[kind] shows a piece worn in this kind, the piece wearerId wears there loses
   * its stats and its wearer mark before the new piece's stats go on.
   */
  private final void equipItem(Equipment eq, int[][] slots, int index, PlayerStats player, int wearerId, int kind) {
    if(player.equipIds[kind] > 0)
    {
      // Stats must come off before the wearer field is cleared, because getGoodsInSlot finds the
      // old piece by that field.
      removeStats(player, getGoodsInSlot(kind, wearerId));
      for(int i = 0; i < slots.length; ++i) {
        if(slots[i][2] == wearerId) {
          slots[i][2] = 0;
          break;
        }
      }
    }
    applyStats(player, eq);
    slots[index][2] = wearerId;
    sortSlots(slots);
    // The suit index is rebuilt from scratch, and the checks run in a fixed priority: stun 60 with
    // hit 120 gives 4, since stun is tested first.
    player.suitIndex = -1;
    if(player.stunChance >= 50) {
      player.suitIndex = 4;
    } else if(player.manaRegenPercent >= 50) {
      player.suitIndex = 2;
    } else if(player.hitBonus >= 100) {
      player.suitIndex = 0;
    } else if(player.lifeStealPercent >= 100) {
      player.suitIndex = 1;
    } else if(player.reflectPercent >= 100) {
      player.suitIndex = 3;
    } else {
      // count equipped pieces whose effectType is 5
      int count = 0;
      Equipment item;
      // The loop stops at the first kind where wearerId wears nothing, so count reaches 5 only
      // when all five kinds are worn and each piece has effectType 5.
      for(int s = 0; s < player.equipIds.length && (item = getGoodsInSlot(s, wearerId)) != null; ++s)
        if(item.effectType == 5) {
          ++count;
        }
      // enabled is cleared on every pass through this branch and set again only for the full set.
      player.enabled = false;
      if(count == 5) {
        player.enabled = true;
        player.suitIndex = 5;
        return;
      }
    }
  }

  /**
   * Returns 1 with no change when the piece needs a higher level than the player has and
   * ignoreLevel is false. Otherwise it equips the piece and returns 2; a kind outside 0 to 4 also
   * returns 2, with nothing equipped.
   */
  public final int useGoods(Equipment eq, int index, int kind, PlayerStats player, int wearerId, boolean ignoreLevel) {
    if(eq.requiredLevel > player.getLevel() && !ignoreLevel) {
      return 1;
    }
    switch(kind) {
    case 0:
      equipItem(eq, ownedHeadwear, index, player, wearerId, 0);
      break;
    case 1:
      equipItem(eq, ownedArmour, index, player, wearerId, 1);
      break;
    case 2:
      equipItem(eq, ownedWeapons, index, player, wearerId, 2);
      break;
    case 3:
      equipItem(eq, ownedBoots, index, player, wearerId, 3);
      break;
    case 4:
      equipItem(eq, ownedAccessories, index, player, wearerId, 4);
      break;
    }
    return 2;
  }

  /**
   * An entry is matched by comparing its wearer field with player.equipIds[kind], but the stats
   * removed belong to the piece getGoodsInSlot finds for wearerId, so one piece is handled only
   * when those two ids agree. slots must not be null.
   */
  private final void unequipFrom(int[][] slots, PlayerStats player, int kind, int wearerId) {
    for(int i = 0; i < slots.length; ++i) {
      for(int j = 0; j < this.goods.length; ++j) {
        if(slots[i][0] == this.goods[j].id && slots[i][2] == player.equipIds[kind]) {
          removeStats(player, getGoodsInSlot(kind, wearerId));
          // Setting the wearer to 0 lets sortSlots move the entry among the unworn ones; the outer
          // loop then goes on over the reordered list.
          slots[i][2] = 0;
          sortSlots(slots);
          player.suitIndex = -1;
          break;
        }
      }
    }
  }

  /**
   * Always returns -1; a kind outside 0 to 4 changes nothing.
   */
  public final int unequip(int kind, PlayerStats player, int wearerId) {
    switch(kind) {
    case 0:
      unequipFrom(this.ownedHeadwear, player, 0, wearerId);
      break;
    case 1:
      unequipFrom(this.ownedArmour, player, 1, wearerId);
      break;
    case 2:
      unequipFrom(this.ownedWeapons, player, 2, wearerId);
      break;
    case 3:
      unequipFrom(this.ownedBoots, player, 3, wearerId);
      break;
    case 4:
      unequipFrom(this.ownedAccessories, player, 4, wearerId);
      break;
    }
    return -1;
  }

  /**
   * Undoes applyStats: it makes the same setStat calls with negated amounts, and halves each
   * percentage before subtracting when it is at or above twice the level where applyStats doubles
   * it. Example: mana regen 0 plus an effect of 30 becomes 60 on equip; on removal 60 is at least
   * 50, so it halves to 30, and 30 - 30 leaves 0. equipment must not be null.
   */
  private static void removeStats(PlayerStats player, Equipment equipment) {
    player.setStat(4, 3, -(equipment.defense + PlayerStats.triple(equipment.talent)));
    player.setStat(3, 3, -(equipment.attack + PlayerStats.sumWeighted(equipment.outerPower, equipment.agility, equipment.talent)));
    player.setStat(1, 4, -(equipment.vitality + PlayerStats.scaleTimesEleven(equipment.bone)));
    player.setStat(2, 4, -(equipment.innerPower + PlayerStats.scaleTimesElevenSecond(equipment.spirit)));
    player.setStat(1, 1, -equipment.bone);
    player.setStat(2, 1, -equipment.spirit);
    player.setStat(3, 1, -equipment.outerPower);
    player.setStat(4, 1, -equipment.talent);
    player.setStat(5, 1, -equipment.agility);
    if(player.manaRegenPercent >= 50) {
      player.manaRegenPercent >>= 1;
    }
    player.manaRegenPercent -= equipment.manaRegenEffect;
    if(player.hitBonus >= 100) {
      player.hitBonus >>= 1;
    }
    player.hitBonus -= equipment.hitEffect;
    if(player.stunChance >= 60) {
      player.stunChance >>= 1;
    }
    player.stunChance -= equipment.stunEffect;
    if(player.reflectPercent >= 100) {
      player.reflectPercent >>= 1;
    }
    player.reflectPercent -= equipment.reflectEffect;
    if(player.lifeStealPercent >= 100) {
      player.lifeStealPercent >>= 1;
    }
    player.lifeStealPercent -= equipment.lifeStealEffect;
  }

  /**
   * Derived stats take the piece's base values through the PlayerStats helpers, e.g. defense plus
   * triple(talent). Each percentage is added, then doubled once the running total reaches its
   * threshold (mana 25, hit 50, stun 30, reflect 50, life steal 50). A mana effect of 20 on 0
   * stays 20, but a second such piece makes 40, which doubles to 80.
   */
  private static void applyStats(PlayerStats player, Equipment equipment) {
    player.setStat(1, 1, equipment.bone);
    player.setStat(2, 1, equipment.spirit);
    player.setStat(3, 1, equipment.outerPower);
    player.setStat(4, 1, equipment.talent);
    player.setStat(4, 3, equipment.defense + PlayerStats.triple(equipment.talent));
    player.setStat(3, 3, equipment.attack + PlayerStats.sumWeighted(equipment.outerPower, equipment.agility, equipment.talent));
    player.setStat(1, 4, equipment.vitality + PlayerStats.scaleTimesEleven(equipment.bone));
    player.setStat(2, 4, equipment.innerPower + PlayerStats.scaleTimesElevenSecond(equipment.spirit));
    player.setStat(5, 1, equipment.agility);
    player.manaRegenPercent += equipment.manaRegenEffect;
    if(player.manaRegenPercent >= 25) {
      player.manaRegenPercent <<= 1;
    }
    player.hitBonus += equipment.hitEffect;
    if(player.hitBonus >= 50) {
      player.hitBonus <<= 1;
    }
    player.stunChance += equipment.stunEffect;
    if(player.stunChance >= 30) {
      player.stunChance <<= 1;
    }
    player.reflectPercent += equipment.reflectEffect;
    if(player.reflectPercent >= 50) {
      player.reflectPercent <<= 1;
    }
    player.lifeStealPercent += equipment.lifeStealEffect;
    if(player.lifeStealPercent >= 50) {
      player.lifeStealPercent <<= 1;  
    }
  }

  /**
   * A positive skillLevels[i] means the skill at catalogue index i is learned; skillLevels must be
   * no longer than the catalogue. Returns the catalogue objects themselves, or null rather than an
   * empty array when none are learned.
   */
  public final Limits[] getLearnedSkills(PlayerStats player) {
    Vector v = new Vector(2, 2);
    for(int i = 0; i < player.skillLevels.length; ++i) {
      if(player.skillLevels[i] > 0) {
        v.addElement(this.skills[i]);
      }
    }
    if(v.size() > 0) {
      Limits[] arr = new Limits[v.size()];
      for(int i = 0; i < v.size(); ++i) {
        arr[i] = (Limits)v.elementAt(i);
      }
      return arr;
    } else {
      return null;
    }
  }

  /**
   * With maxLevel above 0, the list comes from the catalogue: every piece of the given kind with
   * requiredLevel at most maxLevel, and slots is not read. Otherwise it lists owned entries nobody
   * wears (wearer 0 or less) as upgraded Equipment, in slot order, and skips ids missing from the
   * catalogue. An empty result gives null.
   */
  private final Equipment[] getGoodsList(int[][] slots, int kind, int maxLevel) {
    Vector v = new Vector(5, 2);
    if(maxLevel > 0) {
      for(int i = 0; i < this.goods.length; ++i)
      {
        if(this.goods[i].kind == kind && this.goods[i].requiredLevel <= maxLevel) {
          v.addElement(this.goods[i]);
        }
      }
    } else {
      if(slots == null) {
        return null;
      }
      for(int i = 0; i < slots.length; ++i) {
        for(int j = 0; j < goods.length; ++j) {
          if(slots[i][0] == goods[j].id) {
            if(slots[i][2] <= 0) {
              v.addElement(goods[j].upgrade(slots[i][1], slots[i][3], slots[i][4], slots[i][5]));
            }
            // Stopping at the first catalogue match, worn or not, gives each entry at most one
            // piece.
            break;
          }
        }
      }
    }

    if(v.size() == 0) {
      return null;
    }

    Equipment[] arr = new Equipment[v.size()];
    for(int i = 0; i < v.size(); ++i) {
      arr[i] = (Equipment)v.elementAt(i);
    }
    return arr;
  }

  /**
   * Owned, unworn pieces of one kind in sorted slot order, by id and then level, both descending;
   * null when there are none or the kind is unknown.
   */
  public final Equipment[] getGoodsByCategory(int kind) {
    switch(kind) {
    case 0:
      return getGoodsList(this.ownedHeadwear, 0, 0);
    case 1:
      return getGoodsList(this.ownedArmour, 0, 0);
    case 2:
      return getGoodsList(this.ownedWeapons, 0, 0);
    case 3:
      return getGoodsList(this.ownedBoots, 0, 0);
    case 4:
      return getGoodsList(this.ownedAccessories, 0, 0);
    default:
      return null;
    }
  }

  /**
   * The arguments passed on are fixed, so the result is always catalogue pieces of kind 2 with
   * requiredLevel at most 49.
   */
  public final Equipment[] getAvailableGoods(int kind, int maxLevel) {
    return getGoodsList((int[][])null, 2, 49);
  }

  /**
   * Builds new objects for each catalogue entry with a positive count, each carrying that count
   * and a name with the count after a × sign: name "Tea" with count 3 becomes "Tea×3". Cards and
   * mission goods are copied field by field here; skills and combo goods use copyWithCount. Type
   * 1, unknown types, and types with nothing owned give null.
   */
  private final Item[] copyCountedItems(int type) {
    Vector v = new Vector(5, 2);
    switch(type) {
    case 0:
      for(int i = 0; i < this.cards.length; ++i) {
        if(this.cards[i].count > 0) {
          Card card = this.cards[i];
          int amount = this.cards[i].count;
          Card item;
          (item = new Card()).id = card.id;
          item.name = card.name + "\u00d7" + amount;
          item.kind = card.kind;
          item.count = amount;
          item.price = card.price;
          item.useType = card.useType;
          item.effectMode = card.effectMode;
          item.description = card.description;
          item.grade = card.grade;
          item.percent = card.percent;
          v.addElement(item);
        }
      }
      break;
    case 2:
      for(int i = 0; i < this.skills.length; ++i) {
        if(this.skills[i].count > 0) {
          v.addElement(this.skills[i].copyWithCount(this.skills[i].count));
        }
      }
      break;
    case 3:
      for(int i = 0; i < this.missionGoods.length; ++i) {
        if(this.missionGoods[i].count > 0) {
          DefaultSettings missionItem = this.missionGoods[i];
          int amount = this.missionGoods[i].count;
          DefaultSettings copy;
          (copy = new DefaultSettings()).id = missionItem.id;
          copy.name = missionItem.name + "\u00d7" + amount;
          copy.count = amount;
          copy.price = missionItem.price;
          copy.description = missionItem.description;
          copy.useType = missionItem.useType;
          v.addElement(copy);
        }
      }
      break;
    case 4:
      for(int i = 0; i < this.comboGoods.length; ++i) {
        if(this.comboGoods[i].count > 0) {
          v.addElement(this.comboGoods[i].copyWithCount(this.comboGoods[i].count));
        }
      }
      break;
    }
    if(v.size() == 0) {
      return null;
    }

    Item[] arr = new Item[v.size()];
    for(int i = 0; i < arr.length; ++i) {
      arr[i] = (Item)v.elementAt(i);
    }
    return arr;
  }

  public final Item[] getCountedItems(int type) {
    return copyCountedItems(type);
  }

  private static Item findById(Item[] arr, int id) {
    for(int i = 0; i < arr.length; ++i) {
      if(arr[i].id == id) {
        return arr[i];
      }
    }
    return null;
  }

  private static String findNameById(Item[] arr, int id) {
    for(int i = 0; i < arr.length; ++i) {
      if(arr[i].id == id) {
        return arr[i].name;
      }
    }
    return null;
  }

  /**
   * Returns the catalogue object itself for type 0 cards, 1 equipment, 2 skills, 3 mission goods
   * or 4 combo goods, or null for other types or an unknown id. Each call prints a debug line to
   * standard output.
   */
  public final Item findItem(int type, int id) {
    System.out.println(new StringBuffer().append("add goods id").append(id).toString());
    switch(type) {
    case 0:
      return findById(cards, id);
    case 1:
      return findById(goods, id);
    case 2:
      return findById(skills, id);
    case 3:
      return findById(missionGoods, id);
    case 4:
      return findById(comboGoods, id);
    default:
      return null;
    }
  }

  /**
   * Same lookup as findItem, but returns the plain catalogue name, without the count suffix that
   * copyCountedItems adds.
   */
  public final String findItemName(int type, int id) {
    System.out.println(new StringBuffer().append("add goods id").append(id).toString());
    switch(type) {
    case 0:
      return findNameById(cards, id);
    case 1:
      return findNameById(goods, id);
    case 2:
      return findNameById(skills, id);
    case 3:
      return findNameById(missionGoods, id);
    case 4:
      return findNameById(comboGoods, id);
    default:
      return null;
    }
  }

  /**
   * Only useType 0, 2, 4 or 6 can be discarded; those pass amount and index to removeFromSlot and
   * return true. Any other useType, negative or above 7 included, returns false with nothing
   * removed.
   */
  public final boolean tryDiscard(Item item, int amount, int index) {
    switch(item.useType) {
    case 0:
    case 2:
    case 4:
    case 6:
      removeFromSlot(item, amount, index);
      return true;
    case 1:
    case 3:
    case 5:
    case 7:
    default:
      return false;
    }
  }

  /**
   * Takes the first entry whose wearer field equals wearerId, so a wearerId of 0 returns the first
   * unworn piece. The result is the matching catalogue piece passed through upgrade with that
   * entry's level, upgrade fields and tier.
   */
  private final Equipment findGoodsBySlot(int[][] slots, int wearerId) {
    if(slots == null) {
      return null;
    }

    int[] entry = null;
    for(int i = 0; i < slots.length; ++i) {
      if(slots[i][2] == wearerId) {
        entry = slots[i];
        break;
      }
    }
    if(entry == null) {
      return null;
    }

    for(int i = 0; i < this.goods.length; ++i) {
      if(this.goods[i].id == entry[0]) {
        return this.goods[i].upgrade(entry[1], entry[3], entry[4], entry[5]);
      }
    }
    return null;
  }

  public final Equipment getGoodsInSlot(int kind, int wearerId) {
    switch(kind) {
    case 0:
      return findGoodsBySlot(this.ownedHeadwear, wearerId);
    case 1:
      return findGoodsBySlot(this.ownedArmour, wearerId);
    case 2:
      return findGoodsBySlot(this.ownedWeapons, wearerId);
    case 3:
      return findGoodsBySlot(this.ownedBoots, wearerId);
    case 4:
      return findGoodsBySlot(this.ownedAccessories, wearerId);
    default:
      return null;
    }
  }

  /**
   * Handles delta 1 or -1. With +1, every entry is copied and the new last cell stays null. With
   * -1, all but the last entry are copied, so the entry to drop must already be last.
   */
  private static final int[][] resizeSlots(int[][] arr, int delta) {
    int[][] newArr = new int[arr.length + delta][];
    System.arraycopy(arr, 0, newArr, 0, delta == -1 ? arr.length - 1 : arr.length);
    return newArr;
  }

  /**
   * Two passes of in-place exchange sort. The first orders entries by wearer field ascending, so
   * with non-negative wearer ids unworn entries come first and one marked Integer.MAX_VALUE ends
   * last. The second reorders only unworn entries, by id descending, then level descending.
   * Example: unworn (id 3, level 1), worn (id 5), unworn (id 3, level 4) end as (3, 4), (3, 1),
   * then the worn piece.
   */
  private static final void sortSlots(int[][] arr) {
    int j;
    for(int i = 0; i < arr.length; ++i) {
      for(j = arr.length - 1; j > i; --j) {
        if(arr[j][2] < arr[i][2]) { // swap elements
          int[] tmp = arr[i];
          arr[i] = arr[j];
          arr[j] = tmp;
        }
      }
    }

    for(int i = 0; i < arr.length; ++i) {
      for(j = arr.length - 1; j > i; --j) {
        if(arr[j][2] == 0) {
          if(arr[j][0] > arr[i][0]) { // swap elements again
            int[] tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
          } else if(arr[j][0] == arr[i][0] && arr[j][1] > arr[i][1]) {
            int[] tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
          }
        }
      }
    }
  }

  /**
   * Searches the built copies, so a hit carries the owned count and the name with its count
   * suffix; null when nothing of that type is owned or the id is not among them.
   */
  public final Item findItemInCategory(int type, int id) 
  {
    Item[] mergedList;
    if((mergedList = copyCountedItems(type)) == null) {
      return null;
    }
    for(int i = 0; i < mergedList.length; ++i) {
      if(mergedList[i].id == id) {
        return mergedList[i];
      }
    }
    return null;
  }

  /**
   * Catalogue pieces of any kind except 2 whose required level lies from 2 to 49, in catalogue
   * order; null if none.
   */
  public final Equipment[] getSellableGoods(int mode)
  {
    int maxLevel = 49;
    Vector v = new Vector(5, 2);
    if(maxLevel > 0) {
      for(int i = 0; i < this.goods.length; ++i) {
        if(this.goods[i].kind != 2 && this.goods[i].requiredLevel <= maxLevel  && this.goods[i].requiredLevel > 1) {
          v.addElement(this.goods[i]);
        }
      }
    }

    if(v.size() == 0) {
      return null;
    }
    Equipment[] arr = new Equipment[v.size()];
    for(int i = 0; i < v.size(); ++i) {
      arr[i] = (Equipment)v.elementAt(i);
    }
    return arr;
  }
  
  /**
   * Catalogue cards with useType 0 to 3, owned or not; other useTypes are left out. Returns the
   * catalogue objects, or null when none qualify.
   */
  public final Card[] getAvailableCards()
  {
    Vector result = new Vector(6, 1);
    for(int i = 0; i < this.cards.length; ++i) {
      switch(this.cards[i].useType) {
      case 0:
      case 1:
      case 2:
      case 3:
        result.addElement(this.cards[i]);
        break;
      case 4:
      case 5:
      case 6:
      case 7:
      }
    }
    if(result.size() == 0) {
      return null;
    }
    Card[] arr = new Card[result.size()];
    for(int i = 0; i < arr.length; ++i) {
      arr[i] = (Card)result.elementAt(i);
    }
    return arr;
  }

  /**
   * These getters return the catalogue arrays themselves, so changes made by callers change this
   * state.
   */
  public final Equipment[] getGoods() {
    return this.goods;
  }

  public final Card[] getCards() { return this.cards; }

  public final Limits[] getSkills() {
    return this.skills;
  }

  /**
   * Returns the first catalogue piece whose id is 9, or null.
   */
  public final Equipment findSpecialGoods(int id)
  {
    for(int i = 0; i < this.goods.length; ++i) {
      if(this.goods[i].id == 9) {
        return this.goods[i];
      }
    }
    return null;
  }

  /**
   * Like the finders below, this returns the first catalogue object with the id, or null.
   */
  public final Card findCard(int id) {
    for(int i = 0; i < this.cards.length; ++i) {
      if(this.cards[i].id == id) {
        return this.cards[i];
      }
    }
    return null;
  }

  public final Limits findSkill(int id) {
    for(int i = 0; i < this.skills.length; ++i) {
      if(this.skills[i].id == id) {
        return this.skills[i];
      }
    }
    return null;
  }

  public final DefaultSettings findMissionGoods(int id) {
    for(int i = 0; i < this.missionGoods.length; ++i) {
      if(this.missionGoods[i].id == id) {
        return this.missionGoods[i];
      }
    }
    return null;
  }

  public final BonusItem findComboGoods(int id) {
    for(int i = 0; i < this.comboGoods.length; ++i) {
      if(this.comboGoods[i].id == id) {
        return this.comboGoods[i];
      }
    }
    return null;
  }

  /**
   * Stacks of cards and combo goods are capped at 99: count 95 plus 5 gives 100, so true.
   * Equipment counts entries across all five lists, with null lists as 0, and fails at 100 or
   * more: 97 owned plus 3 makes 100, so true. Other types never overflow.
   */
  public final boolean wouldOverflow(Item item, int amount) {
    switch(item.type) {
    case 0:
    case 4:
      if(item.count + amount > 99) {
        return true;
      }
      return false;

    case 1:
      int total = 0;
      total += this.ownedHeadwear == null ? 0 : this.ownedHeadwear.length;
      total += this.ownedArmour == null ? 0 : this.ownedArmour.length;
      total += this.ownedWeapons == null ? 0 : this.ownedWeapons.length;
      total += this.ownedBoots == null ? 0 : this.ownedBoots.length;
      total += this.ownedAccessories == null ? 0 : this.ownedAccessories.length;

      if((total += amount) < 100) {
        return false;
      }
      return true;

    case 2:
    case 3:
    case 5:
    default:
      return false;
    }
  }

  private static void resetCounts(Item[] arr) {
    for(int i = 0; i < arr.length; ++i) {
      arr[i].count = 0;
    }
  }

  /**
   * Reads in exactly the order save writes: five slot lists from headwear to accessories, then the
   * counted stock of types 0, 4, 3 and 2, then money; changing one side's order without the other
   * breaks existing saves.
   */
  public static final void load(DataInputStream in, GameState state) {
    state.ownedHeadwear = MenuScreen.readIntMatrix(in);
    state.ownedArmour = MenuScreen.readIntMatrix(in);
    state.ownedWeapons = MenuScreen.readIntMatrix(in);
    state.ownedBoots = MenuScreen.readIntMatrix(in);
    state.ownedAccessories = MenuScreen.readIntMatrix(in);

    // Counts are zeroed before the lists are read; save writes only items whose count is positive.
    resetCounts(state.cards);
    resetCounts(state.comboGoods);
    resetCounts(state.skills);
    resetCounts(state.missionGoods);

    MenuScreen.readItemList(in, 0, state);
    MenuScreen.readItemList(in, 4, state);
    MenuScreen.readItemList(in, 3, state);
    MenuScreen.readItemList(in, 2, state);
    try
    {
      // If this read fails, the stack trace is printed and money keeps its value from before the
      // load.
      state.money = in.readInt();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Counted stock is written from copyCountedItems, so only items with a positive count appear,
   * each with its count and count-suffixed name, and a type with nothing owned is passed on as
   * null.
   */
  public static final void save(DataOutputStream out, GameState state) {
    MenuScreen.writeIntMatrix(out, state.ownedHeadwear);
    MenuScreen.writeIntMatrix(out, state.ownedArmour);
    MenuScreen.writeIntMatrix(out, state.ownedWeapons);
    MenuScreen.writeIntMatrix(out, state.ownedBoots);
    MenuScreen.writeIntMatrix(out, state.ownedAccessories);

    MenuScreen.writeItemArray(out, state.copyCountedItems(0));
    MenuScreen.writeItemArray(out, state.copyCountedItems(4));
    MenuScreen.writeItemArray(out, state.copyCountedItems(3));
    MenuScreen.writeItemArray(out, state.copyCountedItems(2));
    try
    {
      out.writeInt(state.money);
    } catch(IOException e) {
      e.printStackTrace();
    }
  }
}
