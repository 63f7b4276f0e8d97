package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher, or a mode that runs over one: it is keyed, then
 * encrypts and decrypts whole blocks.
 */
abstract class SymmetricCipher
{
    abstract int getBlockSize();

    abstract byte[] getIV();

    abstract void init(Key key)
        throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException;
}
