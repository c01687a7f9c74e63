/*
 * Builds a TiledLayer and fills it from a cells array indexed [row][column], which setCell takes
 * as column, then row.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapLayer extends TiledLayer {
    public MapLayer(int width, int height, Image tiles, int frameWidth,
    		int frameHeight, int[][] cells) {
        super(width, height, tiles, frameWidth, frameHeight);

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                setCell(j, i, cells[i][j]);
            }
        }
    }
}
