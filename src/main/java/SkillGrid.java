import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 道具栏: the count carried of each item kind 0-7 (PlayerProgress.useItem), and the cursor;
 * the counts are kept in record 3 of RecordArchive's store
 */
public class SkillGrid {
    public byte[] counts = new byte[8];
    public int cursor;
    private RecordStore store;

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
        RecordArchive.allocBuffer(counts.length);
        for (int k = 0; k < counts.length; k++) {
            RecordArchive.writeByte(counts[k]);
        }
    }

    public void endSave(int i) {
        RecordArchive.writeArchiveRecord(RecordArchive.getBuffer(), (byte) 3);
        RecordArchive.releaseBuffer();
    }

    // a record never written holds one byte
    public void beginLoad(int i) throws RecordStoreException {
        store = RecordStore.openRecordStore(RecordArchive.getArchiveName(), false);
        byte[] saved = store.getRecord(3);
        if (saved.length == counts.length) {
            counts = saved;
        }
    }

    public void endLoad(int i) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
