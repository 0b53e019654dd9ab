package engine.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 文本与资源工具 静态
 * Data files are UTF-8 text, one record a line, fields split by spaces or tabs,
 * "..." for a field that holds spaces, ';' starts a comment.
 */
public class TextUtils {
    // 调色板: the colours that the UI frames' colour numbers index
    public static int[] palette;

    // 读取资源的全部字节, null when missing
    public static byte[] readBytes(String path) {
        try {
            InputStream in = new Object().getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            System.out.println("readBytes:" + path + " " + ex.toString());
            return null;
        }
    }

    // 读取表格: rows of fields, comments and blank lines left out; null when missing
    public static String[][] loadTable(String path) {
        byte[] bytes = readBytes(path);
        if (bytes == null) {
            return null;
        }
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception ex) {
            text = new String(bytes);
        }
        Vector rows = new Vector();
        Vector fields = new Vector();
        StringBuffer field = null;
        boolean quoted = false;
        boolean comment = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n' || c == '\r') {
                if (field != null) {
                    fields.addElement(field.toString());
                }
                if (fields.size() > 0) {
                    String[] row = new String[fields.size()];
                    fields.copyInto(row);
                    rows.addElement(row);
                }
                fields.removeAllElements();
                field = null;
                quoted = false;
                comment = false;
            } else if (comment) {
                continue;
            } else if (quoted) {
                if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                if (field == null) {
                    field = new StringBuffer();
                }
            } else if (c == ';') {
                comment = true;
            } else if (c == ' ' || c == '\t') {
                if (field != null) {
                    fields.addElement(field.toString());
                    field = null;
                }
            } else {
                if (field == null) {
                    field = new StringBuffer();
                }
                field.append(c);
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    // 影像包: image count, then for each image its length and its PNG bytes (little endian shorts; length 0: no image)
    public static Image[] loadImages(String path) {
        byte[] bytes = readBytes(path);
        int count = (bytes[0] & 255) | ((bytes[1] & 255) << 8);
        Image[] images = new Image[count];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            int length = (bytes[pos] & 255) | ((bytes[pos + 1] & 255) << 8);
            pos += 2;
            if (length > 0) {
                images[i] = Image.createImage(bytes, pos, length);
            }
            pos += length;
        }
        return images;
    }

    // 调色板: one colour a line, RRGGBB in hex
    public static void loadPalette(String name) {
        String[][] table = loadTable("/" + name);
        palette = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            palette[i] = Integer.parseInt(table[i][0], 16);
        }
    }
}
