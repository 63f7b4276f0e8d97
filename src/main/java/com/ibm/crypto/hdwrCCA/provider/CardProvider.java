package com.ibm.crypto.hdwrCCA.provider;

import java.security.Provider;

/**
 * The provider that installs this package's services into the Java
 * security framework (JCA).
 *
 * The AES classes learn their mode and padding only through
 * engineSetMode and engineSetPadding, so each is registered under a name
 * that leaves out what JCA must hand over: AES/ECB/NoPadding is served by
 * "AES/ECB" (padding set), AES/ECB/PKCS5Padding by "AES//PKCS5Padding"
 * (mode set), and the CBC, CFB, OFB and PCBC modes by "AES" (both set).
 */
public final class CardProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    public CardProvider()
    {
        super("CardProvider", "1.0", "Crypto card provider: AES ciphers, X.509 certificate factory, DSA key pairs");
        put("Cipher.AES/ECB", PACKAGE + "AESECBNoPadding");
        put("Cipher.AES/ECB SupportedPaddings", "NOPADDING");
        put("Cipher.AES//PKCS5Padding", PACKAGE + "AESECBPKCS5Padding");
        put("Cipher.AES//PKCS5Padding SupportedModes", "ECB");
        put("Cipher.AES", PACKAGE + "AESCBCPKCS5Padding");
        put("Cipher.AES SupportedModes", "CBC|CFB|OFB|PCBC");
        put("Cipher.AES SupportedPaddings", "NOPADDING|PKCS5PADDING");
        put("CertificateFactory.X.509", PACKAGE + "X509Factory");
        put("KeyPairGenerator.DSA", PACKAGE + "DSAKeyPairGenerator");
    }
}
