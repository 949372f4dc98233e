/*
 * Builds and sends one HTTPS request from the settings held in the inherited ConnectionBuilder
 * fields, and returns the connection with its request already written so the caller can read the
 * response. build() puts the parameters in the URL and sets timeouts, method and the hostname
 * check. When customTrust is set it also installs an SSL socket factory built from NDContextImpl's
 * trust material. It then writes at most one body: raw bytes, else a file, else form parameters
 * for POST. Any IOException along the way disconnects the connection before it is rethrown.
 */
package com.mirilin.lib.internal.conn;

import android.content.Context;
import android.os.Build;

import com.mirilin.lib.NDGatewayApplication;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.utils.VersionUtil;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class SecurityConnectionBuilder extends ConnectionBuilder {

    /**
     * When true, build() replaces the connection's socket factory with one built from
     * NDContextImpl; when false the platform default is kept.
     */
    private boolean customTrust;
    /**
     * Taken at construction; build() uses it only to create NDContextImpl when no instance exists
     * yet.
     */
    private Context mContext;

    /**
     * Every connection from this builder uses this check: a null or empty hostname is refused, and
     * any other is passed to the platform default verifier, which is looked up on each call.
     */
    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hostname != null && hostname.length() > 0 && hv.verify(hostname, sslSession);
        }
    };

    public SecurityConnectionBuilder(String url) {
        this(url, false);
    }

    public SecurityConnectionBuilder(String url, boolean customTrust) {
        super(url);
        this.customTrust = customTrust;
        mContext = NDGatewayApplication.getLibContext();
    }


    /**
     * The callback may be null; it is consulted only for file bodies, to cancel between reads and
     * to report the running byte count.
     */
    @Override
    public HttpsURLConnection build(UploadCallback callback) throws IOException {

        HttpsURLConnection connection = null;
        DataOutputStream dos = null;

        try {
            String serverUrl = mServerUrl;
            // Parameters go into the query string for every method; a POST with no other body also
            // sends them again in the body below.
            if (mParameter.size() > 0) {
                String paramString = getParamString();
                serverUrl = mServerUrl + "?" + paramString;
            }

            URL url = new URL(serverUrl);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(READ_TIMEOUT);

            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(mMethod);
            connection.setHostnameVerifier(hostnameVerifier);
            if (customTrust) {
                // If an NDContextImpl already exists, only its HTTPS trust managers are installed.
                // Otherwise getImpl(mContext) creates one, and its key store is also offered as
                // client key material, with a null key password.
                if (NDContextImpl.getImpl() != null) {
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, NDContextImpl.getImpl().getHTTPSTrustManagers(), null);
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    } catch (NoSuchAlgorithmException | KeyManagementException e) {
                        // On failure the trace is printed and the connection keeps its default
                        // socket factory.
                        e.printStackTrace();
                    }
                } else {
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        KeyStore keyStore = NDContextImpl.getImpl(mContext).getKeyStore();
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                        kmf.init(keyStore, null);
                        sslContext.init(kmf.getKeyManagers(), NDContextImpl.getImpl(mContext).getHTTPSTrustManagers(), null);
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    } catch (NoSuchAlgorithmException | KeyManagementException | UnrecoverableKeyException | KeyStoreException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (VersionUtil.hasIceCreamSandwich()) {
                connection.setRequestProperty("Connection", "close");
            }


            if (mUserAgent != null) {
                connection.setRequestProperty("User-agent", mUserAgent);
            }

            if (mContentType != null) {
                connection.setRequestProperty("Content-Type", mContentType);
            }

            addHeaders(connection, mHeaders);

            if (mChunked) {
                connection.setRequestProperty("Transfer-Encoding", "chunked");
                connection.setChunkedStreamingMode(CHUNKED_SIZE);
            }

            // Only one body source is sent, checked in this order: byte array, file, then POST
            // parameters.
            if (mBodyData != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(mBodyData.length));
                connection.setDoOutput(true);

                // On KitKat and later the byte count is fixed up front unless chunked mode is on.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!mChunked))
                    connection.setFixedLengthStreamingMode(mBodyData.length);

                if (VersionUtil.hasIceCreamSandwich()) {
                    connection.setRequestProperty("Connection", "close");
                }

                dos = new DataOutputStream(connection.getOutputStream());
                dos.write(mBodyData);
                dos.flush();

            } else if (mBodyFileData != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(mBodyFileData.length()));
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!mChunked))
                    connection.setFixedLengthStreamingMode(mBodyFileData.length());

                // Copying in CHUNKED_SIZE pieces lets cancellation and progress be checked after
                // each read.
                byte[] buffer = new byte[CHUNKED_SIZE];
                int size = 0;
                int downloadedSize = 0;

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(mBodyFileData);
                    dos = new DataOutputStream(connection.getOutputStream());
                    while (true) {
                        size = fis.read(buffer);

                        // -1 marks end of file; a zero-length read also ends the copy.
                        if (size <= 0)
                            break;

                        // Throwing sends control to the outer catch, which disconnects; the caller
                        // receives this IOException.
                        if (callback != null && callback.isCanceled()) {
                            throw new IOException("User cancel this request");
                        }

                        // Running total: reads of 3 then 2 bytes report progress 3, then 5.
                        downloadedSize += size;
                        dos.write(buffer, 0, size);

                        if (callback != null)
                            callback.onProgress(downloadedSize);
                    }

                    dos.flush();
                } finally {
                    // The file stream is closed even on cancel or write failure; dos is closed by
                    // the outer finally.
                    if (fis != null) {
                        fis.close();
                    }
                }

            } else if (mMethod.equals("POST") && mParameter.size() > 0) {
                connection.setDoOutput(true);

                String paramString = getParamString();

                // Content-Length counts bytes of the encoded parameter string, not characters.
                connection.setRequestProperty("Content-Length", String.valueOf(paramString.getBytes().length));
                dos = new DataOutputStream(connection.getOutputStream());
                dos.writeBytes(paramString);

                dos.flush();
            } else {
                // With no body to write, connect() opens the connection now, so the returned
                // connection is already connected.
                connection.connect();
            }

        } catch (IOException e) {
            // A failed setup or write drops the connection, so the caller never gets a half-built
            // one back.
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        } finally {
            // Runs on success and failure alike; a close error is only printed, so it never
            // replaces the result or the original exception.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return connection;
    }
}
