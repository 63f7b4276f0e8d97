package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyParameterSpec implements AlgorithmParameterSpec
{
	private RSAKeyHWAttributes hwAttributes = null;
	private int keySize;
	private byte[] token = null;
	private boolean is4096Supported = false;
	private int maxKeySize = 2048;
	private static Debug debug;
	private static String className;

	private static final String[] messages;
	
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		messages = decoded;
		debug = Debug.getInstance(decode(""));
		className = decode("");
	}

	/** Reverses the XOR encoding of the stored strings (five-value repeating key). */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 15;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/** Creates a new instance of RSAKeyParameterSpec 
	 * 
	 * @param ks key size of the key to generate
	 * @param kf key form type of the key to generate
	 * @exception IllegalArgumentException 
	 */

	public RSAKeyParameterSpec(int ks, byte kf) throws IllegalArgumentException
	{
		if (debug != null) {
			debug.entry(16384L, className, messages[4], new Integer(ks), new Byte(kf));
		}

		try {
			if ((kf != 0)
				&& (kf != 2)
				&& (kf != 1)) {
				if (debug != null) {
					debug.text(16384L, className, messages[6], messages[1]);
				}
		
				throw new IllegalArgumentException(messages[5]);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		try {
			is4096Supported = HardwareInfo.getIs4096RNGLSupported();

			if (true == is4096Supported) {
				maxKeySize = 4096;
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		if ((ks < 512) || (ks > maxKeySize)) {
			if (debug != null) {
				debug.text(16384L, className, messages[0], messages[8] + maxKeySize + "");
			}

			throw new IllegalArgumentException(messages[3] + maxKeySize + "");
		}
		
		hwAttributes = new RSAKeyHWAttributes(kf, (byte) 4);
		keySize = ks;
		token = null;

		if (debug != null) {
			String fmsg = new String(HardwareInfo.getICSFlevel() + messages[2] + is4096Supported);
			debug.exit(16384L, className, messages[7], fmsg);
		}
	}

	/** Creates a new instance of RSAKeyParameterSpec 
	 * 
	 * @param ks key size of the key to generate
	 * @param kf key form type of the key to generate
	 * @param bks second key attribute of the key to generate (3 or 4)
	 * @exception IllegalArgumentException 
	 */

	public RSAKeyParameterSpec(int ks, byte kf, byte bks) throws IllegalArgumentException
	{
		if (debug != null) {
			Object[] args = new Object[3];
			args[0] = new Integer(ks);
			args[1] = new Byte(kf);
			args[2] = new Byte(bks);
			debug.entry(16384L, className, messages[16], args);	
		}

		try {
			if ((kf != 0)
				&& (kf != 2)
				&& (kf != 1)) {
				if (debug != null) {
					debug.text(16384L, className, messages[11], messages[22]);				}
		
				throw new IllegalArgumentException(messages[12]);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		try {
			if ((bks != 3)
				&& (bks != 4)) {
				if (debug != null) {
					debug.text(16384L, className, messages[21], messages[15]);
				}
		
				throw new IllegalArgumentException(messages[19]);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
			
		try {	
			is4096Supported = HardwareInfo.getIs4096RNGLSupported();

			if (true == is4096Supported) {
				maxKeySize = 4096;
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		if ((ks < 512) || (ks > maxKeySize)) {
			if (debug != null) {
				debug.text(16384L, className, messages[18], messages[20] + maxKeySize + "");
			}

			throw new IllegalArgumentException(messages[14] + maxKeySize + "");
		}

		hwAttributes = new RSAKeyHWAttributes(kf, bks);
		keySize = ks;
		token = null;

		if (debug != null) {
			String fmsg = new String(HardwareInfo.getICSFlevel() + messages[13] + is4096Supported);
			debug.exit(16384L, className, messages[17], fmsg);
		}
	}

	/** Creates a new instance of RSAKeyParameterSpec 
	 * 
	 * @param ks key size of the key to generate
	 * @param kf key form type of the key to generate
	 * @param bks second key attribute of the key to generate (3 or 4)
	 * @param tok optional key token of at most 64 bytes, or null
	 * @exception IllegalArgumentException 
	 */

	public RSAKeyParameterSpec(int ks, byte kf, byte bks, byte[] tok) throws IllegalArgumentException
	{
		if (debug != null) {
			Object[] args = new Object[4];
			args[0] = new Integer(ks);
			args[1] = new Byte(kf);
			args[2] = new Byte(bks);
			args[3] = tok;
			debug.entry(16384L, className, messages[28], args);	
		}

		try { 
			if ((kf != 0)
				&& (kf != 2)
				&& (kf != 1)) {
				if (debug != null) {
					debug.text(16384L, className, messages[34], messages[31]);
				}

				throw new IllegalArgumentException(messages[40]);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		try {
			if ((bks != 3)
				&& (bks != 4)) {
				if (debug != null) {
					debug.text(16384L, className, messages[38], messages[39]);
				}
		
				throw new IllegalArgumentException(messages[29]);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		
		try {
			if ((tok != null) && (tok.length > 64)) {
				if (debug != null) {
					debug.text(16384L, className, messages[27], messages[32]);
				}
		
				throw new IllegalArgumentException(messages[35]);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
				
		try {
			is4096Supported = HardwareInfo.getIs4096RNGLSupported();

			if (true == is4096Supported) {
				maxKeySize = 4096;
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		if ((ks < 512) || (ks > maxKeySize)) {
			if (debug != null) {
				debug.text(16384L, className, messages[33], messages[41] + maxKeySize + "");
			}

			throw new IllegalArgumentException(messages[30] + maxKeySize + "");
		}

		hwAttributes = new RSAKeyHWAttributes(kf, bks);
		keySize = ks;
		token = (tok != null) ? tok.clone() : null;

		if (debug != null) {
			String fmsg = new String(HardwareInfo.getICSFlevel() + messages[36] + is4096Supported);
			debug.exit(16384L, className, messages[37], fmsg);
		}
	}

	/** This method is used to get the RSA key generation attributes.
	 *  
	 *  @return RSAKeyHWAttributes The key attributes.
	 */

	public RSAKeyHWAttributes getAttributes() 
	{
		try {
			if (debug != null) {
				debug.entry(16384L, className, messages[23]);
				debug.exit(16384L, className, messages[24], hwAttributes);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		return hwAttributes;
	}

	/** This method is used to get the length, in bits, of the keys to generate.
	 *  
	 *  @return int The key length.
	 */

	public int getKeySize()
	{
		try {
			if (debug != null) {
				debug.entry(16384L, className, messages[10]);
				debug.exit(16384L, className, messages[9], keySize);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		return keySize;
	}
	
	/** This method is used to get the key token given at construction.
	 *  
	 *  @return byte[]	A copy of the token, or null if none was given.
	 */
	
	public byte[] getToken()
	{
		byte[] ret = null;

		if (token != null) {
			ret = token.clone();
		}
		
		try {
			if (debug != null) {
				debug.entry(16384L, className, messages[26]);
				debug.exit(16384L, className, messages[25], ret);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		return ret;
	}
}
