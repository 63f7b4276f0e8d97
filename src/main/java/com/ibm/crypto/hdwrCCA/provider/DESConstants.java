package com.ibm.crypto.hdwrCCA.provider;

/**
 * Constants of the DES engine; DesCipher uses none of them by name.
 */
interface DESConstants
{
}
