import javax.microedition.rms.RecordStoreException;

/**
 * 道具栏: the count carried of each item kind 0-7 (PlayerProgress.useItem), and the cursor
 */
public class SkillGrid {
    public byte[] counts = new byte[8];
    public int cursor;

    public void addItem(int kind, int n) {
        counts[kind] += n;
    }

    // 用掉 n 个
    public void setSkill(int kind, int n) {
        counts[kind] -= n;
    }

    // 光标下的道具, 没有时 -1
    public int getSkill(int i) {
        return counts[cursor] > 0 ? cursor : -1;
    }

    public void setSelection(int i) {
        cursor = i;
    }

    public void beginSave(int i) {
    }

    public void endSave(int i) {
    }

    public void beginLoad(int i) throws RecordStoreException {
    }

    public void endLoad(int i) {
    }
}
