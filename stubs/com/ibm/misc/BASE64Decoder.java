/*
 * Stand-in for the host runtime's Base64 decoder, which is not part of this
 * project; it hands the work to java.util.Base64 (MIME: line breaks allowed).
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder
{
    public byte[] decodeBuffer(String encoded)
        throws IOException
    {
        try {
            return Base64.getMimeDecoder().decode(encoded);
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
