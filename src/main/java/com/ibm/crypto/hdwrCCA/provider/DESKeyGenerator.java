package com.ibm.crypto.hdwrCCA.provider;

/**
 * Prepares DES key material.
 */
final class DESKeyGenerator
{
    private DESKeyGenerator()
    {
    }

    /**
     * Sets odd parity on each of the eight bytes of the key block that
     * starts at <code>offset</code>: the lowest bit of a byte is chosen so
     * that the byte holds an odd number of one bits.
     */
    static void prepareKeyBlock(byte[] key, int offset)
    {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
