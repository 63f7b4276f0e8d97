package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key ring entry holding a trusted certificate.
 */
class TrustedCertEntryRACF implements Serializable
{
    private static final long serialVersionUID = 1L;

    Date date;
    String alias;
    String certOwner;
    Certificate cert;
}
