/*
 * Registers the card provider and drives each service it offers from the command line. It encrypts
 * and decrypts the first argument with three AES transformations, reads an X.509 certificate from
 * the file named by the second argument, and signs and verifies the text with a DSA key pair of
 * the size given by the third. Each step prints its result, and all three arguments must be
 * present.
 */
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.ibm.crypto.hdwrCCA.provider.CardProvider;

/**
 * Installs the provider and uses each of its services:
 * java -cp target/classes examples/ProviderExample.java TEXT CERTIFICATE_FILE DSA_KEY_SIZE
 */
public class ProviderExample
{
    public static void main(String[] args)
        throws Exception
    {
        // Adding the provider makes the name CardProvider resolvable in the getInstance calls
        // below, which ask for it by name.
        Security.addProvider(new CardProvider());
        byte[] text = args[0].getBytes(StandardCharsets.UTF_8);

        // The key generator is requested without a provider name, so any installed provider may
        // supply it; AESCipher accepts any key that reports AES with a 16-, 24- or 32-byte
        // encoding.
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        for (String transformation : new String[] { "AES/ECB/NoPadding", "AES/ECB/PKCS5Padding",
            "AES/CBC/PKCS5Padding" }) {
            Cipher cipher = Cipher.getInstance(transformation, "CardProvider");
            // without padding the text is filled up to whole blocks with zero bytes
            byte[] input = transformation.endsWith("NoPadding")
                ? Arrays.copyOf(text, (text.length + 15) / 16 * 16) : text;
            // Encryption is started without an IV, so in CBC the cipher makes one itself.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(input);
            // For ECB getParameters returns null, which ECB decryption requires; for CBC it
            // carries the IV generated at encryption.
            cipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
            // Removing NUL characters strips the zero fill of the NoPadding case; for example, 5
            // bytes of text were filled to 16.
            String decrypted = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).replace("\0", "");
            System.out.println(transformation + ": " + HexFormat.of().formatHex(encrypted) + " -> " + decrypted);
        }

        try (FileInputStream in = new FileInputStream(args[1])) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "CardProvider")
                .generateCertificate(in);
            System.out.println("X.509: " + cert.getSubjectX500Principal() + ", issued by "
                + cert.getIssuerX500Principal());
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "CardProvider");
        // The key size comes from the third argument; a non-numeric value throws
        // NumberFormatException here.
        generator.initialize(Integer.parseInt(args[2]));
        KeyPair pair = generator.generateKeyPair();
        // The signature is requested without a provider name, since the card provider registers no
        // Signature service and only generates the key pair.
        Signature signature = Signature.getInstance("SHA1withDSA");
        signature.initSign(pair.getPrivate());
        signature.update(text);
        byte[] signed = signature.sign();
        // The same Signature object is switched to verification and must be fed the same text
        // again before verify.
        signature.initVerify(pair.getPublic());
        signature.update(text);
        System.out.println("DSA " + args[2] + ": signature " + HexFormat.of().formatHex(signed) + " verifies: "
            + signature.verify(signed));
    }
}
