package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key ring entry holding a card key: its protected token, its attributes
 * and its certificate chain.
 */
class HWKeyEntryRACF implements Serializable
{
    private static final long serialVersionUID = 1L;

    Date date;
    String alias;
    String certOwner;
    Certificate[] chain;
    int keyType;
    byte[] encToken;
    RSAKeyHWAttributes keyAttribs;
    byte[] externalKeyToken;
    byte[] encodedPrivateKey;
}
