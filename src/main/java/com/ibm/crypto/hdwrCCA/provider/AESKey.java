package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.spec.SecretKeySpec;

/**
 * A raw AES key of 16, 24 or 32 bytes.
 */
class AESKey extends SecretKeySpec
{
    AESKey(byte[] key)
    {
        super(key, "AES");
    }
}
