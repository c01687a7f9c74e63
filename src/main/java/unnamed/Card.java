/*
 * Medicine (category 0): kind 0 heals percent of HP, 1 of MP, 2 is special with its effectMode;
 * effectMode starts at -1.
 */
package unnamed;

public final class Card extends Item {

    public int grade;
    public int percent;
    public int kind;

    public int effectMode;

    public Card() {
        this.effectMode = -1;
        this.type = 0;
    }
}
