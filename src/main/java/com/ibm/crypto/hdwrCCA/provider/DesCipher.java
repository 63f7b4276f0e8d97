/*
 * Implements a DES-style single-block cipher in software, processing exactly one 8-byte block per
 * call. init checks and copies an 8-byte key, and initKeys then expands it into a 32-int round
 * schedule whose order fixes the direction. encrypt and decrypt check the length and hand the
 * block to processBlocks, which runs the permutations and the sixteen rounds against the shared
 * lookup tables built once in the static initializer. Every debug call is skipped when no Debug
 * instance exists, so tracing never changes results.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class DesCipher extends SymmetricCipher
    implements DESConstants
{

    /**
     * Filled only by initKeys; for an 8-byte key it holds 32 ints, two per round, already ordered
     * for the chosen direction.
     */
    protected int keySchedule[] = null;
    /**
     * The cipher's own copy of the eight encoded key bytes, set by init and read by
     * computeSubkeys.
     */
    byte key[] = null;
    /**
     * Set by encrypt, decrypt and initKeys; processBlocks receives its negation but only logs it.
     */
    protected boolean decrypting;
    private static Debug debug = null;
    private static String className;
    private static int spTable1[] = null;
    private static int spTable2[] = null;
    private static int keyPermTable[] = null;
    /**
     * Every method refers to these texts by fixed index, so reordering entries changes which
     * message each trace or exception shows.
     */
    private static final String strings[] = {
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
    };

    @Override
    int getBlockSize()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[10]);
            debug.exit(16384L, className, strings[9], 8);
        }
        // The block size is fixed at eight bytes, matching the length check in encrypt and
        // decrypt.
        return 8;
    }

    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[19], key);
        if(key == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[34], strings[25]);
            throw new InvalidKeyException(strings[24]);
        }
        // Algorithm and format names are compared case-insensitively against the stored texts.
        if(!key.getAlgorithm().equalsIgnoreCase(strings[26]))
        {
            if(debug != null)
                debug.text(16384L, className, strings[23], strings[29]);
            throw new InvalidKeyException(strings[30]);
        }
        if(!key.getFormat().equalsIgnoreCase(strings[31]))
        {
            if(debug != null)
                debug.text(16384L, className, strings[35], strings[32]);
            throw new InvalidKeyException(strings[36]);
        }
        byte k[] = key.getEncoded();
        if(k == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[22], strings[18]);
            throw new InvalidKeyException(strings[21]);
        }
        // Only an 8-byte encoding is accepted; any other length is rejected before anything is
        // stored.
        if(k.length != 8)
        {
            if(debug != null)
                debug.text(16384L, className, strings[28], strings[20]);
            throw new InvalidKeyException(strings[27]);
        }
        // The schedule is not built here, so initKeys must run after init before any block is
        // processed.
        this.key = new byte[k.length];
        System.arraycopy(k, 0, this.key, 0, k.length);
        if(debug != null)
            debug.exit(16384L, className, strings[33]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec algorithmparameterspec)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[6], key, algorithmparameterspec);
        // The parameter spec is only logged; validation and storage are the same as for init(Key).
        init(key);
        if(debug != null)
            debug.exit(16384L, className, strings[5]);
    }

    @Override
    void encrypt(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws IllegalBlockSizeException
    {
        decrypting = false;
        if(debug != null)
        {
            Object inputs[] = {
                input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, className, strings[39], inputs);
        }
        // Exactly one block per call; any other length throws with the received length appended to
        // the message.
        if(inputLen != 8)
        {
            if(debug != null)
                debug.text(16384L, className, strings[40], strings[37] + inputLen);
            throw new IllegalBlockSizeException(strings[41] + inputLen);
        } else
        {
            boolean encrypt = !decrypting;
            processBlocks(encrypt, input, inputOffset, output, outputOffset);
            if(debug != null)
                debug.exit(16384L, className, strings[38]);
            return;
        }
    }

    @Override
    void decrypt(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws IllegalBlockSizeException
    {
        decrypting = true;
        if(debug != null)
        {
            Object inputs[] = {
                input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, className, strings[4], inputs);
        }
        if(inputLen != 8)
        {
            if(debug != null)
                debug.text(16384L, className, strings[3], strings[2] + inputLen);
            throw new IllegalBlockSizeException(strings[0] + inputLen);
        } else
        {
            boolean encrypt = !decrypting;
            processBlocks(encrypt, input, inputOffset, output, outputOffset);
            if(debug != null)
                debug.exit(16384L, className, strings[1]);
            return;
        }
    }

    private void processBlocks(boolean encrypt, byte input[], int inputOffset, byte output[], int outputOffset)
    {
        try
        {
            int s0 = 0;
            int s1 = 0;
            int sPtr = inputOffset;
            int dPtr = outputOffset;
            int sp1[] = spTable1;
            int sp2[] = spTable2;
            int keySchedule[] = this.keySchedule;
            // For an 8-byte key this is 32, so the pass loop below runs exactly once.
            int length = keySchedule.length;
            int chunkLength = 8;
            if(debug != null)
            {
                Object inputs[] = {
                    new Boolean(encrypt), input, new Integer(inputOffset), output, new Integer(outputOffset)
                };
                debug.entry(8192L, className, strings[11], inputs);
            }
            // The chunk is one block, so the loop body runs once and reads eight bytes from
            // inputOffset.
            int endOfChunk = inputOffset + chunkLength;
            for(; sPtr < endOfChunk; sPtr += 8)
            {
                // Both halves are read little-endian, so bytes 01 02 03 04 become 0x04030201.
                s0 = lsbf(input, sPtr);
                s1 = lsbf(input, sPtr + 4);
                // each 32-entry segment of the schedule is one full DES pass
                int nCount = 32;
                do
                {
                    // Five masked swap steps perform the initial bit permutation without lookup
                    // tables; the closing steps undo them in reverse order.
                    int swap = ((s1 >>> 4 ^ s0) & 0xf0f0f0f);
                    s0 ^= swap;
                    s1 ^= swap << 4;
                    swap = ((s0 >>> 16 ^ s1) & 0xffff);
                    s1 ^= swap;
                    s0 ^= swap << 16;
                    swap = ((s1 >>> 2 ^ s0) & 0x33333333);
                    s0 ^= swap;
                    s1 ^= swap << 2;
                    swap = ((s0 >>> 8 ^ s1) & 0xff00ff);
                    s1 ^= swap;
                    s0 ^= swap << 8;
                    swap = ((s1 >>> 1 ^ s0) & 0x55555555);
                    s0 ^= swap;
                    s1 ^= swap << 1;
                    // Rotating each half left by one aligns the bits with the index masks used in
                    // the round lookups.
                    s0 = s0 << 1 | s0 >>> 31;
                    s1 = s1 << 1 | s1 >>> 31;
                    int kIdx = nCount - 32;
                    do
                    {
                        // Each iteration runs two rounds, one per half, so eight iterations over
                        // kIdx 0..28 give sixteen rounds.
                        int k = (s0 ^ keySchedule[kIdx + 1]);
                        int t = s0 ^ keySchedule[kIdx];
                        // The OR constants force each 6-bit index into its own 64-entry quarter: k
                        // & 0x7f falls in 64..127, k >>> 8 & 0xff in 192..255, t & 0x3f in 0..63
                        // and t >>> 8 & 0xbf in 128..191. Each table therefore serves four
                        // separate boxes.
                        k = k >>> 4 | k << 28 | 0xc040c040;
                        t |= 0x80008000;
                        s1 ^= (sp1[k & 0x7f] | sp1[k >>> 8 & 0xff] | sp2[k >>> 16 & 0x7f] | sp2[k >>> 24]) | (sp1[t & 0x3f] | sp1[t >>> 8 & 0xbf] | sp2[t >>> 16 & 0x3f] | sp2[t >>> 24 & 0xbf]);
                        k = (s1 ^ keySchedule[kIdx + 3]);
                        t = s1 ^ keySchedule[kIdx + 2];
                        k = k >>> 4 | k << 28 | 0xc040c040;
                        t |= 0x80008000;
                        s0 ^= (sp1[k & 0x7f] | sp1[k >>> 8 & 0xff] | sp2[k >>> 16 & 0x7f] | sp2[k >>> 24]) | (sp1[t & 0x3f] | sp1[t >>> 8 & 0xbf] | sp2[t >>> 16 & 0x3f] | sp2[t >>> 24 & 0xbf]);
                        kIdx += 4;
                    } while(kIdx < nCount);
                    // halves swap places before the final permutation
                    int t1 = s1 >>> 1 | s1 << 31;
                    s1 = s0 >>> 1 | s0 << 31;
                    s0 = t1;
                    // This is the inverse of the initial permutation, applying the same masks in
                    // reverse order.
                    t1 = ((s1 >>> 1 ^ s0) & 0x55555555);
                    s0 ^= t1;
                    s1 ^= t1 << 1;
                    t1 = ((s0 >>> 8 ^ s1) & 0xff00ff);
                    s1 ^= t1;
                    s0 ^= t1 << 8;
                    t1 = ((s1 >>> 2 ^ s0) & 0x33333333);
                    s0 ^= t1;
                    s1 ^= t1 << 2;
                    t1 = ((s0 >>> 16 ^ s1) & 0xffff);
                    s1 ^= t1;
                    s0 ^= t1 << 16;
                    t1 = ((s1 >>> 4 ^ s0) & 0xf0f0f0f);
                    s0 ^= t1;
                    s1 ^= t1 << 4;
                    nCount += 32;
                } while(nCount <= length);
                // With a null output the block is still computed, but nothing is written.
                if(output != null)
                {
                    lsbf(s0, output, dPtr, 4);
                    lsbf(s1, output, dPtr + 4, 4);
                    dPtr += 8;
                }
            }

        }
        catch(Exception ce)
        {
            if(debug != null)
                debug.exception(8192L, className, strings[13], ce);
            // Any failure here, such as out-of-range offsets or a schedule not yet built, reaches
            // the caller as a NullPointerException without the cause.
            throw new NullPointerException();
        }
        if(debug != null)
            debug.exit(8192L, className, strings[12]);
    }

    protected void initKeys(boolean encrypting)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[47], new Boolean(encrypting));
        // The schedule is rebuilt on every call, so switching direction requires calling this
        // again.
        keySchedule = computeSubkeys(encrypting);
        decrypting = !encrypting;
        if(debug != null)
            debug.exit(16384L, className, strings[46]);
    }

    private int[] computeSubkeys(boolean encrypting)
    {
        boolean flag = encrypting;
        int kt[] = keyPermTable;
        int length = key.length;
        // Two ints per round and sixteen rounds per 8-byte segment give key.length * 4 ints.
        int ksch[] = new int[length * 4];
        if(debug != null)
            debug.entry(8192L, className, strings[16], new Boolean(encrypting));
        int k = 0;
        do
        {
            // The key is read little-endian, like the data blocks.
            int l1 = lsbf(key, k);
            int l2 = lsbf(key, k + 4);
            int swap = ((l2 >>> 4 ^ l1) & 0xf0f0f0f);
            l1 ^= swap;
            l2 ^= swap << 4;
            l1 ^= (swap = ((l1 ^ l1 << 18) & 0xcccc0000)) ^ swap >>> 18;
            l2 ^= (swap = ((l2 ^ l2 << 18) & 0xcccc0000)) ^ swap >>> 18;
            swap = ((l2 >>> 1 ^ l1) & 0x55555555);
            l1 ^= swap;
            l2 ^= swap << 1;
            swap = ((l1 >>> 8 ^ l2) & 0xff00ff);
            l2 ^= swap;
            l1 ^= swap << 8;
            swap = ((l2 >>> 1 ^ l1) & 0x55555555);
            l1 ^= swap;
            l2 ^= swap << 1;
            // The bits are regrouped into two 28-bit halves, l2 from the reordered bytes and l1
            // masked to its low 28 bits.
            l2 = l2 << 16 & 0xff0000 | (l2 & 0xff00) | l2 >> 16 & 0xff | l1 >> 4 & 0xf000000;
            l1 &= 0xfffffff;
            int rotation = 0;
            int round = 0;
            do
            {
                // rounds whose bit is set in 32508 rotate the key halves by two
                rotation = (32508 >> round & 1) == 1 ? 2 : 1;
                // Rotation is within 28 bits. Rounds 0, 1, 8 and 15 move by one and the other
                // twelve by two, for a total of 28, so both halves end where they started.
                l1 = l1 >>> rotation | l1 << 28 - rotation & 0xfffffff;
                l2 = l2 >>> rotation | l2 << 28 - rotation & 0xfffffff;
                // Each 6-bit slice of a half indexes one of the eight 64-entry groups of
                // keyPermTable, and ORing the entries assembles the subkey bits.
                int ll = kt[0 * 64 + (l1 & 0x3f)] | kt[1 * 64 + (l1 >> 6 & 3 | l1 >> 7 & 60)] | kt[2 * 64 + (l1 >> 13 & 15 | l1 >> 14 & 48)] | kt[3 * 64 + (l1 >> 20 & 1 | l1 >> 21 & 6 | l1 >> 22 & 56)];
                int lh = kt[4 * 64 + (l2 & 0x3f)] | kt[5 * 64 + (l2 >> 7 & 3 | l2 >> 8 & 60)] | kt[6 * 64 + (l2 >> 15 & 63)] | kt[7 * 64 + (l2 >> 21 & 15 | l2 >> 22 & 48)];
                // When encrypting, round r goes to slot r*2 (0..30). When decrypting, round 0 goes
                // to slot 30 and round 15 to slot 0, so processBlocks needs no direction flag.
                int in_off = (encrypting ? k : length - k - 8) * 4 + (flag ? round : 15 - round) * 2;
                ksch[in_off] = lh << 16 | ll & 0xffff;
                // The second word is stored rotated left by four; processBlocks rotates its XOR
                // with the data right by four before the lookups.
                ksch[in_off + 1] = (swap = ll >>> 16 | lh & 0xffff0000) << 4 | swap >>> 28;
            } while(++round < 16);
            k += 8;
            // Each further 8-byte segment would reverse direction, but init admits only one
            // segment.
            flag = !flag;
        } while(k < length);
        if(debug != null)
            debug.exit(8192L, className, strings[17], ksch);
        return ksch;
    }

    private static byte readBits(String s, int bitPos, int nBits)
    {
        if(debug != null)
        {
            Object inputs[] = {
                s.getBytes(), new Integer(bitPos), new Integer(nBits)
            };
            debug.entry(8192L, className, strings[44], inputs);
        }
        // The string is read as seven bits per character. For example, bitPos 10 with nBits 8
        // gives char 1 and bit 3, which keeps four bits and takes the other four from the top of
        // char 2.
        int addr = bitPos / 7;
        int bit = bitPos % 7;
        byte first = (byte)s.charAt(addr);
        byte b = (byte)(first & (127 >>> bit));
        int bitsLeft = nBits - (7 - bit);
        if(bitsLeft > 0)
        {
            byte b2 = (byte)s.charAt(addr + 1);
            // At most two characters are read, so nBits must not exceed eight; callers mask the
            // signed byte result with 0xff.
            b = (byte)((b << bitsLeft) | (byte)(b2 >>> (7 - bitsLeft)));
            if(debug != null)
                debug.exit(8192L, className, strings[43], b);
            return b;
        }
        if(bitsLeft < 0)
        {
            b = (byte)(b >>> -bitsLeft);
            if(debug != null)
                debug.exit(8192L, className, strings[45], b);
            return b;
        } else
        {
            if(debug != null)
                debug.exit(8192L, className, strings[42], b);
            return b;
        }
    }

    public static int lsbf(byte buff[], int idx)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[14], buff, new Integer(idx));
        // Assembles four bytes little-endian, with byte idx as the least significant.
        int ret = buff[idx] & 0xff;
        ret |= (buff[idx + 1] & 0xff) << 8;
        ret |= (buff[idx + 2] & 0xff) << 16;
        ret |= (buff[idx + 3] & 0xff) << 24;
        if(debug != null)
            debug.exit(16384L, className, strings[15], ret);
        return ret;
    }

    public static void lsbf(int val, byte buff[], int idx, int size)
    {
        int i = 0;
        if(debug != null)
        {
            Object inputs[] = {
                new Integer(val), buff, new Integer(idx), new Integer(size)
            };
            debug.entry(16384L, className, strings[48], inputs);
        }
        // Writes the low size bytes of val little-endian; because the test comes after the store,
        // at least one byte is written.
        do
            buff[idx + i] = (byte)(val >>> i * 8);
        while(++i < size);

        if(debug != null)
            debug.exit(16384L, className, strings[49]);
    }

    @Override
    public byte[] getIV()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[8]);
            debug.exit(16384L, className, strings[7], null);
        }
        // No IV is kept, since each block is processed on its own with no chaining.
        return null;
    }

    // First stage of string unmasking: a single-character string has its
    // character flipped; others are returned as they are.
    private static char[] unmaskChars(String s)
    {
        char chars[] = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0xf;
        return chars;
    }

    // Second stage: XOR every character with a five-entry repeating key.
    private static String unmaskString(char chars[])
    {
        int n = 0;
        while(n < chars.length)
        {
            int mask;
            switch(n % 5)
            {
            case 0:
                mask = 62;
                break;

            case 1:
                mask = 32;
                break;

            case 2:
                mask = 12;
                break;

            case 3:
                mask = 4;
                break;

            default:
                mask = 15;
                break;
            }
            // The key repeats every five characters, so index 7 uses 7 % 5 = 2, which is mask 12.
            chars[n] ^= mask;
            n++;
        }
        // Interning lets equal results share one instance.
        return new String(chars).intern();
    }

    static 
    {
        debug = Debug.getInstance(unmaskString(unmaskChars("")));
        className = unmaskString(unmaskChars(""));
        spTable1 = new int[256];
        spTable2 = new int[256];
        // the two S-box/P tables are unpacked from bit-packed strings
        String sboxBits = unmaskString(unmaskChars(""));
        String sboxBits2 = unmaskString(unmaskChars(""));
        // The same decoding runs twice, first filling spTable1 and then spTable2 from the second
        // bit string.
        int sp[] = spTable1;
        while(true)
        {
            int out = 0;
            int bitNum = 63;
            int repeat = 0;
            int w = 0;
            long b = 0L;
            // k selects the byte lane, from the top byte (3) down to the lowest (0); each lane
            // makes one full pass over the 256 entries.
            int k = 3;
            do
            {
                int i = 0;
                do
                {
                    // A new group starts with a one-byte marker w followed by a 64-bit mask for
                    // the next 64 entries.
                    if(b == 0L)
                    {
                        w = readBits(sboxBits, out, 8) & 0xff;
                        out += 8;
                        // A zero marker leaves the next 64 entries unchanged in this lane and
                        // reads no mask.
                        if(w == 0)
                        {
                            i += 64;
                            continue;
                        }
                        if(w == 255)
                        {
                            // Marker 255 makes the next three groups all target the same 64
                            // entries, since i steps back by 64 after each of the first two.
                            repeat = 2;
                            continue;
                        }
                        b = 0L;
                        for(int byteI = 0; byteI < 8; byteI++)
                        {
                            b = b << 8 | readBits(sboxBits, out, 8) & 0xff;
                            out += 8;
                        }

                    }
                    // Mask bits are taken from the most significant end, so bit 63 covers the
                    // first entry of the run.
                    if((b & 1L << bitNum) != 0L)
                        sp[i] |= w << k * 8;
                    i++;
                    if(--bitNum < 0)
                    {
                        bitNum = 63;
                        b = 0L;
                        if(repeat > 0)
                        {
                            repeat--;
                            i -= 64;
                        }
                    }
                } while(i < 256);
            } while(--k >= 0);
            if(sp != spTable1)
                break;
            sp = spTable2;
            sboxBits = sboxBits2;
        }

        // Eight groups of 64 entries, one per 6-bit slice used by computeSubkeys.
        keyPermTable = new int[512];
        String keyPermBits = unmaskString(unmaskChars(""));
        int kpEnt = 0;
        int base = 0;
        int b = 0;
        do
        {
            byte toShift;
            // The value 32 is skipped and consumes no entry position.
            if((toShift = readBits(keyPermBits, b * 6, 6)) != 32)
            {
                int i = 0;
                do
                {
                    // For every index with input bit kpEnt set, output bit toShift is set, so each
                    // entry becomes the OR of the outputs for its set bits.
                    if((1 << kpEnt & i) != 0)
                        keyPermTable[base + i] |= 1 << toShift;
                } while(++i < 64);
                // Every six accepted values complete one 64-entry group, and base moves to the
                // next.
                if((kpEnt = (kpEnt + 1) % 6) == 0)
                    base += 64;
            }
        } while(++b < 56);
    }
}
