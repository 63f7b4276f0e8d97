/*
 * Tests CardProvider's X.509 CertificateFactory against the JDK's SUN factory on the same resource
 * files. Single certificates, PKCS#7 certificates and CRLs must match what SUN reads. It also
 * checks that certificate paths are refused and that getCertPathEncodings gives a full two-item
 * listing on every call. Null or non-certificate input must give the checked certificate or CRL
 * exception.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class X509FactoryTest
{
    private final CertificateFactory factory;
    private final CertificateFactory jdk;

    X509FactoryTest()
        throws Exception
    {
        // The factory is built from a provider object, not a registered name, so this class works
        // whether or not CardProviderTest has run.
        factory = CertificateFactory.getInstance("X.509", new CardProvider());
        jdk = CertificateFactory.getInstance("X.509", "SUN");
    }

    private static InputStream data(String name)
    {
        // Each call opens a fresh stream because a factory call consumes what it reads, so
        // CardProvider and SUN each need their own stream.
        return X509FactoryTest.class.getResourceAsStream("/x509/" + name);
    }

    @Test
    void readsCertificatesFromDerAndPkcs7()
        throws Exception
    {
        X509Certificate cert = (X509Certificate) factory.generateCertificate(data("cert.der"));
        // X509Certificate equality compares encoded forms, so both factories must decode the same
        // certificate.
        assertEquals(jdk.generateCertificate(data("cert.der")), cert);
        assertEquals("CN=Test Leaf", cert.getSubjectX500Principal().getName());

        // A DER file holding one certificate yields a one-element collection.
        assertEquals(List.of(cert), new ArrayList<>(factory.generateCertificates(data("cert.der"))));
        Collection<?> fromPkcs7 = factory.generateCertificates(data("certs.p7b"));
        // Copying into ArrayLists makes the comparison order-sensitive, so both factories must
        // list the two certificates of certs.p7b in the same sequence.
        assertEquals(new ArrayList<>(jdk.generateCertificates(data("certs.p7b"))), new ArrayList<>(fromPkcs7));
        assertEquals(2, fromPkcs7.size());
    }

    @Test
    void readsCrlsFromDerAndPkcs7()
        throws Exception
    {
        X509CRL crl = (X509CRL) factory.generateCRL(data("crl.der"));
        assertEquals(jdk.generateCRL(data("crl.der")), crl);
        assertEquals(1, crl.getRevokedCertificates().size());

        Collection<?> fromPkcs7 = factory.generateCRLs(data("crls.p7b"));
        // crls.p7b must hold exactly the CRL in crl.der.
        assertEquals(List.of(crl), new ArrayList<>(fromPkcs7));
    }

    @Test
    void certPathStopsWithAnErrorAndEncodingsAreListedEachTime()
    {
        // the CertPath class name is a hidden string, so no path can be built
        assertThrows(CertificateException.class, () -> factory.generateCertPath(data("certs.p7b")));
        // An empty certificate list is also refused rather than turned into an empty path.
        assertThrows(CertificateException.class, () -> factory.generateCertPath(new ArrayList<X509Certificate>()));
        // Two rounds show that each call returns a fresh iterator; a shared iterator would be
        // exhausted and yield nothing on the second call.
        for (int call = 0; call < 2; call++) {
            List<String> encodings = new ArrayList<>();
            factory.getCertPathEncodings().forEachRemaining(encodings::add);
            assertEquals(2, encodings.size());
        }
    }

    @Test
    void refusesNullAndGarbage()
    {
        byte[] garbage = "this is not a certificate".getBytes();
        // Null input must raise the checked CertificateException rather than escape as a
        // NullPointerException.
        assertThrows(CertificateException.class, () -> factory.generateCertificate(null));
        assertThrows(CertificateException.class, () -> factory.generateCertificate(new ByteArrayInputStream(garbage)));
        assertThrows(CertificateException.class, () -> factory.generateCertificates(new ByteArrayInputStream(garbage)));
        assertThrows(CRLException.class, () -> factory.generateCRL(null));
        assertThrows(CRLException.class, () -> factory.generateCRL(new ByteArrayInputStream(garbage)));
        assertThrows(CRLException.class, () -> factory.generateCRLs(new ByteArrayInputStream(garbage)));
    }
}
