import javax.microedition.lcdui.Graphics;

/**
 * 地图背景
 */
public class OverlayView {
    public OverlayView(int w, int h, byte tileSize, boolean visible, GameCanvas game) {
    }

    public void centerOn(int col, int row, int tileSize) {
    }

    public void release() {
    }

    public void paint(Graphics g) {
    }
}
