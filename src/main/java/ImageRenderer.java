/*
 * Small drawing helpers: static calls onto DirectGraphics and Image, and an instance draw through
 * the graphics field, which must be set before drawImage is called.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageRenderer {

    public DirectGraphics directGraphics;
    public Graphics graphics;
    /**
     * Maps an index from 0 to 7 to the transform argument for Image.createImage; any other index
     * throws.
     */
    public static byte[] flipOrder = new byte[]{0, 6, 3, 5, 2, 7, 1, 4};

    public static void drawImageDirect(Image image, int x, int y, int anchor, int flip, DirectGraphics direct) {
        direct.drawImage(image, x, y, anchor, flip);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static Image cropImage(Image source, int x, int y, int width, int height, int flip) {
        // Trims the region to the source's right and bottom edges; e.g. x 10 and width 30 on a
        // 32-pixel-wide image give width 22.
        if (x + width > source.getWidth()) {
            width = source.getWidth() - x;
        }
        if (y + height > source.getHeight()) {
            height = source.getHeight() - y;
        }
        return Image.createImage(source, x, y, width, height, flipOrder[flip]);
    }
}
