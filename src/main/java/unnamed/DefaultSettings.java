/*
 * Declares an item subtype whose constructor fixes its type and use-type codes.
 */
package unnamed;

public final class DefaultSettings extends Item {

    public DefaultSettings() {
        type = 3;
        useType = 10;
    }
}
