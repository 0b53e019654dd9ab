/*
 * Stores byte records in a MIDP RecordStore and provides a static scratch buffer for packing
 * values little-endian. Call setArchiveName first and setArchiveAmount next: it creates the store
 * and pre-fills the records that the write, read and clear methods later open without creating.
 * Each method opens and closes the store itself. On failure it prints the error, closes the store
 * through closeArchive and returns false or null where it returns a value. The buffer is separate
 * shared state: allocBuffer resets it, the write methods append at bufferPos, and
 * combineShort/combineInt rebuild values in the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordArchive {
    private static String archiveName = null; // 来源档案名称
    private static byte archiveAmount = 0; // 来源档案数量
    // 缓冲
    private static byte[] buffer;
    private static short bufferPos = 0; // 缓冲位置索引

    /**
     * 设置档案名称
     *
     * @param name 档案名称
     */
    public static void setArchiveName(String name) {
        archiveName = name;
    }

    /**
     * 设置档案记录数量，若档案不存在会创建档案
     *
     * @param num       记录数量
     * @param overwrite 数量不符时是否重建档案
     */
    public static void setArchiveAmount(byte num, boolean overwrite) {
        archiveAmount = num;
        RecordStore rms = null;
        try {
            // A single -1 byte is the placeholder content of an empty record; clearArchiveRecord
            // writes the same value.
            byte[] arr = new byte[]{-1};
            rms = RecordStore.openRecordStore(archiveName, true);
            // 档案中没有记录
            if (rms.getNumRecords() == 0) {
                // RecordStore ids start at 1, so these records get ids 1..num, which are the
                // recordNum values the other methods address.
                for (int i = 0; i < num; i++) {
                    rms.addRecord(arr, 0, arr.length);
                }
                rms.closeRecordStore();
            } else if (rms.getNumRecords() != num) {
                // With overwrite, the whole store is deleted and rebuilt, discarding every saved
                // record. Without it, the mismatched store is left unchanged and only a message is
                // printed.
                if (overwrite) {
                    rms.closeRecordStore();
                    RecordStore.deleteRecordStore(archiveName);
                    rms = RecordStore.openRecordStore(archiveName, true);
                    for (int i = 0; i < num; i++) {
                        rms.addRecord(arr, 0, arr.length);
                    }
                    rms.closeRecordStore();
                } else {
                    System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + num);
                    rms.closeRecordStore();
                }
            } else {
                rms.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("SetArchiveAmount Error:" + ex.toString());
            closeArchive(rms);
        }
    }

    public static void deleteArchive() {
        try {
            RecordStore.deleteRecordStore(archiveName);
        } catch (Exception ex) {
            System.out.println("DeleteArchive Error:" + ex.toString());
        }
    }

    public static byte getArchiveAmount() {
        return archiveAmount;
    }

    public static String getArchiveName() {
        return archiveName;
    }

    /**
     * 写入档案记录
     *
     * @param obj       待写入的byte
     * @param recordNum 记录编号
     * @return 是否写入成功
     */
    public static boolean writeArchiveRecord(byte[] obj, byte recordNum) {
        RecordStore rms = null;
        try {
            Object saveObj = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // 待存档资料转换到 byte
            for (int i = 0; i < obj.length; i++) {
                // Copies obj byte by byte; a null obj throws here and the method returns false.
                dos.writeByte(obj[i]);
            }
            saveObj = baos.toByteArray();
            dos.close();
            baos.close();
            // 存档
            byte[] arr = (byte[]) saveObj;
            // Opened without creation, so setArchiveAmount must have created the store; setRecord
            // fails for an id outside the pre-filled range.
            rms = RecordStore.openRecordStore(archiveName, false);
            rms.setRecord(recordNum, arr, 0, arr.length);
            rms.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("SetArchiveRecordByte Error:" + ex.toString() + " Index:" + recordNum);
            closeArchive(rms);
            return false;
        }
    }

    /**
     * 读取档案
     *
     * @param recordNum  记录编号
     * @param readAmount 读取的字节数
     * @return 读取的数据，失败时为 null
     */
    public static byte[] readArchiveRecord(byte recordNum, int readAmount) {
        RecordStore rms = null;
        try {
            byte[] saveObj = null;
            // 读取存档
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            rms = RecordStore.openRecordStore(archiveName, false);
            byte[] arr = rms.getRecord(recordNum);
            bais = new ByteArrayInputStream(arr);
            dis = new DataInputStream(bais);
            // readAmount fixes the result length; a shorter record makes readByte throw
            // EOFException, and null is returned. Example: a cleared record holds one byte, so
            // reading 4 bytes from it fails.
            byte[] objs = new byte[readAmount];
            // 读取资料
            for (int i = 0; i < objs.length; i++) {
                objs[i] = dis.readByte();
            }
            bais.close();
            dis.close();
            rms.closeRecordStore();
            saveObj = objs;
            return saveObj;
        } catch (Exception ex) {
            System.out.println("GetArchiveRecordByte Error:" + ex.toString() + " Index:" + recordNum + " Length:" + readAmount);
            closeArchive(rms);
            return null;
        }
    }

    public static void clearArchiveRecord(byte recordNum) {
        RecordStore rms = null;
        try {
            byte[] arr = new byte[]{-1};
            rms = RecordStore.openRecordStore(archiveName, false);
            rms.setRecord(recordNum, arr, 0, arr.length);
            rms.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("EmptyArchiveRecord Error:" + ex.toString());
            closeArchive(rms);
        }
    }

    // 出错时关闭已打开的档案
    private static void closeArchive(RecordStore rms) {
        // Errors while closing are ignored so that the original failure remains the one reported.
        try {
            if (rms != null) {
                rms.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 将记录 L 的前 R 个字节写入记录 type
     *
     * @param L    来源记录编号
     * @param R    读取的字节数
     * @param type 目标记录编号
     */
    public static void setArchiveRecordFromShort(byte L, short R, byte type) {
        // If the read fails it yields null, which makes the write fail and return false, leaving
        // the target record unchanged.
        writeArchiveRecord(readArchiveRecord(L, R), type);
    }

    public static void allocBuffer(int size) {
        // Any previous buffer is dropped and the write index restarts at 0.
        releaseBuffer();
        buffer = new byte[size];
        bufferPos = 0;
    }

    public static void releaseBuffer() {
        if (buffer != null) {
            buffer = null;
        }
    }

    public static byte[] getBuffer() {
        return buffer;
    }

    // 写入
    // 写入索引自动右移
    public static void writeByte(byte val) {
        // Writing past the allocated size throws ArrayIndexOutOfBoundsException.
        buffer[bufferPos++] = val;
    }

    public static void writeShort(short val) {
        // Low byte first: writeShort(0x1234) stores 0x34, then 0x12.
        buffer[bufferPos++] = (byte) (val & 0xFF);
        buffer[bufferPos++] = (byte) ((val >> 8) & 0xFF);
    }

    public static void writeInt(int val) {
        // Same byte order as writeShort: 0x12345678 is stored as 78 56 34 12.
        buffer[bufferPos++] = (byte) (val & 0xFF);
        buffer[bufferPos++] = (byte) ((val >> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((val >> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((val >> 24) & 0xFF);
    }

    // 读取
    public static short combineShort(byte val1, byte val2) {
        short result = 0;
        // Masking with 0xFF stops negative bytes from sign-extending; combineShort(0x34, 0x12)
        // returns 0x1234, the inverse of writeShort.
        result |= (val1 & 0xFF);
        result |= ((val2 << 8) & 0xFF00);
        return result;
    }

    public static int combineInt(byte val1, byte val2, byte val3, byte val4) {
        int result = 0;
        result |= (val1 & 0xFF);
        result |= ((val2 << 8) & 0xFF00);
        result |= ((val3 << 16) & 0xFF0000);
        // A top byte of 0x80 or more yields a negative int, matching the value writeInt stored.
        result |= ((val4 << 24) & 0xFF000000);
        return result;
    }
}
