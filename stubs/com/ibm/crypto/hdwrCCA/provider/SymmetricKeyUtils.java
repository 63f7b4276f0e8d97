/*
 * Stand-in for the card's key data set (CKDS), which is hardware and not part
 * of this project. The stand-in card holds no labelled keys, so deleting one
 * is refused.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

class SymmetricKeyUtils
{
    void deleteCKDSLabel(byte[] label)
        throws InvalidKeyException
    {
        throw new InvalidKeyException("No CKDS entry has the label " + new String(label));
    }
}
