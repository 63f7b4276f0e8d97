package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The two attribute bytes of an RSA key on the card: its key form and
 * its second attribute.
 */
public class RSAKeyHWAttributes implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte type;
    private final byte usage;

    public RSAKeyHWAttributes(byte type, byte usage)
    {
        this.type = type;
        this.usage = usage;
    }

    public byte getType()
    {
        return type;
    }

    public byte getUsage()
    {
        return usage;
    }
}
