package engine.res.text.table;

import engine.util.TextUtils;

/**
 * 道具文字 /msg.txt: a line per item kind, its name and the message shown on picking it up
 */
public class MessageTable {
    private static String[][] rows;

    public static String get(int id, int col) {
        if (rows == null) {
            rows = TextUtils.loadTable("/msg.txt");
        }
        return rows[id][col];
    }
}
