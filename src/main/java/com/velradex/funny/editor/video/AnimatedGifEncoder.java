/*
 * Turns Bitmaps into GIF bytes on the stream passed to start, which writes the signature. Each
 * addFrame reduces the frame to 256 colours with ColorQuantizer, maps every pixel to its nearest
 * table index and writes the frame's blocks; finish then writes the trailer. The first addFrame
 * after start also writes the logical screen and, when repeat is not negative, the looping block,
 * so quality and repeat must be set before that call. Delay may change between frames. The stream
 * is flushed but never closed, and failures come back as false.
 */
package com.velradex.funny.editor.video;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a stream: header, logical screen of the first frame's size, looping
 * extension, then per frame a graphic control extension, an image descriptor, the frame's own
 * 256-colour table and its LZW-coded pixels, then the trailer.
 */
public class AnimatedGifEncoder {

    private OutputStream out;
    private int quality = 10;
    private int repeat = -1;
    private int delay;
    /**
     * True until the first frame's screen header is written; start resets it for a new stream.
     */
    private boolean first = true;

    /**
     * ColorQuantizer's sample factor: 1 learns from every pixel, higher values from fewer.
     */
    public void setQuality(int quality) {
        this.quality = Math.max(1, quality);
    }

    /**
     * 0 loops for ever; a negative value writes no looping extension.
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setDelay(int milliseconds) {
        // GIF delays count hundredths of a second: 100 ms gives 10, and 15 ms rounds up to 2.
        delay = Math.round(milliseconds / 10f);
    }

    public boolean start(OutputStream out) {
        this.out = out;
        first = true;
        return write("GIF89a".getBytes());
    }

    public boolean addFrame(Bitmap frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[argb.length * 3];
        // Unpacks each ARGB int into three bytes in R, G, B order; the alpha byte is dropped, so
        // transparent pixels keep their RGB.
        for (int i = 0; i < argb.length; i++) {
            rgb[i * 3] = (byte) (argb[i] >> 16);
            rgb[i * 3 + 1] = (byte) (argb[i] >> 8);
            rgb[i * 3 + 2] = (byte) argb[i];
        }
        ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, quality);
        byte[] colorTable = quantizer.quantize();
        byte[] indexed = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            indexed[i] = (byte) quantizer.findClosest(rgb[i * 3] & 0xff, rgb[i * 3 + 1] & 0xff, rgb[i * 3 + 2] & 0xff);
        }
        try {
            if (first) {
                // Logical screen: no global colour table.
                writeShort(width);
                writeShort(height);
                out.write(new byte[]{0, 0, 0});
                if (repeat >= 0) {
                    out.write(new byte[]{0x21, (byte) 0xff, 11});
                    out.write("NETSCAPE2.0".getBytes());
                    out.write(new byte[]{3, 1});
                    writeShort(repeat);
                    out.write(0);
                }
                first = false;
            }
            // Graphic control extension: no disposal, no transparency.
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // Image descriptor with a local table of 2^(7+1) colours.
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // The table written next must therefore hold 256 RGB triples, 768 bytes, for the
            // declared size to match.
            out.write(0x80 | 7);
            out.write(colorTable);
            new LzwEncoder(width, height, indexed, 8).writeHeader(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean write(byte[] bytes) {
        try {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeShort(int value) throws IOException {
        // Little-endian, as GIF stores its 16-bit fields: 300 becomes 0x2C then 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
