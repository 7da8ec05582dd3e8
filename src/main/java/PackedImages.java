/*
 * Holds a game's pictures as lazily decoded images, drawn through one MIDP Graphics target and its
 * Nokia DirectGraphics view, which setGraphics() must supply before any drawing. Images come from
 * the packed resource /image.dat: an int count, count+1 offsets, then the encoded bytes, where
 * image i spans offsets[i] to offsets[i+1]; an image with no span falls back to its own
 * /<index>.png resource. replaceColors() and tint() build recolored copies by patching three-byte
 * color entries in one marked chunk, rewriting its CRC-32, decoding, then restoring the original
 * chunk. Polygons are filled as triangles drawn in vertical line strips.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PackedImages {

    /**
     * Decoded images by index, created on first use by getImage().
     */
    protected Image[]          images;
    private   Graphics         graphics;
    private   DirectGraphics   directGraphics;
    /**
     * When false, the packed bytes are dropped after each decode or recolor and read again on the
     * next need.
     */
    private   boolean          keepSource  = true;
    private   byte[]           imageData;
    /**
     * Holds count+1 entries; the last is the total length of the packed bytes.
     */
    private   int[]            offsets;
    /**
     * Position of the marker found by the last extractPng() call, or -1 when none was found.
     */
    private   int              pngStart    = -1;
    /**
     * Data length of that chunk, read from the four bytes before the marker.
     */
    private   int              pngLength;
    /**
     * Marker, data and CRC (pngLength+8 bytes) copied before patching, used to restore imageData.
     */
    private   byte[]           chunkBuffer;
    private   int[]            crcTable;

    protected PackedImages(short count) {
        this.images = new Image[count];
        this.loadIndex();
    }

    /**
     * Reads only the offset table, so loadImage() can choose the fallback without reading pixel
     * bytes; a missing resource or read error leaves offsets null, and every image then falls
     * back.
     */
    private void loadIndex() {
        try {
            DataInputStream in;
            if ((in = ResourceUtil.openStream("/image.dat")) == null) return;
            int i = in.readInt() + 1;
            this.offsets = new int[i];
            for (int j = 0; j < i; j++) {
                this.offsets[j] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public final void loadImage(int index) {
        // Falls back when there is no table, the index is at or past the last image, or its span
        // is empty or negative.
        if ((offsets == null) || index >= offsets.length - 1 ||
            offsets[index + 1] - offsets[index] <= 0) {
            try {
                // A failed fallback leaves the slot null, so getImage() tries again on its next
                // call.
                this.images[index] = Image.createImage(new StringBuffer("/").append(index).append(".png").toString());
                return;
            } catch (Exception ex) {
                return;
            }
        }

        this.loadPixelData();  // ← лениво читаем пиксели
        // Decodes straight from the shared byte array using this image's span.
        this.images[index] = Image.createImage(this.imageData, offsets[index], offsets[index + 1] - offsets[index]);
        if (!this.keepSource) this.imageData = null;
    }

    private Image getImage(int index) {
        if (this.images[index] == null) {
            this.loadImage(index);
        }
        return this.images[index];
    }

    public final int getWidth2(int index) {
        return this.getImage(index).getWidth();
    }

    public final int getHeight2(int index) {
        return this.getImage(index).getHeight();
    }

    /**
     * Must be called before any draw method, since every one of them uses these two fields.
     */
    protected final void setGraphics(Graphics g) {
        this.graphics = g;
        this.directGraphics = DirectUtils.getDirectGraphics(g);
    }

    public final void drawImage(int index, int x, int y) {
        this.graphics.drawImage(this.getImage(index), x, y, 0);
    }

    /**
     * Places the image at the clip corner plus (imgX, imgY), so only the part of it inside the
     * clip window is drawn.
     */
    public final void drawImageOffset(int index, int clipX, int clipY, int clipW, int clipH, int imgX, int imgY) {
        this.setClipRect(clipX, clipY, clipW, clipH);
        this.drawImage(index, clipX + imgX, clipY + imgY);
    }

    public final void drawString(String str, int x, int y) {
        this.graphics.drawString(str, x, y, 0);
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void setClipRect(int x, int y, int w, int h) {
        // setClip followed by clipRect on the same rectangle leaves the clip equal to it.
        this.graphics.setClip(x, y, w, h);
        this.graphics.clipRect(x, y, w, h);
    }

    public final void resetClip() {
        // A 1000-by-1000 clip from the origin, larger than the 176 by 208 area
        // GameScreen2.render() clears.
        this.graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setColorRgb(int r, int g, int b) {
        this.graphics.setColor(r, g, b);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int dx, int dy) {
        this.graphics.translate(dx, dy);
    }

    private void drawPolyline(int[] xPoints, int[] yPoints) {
        // Draws each edge, then closes from the last point back to the first; a single point draws
        // one zero-length line.
        if ((xPoints.length < 1) || (yPoints.length < 1) || (xPoints.length != yPoints.length)) { return; }
        for (int i = 1; i < xPoints.length; i++) {
            this.drawLine(xPoints[i - 1], yPoints[i - 1], xPoints[i], yPoints[i]);
        }
        this.drawLine(xPoints[xPoints.length - 1], yPoints[yPoints.length - 1], xPoints[0], yPoints[0]);
    }

    public final void fillPolygon(int[] xPoints, int[] yPoints) {
        // Fan of triangles sharing vertex 0, so n points give n-2 triangles; the outline drawn
        // after covers edge columns the strips leave out. Fewer than two points or unequal arrays
        // draw nothing.
        if ((xPoints.length < 2) || (yPoints.length < 2) || (xPoints.length != yPoints.length)) { return; }
        for (int i = 2; i < xPoints.length; i++) {
            drawTriangle(xPoints[0], yPoints[0], xPoints[i - 1], yPoints[i - 1], xPoints[i], yPoints[i]);
        }
        this.drawPolyline(xPoints, yPoints);
    }

    /**
     * Orders the vertices by x with three compare-and-swaps, carrying each y along with its x.
     */
    private void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        if (x2 > x3) {
            int tmp = x2;
            x2 = x3;
            x3 = tmp;
            tmp = y2;
            y2 = y3;
            y3 = tmp;
        }
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        // Each slope is twice the rise plus one over the run, and the interpolated y is halved
        // after dividing, which rounds the edge. Example: from (0,0) to (4,2), dy1 is 5, and
        // columns 1, 2 and 3 get y 0, 1 and 1.
        int dy1 = (y2 - y1) * 2 + 1;
        int dx1 = x2 - x1;
        int dy2 = (y3 - y1) * 2 + 1;
        int dx2 = x3 - x1;
        int dy3 = (y3 - y2) * 2 + 1;
        int dx3 = x3 - x2;

        // Left half: columns from x1 up to but not including x2, each a vertical line between the
        // edge to vertex 2 and the long edge to vertex 3. A zero run skips the half, which also
        // avoids dividing by zero.
        if ((dx1 != 0) && (dx2 != 0)) {
            for (int i = 0; i < dx1; i++) {
                graphics.drawLine(i + x1, dy1 * i / dx1 / 2 + y1, i + x1, dy2 * i / dx2 / 2 + y1);
            }
        }
        if ((dx3 != 0) && (dx2 != 0)) {
            // Right half: columns x2 through x3 inclusive; offsetting i by dx1 continues the long
            // edge from where the left half stopped.
            for (int i = 0; i <= dx3; i++) {
                graphics.drawLine(i + x2, dy3 * i / dx3 / 2 + y2, i + x2, dy2 * (i + dx1) / dx2 / 2 + y1);
            }
        }
    }

    /**
     * Type 0 draws plainly, type 1 uses DirectGraphics FLIP_HORIZONTAL and type 2 FLIP_VERTICAL;
     * any other type sets the clip and draws nothing.
     */
    public final void drawImageTransformed(int index, int clipX, int clipY, int clipW, int clipH, int imgX, int imgY, int type) {
        setClipRect(clipX, clipY, clipW, clipH);
        switch (type) {
            case 0:
                drawImage(index, clipX + imgX, clipY + imgY);
                return;
            case 1:
                // A flip mirrors the offset inside the clip: x becomes clipX + clipW - imgX -
                // width. Example: clip at 10, width 20, offset -5 and image width 40 give 10 + 5 -
                // 40 + 20 = -5.
                this.directGraphics.drawImage(this.getImage(index),
                        ((clipX - imgX) - getImage(index).getWidth()) + clipW,
                        clipY + imgY, 0, 8192);
                return;
            case 2:
                // Same mirroring on y, using clipH and the image height.
                this.directGraphics.drawImage(this.getImage(index),
                        clipX + imgX,
                        ((clipY - imgY) - getImage(index).getHeight()) + clipH,
                        0, 16384);
                return;
            default:
                return;
        }
    }

    /**
     * Whole-image overload: the clip is widened for the draw and the caller's clip restored
     * afterwards, so a type other than 0, 1 or 2 changes nothing.
     */
    public final void drawImageTransformed(int index, int x, int y, int type) {
        int oldClipX = this.graphics.getClipX();
        int oldClipY = this.graphics.getClipY();
        int oldClipW = this.graphics.getClipWidth();
        int oldClipH = this.graphics.getClipHeight();
        this.resetClip();
        switch (type) {
            case 0:
                drawImage(index, x, y);
                break;
            case 1:
                this.directGraphics.drawImage(this.getImage(index), x, y, 0, 8192);
                break;
            case 2:
                this.directGraphics.drawImage(this.getImage(index), x, y, 0, 16384);
                break;
        }
        setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * With keepSource true this reads the packed bytes now; otherwise it drops any held copy.
     */
    public final void preload() {
        if (this.keepSource) {
            this.loadPixelData();
        } else {
            this.imageData = null;
        }
    }

    /**
     * Reads offsets and all packed bytes in one pass, and does nothing if the bytes are already
     * held. Errors are swallowed, leaving imageData null.
     */
    private void loadPixelData() {
        if (this.imageData != null) return;
        try {
            DataInputStream in;
            int i = (in = ResourceUtil.openStream("/image.dat")).readInt() + 1;
            this.offsets = new int[i];
            for (int j = 0; j < i; j++) {
                this.offsets[j] = in.readInt();
            }
            // The last offset is the total byte count, so it sizes the buffer.
            this.imageData = new byte[this.offsets[i - 1]];
            in.readFully(this.imageData);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds slot target from image source with fromColors[k] swapped for toColors[k], both as
     * 0xRRGGBB. The bytes are patched in place, decoded, then restored from chunkBuffer, so source
     * stays unchanged for later calls. An empty span does nothing; with no marker found the image
     * decodes unchanged.
     */
    public final void replaceColors(int source, int target, int[] fromColors, int[] toColors) {
        this.loadPixelData();
        int offset = this.offsets[source];
        int length;
        if ((length = this.offsets[source + 1] - this.offsets[source]) == 0) {
            return;
        }
        this.extractPng(offset, length);
        this.recolorPixels(fromColors, toColors);
        try {
            this.images[target] = Image.createImage(this.imageData, offset, length);
        } catch (Exception exception) {
        }
        if (!this.keepSource) {
            this.imageData = null;
        } else if (this.pngStart != -1) {
            // Puts back marker, data and CRC, undoing both the color patch and the new CRC.
            System.arraycopy(this.chunkBuffer, 0, this.imageData, this.pngStart, this.pngLength + 8);
        }
        this.chunkBuffer = null;
    }

    /**
     * Same patch, decode and restore cycle as replaceColors(), but every color is blended toward
     * (r, g, b) by alpha percent.
     */
    public final void tint(int source, int target, int alpha, int r, int g, int b) {
        this.loadPixelData();
        int offset = this.offsets[source];
        int length;
        if ((length = this.offsets[source + 1] - this.offsets[source]) == 0) {
            return;
        }
        this.extractPng(offset, length);
        this.tintPixels(alpha, r, g, b);
        try {
            this.images[target] = Image.createImage(this.imageData, offset, length);
        } catch (Exception exception) {
        }
        if (!this.keepSource) {
            this.imageData = null;
        } else if (this.pngStart != -1) {
            System.arraycopy(this.chunkBuffer, 0, this.imageData, this.pngStart, this.pngLength + 8);
        }
        this.chunkBuffer = null;
    }

    private void tintPixels(int alpha, int r, int g, int b) {
        if (this.pngStart == -1) {
            return;
        }
        // Each channel becomes (old * (100 - alpha) + new * alpha) / 100. Example: alpha 25 moving
        // 200 toward 0 gives 200 * 75 / 100 = 150.
        int rAdd = r * alpha;
        int gAdd = g * alpha;
        int bAdd = b * alpha;
        // Walks the chunk data in three-byte steps, starting 4 bytes after the marker's position.
        for (int i = this.pngStart + 4; i < this.pngLength + this.pngStart + 4; i += 3) {
            int nr = (((this.imageData[i] & 0xff) * (100 - alpha) + rAdd) / 100);
            int ng = (((this.imageData[i + 1] & 0xff) * (100 - alpha) + gAdd) / 100);
            int nb = (((this.imageData[i + 2] & 0xff) * (100 - alpha) + bAdd) / 100);
            this.imageData[i] = nr > 255 ? (byte) 255: (byte) nr;
            this.imageData[i + 1] = ng > 255 ? (byte) 255: (byte) ng;
            this.imageData[i + 2] = nb > 255 ? (byte) 255: (byte) nb;
        }
        // The CRC covers the 4 marker bytes plus the data and is written right after them.
        appendCrc(this.imageData, this.pngStart, this.pngLength + 4);
    }

    /**
     * For each pair only the first matching triple is replaced before the scan stops, and later
     * pairs see earlier replacements.
     */
    private void recolorPixels(int[] fromR, int[] toB) {
        if (this.pngStart == -1) {
            return;
        }
        int count = fromR.length;
        for (int i = 0; i < count; i++) {
            for (int j = pngStart + 4; j < this.pngLength + this.pngStart + 4; j += 3) {
                if (((this.imageData[j] & 0xff) == ((fromR[i] >> 16) & 0xff)) &&
                    ((this.imageData[j + 1] & 0xff) == ((fromR[i] >> 8) & 0xff)) &&
                    ((this.imageData[j + 2] & 0xff) == (fromR[i] & 0xff))) {
                    this.imageData[j] = (byte) ((toB[i] >> 16) & 0xff);
                    this.imageData[j + 1] = (byte) ((toB[i] >> 8) & 0xff);
                    this.imageData[j + 2] = (byte) (toB[i] & 0xff);
                    break;
                }
            }
        }
        appendCrc(this.imageData, this.pngStart, this.pngLength + 4);
    }

    private void extractPng(int offset, int length) {
        // Finds the first occurrence of this four-byte marker inside the image's span.
        byte[] marker = {80, 76, 84, 69};
        this.pngStart = indexOfBytes(this.imageData, offset, length, marker);
        if (this.pngStart != -1) {
            // The four bytes before the marker are combined by ResourceUtil.toInt into the data
            // length.
            this.pngLength = ResourceUtil.toInt(this.imageData[pngStart - 4], this.imageData[pngStart - 3], this.imageData[pngStart - 2], this.imageData[pngStart - 1]);
            int totalLength = this.pngLength + 8;
            this.chunkBuffer = new byte[totalLength];
            System.arraycopy(this.imageData, this.pngStart, this.chunkBuffer, 0, totalLength);
        }
    }

    /**
     * Computes CRC-32 over length bytes from offset and writes its four bytes, as
     * ResourceUtil.toBytes orders them, right after that range. The 256-entry table is built on
     * the first call and reused.
     */
    private void appendCrc(byte[] data, int offset, int length) {
        int crc;
        int i;
        if (this.crcTable == null) {
            this.crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                crc = n;
                i = 8;
                while (--i >= 0) {
                    if ((crc & 1) != 0) {
                        crc = 0xedb88320 ^ (crc >>> 1);
                    } else {
                        crc >>>= 1;
                    }
                }
                this.crcTable[n] = crc;
            }
        }
        crc = -1;
        // i counts from length-1 down to -1 while offset advances by length, so offset+i+1 below
        // lands on the byte after the range.
        for (i = -1 + length; i >= 0; ) {
            crc = this.crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
            i--;
        }
        byte[] crcBytes = ResourceUtil.toBytes(~crc);
        System.arraycopy(crcBytes, 0, data, offset + i + 1, 4);
    }

    /**
     * Returns the first index in [from, from+count-needle.length) where four needle bytes match,
     * or -1; only four bytes are compared, so the needle must hold at least four.
     */
    private static int indexOfBytes(byte[] src, int from, int count, byte[] needle) {
        int limit = (count + from) - needle.length;
        for (int i = from; i < limit; i++) {
            if ((src[i] == needle[0]) && (src[i + 1] == needle[1]) && (src[i + 2] == needle[2]) && (src[i + 3] == needle[3])) {
                return i;
            }
        }
        return -1;
    }
}
