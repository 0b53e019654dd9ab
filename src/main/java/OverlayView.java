/*
 * Paints the tile grid visible through the camera, loading each tile code's image once and caching
 * it; centerOn moves the camera so one tile sits in the middle of the view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.world.Camera;

/**
 * 地图背景: the tiles in view, each drawn with the image of its code (/map/t<code>.dat)
 */
public class OverlayView {
    private int width, height;
    private byte tileSize;
    private boolean visible;
    /**
     * The cache is indexed by tile code, so codes must stay below 10; release empties it, and the
     * images are loaded again on the next paint.
     */
    private Image[] tiles = new Image[10];

    public OverlayView(int w, int h, byte tileSize, boolean visible, GameCanvas game) {
        this.width = w;
        this.height = h;
        this.tileSize = tileSize;
        this.visible = visible;
    }

    // 将此方块置于视野中央
    public void centerOn(int col, int row, int tileSize) {
        Camera.setPosition(col * tileSize + tileSize / 2 - width / 2, row * tileSize + tileSize / 2 - height / 2);
    }

    public void release() {
        tiles = new Image[10];
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Snaps the start down to a tile boundary so the partly visible first tile is drawn, e.g.
        // camera x 37 with 16-pixel tiles gives 32.
        int x0 = Camera.getX() / tileSize * tileSize;
        int y0 = Camera.getY() / tileSize * tileSize;
        for (int y = y0; y < Camera.getY() + height; y += tileSize) {
            for (int x = x0; x < Camera.getX() + width; x += tileSize) {
                int code = Camera.getTileAt(x, y);
                if (tiles[code] == null) {
                    tiles[code] = GameUtils.loadImage("map/t" + code);
                }
                g.drawImage(tiles[code], x - Camera.getX(), y - Camera.getY(), 0);
            }
        }
    }
}
