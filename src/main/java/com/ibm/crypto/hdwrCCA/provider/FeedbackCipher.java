package com.ibm.crypto.hdwrCCA.provider;

/**
 * A feedback mode over an underlying block cipher; reset puts its
 * register back to the IV.
 */
interface FeedbackCipher
{
    String getFeedback();

    void reset();
}
