/*
 * Decodes a packed layer from a byte buffer into a grid of frame indices, moving the shared read
 * cursor source.game.readPos forward as it reads. decodeFrames reads a header, hands the frame
 * images to decodeImages, copies one flag byte per frame, and then fills the header's rectangle of
 * the grid. Every cell outside that rectangle stays -1. Each call overwrites the header fields,
 * frames and frameFlags.
 */
import javax.microedition.lcdui.Image;

public final class FrameDecoder {

    public MapController source;
    public Image[] frames;
    public byte frameCount;
    public byte left;
    public byte top;
    public byte columns;
    public byte rows;
    public byte[] frameFlags;

    public FrameDecoder(MapController source) {
        byte[][] mapping = new byte[][]{
            {0, 3, 4, 5, 6},
            {1, 3, 4, 5, 6},
            {2, 12, 13, 14},
            {3, 12, 13, 14},
            {4, 31, 32, 33, 34},
            {5, 31, 32, 33, 34},
            {6, 44, 45, 46, 47},
            {7, 44, 45, 46, 47},
            {8, 38, 39, 40},
            {9, 38, 39, 40},
            {10, 21, 22, 23},
            {11, 24, 25, 26},
            {12, 3, 4, 5, 6},
            {13, 3, 4, 5, 6},
            {14, 15, 16, 17, 18},
            {15, 15, 16, 17, 18},
            {16, 31, 32, 33, 34},
            {17, 31, 32, 33, 34},
            {18, 44, 45, 46, 47},
            {19, 44, 45, 46, 47},
            {20, 38, 39, 40},
            {21, 38, 39, 40},
            {22, 21, 22, 23},
            {23, 24, 25, 26},
            {24, 0, 1, 2, 3, 4, 5, 6},
            {25, 0, 1, 2, 3, 4, 5, 6},
            {26, 15, 16, 17, 18, 19, 20},
            {27, 15, 16, 17, 18, 19, 20},
            {28, 31, 32, 33, 34, 35, 36, 37},
            {29, 31, 32, 33, 34, 35, 36, 37},
            {30, 48, 49, 50},
            {31, 48, 49, 50},
            {32, 41, 42, 43},
            {33, 41, 42, 43},
            {34, 7, 8, 9, 10, 11},
            {35, 27, 28, 29, 30},
            {36},
            {37},
            {38},
            {39}
        };
        this.source = source;
    }

    /**
     * The header is top, left, rows, columns, two skipped bytes and the frame count, in that
     * order; decodeImages gets the cursor value just after the count.
     */
    private void readHeader(byte[] data, boolean loadImages) {
        this.top = data[this.source.game.readPos++];
        this.left = data[this.source.game.readPos++];
        this.rows = data[this.source.game.readPos++];
        this.columns = data[this.source.game.readPos++];
        this.source.game.readPos += 2;
        this.frameCount = data[this.source.game.readPos++];
        this.loadImages(data, this.frameCount, loadImages);
    }

    /**
     * A failure before the grid is allocated returns null; a later one, such as a header rectangle
     * outside rowCount by colCount, returns the grid partly filled. Either exception is only
     * printed.
     */
    public final byte[][] decodeFrames(byte[] data, int rowCount, int colCount, boolean loadImages) {
        byte[][] result = null;

        try {
            this.readHeader(data, loadImages);
            // Reads the flags at the cursor without moving it; the cursor is moved past frameCount
            // * 4 bytes only later.
            this.copyFlags(data, this.frameCount, this.source.game.readPos);
            result = new byte[rowCount][colCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    result[row][col] = -1;
                }
            }
            // With no frames, the all -1 grid is returned and no cell bytes are read.
            if (this.frameCount == 0) {
                this.frames = null;
                return result;
            }
            this.source.game.readPos += this.frameCount * 4;
            // Cells are read column by column; e.g. left 1, top 2, columns 2, rows 3 fills
            // result[2][1], [3][1], [4][1], then [2][2], [3][2], [4][2], one byte each.
            for (int col = this.left; col < this.columns + this.left; col++) {
                for (int row = this.top; row < this.rows + this.top; row++) {
                    result[row][col] = data[this.source.game.readPos++];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * The cursor is passed by value, and the returned array replaces frames.
     */
    private void loadImages(byte[] data, int count, boolean loadImages) {
        this.frames = this.source.game.decodeImages(data, count, this.source.game.readPos, loadImages);
    }

    /**
     * Copies length bytes from offset into a new array; reading past the end of data throws.
     */
    private void copyFlags(byte[] data, int length, int offset) {
        this.frameFlags = new byte[length];
        for (int i = 0; i < length; i++) {
            this.frameFlags[i] = data[offset + i];
        }
    }
}
