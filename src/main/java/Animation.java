/*
 * Plays a sprite's frames once: each draw call paints the current frame offset by the camera
 * position and then advances, and drawing stops once the index reaches the frame count.
 */
import javax.microedition.lcdui.Graphics;

import engine.gfx.InputUtils;
import engine.world.Camera;

/**
 * 动画: the frames of one sprite set in order
 */
public class Animation {
    private short id;
    private int frame;

    public Animation(short id) {
        this.id = id;
    }

    public void draw(Graphics g, int x, int y) {
        if (!isFinished()) {
            InputUtils.drawFrame(g, x + Camera.getX(), y + Camera.getY(), id, frame, false);
            frame++;
        }
    }

    public int getFrame() {
        return frame;
    }

    public boolean isFinished() {
        return frame >= InputUtils.getFrames(id).length;
    }
}
