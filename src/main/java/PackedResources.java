/*
 * Loads a packed archive of named resources from the classpath and serves single entries as byte
 * arrays, streams, images or decoded strings. The constructor reads a header and a name index,
 * building parallel offsets, sizes and entries arrays, and can also load the concatenated payload
 * into data. Every lookup goes through indexOf, which finds an entry by name, and then slices data
 * at that entry's offset and size. getData also checks a magic header and unpacks LZSS-compressed
 * payloads through decompress before returning them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PackedResources {
    /**
     * Start of each entry inside data, the running sum of all earlier sizes; parallel to sizes and
     * entries by index.
     */
    public int[] offsets;
    private short[] sizes;
    /**
     * Stored name bytes for each entry, compared by matchesEntry.
     */
    private byte[][] entries;
    /**
     * Concatenated payloads of all entries; stays null unless the constructor is called with
     * loadData true, and every accessor that slices it depends on that.
     */
    private byte[] data;
    private int count;
    private int indexSize;
    private int totalSize;
    static PackedResources instance = null;

    /**
     * Four-byte header that getData checks: bytes 0 to 2 are shared by both markers, and byte 3
     * chooses between compressed (magicA) and stored as is (magicB).
     */
    public static final byte[] magicA = new byte[] { 10, 11, 12, 33 };
    public static final byte[] magicB = new byte[] { 10, 11, 12, 46 };

    /**
     * Any exception from getData, including an unknown name whose index is -1, yields null instead
     * of a stream, so callers must check.
     */
    public InputStream openStream(String fileName) {
        try {
            return new ByteArrayInputStream(getData(fileName));
        } catch (Exception e) {
            return null;
        }
    }

    public PackedResources(String resourceFile, boolean loadData) {
        try {
            // The resource is looked up through the String class, so resourceFile is resolved as a
            // classpath resource path; an IOException anywhere leaves the fields only as far as
            // they were filled.
            InputStream stream = "o".getClass().getResourceAsStream(resourceFile);
            byte[] headerBuf = new byte[4];
            int entryIdx;
            int dataLen;
            int idx;
            int entryEnd;
            int i;
            // Header: total size, index size, entry count
            stream.read(headerBuf);
            // Three big-endian ints come first, read in this order; together they take the 12
            // bytes later subtracted when sizing data.
            this.totalSize = this.readInt(headerBuf);
            stream.read(headerBuf);
            this.indexSize = this.readInt(headerBuf);
            stream.read(headerBuf);
            this.count = this.readInt(headerBuf);
            byte[] indexData = new byte[this.indexSize];
            stream.read(indexData);
            this.entries = new byte[this.count][];
            this.offsets = new int[this.count];
            this.sizes = new short[this.count];
            int bytesUsed = 0;
            entryIdx = 0;

            // Index entries are separated by CR: 4-byte size followed by the name
            for (entryEnd = i = 0; i < indexData.length; i++) {
                // An entry ends at a CR byte or at the last index byte. Spans no longer than the
                // 4-byte size field are passed over without advancing entryEnd or entryIdx.
                if (indexData[i] == 13 || i == indexData.length - 1) {
                    if (i - entryEnd - 4 > 0) {
                        // The size is assembled big-endian and narrowed to short. Example: sizes
                        // 100 then 50 give offsets 0 and 100, with bytesUsed ending at 150.
                        this.sizes[entryIdx] = (short) (indexData[entryEnd] << 24 | indexData[entryEnd + 1] << 16
                                | indexData[entryEnd + 2] << 8 | indexData[entryEnd + 3] & 0xFF);
                        this.offsets[entryIdx] = bytesUsed;
                        bytesUsed += this.sizes[entryIdx];
                        dataLen = i - entryEnd - 4;
                        this.entries[entryIdx] = new byte[dataLen];

                        for (idx = 0; idx < dataLen; idx++) {
                            this.entries[entryIdx][idx] = indexData[entryEnd + 4 + idx];
                        }

                        // Skips the CR so the next entry's size field starts right after it.
                        entryEnd = i + 1;
                        entryIdx++;
                    }
                }
            }

            if (loadData) {
                // Payload length is the total size minus the index and the 12 header bytes.
                this.data = new byte[this.totalSize - this.indexSize - 12];
                stream.read(this.data);
            }

            stream.close();
            System.gc();
        } catch (IOException unused) {
        }
    }

    private int readInt(byte[] b) {
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    /**
     * Decodes the image straight from the entry's slice of the shared data array; returns null for
     * an unknown name or when image creation throws.
     */
    public Image getImage(String resName) {
        Image resImage = null;
        int index = this.indexOf(resName);
        if (index == -1) {
            return null;
        }
        try {
            resImage = Image.createImage(this.data, this.offsets[index], this.sizes[index]);
        } catch (Exception ex) {
        }

        return resImage;
    }

    public String getString(String resName) {
        int index = this.indexOf(resName);
        int offset = this.offsets[index];
        int length = this.sizes[index];
        return decodeString(this.data, offset, length);
    }

    /**
     * Decodes a UTF-8 style byte sequence: a lead byte below 128 is one char, a lead with bits 7
     * and 5 set starts a 3-byte sequence using its low 4 bits, otherwise a 2-byte sequence using
     * its low 5 bits. Example: bytes 0xC3 0xA9 give (3 << 6) + 0x29 = 0xE9.
     */
    public static String decodeString(byte[] data, int offset, int length) {
        // Each input byte yields at most one char, so length * 2 leaves more than enough room.
        char[] chars = new char[length * 2];
        int pos = 0;
        int idx = 0;

        while (pos < length) {
            try {
                char c;
                if ((data[pos + offset] & 128) != 0) {
                    if ((data[pos + offset] & 32) != 0) {
                        c = (char) (data[pos + offset] & 15);
                        c = (char) (c << 12);
                        c = (char) (c + ((char) ((data[1 + pos + offset] & 63) << 6)));
                        c = (char) (c + (char) (data[2 + pos + offset] & 63));
                        pos += 3;
                    } else {
                        c = (char) (data[pos + offset] & 31);
                        c = (char) (c << 6);
                        c = (char) (c + (char) (data[pos + 1 + offset] & 63));
                        pos += 2;
                    }
                } else {
                    c = (char) data[pos + offset];
                    ++pos;
                }

                chars[idx] = c;
                ++idx;
            } catch (Exception e) {
                // Ignore exceptions during decoding
            }
        }

        // Starts at index 1 and takes idx - 1 chars, so the first decoded char is not part of the
        // result.
        return new String(chars, 1, idx - 1);
    }

    /**
     * Copies the entry's slice, then reads its first four bytes. If bytes 0 to 2 differ from
     * magicA or byte 3 matches neither marker, type is 1; a magicB marker gives type 2; both
     * return the copied slice unchanged, header included. Only a full magicA match leads to
     * decompressing.
     */
    public byte[] getData(String resName) {
        int index = this.indexOf(resName);
        byte[] res = new byte[this.sizes[index]];
        System.arraycopy(this.data, this.offsets[index], res, 0, res.length);
        int type = 0;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(res);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] dataBuf = new byte[4];
            bais.read(dataBuf);

            int i;
            for (i = 2; i >= 0; --i) {
                if (dataBuf[i] != magicA[i]) {
                    type = 1;
                }
            }

            if (type == 0) {
                if (dataBuf[3] != magicA[3]) {
                    if (dataBuf[3] == magicB[3]) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                }
            }

            // bais is already past the 4-byte header, so decompress sees only the packed stream.
            if (type == 0) {
                this.decompress(bais, baos, 0, 1);
                res = baos.toByteArray();
            }

            baos.close();
            bais.close();
        } catch (Exception ex) {
        }

        // res is replaced only after decompress returns, so on any exception the raw copy is
        // returned.
        return res;
    }

    /**
     * Linear scan returning the first matching entry's index, or -1 for null or unknown names.
     */
    public int indexOf(String resName) {
        if (resName == null) {
            return -1;
        }
        byte[] nameBytes = resName.getBytes();
        int i = 0;

        do {
            if (i >= this.offsets.length) {
                return -1;
            }
        } while (!this.matchesEntry(i++, nameBytes));

        return i - 1;
    }

    /**
     * The requested name's first byte is ignored: a stored name must be exactly one byte shorter
     * and equal the rest, so a request for "/x.png" matches a stored "x.png".
     */
    private boolean matchesEntry(int index, byte[] nameBytes) {
        int nameLen = nameBytes.length;
        if (this.entries[index].length != nameLen - 1) {
            return false;
        }

        for (int i = 1; i < nameLen; ++i) {
            if (this.entries[index][i - 1] != nameBytes[i]) {
                return false;
            }
        }

        return true;
    }

    // LZSS decoder: ring buffer of 4096 bytes, match length 3..18
    public final int decompress(ByteArrayInputStream inData, ByteArrayOutputStream outData, int k, int z) {
        int state = 0;
        int flags = 0;
        int c = 0;
        int i = 0;
        int len = 0;
        int pos = 0;
        int maxLen = 4096;
        int wLen = 18;
        int threshold = 2;
        byte[] text_buf = new byte[maxLen + wLen - 1];
        int total = 0;
        if (state == 0) {
            // Writing starts at 4096 - 18 = 4078; the zero-filled buffer before that position
            // serves as initial history.
            pos = maxLen - wLen;
            flags = 0;
        }

        while (true) {
            // State 2 copies a back-reference one byte per pass; i runs from 0 to len inclusive,
            // so len + 1 bytes are copied, with the source position wrapped by & 4095.
            if (state == 2 && i <= len) {
                byte b = text_buf[c + i & maxLen - 1];
                text_buf[pos++] = b;
                outData.write(b);
                ++k;
                pos &= maxLen - 1;
                ++i;
                ++total;
                continue;
            }

            // The 0xFF00 OR-ed in with each flag byte acts as a counter: after eight shifts bit 8
            // turns 0 and the next flag byte is read. End of input here ends decoding.
            if (((flags >>>= 1) & 256) == 0) {
                int c2;
                if ((c2 = inData.read()) == -1) {
                    break;
                }
                flags = c2 | 0xFF00;
            }

            // A 1 bit means one literal byte.
            if ((flags & 1) == 1) {
                int c2;
                if ((c2 = inData.read()) != -1) {
                    text_buf[pos++] = (byte) c2;
                    pos &= maxLen - 1;
                    outData.write((byte) c2);
                    ++k;
                    ++total;
                    state = 1;
                    continue;
                }
            } else {
                int c2;
                int c3;
                if ((c2 = inData.read()) != -1 && (c3 = inData.read()) != -1) {
                    // A 0 bit means a two-byte reference: a 12-bit position and a 4-bit length
                    // plus threshold. Example: 0x34, 0x5A give position 0x534 and len 12, so 13
                    // bytes are copied.
                    c = c2 | (c3 & 240) << 4;
                    len = (c3 & 15) + threshold;
                    i = 0;
                    state = 2;
                    continue;
                }
            }
            // Reached when input ends in the middle of a literal or reference.
            break;
        }

        if (total == 0) {
            return -1;
        }

        return total;
    }
}
