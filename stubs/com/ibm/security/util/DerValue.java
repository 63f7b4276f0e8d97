/*
 * Stand-in for the host runtime's DER value class, which is not part of this
 * project: one DER element, tag, length and contents.
 */
package com.ibm.security.util;

public class DerValue
{
    private final byte[] encoding;

    DerValue(byte[] encoding)
    {
        this.encoding = encoding;
    }

    // The whole encoding of the element
    public byte[] toByteArray()
    {
        return encoding.clone();
    }
}
