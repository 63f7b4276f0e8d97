package com.ibm.crypto.hdwrCCA.provider;

/**
 * The two attribute bytes of a DSA key on the card.
 */
public class DSAKeyHWAttributes
{
    private final byte type;
    private final byte usage;

    public DSAKeyHWAttributes(byte type, byte usage)
    {
        this.type = type;
        this.usage = usage;
    }
}
