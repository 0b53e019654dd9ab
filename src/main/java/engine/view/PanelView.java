/*
 * Keeps a fixed pool of slots as parallel arrays indexed by slot number; each slot is a moving
 * thing whose id picks its actions and frames from InputUtils. addEffect takes the lowest free
 * slot, fills it and starts its action through setMode. step then calls update on every slot in
 * use, and by default update runs updateAnimation. That method advances ticks and frames, fires
 * handleEvent when an action ends, picks the next action and moves the slot by its velocity. Frame
 * data also supply the body and hit boxes and an optional per-frame velocity, mirrored when the
 * slot is flipped; setup must run before any per-slot call because it allocates every array.
 */
package engine.view;

import javax.microedition.lcdui.Graphics;

import engine.gfx.InputUtils;
import engine.world.Camera;

/**
 * 角色池: every moving thing is a slot of a pool; its id is also its sprite set.
 * The pool plays each slot's actions from the sprite set (InputUtils) and calls the hooks:
 * onCreate(i) when a slot is filled, update(i) once a frame, handleEvent(i) when an action has played to its end.
 */
public class PanelView {
    /**
     * Set once by the constructor; when false, draw paints nothing, while slots still update.
     */
    private boolean shown;
    /**
     * Every loop runs to this count, so after release (count 0) step does nothing and addEffect
     * and indexOf return -1.
     */
    private int count;
    private short[] id;
    private int[] x, y;
    private byte[] velX, velY;
    /**
     * action indexes the sprite set's action list; frame is the position within that action, not
     * the frame-data index; tick counts updates spent on the current frame.
     */
    private byte[] action, frame, tick;
    /**
     * comboKey is the action to run after the current one ends, or -1 for none; baseType keeps the
     * action the slot was created with.
     */
    private byte[] comboKey, baseType;
    /**
     * holding stops the tick so the slot rests on its last frame; free marks a slot that addEffect
     * may reuse.
     */
    private boolean[] flipped, visible, free, holding;
    private byte[] phase, group, argY, variant;
    private int[] argX;
    private short[] level;
    private String[] text;
    /**
     * One flag shared by all slots. setMode sets it and updateAnimation clears it just before
     * handleEvent, so a setMode call on any slot during that hook keeps the ended action from
     * chaining.
     */
    private boolean modeSet;

    public PanelView(boolean visible) {
        this.shown = visible;
    }

    /**
     * Allocates every per-slot array with count entries and marks all slots free; any earlier slot
     * data is dropped.
     */
    public void setup(int count, byte kind) {
        this.count = count;
        id = new short[count];
        x = new int[count];
        y = new int[count];
        velX = new byte[count];
        velY = new byte[count];
        action = new byte[count];
        frame = new byte[count];
        tick = new byte[count];
        comboKey = new byte[count];
        baseType = new byte[count];
        flipped = new boolean[count];
        visible = new boolean[count];
        free = new boolean[count];
        holding = new boolean[count];
        phase = new byte[count];
        group = new byte[count];
        argX = new int[count];
        argY = new byte[count];
        variant = new byte[count];
        level = new short[count];
        text = new String[count];
        clearSession();
    }

    // ----------------------------------------------------------------------
    // 生命周期
    // ----------------------------------------------------------------------
    public boolean load() {
        onLoad();
        return true;
    }

    public void unload() {
        onUnload();
    }

    /**
     * Frees every slot first, then runs the resetState hook.
     */
    public void reset() {
        clearSession();
        resetState();
    }

    public void clearSession() {
        for (int i = 0; i < count; i++) {
            free[i] = true;
        }
    }

    /**
     * Drops all arrays and sets count to 0; setup must run again before any per-slot access.
     */
    public void release() {
        count = 0;
        id = null;
        x = null;
        y = null;
        velX = null;
        velY = null;
        action = null;
        frame = null;
        tick = null;
        comboKey = null;
        baseType = null;
        flipped = null;
        visible = null;
        free = null;
        holding = null;
        phase = null;
        group = null;
        argX = null;
        argY = null;
        variant = null;
        level = null;
        text = null;
    }

    /**
     * These hooks do nothing here; load, unload, reset, addEffect and updateAnimation are the
     * callers.
     */
    public void onLoad() {
    }

    public void resetState() {
    }

    public void onUnload() {
    }

    public void onCreate(int i) {
    }

    /**
     * step calls this for each used slot; an override that skips updateAnimation stops both the
     * animation and the movement.
     */
    public void update(int i) {
        updateAnimation(i);
    }

    public void handleEvent(int i) {
    }

    // 每帧更新全部使用中的槽
    public void step() {
        for (int i = 0; i < count; i++) {
            if (!free[i]) {
                update(i);
            }
        }
    }

    // ----------------------------------------------------------------------
    // 生成
    // ----------------------------------------------------------------------
    public int addEffect(int px, int py, short sid, byte var, byte ph, boolean flip, String txt, byte ax, byte ay, byte act, short lv) {
        // Scans from slot 0, so the lowest free slot is used; when all count slots are taken it
        // returns -1 and changes nothing.
        for (int i = 0; i < count; i++) {
            if (free[i]) {
                return addEffect(i, px, py, sid, var, ph, flip, txt, ax, ay, act, lv);
            }
        }
        return -1;
    }

    /**
     * Overwrites slot i whether or not it is free. group is reset to 0 and the slot is made
     * visible. act becomes both the base type and the running action at frame 0. onCreate runs
     * last, so it sees the filled slot.
     */
    public int addEffect(int i, int px, int py, short sid, byte var, byte ph, boolean flip, String txt, byte ax, byte ay, byte act, short lv) {
        free[i] = false;
        id[i] = sid;
        x[i] = px;
        y[i] = py;
        variant[i] = var;
        phase[i] = ph;
        flipped[i] = flip;
        text[i] = txt;
        argX[i] = ax;
        argY[i] = ay;
        level[i] = lv;
        group[i] = 0;
        visible[i] = true;
        baseType[i] = act;
        setMode(i, act, 0);
        onCreate(i);
        return i;
    }

    // ----------------------------------------------------------------------
    // 动作
    // ----------------------------------------------------------------------
    public void setMode(int i, int act, int frm) {
        // Narrowed to bytes, so action and frame numbers must fit in -128..127.
        action[i] = (byte) act;
        frame[i] = (byte) frm;
        // Starting over clears the tick, any queued combo, a hold and the velocity; enterFrame may
        // then set the velocity from the new frame.
        tick[i] = 0;
        comboKey[i] = -1;
        holding[i] = false;
        velX[i] = 0;
        velY[i] = 0;
        modeSet = true;
        enterFrame(i);
    }

    // 帧自带的速度 (镜像时反向), 没有时不变
    private void enterFrame(int i) {
        // Only frames with more than 15 entries carry a velocity, at indexes 14 and 15, and x is
        // negated when flipped (3 becomes -3). Shorter frames leave the current velocity
        // unchanged.
        short[] f = currentFrame(i);
        if (f.length > 15) {
            velX[i] = (byte) (flipped[i] ? -f[14] : f[14]);
            velY[i] = (byte) f[15];
        }
    }

    /**
     * Queues act to replace the ended action's own next action once; it is cleared when used and
     * by setMode.
     */
    public void setComboKey(int i, int act) {
        comboKey[i] = (byte) act;
    }

    // 播放一格: 动作结束时 handleEvent, 然后接下一个动作或停在最后一帧; 再按速度移动
    public void updateAnimation(int i) {
        // An action is {next action, then a frame-data index and a duration per frame}. For
        // example, {-1, 5, 3, 6, 2} gives frames = 2: it shows frame 5 for 3 updates, then frame 6
        // for 2, then holds because next is -1.
        short[] act = InputUtils.getActions(id[i])[action[i]];
        int frames = (act.length - 1) / 2;
        // The tick advances only while not holding; with a duration of 3 the frame changes on the
        // third call.
        if (!holding[i] && ++tick[i] >= act[2 + frame[i] * 2]) {
            tick[i] = 0;
            if (frame[i] < frames - 1) {
                frame[i]++;
                enterFrame(i);
            } else {
                // Clearing the shared flag lets the check after handleEvent tell whether the hook
                // started a new action itself.
                modeSet = false;
                handleEvent(i);
                // Nothing chains if the hook called setMode or freed the slot; a queued combo key
                // wins over the action's own next.
                if (!modeSet && !free[i]) {
                    int next = comboKey[i] != -1 ? comboKey[i] : act[0];
                    comboKey[i] = -1;
                    if (next == -1) {
                        // The slot stays on the last frame of the same action; isAnimating reports
                        // false until setMode is called.
                        holding[i] = true;
                    } else {
                        // tick is already 0 here. The chained action starts at frame 0 without
                        // clearing velocity, so the velocity changes only if its first frame
                        // carries one.
                        action[i] = (byte) next;
                        frame[i] = 0;
                        enterFrame(i);
                    }
                }
            }
        }
        // Movement runs even while holding, so a held slot with a non-zero velocity keeps moving;
        // a slot freed by handleEvent does not move.
        if (!free[i]) {
            x[i] += velX[i];
            y[i] += velY[i];
        }
    }

    public byte getType(int i) {
        return action[i];
    }

    public byte getBaseType(int i) {
        return baseType[i];
    }

    public int getFrame(int i) {
        return frame[i];
    }

    public int getTick(int i) {
        return tick[i];
    }

    public boolean isAnimating(int i) {
        return !holding[i];
    }

    // ----------------------------------------------------------------------
    // 位置与速度
    // ----------------------------------------------------------------------
    public int getX(int i) {
        return x[i];
    }

    public int getY(int i) {
        return y[i];
    }

    public void setPosition(int i, int px, int py) {
        x[i] = px;
        y[i] = py;
    }

    public void setY(int i, int py) {
        y[i] = py;
    }

    public void setVelocity(int i, byte vx, byte vy) {
        velX[i] = vx;
        velY[i] = vy;
    }

    public byte getVelocityX(int i) {
        return velX[i];
    }

    public byte getVelocityY(int i) {
        return velY[i];
    }

    // ----------------------------------------------------------------------
    // 当前帧的身体框与攻击框, 翻转时镜像
    // ----------------------------------------------------------------------
    private short[] currentFrame(int i) {
        // The frame-data index comes from the action's pair for the current frame position.
        short[] act = InputUtils.getActions(id[i])[action[i]];
        return InputUtils.getFrames(id[i])[act[1 + frame[i] * 2]];
    }

    /**
     * Reflects a box about the slot's x. For example, bx 4 with width 10 covers 4..14; flipped, it
     * gives -14 and covers -14..-4.
     */
    private short mirror(int i, short bx, short bw) {
        return flipped[i] ? (short) (-bx - bw) : bx;
    }

    /**
     * Frame entries 6..9 are the body box x, y, width and height, and 10..13 the hit box; only x
     * changes when flipped.
     */
    public short getBoxX(int i) {
        short[] f = currentFrame(i);
        return mirror(i, f[6], f[8]);
    }

    public short getBoxY(int i) {
        return currentFrame(i)[7];
    }

    public short getBoxWidth(int i) {
        return currentFrame(i)[8];
    }

    public short getBoxHeight(int i) {
        return currentFrame(i)[9];
    }

    public short getHitX(int i) {
        short[] f = currentFrame(i);
        return mirror(i, f[10], f[12]);
    }

    public short getHitY(int i) {
        return currentFrame(i)[11];
    }

    public short getHitWidth(int i) {
        return currentFrame(i)[12];
    }

    public short getHitHeight(int i) {
        return currentFrame(i)[13];
    }

    // ----------------------------------------------------------------------
    // 标志
    // ----------------------------------------------------------------------
    public boolean isFree(int i) {
        return free[i];
    }

    /**
     * true frees the slot for reuse and stops its updates and drawing; false puts it back in use
     * without refilling it.
     */
    public void setFinished(int i, boolean done) {
        free[i] = done;
    }

    public boolean isFlipped(int i) {
        return flipped[i];
    }

    public void setFlipped(int i, boolean flip) {
        flipped[i] = flip;
    }

    public void setVisible(int i, boolean v) {
        visible[i] = v;
    }

    public void activate(int i, byte ph) {
        phase[i] = ph;
    }

    public byte getPhase(int i) {
        return phase[i];
    }

    public byte getGroup(int i) {
        return group[i];
    }

    public void setGroup(int i, byte g) {
        group[i] = g;
    }

    // 位于镜头视野内
    public boolean isActive(int i) {
        // Tests the point against the view rectangle: with camera x 32 and view width 176, x
        // counts from 32 up to 207.
        return x[i] >= Camera.getX() && x[i] < Camera.getX() + Camera.viewWidth
                && y[i] >= Camera.getY() && y[i] < Camera.getY() + Camera.viewHeight;
    }

    public short getId(int i) {
        return id[i];
    }

    public short getLevel(int i) {
        return level[i];
    }

    public byte getVariant(int i) {
        return variant[i];
    }

    public int getArgX(int i) {
        return argX[i];
    }

    public int getArgY(int i) {
        return argY[i];
    }

    // 特效携带的伤害值
    public void setArgX(int i, short v) {
        // A negative slot, such as -1 from a full pool's addEffect, is ignored.
        if (i >= 0) {
            argX[i] = v;
        }
    }

    /**
     * Returns the lowest used slot with that id, or -1; free slots are skipped even if their id
     * matches.
     */
    public int indexOf(short sid) {
        for (int i = 0; i < count; i++) {
            if (!free[i] && id[i] == sid) {
                return i;
            }
        }
        return -1;
    }

    // 绘制一个槽
    public void draw(Graphics g, int i) {
        // Draws nothing when the pool is hidden or the slot is free or invisible. Otherwise it
        // draws the current frame at the slot's position, flipped as set.
        if (shown && !free[i] && visible[i]) {
            short[] act = InputUtils.getActions(id[i])[action[i]];
            InputUtils.drawFrame(g, x[i], y[i], id[i], act[1 + frame[i] * 2], flipped[i]);
        }
    }
}
