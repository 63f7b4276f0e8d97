package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * Opens, with signature verification, the JAR that a URL names: a jar: URL
 * or the JAR file's own URL.
 */
class JarFileAction implements PrivilegedExceptionAction<JarFile>
{
    private final URL url;

    // verifier: the verifier on whose behalf the JAR is opened
    JarFileAction(ChainedJarVerifier verifier, URL url)
    {
        this.url = url;
    }

    @Override
    public JarFile run()
        throws IOException
    {
        URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url + "!/");
        JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
        connection.setUseCaches(false);
        return connection.getJarFile();
    }
}
