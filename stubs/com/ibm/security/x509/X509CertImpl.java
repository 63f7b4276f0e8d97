/*
 * Stand-in for the host runtime's X.509 certificate class, which is not part
 * of this project: a certificate parsed by the JDK's own X.509
 * CertificateFactory (SUN), to which every call is handed.
 */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Wraps a certificate parsed by the SUN provider's X.509 CertificateFactory and forwards every
 * call to it. A missing SUN provider is rethrown as CertificateException. A missing X.509 factory,
 * or a parse failure in generateCertificate, already arrives as CertificateException and
 * propagates unchanged.
 */
public class X509CertImpl extends X509Certificate
{
    private static final long serialVersionUID = 1L;

    private final X509Certificate cert;

    public X509CertImpl(byte[] encoded)
        throws CertificateException
    {
        this(new ByteArrayInputStream(encoded));
    }

    // Reads one certificate from the stream
    public X509CertImpl(InputStream in)
        throws CertificateException
    {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        }
        catch (NoSuchProviderException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkValidity()
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date)
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion()
    {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN()
    {
        return cert.getIssuerDN();
    }

    @Override
    public Principal getSubjectDN()
    {
        return cert.getSubjectDN();
    }

    @Override
    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate()
        throws CertificateEncodingException
    {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID()
    {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID()
    {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage()
    {
        return cert.getKeyUsage();
    }

    @Override
    public int getBasicConstraints()
    {
        return cert.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded()
        throws CertificateEncodingException
    {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
        SignatureException
    {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
        SignatureException
    {
        cert.verify(key, sigProvider);
    }

    @Override
    public String toString()
    {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }
}
