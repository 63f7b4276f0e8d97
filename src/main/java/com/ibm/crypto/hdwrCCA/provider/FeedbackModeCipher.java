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

/**
* This class represents a feedback mode cipher object. The
* underlying block cipher encrypts a feedback register to produce
* the key stream that is combined with the input.
*/

class FeedbackModeCipher extends SymmetricCipher
  implements FeedbackCipher {
  private static final String defaultFeedback;

  private byte[] iv = null;
  private SymmetricCipher cipher;
  private byte[] feedbackRegister = null;
  private int blockSize = -1;        // cached block size in bytes
  private int feedbackSize = 8;      // feedback in bytes
  private byte[] keyStream;  // to store encryption of feedback register contents

  private static Debug debug;
  private static String className;

  static {
  	defaultFeedback = decode("");
  	String[] fullycoded = new String[] {
  		"", "", "", "", "", "", "", "", "", "",
  		"", "", "", "", "", "", "", "", "", "",
  		"", "", "", "", "", "", "", "", "", "",
  		"", "", "", "", "", "", ""
  	};
  	for (int i = 0; i < fullycoded.length; i++) {
  		fullycoded[i] = decode(fullycoded[i]);
  	}
  	messages = fullycoded;
  	debug = Debug.getInstance(decode(""));
  	className = decode("");
  }

  private static final String[] messages;

  // removes the XOR mask from an obfuscated string literal
  private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int k = 0; k < chars.length; k++) {
          int mask;
          switch (k % 5) {
              case 0:
                  mask = 29;
                  break;
              case 1:
                  mask = 127;
                  break;
              case 2:
                  mask = 56;
                  break;
              case 3:
                  mask = 60;
                  break;
              default:
                  mask = 76;
                  break;
          }
          chars[k] = (char) (chars[k] ^ mask);
      }
      return new String(chars).intern();
  }

  /**
  * Creates a feedback cipher with the default feedback size
  * of 8 bytes.
  *
  */
  public FeedbackModeCipher() {
      // no setting of 'cipher' here. We'll need to wait until
      // we initiate the Cipher with the algorithm and provider
      // later.
      //
      // this will result in the 'feedbackRegister' also being null
      // until setCipher is later called.
      if (debug != null) {
          debug.entry(16384L, className, messages[20]);
	  debug.exit(16384L, className, messages[21]);
      }
  }

  /**
  * Creates a feedback cipher, with a specific feedback size.
  *
  * @param feedbackSize the number of bytes to feed back in each
  * stage.
  *
  */
  public FeedbackModeCipher(int feedbackSize) {

      if (debug != null) {
        debug.entry(16384L, className, messages[32],
     	        new Integer(feedbackSize));
      }

      this.feedbackSize = feedbackSize;
      if (debug != null) {
           debug.exit(16384L, className, messages[31]);
      }
  }

  @Override
  public String getFeedback() {
      if (debug != null) {
        debug.entry(16384L, className, messages[35]);
      }
      if (debug != null) {
           debug.exit(16384L, className, messages[36], messages[34]);
      }
      return messages[33];
  }

  void setCipher(SymmetricCipher c) throws NoSuchAlgorithmException {

     if (debug != null) {
	   debug.entry(16384L, className, messages[26], c);
     }

     if ((c == null) || ((blockSize = c.getBlockSize()) <= 0)) {
     	if (debug != null) {
     		debug.text(16384L, className, messages[29], messages[30]);
     	}
     	throw new NoSuchAlgorithmException(messages[27]);
     }
     else {
   	this.cipher = c;

   	keyStream = new byte[blockSize];
   	feedbackRegister = new byte[blockSize];
   	
   	if (feedbackSize > blockSize) {
   	    feedbackSize = blockSize;  // auto-shrink the feedback width
   	}
   	
     }
     if (debug != null) {
              debug.exit(16384L, className, messages[28]);
     }
  }

  @Override
  public byte[] getIV() {
     if (debug != null) {
         debug.entry(16384L, className, messages[18]);
     }

     if (debug != null) {
         debug.exit(16384L, className, messages[19], iv);
     }

     return iv;
  }

  /**
  * getBlockSize returns cipher block size
  *
  * @return Cipher block size, in bytes
  */
  @Override
  public int getBlockSize() {
     if (debug != null) {
         debug.entry(16384L, className, messages[24]);
     }
     if (debug != null) {
         debug.exit(16384L, className, messages[25], blockSize);
     }
     return blockSize;
  }

  public int getStreamUnitSize() {
     if (debug != null) {
         debug.entry(16384L, className, messages[0]);
     }
     if (debug != null) {
         debug.exit(16384L, className, messages[1],
                    new Integer(feedbackSize * 8));
     }
     return feedbackSize * 8;
  }

  @Override
  void init(Key key) throws InvalidKeyException {
        if (debug != null) {
        	debug.entry(16384L, className, messages[13], key);
        }
        // pass on the key
        cipher.init(key);

        // seed the feedback register
        SecureRandom random = null;
        try {
           random = SecureRandom.getInstance(messages[15]);
        } catch (NoSuchAlgorithmException nsae) {
           if (debug != null) {
                debug.exception(16384L, className, messages[14], nsae);
           }
           // try with defaults
           random = new SecureRandom();
        }
        iv = new byte[blockSize];
        random.nextBytes(iv);
        // save bytes of feedback-register
        System.arraycopy(iv, 0,
                   feedbackRegister, 0, blockSize);
        if (debug != null) {
          debug.exit(16384L, className, messages[12]);
        }
  }
  
  @Override
  void init(Key key, AlgorithmParameterSpec spec)
                         throws InvalidKeyException,
                         InvalidAlgorithmParameterException {
       if (debug != null) {
           debug.entry(16384L, className, messages[8], key, spec);
       }
        // pass on the key
       cipher.init(key);

       if ((spec != null) && 
           (spec instanceof IvParameterSpec)) {
           IvParameterSpec ivSpec = (IvParameterSpec)spec;

           // cache the desired initialization vector for reset()
           iv = ivSpec.getIV();

           if ((iv == null) || (iv.length != blockSize)) {
             if (debug != null) {
                 debug.text(16384L, className, messages[4], messages[3]);
             }
             throw new 
             InvalidAlgorithmParameterException(messages[7]);
           }
           System.arraycopy(iv, 0,
                        feedbackRegister, 0,
                        feedbackRegister.length);
           if (debug != null) {
                debug.exit(16384L, className, messages[5]);
           }
       } else {
	if (debug != null) {
            debug.text(16384L, className, messages[9], messages[6]);
        }
        throw new 
        InvalidAlgorithmParameterException(messages[2]);
       }
  }
  
  // Restore the feedback register from the cached IV.
  //
  @Override
  public void reset() {
     if (debug != null) {
         debug.entry(16384L, className, messages[16]);
     }

     System.arraycopy(iv, 0,
     		feedbackRegister, 0, feedbackRegister.length);

     if (debug != null) {
         debug.exit(16384L, className, messages[17]);
     }
  
  }
  
  @Override
  void encrypt(byte[] in, int inOfs, int len,
                            byte[] out, int outOfs)
                       throws IllegalBlockSizeException {
  	
  	// fblocks = number of full feedback units to encrypt
  	// remainder = number of bytes in the remainder
  	int shiftnum = blockSize - feedbackSize;
  	int fblocks = len/feedbackSize;
  	int remainder = len%feedbackSize;

  	if (debug != null) {
      		Object[] args = new Object[5];
      		args[0] = in;
      		args[1] = new Integer(inOfs);
      		args[2] = new Integer(len);
      		args[3] = out;
      		args[4] = new Integer(outOfs);
      		debug.entry(16384L, className, messages[23], args);
        }

  	if (shiftnum == 0) {
  		int i, k;
  		// feedback width equals the block size
  		for (i = fblocks; i > 0; i--, inOfs += feedbackSize, outOfs += feedbackSize) {
			// Encrypt the feedback
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
			
			// Generate the ciphertext by combining the plaintext
			// with the encrypted feedback
			for (k = 0; k < feedbackSize; k++) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}
			// Set the encrypted feedback into the feedback-register.
			System.arraycopy(keyStream, 0, feedbackRegister, 0, feedbackSize);
		}
		
		// Encrypt the last partial block, if there is one
		if (remainder > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
			for (k = 0; k < remainder; ++k) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}
				
			System.arraycopy(keyStream, 0, feedbackRegister, 0, feedbackSize);		
		}
  	}
  	else {
  		// feedback width smaller than the block size
  		for (; fblocks > 0; fblocks--, inOfs += feedbackSize, outOfs += feedbackSize) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
			
			// generate the ciphertext by combining the plaintext
			// with the encrypted feedback
			for (int k = 0; k < feedbackSize; k++) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}	
			
			// Shift the feedback-register and append the
			// encrypted feedback.
			System.arraycopy(feedbackRegister, feedbackSize, feedbackRegister, 0, shiftnum);
			System.arraycopy(keyStream, 0, feedbackRegister, shiftnum, feedbackSize);
		}
		
		// Encrypt the last partial block, if there is one
		if (remainder > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
			for (int k = 0; k < remainder; ++k) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}
			System.arraycopy(feedbackRegister, feedbackSize, feedbackRegister, 0, shiftnum);
			System.arraycopy(keyStream, 0, feedbackRegister, shiftnum, feedbackSize);
		}

  	}
  	
        if (debug != null) {
      		debug.exit(16384L, className, messages[22]);
        }
  }
  
  @Override
  void decrypt(byte[] in, int inOfs, int len,
                            byte[] out, int outOfs)
                       throws IllegalBlockSizeException {

	// fblocks = number of full feedback units to decrypt
  	// remainder = number of bytes in the remainder
  	int shiftnum = blockSize - feedbackSize;
  	int fblocks = len/feedbackSize;
  	int remainder = len%feedbackSize;

  	if (debug != null) {
      		Object[] args = new Object[5];
      		args[0] = in;
      		args[1] = new Integer(inOfs);
      		args[2] = new Integer(len);
      		args[3] = out;
      		args[4] = new Integer(outOfs);
      		debug.entry(16384L, className, messages[11], args);
        }
                       	
  	if (shiftnum == 0) {
  		int i, k;
		// feedback width equals the block size
	        for (i = fblocks; i > 0; i--, outOfs += feedbackSize, inOfs += feedbackSize) {
			// Encrypt the feedback
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
			
			// Generate the plaintext by combining the ciphertext
			// with the encrypted feedback
			for (k = 0; k < feedbackSize; k++) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}
			// Set the encrypted feedback into the feedback-register.
			System.arraycopy(keyStream, 0, feedbackRegister, 0, feedbackSize);
		}
			
		// Decrypt the last partial block, if there is one
		if (remainder > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
			
			for (k = 0; k < remainder; ++k) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}
					
			System.arraycopy(keyStream, 0, feedbackRegister, 0, feedbackSize);		
		}
  	}
  	else {
  		// feedback width smaller than the block size
		for (; fblocks > 0; fblocks--, outOfs += feedbackSize, inOfs += feedbackSize) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
					
			// generate the plaintext by combining the ciphertext
			// with the encrypted feedback
			for (int k = 0; k < feedbackSize; k++) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}	
			
			// Shift the feedback-register and append the
			// encrypted feedback.
			System.arraycopy(feedbackRegister, feedbackSize, feedbackRegister, 0, shiftnum);
			System.arraycopy(keyStream, 0, feedbackRegister, shiftnum, feedbackSize);
		}
		
		// Decrypt the last partial block, if there is one
		if (remainder > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keyStream, 0);
					
			for (int k = 0; k < remainder; ++k) {
				out[k+outOfs] = (byte)(in[k+inOfs] ^ keyStream[k]);
			}			
			
			System.arraycopy(feedbackRegister, feedbackSize, feedbackRegister, 0, shiftnum);
			System.arraycopy(keyStream, 0, feedbackRegister, shiftnum, feedbackSize);
		}
  	}
  	
	if (debug != null) {
		debug.exit(16384L, className, messages[10]);
        }
                          	
  }
  
}
