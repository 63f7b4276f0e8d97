/*
 * Provides cipher feedback (CFB) mode on top of another SymmetricCipher, turning its block
 * encryption into a keystream that is XORed with data one segment of segmentSize bytes at a time.
 * A caller must first bind the underlying cipher with initUnderlying, which fixes the block size
 * and allocates the feedback and keystream buffers, then call one of the init methods to key it
 * and load an IV into the feedback register. Each encrypt or decrypt step encrypts the feedback
 * register, XORs the leading keystream bytes with the input, and feeds the ciphertext back into
 * the register. The register persists between calls, so successive calls continue one stream until
 * reset copies the IV back in. Both directions use only the underlying cipher's encrypt.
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
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CfbCipher extends SymmetricCipher
    implements FeedbackCipher {
  /**
   * Each method tests this for null before any trace call, so a null value simply skips tracing.
   */
  private static Debug debug;
  private static String className;
  /**
   * Trace and exception texts filled by the static initializer; methods pick entries by fixed
   * index, so reordering the table changes which text each call site uses.
   */
  private static final String[] messages;
  private static final String algorithmName;
  /**
   * Wrapped block cipher; it only ever runs in its encrypt direction here, since CFB derives the
   * keystream the same way for both directions.
   */
  private SymmetricCipher cipher;
  /**
   * Current IV, one block long after init(Key) or an IvParameterSpec; reset copies it back into
   * feedbackRegister.
   */
  private byte[] iv;
  /**
   * Input to each keystream block; after every segment it holds the most recent ciphertext, which
   * chains one segment to the next, including across separate encrypt or decrypt calls.
   */
  private byte[] feedbackRegister;
  /**
   * Scratch output of the wrapped cipher; only its first segmentSize bytes, or fewer for a final
   * partial segment, are used per step.
   */
  private byte[] keystream;
  /**
   * Stays -1 until initUnderlying copies the wrapped cipher's block size.
   */
  private int blockSize;
  /**
   * Segment length in bytes, not bits; getSegmentBits reports it times eight.
   */
  private int segmentSize;

  /**
   * Runs once at class load, filling the message table and looking up the tracing object before
   * any instance exists.
   */
  static
  {
    algorithmName = decode("");

    String[] strings = new String[45];
    strings[0] = decode("");

    strings[1] = decode("");

    strings[2] = decode("");

    strings[3] = decode("");

    strings[4] = decode("");

    strings[5] = decode("");

    strings[6] = decode("");

    strings[7] = decode("");

    strings[8] = decode("");

    strings[9] = decode("");

    strings[10] = decode("");

    strings[11] = decode("");

    strings[12] = decode("");

    strings[13] = decode("");

    strings[14] = decode("");

    strings[15] = decode("");

    strings[16] = decode("");

    strings[17] = decode("");

    strings[18] = decode("");

    strings[19] = decode("");

    strings[20] = decode("");

    strings[21] = decode("");

    strings[22] = decode("");

    strings[23] = decode("");

    strings[24] = decode("");

    strings[25] = decode("");

    strings[26] = decode("");

    strings[27] = decode("");

    strings[28] = decode("");

    strings[29] = decode("");

    strings[30] = decode("");

    strings[31] = decode("");

    strings[32] = decode("");

    strings[33] = decode("");

    strings[34] = decode("");

    strings[35] = decode("");

    strings[36] = decode("");

    strings[37] = decode("");

    strings[38] = decode("");

    strings[39] = decode("");

    strings[40] = decode("");

    strings[41] = decode("");

    strings[42] = decode("");

    strings[43] = decode("");

    strings[44] = decode("");

    messages = strings;

    debug = Debug.getInstance(decode(""));
    className = decode("");
  }

  // Decodes an obfuscated string constant by XOR-ing each char with a 5-entry key.
  private static String decode(String encoded)
  {
    // Each char is XORed with a key chosen by its position modulo 5, so the five keys repeat in a
    // cycle; for example position 7 uses the case 2 key. XOR with the same key undoes itself, so
    // applying this twice returns the input.
    char[] chars = encoded.toCharArray();
    int n = 0;
    while (n < chars.length) {
      int key;
      switch (n % 5) {
      case 0:
        key = 48;
        break;
      case 1:
        key = 8;
        break;
      case 2:
        key = 5;
        break;
      case 3:
        key = 72;
        break;
      default:
        key = 83;
        break;
      }
      chars[n] = (char)(chars[n] ^ key);
      n++;
    }
    // Interning makes repeated constants share one String instance.
    return new String(chars).intern();
  }

  /**
   * The default form uses 8-byte segments; blockSize stays -1 until initUnderlying runs.
   */
  CfbCipher() {
	this.feedbackRegister = null;
    this.iv = null;
    this.blockSize = -1;
    this.segmentSize = 8;

    if (debug != null)
      debug.entry(16384L, className, messages[2]);

    if (debug != null)
      debug.exit(16384L, className, messages[3]);
  }

  /**
   * segmentSize is in bytes and stored unchecked here; initUnderlying later caps it at the block
   * size. encrypt and decrypt divide by it, so it must be positive.
   */
  CfbCipher(int segmentSize) {
	this.feedbackRegister = null;
    this.iv = null;
    this.blockSize = -1;
    this.segmentSize = 8;

    if (debug != null) {
    	debug.entry(16384L, className, messages[15], new Integer(segmentSize));
    }

    this.segmentSize = segmentSize;

    if (debug != null) {
    	debug.exit(16384L, className, messages[16]);
    }
  }

  public String getFeedback()
  {
    if (debug != null)
    	debug.entry(16384L, className, messages[39]);


    if (debug != null) {
    	debug.exit(16384L, className, messages[41], messages[42]);
    }

    // The reported name is a fixed table entry and does not vary with segmentSize.
    return messages[40];
  }

  public byte[] getIV()
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[0]);
    }

    if (debug != null) {
      debug.exit(16384L, className, messages[1], this.iv);
    }

    // Returns the field itself, not a copy, so a caller that changes the array also changes what
    // reset restores; null before any init.
    return this.iv;
  }

  void initUnderlying(SymmetricCipher cipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[6], cipher );
    }

    // The assignment inside the test records the block size before it is checked; a null cipher
    // short-circuits first, and a size of zero or less is rejected as having no block to feed
    // back.
    if ((cipher == null) || ((this.blockSize = cipher.getBlockSize()) <= 0))
    {
      if (debug != null) {
        debug.text(16384L, className, messages[9], messages[8]);
      }

      throw new NoSuchAlgorithmException(messages[10]);
    }

    this.cipher = cipher;
    // Both buffers are one block long so that each step can encrypt the whole register.
    this.keystream = new byte[this.blockSize];
    this.feedbackRegister = new byte[this.blockSize];

    // Caps the segment at one block: for example a 16-byte segment over an 8-byte block becomes 8,
    // which selects the full-block path in encrypt and decrypt.
    if (this.segmentSize > this.blockSize)
      this.segmentSize = this.blockSize;

    if (debug != null) {
      debug.exit(16384L, className, messages[7] );
    }
  }

  int getBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[24]);
    }

    if (debug != null) {
      debug.exit(16384L, className, messages[23], new Integer(this.blockSize));
    }

    return this.blockSize;
  }

  int getSegmentBits()
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[44]);
    }


    if (debug != null) {
    	debug.exit(16384L, className, messages[43], new Integer(this.segmentSize * 8));
    }

    return this.segmentSize * 8;
  }

  void init(Key key)
    throws InvalidKeyException
  {

    if (debug != null) {
      debug.entry(16384L, className, messages[19], key );
    }
    
    // Keys the wrapped cipher first, so a bad key throws before any IV is generated; this.cipher
    // must already be set by initUnderlying.
    this.cipher.init(key);

    SecureRandom random = null;
    try
    {
      // Asks for the SecureRandom algorithm named by table entry 18 and falls back to the default
      // generator when it is unavailable.
      random = SecureRandom.getInstance(messages[18]);
    }
    catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(16384L, className, messages[20], e);
      }
      random = new SecureRandom();
    }

    // A fresh random IV of one block is made on every call; callers read it back with getIV to
    // decrypt later.
    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);

    // Loading the IV into the register makes the first encrypt step use it as its input.
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

    if (debug != null)
      debug.exit(16384L, className, messages[17]);
  }

  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[37], key, params );
    }

    // Only these three spec types are accepted; null or any other type throws, so unlike init(Key)
    // no random IV is made here.
    if ((params != null) && ((params instanceof IvParameterSpec))) {
      IvParameterSpec ivps = (IvParameterSpec)params;
      this.iv = ivps.getIV();
      
      // The IV must match the block size exactly, since it is copied whole into the feedback
      // register.
      if ((this.iv == null) || (this.iv.length != this.blockSize))
      {
        if (debug != null) {
        	debug.text(16384L, className, messages[29], messages[34]);
        }


        throw new InvalidAlgorithmParameterException(messages[33]);
      }

      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

      // Only the key is passed on here, while the RC5 and RC2 branches also hand their spec to the
      // wrapped cipher.
      this.cipher.init(key);
    } else if ((params != null) && ((params instanceof RC5ParameterSpec)))
    {
      this.iv = ((RC5ParameterSpec)params).getIV();
      // These specs must carry exactly 8 IV bytes; the copy below moves blockSize bytes.
      if ((this.iv == null) || (this.iv.length != 8))
      {
        if (debug != null) {
        	debug.text(16384L, className, messages[30], messages[26]);
        }


        throw new InvalidAlgorithmParameterException(messages[25]);
      }

      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

      this.cipher.init(key, params);
    } else if ((params != null) && ((params instanceof RC2ParameterSpec)))
    {
      this.iv = ((RC2ParameterSpec)params).getIV();

      if ((this.iv == null) || (this.iv.length != 8))
      {
        if (debug != null) {
        	debug.text(16384L, className, messages[35], messages[36]);
        }


        throw new InvalidAlgorithmParameterException(messages[27]);
      }

      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

      this.cipher.init(key, params);
    } else {
      if (debug != null) {
    	  debug.text(16384L, className, messages[38], messages[31]);
      }


      throw new InvalidAlgorithmParameterException(messages[32]);
    }

    if (debug != null)
    	debug.exit(16384L, className, messages[28]);
  }

  public void reset()
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[5]);
    }

    // Restores the register so the next call starts a new stream from the same IV; needs a prior
    // init, as iv is null until then.
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

    if (debug != null)
      debug.exit(16384L, className, messages[4]);
  }

  void encrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      Object[] params = { input, new Integer(inputOffset), new Integer(length), output, new Integer(outputOffset) };

      debug.entry(16384L, className, messages[22], params );
    }

    // shiftLength is how many register bytes survive each step. Example: length 20 with 8-byte
    // segments gives segmentLoop 2 and lastSegmentLength 4.
    int shiftLength = this.blockSize - this.segmentSize;
    int inl = inputOffset;
    int outl = outputOffset;
    int segmentLoop = length / this.segmentSize;
    int lastSegmentLength = length % this.segmentSize;

    // Segment equals block (full-block CFB): the new ciphertext replaces the register outright, so
    // no shifting is needed.
    if (shiftLength == 0) {
      while (segmentLoop > 0)
      {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        for (int i = 0; i < this.blockSize; i++) {
          // Ciphertext goes both to output and into the register, so the next block's keystream is
          // derived from it.
          output[(i + outl)] = (this.feedbackRegister[i] = (byte)(this.keystream[i] ^ input[(i + inl)]));
        }

        inl += this.segmentSize;
        outl += this.segmentSize;
        segmentLoop--;
      }

      // A trailing partial segment overwrites only the first lastSegmentLength register bytes; the
      // rest keep the previous ciphertext.
      if (lastSegmentLength > 0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        for (int i = 0; i < lastSegmentLength; i++) {
          output[(i + outl)] = (this.feedbackRegister[i] = (byte)(this.keystream[i] ^ input[(i + inl)]));
        }
      }

    }
    else
    {
      // Segment smaller than block: with block 8 and segment 1, shiftLength is 7, so each step
      // uses keystream byte 0 and pushes one ciphertext byte into the register's last position.
      while (segmentLoop > 0)
      {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        // shift the feedback register left by one segment
        System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shiftLength);

        for (int i = 0; i < this.segmentSize; i++) {
          // The freed tail of the register, starting at shiftLength, receives this segment's
          // ciphertext.
          output[(i + outl)] = (this.feedbackRegister[(i + shiftLength)] = (byte)(this.keystream[i] ^ input[(i + inl)]));
        }

        inl += this.segmentSize;
        outl += this.segmentSize;
        segmentLoop--;
      }

      // The last partial segment shifts by a full segment but fills only lastSegmentLength tail
      // bytes, and a following call continues from that register.
      if (lastSegmentLength != 0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shiftLength);

        for (int i = 0; i < lastSegmentLength; i++) {
          output[(i + outl)] = (this.feedbackRegister[(i + shiftLength)] = (byte)(this.keystream[i] ^ input[(i + inl)]));
        }

      }

    }

    if (debug != null)
      debug.exit(16384L, className, messages[21]);
  }

  void decrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      Object[] params = { input, new Integer(inputOffset), new Integer(length), output, new Integer(outputOffset) };

      debug.entry(16384L, className, messages[12], params );
    }

    int shiftLength = this.blockSize - this.segmentSize;
    int inl = inputOffset;
    int outl = outputOffset;
    int segmentLoop = length / this.segmentSize;
    int lastSegmentLength = length % this.segmentSize;

    // Mirrors encrypt but feeds back the incoming ciphertext rather than the result, still using
    // the wrapped cipher's encrypt to make the keystream.
    if (shiftLength == 0) {
      while (segmentLoop > 0)
      {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        for (int i = 0; i < this.blockSize; i++) {
          // Storing the ciphertext in the register before writing output keeps this correct when
          // input and output are the same array at the same offset, since the output write would
          // otherwise overwrite the ciphertext first.
          this.feedbackRegister[i] = input[(i + inl)];
          output[(i + outl)] = (byte)(input[(i + inl)] ^ this.keystream[i]);
        }

        outl += this.segmentSize;
        inl += this.segmentSize;
        segmentLoop--;
      }

      if (lastSegmentLength > 0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        for (int i = 0; i < lastSegmentLength; i++) {
          this.feedbackRegister[i] = input[(i + inl)];
          output[(i + outl)] = (byte)(input[(i + inl)] ^ this.keystream[i]);
        }
      }
    }
    else
    {
      while (segmentLoop > 0)
      {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        // shift the feedback register left by one segment
        System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shiftLength);

        for (int i = 0; i < this.segmentSize; i++) {
          // Same ordering as the full-block case: ciphertext enters the register tail before
          // output can overwrite it in place.
          this.feedbackRegister[(i + shiftLength)] = input[(i + inl)];
          output[(i + outl)] = (byte)(input[(i + inl)] ^ this.keystream[i]);
        }

        outl += this.segmentSize;
        inl += this.segmentSize;
        segmentLoop--;
      }

      // A partial final segment is handled as in encrypt, with the received ciphertext fed back.
      if (lastSegmentLength != 0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shiftLength);

        for (int i = 0; i < lastSegmentLength; i++) {
          this.feedbackRegister[(i + shiftLength)] = input[(i + inl)];
          output[(i + outl)] = (byte)(input[(i + inl)] ^ this.keystream[i]);
        }

      }

    }

    if (debug != null) {
    	debug.text(16384L, className, messages[14], messages[13] + output.toString());

    	debug.exit(16384L, className, messages[11]);
    }
  }
}
