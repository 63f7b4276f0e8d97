package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.spec.SecretKeySpec;

/**
 * A raw DES key.
 */
class DESKey extends SecretKeySpec
{
    DESKey(byte[] key)
    {
        super(key, "DES");
    }
}
