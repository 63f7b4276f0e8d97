/*
 * Turns an underlying block cipher into a byte-oriented stream transform: the wrapped cipher only
 * ever runs its encrypt direction over a shift register, and the resulting keystream bytes are
 * XORed with the data. setCipher must run first, because it fixes blockSize and allocates the
 * register and keystream buffers. Then one of the init methods seeds the register from an IV,
 * either random or supplied. After that, encrypt, decrypt and reset all read and advance that same
 * register. Because the register is refilled from keystream rather than from the data, encrypt and
 * decrypt produce the same bytes for the same register state.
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

/**
 * Feedback wrapper whose working state persists across encrypt and decrypt calls, so one long
 * message can be processed in several consecutive calls.
 */
class CipherFeedback extends SymmetricCipher implements FeedbackCipher{

  /**
   * Block cipher that generates the keystream; set only through setCipher.
   */
  private SymmetricCipher cipher;
  /**
   * IV that init last installed; reset copies it back into the register.
   */
  private byte[] iv = null;
  /**
   * Register of blockSize bytes that the wrapped cipher encrypts to produce each keystream block.
   */
  private byte[] feedbackRegister = null;
  /**
   * Scratch output of one wrapped-cipher encryption, also blockSize bytes.
   */
  private byte[] keyStream;
  /**
   * Stays -1 until setCipher reads the wrapped cipher's block size.
   */
  private int blockSize = -1;
  /**
   * Bytes consumed per register step (8 by default); setCipher lowers it to blockSize if larger.
   */
  private int feedbackBytes = 8;

  private static Debug debug;
  private static String className;
  /**
   * Trace strings filled by the static initializer at the end of the class and indexed by every
   * debug call.
   */
  private static final String[] messages;

  public CipherFeedback() {
    if(debug!=null){
      debug.entry(16384L,className,messages[30]);
      debug.exit(16384L,className,messages[29]);
    }
  }

  /**
   * The requested width is kept as given here; it is only clamped once setCipher knows the block
   * size. For example, 16 on an 8-byte cipher becomes 8.
   */
  public CipherFeedback(int feedbackBytes) {
    if(debug!=null){
      debug.entry(16384L,className,messages[36],new Integer(feedbackBytes));
      debug.exit(16384L,className,messages[35]);
    }
    this.feedbackBytes = feedbackBytes;
  }
  /**
   Provides a string describing this feedback mode.

   @return String
  */
  @Override
  public String getFeedback() {
    if(debug!=null){
      debug.entry(16384L,className,messages[38]);
      debug.exit(16384L,className,messages[37],messages[40]);
    }
    // Returns a fixed name taken from the decoded message table rather than one computed from
    // feedbackBytes.
    return messages[39];
  }

  /**
   * Must be called before either init method, since both rely on blockSize and on the buffers
   * allocated here.
   */
  void setCipher(SymmetricCipher cipher)
    throws NoSuchAlgorithmException
  {
    if(debug!=null){
      debug.entry(16384L,className,messages[10],cipher);
    }
    // blockSize is assigned inside the condition, so a non-positive block size is recorded before
    // the exception is thrown.
    if ((cipher == null) || ((this.blockSize = cipher.getBlockSize()) <= 0)) {
      if(debug != null)
        debug.text(16384L,className,messages[8],messages[7]);
      throw new NoSuchAlgorithmException(messages[9]);
    }
    this.cipher = cipher;
    this.keyStream = new byte[this.blockSize];
    this.feedbackRegister = new byte[this.blockSize];
    // The clamp ensures that every keystream index 0..feedbackBytes-1 in encrypt and decrypt stays
    // inside the blockSize-length buffer.
    if (this.feedbackBytes > this.blockSize) {
      this.feedbackBytes = this.blockSize;
    }
    if(debug!=null){
      debug.exit(16384L,className,messages[6]);
    }
  }
  /**
   Returns the current IV used for the Cipher, this will be null if the
   block has not been initialized.

   @return byte[], the IV used
  */
  @Override
  public byte[] getIV() {
    if(debug!=null){
      debug.entry(16384L,className,messages[2]);
      debug.exit(16384L,className,messages[3],this.iv);
    }
    // Returns the field itself, so the caller gets the same array that reset copies from; it is
    // null until an init method succeeds.
    return this.iv;
  }
  /**
   @return int The block size of this cipher, if set.
  */
  @Override
  public int getBlockSize() {

    if(debug!=null){
      debug.entry(16384L,className,messages[33]);
      debug.exit(16384L,className,messages[34],this.blockSize);
    }
    return this.blockSize;
  }
  /**
   Get the stream unit size.

   @return int The unit size (in bits) used by this implementation.
  */
  public int getStreamUnitSize() {
    if(debug!=null){
      debug.entry(16384L,className,messages[1]);
      debug.exit(16384L,className,messages[0],this.feedbackBytes * 8);
    }
    // Reports the width in bits, for example 8 feedback bytes give 64, or 1 byte gives 8; the
    // value is only final after setCipher's clamp.
    return this.feedbackBytes * 8;
  }
  /**
   Intialize the underlying Cipher Object.

   @param key the key use to initialize the underlying Cipher Object

   @exception InvalidKeyException If the key is not valid for the Cipher Object

  */
  @Override
  void init(Key key) throws InvalidKeyException {

    if(debug!=null){
      debug.entry(16384L,className,messages[28],key);
    }
    // The wrapped cipher is keyed first, so an invalid key fails before any IV is generated.
    cipher.init(key);

    SecureRandom random;
    try
      {
  // Tries a named generator first; if the platform lacks that algorithm, the catch falls back to
  // the default SecureRandom.
  random = SecureRandom.getInstance(messages[26]); //$NON-NLS-1$
      }
    catch (NoSuchAlgorithmException e) {
      if( debug != null )
  debug.exception(16384L,className,messages[25],e);

      random = new SecureRandom();
    }

    // A fresh random IV of exactly one block is created on every keyless-parameter init; callers
    // must read it back with getIV to be able to decrypt.
    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);
    // Seeds the register with the IV so that the first encrypt or decrypt call starts from the
    // same state the peer will use.
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
    if(debug!=null){
      debug.exit(16384L,className,messages[27]);
    }
  }
  /**
   Intialize the underlying Cipher Object.

   @param key the key use to initialize the underlying Cipher Object
   @param params the algorithm parameters to use

   @exception InvalidKeyException If the key is not valid for the Cipher Object
   @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid for the Cipher Object

  */
  @Override
  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    if(debug!=null){
      debug.entry(16384L,className,messages[22],key,params);
    }
    // The parameter type chooses the IV rule. A plain IvParameterSpec must match blockSize, while
    // RC5 and RC2 specs must carry exactly 8 bytes. Null or any other type is rejected.
    if ((params != null) && ((params instanceof IvParameterSpec))) {
      IvParameterSpec ivSpec = (IvParameterSpec)params;
      this.iv = ivSpec.getIV();
      if ((this.iv == null) || (this.iv.length != this.blockSize)) {
  if(debug != null)
    debug.text(16384L,className,messages[12],messages[19]);
  throw new InvalidAlgorithmParameterException(messages[14]);
      }
      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.feedbackRegister.length);
      // Only the key is passed on here, because the IV is consumed by this wrapper and is never
      // given to the wrapped cipher.
      cipher.init(key);
    } else if ((params != null) && ((params instanceof RC5ParameterSpec))) {
      this.iv = ((RC5ParameterSpec)params).getIV();

      if ((this.iv == null) || (this.iv.length != 8)) {
  if(debug != null)
    debug.text(16384L,className,messages[15],messages[16]);
  throw new InvalidAlgorithmParameterException(messages[20]);
      }
      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
      // The full RC5 spec is forwarded so that the wrapped cipher also receives its non-IV
      // settings, such as rounds and word size.
      cipher.init(key,params);
    } else if ((params != null) && ((params instanceof RC2ParameterSpec))) {
      this.iv = ((RC2ParameterSpec)params).getIV();

      if ((this.iv == null) || (this.iv.length != 8)) {
  if(debug != null)
    debug.text(16384L,className,messages[17],messages[24]);
  throw new InvalidAlgorithmParameterException(messages[13]);
      }
      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
      // The full RC2 spec is forwarded so that the wrapped cipher also receives its effective key
      // size.
      cipher.init(key,params);
    } else {
      if(debug != null)
        debug.text(16384L,className,messages[23],messages[21]);
      // Reached for null params as well, so this overload never falls back to generating a random
      // IV.
      throw new InvalidAlgorithmParameterException(messages[18]);
    }
    if(debug!=null){
      debug.exit(16384L,className,messages[11]);
    }
  }
  /**
   Resets the feedback register to the IV.

  */
  @Override
  public void reset() {
    if(debug!=null){
      debug.entry(16384L,className,messages[5]);
    }
    // Rewinds the stream to its start. Calling this before any init throws because iv is still
    // null.
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.feedbackRegister.length);
    if(debug!=null){
      debug.exit(16384L,className,messages[4]);
    }
  }

  @Override
  void encrypt(byte[] inputBytes, int offsetIn, int inputLength, byte[] outputBytes, int offsetOut)
    throws IllegalBlockSizeException
    {
    // feedbackBytes must be non-zero, or the division and remainder below throw
    // ArithmeticException.
    int k = 0;
    int shiftLength = this.blockSize - this.feedbackBytes;

    // Splits the input into full steps and a tail. For example, with feedbackBytes 8, an
    // inputLength of 20 gives 2 full steps and a 4-byte tail.
    int inBlockNum = inputLength/feedbackBytes;
    int inBlockRemainder = inputLength%feedbackBytes;

    if(debug!=null){
      Object[] parms = new Object[] {inputBytes,new Integer(offsetIn),new Integer(inputLength),outputBytes,new Integer(offsetOut)};
      debug.entry(16384L,className,messages[32],parms);
    }
    // shiftLength 0 means each step uses the whole block, so the register is simply replaced.
    // Otherwise the old bytes are shifted left and the new keystream bytes are appended.
    if (shiftLength == 0) {
      while (inBlockNum > 0) {
        // Each step encrypts the whole register, even when only feedbackBytes of the output are
        // then used.
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);
        for (k = 0; k < this.feedbackBytes; k++) {
          outputBytes[(k + offsetOut)] = (byte)(this.keyStream[k] ^ inputBytes[(k + offsetIn)]);
        }
        // The register is refilled from keystream, not from outputBytes, so the keystream sequence
        // depends only on the key and the IV.
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, 0, this.feedbackBytes);
        offsetIn += this.feedbackBytes;
        offsetOut += this.feedbackBytes;
        inBlockNum--;
      }
      // A short tail still advances the register by a full feedbackBytes. The next call therefore
      // starts on a fresh block, and the unused keystream bytes of this step are dropped.
      if(inBlockRemainder>0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);
        for (k = 0; k < inBlockRemainder; k++) {
          outputBytes[(k + offsetOut)] = (byte)(this.keyStream[k] ^ inputBytes[(k + offsetIn)]);
        }
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, 0, this.feedbackBytes);
      }
    } else {
      // Trace with blockSize 16 and feedbackBytes 1: shiftLength is 15, each step uses keystream
      // byte 0, and the register drops its first byte.
      while (inBlockNum > 0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);

        for (k = 0; k < this.feedbackBytes; k++) {
          outputBytes[(k + offsetOut)] = (byte)(this.keyStream[k] ^ inputBytes[(k + offsetIn)]);
        }
        // Shifts the register left by feedbackBytes within the same array; System.arraycopy copies
        // overlapping ranges correctly.
        System.arraycopy(this.feedbackRegister, this.feedbackBytes, this.feedbackRegister, 0, shiftLength);
        // Appends this step's keystream bytes at the freed end, so the register stays exactly
        // blockSize long.
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, shiftLength, this.feedbackBytes);
        offsetIn += this.feedbackBytes;
        offsetOut += this.feedbackBytes;
        inBlockNum--;
      }

      // The tail step advances the register in the same way as a full step, for the same reason as
      // in the whole-block branch above.
      if(inBlockRemainder>0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);
        for (k = 0; k < inBlockRemainder; k++) {
          outputBytes[(k + offsetOut)] = (byte)(this.keyStream[k] ^ inputBytes[(k + offsetIn)]);
        }
        System.arraycopy(this.feedbackRegister, this.feedbackBytes, this.feedbackRegister, 0, shiftLength);
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, shiftLength, this.feedbackBytes);
      }
    }
    if(debug!=null){
      debug.exit(16384L,className,messages[31]);
    }
  }

  @Override
  void decrypt(byte[] inputBytes, int offsetIn, int inputLength, byte[] outputBytes, int offsetOut)
    throws IllegalBlockSizeException {
    // Mirrors encrypt step for step: because the keystream never depends on the data, XORing again
    // with the same register state restores the plaintext.
    int k = 0;
    int shiftLength = this.blockSize - this.feedbackBytes;
    int inBlockNum = inputLength/feedbackBytes;
    int inBlockRemainder = inputLength%feedbackBytes;

    if(debug!=null){
      Object[] parms = new Object[] {inputBytes,new Integer(offsetIn),new Integer(inputLength),outputBytes,new Integer(offsetOut)};
      debug.entry(16384L,className,messages[42],parms);
    }
    if (shiftLength == 0) {

      while (inBlockNum > 0) {
        // Calls the wrapped cipher's encrypt, not decrypt, because only the keystream is needed
        // and it must match the one encrypt produced.
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);
        for (k = 0; k < this.feedbackBytes; k++) {
          // Each output byte is written only after its own input byte has been read, so running in
          // place on one array with equal offsets works.
          outputBytes[(k + offsetOut)] = (byte)(inputBytes[(k + offsetIn)] ^ this.keyStream[k]);
        }
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, 0, this.feedbackBytes);
        offsetOut += this.feedbackBytes;
        offsetIn += this.feedbackBytes;
        inBlockNum--;
      }

      if(inBlockRemainder>0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);
        for (k = 0; k < inBlockRemainder; k++) {
          outputBytes[(k + offsetOut)] = (byte)(inputBytes[(k + offsetIn)] ^ this.keyStream[k]);
        }
        // Advances the register past the tail exactly as encrypt did, which keeps the two sides in
        // step for any later calls.
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, 0, this.feedbackBytes);
      }
    } else {
      while (inBlockNum > 0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);

        for (k = 0; k < this.feedbackBytes; k++) {
          outputBytes[(k + offsetOut)] = (byte)(inputBytes[(k + offsetIn)] ^ this.keyStream[k]);
        }
        // The shift and append here must match encrypt's order exactly, or the keystream would
        // diverge after the first step.
        System.arraycopy(this.feedbackRegister, this.feedbackBytes, this.feedbackRegister, 0, shiftLength);
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, shiftLength, this.feedbackBytes);
        offsetOut += this.feedbackBytes;
        offsetIn += this.feedbackBytes;
        inBlockNum--;
      }

      if(inBlockRemainder>0) {
        this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keyStream, 0);
        for (k = 0; k < inBlockRemainder; k++) {
          outputBytes[(k + offsetOut)] = (byte)(inputBytes[(k + offsetIn)] ^ this.keyStream[k]);
        }
        // Finishes the tail step by shifting and appending in the same way, so that the register
        // ends in the same state encrypt leaves after an equal input length.
        System.arraycopy(this.feedbackRegister, this.feedbackBytes, this.feedbackRegister, 0, shiftLength);
        System.arraycopy(this.keyStream, 0, this.feedbackRegister, shiftLength, this.feedbackBytes);
      }
    }
    if(debug!=null){
      debug.exit(16384L,className,messages[41]);
    }
  }
  // Decodes the XOR-masked strings and sets up the debug tracer.
  private static final String cipherName;static{String[] decodedMessages=null;String decodedName=null;String[] arr=new String[43];String[] arrRef=arr;int idx=0;String enc="";int next=42;l1: while(true){int cur=next;char[] chars=enc.toCharArray();int len=chars.length;int k=0;int n=len;char[] buf=chars;int go;if(len==1)go=0;else go=1;while(true){if(go==0){char[] buf1=buf;int p=k;while(true){char ch=buf1[p];int mask;switch(k%5){case 0:mask='f';break;case 1:mask=39;break;case 2:mask='N';break;case 3:mask=12;break;default:mask=121;}buf1[p]=(char)(ch^mask);k++;if((n=n)!=0)break;buf1=buf;p=n;}go=1;continue;}if((n=n)<=k){String str=new String(buf).intern();int p=n;switch(cur){case 0:arrRef[idx]=str;arrRef=arr;idx=2;enc="";next=1;continue l1;case 1:arrRef[idx]=str;arrRef=arr;idx=3;enc="";next=2;continue l1;case 2:arrRef[idx]=str;arrRef=arr;idx=4;enc="";next=3;continue l1;case 3:arrRef[idx]=str;arrRef=arr;idx=5;enc="";next=4;continue l1;case 4:arrRef[idx]=str;arrRef=arr;idx=6;enc="";next=5;continue l1;case 5:arrRef[idx]=str;arrRef=arr;idx=7;enc="";next=6;continue l1;case 6:arrRef[idx]=str;arrRef=arr;idx=8;enc="";next=7;continue l1;case 7:arrRef[idx]=str;arrRef=arr;idx=9;enc="";next=8;continue l1;case 8:arrRef[idx]=str;arrRef=arr;idx=10;enc="";next=9;continue l1;case 9:arrRef[idx]=str;arrRef=arr;idx=11;enc="";next=10;continue l1;case 10:arrRef[idx]=str;arrRef=arr;idx=12;enc="";next=11;continue l1;case 11:arrRef[idx]=str;arrRef=arr;idx=13;enc="";next=12;continue l1;case 12:arrRef[idx]=str;arrRef=arr;idx=14;enc="";next=13;continue l1;case 13:arrRef[idx]=str;arrRef=arr;idx=15;enc="";next=14;continue l1;case 14:arrRef[idx]=str;arrRef=arr;idx=16;enc="";next=15;continue l1;case 15:arrRef[idx]=str;arrRef=arr;idx=17;enc="";next=16;continue l1;case 16:arrRef[idx]=str;arrRef=arr;idx=18;enc="";next=17;continue l1;case 17:arrRef[idx]=str;arrRef=arr;idx=19;enc="";next=18;continue l1;case 18:arrRef[idx]=str;arrRef=arr;idx=20;enc="";next=19;continue l1;case 19:arrRef[idx]=str;arrRef=arr;idx=21;enc="";next=20;continue l1;case 20:arrRef[idx]=str;arrRef=arr;idx=22;enc="";next=21;continue l1;case 21:arrRef[idx]=str;arrRef=arr;idx=23;enc="";next=22;continue l1;case 22:arrRef[idx]=str;arrRef=arr;idx=24;enc="";next=23;continue l1;case 23:arrRef[idx]=str;arrRef=arr;idx=25;enc="";next=24;continue l1;case 24:arrRef[idx]=str;arrRef=arr;idx=26;enc="";next=25;continue l1;case 25:arrRef[idx]=str;arrRef=arr;idx=27;enc="";next=26;continue l1;case 26:arrRef[idx]=str;arrRef=arr;idx=28;enc="";next=27;continue l1;case 27:arrRef[idx]=str;arrRef=arr;idx=29;enc="";next=28;continue l1;case 28:arrRef[idx]=str;arrRef=arr;idx=30;enc="";next=29;continue l1;case 29:arrRef[idx]=str;arrRef=arr;idx=31;enc="";next=30;continue l1;case 30:arrRef[idx]=str;arrRef=arr;idx=32;enc="";next=31;continue l1;case 31:arrRef[idx]=str;arrRef=arr;idx=33;enc="";next=32;continue l1;case 32:arrRef[idx]=str;arrRef=arr;idx=34;enc="";next=33;continue l1;case 33:arrRef[idx]=str;arrRef=arr;idx=35;enc="";next=34;continue l1;case 34:arrRef[idx]=str;arrRef=arr;idx=36;enc="";next=35;continue l1;case 35:arrRef[idx]=str;arrRef=arr;idx=37;enc="";next=36;continue l1;case 36:arrRef[idx]=str;arrRef=arr;idx=38;enc="";next=37;continue l1;case 37:arrRef[idx]=str;arrRef=arr;idx=39;enc="";next=38;continue l1;case 38:arrRef[idx]=str;arrRef=arr;idx=40;enc="";next=39;continue l1;case 39:arrRef[idx]=str;arrRef=arr;idx=41;enc="";next=40;continue l1;case 40:arrRef[idx]=str;arrRef=arr;idx=42;enc="";next=41;continue l1;case 41:arrRef[idx]=str;decodedMessages=arr;String enc2="";int state=-1;l5: while(true){int curState=state;char[] chars2=enc2.toCharArray();int len2=chars2.length;int k2=0;int n2=len2;char[] buf2=chars2;int go2;if(len2==1)go2=0;else go2=1;while(true){if(go2==0){char[] buf3=buf2;int p2=k2;while(true){char ch=buf3[p2];int mask2;switch(k2%5){case 0:mask2='f';break;case 1:mask2=39;break;case 2:mask2='N';break;case 3:mask2=12;break;default:mask2=121;}buf3[p2]=(char)(ch^mask2);k2++;if((n2=n2)!=0)break;buf3=buf2;p2=n2;}go2=1;continue;}if((n2=n2)<=k2){String str2=new String(buf2).intern();int p2=n2;switch(curState){case 0:className=str2;break l1;default:debug=Debug.getInstance(str2);enc2="";state=0;continue l5;}}go2=0;}}case 42:decodedName=str;enc="";next=-1;continue l1;default:arrRef[idx]=str;arrRef=arr;idx=1;enc="";next=0;continue l1;}}go=0;}}messages=decodedMessages;cipherName=decodedName;}
}
