package engine.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.res.image.ImageLoader;
import engine.util.TextUtils;
import engine.world.Camera;

/**
 * 精灵库 静态
 * A sprite set /sp/<id>.txt:
 *   img <path>                      its image, /<path>.dat
 *   f <ix> <iy> <w> <h> <dx> <dy> <bx> <by> <bw> <bh> <hx> <hy> <hw> <hh>
 *                                   a frame: image rectangle, draw offset from the actor's
 *                                   position, body box, attack box (zero size: no attack); w 0: nothing drawn;
 *                                   two more numbers: the velocity the actor takes when the frame starts
 *   a <next> <frame> <ticks> ...    an action: next action (-1 hold the last frame, its own
 *                                   index to loop, another to chain), then frames with their ticks
 * Frames and actions are numbered in the order of their lines.
 */
public class InputUtils {
    private static short[] setIds;
    private static short[][][] setFrames;
    private static short[][][] setActions;
    private static Image[] setImages;
    private static int nextSet;
    private static String[] imagePaths;
    private static Image[] images;
    private static int nextImage;

    public static void init(int sets, int imageCount) {
        setIds = new short[sets];
        setFrames = new short[sets][][];
        setActions = new short[sets][][];
        setImages = new Image[sets];
        imagePaths = new String[imageCount];
        images = new Image[imageCount];
        reset(true);
    }

    // 清除缓存的精灵
    public static void reset(boolean all) {
        // Every set and image slot is emptied, so the next find reloads from the files.
        for (int i = 0; i < setIds.length; i++) {
            setIds[i] = -1;
            setFrames[i] = null;
            setActions[i] = null;
            setImages[i] = null;
        }
        for (int i = 0; i < images.length; i++) {
            imagePaths[i] = null;
            images[i] = null;
        }
    }

    public static void release() {
        setIds = null;
        setFrames = null;
        setActions = null;
        setImages = null;
        imagePaths = null;
        images = null;
    }

    // 精灵索引, 未缓存时读取
    private static int find(short id) {
        for (int i = 0; i < setIds.length; i++) {
            if (setIds[i] == id) {
                return i;
            }
        }
        // A miss parses the set file into the next slot in turn. With 4 slots, a fifth set
        // replaces the first.
        String[][] table = TextUtils.loadTable("/sp/" + id + ".txt");
        int s = nextSet;
        nextSet = (nextSet + 1) % setIds.length;
        int frames = 0, actions = 0;
        // The first pass counts f and a lines to size the arrays. img lines are counted in
        // neither.
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals("f")) {
                frames++;
            } else if (table[i][0].equals("a")) {
                actions++;
            }
        }
        setFrames[s] = new short[frames][];
        setActions[s] = new short[actions][];
        frames = 0;
        actions = 0;
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            if (row[0].equals("img")) {
                setImages[s] = loadImage(row[1]);
                continue;
            }
            // Every number after the tag must parse as a short, or NumberFormatException stops the
            // load.
            short[] values = new short[row.length - 1];
            for (int k = 0; k < values.length; k++) {
                values[k] = Short.parseShort(row[k + 1]);
            }
            if (row[0].equals("f")) {
                setFrames[s][frames++] = values;
            } else if (row[0].equals("a")) {
                setActions[s][actions++] = values;
            }
        }
        setIds[s] = id;
        return s;
    }

    private static Image loadImage(String path) {
        // Images are shared by path across sets and cycled like the sets. A failed load stays
        // cached as null, so its frames draw nothing.
        for (int i = 0; i < images.length; i++) {
            if (path.equals(imagePaths[i])) {
                return images[i];
            }
        }
        int k = nextImage;
        nextImage = (nextImage + 1) % images.length;
        imagePaths[k] = path;
        try {
            images[k] = ImageLoader.load("/" + path + ".dat");
        } catch (Exception ex) {
            System.out.println("sprite image:" + path + " " + ex.toString());
            images[k] = null;
        }
        return images[k];
    }

    // 帧: ix iy w h dx dy bx by bw bh hx hy hw hh
    public static short[][] getFrames(short id) {
        return setFrames[find(id)];
    }

    // 动作: next, then frame and ticks pairs
    public static short[][] getActions(short id) {
        return setActions[find(id)];
    }

    // 绘制精灵帧 (世界坐标)
    public static void drawFrame(Graphics g, int worldX, int worldY, short id, int frame, boolean flip) {
        int s = find(id);
        short[] f = setFrames[s][frame];
        int x = worldX - Camera.getX();
        // dy is added as it is; dx is mirrored with the flip.
        int y = worldY - Camera.getY() + f[5];
        if (flip) {
            // Flipped, the frame is mirrored about the actor's x. With dx -5 and w 20, it spans
            // x-5..x+15 normally and x-15..x+5 flipped.
            x = x - f[4] - f[2];
        } else {
            x = x + f[4];
        }
        // A frame of width 0, or one with no image, draws nothing.
        if (f[2] > 0 && setImages[s] != null) {
            g.drawRegion(setImages[s], f[0], f[1], f[2], f[3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
