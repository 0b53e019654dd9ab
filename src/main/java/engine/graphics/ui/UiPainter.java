package engine.graphics.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.util.TextUtils;

/**
 * 界面绘制: the frames of a frame file, each a list of pieces drawn in order.
 * A line of the file is one piece of a frame:
 *   <frame> I <image> <x> <y>            an image of the pack
 *   <frame> R <colour> <x> <y> <w> <h>   a filled box
 *   <frame> T <colour> <x> <y> "text"    a text (its top-left corner)
 * Colours are numbers of the palette (TextUtils.loadPalette).
 */
public class UiPainter {
    private Image[] images;
    private String[][] pieces;

    public UiPainter(Image[] images, String path) throws IOException {
        this.images = images;
        this.pieces = TextUtils.loadTable(path);
        if (this.pieces == null) {
            throw new IOException(path);
        }
    }

    // 绘制框架 id; a non-null text replaces the frame's text piece
    public void paintFrame(Graphics g, int id, String text, int x, int y) {
        for (int i = 0; i < pieces.length; i++) {
            String[] p = pieces[i];
            if (Integer.parseInt(p[0]) != id) {
                continue;
            }
            char kind = p[1].charAt(0);
            int a = Integer.parseInt(p[2]);
            int px = x + Integer.parseInt(p[3]);
            int py = y + Integer.parseInt(p[4]);
            if (kind == 'I') {
                g.drawImage(images[a], px, py, 0);
            } else if (kind == 'R') {
                g.setColor(TextUtils.palette[a]);
                g.fillRect(px, py, Integer.parseInt(p[5]), Integer.parseInt(p[6]));
            } else if (kind == 'T') {
                g.setColor(TextUtils.palette[a]);
                g.drawString(text != null ? text : p[5], px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
