/*
 * Builds a tile map from a binary resource: load reads the whole stream into memory, checks a
 * header, then reads the map size, a tile image path, a table of frame lists and up to three
 * layers of tile values. Instances come only from load, and the getters hand back the arrays
 * themselves, so changes made through them alter the map.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
    private int width;
    private int height;
    private int[][] baseLayer;
    private int[][] middleLayer;
    private int[][] topLayer;
    private int[][] frameTable;
    private Image tileImage;

    private TileMap() {
    }

    /**
     * Any IOException, including a missing resource, a header mismatch or a stream that ends
     * early, is printed and turned into a null return, so callers must check for null.
     */
    public static final TileMap load(String path) {
        try {
            InputStream in;
            if ((in = TileMap.class.getResourceAsStream(path)) == null) {
                throw new IOException(path + "该文件不存在!");
            }

            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream;
            // Header: magic number followed by a version byte.
            long magic = (dataStream = new DataInputStream(byteStream)).readLong();
            byte version = dataStream.readByte();
            if (magic != 10031108L || version != 10) {
                throw new IOException("文件格式有误或版本错误！");
            }

            TileMap map = new TileMap();
            // A byte and a string are read and discarded to reach the width.
            dataStream.readByte();
            dataStream.readUTF();
            map.width = dataStream.readShort();
            map.height = dataStream.readShort();
            // Image.createImage throws IOException when the image is missing, which also ends in a
            // null return.
            map.tileImage = Image.createImage(dataStream.readUTF());
            int frameCount = dataStream.readByte();
            map.frameTable = new int[frameCount][];

            // Each frame list is a byte length followed by that many shorts.
            for(int i = 0; i < map.frameTable.length; ++i) {
                int[] frames = map.frameTable[i] = new int[dataStream.readByte()];

                for(int j = 0; j < frames.length; ++j) {
                    frames[j] = dataStream.readShort();
                }
            }

            int layerCount = dataStream.readByte();
            // All three layers are allocated at map size whatever the layer count, so layers
            // absent from the file stay filled with 0.
            map.baseLayer = new int[map.height][map.width];
            map.middleLayer = new int[map.height][map.width];
            map.topLayer = new int[map.height][map.width];

            // Layers are stored one after another, each as height x width shorts.
            for(int layer = 0; layer < layerCount; ++layer) {
                for(int rowIndex = 0; rowIndex < map.height; ++rowIndex) {
                    for(int colIndex = 0; colIndex < map.width; ++colIndex) {
                        // Layer indexes above 2 read nothing.
                        if (layer == 0) {
                            map.baseLayer[rowIndex][colIndex] = dataStream.readShort();
                        }

                        if (layer == 1) {
                            map.middleLayer[rowIndex][colIndex] = dataStream.readShort();
                        }

                        if (layer == 2) {
                            map.topLayer[rowIndex][colIndex] = dataStream.readShort();
                        }
                    }
                }
            }

            dataStream.close();
            byteStream.close();
            return map;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int[][] getBaseLayer() {
        return this.baseLayer;
    }

    public final int[][] getMiddleLayer() {
        return this.middleLayer;
    }

    public final int[][] getTopLayer() {
        return this.topLayer;
    }

    public final Image getTileImage() {
        return this.tileImage;
    }
}
