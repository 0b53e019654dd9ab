/*
 * Holds as static state the current level's tile grid, its actor, exit and entry records, tips and
 * script name, and a view position kept inside the map. loadMap parses a level table in two
 * passes: the first counts records to size the arrays and the second fills them. setPosition and
 * update move the view and always clamp it. getTileAt and findExit turn pixel positions into
 * 16-pixel tile lookups against the loaded grid.
 */
package engine.world;

import engine.util.TextUtils;

/**
 * 镜头与地图 静态
 * A map /map/<level>.txt:
 *   size <cols> <rows>
 *   t <codes>                                  a tile row, one digit a tile (0 floor, 1 wall, 3 water)
 *   actor <kind> <id> <col> <row> <action> <level>   an actor of pool <kind> at a tile
 *   exit <col> <row> <w> <h> <level> <entry>   a tile rectangle leading to a level's entry (entry 1: closed)
 *   entry <col> <row>                          the player's entries, numbered in order
 *   tip <mission>                              an entry of /mission.dat for this level
 *   script <name>                              the level's script
 */
public class Camera {
    /**
     * Tile size in pixels; pixels convert to tiles by integer division.
     */
    static final int TILE = 16;
    // 视野大小 (TileLayer 设定)
    public static int viewWidth, viewHeight;
    /**
     * View top-left in pixels, plus the per-update speed that update adds.
     */
    private static int x, y, speedX, speedY;
    private static byte[][] tiles;
    public static int[][] actors;
    public static int[][] exits;
    public static int[][] entries;
    public static int[] tips;
    public static String script;

    public static void init() {
        reset(false);
    }

    /**
     * Puts the view at 0,0 and stops it; the loaded map is kept.
     */
    public static void reset(boolean all) {
        x = 0;
        y = 0;
        speedX = 0;
        speedY = 0;
    }

    /**
     * After this, mapWidth and mapHeight report 0 and getTileAt answers 1 everywhere.
     */
    public static void release() {
        tiles = null;
        actors = null;
        exits = null;
        entries = null;
        tips = null;
    }

    // 读取关卡地图
    public static void loadMap(int level) {
        // The first pass counts records and builds the grid, so a size line may stand anywhere in
        // the file. size gives columns first, while the grid is indexed [row][column].
        String[][] table = TextUtils.loadTable("/map/" + level + ".txt");
        int rows = 0, na = 0, ne = 0, nn = 0, nt = 0;
        for (int i = 0; i < table.length; i++) {
            String k = table[i][0];
            if (k.equals("size")) {
                tiles = new byte[Integer.parseInt(table[i][2])][Integer.parseInt(table[i][1])];
            } else if (k.equals("actor")) {
                na++;
            } else if (k.equals("exit")) {
                ne++;
            } else if (k.equals("entry")) {
                nn++;
            } else if (k.equals("tip")) {
                nt++;
            }
        }
        actors = new int[na][];
        exits = new int[ne][];
        entries = new int[nn][];
        tips = new int[nt];
        // The counters are reused as fill positions for the second pass; script stays null when
        // the file names none.
        na = ne = nn = nt = 0;
        script = null;
        for (int i = 0; i < table.length; i++) {
            String[] r = table[i];
            String k = r[0];
            if (k.equals("t")) {
                // Each t line fills the next row with one digit per column, so it needs at least
                // as many digits as the size's columns; '3' becomes 3.
                for (int c = 0; c < tiles[rows].length; c++) {
                    tiles[rows][c] = (byte) (r[1].charAt(c) - '0');
                }
                rows++;
            } else if (k.equals("script")) {
                script = r[1];
            } else if (k.equals("tip")) {
                tips[nt++] = Integer.parseInt(r[1]);
            } else if (!k.equals("size")) {
                // The remaining records keep every field after the key as an int. An exit becomes
                // {col, row, w, h, level, entry}, which findExit reads.
                int[] v = new int[r.length - 1];
                for (int c = 0; c < v.length; c++) {
                    v[c] = Integer.parseInt(r[c + 1]);
                }
                if (k.equals("actor")) {
                    actors[na++] = v;
                } else if (k.equals("exit")) {
                    exits[ne++] = v;
                } else {
                    entries[nn++] = v;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // 视野
    // ----------------------------------------------------------------------
    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static void setPosition(int px, int py) {
        x = px;
        y = py;
        clamp();
    }

    public static void setSpeedX(int s) {
        speedX = s;
    }

    public static void setSpeedY(int s) {
        speedY = s;
    }

    public static void update() {
        x += speedX;
        y += speedY;
        clamp();
    }

    private static void clamp() {
        // Upper bounds are applied before lower ones, so a map narrower than the view leaves the
        // view at 0: width 100 against view 176 gives -76, then 0.
        if (x > mapWidth() - viewWidth) {
            x = mapWidth() - viewWidth;
        }
        if (y > mapHeight() - viewHeight) {
            y = mapHeight() - viewHeight;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
    }

    // ----------------------------------------------------------------------
    // 地图
    // ----------------------------------------------------------------------
    public static int mapWidth() {
        // Zero until a map is loaded; the width comes from the first row's length.
        return tiles == null ? 0 : tiles[0].length * TILE;
    }

    public static int mapHeight() {
        return tiles == null ? 0 : tiles.length * TILE;
    }

    // 像素下的地型, 地图外为墙
    public static byte getTileAt(int px, int py) {
        // Negative pixels are caught here because division rounds toward zero and would put -5
        // into tile 0.
        if (px < 0 || py < 0 || px >= mapWidth() || py >= mapHeight()) {
            return 1;
        }
        return tiles[py / TILE][px / TILE];
    }

    public static void setTile(int row, int col, byte v) {
        tiles[row][col] = v;
    }

    /**
     * Truncates toward zero, so -1 to -15 also give column 0.
     */
    public static int getTileColumn(int px) {
        return px / TILE;
    }

    public static int getTileRow(int py) {
        return py / TILE;
    }

    // 玩家脚下的出口 {关卡, 入口}, 否则 {-1, -1}
    public static short[] findExit(int px, int py) {
        // Checks exits in file order and returns the first whose tile rectangle holds the point.
        // For example, pixel x 468 is column 29, so it falls inside an exit starting at column 29
        // with width 1.
        int c = px / TILE;
        int r = py / TILE;
        for (int i = 0; i < exits.length; i++) {
            int[] e = exits[i];
            if (c >= e[0] && c < e[0] + e[2] && r >= e[1] && r < e[1] + e[3]) {
                return new short[]{(short) e[4], (short) e[5]};
            }
        }
        return new short[]{-1, -1};
    }
}
