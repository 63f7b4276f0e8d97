/*
 * Holds a password-based secret key as raw bytes, built from a PBEKeySpec, a PKCS5DerivedKeySpec
 * or a SecretKeySpec whose bytes are read as text. The constructor pulls out the password chars,
 * rejects any outside printable ASCII, copies them into the private key array and blanks the char
 * source. getEncoded hands out copies, while equals and hashCode work from the key bytes together
 * with an algorithm name. readObject keeps the array unshared after deserialization, and finalize
 * zeroes it. Messages, method names and the algorithm and format strings all come from the static
 * strings table filled once at class load, with tracing only when the shared Debug instance is
 * non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey {
    static final long serialVersionUID = 6550714301310581595L;
    /**
     * One byte per password char, each in 0x20..0x7E; callers only ever see copies of it.
     */
    private byte[] key;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Sized to 36 to match the encoded array, and the methods below index it from 0 to 35, so
        // both arrays must grow together.
        String[] decoded = new String[36];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        // Set after strings is filled; every method checks debug for null before tracing, so a
        // null instance just turns tracing off.
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    // Strings are stored XOR-scrambled with a five-char rolling key and decoded once at class load.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        int off = 0;
        while (off < charArray.length) {
            char value = charArray[off];
            // XOR undoes itself, so running decode on its own output restores the input; for
            // example 'A' (0x41) at offset 0 becomes 0x77, and 0x77 at offset 0 becomes 0x41
            // again.
            switch (off % 5) {
                case 0:
                    value = (char)(value ^ 0x36);
                    break;
                case 1:
                    value = (char)(value ^ 0x74);
                    break;
                case 2:
                    value = (char)(value ^ 0x79);
                    break;
                case 3:
                    value = (char)(value ^ 0x53);
                    break;
                default:
                    value = (char)(value ^ 0x32);
                    break;
            }
            charArray[off] = value;
            off++;
        }
        // Interning means equal decoded strings share one canonical String object.
        return new String(charArray).intern();
    }

    public PBEKey(KeySpec keySpec) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384,className, strings[3], keySpec);
        }
        // The nesting throws only when the spec matches none of the three accepted types.
        if (keySpec instanceof PBEKeySpec == false) {
            if (keySpec instanceof PKCS5DerivedKeySpec == false) {
                if (keySpec instanceof SecretKeySpec == false) {
                    if (debug != null) debug.text(16384, className,strings[7], strings[4]);
                    throw new InvalidKeySpecException(strings[5]);
                }
            }
        }
        char[] password = null;
        if (keySpec instanceof PBEKeySpec) {
            password = ((PBEKeySpec)keySpec).getPassword();
        }
        if (keySpec instanceof PKCS5DerivedKeySpec) {
            password = ((PKCS5DerivedKeySpec)keySpec).getPassword();
        }
        if (keySpec instanceof SecretKeySpec) {
            try {
                // The raw key bytes are read as text in the charset named by strings[6]; a charset
                // the JVM lacks is turned into an unchecked RuntimeException rather than
                // InvalidKeySpecException.
                password = new String(((SecretKeySpec)keySpec).getEncoded(), strings[6]).toCharArray();
            }
            catch (UnsupportedEncodingException e) {
                if (debug != null) {
                    debug.exception(16384, className, strings[11], e);
                }
                throw new RuntimeException(strings[9]);
            }
        }
        // Catches a spec that yields no password; an empty password passes and produces an empty
        // key array.
        if (password == null) {
            if (debug != null) {
                debug.text(16384, className, strings[2], strings[12]);
            }
            throw new InvalidKeySpecException(strings[8]);
        }
        int n = 0;
        while (n < password.length) {
            // Any control char, DEL or non-ASCII char rejects the whole password, e.g. a tab (9)
            // is below ' ' (32).
            if (password[n] < ' ' || password[n] > '~') {
                if (debug != null) {
                    debug.text(16384, className, strings[10], strings[14]);
                }
                throw new InvalidKeySpecException(strings[13]);
            }
            ++n;
        }
        this.key = new byte[password.length];
        n = 0;
        while (n < password.length) {
            // Because of the range check above, the mask leaves each value as it is, e.g. '~'
            // (126) stays 126.
            this.key[n] = (byte)(password[n] & 0x7F);
            ++n;
        }
        // Blanks the local char array so the password text does not stay in it after the bytes are
        // copied.
        Arrays.fill(password, ' ');
        if (debug != null) {
            debug.exit(16384, className, strings[15]);
        }
    }

    @Override
    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(16384, className, strings[1]);
            debug.exit(16384, className, strings[0]);
        }
        // Returns a copy, so callers cannot alter this key's bytes.
        return this.key.clone();
    }

    @Override
    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(16384, className, strings[20]);
            debug.exit(16384, className, strings[22], strings[23]);
        }
        return strings[21];
    }

    @Override
    public String getFormat() {
        if (debug != null) {
            debug.entry(16384, className, strings[16]);
            debug.exit(16384, className, strings[18], strings[19]);
        }
        return strings[17];
    }

    @Override
    public int hashCode() {
        if (debug != null) {
            debug.entry(16384, className, strings[25]);
        }
        int sum = 0;
        int i = 1;
        while (i < this.key.length) {
            sum += this.key[i] * i;
            ++i;
        }
        // Index 0 is not included in the sum, e.g. bytes {97,98,99} give 98*1 + 99*2 = 296, which
        // is then XORed with the hash of the lowercased algorithm name.
        int hash = sum ^ this.getAlgorithm().toLowerCase().hashCode();
        if (debug != null) {
            debug.exit(16384, className, strings[24], hash);
        }
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (debug != null) {
            debug.entry(16384, className, strings[31]);
        }
        if (object == this) {
            if (debug != null) {
                debug.exit(16384, className, strings[33], true);
            }
            return true;
        }
        if (object instanceof SecretKey == false) {
            if (debug != null) {
                debug.exit(16384, className, strings[30], false);
            }
            return false;
        }
        SecretKey secretKey = (SecretKey)object;
        // The other key's algorithm name is uppercased and then only its prefix is checked, so any
        // name starting with strings[35] passes this test, whatever its case.
        if (secretKey.getAlgorithm().toUpperCase().startsWith(strings[35]) == false) {
            if (debug != null) {
                debug.exit(16384, className, strings[32], false);
            }
            return false;
        }
        byte[] otherKey = secretKey.getEncoded();
        boolean equal = Arrays.equals(this.key, otherKey);
        // Zeroes the copy returned by the other key so its bytes do not linger.
        Arrays.fill(otherKey, (byte)0);
        if (debug != null) {
            debug.exit(16384, className, strings[34], equal);
        }
        return equal;
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        if (debug != null) {
            debug.entry(8192, className, strings[27], objectInputStream);
        }
        objectInputStream.defaultReadObject();
        // Replaces the deserialized array with a private copy, so no other reference from the
        // stream shares it.
        this.key = this.key.clone();
        if (debug != null) {
            debug.exit(8192, className, strings[26]);
        }
    }

    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(16384, className, strings[28]);
        }
        if (this.key != null) {
            // Wipes the bytes before dropping the reference; calls that use the key after this
            // point would meet a null array.
            Arrays.fill(this.key, (byte)0);
            this.key = null;
        }
        if (debug != null) {
            debug.exit(16384, className, strings[29]);
        }
    }
}
