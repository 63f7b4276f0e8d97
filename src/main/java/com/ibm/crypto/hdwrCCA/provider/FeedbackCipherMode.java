/*
 * Implements a cipher feedback mode on top of another SymmetricCipher, using a feedback size in
 * bytes that never exceeds that cipher's block size. setCipher must run first: it fixes the block
 * size and allocates the keystream and shift-register buffers. One of the init methods then keys
 * the wrapped cipher and loads an IV, random or supplied by the caller, into the shift register.
 * encrypt and decrypt repeatedly encrypt the register through the wrapped cipher to get keystream,
 * XOR it with up to feedbackSize input bytes, and feed the ciphertext back into the register, so
 * state carries across calls until reset reloads the IV.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class FeedbackCipherMode extends SymmetricCipher implements FeedbackCipher{
  private final static String moduleName;
  /**
   * Holds the wrapped cipher's encryption of the shift register; sized to the block size by
   * setCipher and overwritten on every feedback step.
   */
  private byte[] keystream;
  /**
   * Feedback state fed to the wrapped cipher: starts as a copy of the IV and is refilled with
   * ciphertext bytes as data passes through.
   */
  private byte[] shiftRegister=null;
  private SymmetricCipher underlyingCipher;  
  /**
   * Kept so that reset can restore the shift register; getIV returns this same array rather than a
   * copy.
   */
  private byte[] iv=null;
  /**
   * Stays -1 until setCipher copies the wrapped cipher's block size, so every other method depends
   * on setCipher having run.
   */
  private int blockSize = -1;
  /**
   * Counted in bytes; getFeedbackSize reports it in bits, and setCipher lowers it to the block
   * size when it is larger.
   */
  private int feedbackSize = 8;  //8 bytes by default
  // Needed for trace
  private static Debug debug;
  // Needed for trace
  private static String debugTag;
  /** 
   *  All strings used by this class
   */
  private static final String strings[];

  // Decodes the strings used by this class and sets up tracing
  static {
    moduleName = decode("");
    // The encoded table has exactly as many entries as the decoded array; the indices used below
    // run from 0 to 51.
    String[] encoded = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", ""
    };
    String[] decoded = new String[52];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    strings = decoded;
    // debug may be null, which is why every trace call below is guarded.
    debug = Debug.getInstance(decode(""));
    debugTag = decode("");
  }

    FeedbackCipherMode() 
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[38]);
            debug.exit(16384L, debugTag, strings[37]);
        }
    }
    
    /**
     * size is in bytes, matching the default of 8; setCipher may still reduce it to the block
     * size.
     */
    FeedbackCipherMode(int size) 
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[27], 
                        new Integer(size));
        }
        feedbackSize = size;
        if (debug != null) {
            debug.exit(16384L, debugTag, strings[28]);
        }
    }
     /**
      * Returns the feedback mechanism.
      * 
      * @return the name of the feedback mechanism.
      */
      @Override
      public String getFeedback(){
          if (debug != null) {
              debug.entry(16384L, debugTag, strings[45]);
              debug.exit(16384L, debugTag, strings[46], 
                         strings[44]);
          }
          return strings[47];
      }

    /**
     * Returns the initialization vector.
     * 
     * @return the initialization vector for this feedback mechanism.
     */
    @Override
    public byte[] getIV()
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[32]);
            debug.exit(16384L, debugTag, strings[31], this.iv);
        }
        return iv;
    }
     /**
      * Rejects a null cipher or one with a non-positive block size before any buffers are
      * allocated, so later calls never run with an unusable wrapped cipher.
      */
     void setCipher(SymmetricCipher sc) throws NoSuchAlgorithmException 
     {
         if (debug != null) {
             debug.entry(16384L, debugTag, strings[40], sc);
         }
         if(sc!=null && (blockSize = sc.getBlockSize()) > 0){
            underlyingCipher = sc;
         } else {
            if (debug != null) {
                debug.text(16384L, debugTag, 
                           strings[43], 
                           strings[42]);
            }
            throw new NoSuchAlgorithmException(strings[39]);
         }
         // Both buffers are exactly one block long because the wrapped cipher always encrypts the
         // whole register into the whole keystream.
         keystream = new byte[blockSize];
         shiftRegister = new byte[blockSize];
         
         // ensure that feedbacksize <= blocksize
         if(feedbackSize > blockSize)
             feedbackSize = blockSize;
         
         if (debug != null) {
             debug.exit(16384L, debugTag, strings[41]);
         }
     }
     @Override
     int getBlockSize() 
     {
         if (debug != null) {
             debug.entry(16384L, debugTag, strings[29]);
             debug.exit(16384L, debugTag, strings[30], new Integer(blockSize));
         }
        return blockSize;
     }

     /**
      * Returns the feedback size.
      * 
      * @return an <code>int</code> that contains the feedback size, in bits.
      */
      int getFeedbackSize()
      {
          if (debug != null) {
              debug.entry(16384L, debugTag, strings[33]);
              debug.exit(16384L, debugTag, strings[34], 
                         new Integer(feedbackSize * 8));
          }
        // For example, the default of 8 bytes is reported as 64 bits.
        return feedbackSize * 8;
      }

     @Override
     void init(Key key)throws InvalidKeyException
     {
         if (debug != null) {
             debug.entry(16384L, debugTag, strings[1], key);
         }
         // The wrapped cipher is keyed only when the key's format does not match strings[3];
         // otherwise it keeps whatever key it already holds.
         if(key.getFormat().equalsIgnoreCase(strings[3])==false)
            underlyingCipher.init(key);
        // get a secure random for generation of the initialization vector
         SecureRandom rand = null;
         try{
            // If the named generator is unavailable, the catch below falls back to the default
            // SecureRandom rather than failing init.
            rand = SecureRandom.getInstance(strings[4]);
         } catch(NoSuchAlgorithmException e){
             if(debug!=null){
                 debug.exception(16384L, debugTag, strings[0], e);
             }
             // default to the JRE SecureRandom
             rand = new SecureRandom();
         }
         // generate the initialization vector
         iv = new byte[blockSize];
         // The fresh IV also becomes the starting shift register, and it stays in iv so that reset
         // and getIV see the same value.
         rand.nextBytes(iv);
         System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
         
         if (debug != null) {
             debug.exit(16384L, debugTag, strings[2]);
         }
     }

     /**
      * Initializes the cipher object with a key and an iv.
      *
      * @param key the secret key to used to initialize the feedback cipher.
      *
      * @param params the algorithm parameters. Currently only an IvParameterSpec 
      * object can be passed in.
      * @exception InvalidKeyException if the key is null.
      * @exception InvalidAlgorithmParameterException if the parameters are not an
      * IvParameterSpec or the IV has the wrong length for the key.
      */
     @Override
     void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, 
                                                     InvalidAlgorithmParameterException
      {
          if (debug != null) {
              debug.entry(16384L, debugTag, strings[17], key, 
                          params);
          }
         // Checked before getFormat is called, so a null key produces InvalidKeyException rather
         // than a NullPointerException.
         if(key==null){
             if(debug!=null){
                 debug.text(16384L, debugTag, 
                            strings[24], strings[13]);
             }
            throw new InvalidKeyException(strings[20]);
         }
         // As in init(Key), the wrapped cipher is keyed only when the format matches neither of
         // these two strings.
         if(key.getFormat().equalsIgnoreCase(strings[11])==false 
            && key.getFormat().equalsIgnoreCase(strings[19])==false)
            underlyingCipher.init(key);
         // if IVParameterSpec, handle separately
         if(params != null && params instanceof IvParameterSpec){
                // get the iv array
                iv = ((IvParameterSpec)params).getIV();
                
                // check whether a des cipher
                if(key instanceof DESKey || key instanceof DESedeKey){
                 // 8 bytes length expected for IV
                 if(iv==null || iv.length!=8){
                     if(debug!=null){
                         if(iv==null) debug.text(16384L, debugTag, 
                                                 strings[7], 
                                                 strings[14]);
                         else debug.text(16384L, debugTag, 
                                         strings[15], 
                                         strings[21] + iv.length);
                     }
                     // DES and DESede keys accept only an 8-byte IV; a null or wrong-length IV
                     // fails here before any state changes except the iv field.
                     throw new InvalidAlgorithmParameterException(strings[6]);
                 }
                } 
                else {
                    if(key instanceof AESKey){
                        // 16 bytes length expected for IV
                        if(iv==null || iv.length!=16){
                            if(debug!=null){
                                if(iv==null) debug.text(16384L, debugTag, 
                                                        strings[23], 
                                                        strings[25]);
                                else debug.text(16384L, debugTag, 
                                                strings[5], 
                                                strings[9] + iv.length);
                            }
                            // AES keys accept only a 16-byte IV.
                            throw new InvalidAlgorithmParameterException(strings[8]);
                        }
                    } else {
                        // Any other key type only produces a trace message, so its IV length is
                        // not checked here.
                        if(debug!=null){
                            debug.text(16384L, debugTag, 
                                       strings[12], strings[10] + key.getAlgorithm());
                        }
                    }
                }
                // Copies exactly blockSize bytes, so the register starts as the first block of the
                // supplied IV.
                System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
                if(debug != null) 
                    debug.exit(16384L, debugTag, strings[26]);
                return;
            }

            if(debug!=null){
                debug.text(16384L, debugTag, 
                           strings[22], 
                           strings[16]);
            }
            // Reached when params is null or is not an IvParameterSpec.
            throw new InvalidAlgorithmParameterException(strings[18]);

    
    }


    @Override
    public void reset()
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[35]);
        }
        // Restores the register to the IV so the next encrypt or decrypt starts a fresh stream; it
        // needs init to have set iv first.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(16384L, debugTag, strings[36]);
        }
    }
    @Override
    void encrypt(byte[] inBuf, int inOffset, int inSize,  byte[] out, int outOffset) 
        throws IllegalBlockSizeException
    {
        if (debug != null) {
            Object[] args=new Object[]{inBuf, new Integer(inOffset), new Integer(inSize), 
                                       out, new Integer(outOffset)};
            debug.entry(16384L, debugTag, strings[50], args);
        }
        // Example: with a 16-byte block and 8-byte feedback, numReg is 8; for inSize 20, full is 2
        // and nlast is 4, giving two 8-byte steps and one 4-byte step.
        int numReg = blockSize - feedbackSize;
       int full = inSize / feedbackSize;
       int nlast = inSize % feedbackSize;
       // if no shift required, optimization
       if(numReg == 0){
          // When feedback equals the block size, each step uses the whole keystream block and the
          // ciphertext replaces the whole register, so no shift is needed.
          while(full-- > 0){            
             // encrypt the shift register into keystream
             underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);       
             
             // Each input byte is read before its output slot is written, so in-place use with
             // equal offsets works.
             for(int i=0; i<blockSize; i++)
                out[i + outOffset] = shiftRegister[i] = (byte)(keystream[i] ^ inBuf[i + inOffset]);
             
             inOffset += feedbackSize;                       
             outOffset += feedbackSize;    
          }
          // A trailing partial step overwrites only the first nlast register bytes; the rest keep
          // the previous ciphertext and carry into the next call.
          if (nlast > 0) {
              // encrypt the shift register into keystream
              underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
      
              for(int i=0; i<nlast; i++)
                  out[i + outOffset] = shiftRegister[i] = 
                      (byte)(keystream[i] ^ inBuf[i + inOffset]);
          }
       } else {
       // Each step shifts out the oldest feedbackSize bytes and appends the new ciphertext at the
       // tail, so the register always holds the most recent ciphertext.
       while(full-- > 0){            
          // encrypt the shift register into keystream
         underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);      
         
         // shift the shift register 
         System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, numReg);
         
          // Only the first feedbackSize keystream bytes are used; the rest of the encrypted block
          // is discarded.
          for(int i=0; i<feedbackSize; i++)
              out[i + outOffset] = shiftRegister[i + numReg] = 
                  (byte)(keystream[i] ^ inBuf[i + inOffset]);
         
          inOffset += feedbackSize;                       
          outOffset += feedbackSize;                
        }
       // final iteration if required.
       if(nlast != 0){
          // encrypt the shift register into keystream
          underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
          
          // shift the shift register 
          System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, numReg);    
          
          // Only nlast tail bytes are replaced, so register positions past numReg + nlast keep
          // their values from before the shift.
          for(int i=0; i<nlast; i++)
              out[i + outOffset] = shiftRegister[i + numReg] = 
                  (byte)(keystream[i] ^ inBuf[i + inOffset]);
       }
       }
       
       if (debug != null) {
           debug.exit(16384L, debugTag, strings[51]);
       }
    }
     @Override
     void decrypt(byte inBuf[], int inOffset, int size,byte[] out, int outOffset) 
          throws IllegalBlockSizeException
     {
        if (debug != null) {
            Object[] args=new Object[]{inBuf, new Integer(inOffset), new Integer(size), 
                                       out, new Integer(outOffset)};
            debug.entry(16384L, debugTag, strings[48], args);
        }
         // Decryption mirrors encryption and also calls the wrapped cipher's encrypt, because the
         // keystream comes from the register, not from the ciphertext.
         int numReg = blockSize - feedbackSize;
        int full = size / feedbackSize;
        int nlast = size % feedbackSize;
        // if no shift required, optimization
        if(numReg == 0){
           while(full-- > 0){
              // encrypt the shift register into keystream
              underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);      
              
              for(int i=0; i<blockSize; i++){
                  // The register takes the ciphertext input, not the decrypted output, so
                  // decryption rebuilds the same register state the encryptor had.
                  shiftRegister[i] = inBuf[i + inOffset];
                  out[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
              }
              
              outOffset += feedbackSize;           
              inOffset += feedbackSize;                     
           }                         
           if (nlast > 0) {
      	  // encrypt the shift register into keystream
      	  underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
      	  
          // A partial final step updates only the first nlast register bytes, mirroring encrypt so
          // that the two sides stay in step across calls.
          for(int i=0; i<nlast; i++){
              shiftRegister[i] = inBuf[i + inOffset];
              out[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
          }
          }
        } else {
        // Shifting mode works like encrypt, except that the input ciphertext is appended at the
        // tail instead of the computed output.
        while(full-- > 0){
                  // encrypt the shift register into keystream
                  underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);      
                  
                  // shift the shift register 
                  System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, numReg);
                  
                  for(int i=0; i<feedbackSize; i++){
                      // The input byte is saved into the register before its output slot is
                      // written, so in-place decryption at equal offsets still reads the original
                      // ciphertext.
                      shiftRegister[i + numReg] = inBuf[i + inOffset];
                      out[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
                  }
                  
                  outOffset += feedbackSize;           
                  inOffset += feedbackSize;                
          }
          // final iteration if required.
          if(nlast != 0){
              // encrypt the shift register into keystream
              underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
              
              // shift the shift register 
              System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, numReg);
    
              
              // Mirrors the final partial step of encrypt, appending only nlast ciphertext bytes
              // after the shift.
              for(int i=0; i<nlast; i++){
                  shiftRegister[i + numReg] = inBuf[i + inOffset];
                  out[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
              }
          }
        }
          if (debug != null) {
              debug.exit(16384L, debugTag, strings[49]);
          }
     }

  /** 
   *  Decodes the specified String object
   */
  private static final String decode(String str) {
    // Cast the string into a char array
    char[] cA = str.toCharArray();
    // Decode the chars with a key that repeats every five positions
    for (int i = 0; i < cA.length; i++) {
      // The key cycles through five values by position, so equal characters at different positions
      // decode differently.
      int key;
      switch (i % 5) {
      case 0: key = 56; break;
      case 1: key = 98; break;
      case 2: key = 8; break;
      case 3: key = 104; break;
      default: key = 52; break;
      }
      // XOR is its own inverse, so applying the same routine again restores the input.
      cA[i] ^= (char) key;
    }
    // Interning returns the canonical String instance for the decoded text.
    return new String(cA).intern();
  }
}
