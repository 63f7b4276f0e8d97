/*
 * Builds and checks a certification path from a signing certificate and a list of candidate
 * certificates, then picks a trust anchor from a keystore file or from a root whose subject and
 * issuer names match. The constructor loads the keystore once. setCertificateChain checks the
 * input and calls buildChain. buildChain indexes the candidates by subject name and uses the
 * recursive collectChain to find a root. It then checks each signature against the next
 * certificate and decides the anchor. getChain and getTrustAnchor read the stored result, so call
 * them after setCertificateChain.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * 
 * CertificateChainBuilder is used for building and verifying 
 * certification paths (chains) using the local keystore for trusted certificates 
 * and a given certificate. 
 * 
 */
class CertificateChainBuilder
{
     /**
      * Gates every keystore lookup in isTrusted and buildChain; no shown code changes it from
      * true.
      */
     private boolean useKeyStore = true;
     private KeyStore keyStore = null;
     private String storeName = null;
     /**
      * Holds the built path from the signer up to, but not including, its final element;
      * buildChain replaces it with a new list on success.
      */
     private ArrayList chain = null;
     /**
      * Set by buildChain to either a keystore certificate that verified the path's last element or
      * that last element itself; null until a build succeeds.
      */
     private Certificate trustAnchor;

     private static Debug debug;
     private static String className;
     /**
      * Read by index for trace labels, exception messages, keystore path segments and keystore
      * type names.
      */
     private static final String[] strings;

  static {
      // String table entries are stored XOR-encoded and decoded on class load
      String[] table = new String[39];
      // Each of the 39 entries is filled before debug and className are set.
      for (int i = 0; i < table.length; i++) {
          table[i] = decode("");
      }
      strings = table;
      debug = Debug.getInstance(decode(""));
      className = decode("");
  }

    /**
     * Decodes a string table entry by XOR-ing each character with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // toCharArray works on a fresh array, so the argument is left unchanged; XOR with the same
        // key undoes itself, so decoding twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5, so characters 0, 5 and 10 share a key, and
            // character 7 uses the third value, 95.
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * Constructs a new builder and loads the local keystore of trusted certificates.
     */
    CertificateChainBuilder() throws IOException
    {    
        if (debug != null) {
            debug.entry(16384L, className, strings[32]);
        }
        // Created before the keystore loads, so getChain returns an empty list rather than null
        // before any build.
        this.chain = new ArrayList();
        try {
            keyStore = loadKeyStore(); 
        } catch(Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[30], e);
            }
            // Any failure, such as an unreadable file or an unavailable keystore type, reaches the
            // caller as an IOException that carries only the message text.
            throw new IOException(e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, strings[31]);
        return;
    }

    /**
     *
     * Private method to establish a certificate chain from a base signing certificate
     *
     * Look for a chain to a self-signed certificate.
     */
    private boolean collectChain(X509Certificate cert, Vector chain, Hashtable certs) {
        if( debug != null )
            debug.entry( 16384L, className, strings[25], new Object[]{cert,chain,certs} );

        Principal subjectDN  = cert.getSubjectDN();
        Principal issuerDN   = cert.getIssuerDN();
        
        // The recursion ends here; the certificate whose names match is appended first, so the
        // vector fills root-first as the calls return.
        if (subjectDN.equals(issuerDN)) {
           chain.addElement(cert);
           if( debug != null )
                debug.exit( 16384L, className, strings[24] );
           return true;
        }
        // Look for signers
        Vector vect = (Vector)certs.get(issuerDN);

        if (vect==null) 
           return false;
           
        // Candidates are tried in insertion order, and the first one that both verifies cert and
        // leads to a root wins; a failed branch adds nothing, because elements are only appended
        // on the way back from success.
        Enumeration en = vect.elements();
        while (en.hasMoreElements()) {
           X509Certificate cNext = (X509Certificate)en.nextElement();
           PublicKey pk = cNext.getPublicKey();
           try {
              // Any exception, such as a wrong key or a bad signature, rejects this candidate and
              // moves on to the next.
              cert.verify(pk);
           }
           catch (Exception ex){
                continue; // No, not valid chain
           }
           // Good signature, let's look further...
            if (! collectChain(cNext, chain, certs))
                continue; // no, not a valid chain
            // Good cert, so far...
            chain.addElement(cert);
            if( debug != null )
                debug.exit( 16384L, className, strings[23] );
            return true;
        }
        if( debug != null )
                debug.exit( 16384L, className, strings[22] );
        return false; // No valid chain found event though signer cert found
    }

    protected void setCertificateChain(X509Certificate signer, ArrayList certChain) throws Exception {
        
        if (debug != null)
            debug.entry(16384L, className, strings[26], new Object[] {signer,certChain});
        // Clearing first means a call that throws leaves the chain empty.
        chain.clear();
        certChain.trimToSize();
        Certificate chain[] = new Certificate[certChain.size()];
        for (int i=0; i < certChain.size(); i++) { 
           chain[i] = (Certificate)certChain.get(i);
        }
        // For an empty list the copy loop above does nothing, and the call is rejected here.
        if (certChain.isEmpty()) 
           throw new InvalidAlgorithmParameterException(strings[27]);
        // Only a lone certificate equal to the signer must have matching names; a lone different
        // certificate goes on to buildChain.
        if (certChain.size()==1 && chain[0].equals(signer) 
        /* a lone signer certificate must be self-signed */
            && !isSelfSigned(signer)) {
            throw new InvalidAlgorithmParameterException(strings[29]);
        }
        buildChain(signer, chain);
        if (debug != null)
            debug.exit(16384L, className, strings[28]);
    }

   private void buildChain(X509Certificate signer, Certificate[] chain) throws Exception {
        if (debug != null)
            debug.entry(16384L, className, strings[16], new Object[] {signer, chain});

        Hashtable certs = new Hashtable();
        Vector vect;

        for (int i=0; i<chain.length; i++) {
           Principal pri =  ((X509Certificate)chain[i]).getSubjectDN();
           vect = (Vector)certs.get(pri);
           if (vect==null) {
              vect = new Vector();
              vect.addElement(chain[i]);
           }
           else  {
              // A certificate equal to one already in the group is skipped; put re-stores the same
              // vector.
              if (!vect.contains(chain[i])) 
                 vect.addElement(chain[i]);
           }
           certs.put(pri, vect);
        }

        X509Certificate cur = signer;
        Principal subject = cur.getSubjectDN();
        Vector auxcert = new Vector();
        
        if (collectChain(cur, auxcert, certs)) {
           Certificate[] certChain = new Certificate[auxcert.size()];
           int n=0;    
           // Reverses the vector into signer-first order, so [R, I, S] becomes [S, I, R].
           for (int j=auxcert.size()-1; j>=0; j--) {
              certChain[n] = (Certificate)auxcert.elementAt(j);
              if( debug != null ) debug.text( 16384L, className, strings[21], strings[19] + n + strings[15] + ((X509Certificate)certChain[n]).getSubjectDN() );
              n++;
           }
           for (int i=0; i < certChain.length-1; i++) { 
                PublicKey pk= certChain[i+1].getPublicKey();
                try {
                    certChain[i].verify(pk);
                }
                catch (Exception e){
                  if( debug != null )
                     debug.exception( 16384L, className, strings[18], e );  
                  throw new CertificateException(strings[20] + e.getMessage());
                }
           }

           // collectChain only succeeds by reaching a certificate whose subject and issuer names
           // match, so last is that certificate.
           Certificate last = certChain[certChain.length-1];

           // Check if last cert in chain matches a trusted certs in the local keyStore
           if (!isTrusted(last)) {
              boolean trusted = false;
              Certificate trustedCert= null;

              // The first alias whose certificate verifies last wins, in the order that aliases
              // enumerates.
              if (useKeyStore && keyStore!=null) {
                 // Check if last cert in chain is signed by a certificate in the local keyStore
                 Enumeration ks = keyStore.aliases();
                 while (ks.hasMoreElements()) {
                     String alias = (String)ks.nextElement();
                     trustedCert = keyStore.getCertificate(alias);
                     // Aliases that hold no certificate are skipped.
                     if (trustedCert!=null) {
                        try {
                           last.verify(trustedCert.getPublicKey());
                           trusted = true;
                           break;
                        }
                        catch (Exception ex){
                            continue; // No, not valid chain
                        }
                     }
                 }
              }
              // The keystore certificate becomes the new final element and the anchor.
              if (trusted) { 
                 // Found a matching cert in the local keyStore, join the chain to the matching cert
                 // which is valid
                 Certificate []tmp = new Certificate[certChain.length+1];
                 System.arraycopy(certChain, 0, tmp, 0, certChain.length);
                 tmp[tmp.length-1] = trustedCert;
                 certChain = tmp;
                 trustAnchor = trustedCert;
              }
              // When no keystore certificate verifies it, a last element with matching names
              // serves as its own anchor.
              if (!trusted && isSelfSigned((X509Certificate)last))
                 trustAnchor = last;
              if (!trusted && !isSelfSigned((X509Certificate)last))
                 throw new CertificateException(strings[17]);
           } else {
              // last is stored in the keystore, so it is the anchor as it stands.
              trustAnchor = last;
           }

           this.chain = new ArrayList();
           // Copies all but the final element: [S, I, R] stores [S, I], while [S, I, R, K] with an
           // appended keystore certificate K stores [S, I, R].
           for (int i=0; i < certChain.length-1; i++) { 
              this.chain.add(certChain[i]);
           }
        } else {
          // cannot find chain to signer
          throw new CertificateException(strings[14]);
        }     
        if (debug != null)
            debug.exit(16384L, className, strings[13]);
    }

    protected List getChain() {
       if( debug != null )
            debug.entry( 16384L, className, strings[38] );

       if (chain!=null) {       
          if( debug != null )
            debug.exit( 16384L, className, strings[37] );

          // Returns the builder's own list, so changes made by the caller show up in later calls.
          return chain;
       }
       if( debug != null )
           debug.exit( 16384L, className, strings[36] );

       return null;

    }

   protected Certificate getTrustAnchor() {
      if( debug != null )
            debug.entry( 16384L, className, strings[12] );
      X509Certificate anchor = (X509Certificate)trustAnchor;

      if( debug != null )
            debug.exit( 16384L, className, strings[11] );
      // Null until buildChain has succeeded.
      return trustAnchor;
   }

    private boolean isTrusted(Certificate cert) throws Exception {

        if (debug != null)
                debug.entry(16384L, className, strings[33], cert);

        // getCertificateAlias returns an alias only when an entry holds a matching certificate, so
        // a non-null alias means cert is stored there.
        if (useKeyStore && keyStore!=null && keyStore.getCertificateAlias(cert)!=null) {
                if (debug != null)
                        debug.exit(16384L, className, strings[35]);
                return true;
        }
        if (debug != null)
                debug.exit(16384L, className, strings[34]);
        return false;
    }

    private boolean isSelfSigned(X509Certificate cert) {

        if (debug != null)
            debug.entry(16384L, className, strings[0], cert);
        if (debug != null)
            debug.exit(16384L, className, strings[1]);
        // Compares only the subject and issuer names; the signature is not checked.
        return (cert.getSubjectDN().equals(cert.getIssuerDN()));
    }

    /**
     * Load keystore.
     */
    private KeyStore loadKeyStore() throws Exception {
       if( debug != null )
            debug.entry( 16384L, className, strings[10] );
 
        String v = File.separator;

        // The path is the value of the system property named by strings[7], followed by three
        // segments joined with the platform separator.
        File f = new File(System.getProperty(strings[7])
                + v + strings[9] + v + strings[4]
                + v + strings[5]);

        // A missing file gives null, which the constructor stores, and the trust lookups then skip
        // the keystore.
        if (!f.exists()) return null;
        FileInputStream in = new FileInputStream(f);

      // load keystore
      KeyStore ks = null;
      try {
         // If the first type is unavailable, the KeyStoreException leads to a second attempt with
         // another type.
         ks = KeyStore.getInstance(strings[3]);
      } catch (KeyStoreException e) {
         if( debug != null )
            debug.exception( 16384L, className, strings[6], e );

         ks = KeyStore.getInstance(strings[8]);
      }
      
      // The store is read with a null password.
      ks.load(in, null);
      in.close();
      if( debug != null )
            debug.exit( 16384L, className, strings[2] );
      return ks;
    }
}
