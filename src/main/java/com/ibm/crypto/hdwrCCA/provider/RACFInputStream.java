/*
 * Builds a serialized keystore image in memory, at construction time, from the records of a RACF
 * key ring, and then serves that image as a read-only byte stream. The constructor calls
 * loadEntries, which fetches the ring's records through RACF and turns each one into a
 * trusted-certificate entry or a hardware-key entry via getEntry. loadEntries then rebuilds each
 * key's certificate chain from the ring's own certificates. The constructor writes a header, a
 * magic number, a version, an entry count and the entries through a digesting object stream,
 * appends the digest, and keeps the bytes in ba. The read methods copy from ba and advance the
 * shared cursor current, while hexDump and formatHex only format bytes as text.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Mark and reset are not supported, so the image can be read once, front to back.
 */
public class RACFInputStream extends InputStream
{
  /**
   * Written right after the header object so that a reader can recognize the stream format.
   */
  private static final int JCERACFKS_MAGIC      = 306006735;
  private static final String EYE_CATCHER;
  /**
   * Written right after the magic number.
   */
  private static final int VERSION_1            = 1;
	/**
	 * Entries returned by loadEntries, in the order they are serialized.
	 */
	Vector entries = null;
  /**
   * Receives every byte of the serialized keystore; its contents are copied into ba.
   */
  ByteArrayOutputStream baos = null;
  ObjectOutputStream oos = null;
  /**
   * The complete serialized image. It stays null when no ring name is given, which makes the
   * constructor throw.
   */
  byte[] ba = null;
	/**
	 * Read cursor into ba. It only moves forward and never exceeds ba.length, because both read
	 * methods check or clamp against the bytes that remain.
	 */
	int current = 0;
  /**
   * Created in the constructor before loadEntries runs, because getEntry uses it to parse each
   * record's certificate.
   */
  CertificateFactory cf = null;
  /**
   * Tracing sink; every trace call in this class is guarded by a null check.
   */
  private static Debug debug;
  private static String className;

 /**
  * Loads the entries of a RACF key ring and serializes them
  * as a keystore stream.
  * 
  * @param owner owner of the key ring (upper-cased before use)
  * 
  * @param ringName key ring to load; nothing is loaded if null
  * 
  * @param pin password protecting the keys and the integrity digest;
  *  a default is used if null
  * 
  * @throws IOException if error
  */
  public RACFInputStream(String owner, String ringName, char pin[]) throws IOException
  {
    if (debug != null) debug.entry(16384L, className, strings[0], new Object[] {owner, ringName});

    char pwdArray[] = null;
    MessageDigest digest=null;

    // A null pin is replaced by a fixed default, so the digest and key protection always have a
    // password. A non-null pin is cloned, so later changes to the caller's array do not affect
    // this stream.
    if (pin == null) 
      pwdArray = strings[6].toCharArray();
    else
      pwdArray = pin.clone();

		if (owner != null)
      owner = owner.toUpperCase();

    // Without a ring name nothing is built, ba stays null, and the check at the end throws
    // IOException.
    if (ringName != null) {
      baos = new ByteArrayOutputStream();

      if (pwdArray != null) {	      
        try {
          // createDigest feeds the password into the digest before any keystore bytes pass through
          // it, so the final hash covers the password followed by the stream content.
          digest = createDigest(pwdArray);
        } catch (Exception e) {
          if (debug != null) debug.exception(16384L, className, strings[2], e);
          throw new IOException (e.getMessage());
        }
      }
      try {
      	// Any failure to get the factory aborts construction with an IOException that carries the
      	// original message.
      	cf = CertificateFactory.getInstance(strings[4]);
      } catch (Exception ce) {
      	if (debug != null) debug.exception(16384L, className, strings[8], ce);
      	throw new IOException (ce.getMessage());
      }

      // The DigestOutputStream sits between the object stream and baos, so every byte the object
      // stream emits to baos also updates the digest.
      if (pwdArray != null)
        oos = new ObjectOutputStream(new DigestOutputStream(baos, digest));
      else
        oos = new ObjectOutputStream(baos);

      // Entries are loaded before anything is written. A failure here aborts construction, so no
      // partial image is ever exposed.
      entries = loadEntries(owner, ringName, pwdArray);
      // Stream layout: header object, magic int, version int, entry count, each entry object, then
      // the raw digest bytes.
      oos.writeObject(strings[1]);

      // write magic number
      oos.writeInt(JCERACFKS_MAGIC);

      // write version number
      oos.writeInt(VERSION_1);

      // write how many entries there will be in the keystore
      oos.writeInt(entries.size());

      // write out entries
      for (int i=0; i<entries.size(); i++) {
        oos.writeObject(entries.elementAt(i));
      }
      if (pwdArray != null)
      {
        // digest() completes the hash and resets the digest; the resulting bytes are appended
        // after the last entry.
        byte[] digestBytes = digest.digest();
        oos.write(digestBytes);
      }
      
      // The flush pushes buffered object-stream data into baos before toByteArray takes its
      // snapshot.
      oos.flush();
      ba = baos.toByteArray();
      oos.close();
    }
    // ba is null here only when ringName was null.
    if (ba == null) 
    {
      if (debug != null) debug.text(16384L, className, strings[3], strings[5]);
      throw new IOException(strings[7]);
    }
    if (debug != null) debug.exit(16384L, className, strings[9]);
  }

	public int read(byte bytes[]) throws IOException
	{
    if (debug != null) debug.entry(16384L, className, strings[10], new Object[] {bytes});

		// Delegates with offset 0 and the whole array as the size, so a null array throws
		// NullPointerException.
		return read(bytes, 0, bytes.length);
	}


	public int read (byte bytes[], int offset, int size)  throws IOException
	{
    if (debug != null) debug.entry(16384L, className, strings[31], new Object[] {bytes, new Integer(offset), new Integer(size)});
    
    // If the array is shorter than the requested size, -1 is returned rather than an exception.
    // The offset is not checked here, so an offset plus size past the array's end makes arraycopy
    // throw IndexOutOfBoundsException.
    if (bytes.length<size) {
      return -1;
    }

    // end of data reached, or fewer bytes left than requested
    int remaining = ba.length - current;
    if (remaining <= 0) {
      return -1;
    }
    // Example: with ba of 100 bytes, current at 90 and size 32, remaining is 10. The call copies
    // 10 bytes, moves current to 100 and returns 10, and the next call returns -1.
    if (size > remaining) {
      size = remaining;
    }

		System.arraycopy(ba, current, bytes, offset, size);
		current += size;
    
    if (debug !=null) debug.exit(16384L, className, strings[30], size);
		return size;
	}

	public int read()  throws IOException
	{
    int nextByte;

    if (debug != null) debug.entry(16384L, className, strings[36]);
    
    if (current >= ba.length) {
      return -1;
    }
    // The mask maps the signed byte to 0–255, so a byte of 0xFF returns 255 and is not confused
    // with the -1 end marker.
    nextByte = ba[current] & 0xff;
		current++;
    
    if (debug !=null) debug.exit(16384L, className, strings[35], nextByte);
		return nextByte;
	}

  public int available() {
    // After a successful constructor ba is non-null and current never passes ba.length, so this
    // value never goes below zero.
    return ba.length-current;
  }

	public boolean markSupported()
	{
		return false;
	}

  public void close() throws IOException {
    // Closing a ByteArrayOutputStream has no effect, so ba and the cursor are untouched and reads
    // still succeed after close.
    baos.close();
  }

	/**
	 * Does nothing, which matches markSupported returning false.
	 */
	public synchronized void mark(int limit)
	{
	}

	public synchronized void reset() throws IOException
	{
		// Always throws, since the cursor cannot be moved back.
		throw new IOException(strings[19]);
	}

  /**
   * Fetches the ring's records for the owner, converts each one with getEntry, then extends every
   * key entry's one-certificate chain using the certificates found in the same ring. It returns
   * all converted entries; any conversion or chain error other than a CertificateException becomes
   * an IOException.
   */
  private Vector loadEntries(String owner, String ringName, char[] pwdArray) throws IOException {
    Object entry = null;
    Vector ringKeyRings = new Vector();
    Vector validRingKeyRings = new Vector();
    Iterator i = null;
    if (debug != null) debug.entry(16384L, className, strings[123], new Object[] {owner, ringName});
    RACF racf = new RACF();
    if (debug != null) {
      // RACF tracing is switched on only when this class is tracing.
      racf.setDebug(true);
    }
    
    int res;
    try {
      res = racf.getRecords(owner, strings[132], ringName);
    } catch (Exception e) {
      if (debug != null) debug.exception(16384L, className, strings[129], e);
      throw new IOException(e.getMessage());
    }
    // Records are converted only when getRecords returns 8 or less. A larger code leaves the list
    // empty, which gives an empty keystore rather than an error.
    if (res <= 8) {
    // Convert the RACF records into key and trusted certificate entries.
    Hashtable racfHashTable = racf.getRACFHashtable();
    // The hashtable keys are the aliases. Hashtable enumeration order is unspecified, so the order
    // of entries in the stream is not fixed.
    Enumeration e1 = racfHashTable.keys();
     while (e1.hasMoreElements()) {
       String alias = (String) e1.nextElement();
       if (debug != null) debug.text(16384L, className, strings[113], strings[119] + alias);
       // getEntry returns null for a missing record or a record without a certificate, and those
       // are skipped. Any other problem throws IOException and aborts the whole load.
       entry = getEntry(racfHashTable, alias, pwdArray);
       if (entry != null)  {
            ringKeyRings.addElement(entry); 
       } else {
         if (debug != null) debug.text(16384L, className, strings[103], strings[114] + alias + strings[133]);
       }
    }
    }
    
    ArrayList chainList = null;
    HashSet anchorList = null; 

    try {	
    // Collect the certificates and trust anchors used to build the chains.
    chainList = new ArrayList();	
    anchorList = new HashSet();
    for (Enumeration e =  ringKeyRings.elements(); e.hasMoreElements();) 
    {
      entry = e.nextElement();
      if (entry instanceof HWKeyEntryRACF)
      {
          if (debug != null) {
           debug.text(16384L, className, strings[126], strings[128]+((HWKeyEntryRACF) entry).chain[0].getClass().getName());
           debug.text(16384L, className, strings[112],strings[127] + ((HWKeyEntryRACF) entry).alias);
         }
          // Save an HWKey as a certificate.
          chainList.add(((HWKeyEntryRACF) entry).chain[0]);  
      } else if (entry instanceof TrustedCertEntryRACF) {
        if (debug != null) {
         debug.text(16384L, className, strings[102], strings[107] +((TrustedCertEntryRACF) entry).cert.getClass().getName());
         debug.text(16384L, className, strings[124], strings[131] +((TrustedCertEntryRACF) entry).alias);
        }
        // Save a trusted certificate as a trust anchor and
        // in the certificate list
        anchorList.add(new TrustAnchor((X509Certificate) ((TrustedCertEntryRACF) entry).cert, null));
        chainList.add(((TrustedCertEntryRACF) entry).cert);  
      } // if entry type
    } //for each entry
    // loop again creating chain and attach to key 
    for ( Enumeration e1 =  ringKeyRings.elements(); e1.hasMoreElements();) 
    {
      entry = e1.nextElement();
      
      if (entry instanceof HWKeyEntryRACF) 
      {
        if (debug != null) debug.text(16384L, className, strings[111], strings[120] + ((HWKeyEntryRACF) entry).alias);
          CertificateChainBuilder ccb = null;
          try {
            X509Certificate cert = (X509Certificate) ((HWKeyEntryRACF) entry).chain[0];
            ccb = new CertificateChainBuilder ();
            // The chain is built from the key's certificate and the shared pool. A
            // CertificateException jumps to the handler below, which still keeps the entry.
            ccb.setCertificateChain(cert, chainList); 

            if (ccb != null) 
            {
              int index; 
              if (entry instanceof HWKeyEntryRACF) {
                 List jdkChain = ccb.getChain();
                 index = 0;
                 // Size of full chain is one larger than what is returned for a chain. The end 
                 // of the chain is the TrustAnchor.
                 ((HWKeyEntryRACF) entry).chain = new X509Certificate[jdkChain.size()+1];
                for (i = jdkChain.iterator(); i.hasNext();) 
                {
                   ((HWKeyEntryRACF) entry).chain[index++] = (X509Certificate)i.next();
                }
                ((HWKeyEntryRACF) entry).chain[index] = ccb.getTrustAnchor(); 
              }
               if (debug != null) debug.text(16384L, className, strings[136], strings[104] + ((HWKeyEntryRACF) entry).alias);
               validRingKeyRings.addElement(entry);
            } else {
               if (debug != null) debug.text(16384L, className, strings[121], strings[115] + ((HWKeyEntryRACF) entry).alias);
               validRingKeyRings.addElement(entry);
            }
          } catch (CertificateException ce) { // Key not validated with chain
            if (debug != null) {
              debug.exception(16384L, className, strings[109], ce);
              debug.text(16384L, className, strings[134], strings[117] +  ce.getMessage());
            }
            if (debug != null) debug.text(16384L, className, strings[116], strings[105] +  ((HWKeyEntryRACF) entry).alias);
            // A key whose chain could not be built is still included, so a bad chain does not drop
            // the key.
            validRingKeyRings.addElement(entry); //include here 
          }
        }
         else if (entry instanceof TrustedCertEntryRACF)
        {
          if (debug != null) debug.text(16384L, className, strings[108], strings[125] + ((TrustedCertEntryRACF)entry).alias);
          validRingKeyRings.addElement(entry); //include here
        }        
      } // Find valid by processing all key entries
    }catch (InvalidAlgorithmParameterException ia)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[101], ia);
        debug.text(16384L, className, strings[122], strings[106]);
      }
     
      throw new IOException(strings[130]);

    }catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, strings[110], e);
        debug.text(16384L, className, strings[135], e.getMessage());
      }
      
      throw new IOException(e.getMessage());
    }

    if (debug != null) debug.exit(16384L, className, strings[118], validRingKeyRings);
    return validRingKeyRings;
  }

  /**
* Returns a String containing the Hex and Character representation of the bytes.
*
* @param bytes the total array of bytes to print
*/
String hexDump(byte[] bytes) {
   // Dumps bytes 16 per row as hex text, with the decoded row characters appended at the end of
   // each full row and after the final partial row.
   StringBuffer octets = new StringBuffer(bytes.length+100);

   String spaces = strings[26];

   octets.append(strings[28]+bytes.length+strings[22]+strings[24]);
   for (int i=0; i<bytes.length; i++) {
         // Hex digits
         byte b=bytes[i];
         int v=new Byte(b).intValue() & 0xff;

         if( v < 0x10 ) {
            octets.append("");
         }
         // toHexString of the unsigned value gives one digit for values below 0x10 and two digits
         // otherwise.
         octets.append(Integer.toHexString(v));

         try {
         if( (i % 16) == 15 ){
            octets.append(strings[21] + new String(bytes, i-15, 16, strings[23]) + strings[20]);
         } else {
            if( (i + 1) == bytes.length ){
               // Pads the last partial row so its character column lines up. Example: with 20
               // bytes, the last index is 19 and 19 % 16 is 3, so the padding starts at index 6 of
               // spaces and bytes 16 to 19 are then decoded.
               octets.append(spaces.substring((i%16)*2 +i%16/4));
               octets.append(new String(bytes, i-i%16, i%16+1,strings[25]) + strings[27]);
            } else {
               // Inside a row, a gap follows every fourth byte.
               if( (i % 4) == 3 )
               octets.append(" ");   // gap 
            }
         }
        }
        catch(Exception e) {
            // A decoding failure is traced and that row's text is skipped, while the hex dump
            // continues.
            if (debug != null) debug.exception(16384L, className, strings[29], e);
          }
   }
   return octets.toString();
}
  	/**
  	 * Converts the record stored under alias into a TrustedCertEntryRACF for usage 2, or an
  	 * HWKeyEntryRACF for usage 8 with key type 1, 2 or 3. A missing record or missing certificate
  	 * returns null, and every other unsupported case throws IOException.
  	 */
  	public Object getEntry(Hashtable keyRecords, String alias, char[] pwdArray) throws IOException {
      if (debug != null) debug.entry(16384L, className, strings[71], keyRecords, alias);
		// Falls back to a fixed default password. When called from loadEntries the array is
		// already non-null.
		if (pwdArray == null) {
			pwdArray = strings[40].toCharArray(); 
		}
		RACFObject keyRecord = (RACFObject) keyRecords.get(alias);
		 if (keyRecord == null) {
		    if (debug != null)  {
		      debug.text(16384L, className, strings[95], strings[49] + alias);
		      debug.exit(16384L, className, strings[61], null);
		    }
		    return null;
		  }
		 
		  if (keyRecord.getCert() == null) {
		    if (debug != null) {
		    	debug.text(16384L, className, strings[50], strings[51] + alias);
		    	debug.exit(16384L, className, strings[64], null);
		    }
		    
		    return null;
		  }
		  
		  X509Certificate x509cert = null;
		  
		  try {
		   // Every entry kind needs the parsed certificate, so a parse failure aborts the entry
		   // with IOException.
		   x509cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(keyRecord.getCert()));
		  } catch (Exception e1) {
		    if (debug != null)  {
		      debug.text(16384L, className, strings[70], strings[67]+e1.toString()+strings[91]);
		      debug.exception(16384L, className, strings[93], e1);
		    } 
		    throw new IOException(e1.getMessage());
		  }
		 
      if (debug != null)
      {
        debug.text(16384L, className, strings[48], strings[76] + alias + strings[42]);
        debug.text(16384L, className, strings[69], strings[99] + alias + strings[57] + keyRecord.getUsage());
      }

	// usage 2: trusted certificate entry
    if (keyRecord.getUsage() == 2) { 
      if (debug != null) {
        debug.text(16384L, className, strings[90], strings[55] + alias + strings[96]);
      }
			TrustedCertEntryRACF tcer = new TrustedCertEntryRACF();
      tcer.alias = new String(alias); 
      tcer.certOwner = keyRecord.getCertOwner();
      // The date is the time of loading, not a value taken from the record.
      tcer.date = new Date();	
			tcer.cert = x509cert;
			if (debug != null) debug.exit (16384L, className, strings[63], tcer);
			return tcer;	
	}

	  else if (keyRecord.getUsage() == 8) {
      // A zero key length is rejected before any key material is decoded.
      if (keyRecord.getKeyLength() == 0) {
        if (debug != null) {
          debug.text(16384L, className, strings[47], strings[38] + alias + strings[84]);
        }
        throw new IOException(strings[85] + alias + strings[56]);
      }
      if (debug != null) {
        debug.text(16384L, className, strings[68], strings[74] + alias + strings[39]);
      }

      // For key types 2 and 3 the record's key bytes are already a hardware token. They are
      // wrapped in a key spec, turned into a hardware private key, and only the token is stored,
      // encrypted with the password.
      if ( (keyRecord.getKeyType() == 2) ||
          (keyRecord.getKeyType() == 3) ) {
        if (debug != null) {
        	debug.text(16384L, className, strings[89], strings[98] + alias + strings[72] + keyRecord.getKeyType() + strings[92]);
        }

    // the record holds a hardware key token
    HWKeyEntryRACF hwke = new HWKeyEntryRACF();
    hwke.date = new Date();
    hwke.alias = new String(alias);
	  hwke.certOwner = keyRecord.getCertOwner();
    X509Certificate certArray[] = new X509Certificate[1];
    certArray[0] = x509cert;
    hwke.chain = certArray;
    hwke.keyType = keyRecord.getKeyType();

      try {
        RSAPrivateHWKeySpec hwKeySpec = new RSAPrivateHWKeySpec(keyRecord.getKey(), (byte)0);
        KeyFactory kf;
        // The factory's algorithm and provider depend on whether the provider named by strings[81]
        // is installed.
        if (Security.getProvider(strings[81]) == null) {
          kf = KeyFactory.getInstance(strings[65], strings[82]);
        } else {
          kf = KeyFactory.getInstance(strings[77], strings[78]);
        }
        PrivateKey hardwareKey = kf.generatePrivate(hwKeySpec);
        hwke.encToken = new KeyProtector(pwdArray).protect(((RSAPrivateHWKey) hardwareKey).getToken());
        hwke.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey) hardwareKey).getType(), ((RSAPrivateHWKey) hardwareKey).getUsage());
        // A token-type key has no external token and no clear key to keep.
        hwke.externalKeyToken = null;
        hwke.encodedPrivateKey = null;
      }
      catch (Exception e1) {
        if (debug != null) debug.exception(16384L, className, strings[46], e1);
        throw new IOException(e1.getMessage());
      }

	if (debug != null) {
    	debug.exit(16384L, className, strings[86], hwke);
	}

      return hwke;
      }

      else if (keyRecord.getKeyType() == 1) {
        if (debug != null) {
        	debug.text(16384L, className, strings[66], strings[54] + alias + strings[52]);
        }
        
    // the record holds a clear PKCS#8 private key
    HWKeyEntryRACF hwke;
    
      try {
    hwke = new HWKeyEntryRACF();
    hwke.date = new Date();
    hwke.alias = new String(alias);
	  hwke.certOwner = keyRecord.getCertOwner();
    X509Certificate certArray[] = new X509Certificate[1];
    certArray[0] = x509cert;
    hwke.chain = certArray;
    hwke.keyType = keyRecord.getKeyType();

        // For key type 1 the record holds a clear PKCS#8 key. It is decoded, converted into a
        // hardware key paired with the certificate's public key, and then stored in several
        // password-protected forms.
        PKCS8EncodedKeySpec cryptoKeySpec = new PKCS8EncodedKeySpec(keyRecord.getKey());
        KeyFactory kf = KeyFactory.getInstance(strings[100], strings[83]);
        RSAPrivateKey unProtectedKey = (RSAPrivateKey) kf.generatePrivate(cryptoKeySpec);

        KeyPairUtils kpUtil = new KeyPairUtils();
        // The key size given to KeyPairUtils is the bit length of the private exponent, and the
        // key attributes are fixed at 0x02 and 0x04.
        kpUtil.initialize(unProtectedKey.getPrivateExponent().bitLength(), null, new RSAKeyHWAttributes((byte)0x02,(byte)0x04), null);
        RSAPrivateHWKey hardwareKey_Priv = (RSAPrivateHWKey) kpUtil.generatePrivateHWKey(x509cert.getPublicKey(), unProtectedKey);

        hwke.keyAttribs = new RSAKeyHWAttributes(hardwareKey_Priv.getType(), hardwareKey_Priv.getUsage());

        KeyProtector keyPro = new KeyProtector(pwdArray);
        hwke.encToken = keyPro.protect(hardwareKey_Priv.getToken());

        // The external token is protected and stored only when the hardware key provides one.
        byte[] externalKeyfragment = hardwareKey_Priv.getExternalKeyToken();
        if (externalKeyfragment != null) {
          if (debug != null) debug.text(16384L, className, strings[88], strings[75]);
          hwke.externalKeyToken = keyPro.protect(externalKeyfragment);
        } else {
          if (debug != null) debug.text(16384L, className, strings[45], strings[94]);
          hwke.externalKeyToken = null;
        }

    // The original PKCS#8 bytes are also kept, protected with the same KeyProtector as the token.
    hwke.encodedPrivateKey = keyPro.protect(keyRecord.getKey());

    } // inner try
      catch (Exception e1){
      if ( debug != null)
      {
      debug.text(16384L, className, strings[62], strings[41] + e1.toString() +strings[59]);
      debug.exception(16384L, className, strings[87], e1);
      }
      throw new IOException(e1.getMessage());
      }
 
	if (debug != null) {
    	debug.exit(16384L, className, strings[86], hwke);
	}

      return hwke;
    }
      else {
        if (debug != null)
        	debug.text(16384L, className, strings[43], strings[79] + alias + strings[44]);
        // Key types other than 1, 2 and 3 are rejected.
        throw new IOException(strings[37] + alias + strings[73]);
      }
  }
  else {
    if (debug != null)
    	debug.text(16384L, className, strings[60], strings[58] + alias + strings[80]);
    // Usages other than 2 and 8 are rejected.
    throw new IOException(strings[97] + alias + strings[53]);
    }
  }

  /**
   * Returns a digest already seeded with the password and a fixed string. The caller then feeds it
   * the keystore bytes.
   */
  private MessageDigest createDigest(char[] pwdArray) throws NoSuchAlgorithmException, UnsupportedEncodingException
 {
    MessageDigest digest = null;
    try {
      // The algorithm and provider depend on whether the provider named by strings[18] is
      // installed. If the chosen provider is missing, the code falls back to the algorithm in
      // strings[13] from any installed provider.
      if ( Security.getProvider(strings[18]) == null) {
          digest = MessageDigest.getInstance(strings[16], strings[11]);
        } else { 
          digest = MessageDigest.getInstance(strings[17], strings[14]);
        }
    } catch (NoSuchProviderException ne) {
          digest = MessageDigest.getInstance(strings[13]); 
    }
    // Each char becomes two big-endian bytes. For example, 'A' (0x0041) gives 0x00 then 0x41, so
    // the byte array is twice the char count.
    byte pdb[] = new byte[pwdArray.length*2];
    for (int i=0,j=0; i<pwdArray.length; ++i) {
      pdb[j++]=(byte)(pwdArray[i] >> 8);
      pdb[j++]=(byte) pwdArray[i];
    } 
    digest.update(pdb);
    // The password bytes are zeroed right after hashing, so this copy does not outlive the call.
    for (int i=0; i<pdb.length; ++i) {
      pdb[i] = 0;
    } 
    // The fixed string, encoded with the charset in strings[15], goes in after the password. The
    // resulting hash input is password bytes, then this string, then the stream.
    digest.update(strings[12].getBytes(strings[15]));
    return digest;
  }
  
  /**
	* Simple formatting for an array of bytes
	* into ASCII formatted output. Returns a 
	* <code>String</code> value.
	* 
	* @param data the byte array to be displayed
	* @param width the length, in bytes, of each formatted line
	* @param compact 'true' to remove leading offset and ASCII
	* characters in output line.
	* 
	*/
	static String formatHex(byte data[], int width, boolean compact) {
		String strOutput = new String();
		StringBuffer sbOutput = new StringBuffer();

		for (int i = 0; i < data.length; i++) {
			// print offset of each <width> group of bytes
			if (((i % width == 0)&!compact))
				strOutput =
					strOutput.concat(
						Integer.toHexString((i & 0x0ffff) | 0x10000)
							.substring(1, 5)
							+ strings[34]);

			// print hex format of the current byte value
			strOutput =
				strOutput.concat(
					Integer.toHexString((data[i] & 0xff) | 0x100).substring(
						1,
						3));

			// print a space to separate fours
			if (((i > 1)
				& ((i + 1) % 4 == 0)))
				strOutput = strOutput.concat(" ");

			// before we start the next line of data, close group
			if ((i % width == width - 1)|(i==data.length-1)) {
				// pad the last line of hex codes to match character offset
				for (int counter = width - i % width; counter > 1; counter--) {
					// Pads the width - 1 - i % width missing byte slots. Example: with width 16
					// and the last i at 9, counter runs from 7 down to 2, giving six pads for
					// slots 10 to 15.
					strOutput = strOutput.concat(strings[33]);
					// print extra space after each four bytes
					if (counter % 4 == 0) {
						strOutput = strOutput.concat(" ");
					}
				} 
				// now we need to print the character representation of the data
				if (!compact) strOutput = strOutput.concat(strings[32]);
				// In non-compact mode this prints the row's bytes from the row start through i.
				// Bytes from 0x20 to 0x7E appear as characters.
				for (int j = i / width * width;
					(j < (data.length < i + 1 ? data.length : i + 1) & !compact);
					j++) { // if value is printable...
					if ((data[j] >= 0x20) & (data[j] <= 0x7E)) {
						strOutput =
							strOutput.concat(String.valueOf((char) data[j]));
					} else {
						strOutput =
							strOutput.concat("");
					}

				}
				// Each row ends with a newline, and the return adds one more after the last row.
				strOutput = strOutput.concat("\n");
			}
		}
		return strOutput.concat("\n");
	}

  // Decodes a string constant: each char is XORed with a five-value repeating key.
  private static String decode(String encoded)
  {
    // XOR with the same repeating key reverses itself, so applying this twice returns the input.
    char tmpC[] = encoded.toCharArray();
    for (int i = 0, n = tmpC.length; i < n; i++)
    {
      int tmpJ;
      switch (i % 5)
      {
        case 0:
          tmpJ = 124;
          break;
        case 1:
          tmpJ = 63;
          break;
        case 2:
          tmpJ = 82;
          break;
        case 3:
          tmpJ = 120;
          break;
        default:
          tmpJ = 12;
      }
      tmpC[i] = (char)(tmpC[i] ^ tmpJ);
    }
    // Interning makes equal constants share one String instance.
    return new String(tmpC).intern();
  }

    /**
     * Lookup table of constants used throughout as trace labels, messages, header text and
     * algorithm, provider and charset names, addressed by fixed index.
     */
    private static final String[] strings;
static
{
   EYE_CATCHER = decode("");

   // Holds 137 entries, indexes 0 to 136, which covers the highest index used in the class.
   String s[] = new String[137];
   s[0] = decode("");
   s[1] = decode("");
   s[2] = decode("");
   s[3] = decode("");
   s[4] = decode("");
   s[5] = decode("");
   s[6] = decode("");
   s[7] = decode("");
   s[8] = decode("");
   s[9] = decode("");
   s[10] = decode("");
   s[11] = decode("");
   s[12] = decode("");
   s[13] = decode("");
   s[14] = decode("");
   s[15] = decode("");
   s[16] = decode("");
   s[17] = decode("");
   s[18] = decode("");
   s[19] = decode("");
   s[20] = decode("");
   s[21] = decode("");
   s[22] = decode("");
   s[23] = decode("");
   s[24] = decode("");
   s[25] = decode("");
   s[26] = decode("");
   s[27] = decode("");
   s[28] = decode("");
   s[29] = decode("");
   s[30] = decode("");
   s[31] = decode("");
   s[32] = decode("");
   s[33] = decode("");
   s[34] = decode("");
   s[35] = decode("");
   s[36] = decode("");
   s[37] = decode("");
   s[38] = decode("");
   s[39] = decode("");
   s[40] = decode("");
   s[41] = decode("");
   s[42] = decode("");
   s[43] = decode("");
   s[44] = decode("");
   s[45] = decode("");
   s[46] = decode("");
   s[47] = decode("");
   s[48] = decode("");
   s[49] = decode("");
   s[50] = decode("");
   s[51] = decode("");
   s[52] = decode("");
   s[53] = decode("");
   s[54] = decode("");
   s[55] = decode("");
   s[56] = decode("");
   s[57] = decode("");
   s[58] = decode("");
   s[59] = decode("");
   s[60] = decode("");
   s[61] = decode("");
   s[62] = decode("");
   s[63] = decode("");
   s[64] = decode("");
   s[65] = decode("");
   s[66] = decode("");
   s[67] = decode("");
   s[68] = decode("");
   s[69] = decode("");
   s[70] = decode("");
   s[71] = decode("");
   s[72] = decode("");
   s[73] = decode("");
   s[74] = decode("");
   s[75] = decode("");
   s[76] = decode("");
   s[77] = decode("");
   s[78] = decode("");
   s[79] = decode("");
   s[80] = decode("");
   s[81] = decode("");
   s[82] = decode("");
   s[83] = decode("");
   s[84] = decode("");
   s[85] = decode("");
   s[86] = decode("");
   s[87] = decode("");
   s[88] = decode("");
   s[89] = decode("");
   s[90] = decode("");
   s[91] = decode("");
   s[92] = decode("");
   s[93] = decode("");
   s[94] = decode("");
   s[95] = decode("");
   s[96] = decode("");
   s[97] = decode("");
   s[98] = decode("");
   s[99] = decode("");
   s[100] = decode("");
   s[101] = decode("");
   s[102] = decode("");
   s[103] = decode("");
   s[104] = decode("");
   s[105] = decode("");
   s[106] = decode("");
   s[107] = decode("");
   s[108] = decode("");
   s[109] = decode("");
   s[110] = decode("");
   s[111] = decode("");
   s[112] = decode("");
   s[113] = decode("");
   s[114] = decode("");
   s[115] = decode("");
   s[116] = decode("");
   s[117] = decode("");
   s[118] = decode("");
   s[119] = decode("");
   s[120] = decode("");
   s[121] = decode("");
   s[122] = decode("");
   s[123] = decode("");
   s[124] = decode("");
   s[125] = decode("");
   s[126] = decode("");
   s[127] = decode("");
   s[128] = decode("");
   s[129] = decode("");
   s[130] = decode("");
   s[131] = decode("");
   s[132] = decode("");
   s[133] = decode("");
   s[134] = decode("");
   s[135] = decode("");
   s[136] = decode("");
   strings = s;

   // Every use of debug is null-checked, so a null result here turns all tracing off.
   debug = Debug.getInstance(decode(""));
   className = decode("");
}

}
