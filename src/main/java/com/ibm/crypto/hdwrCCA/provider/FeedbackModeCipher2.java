/*
 * Runs a block cipher in chained mode on top of another SymmetricCipher. Encryption XORs each
 * plaintext block with the register before encrypting it, and decryption XORs each decrypted block
 * with the register afterwards; in both cases the register then takes the ciphertext block just
 * handled. setUnderlyingCipher must be called first, because it fixes blockSize and allocates
 * register and blockBuffer. One of the init methods then sets the IV and loads it into the
 * register. Chaining state persists across successive encrypt or decrypt calls until reset or init
 * copies the IV back.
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

/**
 * Chains the blocks of an underlying block cipher: each block is XORed with
 * the previous ciphertext block, the IV standing in for the first one.
 */
class FeedbackModeCipher2 extends SymmetricCipher
  implements FeedbackCipher
{
  private static Debug debug;
  private static String className;
  private static final String TAG;
  /**
   * Stays null until an init method runs, so reset before init has no IV to copy.
   */
  private byte[] iv = null;
  /**
   * Chaining value for the next block: the IV first, then the most recent ciphertext block.
   */
  private byte[] register;
  private byte[] blockBuffer;
  private SymmetricCipher cipher;
  /**
   * Holds -1 until setUnderlyingCipher copies the wrapped cipher's block size.
   */
  private int blockSize = -1;
  private static final String[] TEXTS;

  /**
   * Builds every stored text once per class load, including the 47 message slots. debug may be
   * null, which is why each trace call elsewhere is guarded.
   */
  static
  {
    TAG = decode("");
    String[] strings = new String[47];
    for (int n = 0; n < strings.length; n++) {
      strings[n] = decode("");
    }
    TEXTS = strings;
    debug = Debug.getInstance(decode(""));
    className = decode("");
  }

  // Strings are stored XOR-masked with a repeating five-value key
  private static String decode(String masked)
  {
    // XORs each char with the key value for its position modulo 5, so index 6 uses the second
    // value, 74. The result is interned.
    char[] chars = masked.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 80;
          break;
      }
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public String getFeedback()
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[3]);
      debug.exit(16384L, className, TEXTS[0], TEXTS[2]);
    }
    // Returns a fixed stored mode name and ignores the cipher's state.
    return TEXTS[1];
  }

  void setUnderlyingCipher(SymmetricCipher cipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[5], cipher);
    }
    // blockSize is assigned inside the test, so a wrapped cipher reporting 0 leaves blockSize at 0
    // even though the call throws.
    if ((cipher == null) || ((this.blockSize = cipher.getBlockSize()) <= 0))
    {
      if (debug != null) {
        debug.text(16384L, className, TEXTS[4], TEXTS[8]);
      }
      throw new NoSuchAlgorithmException(TEXTS[6]);
    }
    this.cipher = cipher;
    // Both buffers are exactly one block long, and encrypt and decrypt index them only from 0 to
    // blockSize-1.
    this.blockBuffer = new byte[this.blockSize];
    this.register = new byte[this.blockSize];
    if (debug != null) {
      debug.exit(16384L, className, TEXTS[7]);
    }
  }

  @Override
  int getBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[45]);
      debug.exit(16384L, className, TEXTS[46], new Integer(this.blockSize));
    }
    return this.blockSize;
  }

  @Override
  public byte[] getIV()
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[11]);
      debug.exit(16384L, className, TEXTS[12], this.iv);
    }
    // Hands out the internal array itself, so a caller who writes to it changes what reset
    // restores.
    return this.iv;
  }

  @Override
  void init(Key key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[18], key);
    }
    // Keys whose format matches either of two stored names are not passed to the wrapped cipher.
    // Any other key initialises it.
    if (!key.getFormat().equalsIgnoreCase(TEXTS[13]))
    {
      if (!key.getFormat().equalsIgnoreCase(TEXTS[15])) {
        this.cipher.init(key);
      }
    }
    SecureRandom random;
    try
    {
      // Asks for a named SecureRandom algorithm and falls back to the default generator if that
      // algorithm is missing.
      random = SecureRandom.getInstance(TEXTS[17]);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, TEXTS[14], e);
      }
      random = new SecureRandom();
    }
    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);
    // Loads the fresh random IV into the register so that the first block chains from it.
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
    if (debug != null) {
      debug.exit(16384L, className, TEXTS[16]);
    }
  }

  @Override
  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[28], key, params);
    }
    if (key == null)
    {
      if (debug != null) {
        debug.text(16384L, className, TEXTS[39], TEXTS[29]);
      }
      throw new InvalidKeyException(TEXTS[34]);
    }
    if ((!key.getFormat().equalsIgnoreCase(TEXTS[42])) && (!key.getFormat().equalsIgnoreCase(TEXTS[25])))
    {
      this.cipher.init(key);
    }
    if ((params != null) && ((params instanceof IvParameterSpec)))
    {
      IvParameterSpec ivSpec = (IvParameterSpec)params;
      this.iv = ivSpec.getIV();
      // The IV must be 8 bytes for DES and DESede keys and 16 bytes for AES keys, matching their
      // block sizes.
      if (((key instanceof DESKey)) || ((key instanceof DESedeKey)))
      {
        if ((this.iv == null) || (this.iv.length != 8))
        {
          if (debug != null)
          {
            if (this.iv != null) {
              debug.text(16384L, className, TEXTS[26], TEXTS[35] + this.iv.length);
            } else {
              debug.text(16384L, className, TEXTS[43], TEXTS[31]);
            }
          }
          throw new InvalidAlgorithmParameterException(TEXTS[24]);
        }
      }
      else if ((key instanceof AESKey))
      {
        if ((this.iv == null) || (this.iv.length != 16))
        {
          if (debug != null)
          {
            if (this.iv != null) {
              debug.text(16384L, className, TEXTS[40], TEXTS[23] + this.iv.length);
            } else {
              debug.text(16384L, className, TEXTS[36], TEXTS[41]);
            }
          }
          throw new InvalidAlgorithmParameterException(TEXTS[30]);
        }
      }
      else if (debug != null)
      {
        // Other key types are only logged here; no length check is applied to their IV.
        debug.text(16384L, className, TEXTS[44], TEXTS[32] + key.getAlgorithm());
      }
      // Only the first blockSize bytes of the IV are loaded into the register.
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      if (debug != null) {
        debug.exit(16384L, className, TEXTS[37]);
      }
    }
    else
    {
      if (debug != null) {
        debug.text(16384L, className, TEXTS[27], TEXTS[38]);
      }
      // A null parameter spec, or one that is not an IvParameterSpec, is rejected.
      throw new InvalidAlgorithmParameterException(TEXTS[33]);
    }
  }

  @Override
  public void reset()
  {
    if (debug != null) {
      debug.entry(16384L, className, TEXTS[9]);
    }
    // Restarts chaining from the stored IV, so the next block is processed as if it were the
    // first.
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
    if (debug != null) {
      debug.exit(16384L, className, TEXTS[10]);
    }
  }

  @Override
  void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null)
    {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };

      debug.entry(16384L, className, TEXTS[20], args);
    }
    int end = inputOffset + inputLen;

    // Steps one whole block per pass, so inputLen must be a multiple of blockSize. For example, 24
    // bytes with an 8-byte block gives three passes.
    while (inputOffset < end)
    {
      // Only the XORed copy in blockBuffer is passed to the wrapped cipher; the input array is
      // left unchanged.
      for (int i = 0; i < this.blockSize; i++) this.blockBuffer[i] = ((byte)(input[(i + inputOffset)] ^ this.register[i]));
      this.cipher.encrypt(this.blockBuffer, 0, this.blockSize, output, outputOffset);
      // Reads back the ciphertext just written so that the next block chains from it.
      System.arraycopy(output, outputOffset, this.register, 0, this.blockSize);
      inputOffset += this.blockSize;
      outputOffset += this.blockSize;
    }
    if (debug != null) {
      debug.exit(16384L, className, TEXTS[19]);
    }
  }

  @Override
  void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    byte[] inputCopy = null;
    int end = inputOffset + inputLen;
    if (debug != null)
    {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };

      debug.entry(16384L, className, TEXTS[21], args);
    }
    // In-place overlap: keep the original ciphertext for the chaining register
    if ((input == output) && (inputOffset >= outputOffset) && (inputOffset - outputOffset < this.blockSize)) {
      // With blockSize 8, inputOffset 4 and outputOffset 0, writing output[0..7] overwrites
      // input[4..7] before that ciphertext is copied into the register. When the offsets are
      // equal, the whole block is overwritten. The clone keeps the ciphertext intact for chaining.
      inputCopy = input.clone();
    }
    int pos = inputOffset;
    int j = outputOffset;
    while (pos < end)
    {
      this.cipher.decrypt(input, pos, this.blockSize, this.blockBuffer, 0);
      for (int k = 0; k < this.blockSize; k++) output[(k + j)] = ((byte)(this.blockBuffer[k] ^ this.register[k]));
      // The register must take the ciphertext block, not the plaintext just produced, or every
      // later block would decrypt wrongly.
      if (inputCopy == null) System.arraycopy(input, pos, this.register, 0, this.blockSize); else System.arraycopy(inputCopy, pos, this.register, 0, this.blockSize);
      pos += this.blockSize;
      j += this.blockSize;
    }
    if (debug != null) {
      debug.exit(16384L, className, TEXTS[22]);
    }
  }
}
