import javax.microedition.rms.RecordStoreException;

/**
 * 道具栏
 */
public class SkillGrid {
    public void addItem(int kind, int n) {
    }

    public void setSkill(int kind, int n) {
    }

    public int getSkill(int i) {
        return -1;
    }

    public void setSelection(int i) {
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
