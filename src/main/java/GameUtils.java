/*
 * Static helpers for the game: key and action code constants, integer math and random helpers, an
 * axis-aligned box overlap test, a tile-based movement correction, image loading and a millisecond
 * timer check. The movement correction samples tiles through Camera.getTileAt and writes the
 * corrected velocity into a PanelView slot. approachValue builds on randomBelow, and both draw
 * from the shared GameCanvas.random, which must exist before either is called. No method keeps
 * state between calls.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

import engine.res.image.ImageLoader;
import engine.world.Camera;
import engine.view.PanelView;
import engine.world.UtilsBase;

/**
 * 游戏通用工具 静态
 */
public class GameUtils extends UtilsBase {
    // 键盘数字键
    public static final byte KEY_0 = 48;
    /**
     * Each digit key constant equals its character code, continuing from KEY_0 = 48 ('0'), so
     * KEY_1 is '1' and KEY_9 is '9'.
     */
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    // 键盘星号键
    public static final byte KEY_STAR = 42; // *
    // 键盘井字键
    public static final byte KEY_POUND = 35; // #
    // 动作键
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    // flag
    static final boolean FLAG_ENABLED = true;
    // 键盘键值
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    /**
     * The ALT variants carry the same codes as the primary soft keys, so a check against either
     * constant matches the same key.
     */
    public static final byte KEY_SOFT_LEFT_ALT = -6;
    public static final byte KEY_SOFT_RIGHT_ALT = -7;

    // 绝对值
    public static int absValue(int c) {
        return c >= 0 ? c : -c;
    }

    // 碰撞检测
    public static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Compares centres instead of edges: each centre is the corner plus half the size, and the
        // boxes overlap when the centre gap on both axes is under half the combined size ((w1 +
        // w2) >> 1, since addition binds tighter than the shift). Example: (0,0,10,10) and
        // (8,0,10,10) have centres 5 and 13, dx = 8 < 10, so they overlap; boxes whose edges only
        // touch give dx = 10 and do not.
        int dx = absValue((x1 + (w1 >> 1)) - (x2 + (w2 >> 1)));
        int dy = absValue((y1 + (h1 >> 1)) - (y2 + (h2 >> 1)));
        if (dx < absValue(w1 + w2 >> 1) && dy < absValue(h1 + h2 >> 1)) {
            return true;
        }
        return false;
    }

    // 按比例换算
    public static int scaleByRatio(int k, int a, int max) {
        // A zero divisor returns 0 so the division below cannot throw; a zero numerator returns 0
        // directly.
        if (
                a == 0
                        || k == 0
        ) {
            return 0;
        }
        // Scales k/a onto max with three decimal places of fixed point. Example: k=3, a=4, max=200
        // gives 3000/4 = 750, then 750*200/1000 = 150.
        int ratio = (k * 1000 / a) * max / 1000;
        return ratio;
    }

    public static int approachValue(int L, int R) {
        if (L == R) {
            return L;
        }
        // randomBelow can return negatives, so absValue folds them into 0..|R-L|-1 before adding
        // the smaller bound. Example: L=-10, R=10 yields values from -10 up to 9.
        return Math.min(L, R) + absValue(randomBelow(Math.abs(R - L)));
    }

    // 返回value以内的随机数
    public static int randomBelow(int value) {
        if (value == 0) {
            return 0;
        }
        // The remainder keeps the sign of nextInt(), so results lie strictly between -value and
        // value.
        return GameCanvas.random.nextInt() % value;
    }

    public static void applyTileWalkBlock(
            PanelView M,
            int apply,
            int L, int T, int R, int U,
            int velX, int velY,
            int TILE_A, int TILE_B
    ) {
        // 地型碰撞修正 对齐方块边界
        int tempveloX = 0;
        int tempVeloY = 0;
        // Each pass samples the two leading corners in the direction of travel against both tile
        // ids. If both corners are blocked, that axis stops. If only one corner is blocked, the
        // other axis is nudged by 2 so the box slides round the edge.
        if (velY > 0) { // 垂直向下移动
            if ((Camera.getTileAt(L, U + velY) == TILE_A || Camera.getTileAt(L, U + velY) == TILE_B) && (Camera.getTileAt(R, U + velY) == TILE_A || Camera.getTileAt(R, U + velY) == TILE_B)) {
                // Blocked vertical motion keeps velY only when TILE_A equals TILE_B; otherwise the
                // vertical speed becomes 0.
                tempVeloY = TILE_B == TILE_A ? velY : 0;
            } else if (Camera.getTileAt(L, U + velY) == TILE_A || Camera.getTileAt(L, U + velY) == TILE_B) {
                tempveloX = 2;
                tempVeloY = TILE_B == TILE_A ? velY : 0;
            } else if (Camera.getTileAt(R, U + velY) == TILE_A || Camera.getTileAt(R, U + velY) == TILE_B) {
                tempveloX = -2;
                tempVeloY = TILE_B == TILE_A ? velY : 0;
            } else {
                tempVeloY = velY;
            }
        } else if (velY < 0) { // 垂直向上移动
            if ((Camera.getTileAt(L, T + velY) == TILE_A || Camera.getTileAt(L, T + velY) == TILE_B) && (Camera.getTileAt(R, T + velY) == TILE_A || Camera.getTileAt(R, T + velY) == TILE_B)) {
                tempVeloY = TILE_B == TILE_A ? velY : 0;
            } else if (Camera.getTileAt(L, T + velY) == TILE_A || Camera.getTileAt(L, T + velY) == TILE_B) {
                tempveloX = 2;
                tempVeloY = TILE_B == TILE_A ? velY : 0;
            } else if (Camera.getTileAt(R, T + velY) == TILE_A || Camera.getTileAt(R, T + velY) == TILE_B) {
                tempveloX = -2;
                tempVeloY = TILE_B == TILE_A ? velY : 0;
            } else {
                tempVeloY = velY;
            }
        }
        // This horizontal pass runs second and overwrites tempveloX, so a nudge from the vertical
        // pass survives only when velX is 0. Its own corner nudges can likewise replace tempVeloY
        // with 2 or -2.
        if (velX > 0) { // 水平向右移动
            if ((Camera.getTileAt(R + velX, T) == TILE_A || Camera.getTileAt(R + velX, T) == TILE_B) && (Camera.getTileAt(R + velX, U) == TILE_A || Camera.getTileAt(R + velX, U) == TILE_B)) {
                tempveloX = 0;
            } else {
                if (Camera.getTileAt(R + velX, T) == TILE_A || Camera.getTileAt(R + velX, T) == TILE_B) {
                    tempveloX = 0;
                    tempVeloY = 2;
                } else if (Camera.getTileAt(R + velX, U) == TILE_A || Camera.getTileAt(R + velX, U) == TILE_B) {
                    tempveloX = 0;
                    tempVeloY = -2;
                } else {
                    tempveloX = velX;
                }
            }
        } else if (velX < 0) { // 水平向左移动
            if ((Camera.getTileAt(L + velX, T) == TILE_A || Camera.getTileAt(L + velX, T) == TILE_B) && (Camera.getTileAt(L + velX, U) == TILE_A || Camera.getTileAt(L + velX, U) == TILE_B)) {
                tempveloX = 0;
            } else {
                if (Camera.getTileAt(L + velX, T) == TILE_A || Camera.getTileAt(L + velX, T) == TILE_B) {
                    tempveloX = 0;
                    tempVeloY = 2;
                } else if (Camera.getTileAt(L + velX, U) == TILE_A || Camera.getTileAt(L + velX, U) == TILE_B) {
                    tempveloX = 0;
                    tempVeloY = -2;
                } else {
                    tempveloX = velX;
                }
            }
        }
        // Both components are narrowed to byte, so values outside -128..127 wrap.
        M.setVelocity(apply, (byte) tempveloX, (byte) tempVeloY);
    }

    // 读取影像
    public static Image loadImage(String id) {
        Image image = null;
        try {
            // Loads from the resource root as <id>.dat. A failed read is swallowed and null is
            // returned, so callers must check for null.
            image = ImageLoader.load("/" + id + ".dat");
        } catch (IOException e) {
        }
        return image;
    }

    public static boolean hasElapsed(long last, long interval) {
        // True once at least interval milliseconds have passed since last, including exactly
        // interval.
        return (System.currentTimeMillis() - last) < interval ? false : true;
    }
}
