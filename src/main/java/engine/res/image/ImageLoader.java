package engine.res.image;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 影像读取: a .dat image is a PNG file
 */
public class ImageLoader {
    public static Image load(String path) throws IOException {
        return Image.createImage(path);
    }
}
