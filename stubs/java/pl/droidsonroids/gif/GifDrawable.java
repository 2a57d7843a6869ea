package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android-gif-drawable's GifDrawable: the library is served but needs its native
 * Android library, which no JVM loads. This one reads the GIF resource's frames itself (blocks,
 * colour tables, LZW image data, transparency, frame delays and disposal) and plays them as an
 * AnimationDrawable that loops.
 */
public class GifDrawable extends AnimationDrawable {

    /**
     * Decodes every frame up front into full-size ARGB bitmaps in Java, while android-gif-drawable
     * decodes frames one at a time in native code into a single buffer.
     */
    public GifDrawable(Resources res, int id) throws IOException {
        byte[] gif;
        try (InputStream in = res.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            gif = out.toByteArray();
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
        if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
            throw new IOException("not a GIF: resource " + id);
        }
        readFrames(res, gif);
        if (getNumberOfFrames() == 0) {
            throw new IOException("no frame in GIF resource " + id);
        }
        // Always loops, ignoring any loop count stored in the GIF, while android-gif-drawable
        // honours that count.
        setOneShot(false);
        start();
    }

    /**
     * Stops and recycles each frame bitmap here, while the library's recycle frees its native
     * decoder and buffer.
     */
    public void recycle() {
        stop();
        for (int i = 0; i < getNumberOfFrames(); i++) {
            ((BitmapDrawable) getFrame(i)).getBitmap().recycle();
        }
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
    }

    private static int[] colorTable(byte[] d, int p, int size) {
        int[] table = new int[256];
        for (int i = 0; i < size; i++, p += 3) {
            table[i] = 0xff000000 | (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff);
        }
        return table;
    }

    private void readFrames(Resources res, byte[] d) {
        int width = u16(d, 6);
        int height = u16(d, 8);
        int p = 13;
        int[] globalTable = null;
        if ((d[10] & 0x80) != 0) {
            int size = 2 << (d[10] & 7);
            globalTable = colorTable(d, p, size);
            p += 3 * size;
        }
        int[] canvas = new int[width * height];
        int delay = 100;
        int transparent = -1;
        int disposal = 0;
        while (p < d.length) {
            int block = d[p++] & 0xff;
            if (block == 0x21) {
                // extension: only the graphic control one (delay, transparency, disposal) matters
                if ((d[p] & 0xff) == 0xf9) {
                    int flags = d[p + 2] & 0xff;
                    disposal = (flags >> 2) & 7;
                    delay = u16(d, p + 3) * 10;
                    transparent = (flags & 1) != 0 ? d[p + 5] & 0xff : -1;
                }
                p++;
                while ((d[p] & 0xff) != 0) {
                    p += (d[p] & 0xff) + 1;
                }
                p++;
            } else if (block == 0x2c) {
                int x = u16(d, p);
                int y = u16(d, p + 2);
                int w = u16(d, p + 4);
                int h = u16(d, p + 6);
                int flags = d[p + 8] & 0xff;
                p += 9;
                int[] table = globalTable;
                if ((flags & 0x80) != 0) {
                    int size = 2 << (flags & 7);
                    table = colorTable(d, p, size);
                    p += 3 * size;
                }
                int minCodeSize = d[p++] & 0xff;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int len; (len = d[p++] & 0xff) > 0; p += len) {
                    data.write(d, p, len);
                }
                byte[] pixels = decodeLzw(data.toByteArray(), minCodeSize, w * h);
                int[] rows = new int[h];
                if ((flags & 0x40) != 0) {
                    int k = 0;
                    for (int[] pass : new int[][]{{0, 8}, {4, 8}, {2, 4}, {1, 2}}) {
                        for (int r = pass[0]; r < h; r += pass[1]) {
                            rows[k++] = r;
                        }
                    }
                } else {
                    for (int r = 0; r < h; r++) {
                        rows[r] = r;
                    }
                }
                int[] before = disposal == 3 ? canvas.clone() : null;
                for (int i = 0; i < w * h; i++) {
                    int index = pixels[i] & 0xff;
                    int cx = x + i % w;
                    int cy = y + rows[i / w];
                    if (index != transparent && table != null && cx < width && cy < height) {
                        canvas[cy * width + cx] = table[index];
                    }
                }
                Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                addFrame(new BitmapDrawable(res, frame), delay > 0 ? delay : 100);
                if (disposal == 2) {
                    for (int r = y; r < Math.min(y + h, height); r++) {
                        for (int c = x; c < Math.min(x + w, width); c++) {
                            canvas[r * width + c] = 0;
                        }
                    }
                } else if (before != null) {
                    canvas = before;
                }
                delay = 100;
                transparent = -1;
                disposal = 0;
            } else {
                break;
            }
        }
    }

    private static byte[] decodeLzw(byte[] data, int minCodeSize, int count) {
        byte[] out = new byte[count];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int acc = 0;
        int pos = 0;
        int n = 0;
        while (n < count) {
            while (bits < codeSize) {
                if (pos >= data.length) {
                    return out;
                }
                acc |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = acc & ((1 << codeSize) - 1);
            acc >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                first = suffix[code] & 0xff;
                out[n++] = (byte) first;
                old = code;
                continue;
            }
            int current = code;
            int top = 0;
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            while (top > 0 && n < count) {
                out[n++] = stack[--top];
            }
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
        }
        return out;
    }
}
