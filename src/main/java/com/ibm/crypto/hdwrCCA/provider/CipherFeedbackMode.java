/*
 * Wraps another block cipher in a chained mode where each plaintext block is XORed with a feedback
 * register before encryption, and the register then becomes that plaintext block XORed with its
 * ciphertext. Decryption reverses each step and updates the register the same way. setCipher must
 * run first, because it records the block size and allocates the register that the init methods
 * and the block loops use. An init method keys the inner cipher, fills the IV either randomly or
 * from a parameter spec, and copies the IV into the register. reset copies the IV back into the
 * register so that a new message starts from the same state.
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

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher
{
    private static final String cipherName;
    private SymmetricCipher cipher;
    private byte[] iv = null;
    /**
     * State carried from one block to the next. It is overwritten after every block and restored
     * from iv by init and reset, so encrypt and decrypt continue from wherever the previous call
     * stopped.
     */
    private byte[] feedbackRegister;
    /**
     * Stays -1 until setCipher copies the inner cipher's block size here. Every loop and array
     * copy in the class is sized by this value.
     */
    private int blockSize = -1;
    private static Debug debug;
    private static String debugTag;
    private static final String[] messages;
    
    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[3]);
            debug.exit(16384L, debugTag, messages[1], messages[0]);
        }
        return messages[2];
    }
    
    void setCipher(final SymmetricCipher cipher) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[14], cipher);
        }
        // The assignment inside the condition stores the block size even when it is rejected, so a
        // non-positive value is left in blockSize when the exception is thrown.
        if (cipher == null || (this.blockSize = cipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(16384L, debugTag, messages[15], messages[17]);
            }
            throw new NoSuchAlgorithmException(messages[16]);
        }
        this.cipher = cipher;
        // The register is allocated only here, so calling either init before setCipher has no
        // register to copy the IV into.
        this.feedbackRegister = new byte[this.blockSize];
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[18]);
        }
    }
    
    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[9]);
            debug.exit(16384L, debugTag, messages[8], this.blockSize);
        }
        return this.blockSize;
    }
    
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[34]);
            debug.exit(16384L, debugTag, messages[33], this.iv);
        }
        return this.iv;
    }
    
    @Override
    void init(final Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[10], key);
        }
        this.cipher.init(key);
        SecureRandom secureRandom;
        try {
            // The algorithm name is taken from messages[13]. If that algorithm is unavailable, the
            // catch below falls back to the default SecureRandom instead of failing init.
            secureRandom = SecureRandom.getInstance(messages[13]);
        }
        catch (NoSuchAlgorithmException exception) {
            if (debug != null) {
                debug.exception(16384L, debugTag, messages[12], exception);
            }
            secureRandom = new SecureRandom();
        }
        // A new array is allocated on every init, so an array returned earlier by getIV keeps its
        // old contents rather than being overwritten.
        this.iv = new byte[this.blockSize];
        secureRandom.nextBytes(this.iv);
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[11]);
        }
    }
    
    @Override
    void init(final Key key, final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[19], key, algorithmParameterSpec);
        }
        // Only IvParameterSpec, RC5ParameterSpec and RC2ParameterSpec are accepted. A null spec or
        // any other type reaches the final else branch and throws
        // InvalidAlgorithmParameterException.
        if (algorithmParameterSpec == null || !(algorithmParameterSpec instanceof IvParameterSpec)) {
            if (algorithmParameterSpec != null && algorithmParameterSpec instanceof RC5ParameterSpec) {
                this.iv = ((RC5ParameterSpec)algorithmParameterSpec).getIV();
                // For RC5 the IV must be exactly 8 bytes. A null or different-length IV throws
                // before the inner cipher is keyed.
                if (this.iv != null && this.iv.length == 8) {
                    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
                    // The whole spec is passed on so that the inner cipher also receives its own
                    // RC5 settings along with the key.
                    this.cipher.init(key, algorithmParameterSpec);
                }
                else {
                    if (debug != null) {
                        debug.text(16384L, debugTag, messages[28], messages[29]);
                    }
                    throw new InvalidAlgorithmParameterException(messages[21]);
                }
            }
            else if (algorithmParameterSpec != null && algorithmParameterSpec instanceof RC2ParameterSpec) {
                this.iv = ((RC2ParameterSpec)algorithmParameterSpec).getIV();
                if (this.iv != null && this.iv.length == 8) {
                    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
                    // As in the RC5 branch, the RC2 spec is forwarded so the inner cipher can read
                    // its non-IV settings.
                    this.cipher.init(key, algorithmParameterSpec);
                }
                else {
                    if (debug != null) {
                        debug.text(16384L, debugTag, messages[32], messages[25]);
                    }
                    throw new InvalidAlgorithmParameterException(messages[27]);
                }
            }
            else {
                if (debug != null) {
                    debug.text(16384L, debugTag, messages[22], messages[20]);
                }
                throw new InvalidAlgorithmParameterException(messages[30]);
            }
        }
        else {
            final IvParameterSpec ivParameterSpec = (IvParameterSpec)algorithmParameterSpec;
            this.iv = ivParameterSpec.getIV();
            // Here the IV length must equal the inner block size, for example 8 bytes for an
            // 8-byte block, rather than the fixed 8 bytes required by the RC branches.
            if (this.iv != null && this.iv.length == this.blockSize) {
                System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
                // The inner cipher is keyed without the spec, because the IV is applied only by
                // this class through the register.
                this.cipher.init(key);
            }
            else {
                if (debug != null) {
                    debug.text(16384L, debugTag, messages[23], messages[24]);
                }
                throw new InvalidAlgorithmParameterException(messages[31]);
            }
        }
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[26]);
        }
    }
    
    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[5]);
        }
        // Requires a previous init, because iv is only assigned there.
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[4]);
        }
    }
    
    @Override
    public void encrypt(final byte[] input, int inputOffset, final int inputLength, final byte[] output, int outputOffset) throws IllegalBlockSizeException {
        final int inputEnd = inputOffset + inputLength;
        if (debug != null) {
            final Object[] debugArgs = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
            debug.entry(16384L, debugTag, messages[7], debugArgs);
        }
        // The loop consumes blockSize bytes on each pass until inputEnd is reached. For example,
        // with blockSize 8, offset 0 and length 16, it runs twice, at offsets 0 and 8.
        while (inputOffset < inputEnd) {
            for (int i = 0; i < this.blockSize; ++i) {
                this.feedbackRegister[i] ^= input[i + inputOffset];
            }
            // The inner cipher encrypts the register, which now holds IV XOR P1 for the first
            // block, and writes the result as C1 at outputOffset.
            this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, output, outputOffset);
            for (int j = 0; j < this.blockSize; ++j) {
                // The register becomes P1 XOR C1, so the next block depends on both the previous
                // plaintext and the previous ciphertext.
                this.feedbackRegister[j] = (byte)(input[j + inputOffset] ^ output[j + outputOffset]);
            }
            inputOffset += this.blockSize;
            outputOffset += this.blockSize;
        }
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[6]);
        }
    }
    
    @Override
    public void decrypt(final byte[] input, int inputOffset, final int inputLength, final byte[] output, int outputOffset) throws IllegalBlockSizeException {
        final int inputEnd = inputOffset + inputLength;
        if (debug != null) {
            final Object[] debugArgs = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
            debug.entry(16384L, debugTag, messages[35], debugArgs);
        }
        while (inputOffset < inputEnd) {
            // D(C1) yields the value that encrypt passed to the inner cipher, which is register
            // XOR P1.
            this.cipher.decrypt(input, inputOffset, this.blockSize, output, outputOffset);
            for (int i = 0; i < this.blockSize; ++i) {
                // XORing with the register removes it, leaving P1 in output.
                output[i + outputOffset] ^= this.feedbackRegister[i];
            }
            for (int j = 0; j < this.blockSize; ++j) {
                // This is the same P XOR C update that encrypt performs, which keeps the two
                // registers in step from block to block.
                this.feedbackRegister[j] = (byte)(output[j + outputOffset] ^ input[j + inputOffset]);
            }
            inputOffset += this.blockSize;
            outputOffset += this.blockSize;
        }
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[36]);
        }
    }
    
    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int mask;
            // Each character position i is XORed with one of five masks chosen by i % 5. For
            // example, index 7 gives 7 % 5 = 2, so mask 70 is used. Applying the same masks a
            // second time restores the input.
            switch (i % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 16;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        // intern returns the canonical String instance, so strings with equal contents share one
        // object.
        return new String(chars).intern();
    }
    
    static {
        cipherName = decode("");
        messages = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
        };
        // debug may be null, which is why every trace call in the class checks it first.
        debug = Debug.getInstance(decode(""));
        debugTag = decode("");
    }
}
