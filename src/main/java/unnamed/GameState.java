package unnamed;

import com.GameMainCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameState
{
  private int[][] slots0; // each entry is int[]{item id, amount, equipped marker, type, id, time}
  private int[][] slots1;
  private int[][] slots2;
  private int[][] slots3;
  private int[][] slots4;
  private Equipment[] goods;
  private Card[] cards;
  private Limits[] monsters;
  private DefaultSettings[] effects;
  private BonusItem[] skills;
  private int round;

  public GameState() {
    this.monsters = MissionManager.loadTicks();
    this.effects = MissionManager.loadMissionGoods();
    this.cards = MissionManager.loadMedicines();
    this.skills = MissionManager.loadComboGoods();
    this.goods = MissionManager.loadEquipments();
  }

  public final void addToSlot(Item item, int slot_num, int type, int id, int time) {
    if(item == null) {
      return ;
    }
    switch(item.type) {
    case 0:
      addCount(cards, item.id, slot_num);
      break;
    case 4:
      addCount(skills, item.id, slot_num);
      break;
    case 1:
      switch(((Equipment)item).kind) {
      case 0:
        if(slots0 == null) {
          slots0 = new int[1][];
          slots0[0] = new int[]{item.id, slot_num, 0, type, id, time};
        } else {
          slots0 = resizeSlots(slots0, 1);
          slots0[slots0.length - 1] = new int[]{item.id, slot_num, 0, type, id, time};
          sortSlots(slots0);
        }
        break;
      case 1:
        if(slots1 == null) {
          slots1 = new int[1][];
          slots1[0] = new int[]{item.id, slot_num, 0, type, id, time};
        } else {
          slots1 = resizeSlots(slots1, 1);
          slots1[slots1.length - 1] = new int[]{item.id, slot_num, 0, type, id, time};
          sortSlots(slots1);
        }
        break;
      case 2:
        if(slots2 == null) {
          slots2 = new int[1][];
          slots2[0] = new int[]{item.id, slot_num, 0, type, id, time};
        } else {
          slots2 = resizeSlots(slots2, 1);
          slots2[slots2.length - 1] = new int[]{item.id, slot_num, 0, type, id, time};
          sortSlots(slots2);
        }
        break;
      case 3:
        if(slots3 == null) {
          slots3 = new int[1][];
          slots3[0] = new int[]{item.id, slot_num, 0, type, id, time};
        } else {
          slots3 = resizeSlots(slots3, 1);
          slots3[slots3.length - 1] = new int[]{item.id, slot_num, 0, type, id, time};
          sortSlots(slots3);
        }
        break;
      case 4:
        if(slots4 == null) {
          slots4 = new int[1][];
          slots4[0] = new int[]{item.id, slot_num, 0, type, id, time};
        } else {
          slots4 = resizeSlots(slots4, 1);
          slots4[slots4.length - 1] = new int[]{item.id, slot_num, 0, type, id, time};
          sortSlots(slots4);
        }
        break;
      }
      break;
    case 2:
      addCount(monsters, item.id, slot_num);
      break;
    case 3:
      addCount(effects, item.id, slot_num);
      break;
  }

  }

  public final void removeFromSlot(Item item, int slot_num, int eq_type) {
    switch(item.type) {
    case 0:
      addCount(cards, item.id, -slot_num);
      break;
    case 4:
      addCount(skills, item.id, -slot_num);
      break;
    case 1:
      switch(((Equipment)item).kind) {
      case 0:
        if(slots0.length == 1) {
          slots0 = null;
        } else {
          slots0[eq_type][2] = (int)2147483647L;
          sortSlots(slots0);
          slots0[slots0.length - 1] = null;
          slots0 = resizeSlots(slots0, -1);
        }
        break;
      case 1:
        if(slots1.length == 1) {
          slots1 = null;
        } else {
          slots1[eq_type][2] = (int)2147483647L;
          sortSlots(slots1);
          slots1[slots1.length - 1] = null;
          slots1 = resizeSlots(slots1, -1);
        }
        break;
      case 2:
        if(slots2.length == 1) {
          slots2 = null;
        } else {
          slots2[eq_type][2] = (int)2147483647L;
          sortSlots(slots2);
          slots2[slots2.length - 1] = null;
          slots2 = resizeSlots(slots2, -1);
        }
        break;
      case 3:
        if(slots3.length == 1) {
          slots3 = null;
        } else {
          slots3[eq_type][2] = (int)2147483647L;
          sortSlots(slots3);
          slots3[slots3.length - 1] = null;
          slots3 = resizeSlots(slots3, -1);
        }
        break;
      case 4:
        if(slots4.length == 1) {
          slots4 = null;
        } else {
          slots4[eq_type][2] = (int)2147483647L;
          sortSlots(slots4);
          slots4[slots4.length - 1] = null;
          slots4 = resizeSlots(slots4, -1);
        }
        break;
      }
      break;
    case 2:
      addCount(monsters, item.id, -slot_num);
      break;
    case 3:
      addCount(effects, item.id, -slot_num);
      break;
    }
  }

  private final boolean consumeMatch(int[][] slots, int a, int b, int c, int d, int e) {
    for(int i = 0; slots != null && i < slots.length; ++i) {
      if(slots[i][0] == a && slots[i][1] == b && slots[i][2] == c && slots[i][3] == d && slots[i][4] == e) {
        for(int j = 0; j < goods.length; ++j) {
          if(goods[j].id == a) {
            removeFromSlot(goods[j], 0, i);
            return true;
          }
        }
      }
    }
    return false;
  }

  public final boolean hasItem(int a, int b, int c, int d, int e, int f) {
    switch(a) {
    case 0:
      return consumeMatch(slots0, b, 0, 0, 0, 0);
    case 1:
      return consumeMatch(slots1, b, 0, 0, 0, 0);
    case 2:
      return consumeMatch(slots2, b, 0, 0, 0, 0);
    case 3:
      return consumeMatch(slots3, b, 0, 0, 0, 0);
    case 4:
      return consumeMatch(slots4, b, 0, 0, 0, 0);
    default:
      return false;
    }
  }

  private final Equipment findGoods(int[][] slots, int a, int b, int c, int d, int e) {
    if(slots == null) {
      return null;
    }

    for(int i = 0; i < slots.length; ++i) {
      if(slots[i][0] == a && slots[i][1] == b && slots[i][3] == c && slots[i][4] == d && slots[i][5] == e) {
        for(int j = 0; j < goods.length; ++j) {
          if(goods[j].id == a) {
            return goods[j].upgrade(b, c, d, e);
          }
        }
      }
    }
    return null;
  }

  public final Equipment getGoodsAt(int a, int b, int c, int d, int e, int f) {
    switch(a) {
    case 0:
      return findGoods(slots0, b, c, 0, 0, f);
    case 1:
      return findGoods(slots1, b, c, 0, 0, f);
    case 2:
      return findGoods(slots2, b, c, 0, 0, f);
    case 3:
      return findGoods(slots3, b, c, 0, 0, f);
    case 4:
      return findGoods(slots4, b, c, 0, 0, f);
    default:
      return null;
    }
  }

  // The first piece with this id in the slot list of this kind, whatever its forging, or null.
  public final Equipment findEquipment(int kind, int id) {
    int[][] slots = kind == 0 ? slots0 : kind == 1 ? slots1 : kind == 2 ? slots2 : kind == 3 ? slots3 : kind == 4 ? slots4 : null;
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

  private static void addCount(Item[] arr, int id, int amount) {
    for(int i = 0; i < arr.length; ++i) {
      if(arr[i].id == id) {
        arr[i].count += amount;
      }
    }
  }

  public final int getRound() {
    return this.round;
  }

  public final void setRound(int value) {
    this.round = value;
  }

  public final void advanceRound(int value)
  {
    this.round += value;
  }

  public final boolean applyEffect(PlayerStats player, Item item, int slotIndex, int gift_id) {
    switch(((Card)item).kind) {
    case 0:
      player.adjustHp(player.getHpMax() * ((Card)item).percent / 100);
      removeFromSlot(item, 1, slotIndex);
      break;
    case 1:
      player.adjustAgility(player.getAgilityMax() * ((Card)item).percent / 100);
      removeFromSlot(item, 1, slotIndex);
      break;
    case 2:
      switch(((Card)item).effectMode) {
      case 0:
        int i;
        switch(gift_id) {
        case 100:
          for(i = 1; i <= 4; ++i) {
            if(player.slotCounts[i] > 0) {
              player.slotCounts[i] = 1;
            }
          }
          break;
        case 101:
          if(player.slotCounts[1] > 0) {
            player.slotCounts[1] = 1;
          }
          if(player.slotCounts[2] > 0) {
            player.slotCounts[2] = 1;
          }
          break;
        case 102:
          if(player.slotCounts[0] > 0) {
            player.slotCounts[0] = 1;
          }
          if(player.slotCounts[5] > 0) {
            player.slotCounts[5] = 1;
          }
          break;
        }

        player.setStat(0, 4, player.getLevel());
        removeFromSlot(item, 1, slotIndex);
        return true;
      case 1:
        int agility = 0;
        switch(gift_id) {
        case 100:
          agility = GameMainCanvas.npcStats[1][0];
          break;
        case 101:
          agility = GameMainCanvas.npcStats[2][0];
          break;
        case 102:
          agility = GameMainCanvas.npcStats[0][0];
          break;
        }

        player.setStat(0, 3, agility + (player.getLevel() << 2));
        player.applyPreset(gift_id);
        removeFromSlot(item, 1, slotIndex);
        return true;
      case 2:
        return false;
      default:
        return true;
      }
    }
    return true;
  }

  private final void equipItem(Equipment eq, int[][] slots, int slot_num, PlayerStats player, int rnd, int eq_type) {
    if(player.equipIds[eq_type] > 0)
    {
      removeStats(player, getGoodsInSlot(eq_type, rnd));
      for(int i = 0; i < slots.length; ++i) {
        if(slots[i][2] == rnd) {
          slots[i][2] = 0;
          break;
        }
      }
    }
    applyStats(player, eq);
    slots[slot_num][2] = rnd;
    sortSlots(slots);
    player.rank = -1;
    if(player.bombs >= 50) {
      player.rank = 4;
    } else if(player.arrows >= 50) {
      player.rank = 2;
    } else if(player.ammo >= 100) {
      player.rank = 0;
    } else if(player.potions >= 100) {
      player.rank = 1;
    } else if(player.keys >= 100) {
      player.rank = 3;
    } else {
      // count equipped pieces whose effectType is 5
      int i = 0;
      Equipment item;
      for(int s = 0; s < player.equipIds.length && (item = getGoodsInSlot(s, rnd)) != null; ++s)
        if(item.effectType == 5) {
          ++i;
        }
      player.enabled = false;
      if(i == 5) {
        player.enabled = true;
        player.rank = 5;
        return;
      }
    }
  }

  public final int useGoods(Equipment eq, int slot_num, int eq_type, PlayerStats player, int rnd, boolean is_lvromance_pattern) {
    if(eq.requiredLevel > player.getLevel() && !is_lvromance_pattern) {
      return 1;
    }
    switch(eq_type) {
    case 0:
      equipItem(eq, slots0, slot_num, player, rnd, 0);
      break;
    case 1:
      equipItem(eq, slots1, slot_num, player, rnd, 1);
      break;
    case 2:
      equipItem(eq, slots2, slot_num, player, rnd, 2);
      break;
    case 3:
      equipItem(eq, slots3, slot_num, player, rnd, 3);
      break;
    case 4:
      equipItem(eq, slots4, slot_num, player, rnd, 4);
      break;
    }
    return 2;
  }

  private final void refreshSlots(int[][] slots, PlayerStats player, int eq_index, int rnd) {
    for(int i = 0; i < slots.length; ++i) {
      for(int j = 0; j < this.goods.length; ++j) {
        if(slots[i][0] == this.goods[j].id && slots[i][2] == player.equipIds[eq_index]) {
          removeStats(player, getGoodsInSlot(eq_index, rnd));
          slots[i][2] = 0;
          sortSlots(slots);
          player.rank = -1;
          break;
        }
      }
    }
  }

  public final int refreshCategory(int slot_num, PlayerStats player, int rnd) {
    switch(slot_num) {
    case 0:
      refreshSlots(this.slots0, player, 0, rnd);
      break;
    case 1:
      refreshSlots(this.slots1, player, 1, rnd);
      break;
    case 2:
      refreshSlots(this.slots2, player, 2, rnd);
      break;
    case 3:
      refreshSlots(this.slots3, player, 3, rnd);
      break;
    case 4:
      refreshSlots(this.slots4, player, 4, rnd);
      break;
    }
    return -1;
  }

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
    if(player.arrows >= 50) {
      player.arrows >>= 1;
    }
    player.arrows -= equipment.effectValueE;
    if(player.ammo >= 100) {
      player.ammo >>= 1;
    }
    player.ammo -= equipment.effectValueA;
    if(player.bombs >= 60) {
      player.bombs >>= 1;
    }
    player.bombs -= equipment.effectValueD;
    if(player.keys >= 100) {
      player.keys >>= 1;
    }
    player.keys -= equipment.effectValueC;
    if(player.potions >= 100) {
      player.potions >>= 1;
    }
    player.potions -= equipment.effectValueB;
  }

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
    player.arrows += equipment.effectValueE;
    if(player.arrows >= 25) {
      player.arrows <<= 1;
    }
    player.ammo += equipment.effectValueA;
    if(player.ammo >= 50) {
      player.ammo <<= 1;
    }
    player.bombs += equipment.effectValueD;
    if(player.bombs >= 30) {
      player.bombs <<= 1;
    }
    player.keys += equipment.effectValueC;
    if(player.keys >= 50) {
      player.keys <<= 1;
    }
    player.potions += equipment.effectValueB;
    if(player.potions >= 50) {
      player.potions <<= 1;  
    }
  }

  public final Limits[] getActiveMonsters(PlayerStats defaultSetting) {
    Vector v = new Vector(2, 2);
    for(int i = 0; i < defaultSetting.slotCounts.length; ++i) {
      if(defaultSetting.slotCounts[i] > 0) {
        v.addElement(this.monsters[i]);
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

  private final Equipment[] getGoodsList(int[][] slots, int eq_type, int max_level) {
    Vector v = new Vector(5, 2);
    if(max_level > 0) {
      for(int i = 0; i < this.goods.length; ++i)
      {
        if(this.goods[i].kind == eq_type && this.goods[i].requiredLevel <= max_level) {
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

  public final Equipment[] getGoodsByCategory(int id) {
    switch(id) {
    case 0:
      return getGoodsList(this.slots0, 0, 0);
    case 1:
      return getGoodsList(this.slots1, 0, 0);
    case 2:
      return getGoodsList(this.slots2, 0, 0);
    case 3:
      return getGoodsList(this.slots3, 0, 0);
    case 4:
      return getGoodsList(this.slots4, 0, 0);
    default:
      return null;
    }
  }

  public final Equipment[] getAvailableGoods(int mode, int arg1) {
    return getGoodsList((int[][])null, 2, 49);
  }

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
      for(int i = 0; i < this.monsters.length; ++i) {
        if(this.monsters[i].count > 0) {
          v.addElement(this.monsters[i].copyWithCount(this.monsters[i].count));
        }
      }
      break;
    case 3:
      for(int i = 0; i < this.effects.length; ++i) {
        if(this.effects[i].count > 0) {
          DefaultSettings effect = this.effects[i];
          int amount = this.effects[i].count;
          DefaultSettings changedEffect;
          (changedEffect = new DefaultSettings()).id = effect.id;
          changedEffect.name = effect.name + "\u00d7" + amount;
          changedEffect.count = amount;
          changedEffect.price = effect.price;
          changedEffect.description = effect.description;
          changedEffect.useType = effect.useType;
          v.addElement(changedEffect);
        }
      }
      break;
    case 4:
      for(int i = 0; i < this.skills.length; ++i) {
        if(this.skills[i].count > 0) {
          v.addElement(this.skills[i].copyWithCount(this.skills[i].count));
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

  public final Item findItem(int type, int id) {
    System.out.println(new StringBuffer().append("add goods id").append(id).toString());
    switch(type) {
    case 0:
      return findById(cards, id);
    case 1:
      return findById(goods, id);
    case 2:
      return findById(monsters, id);
    case 3:
      return findById(effects, id);
    case 4:
      return findById(skills, id);
    default:
      return null;
    }
  }

  public final String findItemName(int type, int id) {
    System.out.println(new StringBuffer().append("add goods id").append(id).toString());
    switch(type) {
    case 0:
      return findNameById(cards, id);
    case 1:
      return findNameById(goods, id);
    case 2:
      return findNameById(monsters, id);
    case 3:
      return findNameById(effects, id);
    case 4:
      return findNameById(skills, id);
    default:
      return null;
    }
  }

  public final boolean tryApply(Item item, int amount, int type) {
    switch(item.useType) {
    case 0:
    case 2:
    case 4:
    case 6:
      removeFromSlot(item, amount, type);
      return true;
    case 1:
    case 3:
    case 5:
    case 7:
    default:
      return false;
    }
  }

  private final Equipment findGoodsBySlot(int[][] slots, int eq_index) {
    if(slots == null) {
      return null;
    }

    int[] entry = null;
    for(int i = 0; i < slots.length; ++i) {
      if(slots[i][2] == eq_index) {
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

  public final Equipment getGoodsInSlot(int eq_index, int text_index) {
    switch(eq_index) {
    case 0:
      return findGoodsBySlot(this.slots0, text_index);
    case 1:
      return findGoodsBySlot(this.slots1, text_index);
    case 2:
      return findGoodsBySlot(this.slots2, text_index);
    case 3:
      return findGoodsBySlot(this.slots3, text_index);
    case 4:
      return findGoodsBySlot(this.slots4, text_index);
    default:
      return null;
    }
  }

  private static final int[][] resizeSlots(int[][] arr, int factor) {
    int[][] newArr = new int[arr.length + factor][];
    System.arraycopy(arr, 0, newArr, 0, factor == -1 ? arr.length - 1 : arr.length);
    return newArr;
  }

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

  public final Equipment[] getSellableGoods(int mode)
  {
    int max_level = 49;
    int eq_type = 2;
    GameState state = this;
    int level;
    int eq_slot = level = max_level;
    Vector predicate = new Vector(eq_type = 5, 2);
    if(eq_slot > 0) {
      for(int i = 0; i < state.goods.length; ++i) {
        if(state.goods[i].kind != 2 && state.goods[i].requiredLevel <= level  && state.goods[i].requiredLevel > 1) {
          predicate.addElement(state.goods[i]);
        }
      }
    }

    if(predicate.size() == 0) {
      return null;
    }
    Equipment[] arr = new Equipment[predicate.size()];
    for(int i = 0; i < predicate.size(); ++i) {
      arr[i] = (Equipment)predicate.elementAt(i);
    }
    return arr;
  }
  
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

  public final Equipment[] getGoods() {
    return this.goods;
  }

  public final Card[] getCards() { return this.cards; }

  public final Limits[] getMonsters() {
    return this.monsters;
  }

  public final Equipment findSpecialGoods(int id)
  {
    for(int i = 0; i < this.goods.length; ++i) {
      if(this.goods[i].id == 9) {
        return this.goods[i];
      }
    }
    return null;
  }

  public final Card findCard(int id) {
    for(int i = 0; i < this.cards.length; ++i) {
      if(this.cards[i].id == id) {
        return this.cards[i];
      }
    }
    return null;
  }

  public final Limits findMonster(int id) {
    for(int i = 0; i < this.monsters.length; ++i) {
      if(this.monsters[i].id == id) {
        return this.monsters[i];
      }
    }
    return null;
  }

  public final DefaultSettings findEffect(int id) {
    for(int i = 0; i < this.effects.length; ++i) {
      if(this.effects[i].id == id) {
        return this.effects[i];
      }
    }
    return null;
  }

  public final BonusItem findSkill(int id) {
    for(int i = 0; i < this.skills.length; ++i) {
      if(this.skills[i].id == id) {
        return this.skills[i];
      }
    }
    return null;
  }

  public final boolean canStack(Item item, int amount) {
    switch(item.type) {
    case 0:
    case 4:
      if(item.count + amount > 99) {
        return true;
      }
      return false;

    case 1:
      int total = 0;
      total += this.slots0 == null ? 0 : this.slots0.length;
      total += this.slots1 == null ? 0 : this.slots1.length;
      total += this.slots2 == null ? 0 : this.slots2.length;
      total += this.slots3 == null ? 0 : this.slots3.length;
      total += this.slots4 == null ? 0 : this.slots4.length;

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

  public static final void load(DataInputStream in, GameState state) {
    state.slots0 = MenuScreen.readIntMatrix(in);
    state.slots1 = MenuScreen.readIntMatrix(in);
    state.slots2 = MenuScreen.readIntMatrix(in);
    state.slots3 = MenuScreen.readIntMatrix(in);
    state.slots4 = MenuScreen.readIntMatrix(in);

    resetCounts(state.cards);
    resetCounts(state.skills);
    resetCounts(state.monsters);
    resetCounts(state.effects);

    MenuScreen.readItemList(in, 0, state);
    MenuScreen.readItemList(in, 4, state);
    MenuScreen.readItemList(in, 3, state);
    MenuScreen.readItemList(in, 2, state);
    try
    {
      state.round = in.readInt();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  public static final void save(DataOutputStream out, GameState state) {
    MenuScreen.writeIntMatrix(out, state.slots0);
    MenuScreen.writeIntMatrix(out, state.slots1);
    MenuScreen.writeIntMatrix(out, state.slots2);
    MenuScreen.writeIntMatrix(out, state.slots3);
    MenuScreen.writeIntMatrix(out, state.slots4);

    MenuScreen.writeItemArray(out, state.copyCountedItems(0));
    MenuScreen.writeItemArray(out, state.copyCountedItems(4));
    MenuScreen.writeItemArray(out, state.copyCountedItems(3));
    MenuScreen.writeItemArray(out, state.copyCountedItems(2));
    try
    {
      out.writeInt(state.round);
    } catch(IOException e) {
      e.printStackTrace();
    }
  }
}
