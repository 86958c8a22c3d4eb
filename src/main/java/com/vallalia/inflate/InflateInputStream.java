/*
 * Decompresses a DEFLATE bit stream read from another InputStream and hands it out one byte per
 * read() call. read() is a state machine: block header parsing (0), end of data (1), stored-block
 * copying (2), Huffman symbol decoding (3) and back-reference copying (4). All bit input goes
 * through readBits, which keeps leftover bits in bitBuffer/bitCount between calls. Huffman tables
 * are built by buildCodes as per-length counts plus symbols sorted by code, and decodeSymbol walks
 * them one bit at a time. Every output byte is also written into a 32 KB ring window, so later
 * back-references can copy from it.
 */
package com.vallalia.inflate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends InputStream
{

    /**
     * Restarts parsing at a block header and drops any buffered bits; the constructor calls this
     * to set the initial state.
     */
    public final void reset()
    {
        state = 0;
        lastBlock = false;
        bitCount = 0;
        bitBuffer = 0;
        windowPos = 0;
    }

    /**
     * Bits are taken least-significant first, pulling whole bytes into the buffer until count bits
     * are there. Example: 3 bits 0b101 buffered and count 5; byte 0x1F makes bits 0b11111101 with
     * bitCount 11; 29 (0b11101) is returned, 0b111 stays buffered and bitCount becomes 6.
     */
    private int readBits(int count)
        throws IOException
    {
        int bits;
        for(bits = bitBuffer; bitCount < count; bitCount += 8)
        {
            int next;
            if((next = input.read()) == -1)
                throw new EOFException("unexpected end of file");
            bits |= (next & 0xff) << bitCount;
        }

        // Keeps only the low 28 bits; at most 7 bits stay buffered and callers ask for at most 16,
        // so no needed bit is lost.
        bits &= 268435455;
        bitBuffer = bits >> count;
        bitCount -= count;
        return bits & (1 << count) - 1;
    }

    /**
     * Canonical Huffman decoding: first is the smallest code of the current length and index is
     * where that length's symbols start. Example with counts[1]=1 and counts[2]=2: bit 0 gives
     * symbols[0]; bit 1 fails at length 1, first becomes 2 and code 2, and the next bit picks
     * symbols[1] or symbols[2].
     */
    private int decodeSymbol(short counts[], short symbols[])
        throws IOException
    {
        int index = 0;
        int first = 0;
        int code = 0;
        for(int len = 1; len <= 15; len++)
        {
            // Code bits are appended most-significant first, the opposite of readBits' order for
            // plain values.
            code |= readBits(1);
            short count;
            if(code < first + (count = counts[len]))
                return symbols[index + (code - first)];
            index += count;
            first = first + count << 1;
            code <<= 1;
        }

        // Reached when no code of length up to 15 matches the bits read, which an incomplete table
        // allows.
        throw new IOException("internal error");
    }

    // Returns 0 for a complete code, a negative value if over-subscribed, a positive one if incomplete.
    private int buildCodes(short counts[], short symbols[], short lengths[], int start, int num)
    {
        for(int len = 0; len <= 15; len++)
            counts[len] = 0;

        // Zero-length entries are counted in counts[0], so a table whose lengths are all zero is
        // reported complete.
        for(int n = 0; n < num; n++)
            counts[lengths[n + start]]++;

        if(counts[0] == num)
            return 0;
        int left = 1;
        for(int len = 1; len <= 15; len++)
        {
            // left counts the codes still unused at this length; it doubles each step, and going
            // negative means more codes were claimed than exist.
            if((left = (left <<= 1) - counts[len]) < 0)
                return left;
        }

        // offsets is shared scratch: first the start of each length's run in symbols, then
        // advanced as symbols are placed.
        offsets[1] = 0;
        for(int len = 1; len < 15; len++)
            offsets[len + 1] = (short)(offsets[len] + counts[len]);

        for(int n = 0; n < num; n++)
            if(lengths[start + n] != 0)
                symbols[offsets[lengths[start + n]]++] = (short)n;

        return left;
    }

    public final int read()
        throws IOException
    {
        int result;
        // -1 means no byte produced yet; header parsing and end-of-block symbols loop round
        // without returning.
        for(result = -1; result == -1;)
        {
            if(state == 1)
                return -1;
            switch(state)
            {
            case 0: // block header
                if(lastBlock)
                {
                    state = 1;
                    break;
                }
                lastBlock = 1 == readBits(1);
                int bits;
                switch(bits = readBits(2))
                {
                case 0: // stored block: length, then its complement which is skipped
                    // Drops the rest of the current byte so the length fields start on a byte
                    // boundary.
                    bitCount = 0;
                    bitBuffer = 0;
                    pendingCopy = readBits(8);
                    pendingCopy |= readBits(8) << 8;
                    readBits(16);
                    // A zero-length stored block goes straight back to header parsing, since state
                    // 2 would copy at least one byte.
                    state = pendingCopy == 0 ? 0 : 2;
                    break;

                case 1: // fixed Huffman codes
                    int k;
                    for(k = 0; k < 144; k++)
                        codeLengths[k] = 8;

                    for(; k < 256; k++)
                        codeLengths[k] = 9;

                    for(; k < 280; k++)
                        codeLengths[k] = 7;

                    for(; k < 288; k++)
                        codeLengths[k] = 8;

                    // Completeness is not checked here because the fixed lengths are constant.
                    buildCodes(litLenCounts, litLenSymbols, codeLengths, 0, 288);
                    for(int n = 0; n < 30; n++)
                        codeLengths[n] = 5;

                    buildCodes(distCounts, distSymbols, codeLengths, 0, 30);
                    state = 3;
                    break;

                case 2: // dynamic Huffman codes
                    int numLitLen = readBits(5) + 257;
                    int numDist = readBits(5) + 1;
                    int numCodeLen = readBits(4) + 4;
                    if(numLitLen > 286 || numDist > 30)
                        throw new IOException("internal error");
                    int n;
                    for(n = 0; n < numCodeLen; n++)
                        codeLengths[CODE_LENGTH_ORDER[n]] = (short)readBits(3);

                    for(; n < 19; n++)
                        codeLengths[CODE_LENGTH_ORDER[n]] = 0;

                    // The code-length alphabet is built into the literal/length tables for now;
                    // they are rebuilt from the real lengths further down, so this order must be
                    // kept.
                    if(0 != buildCodes(litLenCounts, litLenSymbols, codeLengths, 0, 19))
                        throw new IOException("internal error");
                    for(int pos = 0; pos < numLitLen + numDist;)
                    {
                        int symbol;
                        if((symbol = decodeSymbol(litLenCounts, litLenSymbols)) < 16)
                        {
                            codeLengths[pos++] = (short)symbol;
                            continue;
                        }
                        short repeated = 0;
                        int repeat;
                        if(symbol == 16)
                        {
                            if(pos == 0)
                                throw new IOException("internal error");
                            repeated = codeLengths[pos - 1];
                            // Example: symbol 16 with extra bits 2 repeats the previous length 5
                            // times; 17 gives 3 to 10 zeros and 18 gives 11 to 138 zeros.
                            repeat = 3 + readBits(2);
                        } else
                        if(symbol == 17)
                            repeat = 3 + readBits(3);
                        else
                            repeat = 11 + readBits(7);
                        // Repeats may not run past the end of the combined literal/length and
                        // distance lengths, which would otherwise write past the used region of
                        // codeLengths.
                        if(pos + repeat > numLitLen + numDist)
                            throw new IOException("internal error");
                        for(; repeat-- != 0; codeLengths[pos++] = repeated);
                    }

                    int status;
                    // An incomplete code is accepted only when exactly one symbol has a nonzero
                    // length.
                    if((status = buildCodes(litLenCounts, litLenSymbols, codeLengths, 0, numLitLen)) < 0 || status > 0 && numLitLen - litLenCounts[0] != 1)
                        throw new IOException("internal error");
                    if((status = buildCodes(distCounts, distSymbols, codeLengths, numLitLen, numDist)) < 0 || status > 0 && numDist - distCounts[0] != 1)
                        throw new IOException("internal error");
                    state = 3;
                    break;

                default:
                    throw new IOException("internal error");
                }
                break;

            case 2: // copying a stored block
                // The buffer was cleared at the header, so each 8-bit read here is one whole input
                // byte.
                bits = readBits(8);
                window[windowPos] = (byte)bits;
                windowPos = windowPos + 1 & 32767;
                pendingCopy--;
                if(pendingCopy == 0)
                    state = 0;
                result = bits & 255;
                break;

            case 3: // decoding a compressed block
                int symbol;
                if((symbol = decodeSymbol(litLenCounts, litLenSymbols)) < 256)
                {
                    window[windowPos] = (byte)symbol;
                    windowPos = windowPos + 1 & 32767;
                    result = symbol & 255;
                    break;
                }
                if(symbol > 256)
                {
                    int lengthIndex = symbol - 257;
                    // Symbols 286 and 287 have fixed-code lengths but no length meaning, so they
                    // are rejected.
                    if(lengthIndex >= 29)
                        throw new IOException("internal error");
                    // Example: symbol 265 gives index 8, base 11 and one extra bit, so a length of
                    // 11 or 12.
                    pendingCopy = LENGTH_BASE[lengthIndex] + readBits(EXTRA_LENGTH_BITS[lengthIndex]);
                    int distIndex = decodeSymbol(distCounts, distSymbols);
                    // Example: distance code 4 has base 5 and one extra bit, so 5 or 6 bytes back.
                    distance = DIST_BASE[distIndex] + readBits(EXTRA_DIST_BITS[distIndex]);
                    // A reference may not reach back before the first byte this stream produced.
                    if(distance > bytesRead)
                        throw new IOException("internal error");
                    state = 4;
                    break;
                }
                if(symbol == 256)
                {
                    state = 0;
                    break;
                } else
                {
                    throw new IOException("internal error");
                }

            case 4: // copying a back-reference from the window
                // Adding 32768 before masking keeps the index non-negative; windowPos 2 with
                // distance 5 reads index 32765. Because each copied byte is written before the
                // next read, distance 1 with length 4 repeats the last byte four times.
                byte copied = window[windowPos + 32768 - distance & 32767];
                window[windowPos] = copied;
                windowPos = windowPos + 1 & 32767;
                pendingCopy--;
                if(pendingCopy == 0)
                    state = 3;
                result = copied & 255;
                break;

            default:
                throw new IOException("internal error");
            }
        }

        bytesRead++;
        // result is already 0 to 255 here, so the mask leaves it unchanged.
        return result + 256 & 255;
    }

    public InflateInputStream(InputStream source)
    {
        window = new byte[32768];
        offsets = new short[16];
        // Holds literal/length lengths followed directly by distance lengths; with the limits
        // checked in read() at most 316 entries are used.
        codeLengths = new short[318];
        litLenCounts = new short[16];
        litLenSymbols = new short[288];
        distCounts = new short[16];
        distSymbols = new short[30];
        bytesRead = 0;
        input = source;
        reset();
    }

    /**
     * Closing this stream also closes the source stream.
     */
    public final void close()
        throws IOException
    {
        super.close();
        input.close();
    }

    private InputStream input;
    private int state;
    private byte window[];
    private int windowPos;
    /**
     * Bytes still to copy, used by both stored-block copying and back-references.
     */
    private int pendingCopy;
    private int distance;
    private short offsets[];
    private short codeLengths[];
    private int bitBuffer;
    private int bitCount;
    private boolean lastBlock;
    /**
     * Per-length code counts, indexed 1 to 15 and 0 for unused symbols; these and litLenSymbols
     * also hold the code-length alphabet while a dynamic header is read.
     */
    private short litLenCounts[];
    private short litLenSymbols[];
    private short distCounts[];
    private short distSymbols[];
    /**
     * Indexed by literal/length symbol minus 257; EXTRA_LENGTH_BITS gives the extra bits added to
     * each base.
     */
    private static final short LENGTH_BASE[] = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 
        15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 
        67, 83, 99, 115, 131, 163, 195, 227, 258
    };
    private static final short EXTRA_LENGTH_BITS[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 
        1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 
        4, 4, 4, 4, 5, 5, 5, 5, 0
    };
    /**
     * Indexed by decoded distance code; EXTRA_DIST_BITS gives the extra bits added to each base.
     */
    private static final short DIST_BASE[] = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 
        33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 
        1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };
    private static final short EXTRA_DIST_BITS[] = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 
        4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 
        9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    /**
     * Order in which dynamic headers list the 3-bit lengths of the code-length alphabet.
     */
    private static final short CODE_LENGTH_ORDER[] = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 
        11, 4, 12, 3, 13, 2, 14, 1, 15
    };
    /**
     * Counts bytes returned by read() and limits how far back a reference may reach.
     */
    private int bytesRead;

}
