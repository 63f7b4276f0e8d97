/*
 * Tests the provider's key spec and key classes. It checks which lengths, offsets, passwords and
 * parameters each constructor accepts, and DESedeKey's parity handling, value equality and
 * serialization. It also checks PBEKey's encoding of passwords. Shared input comes from bytes(), a
 * fixed pattern with no randomness, so any failure repeats exactly.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class KeysAndSpecsTest
{
    private static byte[] bytes(int length)
    {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is i*37+2 cut to 8 bits: 2, 39, 76, 113, then 150, which becomes -106. Byte 1
            // is 39 = 0b00100111, which has four set bits, so the pattern is not odd-parity DES
            // key material.
            data[i] = (byte) (i * 37 + 2);
        }
        return data;
    }

    @Test
    void aesKeySpecTakesAesSizesOnly()
        throws Exception
    {
        // 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key lengths; getKey must hand
        // back the same bytes.
        for (int length : new int[] { 16, 24, 32 }) {
            assertArrayEquals(bytes(length), new AESKeySpec(bytes(length)).getKey());
        }
        assertThrows(InvalidKeyException.class, () -> new AESKeySpec(bytes(15)));
        // A 16-byte array given the further arguments 20 and 16 is also refused.
        assertThrows(InvalidKeyException.class, () -> new AESKeySpec(bytes(16), 20, 16));
    }

    @Test
    void desedeKeySpecTakesThreeKeys()
        throws Exception
    {
        assertArrayEquals(bytes(24), new DESedeKeySpec(bytes(24)).getKey());
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(bytes(16)));
        // The raw pattern fails the parity check while DESedeKey's encoding passes it, so
        // DESedeKey adjusts the parity.
        assertFalse(DESedeKeySpec.isParityAdjusted(bytes(24), 0));
        assertTrue(DESedeKeySpec.isParityAdjusted(new DESedeKey(bytes(24)).getEncoded(), 0));
        // From offset 8, a 24-byte array has only 16 bytes left, fewer than three DES keys need.
        assertThrows(InvalidKeyException.class, () -> DESedeKeySpec.isParityAdjusted(bytes(24), 8));
    }

    @Test
    void pkcs5DerivedKeySpecRefusesBadInput()
    {
        char[] password = "secret".toCharArray();
        // This accepted call is the baseline: an 8-byte salt, 1 as the third argument and 29 as
        // the fourth. Each refused call below empties the password or changes one of these values.
        new PKCS5DerivedKeySpec(password, bytes(8), 1, 29, "function");
        assertThrows(IllegalArgumentException.class, () -> new PKCS5DerivedKeySpec(new char[0], bytes(8), 1, 16, "f"));
        assertThrows(IllegalArgumentException.class, () -> new PKCS5DerivedKeySpec(password, bytes(7), 1, 16, "f"));
        assertThrows(IllegalArgumentException.class, () -> new PKCS5DerivedKeySpec(password, bytes(8), 0, 16, "f"));
        // 29 is accepted in the fourth position and 30 is refused.
        assertThrows(IllegalArgumentException.class, () -> new PKCS5DerivedKeySpec(password, bytes(8), 1, 30, "f"));
    }

    @Test
    void rsaKeyParameterSpecFollowsTheCardLevel()
    {
        assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(1024, (byte) 3));
        assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(1024, (byte) 0, (byte) 5));
        assertThrows(IllegalArgumentException.class,
            () -> new RSAKeyParameterSpec(1024, (byte) 0, (byte) 3, new byte[65]));
        assertEquals(2048, new RSAKeyParameterSpec(2048, (byte) 0).getKeySize());
        // 4096 needs card level 2. The HardwareInfo used here reads the level from
        // hdwrCCA.cardLevel, which is unset at this point and so counts as 0.
        assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(4096, (byte) 0));
        System.setProperty("hdwrCCA.cardLevel", "2");
        try {
            assertEquals(4096, new RSAKeyParameterSpec(4096, (byte) 0).getKeySize());
        }
        finally {
            // Clearing the property in finally returns the level to 0 even when the assertion
            // fails, so later tests in the same JVM see the default.
            System.clearProperty("hdwrCCA.cardLevel");
        }
    }

    @Test
    void desedeKeyHoldsParityAdjustedKeys()
        throws Exception
    {
        DESedeKey full = new DESedeKey(bytes(24));
        byte[] encoded = full.getEncoded();
        // Each of the three 8-byte DES keys is checked with the JDK's DESKeySpec parity test.
        for (int offset = 0; offset < 24; offset += 8) {
            assertTrue(DESKeySpec.isParityAdjusted(encoded, offset));
        }

        // The two-key form takes an empty string and 16 bytes and expands them to 24 bytes, with
        // the third key repeating the first (K1, K2, K1).
        DESedeKey twoKeys = new DESedeKey("", bytes(16));
        byte[] twoEncoded = twoKeys.getEncoded();
        assertEquals(24, twoEncoded.length);
        assertArrayEquals(Arrays.copyOfRange(twoEncoded, 0, 8), Arrays.copyOfRange(twoEncoded, 16, 24));
        // The first two keys match those of the full key, so both forms adjust the parity of each
        // 8-byte key in the same way.
        assertArrayEquals(Arrays.copyOf(encoded, 16), Arrays.copyOf(twoEncoded, 16));

        DESedeKey same = new DESedeKey(bytes(24));
        // Equality and hashCode follow the key bytes, not object identity; twoKeys differs from
        // full only in its third key.
        assertEquals(full, same);
        assertEquals(full.hashCode(), same.hashCode());
        assertNotEquals(full, twoKeys);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(full);
        }
        // A round trip through Java serialization must keep both equality and the exact encoded
        // bytes.
        Object read = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertEquals(full, read);
        assertArrayEquals(encoded, ((DESedeKey) read).getEncoded());

        assertThrows(InvalidKeyException.class, () -> new DESedeKey(bytes(15)));
    }

    @Test
    void pbeKeyTakesPrintablePasswords()
        throws Exception
    {
        // The encoding is the password's bytes in the platform default charset, which for this
        // ASCII text is one byte per character.
        assertArrayEquals("pass word".getBytes(), new PBEKey(new PBEKeySpec("pass word".toCharArray())).getEncoded());
        PKCS5DerivedKeySpec derived = new PKCS5DerivedKeySpec("derived".toCharArray(), bytes(8), 1, 16, "f");
        assertArrayEquals("derived".getBytes(), new PBEKey(derived).getEncoded());
        // A tab in the password is refused with InvalidKeySpecException, while the space in the
        // first password is accepted.
        assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new PBEKeySpec("tab\there".toCharArray())));
    }
}
