package unnamed;

import com.GameMainCanvas;

/**
 * Starts the story scene that is due: the script /res/flash/<StoryScene.scriptIndex>.txt names
 * the map it starts on with the key "mapId"; when the hero is on that map, startDueScene hands over to
 * MapScreen.enterFlash. A missing script means that no scene is due.
 */
public final class IntroScene {
    private MapScreen world;
    private int loadedIndex = -1;
    private int mapId = -1;

    public IntroScene(GameMainCanvas game, MapScreen world) {
        this.world = world;
        this.update();
    }

    /** Reads the start map of the script due now. */
    public final void update() {
        this.loadedIndex = StoryScene.scriptIndex;
        this.mapId = -1;
        String path = "/res/flash/" + this.loadedIndex + ".txt";
        if (getClass().getResourceAsStream(path) == null) {
            return;
        }
        ResourceFile file = new ResourceFile(path);
        if (file.getValue("mapId") != null) {
            this.mapId = file.getInt("mapId");
        }
        file.close();
    }

    /** Starts the due scene when it begins on this map and answers whether it did. */
    public final boolean startDueScene() {
        if (this.loadedIndex != StoryScene.scriptIndex) {
            this.update();
        }
        if (this.mapId < 0 || this.mapId != MapScreen.mapId) {
            return false;
        }
        this.world.enterFlash();
        return true;
    }
}
