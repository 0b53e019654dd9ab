/*
 * Loads a whitespace-separated text table once and reads cells by row and column, parsing them as
 * ints on request.
 */
package engine.data.table.stats;

import engine.util.TextUtils;

/**
 * 数值表: one row a line
 */
public class StatTable {
    private String[][] rows;

    public StatTable(String path) {
        rows = TextUtils.loadTable(path);
    }

    public int getInt(int row, int col) {
        return Integer.parseInt(rows[row][col]);
    }

    public String getString(int row, int col) {
        return rows[row][col];
    }
}
