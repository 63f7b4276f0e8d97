/*
 * Builds X.509 certificates, CRLs and certificate paths from input streams for a
 * CertificateFactorySpi, accepting raw DER bytes or PEM text in ASCII or EBCDIC. Each stream-based
 * engine method first makes the stream mark-capable, copying it into memory when needed, then
 * probes its first ten bytes with looksLikePem. For PEM, decodeBase64Stream (using detectEncoding
 * and readLine) turns the first block into DER bytes before parsing. The collection methods try
 * one DER object first and fall back to a PKCS#7 SignedData block. CertPath objects are built
 * reflectively through a (String, List) constructor of a class named in the string table, which
 * the static initializer fills along with the trace settings.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
 * This class defines the X.509 CertificateFactory implementation class
 * for this provider.
 *
 * @see Certificate
 * @see X509Certificate
 * @see CertificateFactorySpi
 */

public class X509Factory extends CertificateFactorySpi {

    /**
     * Assigned once in the static initializer through decode, as are the other constant strings
     * declared below.
     */
    public static final String BEGIN_CERT;

    public static final String END_CERT;

    /**
     * Initial capacity of the StringBuffer that readLine fills for each line; a longer line just
     * makes the buffer grow.
     */
    private static int lineBufferSize = 80;

    private String source = null;

    /**
     * With this empty array, readLine's marker comparison never runs, so its done flag turns true
     * on the first character read.
     */
    private static char[] endMarker = {};

    /**
     * Replaced by a fresh iterator in the constructor and on every engineGetCertPathEncodings
     * call.
     */
    private Iterator encodingIterator;

    protected static final String beginPrefix;

    protected static final String dashPrefix;

    protected static final String endPrefix;

    /**
     * CertPath encoding names, filled with two table entries in the constructor; the iteration
     * order follows the order they are added.
     */
    private ArrayList encodings = new ArrayList(2);

    /**
     * Stays null when tracing is off; every trace call in this class checks for null first, so a
     * null value just skips tracing.
     */
    private static Debug debug;
    private static String debugSource;

    /**
     * Indexed by the methods below for messages, trace labels, encoding names and the CertPath
     * class name; the indices used run from 0 to 139.
     */
    private static final String[] stringTable;

    static {
        dashPrefix = decode("");
        beginPrefix = decode("");
        END_CERT = decode("");
        BEGIN_CERT = decode("");
        endPrefix = decode("");

        // The length of 140 must stay above the largest index read anywhere below, which is 139.
        String[] table = new String[140];
        for (int n = 0; n < table.length; n++) {
            table[n] = decode("");
        }
        stringTable = table;

        // Fetched after the table is built; debugSource is then passed as the source argument of
        // every trace call.
        debug = Debug.getInstance(decode(""));
        debugSource = decode("");
    }

    /*
     * Restores a string constant by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decode(String s) {
        // toCharArray returns a new array, so the chars are XORed in place without touching the
        // argument string.
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // The key is chosen by position mod 5 and repeats every five characters: index 0 uses
            // 24, index 6 uses 5 (6 % 5 = 1), and index 9 uses 88 (9 % 5 = 4).
            switch (n % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    /** Constructor with initialization
     */
    public X509Factory() {
        super();

        // enter encoding name strings into an array list
        encodings.add(stringTable[13]);
        // Order matters here, because entry 13, added first, is also the first value the iterator
        // yields.
        encodings.add(stringTable[14]);
        // The unmodifiable view makes remove() on the iterator throw UnsupportedOperationException
        // instead of changing encodings.
        encodingIterator = Collections.unmodifiableList(encodings).iterator();
    }

    /**
     * Returns a X.509 certificate object, reading the certificate
     * from an input stream.
     *
     * <P> The stream may either be a DER-encoded ASN.1 X.509 "Certificate"
     * structure or a PEM encoded certificate.
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream is)
            throws CertificateException {
        // Public engine methods trace at level 16384L, while the private helpers below use 8192L.
        if (debug != null)
            debug.entry(16384L,
                    debugSource, stringTable[118], is);

        // A null stream is reported as CertificateException rather than failing later with a
        // NullPointerException.
        if (is == null) {
            if (debug != null)
                debug.text(16384L, debugSource,
                    stringTable[121], stringTable[120]);
            throw new CertificateException(stringTable[122]);
        }

        X509CertImpl impl = null;
        try {
            // looksLikePem and decodeBase64Stream depend on mark and reset. A stream without mark
            // support is drained to EOF into a ByteArrayInputStream, which supports both.
            if (!is.markSupported()) {
                // Copy all bytes
                byte[] temp = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(temp);
            }
            
            // With fewer than ten available bytes, looksLikePem throws IOException, which the
            // catch below turns into CertificateException. PEM input is decoded to DER bytes
            // first. Any other input is parsed from the stream itself, which is back at its start
            // because looksLikePem resets it.
            if (looksLikePem(is)) {
                byte[] encodedCert = decodeBase64Stream(is);
                impl = new X509CertImpl(encodedCert);
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[117], impl);
                }
                return impl;
            } else {
                impl = new X509CertImpl(is);
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[116], impl);
                }
                return impl;
            }
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource,
                        stringTable[119], e);
            }
            // Only the IOException's message is kept; the exception is not attached as a cause.
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Returns a (possibly empty) collection view of X.509 certificate objects,
     * reading the certificates from an input stream.
     *
     * <P> The stream may contain a DER-encoded ASN.1 X.509 "Certificate"
     * structure, or a single PKCS#7 formatted "SignedData" whose
     * "certificates" field holds the DER-encoded certificates.
     */
    @Override
    public Collection engineGenerateCertificates(InputStream is)
            throws CertificateException {
        if (debug != null)
            debug.entry(16384L,
                    debugSource, stringTable[101], is);

        if (is == null) {
            if (debug != null) {
                debug.text(16384L, debugSource,
                    stringTable[103], stringTable[104]);
            }
            throw new CertificateException(stringTable[100]);
        }

        Collection result = null;
        try {
            // Same preparation as engineGenerateCertificate, for the same reason: readCertificates
            // also needs mark and reset for its fallback.
            if (!is.markSupported()) {
                // Copy all bytes
                byte[] temp = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(temp);
            }
            
            if (looksLikePem(is)) {
                // Only the first header-to-footer block is decoded, and readCertificates then sees
                // just those bytes, either one certificate or a PKCS#7 block.
                byte[] encodedCert = decodeBase64Stream(is);
                result = readCertificates(new ByteArrayInputStream(encodedCert));
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[99], result);
                }
                return result;
            } else {
                // The stream here still supports mark, which readCertificates needs to rewind
                // before the PKCS#7 attempt.
                result = readCertificates(is);
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[102], result);
                }
                return result;
            }
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource,
                        stringTable[98], e);
            }
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Generates a Certificate Revocation List (CRL) object and initializes
     * it from the data read from the input stream inStream.
     *
     */
    @Override
    public CRL engineGenerateCRL(InputStream is) throws CRLException {
        if (debug != null)
            debug.entry(16384L,
                    debugSource, stringTable[70], is);

        if (is == null) {
            if (debug != null) {
                debug.text(16384L, debugSource,
                    stringTable[74], stringTable[75]);
            }
            throw new CRLException(stringTable[73]);
        }

        try {
            X509CRLImpl impl;
            // Same path as engineGenerateCertificate, but every failure surfaces as CRLException.
            if (!is.markSupported()) {
                // Copy all bytes
                byte[] temp = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(temp);
            }
            
            if (looksLikePem(is)) {
                byte[] encodedCert = decodeBase64Stream(is);
                impl = new X509CRLImpl(encodedCert);
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[71], impl);
                }
                return impl;
            } else {
                impl = new X509CRLImpl(is);
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[76], impl);
                }
                return impl;
            }
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource,
                        stringTable[72], e);
            }
            throw new CRLException(e.getMessage());
        }
    }

    /**
     * Returns a (possibly empty) collection view of Certificate Revocation
     * List (CRL) objects initialized with data from the input stream inStream.
     * 
     */
    @Override
    public Collection engineGenerateCRLs(InputStream is)
            throws CRLException {
        if (debug != null)
            debug.entry(16384L,
                    debugSource, stringTable[94], is);

        if (is == null) {
            if (debug != null) {
                debug.text(16384L, debugSource,
                    stringTable[93], stringTable[92]);
            }
            throw new CRLException(stringTable[97]);
        }

        Collection result = null;
        try {
            if (!is.markSupported()) {
                // Copy all bytes
                byte[] temp = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(temp);
            }
            
            // As with certificates, PEM input is reduced to one decoded block before readCrls
            // tries a single CRL and then a PKCS#7 block.
            if (looksLikePem(is)) {
                byte[] encodedCert = decodeBase64Stream(is);
                result = readCrls(new ByteArrayInputStream(encodedCert));
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[96], result);
                }
                return result;
            } else {
                result = readCrls(is);
                if (debug != null) {
                    debug.entry(16384L, debugSource,
                            stringTable[95], result);
                }
                return result;
            }
        } catch (IOException e) {
            if (debug != null) {
                debug.entry(16384L, debugSource,
                        stringTable[91], e);
            }
            // The IOException message becomes the CRLException message; input shorter than ten
            // available bytes ends up here through looksLikePem.
            throw new CRLException(e.getMessage());
        }
    }

    /*
     * Parses the data in the given input stream, constructing and returning
     * a Collection of certificates.
     */
    private Collection readCertificates(InputStream is)
            throws CertificateException {
        if (debug != null) {
            debug.entry(8192L, debugSource, stringTable[19], is);
        }

        List vec = null;

        try {
            // check whether it starts with a DER encoded certificate
            // by parsing it as such
            // an exception will be thrown if it is not
            is.mark(is.available());
            // The read limit set just above is the byte count available at that moment, so reset
            // can get back to the start as long as this parse reads no further. On success,
            // Arrays.asList wraps the single certificate in a fixed-size list.
            X509CertImpl cert = new X509CertImpl(is);
            vec = Arrays.asList(new X509Certificate[] { cert });
            if (debug != null) {
                debug.exit(8192L, debugSource,
                        stringTable[18], vec);
            }
            return vec;
        } catch (CertificateException ignore) {
            // That didn't work, so try looking for a PKCS#7 block

            try {
                // Rewinds to the mark so that the PKCS#7 attempt starts at the same byte as the
                // failed single-certificate parse.
                is.reset();
                // SignedData is built from a byte array, so the bytes from the mark onward are
                // copied into a buffer sized by available().
                byte buffer[] = new byte[is.available()];
                is.read(buffer);
                SignedData block;

                block = new SignedData(buffer);

                X509Certificate[] certArray = block.getCertificates();

                // A SignedData with no certificates gives null, which becomes an empty, modifiable
                // ArrayList so callers never receive null.
                if (certArray == null) {
                    if (debug != null) {
                        debug.exit(8192L, debugSource,
                                stringTable[20], new ArrayList(0));
                    }
                    return new ArrayList(0);
                } else {
                    vec = Arrays.asList(certArray);
                    if (debug != null) {
                        debug.exit(8192L, debugSource,
                                stringTable[16], vec);
                    }
                    return vec;
                }
            } catch (IOException e) {
                if (debug != null) {
                    debug.exception(8192L, debugSource,
                            stringTable[17], e);
                }
                throw new CertificateException(e.getMessage());
            }
        } catch (IOException ioe) {
            if (debug != null) {
                debug.exception(8192L, debugSource,
                        stringTable[15], ioe);
            }
            throw new CertificateException(ioe.getMessage());
        }
    }

    /*
     * Parses the data in the given input stream, constructing and returning
     * a Collection of CRLs.
     */
    private Collection readCrls(InputStream is) throws CRLException {
        if (debug != null) {
            debug.entry(8192L, debugSource, stringTable[43], is);
        }

        List vec = null;

        try {
            // check whether it starts with a DER encoded CRL
            // by parsing it as such
            // an exception will be thrown if it is not
            is.mark(is.available());
            // Mirrors readCertificates: mark at the current position, then try to parse one CRL
            // directly from the stream.
            X509CRLImpl crl = new X509CRLImpl(is);
            vec = Arrays.asList(new X509CRL[] { crl });
            if (debug != null) {
                debug.exit(8192L, debugSource, stringTable[42], vec);
            }
            return vec;
        } catch (CRLException ignore) {
            // That didn't work, so try looking for a PKCS#7 block

            try {
                // Only a CRLException leads to the PKCS#7 fallback; the stream is rewound to the
                // mark set before the single-CRL parse.
                is.reset();

                byte buffer[] = new byte[is.available()];

                is.read(buffer);

                SignedData block = new SignedData(buffer);

                X509CRL[] crlArray = block.getCRLs();

                // A null from getCRLs becomes an empty ArrayList, so a SignedData without CRLs
                // yields an empty collection.
                if (crlArray == null) {
                    if (debug != null) {
                        debug.exit(8192L, debugSource, stringTable[38],
                                new ArrayList(0));
                    }
                    return new ArrayList(0);
                } else {
                    vec = Arrays.asList(crlArray);
                    if (debug != null) {
                        debug.exit(8192L, debugSource, stringTable[39], vec);
                    }
                    return vec;
                }
            } catch (IOException e) {
                if (debug != null) {
                    debug.exception(8192L, debugSource, stringTable[40], e);
                }
                throw new CRLException(e.getMessage());
            }
        } catch (IOException ioe) {
            if (debug != null) {
                debug.exception(8192L, debugSource, stringTable[41], ioe);
            }
            throw new CRLException(ioe.getMessage());
        }
    }

    /**
     * Reads one PEM block from a mark-capable stream and returns its Base64 body decoded to bytes.
     * At the end, the stream is reset and skipped by count, the number of header, body and footer
     * characters read. For example, a 28-character header line, body lines adding up to 1300
     * characters and a 26-character footer give a count of 1354. A missing header or footer raises
     * IOException.
     */
    private byte[] decodeBase64Stream(InputStream is) throws IOException {
        byte[] encodedValue = null;

        if (debug != null) {
            debug.entry(8192L, debugSource, stringTable[128], is);
        }

        // mark the input stream so that it can be repositioned
        // after the encoded block has been read
        long count = 0;
        // The mark is set before bis exists because bis reads ahead from is in chunks; the reset
        // further down returns is to this point.
        is.mark(is.available());

        // Wrap the InputStream with a BufferedInputStream
        BufferedInputStream bis = new BufferedInputStream(is);

        // Read the input stream in as characters, using the character
        // encoding detected from the first byte.
        InputStreamReader isr;
        try {
            // detectEncoding peeks at is directly, which works only because bis has not read
            // anything yet. It may be called twice, once per test, and each time it re-marks is at
            // the same position, so the later reset still lands at the block start.
            if (detectEncoding(is).equalsIgnoreCase(stringTable[135])) {
                isr = new InputStreamReader(bis, stringTable[131]);
            } else if (detectEncoding(is).equalsIgnoreCase(stringTable[132])) {
                isr = new InputStreamReader(bis, stringTable[126]);
            } else {
                // An encoding name that matches neither entry raises IOException. Only
                // UnsupportedEncodingException from the reader constructors is caught below.
                throw new IOException(stringTable[136]);
            }
        } catch (UnsupportedEncodingException e) {
            // fall back to the platform default encoding
            isr = new InputStreamReader(bis);
        }
        BufferedReader reader = new BufferedReader(isr);

        // First line must be the certificate header.
        String line = readLine(reader);

        // A null first line means nothing was left to read. Both that case and a wrong header end
        // with IOException before any body is read.
        if (line == null || !line.startsWith(stringTable[130])) {
            if (debug != null) {
                debug.text(8192L, debugSource,
                        stringTable[133], stringTable[134]);
            }
            throw new IOException(stringTable[137]);
        } else {
            // readLine keeps the line terminator, so the count includes it.
            count += line.length();
        }

        // Collect the encoded lines up to the footer line or the end
        // of the stream.
        line = "";
        StringBuffer sb = new StringBuffer();
        do {
            line = readLine(reader);
            // The footer is detected by prefix and is not appended to sb. Body lines keep their
            // terminators, which are passed on to the decoder.
            if ((line == null) || line.startsWith(stringTable[138])) {
                break;
            }
            sb.append(line);
        } while (true);

        // Reaching EOF without a footer is an error, even if body lines were already collected.
        if (line == null) {
            if (debug != null) {
                debug.text(8192L, debugSource,
                        stringTable[139], stringTable[125]);
            }
            throw new IOException(stringTable[129]);
        } else {
            count += line.length();
            count += sb.length();
        }

        // Reset the stream and skip past the certificate by 'count' bytes.
        is.reset();
        // count is measured in characters, which for single-byte ASCII or EBCDIC text equals
        // bytes, so the stream resumes after the counted text.
        is.skip(count);

        BASE64Decoder decoder = new BASE64Decoder();
        // The body lines are decoded as one string; an IOException from decodeBuffer propagates to
        // the caller.
        encodedValue = decoder.decodeBuffer(sb.toString());
        if (debug != null) {
            debug.exit(8192L, debugSource,
                    stringTable[127], encodedValue);
        }
        return encodedValue;
    }

    /**
     * Drains the stream to EOF in chunks of up to 8192 bytes and returns them as one array. A
     * 20000-byte stream read in full chunks takes reads of 8192, 8192 and 3616 bytes, then gets
     * -1. An empty stream yields a zero-length array, and the stream is not closed here.
     */
    private byte[] readAllBytes(InputStream in) throws IOException {

        if (debug != null) {
            debug.entry(8192L, debugSource,
                    stringTable[77],
                    in);
        }
        final int DEFAULT_BUFFER_SIZE = 8192;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        baos.reset();
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, count);
        }

        buffer = baos.toByteArray();
        if (debug != null) {
            debug.exit(8192L, debugSource,
                    stringTable[78],
                    buffer);
        }
        return buffer;
    }

    /**
     * Checks whether an InputStream contains a Base64-encoded certificate or
     * not. If the stream starts with "-----BEGIN" in ASCII or EBCDIC, then
     * we assume we have a PEM-in-binary file.
     * 
     * @param is
     *            InputStream to be examined.
     * @return true if this file consists looks like a Base64 file.
     */

    private boolean looksLikePem(InputStream is) throws IOException {
        if (debug != null) {
            debug.entry(8192L, debugSource, stringTable[84], is);
        }

        // All ten bytes are needed to compare the marker. With fewer available, the method throws
        // instead of returning false, so every caller rejects such input.
        if (is.available() >= 10) {
            // mark(10) covers exactly the ten reads below. The reset that follows them lets the
            // parser or decoder see these bytes again.
            is.mark(10);
            int ebcdicOne = is.read();
            int ebcdicTwo = is.read();
            int ebcdicThr = is.read();
            int ebcdicFou = is.read();
            int ebcdicFiv = is.read();
            int ebcdicSix = is.read();
            int ebcdicSev = is.read();
            int ebcdicEig = is.read();
            int ebcdicNin = is.read();
            int ebcdicTen = is.read();

            is.reset();

            // check for ASCII "-----BEGIN"
            if ((ebcdicOne == 45) && (ebcdicTwo == 45)
                    && (ebcdicThr == 45)
                    && (ebcdicFou == 45)
                    && (ebcdicFiv == 45)
                    && (ebcdicSix == 66)
                    && (ebcdicSev == 69)
                    && (ebcdicEig == 71)
                    && (ebcdicNin == 73)
                    && (ebcdicTen == 78)) {

                if (debug != null) {
                    debug.text(8192L, debugSource, stringTable[82],
                            stringTable[81]);
                    debug.exit(8192L, debugSource,
                            stringTable[90], true);
                }

                return true;
            }
            // check for EBCDIC "-----BEGIN"
            else if (((byte) ebcdicOne == (byte) 0x60)
                    && ((byte) ebcdicTwo == (byte) 0x60)
                    && ((byte) ebcdicThr == (byte) 0x60)
                    && ((byte) ebcdicFou == (byte) 0x60)
                    && ((byte) ebcdicFiv == (byte) 0x60)
                    && ((byte) ebcdicSix == (byte) 0xc2)
                    && ((byte) ebcdicSev == (byte) 0xc5)
                    && ((byte) ebcdicEig == (byte) 0xc7)
                    && ((byte) ebcdicNin == (byte) 0xc9)
                    && ((byte) ebcdicTen == (byte) 0xd5)) {

                if (debug != null) {
                    debug.text(8192L, debugSource, stringTable[83],
                            stringTable[86]);
                    debug.exit(8192L, debugSource,
                            stringTable[79], true);
                }
                return true;
            }

            if (debug != null) {
                debug.exit(8192L, debugSource, stringTable[85], false);
            }
            return false;
        }
        IOException e = new IOException(stringTable[87]);
        if (debug != null) {
            debug.text(8192L, debugSource, stringTable[80],
                    stringTable[89]);
            debug.exception(8192L, debugSource, stringTable[88], e);
        }
        throw e;
    }

    /*
     * Looks at the first byte of the stream and decides from it whether
     * the character encoding that follows is ASCII or EBCDIC.
     */
    private String detectEncoding(InputStream is) throws IOException {
        if (debug != null) {
            debug.entry(8192L, debugSource, stringTable[27], is);
        }

        // At least one byte must be available. It is only peeked: mark and reset leave the
        // position unchanged for decodeBase64Stream.
        if (is.available() >= 1) {
            is.mark(is.available());
            int b0 = is.read();
            is.reset();

            // The first byte alone decides the encoding; any other first byte raises IOException
            // instead of falling back to a default.
            if ((byte) b0 == (byte) 0x2D) { // ASCII '-'
                if (debug != null) {
                    debug.text(8192L, debugSource, stringTable[22],
                            stringTable[24]);
                    debug.exit(8192L, debugSource,
                            stringTable[26], true);
                }
                return stringTable[36];
            } else if ((byte) b0 == (byte) 0x60) { // EBCDIC '-'
                if (debug != null) {
                    debug.text(8192L, debugSource, stringTable[33],
                            stringTable[29]);
                    debug.exit(8192L, debugSource,
                            stringTable[21], true);
                }
                return stringTable[30];
            }
            IOException e = new IOException(stringTable[28]);
            if (debug != null) {
                debug.text(8192L, debugSource, stringTable[25],
                        stringTable[34]);
                debug.exception(8192L, debugSource,
                        stringTable[31], e);
            }
            throw e;
        } else {
            IOException e = new IOException(stringTable[35]);
            if (debug != null) {
                debug.text(8192L, debugSource, stringTable[37],
                        stringTable[23]);
                debug.exception(8192L, debugSource,
                        stringTable[32], e);
            }
            throw e;
        }
    }

    /*
     * Similar to a BufferedReader.readLine(). Consumes all of the input up
     * to and including the next NL or CR or EOF, and keeps the line
     * terminator in the returned string.
     */
    private String readLine(BufferedReader reader) throws IOException {
        if (debug != null) {
            debug.entry(8192L, debugSource, stringTable[114], reader);
        }

        // count and collectingMarker track how far the start of the line matches endMarker, and
        // done records a full match.
        int count = 0;
        boolean collectingMarker = true;
        boolean done = false;
        int code;
        StringBuffer sb = new StringBuffer(lineBufferSize);

        while (true) {
            code = reader.read();

            // With the empty endMarker this test is false from the start, so collectingMarker
            // stays true and done is set on the first character.
            if (collectingMarker && count < endMarker.length) {
                collectingMarker = ((char) code == endMarker[count++]);
            }

            if (!done) {
                done = collectingMarker && (count == endMarker.length);
            }

            // Each character, including the terminator, is appended before the stop test.
            sb.append((char) code);

            // Found a CR or NL or EOF?
            if (code == -1 || code == 10 || code == 13) {
                break;
            }
        }

        // Reached EOF before finding delim, or with nothing read?
        if ((!done || sb.length() == 1) && code == -1) {
            return null;
        }

        // Consume the LF of a <CR><LF> line separator.
        if (code == 13) {
            reader.mark(1);
            int next = reader.read();
            if (next == 10) {
                sb.append((char) code);
            } else {
                reader.reset();
            }
        }

        if (debug != null) {
            debug.exit(8192L, debugSource, stringTable[115], sb
                    .toString());
        }

        return sb.toString();
    }

    /**
     * Generates a <code>CertPath</code> object and initializes it with
     * data read from the <code>InputStream</code> inStream. The data
     * is assumed to be in the default encoding.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream is)
            throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, debugSource, stringTable[62],
                    is);
        }

        if (is == null) {
            if (debug != null) {
                debug.text(16384L, debugSource,
                        stringTable[44], stringTable[51]);
            }
            throw new CertificateException(stringTable[64]);
        }

        CertPath path; 

        try {
            // Unlike the other engine methods, this one always copies the whole stream, even one
            // that supports mark, so the caller's stream is drained to EOF.
            byte[] temp = readAllBytes(new BufferedInputStream(is));
            ByteArrayInputStream bis = new ByteArrayInputStream(temp);

            // PEM input is replaced by its decoded body. Otherwise temp stays the raw bytes and
            // must itself be the DER sequence of certificates.
            if (looksLikePem(bis)) {
                temp = decodeBase64Stream(bis);
            }

            // The first value in the sequence has the tag value of (3)
            DerValue[] certArray = new DerInputStream(temp).getSequence(3);
            Object[] args = new Object[2];
            Class c;
            Constructor declaredConstructor;
            try {
                // The CertPath class is looked up by a name from the string table and built
                // through its (String, List) constructor. setAccessible allows a non-public
                // constructor, and lookup errors become CertificateException.
                c = Class.forName(stringTable[55]);
                if (c == null) {
                    if (debug != null) {
                        debug.exit(16384L, debugSource, stringTable[61], null);
                    }
                    return null;
                }
                declaredConstructor = c.getDeclaredConstructor(String.class, List.class);
                if (declaredConstructor == null) {
                    if (debug != null) {
                        debug.exit(16384L, debugSource, stringTable[65], null);
                    }
                    return null;
                }
                declaredConstructor.setAccessible(true);
            } 
            catch (Exception e) {
                if (debug != null) {
                    debug.exit(16384L, debugSource, stringTable[52], null);
                }
                throw new CertificateException(e);
            }
            
            // An empty sequence still yields a CertPath with an empty list. Construction errors in
            // this branch are traced and return null rather than throwing.
            if (certArray.length == 0) {
                // generate the empty certificate path
                args[0] = stringTable[68];
                args[1] = Collections.EMPTY_LIST;
                try {
                    path = (CertPath) declaredConstructor.newInstance(args);
                    if (debug != null) {
                        debug.exit(16384L, debugSource, stringTable[56], path);
                    }
                    return path;
                } catch (InstantiationException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, stringTable[46], e);
                        debug.exit(16384L, debugSource, stringTable[47], null);
                    }
                    return null;
                } catch (IllegalAccessException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, stringTable[67], e);
                        debug.exit(16384L, debugSource, stringTable[60], null);
                    }
                    return null;
                } catch (IllegalArgumentException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, stringTable[58], e);
                        debug.exit(16384L, debugSource, stringTable[49], null);
                    }
                    return null;
                } catch (InvocationTargetException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, stringTable[50], e);
                        debug.exit(16384L, debugSource, stringTable[63], null);
                    }
                    return null;
                }
            }
            else {
                // generate the certificate path
                // (in the reverse order of occurrence in the ASN.1 encoding)
                List<Certificate> vect = new ArrayList<Certificate>(certArray.length);
                // Iterating from the last index reverses the order: for encoded certificates at
                // indices 0, 1 and 2, the list holds 2, 1, 0.
                for (int i = (certArray.length - 1); i >= 0; i--) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(certArray[i].toByteArray());
                    // Each element's encoding is parsed through engineGenerateCertificate; one bad
                    // element throws CertificateException out of this method.
                    vect.add(engineGenerateCertificate(bais));
                    bais.close();
                }
                args[0] = stringTable[59];
                // The constructor receives an unmodifiable view, so the CertPath cannot change the
                // list through that reference.
                args[1] = Collections.unmodifiableList(vect);
                try {
                    path = (CertPath) declaredConstructor.newInstance(args);
                    if (debug != null) {
                        debug.exit(16384L, debugSource, stringTable[53], path);
                    }
                    return path;
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, stringTable[66], e);
                        debug.exit(16384L, debugSource, stringTable[69], null);
                    }
                    return null;
                }
            }
        }
        catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, stringTable[57], e);
                debug.text(16384L, debugSource, stringTable[48], stringTable[45] + e);
            }
            throw new CertificateException(stringTable[54] + e);
        }
    }

    /**
     * Generates a <code>CertPath</code> object and initializes it with
     * data read from the input stream inStream. The data is assumed to
     * be in the specified encoding.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream is, String encoding)
            throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, debugSource, stringTable[111],
                    is, encoding);
        }

        CertPath path = null;

        // encoding must be non-null, since equals is called on it directly. One table name reads a
        // certificate collection and builds the path in that order, another delegates to the
        // one-argument parser, and any other name is rejected.
        if (encoding.equals(stringTable[106])) {
            // get the X.509 certificates pool
            Collection certs = engineGenerateCertificates(is);
            // put them into a LinkedList <Certificate>
            LinkedList vec = new LinkedList();
            Iterator iter = certs.iterator();
            while ( iter.hasNext() ) {
                // The cast holds because readCertificates returns only X509Certificate elements,
                // whether from one certificate, a PKCS#7 array or an empty list.
                vec.add((X509Certificate)iter.next());
            }
            path = this.engineGenerateCertPath(vec);
        } else if (encoding.equals(stringTable[112])) {
            path = this.engineGenerateCertPath(is);
        } else {
            if (debug != null) {
                debug.text(16384L, debugSource,
                        stringTable[107], stringTable[109]
                                + encoding + stringTable[110]);
            }
            throw new CertificateException(stringTable[108] + encoding
                    + stringTable[105]);
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,
                    stringTable[113], path);
        }

        return path;
    }

    /**
     * Generates a <code>CertPath</code> object and initializes it with a
     * <code>List</code> of <code>Certificate</code>s.
     * 
     */
    @Override
    public CertPath engineGenerateCertPath(List certificates)
            throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, debugSource, stringTable[1],
                    certificates);
        }

        List mylist = new LinkedList(); // of X.509 certificates
        // COPY ARRAY
        java.security.cert.X509Certificate[] myX509array = new java.security.cert.X509Certificate[certificates
                .size()];
        int n;
        try {
            certificates.toArray(myX509array);
        } catch (ArrayStoreException exc) {
            if (debug != null) {
                debug.exception(16384L, debugSource,
                        stringTable[10], exc);
                debug.text(16384L, debugSource,
                        stringTable[0],
                        stringTable[3]);
            }
            throw new CertificateException(stringTable[11]);
        }

        // FILL VECTOR
        try {
            // Copying into a new LinkedList means later changes to the caller's list do not reach
            // the CertPath; the certificates themselves are shared.
            for (n = 0; n < myX509array.length; n++) {
                java.security.cert.X509Certificate mycert = myX509array[n];
                mylist.add(mycert);
            }
        } catch (ArrayStoreException exc) {
            throw exc;
        }

        CertPath path = null;
        // GENERATE

        Class c1;
        Constructor declaredConstructor;
        try {
            // Same reflective lookup as in the stream-based method; lookup failures are traced and
            // rethrown wrapped in CertificateException.
            c1 = Class
                    .forName(stringTable[8]);
            if (c1 == null) {
                if (debug != null) {
                    debug.exit(16384L, debugSource,
                            stringTable[4], null);
                }
                return null;
            }
            declaredConstructor = c1.getDeclaredConstructor(new Class[] {
                    String.class, List.class });
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, debugSource,
                        stringTable[2], e);
                debug.exit(16384L, debugSource,
                        stringTable[5], null);
            }
            throw new CertificateException(e); // NoSuchMethod, SecurityException
        }
        // The first argument is a table entry in the same position the stream-based method fills.
        Object[] args = { stringTable[6], mylist };
        try {
            path = (CertPath) declaredConstructor.newInstance(args);
            if (debug != null) {
                debug.exit(16384L, debugSource,
                        stringTable[9], path);
            }
            return path;
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, debugSource,
                        stringTable[12], e);
                debug.exit(16384L, debugSource,
                        stringTable[7], null);
            }
        }

        return null;

    }

    /**
     * Returns an iteration of the CertPath encodings supported by this
     * certificate factory, <br>
     * with the default encoding first.
     * 
     */
    @Override
    public Iterator engineGetCertPathEncodings() {
        // A new iterator is made on each call, so every caller starts from the first encoding
        // regardless of any earlier iteration.
        encodingIterator = Collections.unmodifiableList(encodings).iterator();
        if (debug != null) {
            debug.entry(16384L, debugSource,
                    stringTable[124]);
            debug.exit(16384L, debugSource, stringTable[123],
                    encodingIterator);
        }
        return encodingIterator;
    }
}
