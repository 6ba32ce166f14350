package com.velradex.funny.editor.video;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class LzwEncoder
 * <p>
 * Encodes and compresses indexed image pixels into LZW format
 */
class LzwEncoder {

    /**
     * Compresses indexed pixels with variable-width LZW codes of up to maxBits (12) bits. The
     * output is the code size byte, then packets each led by a length byte, then a zero byte.
     */
    private static final int EOF = -1;
    int maxBits;
    int maxCodeLimit;
    int[] hashTable;
    int[] codeTable;

    /**
     * Number of bits/code
     */
    int codeBits;
    /**
     * Maximum code for the current number of bits/code
     */
    int maxCode;
    int hashSize;
    int freeEntry;
    boolean clearFlag;
    int clearCode;
    int endCode;
    int curAccum;
    int accumBits;
    int[] masks;
    byte[] accumBuffer;

    /**
     * Number of characters so far in this 'packet'
     */
    int accumCount;
    private int imageWidth, imageHeight;
    int initBits;

    /**
     * Indexed pixel data to compress
     */
    private byte[] pixels;
    private int minCodeSize;
    private int remaining;
    private int pixelIndex;

    /**
     * Creates a new LZWEncoder
     */
    LzwEncoder(int width, int height, byte[] pixels, int minCodeSize) {
        maxBits = 12;
        maxCodeLimit = 1 << maxBits;
        // hashTable holds (next pixel, prefix code) keys and codeTable holds the code assigned to
        // each key. Both are indexed by the same hash slot, and -1 marks an empty slot.
        hashTable = new int[5003];
        codeTable = new int[5003];
        hashSize = 5003;
        freeEntry = 0;
        clearFlag = false;
        curAccum = 0;
        accumBits = 0;
        masks = new int[]{0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
                0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF,
                0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF};
        accumBuffer = new byte[256];

        imageWidth = width;
        imageHeight = height;
        this.pixels = pixels;
        // Values below 2 are raised to 2, so there are always at least four literal codes before
        // the clear and end codes.
        this.minCodeSize = Math.max(2, minCodeSize);
    }

    void addByte(byte c, OutputStream outs) throws IOException {
        // Packets hold at most 254 data bytes, so the 256-byte buffer never overflows and the
        // length byte always fits.
        accumBuffer[accumCount++] = c;
        if (accumCount >= 254)
            flushPacket(outs);
    }

    void emitClear(OutputStream outs) throws IOException {
        clearHashTable(hashSize);
        freeEntry = clearCode + 2;
        clearFlag = true;

        output(clearCode, outs);
    }

    void clearHashTable(int hsize) {
        for (int i = 0; i < hsize; ++i)
            hashTable[i] = -1;
    }

    void encode(int initCodeSize, OutputStream outs) throws IOException {
        initBits = initCodeSize;

        clearFlag = false;

        // Set up the necessary values
        codeBits = initBits;
        maxCode = maxCodeFor(codeBits);

        // The clear code is 1 << minCodeSize. For example, minCodeSize 8 gives initBits 9, clear
        // 256, end 257 and a first free code of 258.
        clearCode = 1 << (initCodeSize - 1);
        endCode = clearCode + 1;
        freeEntry = clearCode + 2;

        accumCount = 0; // clear packet

        int ent = readPixel();

        int hashShift = 0;
        // With hashSize 5003, the loop runs 4 times (5003 up to 40024), so hashShift ends at 4.
        // Then (c << 4) ^ ent is at most 4095 for c up to 255 and ent below 4096, which always
        // stays inside the table.
        for (int fcode = hashSize; fcode < 65536; fcode *= 2)
            hashShift++;

        hashShift = 8 - hashShift; // set hash code range

        int hsize_reg = hashSize;
        clearHashTable(hsize_reg); // clear hash table

        output(clearCode, outs);

        outer_loop:
        while (true) {
            int c = readPixel();

            if (c == EOF)
                break;

            // ent is below 4096 = 1 << maxBits, so this key is unique for each (c, ent) pair.
            int fcode = (c << maxBits) + ent;
            int i = (c << hashShift) ^ ent; // xor hashing

            if (hashTable[i] == fcode) {
                ent = codeTable[i];
                continue;
            } else if (hashTable[i] >= 0) {// non-empty slot
                // Collisions probe backwards with a fixed step until the key or an empty slot is
                // found. On a miss, i is left on that empty slot and the new entry is stored
                // there.
                int disp = hsize_reg - i; // secondary hash

                if (i == 0)
                    disp = 1;

                do {
                    if ((i -= disp) < 0)
                        i += hsize_reg;

                    if (hashTable[i] == fcode) {
                        ent = codeTable[i];
                        continue outer_loop;
                    }
                } while (hashTable[i] >= 0);
            }

            output(ent, outs);

            ent = c;
            // Once all 4096 codes are used, the dictionary is reset with a clear code instead of
            // growing.
            if (freeEntry < maxCodeLimit) {
                codeTable[i] = freeEntry++; // code -> hashtable
                hashTable[i] = fcode;
            } else
                emitClear(outs);
        }

        // Put out the final code.
        output(ent, outs);
        output(endCode, outs);
    }

    void writeHeader(OutputStream out) throws IOException {
        out.write(minCodeSize);
        // This must be set before encode, because readPixel returns EOF when remaining reaches
        // zero. pixels needs at least width*height entries.
        remaining = imageWidth * imageHeight; // reset navigation variables
        pixelIndex = 0;
        encode(minCodeSize + 1, out); // encode and write pixel data
        out.write(0);
    }

    void flushPacket(OutputStream outs) throws IOException {
        if (accumCount > 0) {
            outs.write(accumCount);
            outs.write(accumBuffer, 0, accumCount);
            accumCount = 0;
        }
    }

    final int maxCodeFor(int n_bits) {
        return (1 << n_bits) - 1;
    }

    /**
     * Return the next pixel from the image
     *
     * @return pixel byte
     */
    private int readPixel() {
        if (remaining == 0)
            return EOF;
        --remaining;
        byte pix = pixels[pixelIndex++];
        // Masking turns the signed byte into a palette index from 0 to 255.
        return pix & 0xff;
    }

    void output(int code, OutputStream outs) throws IOException {
        // Only the accumBits pending low bits are kept before the new code is packed above them,
        // least significant bit first.
        curAccum &= masks[accumBits];

        if (accumBits > 0)
            curAccum |= (code << accumBits);
        else
            curAccum = code;

        accumBits += codeBits;

        while (accumBits >= 8) {
            addByte((byte) (curAccum & 0xff), outs);
            curAccum >>= 8;
            accumBits -= 8;
        }

        // If the next entry is going to be too big for the code size,
        // then increase it, if possible.

        if (freeEntry > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = maxCodeFor(codeBits = initBits);
                clearFlag = false;
            } else {
                ++codeBits;
                if (codeBits == maxBits) // at max bits
                    maxCode = maxCodeLimit;
                else
                    maxCode = maxCodeFor(codeBits);
            }
        }

        if (code == endCode) { // At EOF, write the rest of the buffer.
            // Leftover bits go out as a final partial byte, then any partly filled packet is
            // flushed.
            while (accumBits > 0) {
                addByte((byte) (curAccum & 0xff), outs);
                curAccum >>= 8;
                accumBits -= 8;
            }
            flushPacket(outs);
        }
    }
}
