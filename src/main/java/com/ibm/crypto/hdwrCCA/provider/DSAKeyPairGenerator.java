/*
 * Generates DSA key pairs through KeyPairUtils, with hardware key attributes and an optional
 * label. Either initialize method records the settings: a DSAHWKeyParameterSpec supplies
 * parameters, attributes, label and size; a plain DSAParameterSpec supplies parameters only; a
 * bare key size clears the parameters so that generateKeyPair picks them later. generateKeyPair
 * fills any unset parameters, attributes and random source, then hands them to KeyPairUtils and
 * assembles the result. The message table, className and the Debug instance come from a static
 * block that runs once when the class loads, and every trace call is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi
{
  /**
   * Default used when generateKeyPair runs with no initialize call; it selects the fixed 512-bit
   * parameters in setDefaultParameters.
   */
  private int keySize = 512;
  /**
   * Null until a spec sets it, and reset to null by initialize(int, ...), which makes
   * generateKeyPair call setDefaultParameters.
   */
  private DSAParameterSpec params;
  /**
   * Package visible; if it is still null when generateKeyPair runs, that method creates a new
   * SecureRandom.
   */
  SecureRandom random = null;
  private DSAKeyHWAttributes attributes = null;
  /**
   * Passed as is to KeyPairUtils.generate; only a DSAHWKeyParameterSpec sets it, and
   * initialize(int, ...) clears it.
   */
  private byte[] label;
  private static Debug debug;
  private static String className;
  /**
   * Filled by the static block with 25 entries, used below as trace texts, exception messages and
   * an algorithm name.
   */
  private static final String[] messages;

  public DSAKeyPairGenerator()
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[11]);
      debug.exit(16384L, className, messages[12]);
    }
  }

  @Override
  public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidParameterException
  {
    if (debug != null) {
      Object[] args = { spec, random };
      debug.entry(16384L, className, messages[4], args);
    }

    // The hardware spec type is tested first, and any spec that matches neither type is rejected.
    if ((spec instanceof DSAHWKeyParameterSpec))
    {
      this.params = ((DSAHWKeyParameterSpec)spec).getDSAParamSpec();
      this.attributes = ((DSAHWKeyParameterSpec)spec).getAttributes();
      this.label = ((DSAHWKeyParameterSpec)spec).getLabel();
      this.keySize = ((DSAHWKeyParameterSpec)spec).getKeySize();
      // Accepts 512 to 1024 in steps of 64: 576 passes since 576 % 64 is 0, while 600 (remainder
      // 24) and 1088 (above the limit) fail. The stored size only matters when the spec's
      // parameters are null, because otherwise generateKeyPair passes p's bit length.
      if ((this.keySize < 512) || (this.keySize > 1024) || (this.keySize % 64 != 0))
      {
        if (debug != null) {
          debug.text(16384L, className, messages[3], messages[6]);
        }

        throw new InvalidParameterException(messages[2]);
      }
    }
    else
    {
      if ((spec instanceof DSAParameterSpec))
      {
        this.params = ((DSAParameterSpec)spec);
        // Plain parameter specs get the same default attributes that initialize(int, ...) and
        // generateKeyPair use.
        this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
      }
      else
      {
        if (debug != null) {
          debug.text(16384L, className, messages[5], messages[0]);
        }

        throw new InvalidAlgorithmParameterException(messages[1]);
      }
    }

    // Reached only when nothing was thrown, so a rejected call leaves the previous random source
    // in place.
    this.random = random;
  }

  @Override
  public void initialize(int keySize, SecureRandom random)
    throws InvalidParameterException
  {
    if (debug != null) {
      Object[] args = { new Integer(keySize), random };
      debug.entry(16384L, className, messages[9], args);
    }

    // Same range rule as the spec path: 1024 passes, while 1000 fails because 1000 % 64 is 40.
    if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0))
    {
      if (debug != null) {
        debug.text(16384L, className, messages[7], messages[10]);
      }

      throw new InvalidParameterException(messages[8]);
    }

    this.keySize = keySize;

    this.random = random;

    // Clearing params defers the choice to generateKeyPair, where this keySize picks fixed or
    // newly generated values.
    this.params = null;
    this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);

    this.label = null;
  }

  @Override
  public KeyPair generateKeyPair()
    throws InternalError
  {
    KeyPairUtils kpu = new KeyPairUtils();

    if (debug != null) debug.entry(16384L, className, messages[23]);

    // Runs before the random default below, so setDefaultParameters sees this.random exactly as
    // the caller left it.
    if (this.params == null) {
      setDefaultParameters();
    }

    if (this.attributes == null)
      this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);

    if (this.random == null) {
      this.random = new SecureRandom();
    }

    KeyPair kp;
    try
    {
      // The size given to KeyPairUtils is p's bit length, so a 1024-bit p yields 1024 whatever
      // keySize holds.
      kpu.generate(this.params.getP().bitLength(), this.random, this.attributes, this.label, this.params);
    }
    catch (InvalidParameterException ipe)
    {
      if (debug != null) debug.exception(16384L, className, messages[24], ipe);
      // An InvalidParameterException from generation is reported as an InternalError, since this
      // method declares no checked exceptions.
      throw new InternalError(messages[22]);
    }

    // Builds the result by chaining loadKey, buildKey and toKeyPair on the same KeyPairUtils
    // instance after generate has run on it.
    kp = kpu.toKeyPair(kpu.buildKey(kpu.loadKey(null)));

    if (debug != null) debug.exit(16384L, className, messages[21], kp);
    return kp;
  }

  private void setDefaultParameters()
    throws Error
  {
    if (debug != null) {
      debug.entry(8192L, className, messages[18]);
    }

    // The sizes 512, 768 and 1024 use fixed p, q and g from DSAParameterGenerator; any other
    // accepted size, such as 576, falls to the default branch and generates new parameters.
    switch (this.keySize) {
    case 512:
      this.params = new DSAParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512);
      if (debug != null) debug.exit(8192L, className, messages[19]); return;
    case 768:
      this.params = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
      if (debug != null) debug.exit(8192L, className, messages[16]); return;
    case 1024:
      this.params = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
      if (debug != null) debug.exit(8192L, className, messages[13]); return;
    default:
      AlgorithmParameterGenerator apg;
      try
      {
        // The algorithm name comes from messages[15]; if no provider offers it, the failure
        // surfaces as a bare Error.
        apg = AlgorithmParameterGenerator.getInstance(messages[15]);
      }
      catch (NoSuchAlgorithmException nsae) {
        if (debug != null) debug.exception(8192L, className, messages[14], nsae);
        throw new Error();
      }

      // The generator is seeded with this.random as it stands when this method runs.
      apg.init(this.keySize, this.random);

      AlgorithmParameters realParams = apg.generateParameters();
      try
      {
        // Converts the generated AlgorithmParameters back to a DSAParameterSpec; a conversion
        // failure also becomes an Error.
        this.params = realParams.getParameterSpec(DSAParameterSpec.class);
      } catch (InvalidParameterSpecException ipse) {
        if (debug != null) debug.exception(8192L, className, messages[17], ipse);
        throw new Error();
      }

      if (debug != null) debug.exit(8192L, className, messages[20]);
    }
  }

  static
  {
    // XOR-decodes the message table, then the debug component name and the class name.
    String[] table = new String[25];
    String[] target = table;
    int index = 0;
    String encoded = "";
    int state = -1;
    // State starts at -1, whose default branch stores slot 0 and moves to state 0; each state k
    // then stores slot k+1, until state 23 stores slot 24 and the loop ends, so all 25 slots are
    // filled in order.
    while (true) {
      int current = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      while (pos < length) {
        // The key char depends on pos % 5, so positions 0, 5 and 10 share one key char and the
        // pattern repeats every five chars.
        chars[pos] = ((char)(chars[pos] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 'N' : ';' : '\004' : 'i' : '`')));
        pos++;
      }

      // Interning makes equal decoded strings share one instance.
      String value = new String(chars).intern();
      switch (current) {
      case 0:
        target[index] = value; target = table; index = 2; encoded = ""; state = 1; continue;
      case 1:
        target[index] = value; target = table; index = 3; encoded = ""; state = 2; continue;
      case 2:
        target[index] = value; target = table; index = 4; encoded = ""; state = 3; continue;
      case 3:
        target[index] = value; target = table; index = 5; encoded = ""; state = 4; continue;
      case 4:
        target[index] = value; target = table; index = 6; encoded = ""; state = 5; continue;
      case 5:
        target[index] = value; target = table; index = 7; encoded = ""; state = 6; continue;
      case 6:
        target[index] = value; target = table; index = 8; encoded = ""; state = 7; continue;
      case 7:
        target[index] = value; target = table; index = 9; encoded = ""; state = 8; continue;
      case 8:
        target[index] = value; target = table; index = 10; encoded = ""; state = 9; continue;
      case 9:
        target[index] = value; target = table; index = 11; encoded = ""; state = 10; continue;
      case 10:
        target[index] = value; target = table; index = 12; encoded = ""; state = 11; continue;
      case 11:
        target[index] = value; target = table; index = 13; encoded = ""; state = 12; continue;
      case 12:
        target[index] = value; target = table; index = 14; encoded = ""; state = 13; continue;
      case 13:
        target[index] = value; target = table; index = 15; encoded = ""; state = 14; continue;
      case 14:
        target[index] = value; target = table; index = 16; encoded = ""; state = 15; continue;
      case 15:
        target[index] = value; target = table; index = 17; encoded = ""; state = 16; continue;
      case 16:
        target[index] = value; target = table; index = 18; encoded = ""; state = 17; continue;
      case 17:
        target[index] = value; target = table; index = 19; encoded = ""; state = 18; continue;
      case 18:
        target[index] = value; target = table; index = 20; encoded = ""; state = 19; continue;
      case 19:
        target[index] = value; target = table; index = 21; encoded = ""; state = 20; continue;
      case 20:
        target[index] = value; target = table; index = 22; encoded = ""; state = 21; continue;
      case 21:
        target[index] = value; target = table; index = 23; encoded = ""; state = 22; continue;
      case 22:
        target[index] = value; target = table; index = 24; encoded = ""; state = 23; continue;
      case 23:
        target[index] = value; break;
      default:
        target[index] = value; target = table; index = 1; encoded = ""; state = 0; continue;
      }
      break;
    }
    messages = table;

    String nameEncoded = "";
    int nameState = -1;
    // State -1 decodes the Debug component name and creates debug, then state 0 decodes className
    // and stops; both are set before any constructor or method can run, since class initialization
    // finishes first.
    while (true) {
      int current = nameState;
      char[] chars = nameEncoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      while (pos < length) {
        chars[pos] = ((char)(chars[pos] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 'N' : ';' : '\004' : 'i' : '`')));
        pos++;
      }

      String value = new String(chars).intern();
      switch (current) {
      case 0:
        className = value; break;
      default:
        debug = Debug.getInstance(value); nameEncoded = ""; nameState = 0; continue;
      }
      break;
    }
  }
}
