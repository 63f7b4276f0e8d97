/*
 * Adapts the card's AES block engine to the JCE CipherSpi contract. Init checks the key and IV,
 * builds a fresh CardAESCipher and, in every mode but ECB, wraps it in a feedback mode object.
 * Update calls join held-back bytes with new input, process only whole blocks and keep the rest in
 * buffered. doFinal pads or checks padding, processes everything and resets the feedback register
 * to its IV. Mode and padding are set before init, and decrypting by init, so init must come
 * before update or doFinal; each new init discards buffered input.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over the card's block engine. ECB runs as a loop over the blocks;
 * CBC, CFB, OFB and PCBC run through the feedback mode classes with
 * full-block feedback. The padding is NoPadding or PKCS5Padding; the
 * default is ECB with PKCS5Padding.
 */
final class AESCipher extends CipherSpi
{
    /**
     * The AES block length in bytes; buffering, padding and the IV check all count in units of it.
     */
    static final int BLOCK_SIZE = 16;

    private String mode = "ECB";
    /**
     * True means PKCS5Padding; together with the ECB mode default this gives AES/ECB/PKCS5Padding
     * when no names are set.
     */
    private boolean padding = true;
    /**
     * Set by each init: true for DECRYPT_MODE and UNWRAP_MODE, false otherwise. It selects decrypt
     * over encrypt and unpadding over padding.
     */
    private boolean decrypting;
    /**
     * The card's block engine, made anew on each init; ECB calls it directly, the other modes call
     * it through modeCipher.
     */
    private SymmetricCipher block;
    // the feedback mode over the block engine; null in ECB
    private SymmetricCipher modeCipher;
    // input short of a whole block, held until more arrives
    private byte[] buffered = new byte[0];

    // An empty name keeps the default
    AESCipher(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (mode.length() > 0) {
            engineSetMode(mode);
        }
        if (padding.length() > 0) {
            engineSetPadding(padding);
        }
    }

    @Override
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Stored upper-case so the switch in newModeCipher and the equals checks in engineDoFinal
        // match however the caller wrote it, so cbc becomes CBC.
        String name = mode.toUpperCase();
        if (!Arrays.asList("ECB", "CBC", "CFB", "OFB", "PCBC").contains(name)) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
        this.mode = name;
    }

    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (padding.equalsIgnoreCase("NoPadding")) {
            this.padding = false;
        } else if (padding.equalsIgnoreCase("PKCS5Padding")) {
            this.padding = true;
        } else {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        return BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        // Held-back bytes count too. With padding on encryption the total rounds up to the next
        // block, or gains a whole block if already aligned: 53 gives 53 + 16 - 5 = 64, and 48
        // gives 48 + 16 - 0 = 64. Decryption and NoPadding report the plain total.
        int total = buffered.length + inputLen;
        if (!decrypting && padding) {
            return total + BLOCK_SIZE - total % BLOCK_SIZE;
        }
        return total;
    }

    @Override
    protected byte[] engineGetIV()
    {
        // modeCipher is null in ECB and before the first init, so both give null; otherwise the
        // caller gets a clone of the IV.
        byte[] iv = modeCipher == null ? null : modeCipher.getIV();
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        byte[] iv = engineGetIV();
        if (iv == null) {
            return null;
        }
        try {
            // Wraps the IV as AES AlgorithmParameters so it can be handed to a later init; the
            // checked exception becomes a ProviderException because this method cannot declare it.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("AES");
            parameters.init(new IvParameterSpec(iv));
            return parameters;
        }
        catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        try {
            // A null spec means no IV: ECB accepts it, encryption in the other modes lets
            // modeCipher supply one, and decryption there fails. That failure is reported as
            // InvalidKeyException because this overload cannot throw
            // InvalidAlgorithmParameterException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec spec = null;
        // Null parameters, which engineGetParameters returns in ECB, pass on as a null spec;
        // otherwise an IvParameterSpec must be extractable.
        if (parameters != null) {
            try {
                spec = parameters.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The key is taken as raw bytes into an AESKey, so any key reporting algorithm AES with a
        // 16-, 24- or 32-byte encoding is accepted; a 10-byte key or a DES key is refused.
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || !"AES".equalsIgnoreCase(key.getAlgorithm())
            || (raw.length != 16 && raw.length != 24 && raw.length != 32)) {
            throw new InvalidKeyException("An AES key of 16, 24 or 32 bytes is needed");
        }
        AESKey aesKey = new AESKey(raw);
        decrypting = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        // Drops input held from a previous use so it cannot be joined into the new operation.
        buffered = new byte[0];
        // The block engine must exist before newModeCipher runs, because that method wires it
        // under the mode; swapping these lines would leave the mode over the previous engine or
        // null.
        block = new CardAESCipher();
        modeCipher = newModeCipher();
        if (modeCipher == null) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("ECB mode takes no IV");
            }
            block.init(aesKey);
        } else if (spec == null) {
            if (decrypting) {
                throw new InvalidAlgorithmParameterException("Decryption in " + mode + " mode needs the IV");
            }
            modeCipher.init(aesKey);
        } else {
            // An IV of any other length, such as 8 bytes, is refused before the mode sees it.
            if (!(spec instanceof IvParameterSpec) || ((IvParameterSpec) spec).getIV().length != BLOCK_SIZE) {
                throw new InvalidAlgorithmParameterException("An IV of 16 bytes is needed");
            }
            modeCipher.init(aesKey, spec);
        }
    }

    private SymmetricCipher newModeCipher()
    {
        // Each mode object takes the block engine as its underlying cipher, through
        // setUnderlyingCipher for CBC and setCipher for the others; ECB gets no mode object.
        try {
            switch (mode) {
                case "CBC":
                    FeedbackModeCipher2 cbc = new FeedbackModeCipher2();
                    cbc.setUnderlyingCipher(block);
                    return cbc;
                case "CFB":
                    FeedbackCipherMode cfb = new FeedbackCipherMode(BLOCK_SIZE);
                    cfb.setCipher(block);
                    return cfb;
                case "OFB":
                    CipherFeedback ofb = new CipherFeedback(BLOCK_SIZE);
                    ofb.setCipher(block);
                    return ofb;
                case "PCBC":
                    CipherFeedbackMode pcbc = new CipherFeedbackMode();
                    pcbc.setCipher(block);
                    return pcbc;
                default:
                    return null;
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    // How many bytes an update of inputLen bytes processes now
    private int updateLength(int inputLen)
    {
        // All whole blocks are processed and the remainder is held back. Decrypting with padding
        // also keeps a full last block, since only doFinal can strip padding from it. For example,
        // 64 bytes of ciphertext fed as 7 then 57: the first call keeps 7 and processes 0; the
        // second has a total of 64, keep becomes 16, and it processes 48.
        int total = buffered.length + inputLen;
        int keep = total % BLOCK_SIZE;
        if (keep == 0 && decrypting && padding && total > 0) {
            // the last block may hold the padding
            keep = BLOCK_SIZE;
        }
        return total - keep;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        int length = updateLength(inputLen);
        byte[] data = join(input, inputOffset, inputLen);
        // Data starts with the old buffered bytes, so the tail from length onwards is exactly what
        // must wait for the next call.
        buffered = Arrays.copyOfRange(data, length, data.length);
        if (length == 0) {
            // Null rather than an empty array when a call only fills the buffer; copy treats null
            // as zero bytes.
            return null;
        }
        try {
            return process(data, length);
        }
        catch (IllegalBlockSizeException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        // The space needed is only what this call will emit, as counted by updateLength, not
        // inputLen.
        if (output.length - outputOffset < updateLength(inputLen)) {
            throw new ShortBufferException("The output buffer is too short");
        }
        return copy(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] data = join(input, inputOffset, inputLen);
        // doFinal consumes everything, so the buffer is emptied first and the next call starts
        // clean even if this one throws.
        buffered = new byte[0];
        try {
            boolean partial = data.length % BLOCK_SIZE != 0;
            boolean streamMode = mode.equals("CFB") || mode.equals("OFB");
            // Encryption with padding always adds 1 to 16 bytes, each holding the count: 53 bytes
            // get 11 bytes of value 11, and 48 bytes get a whole block of value 16.
            if (!decrypting && padding) {
                int pad = BLOCK_SIZE - data.length % BLOCK_SIZE;
                data = Arrays.copyOf(data, data.length + pad);
                Arrays.fill(data, data.length - pad, data.length, (byte) pad);
            } else if (partial && (padding || !streamMode)) {
                throw new IllegalBlockSizeException("The input is not a whole number of 16-byte blocks");
            }
            byte[] out = process(data, data.length);
            // Empty output, as from a padded decryption with no input, is returned as is, since it
            // has no last byte to read.
            if (!decrypting || !padding || out.length == 0) {
                return out;
            }
            // The last byte gives the padding length, which must be 1 to 16 and equal each of the
            // last that many bytes; an output ending 03 03 03 loses those 3 bytes.
            int pad = out[out.length - 1] & 0xff;
            if (pad < 1 || pad > BLOCK_SIZE) {
                throw new BadPaddingException("The final block is not properly padded");
            }
            for (int i = out.length - pad; i < out.length; i++) {
                if (out[i] != pad) {
                    throw new BadPaddingException("The final block is not properly padded");
                }
            }
            return Arrays.copyOf(out, out.length - pad);
        }
        finally {
            // Runs on success and failure alike, returning the feedback register to its IV so that
            // another doFinal under the same init repeats the same output.
            if (modeCipher != null) {
                ((FeedbackCipher) modeCipher).reset();
            }
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
            throw new ShortBufferException("The output buffer is too short");
        }
        return copy(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key)
    {
        // The size in bits comes from the encoding length: a 32-byte key gives 256.
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("The key has no encoding to wrap");
        }
        try {
            // In wrap mode engineDoFinal takes the encrypting path, which throws no
            // BadPaddingException; the catch turns the declared exception into an unchecked one.
            return engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoded;
        try {
            // Decryption and padding failures while recovering the key bytes are reported as
            // InvalidKeyException.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException("The wrapped key cannot be unwrapped", e);
        }
        try {
            // The recovered bytes are read as a raw secret key, an X.509 public key encoding or a
            // PKCS#8 private key encoding, according to the requested type.
            switch (wrappedKeyType) {
                case Cipher.SECRET_KEY:
                    return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
                case Cipher.PUBLIC_KEY:
                    return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePublic(new X509EncodedKeySpec(encoded));
                case Cipher.PRIVATE_KEY:
                    return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
                default:
                    throw new InvalidKeyException("Unknown key type " + wrappedKeyType);
            }
        }
        catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
    }

    // The bytes held back from earlier updates followed by the new input
    private byte[] join(byte[] input, int inputOffset, int inputLen)
    {
        // Arrays.copyOf puts the buffered bytes first and leaves room for the input; with inputLen
        // 0 the input array is never read.
        byte[] data = Arrays.copyOf(buffered, buffered.length + inputLen);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
        }
        return data;
    }

    // Encrypts or decrypts the first length bytes of data
    private byte[] process(byte[] data, int length)
        throws IllegalBlockSizeException
    {
        byte[] out = new byte[length];
        // Modes get the whole length in one call and keep their chaining state between calls; in
        // CFB and OFB this length may end in a partial block.
        if (modeCipher != null) {
            if (decrypting) {
                modeCipher.decrypt(data, 0, length, out, 0);
            } else {
                modeCipher.encrypt(data, 0, length, out, 0);
            }
            return out;
        }
        // Each 16-byte block runs on its own; here length is always whole blocks, as updateLength
        // and the checks in engineDoFinal ensure.
        for (int offset = 0; offset < length; offset += BLOCK_SIZE) {
            if (decrypting) {
                block.decrypt(data, offset, BLOCK_SIZE, out, offset);
            } else {
                block.encrypt(data, offset, BLOCK_SIZE, out, offset);
            }
        }
        return out;
    }

    private static int copy(byte[] result, byte[] output, int outputOffset)
    {
        // Null from engineUpdate means no output, so nothing is written and 0 is returned.
        if (result == null) {
            return 0;
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
}
