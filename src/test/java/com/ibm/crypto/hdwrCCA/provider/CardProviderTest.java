/*
 * Registers CardProvider with the JVM's provider list once for the class. It then asks the JCA by
 * the name "CardProvider" for six AES cipher transformations, an X.509 certificate factory and a
 * DSA key pair generator, and checks that each object comes from that provider.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardProviderTest
{
    @BeforeAll
    static void install()
    {
        // Lookup by the name "CardProvider" works only after this registration; without it each
        // getInstance call below throws NoSuchProviderException.
        Security.addProvider(new CardProvider());
    }

    @Test
    void servesEachServiceByProviderName()
        throws Exception
    {
        for (String transformation : new String[] { "AES/ECB/NoPadding", "AES/ECB/PKCS5Padding",
            "AES/CBC/PKCS5Padding", "AES/CFB/NoPadding", "AES/OFB/NoPadding", "AES/PCBC/NoPadding" }) {
            assertEquals("CardProvider", Cipher.getInstance(transformation, "CardProvider").getProvider().getName());
        }
        assertEquals("CardProvider", CertificateFactory.getInstance("X.509", "CardProvider").getProvider().getName());
        assertEquals("CardProvider", KeyPairGenerator.getInstance("DSA", "CardProvider").getProvider().getName());
    }
}
