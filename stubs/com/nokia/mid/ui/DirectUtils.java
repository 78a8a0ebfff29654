/*
 * Stand-in for Nokia's UI API class of the same name, which no package registry serves:
 * DirectGraphics drawn with MIDP 2.0 Graphics.drawRegion and fillTriangle.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                if (image == null) {
                    return;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
            }

            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
                // A fan of triangles from the first point fills a convex polygon.
                for (int i = 1; i + 1 < n; i++) {
                    g.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i], ys[yOffset + i],
                            xs[xOffset + i + 1], ys[yOffset + i + 1]);
                }
            }
        };
    }

    /** Maps a manipulation (one flip or one rotation, counter-clockwise) to a Sprite transform. */
    static int transform(int manipulation) {
        // A flip combined with a rotation draws untransformed here, while Nokia's API applies
        // both.
        switch (manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.ROTATE_90:
                return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return Sprite.TRANS_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
