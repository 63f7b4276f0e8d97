/*
 * Holds the bytes and type name of a triple-DES key, checked when the spec is built. All four
 * constructors funnel into the three-argument one, which rejects null or empty input and unknown
 * type names before copying the key. Type names and error messages come from a static string table
 * built once when the class loads. A static helper checks DES parity on each of the three 8-byte
 * parts of a 24-byte key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESKeySpec;

public class DESedeKeySpec implements KeySpec
{
    /**
     * Three 8-byte DES keys back to back, 3 × 8 = 24.
     */
    public static final int DES_EDE_KEY_LEN = 24;
    /**
     * Private copy of the key bytes, never handed out directly.
     */
    private byte[] key;
    private String algorithm;
    /**
     * Table of type names and messages, indexed by fixed positions and filled by the static block
     * below.
     */
    private static final String[] strings;
    
    /**
     * Uses offset 0 and the type name at table entry 9.
     */
    public DESedeKeySpec(final byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0, strings[9]);
    }
    
    public DESedeKeySpec(final byte[] keyBytes, final String type) throws InvalidKeyException {
        this(keyBytes, 0, type);
    }
    
    /**
     * Uses the type name at table entry 10.
     */
    public DESedeKeySpec(final byte[] keyBytes, final int offset) throws InvalidKeyException {
        this(keyBytes, offset, strings[10]);
    }
    
    /**
     * The type must equal one of table entries 3, 6 or 8, or the key is rejected before any field
     * is set.
     */
    public DESedeKeySpec(final byte[] key, final int offset, final String algorithm) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(strings[4]);
        }
        if (key.length == 0) {
            throw new InvalidKeyException(strings[7]);
        }
        if (!strings[3].equals(algorithm) && !strings[6].equals(algorithm) && !strings[8].equals(algorithm)) {
            throw new InvalidKeyException(strings[2]);
        }
        this.algorithm = algorithm;
        // For the type at table entry 1, exactly 24 bytes from the offset are kept; for example, a
        // 32-byte array at offset 4 has 28 bytes left and keeps bytes 4 to 27.
        if (strings[1].equals(this.algorithm)) {
            if (key.length - offset < DES_EDE_KEY_LEN) {
                throw new InvalidKeyException(strings[5]);
            }
            System.arraycopy(key, offset, this.key = new byte[DES_EDE_KEY_LEN], 0, DES_EDE_KEY_LEN);
        }
        else {
            // Any other accepted type keeps every byte from the offset to the end, so the same
            // 32-byte array at offset 4 keeps 28 bytes.
            System.arraycopy(key, offset, this.key = new byte[key.length - offset], 0, key.length - offset);
        }
    }
    
    public byte[] getKey() {
        // A clone is returned so callers cannot change the stored key.
        return this.key.clone();
    }
    
    public String getType() {
        return this.algorithm;
    }
    
    /**
     * Throws unless at least 24 bytes remain after the offset.
     */
    public static boolean isParityAdjusted(final byte[] keyBytes, final int offset) throws InvalidKeyException {
        if (keyBytes.length - offset < DES_EDE_KEY_LEN) {
            throw new InvalidKeyException(strings[0]);
        }
        // Checks the three 8-byte parts at offset, offset + 8 and offset + 16, stopping at the
        // first part whose parity is wrong.
        return DESKeySpec.isParityAdjusted(keyBytes, offset) && DESKeySpec.isParityAdjusted(keyBytes, offset + 8) && DESKeySpec.isParityAdjusted(keyBytes, offset + 16);
    }
    
    // Decodes the XOR-obfuscated string table.
    static {
        // Eleven slots, one for each index used by the constructors and the parity check.
        final String[] decoded = new String[11];
        int index = 0;
        String source = "";
        int state = -1;
        Label_0006:
        while (true) {
            final char[] charArray = source.toCharArray();
            final int length = charArray.length;
            for (int position = 0; position < length; ++position) {
                // Each character is XORed with a key that repeats every five positions: 116, 31,
                // 109, 38, 11.
                charArray[position] ^= (char)(int)((position % 5 != 0) ? ((position % 5 != 1) ? ((position % 5 != 2) ? ((position % 5 != 3) ? 11 : 38) : 109) : 31) : 116);
            }
            // The state starts at -1, so the default case fills slot 0. Each later case fills the
            // next slot, and state 9 fills slot 10 and leaves the loop.
            switch (state) {
                default: {
                    decoded[index] = new String(charArray).intern();
                    index = 1;
                    source = "";
                    state = 0;
                    continue;
                }
                case 0: {
                    decoded[index] = new String(charArray).intern();
                    index = 2;
                    source = "";
                    state = 1;
                    continue;
                }
                case 1: {
                    decoded[index] = new String(charArray).intern();
                    index = 3;
                    source = "";
                    state = 2;
                    continue;
                }
                case 2: {
                    decoded[index] = new String(charArray).intern();
                    index = 4;
                    source = "";
                    state = 3;
                    continue;
                }
                case 3: {
                    decoded[index] = new String(charArray).intern();
                    index = 5;
                    source = "";
                    state = 4;
                    continue;
                }
                case 4: {
                    decoded[index] = new String(charArray).intern();
                    index = 6;
                    source = "";
                    state = 5;
                    continue;
                }
                case 5: {
                    decoded[index] = new String(charArray).intern();
                    index = 7;
                    source = "";
                    state = 6;
                    continue;
                }
                case 6: {
                    decoded[index] = new String(charArray).intern();
                    index = 8;
                    source = "";
                    state = 7;
                    continue;
                }
                case 7: {
                    decoded[index] = new String(charArray).intern();
                    index = 9;
                    source = "";
                    state = 8;
                    continue;
                }
                case 8: {
                    decoded[index] = new String(charArray).intern();
                    index = 10;
                    source = "";
                    state = 9;
                    continue;
                }
                case 9: {
                    decoded[index] = new String(charArray).intern();
                    break Label_0006;
                }
            }
        }
        // The field is assigned only after all eleven slots are filled.
        strings = decoded;
    }
}
