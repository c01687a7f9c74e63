/*
 * Base of every bag entry. type is the category: 0 Card, 1 Equipment, 2 Limits, 3 DefaultSettings,
 * 4 BonusItem; each subclass sets it in its constructor.
 */
package unnamed;

public class Item {

    public int id;
    public String name;
    public String description;
    public int type;
    public int count;
    public int price;
    public int useType;
    public int requiredLevel;
}
