/*
 * Holds the inputs for a PKCS#5-style password-based key derivation: a password, a salt, an
 * iteration count, a derived key length and the name of an encryption function. The constructor
 * checks the inputs in a fixed order and throws IllegalArgumentException at the first one that
 * fails, so the object is only built when every check passes. The getters hand out copies of the
 * password, salt and function name rather than the stored objects. The static block fills the
 * message table and the shared Debug logger through decode, and finalize blanks the stored
 * password.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec {
	/**
	 * Holds a private copy of the caller's password, so the caller can wipe its own array without
	 * affecting this spec; finalize overwrites it with spaces.
	 */
	private char[] password;
	private byte[] salt;
	private int iterationCount;
	private int keyLength;
	private String encryptionFunction;
	/**
	 * Can be null, so every logging call in this class first checks it; it is set once in the
	 * static block.
	 */
	private static Debug debug;
	private static String logClassName;

	/**
	 * The checks run in this order: password, encryption function, salt, iteration count, key
	 * length. Some fields are assigned before later checks run, but on any failure the constructor
	 * throws and no instance reaches the caller.
	 */
	public PKCS5DerivedKeySpec(char[] passwordIn, byte[] saltIn,
			int iterationCountIn, int keyLengthIn, String encryptionFunctionIn) {

		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[2], new Object[]{passwordIn, saltIn,
	                    new Integer(iterationCountIn), new Integer(keyLengthIn), encryptionFunctionIn});

		try {
			if(passwordIn==null||passwordIn.length==0){
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[31],lookupStrings[19]);
				throw new IllegalArgumentException(lookupStrings[39]);
			}
			// Copying here means later changes to the caller's array do not reach the stored
			// password.
			password = passwordIn.clone();
			if(encryptionFunctionIn==null||encryptionFunctionIn.length()==0)
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[1],lookupStrings[17]);
				throw new IllegalArgumentException(lookupStrings[24]);
			}
			encryptionFunction = new String(encryptionFunctionIn);
			if(saltIn==null)
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[27],lookupStrings[29]);
				throw new IllegalArgumentException(lookupStrings[8]);
			}
			// The three functions named in this test need a salt of exactly 8 bytes, while any
			// other function needs at least 8. For example, a 16-byte salt is rejected for these
			// three but accepted for any other function.
			if(encryptionFunction.equals(lookupStrings[6])||encryptionFunction.equals(lookupStrings[11])||
					encryptionFunction.equals(lookupStrings[34]))
			{
				if(saltIn.length!=8)//these functions require a salt of exactly 8 bytes
				{
					if(debug!=null)
			            debug.text(16384L, logClassName, lookupStrings[12],lookupStrings[15]);
					throw new IllegalArgumentException(lookupStrings[32]);
				}
			}
			else if(saltIn.length<8)//incorrect length for salt
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[40],lookupStrings[35]);
				throw new IllegalArgumentException(lookupStrings[16]);
			}
			salt = saltIn;//store salt
			
			// Zero and negative counts are rejected, so a stored count is always at least 1.
			if(iterationCountIn<1)//iteration count does not meet minimum
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[25],lookupStrings[20]);
				throw new IllegalArgumentException(lookupStrings[4]);
			}
			iterationCount = iterationCountIn;//store iteration count

			//store derivedKeyLength if we meet length requirements based on the encryption function used
			if(keyLengthIn>16&&(encryptionFunction.equals(lookupStrings[33])||encryptionFunction.equals(lookupStrings[18])))
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[7],lookupStrings[38]+keyLengthIn+lookupStrings[23]+encryptionFunction+"");
				throw new IllegalArgumentException(lookupStrings[30]+keyLengthIn+lookupStrings[0]+encryptionFunction+"");
			}
			else if(keyLengthIn>20&&encryptionFunction.equals(lookupStrings[5]))
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[36],lookupStrings[14]+keyLengthIn+
		            		lookupStrings[26]+encryptionFunction+"");
				throw new IllegalArgumentException(lookupStrings[3]+keyLengthIn+lookupStrings[10]+encryptionFunction+"");
			}
			else if(keyLengthIn>29)//no function accepts a key length above 29
			{
				if(debug!=null)
		            debug.text(16384L, logClassName, lookupStrings[21],lookupStrings[28]+keyLengthIn+
		            		lookupStrings[37]+encryptionFunction+"");
				throw new IllegalArgumentException(lookupStrings[13]+keyLengthIn+lookupStrings[22]+encryptionFunction+"");
			}
			else
			{
			   keyLength = keyLengthIn;//key length is within accepted range
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
        if(debug!=null)
            debug.exit(16384L, logClassName, lookupStrings[9]);
	}

	public final char[] getPassword() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[54]);
		try {
			// A new copy is returned on each call, so a caller can clear it after use without
			// touching the stored password.
			return password.clone();
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[53], password.clone());
		}
	}

	public final byte[] getSalt() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[41]);
		try {
			// Returns a copy, so changes a caller makes to the result do not reach the stored
			// salt.
			return salt.clone();
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[42], salt.clone());
		}
	}

	public final int getIterationCount() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[52]);
		try {
			return iterationCount;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[51], iterationCount);
		}
	}

	public final int getKeyLength() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[50]);
		try {
			return keyLength;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[49], keyLength);
		}
	}

	public final String getAlgorithm() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[47]);
		try {
			return null;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[48], null);
		}
	}

	public final String getEncryptionFunction() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[43]);
		try {
			return new String(encryptionFunction);
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[44], new String(encryptionFunction));
		}
	}

	@Override
	protected void finalize() {
		 if(debug!=null)
	            debug.entry(16384L, logClassName, lookupStrings[45]);
		try {
			if (password != null) {
				Arrays.fill(password, ' ');
				password = null;
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			 if(debug!=null)
		            debug.exit(16384L, logClassName, lookupStrings[46]);
		}
	}

    /**
     * Holds the log and exception message texts. Each method uses fixed indexes into it, so the
     * order of the entries matters.
     */
    private static final String[] lookupStrings;
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        String[] strings = new String[55];
        // Decodes each entry into the slot with the same index, which keeps the indexes used
        // elsewhere valid.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        lookupStrings = strings;
        // The logger is looked up only after the table is filled, so any logging sees a complete
        // table.
        debug = Debug.getInstance(decode(""));
        logClassName = decode("");
    }

    // XORs every character with a key that cycles through five values
    private static String decode(String encoded) {
        // The key depends only on a character's position: index mod 5 picks one of the five
        // values. For example, index 7 gives 7 % 5 = 2 and uses key 49. Because XOR undoes itself,
        // applying the same keys to the output gives back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
