package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class ChainedJarVerifier {

   /**
    * URL of the JAR being verified.
    */
   private URL jarUrl;

   /**
    * Local jar object for property extraction.
    */
   private JarFile jarFile;

   /**
    * Flag noting if jarFile is retrieved.
    */
   private boolean jarFileRetrieved;

    /** Debug Tracer */
    private static Debug debug;
    
    /**
     *  ClassName for Debug
     */
    private static String className;

    /**
     * Obfuscated message strings, decoded at class initialization.
     */
    private static final String[] messages;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        messages = decoded;
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    /**
     * Reverses the string obfuscation: every character is XORed with a
     * repeating five-value key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

   /**
    * Constructor on URL.
    * @param url JAR's url
    */
   ChainedJarVerifier(URL url) {
   
        if (debug != null) {
         
            debug.entry(16384L,
                        className, 
                        messages[23],
                        url); 
            debug.exit (16384L,
                        className, 
                        messages[24]);
         
        }

      jarUrl = url;
   }

   /**
    * Verifies the identity of this URL.
    *
    * @param trustedCerts trusted certificates
    * @exception JarException Thrown if certificates were not trusted.
    * @exception IOException Thrown while reading the JAR.
    */
   public void verify(X509Certificate[] trustedCerts)
        throws JarException, IOException {

        if (debug != null) {
         
            debug.entry(16384L, 
                        className,
                        messages[40],
                        trustedCerts); 
        }

      try {

         verifyUrl(jarUrl, null, trustedCerts);
         
      }catch( NoSuchProviderException e ) {
         
         if (debug != null) {
            debug.exception(16384L, 
                            className,
                            messages[42],
                            e); 
         }
         throw new JarException(messages[38] + jarUrl.toString());
      }catch( CertificateException e ) {
         
         if (debug != null) {
            debug.exception(16384L, 
                            className,
                            messages[39],
                            e );
         }
         throw new JarException(messages[41] + jarUrl.toString());
      }

        if (debug != null) {
         
            debug.exit (16384L, 
                        className,
                        messages[37]);
        }
        
   }

   /**
    * Retrieves JAR file which was used by the verifier.
    */
   public JarFile getJarFile() {

        if (debug != null) {
         
            debug.entry(16384L, 
                        className, 
                        messages[33]);
        }


      jarFileRetrieved = true;
      
        if (debug != null) {
         
            debug.exit(16384L, 
                       className, 
                       messages[32],
                       jarFile);
        }

      return jarFile;
   }

   /**
    * Verify other URLs if the given JAR file has class path information.
    * @param url The URL to be verified using the specified certificates
    * @param urlsVisited Vector storing the verified URLs
    * @param trustedCerts X509 Certificates used for the verification
    */
   private void verifyUrl(URL url, Vector urlsVisited,
                          X509Certificate[] trustedCerts)
                          throws NoSuchProviderException, CertificateException, IOException {
      String urlString = url.toString();

        if (debug != null) {
         
            debug.entry(8192L, 
                        className, 
                        messages[22],
                        urlsVisited,
                        trustedCerts);
        }

      if ((urlsVisited == null) || !urlsVisited.contains(urlString)) {

         // Verify the current URL
         String classPath = verifyJarAndGetClassPath(url, trustedCerts);

         // Add the current URL to verified ones
         if (urlsVisited != null)
            urlsVisited.addElement(urlString);

         // Verify if the current JAR file has a class path
         if (classPath != null) {
            // Verfiy the combined URL of the class path
            if (urlsVisited == null) {
               urlsVisited = new Vector();
               urlsVisited.addElement(urlString);
            }

            verifyClassPath(url, classPath, urlsVisited, trustedCerts);
         }

      }

        if (debug != null) {
         
            debug.exit(8192L, 
                       className, 
                       messages[21]);
        }
      
   }

   /**
    * Verify other URLs if the given JAR file has class path information.
    * @param baseUrl Base URL used in verifying the JAR file
    * @param classPath The class path attribute of the given JAR file
    * @param urlsVisited Vector storing the verified URLs
    * @param trustedCerts X509 Certificates used for the verification
    */
   private void verifyClassPath(URL baseUrl, String classPath,
                                Vector urlsVisited,
                                X509Certificate[] trustedCerts)
                                throws NoSuchProviderException, CertificateException, IOException {

        if (debug != null) {
            
            Object [] logInfo = new Object[4];
            logInfo[0] = baseUrl;
            logInfo[1] = classPath;
            logInfo[2] = urlsVisited;
            logInfo[3] = trustedCerts;
            debug.entry(8192L, 
                        className, 
                        messages[5],
                        logInfo);
        }

      try {
         // Parse the class path attribute value string
         String classPathUrls[] = parseClassPath(classPath);

         // Verify all the URLs specified in the class path
         for (int i=0; i<classPathUrls.length; i++)
            verifyUrl(new URL(baseUrl, classPathUrls[i]), urlsVisited,
                      trustedCerts);
      } catch (MalformedURLException e) {

         if (debug != null) {
            debug.exception(8192L, 
                            className, 
                            messages[2],
                            e); 
         }
         
         // Throw a more meaningful exception using the e
         throw new MalformedURLException(messages[4]
                                         + baseUrl.toString() + messages[0] + messages[3] + e );
      }

        if (debug != null) {
         
            debug.exit(8192L, 
                       className, 
                       messages[1]);
        }
      
   }

   /**
    * Verify the given JAR file and return the class path specified in the
    * Manifest file.
    * @param url The URL of the JAR file to be verified
    * @param trustedCerts X509 Certificates used for the verification
    */
   private String verifyJarAndGetClassPath(URL url,
                                           X509Certificate[] trustedCerts)
                                           throws NoSuchProviderException, CertificateException, IOException {

        if (debug != null) {
         
            debug.entry(8192L, 
                        className, 
                        messages[54],
                        url,
                        trustedCerts); 
        }

         URL newUrl = null;
         
         // Get the JAR file from the URL
         if (!(url.getProtocol().equalsIgnoreCase(messages[47]))) {
            newUrl = new URL(messages[48] + url.toString() + messages[44]);           
         }
         else {
            newUrl = url;
         }
         final URL jarUrl = newUrl;
         
         JarFile jarFile = null;
         try {
            
            jarFile = AccessController.doPrivileged(new JarFileAction(this, jarUrl));
            
         } catch(PrivilegedActionException e ) {
            
            if (debug != null) {
               debug.exception(8192L, 
                               className, 
                               messages[57],
                               e); 
            }
            
            throw new SecurityException(messages[49] + jarUrl.toString() + e); 
         }        
         
         // Cache the given JAR file's entries for verification
         byte[] buffer = new byte[8192];
         int n;
         Vector entries = new Vector();
         for (Enumeration e=jarFile.entries(); e.hasMoreElements(); ) {
            JarEntry jarEntry = (JarEntry) e.nextElement();
            entries.addElement(jarEntry);
            InputStream jarIn = jarFile.getInputStream(jarEntry);
            while ((n = jarIn.read(buffer, 0, buffer.length)) != -1)
                ;
            jarIn.close();
         }

         // Get a reference to the JAR file object for property
         // extraction if it matches the URL for which jarver
         // was constructed
         if (url.equals(this.jarUrl)) {
            this.jarFile = jarFile;
         }
         
         // Get the Manifest of the JAR file
         Manifest manifest = jarFile.getManifest();
         if (manifest == null) {
             
            if (debug != null) debug.text(8192L,
                                  className,  
                                 messages[50],
                                 url.toString() + messages[45]);
            
            throw new JarException(url.toString() + messages[55]);
         }

         // Every non-directory entry must be signed by a trusted chain;
         // unsigned entries are only allowed under an excluded prefix
         Vector verifiedCerts = new Vector(2);
         
         for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
            JarEntry jarEntry = (JarEntry) e.nextElement();
            if (jarEntry.isDirectory()) {
               continue;
            }

            Certificate[] certs = jarEntry.getCertificates();
            if (certs == null || certs.length == 0) {
               if (jarEntry.getName().startsWith(messages[51])) {
                  continue;
               } else {     
                  if (debug != null )  debug.text(8192L,
                               className,  
                               messages[52],
                               url.toString() + messages[53]);
            
                  throw new JarException(url.toString() + messages[46]);
               }
            }

            int startIndex = 0;
            X509Certificate[] xcerts;
            boolean certTrusted = false;
            while ((xcerts = buildCertChain(certs, startIndex)) != null) {
               // A chain is trusted if it was already verified, otherwise it
               // is verified against the trusted certificates
               for (int i=0; i<xcerts.length; i++) {
                  if (verifiedCerts.contains(xcerts[0])) {
                     certTrusted = true;
                     break;
                  }
                  if (isChainTrusted(xcerts, trustedCerts)) {
                     certTrusted = true;
                     verifiedCerts.addElement(xcerts[0]);
                     break;
                  }
               }

               // Update the startIndex
               startIndex += xcerts.length;

               // If an entry was verified, then finish
               if (certTrusted)
                  break;
            }

            if (!certTrusted) {
               throw new JarException(url.toString() + messages[56]
                                      + messages[43]);
            }
         }

         // Return the class path attribute value if present
         return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
   }

   /**
    * Parse the class path URLs from the class path attribute value of a
    * JAR file. The class path specified in the class path attribute has
    * URLs delimited by the `space' character.
    * @param classPath The class path attribute value string
    * @return String array consisting of all the class path URLs
    */
   private String[] parseClassPath(String classPath)
      throws JarException {

        if (debug != null) {
         
            debug.entry(8192L, 
                        className,
                        messages[18],
                        classPath); 
        }

      final String delim = " ";
      classPath = classPath.trim(); // trim leading and trailing spaces
      int index = classPath.indexOf(delim);

      // Iterate through the class path string and parse all the URLs
      String nextUrl = null;
      boolean done = false;
      Vector parsedUrls = new Vector();
      while (true) {
         if (index > 0) {
            nextUrl = classPath.substring(0, index);
            classPath = classPath.substring(index+1).trim();
            index = classPath.indexOf(delim);
         } else {
            nextUrl = classPath;
            done = true;
         }

         // Only URLs with the accepted suffix are allowed
         if (nextUrl.endsWith(messages[17])) {
            parsedUrls.addElement(nextUrl);
         } else {
            
            if (debug != null) debug.text(8192L,
                                          className, 
                                          messages[15],
                                          messages[20]);
            throw new JarException(messages[16]);
         }

         if (done) {
            String[] chainedUrls = new String[parsedUrls.size()];
            parsedUrls.copyInto(chainedUrls);
            if (debug != null) debug.exit(8192L, 
                        className, 
                        messages[19],
                        chainedUrls);
            return chainedUrls;
         }
      }

      
   }

   /**
    * Verify the certificate chain against the specified set of trusted
    * certificates. The critical extensions of the chain are checked, and
    * every certificate must be signed by the next one in the chain.
    * The signature of the last certificate is not checked if it is
    * identical with any trusted certificate.
    * @param chain Supposed chain of X509 Certficates to be verified
    * @param trustedCerts Trusted X509 Certificate
    */
   private boolean isChainTrusted(X509Certificate[] chain,
                                  X509Certificate[] trustedCerts) {
                                   
        if (debug != null) {
         
            debug.entry(8192L, 
                        className,
                        messages[28],
                        chain, 
                        trustedCerts); 
        }

      // Check the critical extensions and the signature of every
      // certificate in the chain
      for (int i=0; i<chain.length; i++) {
         // Get the current certificate
         X509Certificate cert = chain[i];

         // Check all the critical extensions of the current certificate
         // and that it is signed by the next certificate in the chain
         try {
            checkExtensions(cert, i);
            if (i < chain.length - 1) {
               cert.verify(chain[i + 1].getPublicKey());
            }
         } catch (Exception e) {
            
            if (debug != null) {
               
               debug.exception(8192L, 
                                className,
                                messages[26],
                                e); 
               debug.exit(8192L, 
                          className,
                          messages[25],
                          false); 
            }
            
            return false;
         }
      }

      // The chain is trusted if its last certificate is identical with
      // one of the given trusted certificates.
      X509Certificate lastCert = chain[chain.length - 1];

      for (int i=0; i<trustedCerts.length; i++) {
            if (lastCert.getSubjectDN().equals(trustedCerts[i].getSubjectDN()) &&
                lastCert.equals(trustedCerts[i])) {
                
                if (debug != null) debug.exit(8192L, 
                        className,
                        messages[27],
                        true); 
                return true;
            }
      }

      // Otherwise the chain is trusted only if the last certificate of the
      // chain is verified against one of the trusted certificate's public keys
      for (int i=0; i<trustedCerts.length; i++) {
          
         if (lastCert.getIssuerDN().equals(trustedCerts[i].getSubjectDN())) {
            try {
               lastCert.verify(trustedCerts[i].getPublicKey());
               if (debug != null) debug.exit(8192L, 
                              className,
                              messages[29],
                              true);   
                
               return true;
            } catch (Exception e) {
               if (debug != null) debug.exception(8192L, 
                              className,
                              messages[31],
                              e);  
            }
         }
      }
        
        if (debug != null) debug.exit(8192L, 
                           className,
                           messages[30],
                           false); 
      return false;
   }

   /**
    * Check all the contraints in a given certificate that have been
    * marked as critical.
    * @param cert X509 Certificate from which the extensions are checked
    * @param depth Position of the certificate from the beginning of a
    * certificate chain, the signer certificate being at position '0'.
    */
   private void checkExtensions(X509Certificate cert, int depth)
      throws Exception {

        if (debug != null) {
         
            debug.entry(8192L, 
                        className,
                        messages[8],
                        cert,
                        new Integer(depth)); 
        }

      // Obtain a reference to the set of critical extension OIDs
      Set critOidSet = cert.getCriticalExtensionOIDs();

      // Return silently if there are no critical extensions present
      if (critOidSet == null || critOidSet.size() == 0) {
         
         if (debug != null) {
            debug.exit(8192L, 
                       className,
                       messages[6]);
         }
         return;
      }
      
      // Verify the basic constraints for the current certificate
      checkBasicConstraints(cert, critOidSet, depth);
      
        if (debug != null) {
         
            debug.exit(8192L, 
                        className,
                        messages[7]);
        }
      
   }

   /**
    * Check the basic constraints on the current certificate if the
    * required extension is marked as critical: a certificate with a
    * non-negative path length constraint may have at most that many
    * certificates below it, not counting the signer.
    * @param cert Certificate from which the basic constraints need to be
    * verified
    * @param critSet Set of all the OIDs of the critical extensions
    * @param depth Position of the certificate from the beginning of a
    * certificate chain, the signer certificate being at position '0'.
    */
   private void checkBasicConstraints(X509Certificate cert, Set critSet,
                                      int depth)
      throws Exception {

        if (debug != null) {
            
            Object[] logInfo = new Object[3];
            logInfo[0] = cert;
            logInfo[1] = critSet;
            logInfo[2] = new Integer(depth);        
            debug.entry(8192L, 
                        className,
                        messages[12],
                        logInfo); 
        }

      final String requiredOid = new String(messages[14]);
      if (critSet == null || critSet.isEmpty()
          || !critSet.contains(requiredOid)) {
         
            if (debug != null) {             
               debug.exit(8192L, 
                                          className,
                                          messages[13]);
            }
            return;
      }
      
      int value = cert.getBasicConstraints();

      if (value < 0 || depth <= 0) {
            if (debug != null) {             
               debug.exit(8192L,
                          className,
                          messages[13]);
            }
         return;
      }

      int maxPathLength = depth - 1;

      if (maxPathLength > value) {
         
            if (debug != null) {
               
               debug.exit(8192L, 
                          className,
                          messages[9],
                          messages[11]);
            }
         throw new Exception(messages[10]);
      }
      
        if (debug != null) {
         
            debug.exit(8192L, 
                       className,
                       messages[13]);
        }
     
   }

   /**
    * Build an array consisting of the signing certificate chain from the
    * given Certificate array. The position of the signer certificate is
    * denoted by the current index position.
    * @param certs Certificate array containing all the certificates for
    * a particular entry in a JAR
    * @param index position with respect to all the entry Certificates,
    * from where the certificate chain must be built
    */
   private X509Certificate[] buildCertChain(Certificate[] certs, int index) {
      Vector chain = new Vector(3);

        if (debug != null) {
         
            debug.entry(8192L, 
                        className,
                        messages[35],
                        certs, 
                        new Integer(index)); 
        }

      if (index > certs.length - 1) {
         
            if (debug != null) {
               
               debug.exit(8192L,
                          className,
                          messages[36],
                          (X509Certificate[]) null);
            }
            
         return null;
      }

      int i;
      for (i=index; i < certs.length - 1; i++) {

         if (((X509Certificate) certs[i + 1]).getSubjectDN().equals(
            ((X509Certificate) certs[i]).getIssuerDN()))
            chain.addElement(certs[i]);
         else
            break;
      }
      chain.addElement(certs[i]);

      X509Certificate[] xchain = new X509Certificate[chain.size()];
      chain.copyInto(xchain);
        
        if (debug != null) {
         
            debug.exit(8192L,  
                       className,
                       messages[34],
                       xchain);
        }   
        
      return xchain;
   }

   /**
    * Returns the debug tracer.
    */
   static Debug getDebug() {
      return debug;
   }

   /**
    * Returns the class name used for tracing.
    */
   static String getClassName() {
      return className;
   }
}
