import javax.microedition.lcdui.Image;

/**
 * A map actor. data is the NPC's table row (see MapController.createNpcActor); the hero gets a
 * row of its own so that code reading data for every actor works for it too.
 */
public final class Actor {

    public byte[] data;
    public Image[] images;
    public int pixelX;
    public int pixelY;
    public byte facing;
    public byte frame;
    public byte frameBase;
    public byte state;
    public byte target;
    public byte animTick;
    public byte animLen;
    public byte dx;
    public byte dy;
    public byte tileX;
    public byte tileY;
    public byte cell;
    public byte fxTimer;
    public byte wait;
    public byte[][] path;
    public byte pathIndex;
    public byte pathStep;
    public byte pathDir;

    /**
     * Leaves data, images and path null until the caller sets them.
     */
    public Actor() {
    }

    /**
     * The hero: a row of length bytes, visible (data[4] 1), sprite kind 15 so that its frame
     * rects are frameRects row 0.
     */
    public Actor(int length) {
        // length must be at least 5, or the two writes below throw ArrayIndexOutOfBoundsException;
        // every other byte of the row stays 0.
        data = new byte[length];
        data[3] = 15;
        data[4] = 1;
    }
}
