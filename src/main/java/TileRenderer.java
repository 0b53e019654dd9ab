/*
 * A tile layer that draws markers over the map. paintTileIcons reads each cell's type and flag,
 * and for types 1 and 3 it converts a tracked object's world position to screen space by
 * subtracting the camera position before calling game.scene.drawMarker. paintTileOverlay reads the
 * same data but draws nothing for any type.
 */
import javax.microedition.lcdui.Graphics;

import engine.world.Camera;
import engine.world.TileLayer;

/***********************************************************************
 * 方块渲染
 ***********************************************************************/
public class TileRenderer extends TileLayer {

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------
    GameCanvas game;

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------
    public TileRenderer(int tileBlocks, int x, int y, int z, GameCanvas game) {
        super(tileBlocks, x, y, z);
        this.game = game;
    }

    public void reset() {
        // Clears the canvas reference before resetting the base layer; cells of type 1 or 3 need
        // game in order to paint.
        game = null;
        resetLayer();
    }

    // ----------------------------------------------------------------------
    // Paint
    // ----------------------------------------------------------------------
    // 地型 - 图标 影像
    public void paintTileIcons(Graphics g, int x, int y) {
        byte tileType = getTileType(x, y);
        // For type 1 the flag is used as an index into game.hud.
        short flag = getTileFlag(x, y);
        switch (tileType) {
            case 1: {
                // hud entries of type 7 get no marker.
                if (game.hud.getType(flag) == 7) {
                    break;
                }
                // 建立参数
                int tx = game.hud.getX(flag) - Camera.getX();
                int ty = game.hud.getY(flag) - Camera.getY();
                switch (game.hud.getId(flag)) {
                    // Id 102 draws its marker 8 pixels below the position instead of 4.
                    case 102:
                        game.scene.drawMarker(g, tx, ty + 8);
                        break;
                    default:
                        game.scene.drawMarker(g, tx, ty + 4);
                        break;
                }
                break;
            }
            // Type 3 ignores the flag and marks stage object 0.
            case 3: {
                // 建立参数
                int tx = game.stage.getX(0) - Camera.getX();
                int ty = game.stage.getY(0) - Camera.getY();
                game.scene.drawMarker(g, tx, ty + 4);
                break;
            }
        }
    }

    // 地型 - 图腾 影像
    public void paintTileOverlay(Graphics g, int x, int y) {
        byte tileType = getTileType(x, y);
        getTileFlag(x, y);
        switch (tileType) {
            default:
                break;
        }
    }
}
