package com.ibm.crypto.hdwrCCA.provider;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects bytes under a password: an AES key is derived from the password
 * and a random salt (PBKDF2 with HMAC-SHA256), and the bytes are encrypted
 * with AES/GCM. The result is the salt, the nonce and the ciphertext.
 */
class KeyProtector
{
    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    private static final int ITERATIONS = 10000;

    private final char[] password;

    KeyProtector(char[] password)
    {
        this.password = password.clone();
    }

    byte[] protect(byte[] plain)
        throws GeneralSecurityException
    {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(plain);
        return ByteBuffer.allocate(SALT_LENGTH + NONCE_LENGTH + sealed.length).put(salt).put(nonce).put(sealed).array();
    }
}
