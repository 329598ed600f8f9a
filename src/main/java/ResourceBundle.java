/*
 * Reads a packed resource file from the classpath into memory and serves its entries by name as
 * images, strings or raw bytes. The constructor reads three big-endian header ints, then a name
 * index, then one data block. parseIndex turns the index into parallel name, offset and size
 * arrays, and findEntry maps a name to a slot in them. loadBytes also unpacks entries whose first
 * four bytes match LZSS_SIGNATURE, using decompress. Every load reads the shared data array, so
 * release must come only after the last load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceBundle {
    /**
     * Number of index records, taken from the third header int; it sizes the three parallel
     * arrays.
     */
    private int entryCount;
    private byte[] data;
    /**
     * Length of the whole file including the 12 header bytes, so the data block is totalLength
     * minus indexLength minus 12.
     */
    private int totalLength;
    /**
     * Start of each entry within data, built as a running sum of the sizes in index order.
     */
    private int[] entryOffsets;
    private int indexLength;
    private byte[][] entries;
    private short[] entrySizes;
    /**
     * Headers compared by loadBytes; the first three bytes are shared, and only the fourth tells
     * the two apart.
     */
    private static byte[] LZSS_SIGNATURE = new byte[]{10, 11, 12, 0x21};
    private static byte[] PACKED_SIGNATURE = new byte[]{10, 11, 12, 0x2E};

    //  加载游戏各种资源包
    public ResourceBundle(String path) {
        // Any read failure is swallowed, leaving the bundle with whatever fields were set before
        // it.
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            if (input != null) {
                // 文件头
                byte[] buffer = new byte[4];
                DataInputStream in = new DataInputStream(input);
                try {
                    in.readFully(buffer);
                    // Header order is total length, index length, entry count, each four bytes
                    // big-endian.
                    this.totalLength = ResourceBundle.readInt(buffer);
                    in.readFully(buffer);
                    this.indexLength = ResourceBundle.readInt(buffer);
                    in.readFully(buffer);
                    this.entryCount = ResourceBundle.readInt(buffer);
                    byte[] indexBytes = new byte[this.indexLength];
                    in.readFully(indexBytes);
                    this.parseIndex(indexBytes);
                    // For example, a total of 5000 with a 300-byte index leaves 5000 - 300 - 12 =
                    // 4688 data bytes, and readFully fails if fewer remain in the stream.
                    this.data = new byte[this.totalLength - this.indexLength - 12];
                    in.readFully(this.data);
                } catch (Exception ex) {

                }
            }
            input.close();
        } catch (Exception ex2) {}
    }

    /**
     * Combines four bytes big-endian, masking each with 0xFF to avoid sign extension; {0, 0, 1, 2}
     * gives 258.
     */
    private static int readInt(final byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    /**
     * Drops every lookup table and the data block; findEntry and the load methods need them, so no
     * load may follow.
     */
    public final void release() {
        this.entries = null;
        this.entrySizes = null;
        this.entryOffsets = null;
        this.data = null;
        System.gc();
    }

    /**
     * Decodes the entry straight from its range in the shared data array; returns null when the
     * name is absent or the bytes are not a decodable image.
     */
    public final Image loadImage(String name) {
        int index = -1;
        if ((index = this.findEntry(name)) == -1) {
            return null;
        }
        try {
            return Image.createImage(this.data, this.entryOffsets[index], this.entrySizes[index]);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    public final String loadString(String name) {
        int index = -1;
        if ((index = this.findEntry(name)) == -1) {
            return null;
        }
        // The entry bytes are read as UTF-8, and decodeUtf8 drops the first decoded character.
        return ResourceBundle.decodeUtf8(this.data, this.entryOffsets[index], this.entrySizes[index]);
    }

    public final byte[] loadBytes(final String name) {
        final int entry = this.findEntry(name);
        // The entry is copied first, so the header check and decompression never touch the shared
        // data array.
        byte[] bytes = new byte[this.entrySizes[entry]];
        System.arraycopy(this.data, this.entryOffsets[entry], bytes, 0, bytes.length);
        byte format = 0;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final byte[] header = new byte[4];
            // Reading the header advances the stream, so decompress starts right after the four
            // signature bytes.
            byteArrayInputStream.read(header);
            // format stays 0 only if bytes 0 to 2 match; byte 3 then picks 0 for LZSS_SIGNATURE, 2
            // for PACKED_SIGNATURE, or 1 for anything else. Only format 0 is decompressed; formats
            // 1 and 2 return the raw copy, header included.
            for (int i = 2; i >= 0; --i) {
                if (header[i] != ResourceBundle.LZSS_SIGNATURE[i]) {
                    format = 1;
                }
            }
            if (format == 0 && header[3] != ResourceBundle.LZSS_SIGNATURE[3]) {
                if (header[3] == ResourceBundle.PACKED_SIGNATURE[3]) {
				 format = 2;
                } else {
                    format = 1;
                }
            }
            if (format == 0) {
                // If decompression throws, bytes still holds the raw copy, and that copy is
                // returned instead.
                decompress(byteArrayInputStream, byteArrayOutputStream, 0);
                bytes = byteArrayOutputStream.toByteArray();
            }
        } catch (Exception ex) {
        }
        return bytes;
    }

    // 解包算法
    private static int decompress(final ByteArrayInputStream byteArrayInputStream, final ByteArrayOutputStream byteArrayOutputStream, final int options) {
        // Ring-buffer decompression. Each flag byte, read low bit first, marks the next eight
        // items as a literal (bit 1) or a back-reference (bit 0). A literal goes to the output and
        // into the 4096-byte window at writePos. A back-reference is two bytes giving a 12-bit
        // window position and a length. Returns the number of bytes written, or -1 if none.
        int state = 0;
        int copied = 0;
        int copyLength = 0;
        final byte[] ring = new byte[4113];
        int count = 0;
        int flags = 0;
        // Window writes start at 4078 and wrap with & 0xFFF; window bytes not yet written are
        // zero.
        int writePos = 4078;
        int copyOffset = 0;
        int low;
        int value;
        while (true) {
            if (state != 2 || copied > copyLength) {
                // OR-ing 0xFF00 into a new flag byte keeps bit 8 set for eight shifts; once it
                // clears, the next flag byte is read. End of input at any read ends decompression.
                if (((flags >>>= 1) & 0x100) == 0x0) {
                    int read;
                    if ((read = byteArrayInputStream.read()) == -1) {
                        break;
                    }
                    flags = (read | 0xFF00);
                }
                if ((flags & 0x1) == 0x1) {
                    int next;
                    if ((next = byteArrayInputStream.read()) == -1) {
                        break;
                    }
                    ring[writePos++] = (byte) next;
                    writePos &= 0xFFF;
                    byteArrayOutputStream.write((byte) next);
                    ++count;
                    state = 1;
                } else {
                    int next;
                    if ((low = byteArrayInputStream.read()) == -1) {
                        break;
                    }
                    if ((next = byteArrayInputStream.read()) == -1) {
                        break;
                    }
                    // The low byte plus the high nibble of the second byte give the position; for
                    // 0x34, 0x52 the position is 0x534 = 1332 and copyLength is 2 + 2 = 4.
                    copyOffset = (low | (next & 0xF0) << 4);
                    copyLength = (next & 0xF) + 2;
                    copied = 0;
                    state = 2;
                }
            } else {
                // Copying continues while copied is at most copyLength, so copyLength + 1 bytes
                // come out; the 0x52 example copies five bytes from window positions 1332 to 1336.
                // Each copied byte is also written back into the window, so a copy may repeat
                // bytes it has just produced.
                value = (ring[copyOffset + copied & 0xFFF]);
                ring[writePos++] = (byte) value;
                byteArrayOutputStream.write((byte) value);
                writePos &= 0xFFF;
                ++copied;
                ++count;
            }
        }
        if (count == 0) {
            return -1;
        }
        return count;
    }

    /**
     * Returns the slot whose stored name equals the trimmed name without its first character, or
     * -1 after logging; "/bg.png" (7 bytes) matches a stored "bg.png" (6 bytes). Names are
     * compared as platform-default-encoded bytes.
     */
    public final int findEntry(final String name) {
        final byte[] bytes = name.trim().getBytes();
        boolean matches = false;
        for (int i = 0; i < this.entryOffsets.length; ++i) {
            matches = false;
            if (bytes.length - 1 == this.entries[i].length) {
                matches = true;
                for (int j = 1; j < bytes.length; ++j) {
                    if (bytes[j] != this.entries[i][j - 1]) {
                        matches = false;
                        break;
                    }
                }
            }
            if (matches) {
                return i;
            }
        }
        System.out.println(name + " not found");
        return -1;
    }

    /**
     * Index records are separated by byte 13, and the last byte of the index also closes a record.
     * Each record holds a 4-byte big-endian size followed by the name bytes, and a record needs at
     * least one name byte to be stored. Offsets accumulate the sizes in record order, so entries
     * sit back to back in data.
     */
    private void parseIndex(final byte[] index) {
        this.entries = new byte[this.entryCount][];
        this.entryOffsets = new int[this.entryCount];
        this.entrySizes = new short[this.entryCount];
        int offset = 0;
        int i = 0;
        int entry = 0;
        int start = 0;
        while (i < index.length) {
            if (index[i] == 13 || i == index.length - 1) {
                if (i - start - 4 > 0) {
                    this.entrySizes[entry] = (short) (index[start] << 24 | index[start + 1] << 16 | index[start + 2] << 8 | (index[start + 3] & 0xFF));
                    this.entryOffsets[entry] = offset;
                    offset += this.entrySizes[entry];
                    int j = i - start - 4;
                    this.entries[entry] = new byte[j];
                    for (int k = 0; k < j; ++k) {
                        this.entries[entry][k] = index[start + 4 + k];
                    }
                    start = i + 1;
                    ++entry;
                }
            }
            ++i;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; bit 0x20 of a lead byte picks
     * the three-byte form. The char array has twice length slots, more than the at most length
     * chars produced.
     */
    private static String decodeUtf8(final byte[] data, final int offset, final int length) {
        final char[] chars = new char[length << 1];
        int pos = 0;
        int count = 0;
        while (pos < length) {
            try {
                int ch;
                if ((data[pos + offset] & 0x80) != 0x0) {
                    if ((data[pos + offset] & 0x20) != 0x0) {
                        // For example, 0xE4 0xB8 0xAD gives (4 << 12) + (0x38 << 6) + 0x2D =
                        // 0x4E2D.
                        ch = (char) (((data[pos + offset] & 0xF) << 12) + ((data[pos + 1 + offset] & 0x3F) << 6) + (data[pos + 2 + offset] & 0x3F));
                        pos += 3;
                    } else {
                        ch = (char) (((data[pos + offset] & 0x1F) << 6) + (data[pos + 1 + offset] & 0x3F));
                        pos += 2;
                    }
                } else {
                    ch = (char) data[pos + offset];
                    ++pos;
                }
                chars[count++] = (char) ch;
            } catch (Exception ex) {
            }
        }
        // Starts at chars[1], so the first decoded character is left out of the returned string.
        return new String(chars, 1, count - 1);
    }
}
