package unnamed;

public final class DefaultSettings extends Item {

    public DefaultSettings() {
        category = 3;
        limit = 10;
    }
}
