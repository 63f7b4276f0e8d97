/*
 * Checks the card provider's AES cipher against the JDK's SunJCE provider and against a hand-built
 * PCBC. It compares ciphertext, output sizes and round trips for each transformation, feeding
 * input split across updates to exercise buffering. Further tests cover the generated IV and its
 * reuse after doFinal, the feedback mode classes used directly, key wrapping, and the exceptions
 * for bad keys, IVs, padding and partial blocks. A last test bounds how long constructing
 * DesCipher may take.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AESCipherTest
{
    /**
     * The provider object is passed to Cipher.getInstance directly, so the tests work without
     * installing it through Security.
     */
    private static final Provider PROVIDER = new CardProvider();
    /**
     * A 32-byte key, so the tests run AES with the longest key the cipher accepts.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(bytes(32, 3), "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(bytes(16, 101));

    private static byte[] bytes(int length, int seed)
    {
        // Deterministic test bytes: byte i is seed + 7 * i cut to a byte, so bytes(3, 3) gives 3,
        // 10, 17.
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (seed + 7 * i);
        }
        return data;
    }

    // Runs the input through the cipher in two updates and a final call
    private static byte[] run(Cipher cipher, byte[] input)
        throws Exception
    {
        // Splitting at 7 bytes, less than a block, makes the first update buffer everything; the
        // input must hold at least 7 bytes.
        byte[] first = cipher.update(input, 0, 7);
        byte[] second = cipher.update(input, 7, input.length - 7);
        byte[] last = cipher.doFinal();
        byte[] out = new byte[0];
        // Null parts, which update returns when it only buffers, are skipped while joining.
        for (byte[] part : new byte[][] { first, second, last }) {
            if (part != null) {
                out = Arrays.copyOf(out, out.length + part.length);
                System.arraycopy(part, 0, out, out.length - part.length, part.length);
            }
        }
        return out;
    }

    private static void assertMatchesSunJCE(String transformation, IvParameterSpec iv, byte[] input)
        throws Exception
    {
        Cipher ours = Cipher.getInstance(transformation, PROVIDER);
        Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
        ours.init(Cipher.ENCRYPT_MODE, KEY, iv);
        jdk.init(Cipher.ENCRYPT_MODE, KEY, iv);
        // Output sizes must agree before any data is fed, for example 64 for 53 bytes with
        // PKCS5Padding.
        assertEquals(jdk.getOutputSize(input.length), ours.getOutputSize(input.length), transformation);
        byte[] encrypted = run(ours, input);
        // SunJCE encrypts in one call while ours runs split, so equal results also show that
        // buffering leaves the output unchanged.
        assertArrayEquals(jdk.doFinal(input), encrypted, transformation);
        ours.init(Cipher.DECRYPT_MODE, KEY, iv);
        // Decrypting through run also exercises the hold-back of the last padded block on the
        // decrypt side.
        assertArrayEquals(input, run(ours, encrypted), transformation);
    }

    @Test
    void transformationsEqualSunJCE()
        throws Exception
    {
        // 48 bytes are exactly three blocks; 53 are three blocks and five bytes.
        byte[] blocks = bytes(48, 9);
        byte[] blocksAndPart = bytes(53, 9);
        assertMatchesSunJCE("AES/ECB/NoPadding", null, blocks);
        assertMatchesSunJCE("AES/ECB/PKCS5Padding", null, blocksAndPart);
        assertMatchesSunJCE("AES/CBC/PKCS5Padding", IV, blocksAndPart);
        // Block-aligned input with padding must gain a whole extra block.
        assertMatchesSunJCE("AES/CBC/PKCS5Padding", IV, blocks);
        // Without padding, CFB and OFB must accept the trailing five bytes.
        assertMatchesSunJCE("AES/CFB/NoPadding", IV, blocksAndPart);
        assertMatchesSunJCE("AES/OFB/NoPadding", IV, blocksAndPart);
    }

    @Test
    void pcbcEqualsPcbcOverSunJCEBlocks()
        throws Exception
    {
        byte[] input = bytes(48, 5);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        ecb.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] register = IV.getIV();
        byte[] expected = new byte[input.length];
        // Builds the expected PCBC output by hand: each plaintext block is XORed with the register
        // and encrypted with ECB, then the register becomes plaintext XOR ciphertext, starting
        // from the IV.
        for (int offset = 0; offset < input.length; offset += 16) {
            byte[] block = new byte[16];
            for (int i = 0; i < 16; i++) {
                block[i] = (byte) (input[offset + i] ^ register[i]);
            }
            // ECB keeps no state between blocks, so one SunJCE cipher serves block after block.
            ecb.doFinal(block, 0, 16, expected, offset);
            for (int i = 0; i < 16; i++) {
                register[i] = (byte) (input[offset + i] ^ expected[offset + i]);
            }
        }
        Cipher pcbc = Cipher.getInstance("AES/PCBC/NoPadding", PROVIDER);
        pcbc.init(Cipher.ENCRYPT_MODE, KEY, IV);
        assertArrayEquals(expected, pcbc.doFinal(input));
        pcbc.init(Cipher.DECRYPT_MODE, KEY, IV);
        assertArrayEquals(input, pcbc.doFinal(expected));
    }

    @Test
    void generatedIvIsKeptAndReused()
        throws Exception
    {
        byte[] input = bytes(40, 1);
        for (String transformation : new String[] { "AES/CBC/PKCS5Padding", "AES/OFB/NoPadding" }) {
            Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
            // No IV is given, so the cipher must create a 16-byte one and report it through both
            // getIV and getParameters.
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            byte[] iv = cipher.getIV();
            assertEquals(16, iv.length);
            assertArrayEquals(iv, cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
            byte[] encrypted = cipher.doFinal(input);
            // after doFinal the cipher starts again from the same IV
            assertArrayEquals(encrypted, cipher.doFinal(input), transformation);
            Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
            // SunJCE decrypting with our parameters shows they carry the IV that encryption used.
            jdk.init(Cipher.DECRYPT_MODE, KEY, cipher.getParameters());
            assertArrayEquals(input, jdk.doFinal(encrypted), transformation);
        }
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding", PROVIDER);
        ecb.init(Cipher.ENCRYPT_MODE, KEY);
        assertNull(ecb.getIV());
        assertNull(ecb.getParameters());
    }

    @Test
    void otherOfbAndCfbClassesEqualSunJCE()
        throws Exception
    {
        // FeedbackModeCipher (OFB) and CfbCipher (CFB) over the card's block, as AESCipher joins the others
        AESKey key = new AESKey(KEY.getEncoded());
        byte[] input = bytes(32, 2);
        byte[] encrypted = new byte[input.length];
        FeedbackModeCipher ofb = new FeedbackModeCipher(16);
        ofb.setCipher(new CardAESCipher());
        // An 8-byte IV is refused before a valid 16-byte IV is set.
        assertThrows(InvalidAlgorithmParameterException.class, () -> ofb.init(key, new IvParameterSpec(bytes(8, 1))));
        ofb.init(key, IV);
        // Initialising again without an IV leaves whatever IV getIV then reports, and SunJCE
        // decrypts with that one.
        ofb.init(key);
        ofb.encrypt(input, 0, input.length, encrypted, 0);
        Cipher jdk = Cipher.getInstance("AES/OFB/NoPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(ofb.getIV()));
        assertArrayEquals(input, jdk.doFinal(encrypted));

        CfbCipher cfb = new CfbCipher(16);
        // CfbCipher takes its block engine through initUnderlying rather than setCipher.
        cfb.initUnderlying(new CardAESCipher());
        cfb.init(key, IV);
        cfb.encrypt(input, 0, input.length, encrypted, 0);
        jdk = Cipher.getInstance("AES/CFB/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, KEY, IV);
        assertArrayEquals(jdk.doFinal(input), encrypted);
    }

    @Test
    void wrapsAndUnwrapsAKey()
        throws Exception
    {
        SecretKeySpec wrapped = new SecretKeySpec(bytes(16, 77), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER);
        cipher.init(Cipher.WRAP_MODE, KEY, IV);
        byte[] bytes = cipher.wrap(wrapped);
        // Unwrapping reuses the key and IV of wrapping; SecretKeySpec equality compares algorithm
        // and bytes.
        cipher.init(Cipher.UNWRAP_MODE, KEY, IV);
        Key unwrapped = cipher.unwrap(bytes, "AES", Cipher.SECRET_KEY);
        assertEquals(wrapped, unwrapped);
    }

    @Test
    void refusesBadKeysAndParameters()
        throws Exception
    {
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER);
        assertThrows(InvalidKeyException.class,
            () -> cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(10, 1), "AES")));
        assertThrows(InvalidKeyException.class,
            () -> cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16, 1), "DES")));
        // CBC decryption without an IV surfaces as InvalidKeyException, since the init without
        // parameters cannot report a parameter error.
        assertThrows(InvalidKeyException.class, () -> cbc.init(Cipher.DECRYPT_MODE, KEY));
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> cbc.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(bytes(8, 1))));
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", PROVIDER);
        // ECB refuses any IV.
        assertThrows(InvalidAlgorithmParameterException.class, () -> ecb.init(Cipher.ENCRYPT_MODE, KEY, IV));
    }

    @Test
    void refusesBadPaddingAndPartialBlocks()
        throws Exception
    {
        Cipher padded = Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER);
        padded.init(Cipher.DECRYPT_MODE, KEY, IV);
        // The test relies on 32 pattern bytes decrypting to a final block that does not end in
        // valid padding.
        assertThrows(BadPaddingException.class, () -> padded.doFinal(bytes(32, 4)));
        // 20 bytes are not whole blocks, which padded decryption refuses before any padding is
        // checked.
        assertThrows(IllegalBlockSizeException.class, () -> padded.doFinal(bytes(20, 4)));
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", PROVIDER);
        ecb.init(Cipher.ENCRYPT_MODE, KEY);
        // ECB without padding refuses 20 bytes on encryption too.
        assertThrows(IllegalBlockSizeException.class, () -> ecb.doFinal(bytes(20, 4)));
    }

    /**
     * assertTimeoutPreemptively runs the construction on another thread and fails after ten
     * seconds, so a hang fails the test instead of stalling the run.
     */
    @Test
    void desCipherLoadsWithoutHangingAndCannotInitialize()
    {
        // its tables are hidden strings, which are empty
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(ExceptionInInitializerError.class, DesCipher::new));
    }
}
