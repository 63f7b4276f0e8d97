/*
 * Holds the inputs for generating a DSA key in hardware: a key size, an optional label of at most
 * 64 bytes, a DSAKeyHWAttributes object and, optionally, explicit domain parameters p, q and g.
 * Constructors that take an attribute byte or a label check them before assigning any field, then
 * build the attributes with a zero first byte and 3 as the second. Constructors given p, q and g
 * take the key size from p's bit length, while the size-only constructors leave the parameter spec
 * null. When the static debug handle is set, every constructor and getter traces its entry through
 * it, and its exit on success.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec
{
	static final long serialVersionUID = 8846210499809506552L;
	/**
	 * Holds method names and messages for debug tracing; each constructor and getter reads its own
	 * fixed indexes.
	 */
	private static final String[] strings;
	/**
	 * Trace sink; when it is null, every method skips building argument arrays and makes no
	 * tracing calls.
	 */
	private static final Debug debug;
	private static final String className;

	
	/**
	 * Every constructor creates this with a zero first byte and 3 as the second; getAttributes
	 * hands back this same instance.
	 */
	private DSAKeyHWAttributes attributes = null;
	/**
	 * Private copy of the caller's label, at most 64 bytes long; null when no label was given.
	 */
	private byte[] label = null;
	/**
	 * Either the requested size (512 to 1024 in steps of 64) or p.bitLength() when domain
	 * parameters are supplied; for example, a 1024-bit prime p gives 1024.
	 */
	private int keySize;
	/**
	 * Null after the size-only constructors, so callers of getDSAParamSpec must handle a null
	 * result.
	 */
	private DSAParameterSpec paramSpec = null;

	/**
	 * Runs once at class load, so strings, debug and className are set before any constructor or
	 * getter reads them.
	 */
	static
	{
		// obfuscated string table, decoded once at class load
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
		debug = Debug.getInstance(decode(""));
		className = decode("");
	}

	/**
	 * Reverses the XOR obfuscation of a string literal.
	 */
	private static String decode(final String encoded)
	{
		// Each character is XORed with one of five keys picked by its position modulo 5, so the
		// key sequence repeats every fifth character; intern lets equal results share one
		// instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 98;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 87;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	
	/**
	 * Does no checks beyond those of DSAParameterSpec; the label stays null and the key size
	 * follows p, so no size range applies here.
	 */
	public DSAHWKeyParameterSpec(final BigInteger p, final BigInteger q, 
			final BigInteger g) throws IllegalArgumentException 
	{
		Object[] methodArgs=null;
		if (debug != null) 
		{
		   methodArgs = new Object[]{p, q, g};
		   debug.entry(16384L, className, strings[46], methodArgs);
		}
		try 
		{
            attributes = new DSAKeyHWAttributes((byte) 0, 
                                                (byte) 3);
			paramSpec = new DSAParameterSpec(p, q, g);
			
			this.keySize = p.bitLength();
			this.label = null;
			
			if (debug != null) 
			{
				debug.exit(16384L, className, strings[45]);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}

	public DSAHWKeyParameterSpec(final BigInteger p, final BigInteger q, 
			final BigInteger g, final byte[] label) throws IllegalArgumentException 
	{
		Object[] methodArgs = null;
		if (debug != null) 
		{
		   methodArgs = new Object[]{p, q, g, label};
		   debug.entry(16384L, className, strings[24], methodArgs);
		}
		
		try 
		{ 
			// Checked before any field is set; a 64-byte label passes, while a 65-byte label
			// throws.
			if (label != null && label.length > 64)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[22], strings[21]);
				}
				throw new IllegalArgumentException(strings[23]);				
			}
			attributes = new DSAKeyHWAttributes((byte) 0, 
                                                (byte) 3);
			paramSpec = new DSAParameterSpec(p, q, g);

			keySize = p.bitLength();
			// Cloned so later changes to the caller's array cannot alter the stored label.
			this.label = (label == null) ? null : label.clone();

			if (debug != null) 
			{
				debug.exit(16384L, className, strings[20]);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}
	
	
	/**
	 * Key size must be a multiple of 64 between 512 and 1024; only a zero
	 * attribute byte is accepted.
	 */
	public DSAHWKeyParameterSpec(final int keySize, final byte attrs) 
			throws InvalidParameterException, IllegalArgumentException
	{
		Object[] args = null;
		if (debug != null)
		{
			args = new Object[]{new Integer(keySize), new Byte(attrs)};
			debug.entry(16384L, className, strings[51], args);
		}
		
		try 
		{
			// Example: 768 passes because 768 % 64 is 0, 800 fails because 800 % 64 is 32, and
			// 1088 fails because it is above 1024, although it is a multiple of 64.
			if (keySize < 512 || keySize > 1024|| keySize % 64 != 0)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[54], strings[50]);
				}
				throw new InvalidParameterException(strings[53]);

			}
			
			// Any non-zero byte is rejected, so the attributes built below always get a zero first
			// byte.
			if (attrs != 0)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[52], strings[47]);
				}
				throw new IllegalArgumentException(strings[49]);
			}
			attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
			this.keySize = keySize;
			this.label = null;
			// No domain parameters are held, so getDSAParamSpec returns null for this spec.
			this.paramSpec = null;
		}
		catch (InvalidParameterException e)
		{
			throw e;
		}
		// Exit is traced only on success; a thrown exception leaves an entry in the trace with no
		// matching exit.
		if (debug != null)
		{
			debug.exit(16384L, className, strings[48]);
		}
	}
	
	/**
	 * Key size must be a multiple of 64 between 512 and 1024; only a zero
	 * attribute byte is accepted and the label may hold at most 64 bytes.
	 */
	public DSAHWKeyParameterSpec(final int keySize, final byte attrs,
		final byte[] label) throws InvalidParameterException, IllegalArgumentException
	{
		Object[] args = null;
		if (debug != null)
		{
			args = new Object[]{new Integer(keySize), new Byte(attrs), label};
			debug.entry(16384L, className, strings[31], args);
		}
		
		try 
		{
			// The size is checked first, so a bad size is the error reported even when attrs or
			// label are also bad.
			if (keySize < 512 || keySize > 1024|| keySize % 64 != 0)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[35], strings[37]);
				}
				throw new InvalidParameterException(strings[40]);

			}
			
			if (attrs != 0)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[32], strings[34]);
				}
				throw new IllegalArgumentException(strings[36]);
			}
			
			// The label is checked last, so a bad size or a bad attribute byte takes precedence
			// over a long label.
			if (label != null && label.length > 64)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[39], strings[38]);
				}
				throw new IllegalArgumentException(strings[30]);				
			}
			attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
			this.keySize = keySize;
			this.label = (label == null) ? null : label.clone();
			this.paramSpec = null;
		}
		catch (InvalidParameterException e)
		{
			throw e;
		}
		if (debug != null)
		{
			debug.exit(16384L, className, strings[33]);
		}
	}
	
    
    /**
     * Key size is taken from the bit length of p; only a zero attribute
     * byte is accepted.
     */
    public DSAHWKeyParameterSpec(final BigInteger p, final BigInteger q, 
            final BigInteger g, final byte attrs) throws IllegalArgumentException 
    {
        Object[] args = null;
        if (debug != null)
        {
            args = new Object[]{p, q, g, new Byte(attrs)};
            debug.entry(16384L, className, strings[26], args);
        }
        
        try 
        {
            // Runs before DSAParameterSpec is built, so a non-zero byte fails without using p, q
            // or g.
            if (attrs != 0)
            {
                if (debug != null)
                {
                    debug.text(16384L, className, strings[29], strings[25]);
                }
                throw new IllegalArgumentException(strings[28]);
            }
            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            paramSpec = new DSAParameterSpec(p, q, g);
            
            this.keySize = p.bitLength();
            label = null;
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }

        if (debug != null) 
        { 
            debug.exit(16384L, className, strings[27]); 
        }
    }

    /**
     * Key size is taken from the bit length of p; only a zero attribute
     * byte is accepted and the label may hold at most 64 bytes.
     */
    public DSAHWKeyParameterSpec(final BigInteger p, final BigInteger q, 
            final BigInteger g, final byte attrs, final byte[] label) 
            throws IllegalArgumentException 
    {
        Object[] args = null;
        if (debug != null)
        {
          args = new Object[]{p, q, g, new Byte(attrs), label};
          debug.entry(16384L, className, strings[16], args);
        }
        
        try 
        {
            // The attribute byte is checked before the label, so a call with both wrong reports
            // only the attribute error.
            if (attrs != 0)
            {
                if (debug != null)
                {
                    debug.text(16384L, className, strings[11], strings[10]);
                }
                throw new IllegalArgumentException(strings[14]);
            }
            
            if (label != null && label.length > 64)
            {
                if (debug != null)
                {
                    debug.text(16384L, className, strings[17], strings[15]);
                }
                throw new IllegalArgumentException(strings[12]);             
            }
            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            paramSpec = new DSAParameterSpec(p, q, g);
            
            this.keySize = p.bitLength();
            this.label = (label == null) ? null : label.clone();
        }
        catch (IllegalArgumentException e) 
        {
            throw e; 
        }
        
        if (debug != null)
        {
          debug.exit(16384L, className, strings[13]);
        }
    }


	/**
	 * Wraps an existing DSAParameterSpec; key size is taken from the bit
	 * length of its p.
	 */
	public DSAHWKeyParameterSpec(final DSAParameterSpec paramSpec, final byte attrs,
		final byte[] label) throws IllegalArgumentException 
	{
		Object[] args = null;
		if (debug != null)
		{
		   args = new Object[]{paramSpec, new Byte(attrs), label};
		   debug.entry(16384L, className, strings[5], args);
		}
		
		try 
		{
			if (attrs != 0)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[2], strings[4]);
				}
				throw new IllegalArgumentException(strings[9]);
			}
			
			if (label != null && label.length > 64)
			{
				if (debug != null)
				{
					debug.text(16384L, className, strings[7], strings[8]);
				}
				throw new IllegalArgumentException(strings[6]);				
			}
			attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
			// The caller's spec is kept by reference, while the label below is cloned.
			this.paramSpec = paramSpec;
			// A null paramSpec fails here on the getP call, after attributes is already assigned
			// but before the object is returned.
			this.keySize = paramSpec.getP().bitLength();
			this.label = (label == null) ? null : label.clone();
		}
		catch (IllegalArgumentException e) 
		{
			throw e; 
		}
		
		if (debug != null)
		{
			debug.exit(16384L, className, strings[3]);
		}
	}

	/**
	 * Traces entry and exit around returning the stored attributes object itself.
	 */
	public DSAKeyHWAttributes getAttributes()
	{
		try 
		{
			if (debug != null) 
			{
				debug.entry(16384L, className, strings[44]);
			}
		}
		catch (InvalidParameterException e) {throw e;}
		
		try 
		{
			if (debug != null) 
			{
				debug.exit(16384L, className, strings[43], attributes);
			}
		}
		catch (InvalidParameterException e) {throw e;}

		return attributes;
	}
	
	
	/**
	 * Returns the size fixed at construction; the keySize field notes how it is derived.
	 */
	public int getKeySize() 
	{
		try 
		{
			if (debug != null) 
			{
				debug.entry(16384L, className, strings[18]);
			}
		}
		catch (InvalidParameterException e) {throw e;}
		
		try 
		{
			if (debug != null) 
			{
				debug.exit(16384L, className, strings[19], keySize);
			}
		}
		catch (InvalidParameterException e) {throw e;}

		return keySize;
	}


	/**
	 * Returns the stored spec, which is null when a size-only constructor built this object.
	 */
	public DSAParameterSpec getDSAParamSpec()
	{
		try 
		{
			if (debug != null) 
			{
				debug.entry(16384L, className, strings[42]);
			}
		}
		catch (InvalidParameterException e) {throw e;}
		
		try 
		{
			if (debug != null) 
			{
				debug.exit(16384L, className, strings[41],
						paramSpec);
			}
		}
		catch (InvalidParameterException e) {throw e;}

		return paramSpec;
	}
	
	
	/**
	 * Returns a copy of the label, or null if none was set.
	 */
	public byte[] getLabel()
	{
		byte[] retValue = null;
		try 
		{
			if (debug != null) 
			{
				debug.entry(16384L, className, strings[1]);
			}
		}
		catch (InvalidParameterException e) {throw e;}
		
		// Copies again on the way out, so callers cannot change the stored label through the
		// returned array.
		if (label != null) retValue = label.clone();
		
		try 
		{
			if (debug != null) 
			{
				debug.exit(16384L, className, strings[0], retValue);
			}
		}
		catch (InvalidParameterException e) {throw e;}

		return retValue;
	}
}
