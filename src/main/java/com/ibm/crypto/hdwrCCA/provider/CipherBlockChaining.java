/*
 * Implements cipher block chaining on top of another SymmetricCipher. setCipher must run first: it
 * records the block size and allocates the scratch and feedback buffers that every later call
 * relies on. An init overload then keys the inner cipher and sets the IV, either random or taken
 * from parameters, and seeds feedback with it. encrypt and decrypt process whole blocks, chaining
 * each block through feedback, and reset rewinds feedback to the IV. Debug tracing runs only when
 * a Debug instance exists, and its labels and exception messages come from a string table built
 * once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

// Cipher block chaining mode on top of an underlying block cipher
class CipherBlockChaining
        extends SymmetricCipher
        implements FeedbackCipher {
    private static final String nameLabel;
    /**
     * Stays -1 until setCipher accepts a cipher with a positive block size.
     */
    private int blockSize = -1;
    /**
     * Null until an init call assigns it; reset copies from it, so reset needs a prior init.
     */
    private byte[] iv = null;
    /**
     * Holds the previous ciphertext block, or the IV before the first block, and is XORed into the
     * next block.
     */
    private byte[] feedback;
    /**
     * One-block scratch buffer shared by encrypt and decrypt.
     */
    private byte[] block;
    private SymmetricCipher cipher;
    private static Debug debug;
    private static String debugName;
    private static final String[] strings;

    static {
        nameLabel = decode("");
        // Thirty-seven entries, read by fixed index in the debug calls and exception messages
        // below.
        String[] decoded = new String[37];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
        debug = Debug.getInstance(decode(""));
        debugName = decode("");
    }

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles through five values by character position, so index 7 gives 7 % 5 =
            // 2 and is XORed with 114.
            switch (index % 5) {
                case 0:
                    mask = 78;
                    break;

                case 1:
                    mask = 24;
                    break;

                case 2:
                    mask = 114;
                    break;

                case 3:
                    mask = 17;
                    break;

                default:
                    mask = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    @Override
    public String getFeedback() {
        if (debug != null)
            debug.entry(16384L, debugName, strings[14]);
        if (debug != null)
            debug.exit(16384L, debugName, strings[13], strings[12]);
        return strings[15];
    }

    // Sets the underlying block cipher and allocates buffers of its block size
    void setCipher(SymmetricCipher symmetricCipher)
            throws NoSuchAlgorithmException {
        if (debug != null)
            debug.entry(16384L, debugName, strings[18], symmetricCipher);
        // A null argument short-circuits before getBlockSize is called, so blockSize keeps its old
        // value; a size of zero or less is stored in blockSize but no buffers are allocated.
        if (symmetricCipher == null || (blockSize = symmetricCipher.getBlockSize()) <= 0) {
            if (debug != null)
                debug.text(16384L, debugName, strings[16], strings[17]);
            throw new NoSuchAlgorithmException(strings[20]);
        } else {
            cipher = symmetricCipher;
            // Buffers are sized once here, so init, encrypt and decrypt all assume setCipher has
            // already succeeded.
            block = new byte[blockSize];
            feedback = new byte[blockSize];
            if (debug != null)
                debug.exit(16384L, debugName, strings[19]);
            return;
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null)
            debug.entry(16384L, debugName, strings[7]);
        if (debug != null)
            debug.exit(16384L, debugName, strings[6], new Integer(blockSize));
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if (debug != null)
            debug.entry(16384L, debugName, strings[21]);
        if (debug != null)
            debug.exit(16384L, debugName, strings[22], iv);
        return iv;
    }

    // Supply this cipher with a Key to use; a random IV is generated
    @Override
    void init(Key key)
            throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, debugName, strings[2], key);
        // The inner cipher is keyed first, so if it rejects the key, iv and feedback stay
        // unchanged.
        cipher.init(key);
        SecureRandom random = null;
        try {
            // The named generator is tried first; if it is unavailable, the default SecureRandom
            // is used instead.
            random = SecureRandom.getInstance(strings[0]);
        }
        catch (NoSuchAlgorithmException e) {
            if (debug != null)
                debug.exception(16384L, debugName, strings[3], e);
            random = new SecureRandom();
        }
        // A fresh random block-sized IV is made on each call; getIV exposes it so the caller can
        // pass it on for decryption.
        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, feedback, 0, blockSize);
        if (debug != null)
            debug.exit(16384L, debugName, strings[1]);
    }

    // Supply this cipher with a Key and IV
    @Override
    void init(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null)
            debug.entry(16384L, debugName, strings[23], key, params);
        // Three parameter types are accepted, checked in this order: IvParameterSpec, then
        // RC5ParameterSpec, then RC2ParameterSpec. Null or any other type is rejected.
        if (params == null || !(params instanceof IvParameterSpec)) {
            if (params == null || !(params instanceof RC5ParameterSpec)) {
                if (params == null || !(params instanceof RC2ParameterSpec)) {
                    if (debug != null)
                        debug.text(16384L, debugName, strings[28], strings[26]);
                    throw new InvalidAlgorithmParameterException(strings[27]);
                }
                // An RC2 IV must be present and exactly 8 bytes; the whole spec is then passed on
                // so the inner cipher also receives the RC2 settings.
                if ((iv = ((RC2ParameterSpec) params).getIV()) == null) {
                    if (debug != null)
                        debug.text(16384L, debugName, strings[35], strings[25]);
                    throw new InvalidAlgorithmParameterException(strings[36]);
                }
                if (iv.length != 8) {
                    if (debug != null)
                        debug.text(16384L, debugName, strings[35], strings[25]);
                    throw new InvalidAlgorithmParameterException(strings[36]);
                }
                System.arraycopy(iv, 0, feedback, 0, blockSize);
                cipher.init(key, params);
            } else {
                // Applies the same 8-byte rule to RC5, again forwarding the spec to the inner
                // cipher.
                if ((iv = ((RC5ParameterSpec) params).getIV()) == null) {
                    if (debug != null)
                        debug.text(16384L, debugName, strings[32], strings[34]);
                    throw new InvalidAlgorithmParameterException(strings[24]);
                }
                if (iv.length != 8) {
                    if (debug != null)
                        debug.text(16384L, debugName, strings[32], strings[34]);
                    throw new InvalidAlgorithmParameterException(strings[24]);
                }
                System.arraycopy(iv, 0, feedback, 0, blockSize);
                cipher.init(key, params);
            }
        } else {
            IvParameterSpec ivSpec = (IvParameterSpec) params;
            iv = ivSpec.getIV();
            // A plain IV must match the block size exactly, for example 16 bytes for a 16-byte
            // block; the inner cipher gets only the key.
            if (iv == null || iv.length != blockSize) {
                if (debug != null)
                    debug.text(16384L, debugName, strings[29], strings[31]);
                throw new InvalidAlgorithmParameterException(strings[33]);
            }
            System.arraycopy(iv, 0, feedback, 0, blockSize);
            cipher.init(key);
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[30]);
    }

    // Reset the cipher
    @Override
    public void reset() {
        if (debug != null)
            debug.entry(16384L, debugName, strings[5]);
        // Restores feedback to the IV so that the next message chains from its start.
        System.arraycopy(iv, 0, feedback, 0, blockSize);
        if (debug != null)
            debug.exit(16384L, debugName, strings[4]);
    }

    // Encrypt given bytes using this cipher
    @Override
    void encrypt(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
            throws IllegalBlockSizeException {
        // The loop consumes blockSize bytes per pass and has no partial-block handling, so
        // inputLen is expected to be a multiple of blockSize.
        int end = inputOffset + inputLen;
        if (debug != null) {
            Object args[] = {
                    input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, debugName, strings[10], args);
        }
        while (inputOffset < end) {
            // With an 8-byte block and 16 bytes of input, bytes 0–7 are XORed with the IV and
            // encrypted into output, and that ciphertext becomes the feedback for bytes 8–15.
            for (int n = 0; n < blockSize; n++)
                block[n] = (byte) (input[n + inputOffset] ^ feedback[n]);

            cipher.encrypt(block, 0, blockSize, output, outputOffset);
            // Feedback is read back from output because the ciphertext just written is the
            // chaining value for the next block.
            System.arraycopy(output, outputOffset, feedback, 0, blockSize);
            inputOffset += blockSize;
            outputOffset += blockSize;
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[11]);
    }

    // Decrypt given bytes using this cipher
    @Override
    void decrypt(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
            throws IllegalBlockSizeException {
        byte inputCopy[] = null;
        int end = inputOffset + inputLen;
        if (debug != null) {
            Object args[] = {
                    input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, debugName, strings[9], args);
        }
        // Keep a copy of the ciphertext when decrypting in place with overlapping blocks
        if (input == output && inputOffset >= outputOffset && inputOffset - outputOffset < blockSize)
            inputCopy = input.clone();
        while (inputOffset < end) {
            // Each block is decrypted into the scratch buffer first, then XORed with the previous
            // ciphertext block, or with the IV for the first block.
            cipher.decrypt(input, inputOffset, blockSize, block, 0);
            for (int n = 0; n < blockSize; n++)
                output[n + outputOffset] = (byte) (block[n] ^ feedback[n]);

            // The ciphertext block just processed becomes the next feedback, read from the copy
            // when one was made.
            if (inputCopy != null)
                System.arraycopy(inputCopy, inputOffset, feedback, 0, blockSize);
            else
                System.arraycopy(input, inputOffset, feedback, 0, blockSize);
            inputOffset += blockSize;
            outputOffset += blockSize;
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[8]);
    }
}
