/*
 * Stand-in for the card's level, which the host reports and which is not part
 * of this project. The level is read from the system property
 * hdwrCCA.cardLevel (a whole number, 0 when unset); from level 2 on the card
 * generates 4096-bit RSA keys.
 */
package com.ibm.crypto.hdwrCCA.provider;

final class HardwareInfo
{
    private HardwareInfo()
    {
    }

    static int getICSFlevel()
    {
        return Integer.getInteger("hdwrCCA.cardLevel", 0);
    }

    static boolean getIs4096RNGLSupported()
    {
        return getICSFlevel() >= 2;
    }
}
