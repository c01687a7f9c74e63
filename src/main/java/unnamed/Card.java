/*
 * Item that records a grid column, row and level, with itemId starting at -1 and state at 0.
 */
package unnamed;

public final class Card extends Item {

    public int column;
    public int level;
    public int row;

    public int itemId;

    public Card() {
        this.itemId = -1;
        this.state = 0;
    }
}
