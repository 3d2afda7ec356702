/*
 * Decodes a whole in-memory GIF into full-canvas ARGB frames and per-frame delays. read buffers
 * the stream into data, and decode walks the blocks using pos as a cursor. Each image block is
 * LZW-decompressed, drawn onto a persistent canvas after the previous frame's disposal is applied,
 * and snapshotted into a Bitmap. The frame and delay lists outlive the raw bytes, and getFrame and
 * nextBitmap share framePointer over them.
 */
package cn.torvivel.venus.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF 解码：read(InputStream) 读入整个 GIF，解出每一帧的完整画面（Bitmap）和显示时长。
 * 支持全局/局部调色板、透明色、隔行扫描和帧处置方式（disposal）。
 */
public class GifDecoder {

    /**
     * Substituted whenever a frame's delay is 0.
     */
    private static final int DEFAULT_DELAY = 100; // 毫秒，GIF 未指定时长时使用
    /**
     * LZW dictionary limit: 12-bit codes give 4096 entries.
     */
    private static final int MAX_STACK_SIZE = 4096;

    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();
    /**
     * Shared cursor: getFrame sets it and nextBitmap advances it.
     */
    private int framePointer = 0;

    /**
     * The raw bytes and pos are only meaningful during read; data is cleared in its finally block.
     */
    private byte[] data;
    private int pos;

    /**
     * 读入 GIF 数据并解出所有帧。不是 GIF 或一帧也解不出时抛出 IOException。
     */
    public void read(InputStream is) throws IOException {
        // Resetting lets one decoder be reused without appending to earlier frames.
        frames.clear();
        delays.clear();
        framePointer = 0;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        data = bos.toByteArray();
        pos = 0;
        try {
            decode();
        } catch (IndexOutOfBoundsException e) {
            // 文件被截断：保留已解出的帧
        } finally {
            data = null;
        }
        // Thrown only when not a single frame was produced, including after truncation.
        if (frames.isEmpty()) {
            throw new IOException("not a gif or no frames");
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * 取第 index 帧，并把当前帧位置移到这一帧
     */
    public Bitmap getFrame(int index) {
        if (index < 0 || index >= frames.size()) {
            return null;
        }
        // Moving the pointer means a following nextBitmap returns this same frame first.
        framePointer = index;
        return frames.get(index);
    }

    /**
     * 返回当前帧，并把位置移到下一帧（到末尾后回到第一帧）
     */
    public Bitmap nextBitmap() {
        if (frames.isEmpty()) {
            return null;
        }
        Bitmap bitmap = frames.get(framePointer);
        framePointer = (framePointer + 1) % frames.size();
        return bitmap;
    }

    /**
     * 第 index 帧的显示时长（毫秒）
     */
    public int getDelay(int index) {
        if (index < 0 || index >= delays.size()) {
            // Returns -1 for an index out of range, not a default delay.
            return -1;
        }
        return delays.get(index);
    }

    private int readByte() {
        // Masks to unsigned 0–255.
        return data[pos++] & 0xff;
    }

    private int readShort() {
        int lo = readByte();
        // Little-endian order: bytes 0x34, 0x12 give 0x1234.
        return lo | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        // Always 256 entries, so any byte index is in range; unused entries stay 0, which is
        // transparent black.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) != 0) {
            // Sub-blocks are length-prefixed, and a zero length ends the chain.
            pos += size;
        }
    }

    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) != 0) {
            // The copy is clipped to the remaining bytes; pos still moves by the full size, so the
            // next read past the end throws.
            out.write(data, pos, Math.max(0, Math.min(size, data.length - pos)));
            pos += size;
        }
        return out.toByteArray();
    }

    private void decode() throws IOException {
        // Only the "GIF" signature is checked. 13 bytes cover the 6-byte header plus the 7-byte
        // screen descriptor, and pos 6 skips the version.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a gif");
        }
        pos = 6;
        int width = readShort();
        int height = readShort();
        int packed = readByte();
        readByte(); // 背景色索引
        readByte(); // 像素宽高比
        if (width <= 0 || height <= 0) {
            throw new IOException("bad gif size");
        }
        int[] globalTable = null;
        if ((packed & 0x80) != 0) {
            // Table size is 2 << n: low bits 7 give 256 entries and 0 gives 2.
            globalTable = readColorTable(2 << (packed & 7));
        }

        // One canvas persists across frames; each frame draws over what earlier frames left.
        int[] canvas = new int[width * height];
        int[] saved = null;
        int delay = 0;
        int transIndex = -1;
        int dispose = 0;
        int lastDispose = 0;
        int lx = 0, ly = 0, lw = 0, lh = 0;

        while (pos < data.length) {
            int code = readByte();
            if (code == 0x21) { // 扩展块
                int label = readByte();
                if (label == 0xf9) { // 图形控制扩展
                    readByte(); // 块大小 4
                    int p = readByte();
                    // Disposal sits in bits 2–4. The delay is stored in hundredths of a second, so
                    // 5 becomes 50 ms.
                    dispose = (p >> 2) & 7;
                    delay = readShort() * 10;
                    int t = readByte();
                    // Bit 0 says whether the transparent index is valid; otherwise -1 matches no
                    // pixel.
                    transIndex = (p & 1) != 0 ? t : -1;
                    readByte(); // 块结束
                } else {
                    skipBlocks();
                }
            } else if (code == 0x2c) { // 图像
                int ix = readShort();
                int iy = readShort();
                int iw = readShort();
                int ih = readShort();
                int p = readByte();
                boolean interlace = (p & 0x40) != 0;
                // A local table replaces the global one for this image only.
                int[] table = globalTable;
                if ((p & 0x80) != 0) {
                    table = readColorTable(2 << (p & 7));
                }
                int minCodeSize = readByte();
                // Always iw*ih indexes; pixels the data does not cover stay 0.
                byte[] pixels = decodeLzw(readBlocks(), minCodeSize, iw * ih);
                if (table == null) {
                    throw new IOException("no color table");
                }

                // 按上一帧的处置方式恢复画布
                if (lastDispose == 2) {
                    fillRect(canvas, width, height, lx, ly, lw, lh, 0);
                } else if (lastDispose == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                // The snapshot is taken before drawing, so the next frame can restore this state.
                if (dispose == 3) {
                    saved = canvas.clone();
                }

                drawPixels(canvas, width, height, pixels, table, transIndex, ix, iy, iw, ih, interlace);
                // createBitmap copies the pixel array, so later drawing on canvas leaves this
                // frame unchanged.
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay > 0 ? delay : DEFAULT_DELAY);

                lastDispose = dispose;
                lx = ix;
                ly = iy;
                lw = iw;
                lh = ih;
                // Control-extension values apply to one image only and are reset for the next.
                delay = 0;
                transIndex = -1;
                dispose = 0;
            } else if (code == 0x3b) { // 结束
                break;
            } else {
                // An unknown block introducer stops decoding and keeps the frames decoded so far.
                break;
            }
        }
    }

    private static void fillRect(int[] canvas, int width, int height, int x, int y, int w, int h, int color) {
        // Clipped at the right and bottom canvas edges.
        for (int row = y; row < y + h && row < height; row++) {
            for (int col = x; col < x + w && col < width; col++) {
                canvas[row * width + col] = color;
            }
        }
    }

    private static void drawPixels(int[] canvas, int width, int height, byte[] pixels, int[] table,
                                   int transIndex, int ix, int iy, int iw, int ih, boolean interlace) {
        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, every 2nd from 1. For ih = 5 the order is rows 0, 4, 2, 1, 3.
        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                if (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            inc = 4;
                            break;
                        case 4:
                            line = 1;
                            inc = 2;
                            break;
                    }
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int x = ix + col;
                if (x >= width) {
                    break;
                }
                // Source index i follows decode order, while row is the destination row.
                int index = pixels[i * iw + col] & 0xff;
                // A transparent index leaves the existing canvas pixel visible.
                if (index != transIndex) {
                    canvas[y * width + x] = table[index];
                }
            }
        }
    }

    // LZW 解压，得到 npix 个调色板索引
    private static byte[] decodeLzw(byte[] block, int minCodeSize, int npix) {
        byte[] out = new byte[npix];
        // A minimum code size outside 1–11 yields all-zero indexes.
        if (minCodeSize < 1 || minCodeSize > 11) {
            return out;
        }
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] stack = new byte[MAX_STACK_SIZE + 1];

        // Example: minCodeSize 2 gives clear 4, end 5, first free slot 6, and 3-bit codes.
        int clear = 1 << minCodeSize;
        int endOfInfo = clear + 1;
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        for (int c = 0; c < clear; c++) {
            prefix[c] = 0;
            suffix[c] = (byte) c;
        }

        int datum = 0;
        int bits = 0;
        int bi = 0;
        int top = 0;
        int outPos = 0;
        while (outPos < npix) {
            if (top == 0) {
                // Bits are gathered least-significant first across bytes.
                while (bits < codeSize) {
                    if (bi >= block.length) {
                        // When the data runs out, the remaining pixels stay 0.
                        return out;
                    }
                    datum |= (block[bi++] & 0xff) << bits;
                    bits += 8;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The end code, or a code beyond the next free slot, stops decoding.
                if (code == endOfInfo || code > available) {
                    break;
                }
                // The first code after a clear is a literal that is output directly.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free slot is not yet defined; its string is the
                // previous string plus that string's first index.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // Follows the prefix chain, pushing suffixes so the stack pops them in forward
                // order.
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                // The dictionary freezes at 4096. Code width grows when available reaches the
                // mask's power of two: at 8 with 3-bit codes, codeMask becomes 7+8 = 15 and codes
                // become 4 bits.
                if (available < MAX_STACK_SIZE) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            // Pops one index per output pixel; a new code is read only after the stack empties.
            top--;
            out[outPos++] = stack[top];
        }
        return out;
    }
}
