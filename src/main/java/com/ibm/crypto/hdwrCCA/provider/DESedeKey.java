/*
 * A triple-DES SecretKey whose material is held in one of three forms chosen by a format type: raw
 * key bits, a token, or a CKDS label. The constructors check the input and fill one of the three
 * byte arrays, leaving the other two null. getEncoded picks the filled array by format and returns
 * a copy of it, while getToken and getLabel throw when the format does not match theirs. hashCode
 * and equals are built on getEncoded, readObject re-copies the array after deserialization, and
 * finalize zeroes it. All trace names, format names and error messages come from a string table
 * built when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESedeKey
    implements SecretKey {
    
    /**
     * Format type that picks which of the three arrays below is filled; getFormat returns it as
     * is, and getEncoded, getToken, getLabel and readObject compare it against entries of the
     * string table.
     */
    private String keyType;
    /**
     * Raw key bits for the raw format: always a full-length buffer, with K1 copied into the last
     * eight bytes when only K1||K2 was given. It is null for the other formats.
     */
    private byte[] key;
    /**
     * Private copy of a token given to the token-format constructor; null for the other formats.
     */
    private byte[] icsfToken;
    /**
     * Private copy of label bytes given to the label-format constructor; null for the other
     * formats. deleteCKDSEntry passes these bytes on.
     */
    private byte[] ckdsLabel;
    
    /**
     * Fixed stream version, so serialized forms stay compatible with this class layout.
     */
    static final long     serialVersionUID      = -7197786037005065777L;
    
    /**
     * Stays null unless Debug.getInstance returns an instance, so every trace call in the class
     * sits behind a null check.
     */
    private static Debug debug = null;
    private static String className;
    /**
     * Shared table of format names, algorithm names, trace names and messages, read only by fixed
     * index; the same text can appear under several indices.
     */
    private static final String[] lookupStrings;
    
    // The string table and the debug names are stored XOR-masked and
    // decoded when the class is loaded.
    static {
        // Every one of the 78 table entries is filled through decode before any constructor or
        // method can read the table.
        String keyEnum[] = new String[78];
        for (int i = 0; i < keyEnum.length; i++) {
            keyEnum[i] = decode("");
        }
        lookupStrings = keyEnum;
        // The debug instance and className are set after the table, and the trace calls pass
        // className as their second argument.
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    /**
     * Reverses the masking by XOR-ing each character with a mask that repeats every five
     * positions. For example, a seven-character input uses the masks for positions 0 to 4 and then
     * starts again at position 0 for the sixth and seventh characters.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 31;
                    break;
            }
            // XOR with the same mask undoes itself, so applying this loop to the masked form gives
            // back the stored text.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The result is interned, so equal table entries share one String instance.
        return new String(chars).intern();
    }

    /*
     * Constructs a <code>DESedeKey</code> from a byte array which
     * holds the keys K1, K2 and optionally K3, in that order.
     * Throws an <code>InvalidKeyException</code> when the byte array
     * holds fewer than 16 bytes.
     */
    DESedeKey(byte[] keyBits) throws InvalidKeyException {
        // The offset constructor does all the checking and copying but never sets keyType, so the
        // format is assigned here afterwards. This also means the entry trace below is written
        // only after the delegated constructor has finished.
        this(keyBits, 0);
        if (debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [16]
                       );
        }
        this.keyType = lookupStrings [15];
        
        if(debug != null) {
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [17]
                      );
        }
    } // constructor

    /**
     * Constructs an instance of <code>DESedeKey</code> holding the
     * given bytes in the given format type.  For a raw key the bytes
     * consist of K1, K2, in that order (16 bytes), or of K1, K2, K3,
     * in that order (24 bytes).  For the token and label types the
     * bytes are copied as they are.
     *
     * @param keyType   the key format type
     * @param key       input byte array
     */

    DESedeKey(String keyType, byte[]key) throws InvalidKeyException {
        if(debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [23],
                       keyType                          // (String)
                       );
        }
        // The format is stored before it is checked, but an unknown format still ends in an
        // exception, so no object built through this constructor escapes with an unknown format.
        this.keyType = keyType;
        // Raw-bits branch: the input must be exactly 16 or full-length bytes. A null input counts
        // as length 0 and is rejected with the same message as a short one.
        if(lookupStrings [37].equals(this.keyType) ){
            int length = 0;
            if (null != key) {
                length = key.length;
            }
            if ((length != 16) && (length != DESedeKeySpec.DES_EDE_KEY_LEN)) {
                if (null != debug) {
                    debug.text(
                              16384L,
                              className,
                              lookupStrings [32],
                              lookupStrings [18]
                              );
                    debug.exit(
                              16384L,
                              className,
                              lookupStrings [36]
                              );
                }
                throw new InvalidKeyException(
                                             lookupStrings [38]
                                             );
            }
            // Only the raw array is filled; the token and label stay null, which finalize and
            // readObject rely on.
            this.icsfToken = null;
            this.ckdsLabel = null;
            // The buffer is full length even for 16-byte input, so the second branch has room to
            // copy K1 into the third slot.
            this.key = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
    
            // Each 8-byte block is passed to prepareKeyBlock in the caller's own array before the
            // copy, so the stored bits are the bytes as they stand after that call.
            if (length == DESedeKeySpec.DES_EDE_KEY_LEN) {
                // this is K1||K2||K3  
                DESKeyGenerator.prepareKeyBlock (key, 0);
                DESKeyGenerator.prepareKeyBlock (key, 8);
                DESKeyGenerator.prepareKeyBlock (key, 16);
                System.arraycopy(key, 0, this.key, 0, length);
            } else {
                // K1||K2, with K1 reused as K3
                DESKeyGenerator.prepareKeyBlock (key, 0);
                DESKeyGenerator.prepareKeyBlock (key, 8);
                // For 16 bytes, K1 and K2 fill the first sixteen bytes, then the first eight bytes
                // (K1) are copied to offset 16. For example, input A||B gives a stored key of
                // A||B||A.
                System.arraycopy(key, 0, this.key, 0, length);
                System.arraycopy(this.key, 0, this.key, 16, 8);
            }
        } else if (lookupStrings [25].equals(this.keyType)) {

            // Token branch: any non-empty array is accepted with no length or content check; null
            // or empty is rejected.
            if ( null == key || 0 == key.length ) {
                if ( null != debug ) {
                    debug.text(
                              16384L,
                              className,
                              lookupStrings [21],
                              lookupStrings [26]
                              );           
                    debug.exit(
                              16384L,
                              className,
                              lookupStrings [29]
                              );       
                }
                throw new InvalidKeyException(
                                             lookupStrings [19]
                                             );
            }            
            this.key = null;
            // A clone is stored, so later changes to the caller's array do not reach this key.
            this.icsfToken = key.clone();
            this.ckdsLabel = null;
            
        } else if (lookupStrings [27].equals(this.keyType)) {

        // Label branch: it uses the same non-empty rule as the token branch, but with its own
        // trace and message entries.
        if ( null == key || 0 == key.length ) {               
            if ( null != debug ) {
                debug.text(
                          16384L,
                          className,
                          lookupStrings [34],
                          lookupStrings [28]
                          );           
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [24]
                          );       
            }
            throw new InvalidKeyException(
                                         lookupStrings [22]
                                         );
        }
        this.key = null;
        this.icsfToken = null;
        // The label bytes are cloned in the same way; deleteCKDSEntry later hands these stored
        // bytes on.
        this.ckdsLabel = key.clone();
        
        } else {
            if(debug != null) {
                debug.text(
                          16384L,
                          className,
                          lookupStrings [31],
                          lookupStrings [33]
                          );
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [35]
                          );
            }
            // Any format that matches none of the three table entries is rejected here, after the
            // format has already been stored.
            throw new InvalidKeyException(
                                         lookupStrings [30]
                                         );
        }
        if(debug != null) {
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [20]
                      );
        }
    } // constructor

    /**
     * Constructs an instance of <code>DESedeKey</code> using bytes
     * in <code>key</code>, starting from offset <code>offset</code>
     * inclusive.  Up to 24 bytes may be used.
     * @param key The input byte array from which the key value is
     * extracted.
     * @param offset The offset in <code>key</code> where the key
     * begins.
     */
    DESedeKey(byte[] key, int offset) throws InvalidKeyException {

        if(debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [51],
                       new Integer (offset) // (int)
                       );
        }
        // The usable length is what remains after the offset, reduced to the nearest allowed size.
        // For example, 40 bytes at offset 8 leave 32, which becomes full length. 20 bytes at
        // offset 0 become 16 and the last four are ignored. 10 remaining bytes stay 10 and are
        // rejected.
        int length = 0;
        if (null != key) {
            length = key.length - offset;
            if (length >= DESedeKeySpec.DES_EDE_KEY_LEN)
                length = DESedeKeySpec.DES_EDE_KEY_LEN;
            else if (length >= 16)
                length = 16;
        }
        // Only the two allowed sizes get through; a null array keeps length 0 and fails here.
        if ((length != 16) && (length != DESedeKeySpec.DES_EDE_KEY_LEN)) {
            if(debug != null) {
                debug.text(
                          16384L,
                          className,
                          lookupStrings [50],
                          lookupStrings [49]
                          );
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [48]
                          );
            }
            throw new InvalidKeyException(
                                         lookupStrings [47]
                                         );
        }
    
        // Only the raw array is filled, but keyType is left untouched; the single-argument
        // constructor sets it afterwards.
        this.icsfToken = null;
        this.ckdsLabel = null;
        this.key = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
        // The blocks are prepared at offset, offset + 8 and, for full length, offset + 16 in the
        // caller's array, then copied from offset into the new buffer.
        if (length == DESedeKeySpec.DES_EDE_KEY_LEN) {
            // this is K1||K2||K3  
            DESKeyGenerator.prepareKeyBlock (key, offset);
            DESKeyGenerator.prepareKeyBlock (key, offset + 8);
            DESKeyGenerator.prepareKeyBlock (key, offset + 16);
            System.arraycopy(key, offset, this.key, 0, length);
  
        } else {
            // K1||K2, with K1 reused as K3
            DESKeyGenerator.prepareKeyBlock (key, offset);
            DESKeyGenerator.prepareKeyBlock (key, offset + 8);
            System.arraycopy(key, offset, this.key, 0, length);
            // In the 16-byte case K1 is copied into the third slot, as in the two-argument
            // constructor, so the stored key is always three blocks.
            System.arraycopy(this.key, 0, this.key, 16, 8);
        }
        if(debug != null)
        debug.exit(
                  16384L,
                  className,
                  lookupStrings [46]
                  );
    } // constructor

    /**
     * Returns the encoding of this key: the key bits, the token or the
     * label, depending on the format type.
     * @return the encoding of the key.
     */
    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [39]
                       );
        }

        // The result stays null when the format matches none of the three table entries compared
        // below, so callers can receive null.
        byte [] clonedKey = null;
        if (lookupStrings [41].
             equals (this.keyType) ) {
                // The raw bits are returned as a clone, so a caller cannot change the stored key
                // through the result.
                clonedKey = this.key.clone();
        } else if (lookupStrings [40].
                    equals (this.keyType) ) {
                try {
                    // getToken and getLabel already return clones. Their InvalidKeyException is
                    // caught here and turned into a null result, because getEncoded declares no
                    // checked exception.
                    clonedKey = this.getToken();
                } catch ( Exception e ) {
                    clonedKey = null;
                }
        } else if (lookupStrings [42].
                    equals (this.keyType) ) {
                try {
                    clonedKey = this.getLabel();
                } catch ( Exception e ) {
                    clonedKey = null;
                } 
        }
        return clonedKey;        
    } // getEncoded

    /**
     * Returns a copy of the token only when the format equals the token entry of the table; any
     * other format leads to InvalidKeyException, including raw keys whose token is null.
     */
    public byte[] getToken() throws InvalidKeyException {
        if ( debug != null ) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [69]
                       );
            if ( lookupStrings [71].
                 equals (this.keyType) ) {
                    // The trace is given its own clone, so the array passed to the debug output is
                    // not the stored token.
                    debug.exit(
                              16384L,
                              className,
                              lookupStrings [68],
                              this.icsfToken.clone()
                              );
            }
        }
        if ( lookupStrings [71].
             equals (this.keyType) ) {
                return this.icsfToken.clone();
        }
        if( debug != null ) {
            debug.text(
                      16384L,
                      className,
                      lookupStrings [66],
                      lookupStrings [72]
                      );
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [70]
                      );
        }
        // This is reached for every format other than the token format, so callers such as
        // getEncoded must be ready for the exception.
        throw new InvalidKeyException (lookupStrings [67]);
    }

    /**
     * Works like getToken but for the label: a clone is returned only when the format equals the
     * label entry of the table, and anything else throws InvalidKeyException.
     */
    public byte[] getLabel() throws InvalidKeyException {
        if ( debug != null ) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [3]
                       );
            if( lookupStrings [2].
                equals (this.keyType) ) {
                    debug.exit(
                              16384L,
                              className,
                              lookupStrings [0],
                              this.ckdsLabel.clone()
                              );
            }
        }
        if( lookupStrings [2].
            equals (this.keyType) ) {
                // A clone is returned, so deleteCKDSEntry and getEncoded never work on the stored
                // array itself.
                return this.ckdsLabel.clone();
        }
        if( debug != null ) {
            debug.text(
                      16384L,
                      className,
                      lookupStrings [5],
                      lookupStrings [4]
                      );
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [1]
                      );
        }
        throw new InvalidKeyException (lookupStrings [6]);
    }

    /**
     * Returns the standard algorithm name for this key.
     * @return the name of the algorithm associated with this key.
     */
    public String getAlgorithm() {
        if(debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [10]
                       );
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [9],
                      lookupStrings [8]
                      );
        }
        // The algorithm name is a fixed table entry and does not depend on the format; equals
        // checks other keys' names against two other table entries.
        return lookupStrings [7];
    }

    /**
     * Returns the name of the format type of the <code>DESedeKey</code>.
     * @return the format type given when the key was created.
     */
    public String getFormat() {
        if(debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [11]
                       );
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [12],
                      this.keyType
                      );
        }
        // Returns the stored format as is, which is null if an object was built only through the
        // offset constructor.
        return this.keyType;
    }
    
    /*
     * Deletes the CKDS entry named by this key's label.
     */
    public void deleteCKDSEntry() throws InvalidKeyException {
        if( null != debug ){
            debug.entry(
                       16384L, className, lookupStrings [65]
                       );
        }
        // getLabel throws InvalidKeyException for a key whose format is not the label format, so
        // no deletion is attempted for such a key.
        byte[] token = this.getLabel();
        SymmetricKeyUtils symmKeyInst =
                new SymmetricKeyUtils();
        // A new SymmetricKeyUtils is created for each call and given the copy of the label bytes.
        symmKeyInst.deleteCKDSLabel(token);
        
        if( null != debug ){
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [64]
                      );
        }
    }
    
    /*
     * Clears the key material.
     */
    protected void finalize() {
        if(debug != null) {
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [14]
                       );
        }
        // Only the first non-null array is cleared. That is enough here because each constructor
        // and readObject leaves at most one of the three arrays non-null.
        if ( null != this.key ) { 
           // The bytes are zeroed before the reference is dropped, so the key material does not
           // stay in the array until it is collected.
           Arrays.fill(this.key, (byte)0x00);
            this.key = null;
        } else if ( null != this.icsfToken ) {
                Arrays.fill(this.icsfToken, (byte)0x00);
                this.icsfToken = null;
        } else if ( null != this.ckdsLabel ) {
            Arrays.fill(this.ckdsLabel, (byte)0x00);
            this.ckdsLabel = null;
        }
        if(debug != null) {
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [13]
                      );
        }
    }

    /**
     * Calculates a hash code value for the object.
     * Objects that are considered to be equal will have the same 
     * hash code value.
     *
     * @return an <code>int</code> that is the hashcode for the object.
     */
    public int hashCode() {
        if(debug != null)
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [45]
                       );
        int hashcode = 0;
        // The hash is taken from the encoded form, so keys with the same format and bytes hash
        // alike, which matches equals.
        byte [] encoded = this.getEncoded();
    
        // ignore the first byte
        for (int i = 1; i < encoded.length; i++)
            hashcode += encoded[i]*i;
    
        // XOR-ing with the hash of a fixed table string moves every hash by the same pattern
        // without changing which keys collide.
        hashcode ^= lookupStrings [43].hashCode();
        if(debug != null)
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [44],
                      hashcode
                      );
        return hashcode;
    }

    /**
     * Compares two <code>DESedeKey</code>.
     * <p>
     * This returns <code>false</code> if the other object is not a
     * <code>DESedeKey</code>, or if its algorithm, format or encoded
     * key bytes differ.
     * @param obj the object to be compared with this one.
     * @return true if the two objects' algorithms, formats and
     * encoded key bytes match.
     */
    public boolean equals(Object obj) {
        if(debug != null)
            debug.entry(
                       16384L,
                       className,
                       lookupStrings [56],
                       obj
                       );
        // The same instance is equal at once, without fetching or comparing any key bytes.
        if (this == obj) {
            if (debug != null)
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [63],
                          true
                          );
            return true;
        }    
    
        if (! (obj instanceof DESedeKey))
            {
                if (debug != null)
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [55],
                          false
                          );
                return false;
            }    
    
        // The other key's algorithm must match one of two table entries, ignoring case. Since both
        // keys are DESedeKey instances, this compares against the fixed name that getAlgorithm
        // returns.
        String otherAlgorithm = ((SecretKey)obj).getAlgorithm();
    
        if (!(otherAlgorithm.equalsIgnoreCase(lookupStrings [61])
                || otherAlgorithm.equalsIgnoreCase(lookupStrings [59])) )
            {
                if(debug != null)
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [60],
                          false
                          );
                return false;
            }    
    
        String otherFormat = ((DESedeKey)obj).getFormat();
    
        // The format must match exactly, so a raw key and a token key never compare equal, even if
        // their bytes happen to match.
        if (!otherFormat.equals (keyType))
            {
                if(debug != null)
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [52],
                          false
                          );
                return false;
            }    
    
        // getEncoded declares no checked exception, so these catch blocks only handle runtime
        // failures, which count as not equal.
        byte[] thisEncoded = null;
        try {
            thisEncoded = this.getEncoded();
        } catch (Exception e) {
            if(debug != null) {
                debug.exception(
                               16384L,
                               className,
                               lookupStrings [53],
                               e
                               );
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [54],
                          false
                          );
            }
            return false;
        }
    
        byte[] otherEncoded = null;
        try {
            otherEncoded = ((DESedeKey)obj).getEncoded();
        } catch (Exception e) {
            if(debug != null) {
                debug.exception(
                               16384L,
                               className,
                               lookupStrings [58],
                               e
                               );
                debug.exit(
                          16384L,
                          className,
                          lookupStrings [62],
                          false
                          );
            }
            return false;
        }
    
        // Arrays.equals compares length and content, and counts two null arrays as equal.
        boolean equal = java.util.Arrays.equals(thisEncoded, otherEncoded);
    
        // otherEncoded is a fresh copy returned by the other key's getEncoded, so zeroing it
        // clears only the temporary copy and leaves that key's stored bytes intact.
        java.util.Arrays.fill (otherEncoded, (byte)0x00);
        if(debug != null)
            debug.exit(
                      16384L,
                      className,
                      lookupStrings [57],
                      equal
                      );
        return equal;            
    } // equals

    /**
     * Restores the state from an input stream 
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException {

        // Deserialization traces at level 8192, not the 16384 used everywhere else in the class.
        if(debug != null)
            debug.entry(
                       8192L,
                       className,
                       lookupStrings [77],
                       s
                       );
        // The default read fills all the fields from the stream; the steps below then enforce the
        // one-array-per-format rule.
        s.defaultReadObject ();

        // For a recognised format, the matching array is replaced by its own clone and the other
        // two are set to null, whatever the stream held for them. An unrecognised format leaves
        // the fields as they were read.
        if (lookupStrings [73].equals (this.keyType))  {
            // The clone gives this object its own copy of the array that the stream produced.
            this.key = this.key.clone(); 
            this.icsfToken = null;
            this.ckdsLabel = null;
        } else if (lookupStrings [74].equals (this.keyType)) {
                this.key = null;
                this.icsfToken = this.icsfToken.clone(); 
                this.ckdsLabel = null;
        } else if (lookupStrings [76].equals (this.keyType)) {
                this.key = null;
                this.icsfToken = null;
                // The label case mirrors the raw and token cases, so after this method only the
                // array for the stored format is non-null.
                this.ckdsLabel = this.ckdsLabel.clone();
        }
    
        if(debug != null)
            debug.exit(
                      8192L,
                      className,
                      lookupStrings [75]
                      );
        return;
    
    } // DESedeKey.readObject

} // DESedeKey class
