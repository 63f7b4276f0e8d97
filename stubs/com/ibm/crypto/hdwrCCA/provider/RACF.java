/*
 * Stand-in for the host's key ring service (RACF), which is not part of this
 * project. The ring is read from the PKCS#12 keystore file that the system
 * property hdwrCCA.racf.keyring names, opened with the password in
 * hdwrCCA.racf.password: a certificate entry becomes a trusted certificate
 * (usage 2), a key entry a certificate with a clear PKCS#8 key (usage 8).
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Hashtable;

class RACF
{
    private final Hashtable records = new Hashtable();
    private boolean debug;

    void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    // Reads the ring's records; 0 when all were read
    int getRecords(String owner, String type, String ringName)
        throws Exception
    {
        char[] password = System.getProperty("hdwrCCA.racf.password", "").toCharArray();
        KeyStore ring = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("hdwrCCA.racf.keyring"))) {
            ring.load(in, password);
        }
        for (String alias : Collections.list(ring.aliases())) {
            byte[] cert = ring.getCertificate(alias).getEncoded();
            if (ring.isKeyEntry(alias)) {
                records.put(alias, new RACFObject(cert, 8, owner, 1, ring.getKey(alias, password).getEncoded()));
            } else {
                records.put(alias, new RACFObject(cert, 2, owner, 0, null));
            }
            if (debug) {
                System.err.println("RACF ring " + ringName + ": record " + alias);
            }
        }
        return 0;
    }

    Hashtable getRACFHashtable()
    {
        return records;
    }
}
