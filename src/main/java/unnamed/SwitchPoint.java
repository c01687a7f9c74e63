package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A map gate: touching it takes the hero to the target map, at the spawn point and camera given
 * here, facing the given walking state (4 up, 5 down, 6 left, 7 right). The last constructor
 * argument is 0 in every known gate and is not used.
 */
public final class SwitchPoint extends Sprite {
    private int mapId;
    private int direction;
    private int spawnX;
    private int spawnY;
    private int cameraX;
    private int cameraY;
    /** Mission ids that keep the gate shut while the leader holds one of them unfinished. */
    public int[] ids = null;
    /** Pairs lo,hi of StoryScene.scriptIndex during which the gate is open. */
    public int[] storyRange = null;
    /** Minimum level of every team member. */
    public int requiredLevel = 0;

    public SwitchPoint(Image image, int frameWidth, int frameHeight, int mapId, int direction,
            int spawnX, int spawnY, int cameraX, int cameraY, int x, int y, int extra) {
        super(image, frameWidth, frameHeight);
        this.mapId = mapId;
        this.direction = direction;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.setPosition(x, y);
    }

    public final int getMapId() {
        return this.mapId;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final int getSpawnX() {
        return this.spawnX;
    }

    public final int getSpawnY() {
        return this.spawnY;
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }
}
