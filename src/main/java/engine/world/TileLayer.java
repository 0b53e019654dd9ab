/*
 * Keeps, for each layer, a fixed-capacity list of entries sorted by ascending y, so callers
 * reading by index get the entries in y order. resetLayer empties every layer for refilling.
 */
package engine.world;

/**
 * 绘制次序: layers of entries (type = the pool kind, flag = the slot), each layer kept in y order
 */
public class TileLayer {
    private byte[][] types;
    private short[][] flags;
    private int[][] order;
    private int[] counts;

    public TileLayer(int layers, int capacity, int width, int height) {
        types = new byte[layers][capacity];
        flags = new short[layers][capacity];
        order = new int[layers][capacity];
        counts = new int[layers];
        Camera.viewWidth = width;
        Camera.viewHeight = height;
    }

    // 加入一项, 按 y 排序; 层满时略过
    public void addTile(int layer, int type, int flag, int y) {
        int n = counts[layer];
        if (n == types[layer].length) {
            return;
        }
        int k = n;
        // Entries with a larger y shift one slot right, and equal y keeps insertion order; e.g.
        // adding y 5 to 3,8 gives 3,5,8.
        while (k > 0 && order[layer][k - 1] > y) {
            types[layer][k] = types[layer][k - 1];
            flags[layer][k] = flags[layer][k - 1];
            order[layer][k] = order[layer][k - 1];
            k--;
        }
        types[layer][k] = (byte) type;
        flags[layer][k] = (short) flag;
        order[layer][k] = y;
        counts[layer] = n + 1;
    }

    public byte getTileType(int layer, int index) {
        // -1 signals an index past the entries added since the last reset.
        return index < counts[layer] ? types[layer][index] : -1;
    }

    public short getTileFlag(int layer, int index) {
        return flags[layer][index];
    }

    public void resetLayer() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
    }
}
