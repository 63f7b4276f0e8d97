/*
 * Tests CardProvider's DSA key pair generator and DSAHWKeyParameterSpec. The generator is
 * initialised three ways: from a DSAHWKeyParameterSpec size, from explicit DSAParameterSpec values
 * and from a bare key size. Each pair must carry the fixed p, q and g that DSAParameterGenerator
 * holds for that size, and must sign and verify through the SUN provider. Other tests check the
 * sizes and specs the generator refuses, and the spec's own argument checks.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.jupiter.api.Test;

class DSAKeyPairGeneratorTest
{
    private static KeyPairGenerator generator()
        throws Exception
    {
        // The provider object is passed directly, so the generator is found without CardProvider
        // being registered with Security.
        return KeyPairGenerator.getInstance("DSA", new CardProvider());
    }

    // The pair signs and verifies, and both keys carry the parameters expected
    private static void assertWorkingPair(KeyPair pair, BigInteger p, BigInteger q, BigInteger g)
        throws Exception
    {
        // The public and private keys are checked separately, since each reports its parameters
        // through its own getParams.
        for (DSAParams params : new DSAParams[] { ((DSAPublicKey) pair.getPublic()).getParams(),
            ((DSAPrivateKey) pair.getPrivate()).getParams() }) {
            assertEquals(p, params.getP());
            assertEquals(q, params.getQ());
            assertEquals(g, params.getG());
        }
        byte[] message = "message".getBytes();
        // Signing with SUN rather than CardProvider shows that the generated keys work with
        // another provider's DSA code, not only with the provider that made them.
        Signature signer = Signature.getInstance("SHA1withDSA", "SUN");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        signer.initVerify(pair.getPublic());
        signer.update(message);
        assertTrue(signer.verify(signature));
    }

    @Test
    void generatesWorkingPairs()
        throws Exception
    {
        KeyPairGenerator fromHwSpec = generator();
        // 512 with a zero second argument is accepted; hwParameterSpecRefusesBadInput shows that 1
        // in that position is refused.
        fromHwSpec.initialize(new DSAHWKeyParameterSpec(512, (byte) 0));
        assertWorkingPair(fromHwSpec.generateKeyPair(), DSAParameterGenerator.p512, DSAParameterGenerator.q512,
            DSAParameterGenerator.g512);

        KeyPairGenerator fromDsaSpec = generator();
        fromDsaSpec.initialize(new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768,
            DSAParameterGenerator.g768));
        assertWorkingPair(fromDsaSpec.generateKeyPair(), DSAParameterGenerator.p768, DSAParameterGenerator.q768,
            DSAParameterGenerator.g768);

        KeyPairGenerator fromSize = generator();
        // A bare size of 1024 leads to the stored 1024-bit constants, as the asserted p, q and g
        // show.
        fromSize.initialize(1024);
        assertWorkingPair(fromSize.generateKeyPair(), DSAParameterGenerator.p1024, DSAParameterGenerator.q1024,
            DSAParameterGenerator.g1024);
    }

    @Test
    void refusesBadSizesAndOtherSpecs()
        throws Exception
    {
        KeyPairGenerator generator = generator();
        // 1000 is not one of the accepted sizes, and 2048 is above 1024, the largest size this
        // class shows as accepted; both fail with InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1000));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(2048));
        // A spec for another algorithm is refused with the checked
        // InvalidAlgorithmParameterException, unlike a bad size.
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4)));
    }

    @Test
    void hwParameterSpecTakesANullLabel()
    {
        BigInteger p = DSAParameterGenerator.p512;
        BigInteger q = DSAParameterGenerator.q512;
        BigInteger g = DSAParameterGenerator.g512;
        // Each of the four constructors that take a label accepts null and reports it back as
        // null.
        assertNull(new DSAHWKeyParameterSpec(p, q, g, null).getLabel());
        assertNull(new DSAHWKeyParameterSpec(512, (byte) 0, null).getLabel());
        assertNull(new DSAHWKeyParameterSpec(p, q, g, (byte) 0, null).getLabel());
        assertNull(new DSAHWKeyParameterSpec(new DSAParameterSpec(p, q, g), (byte) 0, null).getLabel());
    }

    @Test
    void hwParameterSpecRefusesBadInput()
    {
        // 520 is refused with InvalidParameterException. A second argument of 1 and a 65-byte
        // label are refused with IllegalArgumentException instead.
        assertThrows(InvalidParameterException.class, () -> new DSAHWKeyParameterSpec(520, (byte) 0));
        assertThrows(IllegalArgumentException.class, () -> new DSAHWKeyParameterSpec(512, (byte) 1));
        assertThrows(IllegalArgumentException.class, () -> new DSAHWKeyParameterSpec(512, (byte) 0, new byte[65]));
    }
}
