/*
 * Presents AES to the JCA as a CipherSpi whose engine methods each forward their arguments and
 * results to a single AESCipher. The constructor creates that delegate from a pair of strings
 * decoded in the static initializer, which runs at class load and so precedes every instance. No
 * state besides the delegate lives here and no call order is checked here, so behaviour after
 * init, across updates and at doFinal is whatever the delegate provides; the block size alone is a
 * fixed constant.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class AESECBPKCS5Padding extends CipherSpi
{
    /**
     * The only delegate, assigned once in the constructor, so init state set through one engine
     * method is seen by the others.
     */
    private AESCipher cipher=null;

    // Names passed to AESCipher, stored XOR-encoded
    private static final String[] strings;

    /**
     * Decodes both slots at class load so the constructor can index them safely.
     */
    static
    {
        String[] decoded=new String[2];
        decoded[0]=decode("");
        decoded[1]=decode("");
        strings=decoded;
    }

    /**
     * XORs each char with a mask picked by its position modulo 5; for example, position 5 gives 0
     * and mask 23, and position 8 gives 3 and mask 19. Because XOR is its own inverse the routine
     * decodes what the same masks encoded, and interning returns the pooled copy of the result.
     */
    private static String decode(String encoded)
    {
        char[] chars=encoded.toCharArray();
        for(int i=0;i<chars.length;i++)
        {
            int mask;
            switch(i%5)
            {
                case 0:
                    mask=23;
                    break;
                case 1:
                    mask=71;
                    break;
                case 2:
                    mask=53;
                    break;
                case 3:
                    mask=19;
                    break;
                default:
                    mask=8;
                    break;
            }
            // The int produced by the XOR is narrowed back to char; with every mask under 128,
            // only the low seven bits can differ.
            chars[i]=(char)(chars[i]^mask);
        }
        return new String(chars).intern();
    }

    public AESECBPKCS5Padding()
    {
        try
        {
            // Passes slot 1 before slot 0; the argument order decides what AESCipher is built
            // with.
            cipher=new AESCipher(strings[1],strings[0]);
        }
        catch(Exception e)
        {
            // Any exception from building the delegate becomes an unchecked ProviderException, so
            // the no-argument constructor declares none and keeps the cause.
            throw new ProviderException(e);
        }
    }


    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {

        cipher.engineSetMode(mode);
    }

    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {

        cipher.engineSetPadding(padding);
    }

    @Override
    protected int engineGetBlockSize()
    {
        // Answered from the constant, not the delegate, so it holds before init as well.
        return AESCipher.BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {

        return cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV()
    {

        return cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {

        return cipher.engineGetParameters();
    }

    /**
     * The init overloads pass through unchanged, so key and parameter errors are the delegate's
     * own exceptions.
     */
    @Override
    protected void engineInit(int opmode,Key key,SecureRandom random)
        throws InvalidKeyException
    {

        cipher.engineInit(opmode,key,random);
    }

    @Override
    protected void engineInit(int opmode,Key key,AlgorithmParameterSpec spec,
        SecureRandom random)
            throws InvalidKeyException,InvalidAlgorithmParameterException
    {

        cipher.engineInit(opmode,key,spec,random);
    }

    @Override
    protected void engineInit(int opmode,Key key,AlgorithmParameters parameters,
        SecureRandom random)
            throws InvalidKeyException,InvalidAlgorithmParameterException
    {

        cipher.engineInit(opmode,key,parameters,random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input,int inputOffset,int inputLen)
    {

        return cipher.engineUpdate(input,inputOffset,inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input,int inputOffset,int inputLen,byte[] output,int outputOffset)
        throws ShortBufferException
    {

        return cipher.engineUpdate(input,inputOffset,inputLen,output,outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] buffer,int offset,int length)
        throws IllegalBlockSizeException,BadPaddingException
    {

        return cipher.engineDoFinal(buffer,offset,length);
    }

    @Override
    protected int engineDoFinal(byte[] input,int offset,int inputLen,byte[] output,int outputOffset)
        throws IllegalBlockSizeException,ShortBufferException,BadPaddingException
    {

        return cipher.engineDoFinal(input,offset,inputLen,output,outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key)
    {

        return cipher.engineGetKeySize(key);
    }

    /**
     * Key wrap and unwrap use the same delegate instance as encryption and decryption.
     */
    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException,InvalidKeyException
    {

        return cipher.engineWrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey,String wrappedKeyAlgorithm,int wrappedKeyType)
        throws InvalidKeyException,NoSuchAlgorithmException
    {

        return cipher.engineUnwrap(wrappedKey,wrappedKeyAlgorithm,wrappedKeyType);
    }

}
