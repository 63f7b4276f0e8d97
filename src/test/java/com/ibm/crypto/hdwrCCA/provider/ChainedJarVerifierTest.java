/*
 * Checks that ChainedJarVerifier accepts a jar signed by the one trusted certificate. It must
 * raise JarException for a jar from another signer, for a jar without a manifest, and for a
 * trusted jar whose Class-Path points at an untrusted jar. The jars and the trusted certificate
 * come from test resources under /jars.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarException;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

class ChainedJarVerifierTest
{
    private final X509Certificate[] trusted;

    ChainedJarVerifierTest()
        throws Exception
    {
        // JUnit creates one instance per test method, so this runs before every test; the DER
        // certificate in trusted.der becomes the only entry of the trusted array.
        trusted = new X509Certificate[] { (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(jar("trusted.der").openStream()) };
    }

    private static URL jar(String name)
    {
        // getResource gives null when no such resource is on the test class path.
        return ChainedJarVerifierTest.class.getResource("/jars/" + name);
    }

    @Test
    void passesAJarSignedByATrustedSigner()
        throws Exception
    {
        ChainedJarVerifier verifier = new ChainedJarVerifier(jar("trusted.jar"));
        verifier.verify(trusted);
        // The JarFile is taken from the verifier after verify succeeds, and the test closes it
        // with try-with-resources.
        try (JarFile jarFile = verifier.getJarFile()) {
            assertEquals("hello.txt", jarFile.getJarEntry("hello.txt").getName());
        }
    }

    @Test
    void refusesUntrustedSignersAndMissingManifests()
    {
        assertThrows(JarException.class, () -> new ChainedJarVerifier(jar("other.jar")).verify(trusted));
        assertThrows(JarException.class, () -> new ChainedJarVerifier(jar("nomanifest.jar")).verify(trusted));
        // signed by the trusted signer, but its Class-Path names other.jar
        JarException chained = assertThrows(JarException.class,
            () -> new ChainedJarVerifier(jar("chained.jar")).verify(trusted));
        // Checking the message shows that the refusal comes from following chained.jar's
        // Class-Path entry, not from chained.jar's own signature.
        assertTrue(chained.getMessage().contains("other.jar"));
    }
}
