/*
 * Stand-in for one record of the host's key ring service (RACF), which is
 * not part of this project: a certificate with its usage (2 for a trusted
 * certificate, 8 for one with a private key) and, for usage 8, the key as a
 * clear PKCS#8 encoding (key type 1).
 */
package com.ibm.crypto.hdwrCCA.provider;

class RACFObject
{
    private final byte[] cert;
    private final int usage;
    private final String certOwner;
    private final int keyType;
    private final byte[] key;

    RACFObject(byte[] cert, int usage, String certOwner, int keyType, byte[] key)
    {
        this.cert = cert;
        this.usage = usage;
        this.certOwner = certOwner;
        this.keyType = keyType;
        this.key = key;
    }

    byte[] getCert()
    {
        return cert;
    }

    int getUsage()
    {
        return usage;
    }

    String getCertOwner()
    {
        return certOwner;
    }

    int getKeyType()
    {
        return keyType;
    }

    int getKeyLength()
    {
        return key == null ? 0 : key.length;
    }

    byte[] getKey()
    {
        return key;
    }
}
