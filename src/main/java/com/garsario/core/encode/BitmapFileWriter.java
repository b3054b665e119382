/*
 * Encodes the bitmaps a Source hands out into one looping animated GIF file. For each frame, write
 * reads the pixels and palette picks up to maxSize of the most frequent colours. Then indices maps
 * every pixel to its nearest palette entry, and writeLzw compresses those indices through put,
 * which packs codes into the shared lzw buffer. The listener hears the percentage done after each
 * frame. The header's screen size comes from the first frame, while every frame is placed at the
 * top-left corner with its own size.
 */
package com.garsario.core.encode;

import android.graphics.Bitmap;

import com.garsario.core.task.ProgressListener;
import com.garsario.core.task.Source;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc 把图片序列写成一个 GIF 动画 (GIF89a), 每帧一个局部颜色表
 */
public final class BitmapFileWriter {
    private static final int FRAME_DELAY = 50; // hundredths of a second

    private final Source<Bitmap> source;
    private final int maxSize;
    private final File file;
    private final int quality;
    private final ProgressListener listener;
    /**
     * Bit-packing state shared by writeLzw and put: the finished bytes, plus up to seven pending
     * bits in bits. writeLzw resets all three before each frame.
     */
    private final ByteArrayOutputStream lzw = new ByteArrayOutputStream();
    private int bits;
    private int bitCount;

    public BitmapFileWriter(Source<Bitmap> source, int maxSize, File file, int quality, ProgressListener listener) {
        this.source = source;
        this.maxSize = maxSize;
        this.file = file;
        this.quality = quality;
        this.listener = listener;
    }

    /**
     * Needs source.size() to match the number of frames next() can give. An IOException stops the
     * writing and is only printed, so the method returns normally and the listener gets no further
     * progress.
     */
    public void write() {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            int count = source.size();
            for (int i = 0; i < count; i++) {
                Bitmap frame = source.next();
                int width = frame.getWidth();
                int height = frame.getHeight();
                if (i == 0) {
                    out.write("GIF89a".getBytes("US-ASCII"));
                    writeShort(out, width);
                    writeShort(out, height);
                    // Packed screen flags, background index and aspect ratio are all zero, so
                    // there is no global colour table.
                    out.write(new byte[]{0, 0, 0});
                    // NETSCAPE2.0 application extension: loop forever.
                    out.write(new byte[]{0x21, (byte) 0xFF, 11});
                    out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                    // Sub-block of length 3 with id 1, loop count 0 as a little-endian short, then
                    // the block terminator.
                    out.write(new byte[]{3, 1, 0, 0, 0});
                }
                int[] pixels = new int[width * height];
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                int[] palette = palette(pixels);
                // Smallest power of two that holds the palette, with at least 2 entries: 5 colours
                // give tableBits 3, an 8-entry table whose last three slots are padded with black.
                int tableBits = 1;
                while ((1 << tableBits) < palette.length) {
                    tableBits++;
                }
                // Graphic control extension with the fixed delay.
                out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
                writeShort(out, FRAME_DELAY);
                out.write(new byte[]{0, 0});
                // Image descriptor with a local colour table of 2^tableBits entries.
                out.write(new byte[]{0x2C, 0, 0, 0, 0});
                writeShort(out, width);
                writeShort(out, height);
                // Local table flag plus the size field, which GIF reads as 2^(field+1) entries, so
                // tableBits 3 is stored as 2.
                out.write(0x80 | (tableBits - 1));
                for (int c = 0; c < (1 << tableBits); c++) {
                    int rgb = c < palette.length ? palette[c] : 0;
                    out.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
                // GIF needs a minimum code size of at least 2, even for a 2-colour table.
                writeLzw(out, indices(pixels, palette), Math.max(2, tableBits));
                // Integer percentage: 2 frames give 50 then 100, and with more than 100 frames the
                // first values can be 0.
                listener.onProgress((i + 1) * 100 / count);
            }
            out.write(0x3B);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The maxSize most frequent colours among every quality-th pixel, most frequent first. */
    private int[] palette(int[] pixels) {
        // quality is the sampling step, and 0 or a negative value samples every pixel. Alpha is
        // dropped, so colours that differ only in transparency are counted together.
        int step = Math.max(1, quality);
        Map<Integer, Integer> counts = new HashMap<>();
        for (int p = 0; p < pixels.length; p += step) {
            counts.merge(pixels[p] & 0xFFFFFF, 1, Integer::sum);
        }
        List<Integer> colours = new ArrayList<>(counts.keySet());
        // Most counted first. Ties keep the HashMap's iteration order, and the subtraction cannot
        // overflow because counts never exceed the pixel count.
        colours.sort((a, b) -> counts.get(b) - counts.get(a));
        int[] palette = new int[Math.min(maxSize, colours.size())];
        for (int c = 0; c < palette.length; c++) {
            palette[c] = colours.get(c);
        }
        return palette;
    }

    /** Index of the nearest palette colour for every pixel. */
    private static byte[] indices(int[] pixels, int[] palette) {
        byte[] indices = new byte[pixels.length];
        Map<Integer, Byte> nearest = new HashMap<>();
        for (int p = 0; p < pixels.length; p++) {
            indices[p] = nearest.computeIfAbsent(pixels[p] & 0xFFFFFF, rgb -> {
                int best = 0;
                int bestDistance = Integer.MAX_VALUE;
                for (int c = 0; c < palette.length; c++) {
                    int distance = 0;
                    // Squared distance over blue, green and red: 0x102030 against black gives
                    // 48²+32²+16² = 3584. Strict < keeps the lowest index on ties, and an empty
                    // palette leaves index 0.
                    for (int shift = 0; shift < 24; shift += 8) {
                        int d = ((rgb >> shift) & 0xFF) - ((palette[c] >> shift) & 0xFF);
                        distance += d * d;
                    }
                    if (distance < bestDistance) {
                        best = c;
                        bestDistance = distance;
                    }
                }
                return (byte) best;
            });
        }
        return indices;
    }

    /** GIF's variable-length LZW, written as data sub-blocks of at most 255 bytes. */
    private void writeLzw(OutputStream out, byte[] indices, int minCodeSize) throws IOException {
        // Starts the image data with the minimum code size byte. indices[0] is read
        // unconditionally, so a frame needs at least one pixel.
        out.write(minCodeSize);
        lzw.reset();
        bits = 0;
        bitCount = 0;
        // With min 2, the clear code is 4 and the end code 5, new strings start at code 6, and
        // codes begin 3 bits wide.
        int clear = 1 << minCodeSize;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        Map<Integer, Integer> table = new HashMap<>();
        put(clear, codeSize);
        int prefix = indices[0] & 0xFF;
        for (int p = 1; p < indices.length; p++) {
            int pixel = indices[p] & 0xFF;
            Integer code = table.get((prefix << 8) | pixel);
            if (code != null) {
                prefix = code;
                continue;
            }
            put(prefix, codeSize);
            if (next < 4096) {
                table.put((prefix << 8) | pixel, next++);
                // Widens after a code past the current width is assigned: with 3 bits, assigning 8
                // makes next 9 and switches to 4 bits. next stops at 4096, so the width never
                // passes 12.
                if (next > (1 << codeSize)) {
                    codeSize++;
                }
            } else {
                // When the table is full, a clear is sent at the current 12-bit width so the
                // decoder resets too, and coding restarts at minCodeSize+1 bits.
                put(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = clear + 2;
            }
            prefix = pixel;
        }
        put(prefix, codeSize);
        put(clear + 1, codeSize);
        // Seven zero bits push out the last partial byte, and nothing is added when no bits are
        // pending.
        put(0, 7);
        byte[] data = lzw.toByteArray();
        // Each sub-block starts with its length byte, so 600 bytes go out as 255, 255 and 90,
        // followed by the zero-length terminator.
        for (int b = 0; b < data.length; b += 255) {
            out.write(Math.min(255, data.length - b));
            out.write(data, b, Math.min(255, data.length - b));
        }
        out.write(0);
    }

    /** Least significant bit first. */
    private void put(int code, int size) {
        // Places code above the pending bits and writes each complete byte.
        // ByteArrayOutputStream.write keeps only the low 8 bits.
        bits |= code << bitCount;
        for (bitCount += size; bitCount >= 8; bitCount -= 8) {
            lzw.write(bits);
            bits >>>= 8;
        }
    }

    /**
     * Writes the value little-endian, low byte first, so 50 becomes 0x32 0x00.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }
}
