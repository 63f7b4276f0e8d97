package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec
{
    private byte[] keyBytes=null;	
    private String algorithm=null;
    private static final String[] strings;

	
    /**
      * Instantiates an AESKeySpec using all bytes of <i>key</i>
      * and the default key type.
      *
      * @param key the buffer holding the key.  
      *
      * @exception InvalidKeyException if the key data or type is not accepted
      */
    public AESKeySpec(byte[] key) throws InvalidKeyException
    {
      this(key,0,key.length,strings[0]);
    }

    /**
      * Instantiates an AESKeySpec using all bytes of <i>key</i>.
      *
      * @param key the buffer holding the key.  
      * @param algorithm the key type
      *
      * @exception InvalidKeyException if the key data or type is not accepted
      */
    public AESKeySpec(byte[] key,String algorithm)
        throws InvalidKeyException
    {
      this(key,0,key.length,algorithm);
    }

    /**
      * Instantiates an AESKeySpec, using <i>length</i> bytes of 
      * <i>key</i> starting with <i>offset</i>, and the default key type.
      *
      * @param key the buffer holding the key.  
      * @param offset the offset of the key data.  
      * @param length the length of the key data.  
      *
      * @exception InvalidKeyException if the key data or type is not accepted
      */
    public AESKeySpec(byte[] key,int offset,int length)
        throws InvalidKeyException
    {
      this(key,offset,length,strings[10]);
    }

    /**
      * Instantiates an AESKeySpec, using <i>length</i> bytes of 
      * <i>key</i> starting with <i>offset</i>.
      *
      * @param  key the buffer holding the key.  
      * @param  offset the offset of the key data.  
      * @param  length the length of the key data.  
      * @param  algorithm the key type
      * 
      * @exception InvalidKeyException if the key is null or empty, too short
      *            for offset and length, the type is not accepted, or the
      *            length does not fit the type
      */
    public AESKeySpec(byte[] key,int offset,int length,String algorithm)
        throws InvalidKeyException
    {
      if (key == null) throw new InvalidKeyException(strings[4]);
      try	
      {
        if (key.length == 0) throw new InvalidKeyException(strings[3]);
      }
      catch (InvalidKeyException e)
      {
        throw e;
      }
      try	
      {
        if ((key.length - offset) < length) throw new InvalidKeyException(strings[6]);
      }
      catch (InvalidKeyException e)
      {
        throw e;
      }
      try	
      {
        if (!strings[2].equals(algorithm) && !strings[5].equals(algorithm) && !strings[9].equals(algorithm)) throw new InvalidKeyException(strings[7]);
      }
      catch (InvalidKeyException e)
      {
        throw e;
      }
      this.algorithm=algorithm;
      try
      {
				if (strings[1].equals(algorithm) && length != 16 && length != 24 && length != 32) throw new InvalidKeyException(strings[8]);
			}
			catch (InvalidKeyException ike)
			{
				throw ike;
			}
      this.keyBytes=new byte[length];
      System.arraycopy(key,offset,keyBytes,0,length);
    }


    /**
      * Obtains a copy of the key for this AESKeySpec.
      *
      * @return byte[] is a copy of the key for this AESKeySpec
      */
    public byte[] getKey()
    {
				return keyBytes.clone();
    }

    public String getType()
    {
				return this.algorithm;
    }


    private static String decode(String encoded)
    {
      char[] chars=encoded.toCharArray();
      for(int i=0;i<chars.length;i++)
      {
        int mask;
        switch(i%5)
        {
          case 0:
            mask=40;
            break;
          case 1:
            mask=32;
            break;
          case 2:
            mask=65;
            break;
          case 3:
            mask=115;
            break;
          default:
            mask=27;
            break;
        }
        chars[i]=(char)(chars[i]^mask);
      }
      return new String(chars).intern();
    }

    // Key types and messages, stored XOR-encoded
    static
    {
			String[] decoded=new String[11];
			decoded[0]=decode("");
			decoded[1]=decode("");
			decoded[2]=decode("");
			decoded[3]=decode("");
			decoded[4]=decode("");
			decoded[5]=decode("");
			decoded[6]=decode("");
			decoded[7]=decode("");
			decoded[8]=decode("");
			decoded[9]=decode("");
			decoded[10]=decode("");
			strings=decoded;
    }
}
