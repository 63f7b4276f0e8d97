/*
 * Holds a card-resident RSA private key as an opaque token, two attribute bytes and an optional
 * external token, handing each back through getters. Because the key material never leaves the
 * card, the key reports no format or encoding.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.PrivateKey;

/**
 * An RSA private key held by the card: only its token leaves the card, so
 * the key has no encoding of its own.
 */
public class RSAPrivateHWKey implements PrivateKey
{
    /**
     * Needed because PrivateKey extends Serializable.
     */
    private static final long serialVersionUID = 1L;

    private final byte[] token;
    private final byte type;
    private final byte usage;
    private final byte[] externalKeyToken;

    RSAPrivateHWKey(byte[] token, byte type, byte usage, byte[] externalKeyToken)
    {
        // Both arrays are cloned here and again in the getters, so no caller shares the arrays the
        // key holds; token must be non-null, while a null external token stays null.
        this.token = token.clone();
        this.type = type;
        this.usage = usage;
        this.externalKeyToken = externalKeyToken == null ? null : externalKeyToken.clone();
    }

    public byte[] getToken()
    {
        return token.clone();
    }

    public byte getType()
    {
        return type;
    }

    public byte getUsage()
    {
        return usage;
    }

    public byte[] getExternalKeyToken()
    {
        return externalKeyToken == null ? null : externalKeyToken.clone();
    }

    @Override
    public String getAlgorithm()
    {
        return "RSA";
    }

    @Override
    public String getFormat()
    {
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        // Null encoding means AESCipher.engineWrap refuses to wrap this key.
        return null;
    }
}
