/*
 * Stand-in for the crypto card's AES block engine, which is hardware and not
 * part of this project: it encrypts and decrypts whole 16-byte blocks through
 * the JDK's own AES (SunJCE, AES/ECB/NoPadding).
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts through two SunJCE AES/ECB/NoPadding ciphers that init creates and keys
 * with the same key; init must run before encrypt or decrypt, and the second init ignores its
 * params argument.
 */
class CardAESCipher extends SymmetricCipher
{
    private Cipher encryptor;
    private Cipher decryptor;

    @Override
    int getBlockSize()
    {
        return 16;
    }

    @Override
    byte[] getIV()
    {
        return null;
    }

    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        SecretKeySpec aesKey = new SecretKeySpec(key.getEncoded(), "AES");
        try {
            encryptor = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
            decryptor = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        }
        catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        encryptor.init(Cipher.ENCRYPT_MODE, aesKey);
        decryptor.init(Cipher.DECRYPT_MODE, aesKey);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        init(key);
    }

    @Override
    void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException
    {
        run(encryptor, input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException
    {
        run(decryptor, input, inputOffset, inputLen, output, outputOffset);
    }

    private static void run(Cipher cipher, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException
    {
        try {
            cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
        catch (IllegalBlockSizeException e) {
            throw e;
        }
        catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}
