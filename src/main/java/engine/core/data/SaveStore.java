/*
 * Holds the tips loaded for the current level and keeps each tip's state in one record of a record
 * store of its own. open sizes the tables and reads the saved states, recreating the store when it
 * has too few records. loadMission then fills rows and marks tips that are not done as waiting.
 * findTipIndex and indexOf return the first waiting match and store it as current, which
 * getScriptName reads. setStatus changes a state and commit writes all states back.
 */
package engine.core.data;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

import engine.util.TextUtils;

/**
 * 提示与任务 静态
 * /mission.dat, an entry a line: <kind> <level> <a> <b> <script>
 *   kind 0: a place tip, at tile column a, row b of the level
 *   kind 1: a kill tip, when an enemy of type a falls
 * Their states (0 unknown, 1 waiting, 2 done) are kept by commit() in a record store of their own.
 */
public class SaveStore {
    private static final String STORE = "ms";
    private static int[][] entries;
    private static String[] scripts;
    private static byte[] states;
    /**
     * record is the record number used for every read and write; version is the first byte of that
     * record and must match on reading.
     */
    private static int record;
    private static int version;
    private static int current = -1;

    public static void reset() {
        entries = null;
        scripts = null;
        states = null;
        current = -1;
    }

    // 建立表格并读回已保存的状态
    public static void open(int capacity, int rec, int ver) throws IOException {
        entries = new int[capacity][];
        scripts = new String[capacity];
        states = new byte[capacity];
        record = rec;
        version = ver;
        current = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // With too few records, the store is rebuilt with rec one-byte records, and all states
            // are left as they are when no tip is loaded yet.
            if (rs.getNumRecords() < rec) {
                rs.closeRecordStore();
                create(rec);
                return;
            }
            byte[] data = rs.getRecord(rec);
            rs.closeRecordStore();
            // Saved states are used only when the length is capacity + 1 (41 for 40 tips) and the
            // first byte matches the version; otherwise every state stays 0.
            if (data != null && data.length == capacity + 1 && data[0] == ver) {
                System.arraycopy(data, 1, states, 0, capacity);
            }
        } catch (Exception ex) {
            // Any failure is reported as an IOException, and the tables stay allocated.
            throw new IOException(ex.toString());
        }
    }

    // 建立 n 个空记录的存档; the tips loaded wait again
    public static void create(int n) {
        RecordStore rs = null;
        try {
            try {
                // A failed delete is ignored, as the store may not exist yet.
                RecordStore.deleteRecordStore(STORE);
            } catch (Exception ex) {
            }
            rs = RecordStore.openRecordStore(STORE, true);
            for (int i = 0; i < n; i++) {
                rs.addRecord(new byte[]{-1}, 0, 1);
            }
            rs.closeRecordStore();
            for (int i = 0; states != null && i < states.length; i++) {
                // Every loaded tip goes back to waiting, so done tips are forgotten; tips not yet
                // loaded get 0.
                states[i] = (byte) (entries[i] != null ? 1 : 0);
            }
        } catch (Exception ex) {
            System.out.println("SaveStore.create:" + ex.toString());
            close(rs);
        }
    }

    // 读取第 i 项
    public static void loadMission(String path, int i) {
        // Row fields: kind, level, a, b, script name.
        String[] row = TextUtils.loadTable(path)[i];
        entries[i] = new int[4];
        for (int k = 0; k < 4; k++) {
            entries[i][k] = Integer.parseInt(row[k]);
        }
        scripts[i] = row[4];
        // A done tip stays done; any other state becomes waiting.
        if (states[i] != 2) {
            states[i] = 1;
        }
    }

    public static void setCurrent(int i) {
        current = i;
    }

    public static void setStatus(int i, byte s) {
        states[i] = s;
    }

    public static void commit() {
        RecordStore rs = null;
        try {
            byte[] data = new byte[states.length + 1];
            // Same layout that open checks: version byte first, then one state per tip.
            data[0] = (byte) version;
            System.arraycopy(states, 0, data, 1, states.length);
            rs = RecordStore.openRecordStore(STORE, true);
            rs.setRecord(record, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("SaveStore.commit:" + ex.toString());
            close(rs);
        }
    }

    // 出错时关闭已打开的记录
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // 此处触发的提示
    public static int findTipIndex(int level, int kind, int col, int row) {
        for (int i = 0; entries != null && i < entries.length; i++) {
            int[] e = entries[i];
            // Only waiting tips match, and the first match in table order wins.
            if (e != null && states[i] == 1 && e[0] == kind && e[1] == level && e[2] == col && e[3] == row) {
                current = i;
                return i;
            }
        }
        return -1;
    }

    // 击杀此类敌人触发的提示
    public static int indexOf(int enemyType) {
        for (int i = 0; entries != null && i < entries.length; i++) {
            int[] e = entries[i];
            if (e != null && states[i] == 1 && e[0] == 1 && e[2] == enemyType) {
                current = i;
                return i;
            }
        }
        return -1;
    }

    public static String getScriptName(int i) {
        // Uses the tip last found or set by setCurrent; null when there is none.
        return current == -1 ? null : scripts[current];
    }
}
