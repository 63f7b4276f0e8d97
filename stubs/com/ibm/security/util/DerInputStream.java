/*
 * Stand-in for the host runtime's DER reader, which is not part of this
 * project: it reads the elements of a DER SEQUENCE (definite lengths only).
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DerInputStream
{
    private static final int SEQUENCE_TAG = 0x30;

    private final byte[] data;

    public DerInputStream(byte[] data)
    {
        this.data = data.clone();
    }

    // The elements of the SEQUENCE at the start of the data; startLength is how many are expected
    public DerValue[] getSequence(int startLength)
        throws IOException
    {
        if (data.length == 0 || (data[0] & 0xff) != SEQUENCE_TAG) {
            throw new IOException("DER input is not a SEQUENCE");
        }
        int end = elementEnd(0, data.length);
        List<DerValue> elements = new ArrayList<>(startLength);
        int pos = contentStart(0);
        while (pos < end) {
            int next = elementEnd(pos, end);
            elements.add(new DerValue(Arrays.copyOfRange(data, pos, next)));
            pos = next;
        }
        return elements.toArray(new DerValue[0]);
    }

    // Where the contents of the element at pos begin
    private int contentStart(int pos)
        throws IOException
    {
        int first = byteAt(pos + 1);
        return first < 0x80 ? pos + 2 : pos + 2 + (first & 0x7f);
    }

    // Where the element at pos ends; it must end by limit
    private int elementEnd(int pos, int limit)
        throws IOException
    {
        int first = byteAt(pos + 1);
        long length = first;
        if (first >= 0x80) {
            int count = first & 0x7f;
            if (count == 0 || count > 4) {
                throw new IOException("Unsupported DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | byteAt(pos + 2 + i);
            }
        }
        long end = contentStart(pos) + length;
        if (end > limit) {
            throw new IOException("DER element runs past its end");
        }
        return (int) end;
    }

    private int byteAt(int pos)
        throws IOException
    {
        if (pos >= data.length) {
            throw new IOException("DER input is truncated");
        }
        return data[pos] & 0xff;
    }
}
