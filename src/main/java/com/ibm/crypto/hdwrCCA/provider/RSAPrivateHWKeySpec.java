package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * The key token of an RSA private key held by the card, with its key type.
 */
public class RSAPrivateHWKeySpec implements KeySpec
{
    private final byte[] token;
    private final byte type;

    public RSAPrivateHWKeySpec(byte[] token, byte type)
    {
        this.token = token.clone();
        this.type = type;
    }
}
