/*
 * Builds a POST upload connection and streams its body before returning it, optionally checking
 * the server against NDContextImpl's HTTPS certificate. build() puts the parameters in the URL and
 * opens the connection. When customTrust is set it adds the hostname check and socket factory. It
 * then writes a file body with progress and cancellation, or else a byte body, or nothing. The
 * file is checked first, so it wins when both are set.
 */
package com.mirilin.lib.internal.conn;

import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.utils.FileUtil;
import com.mirilin.lib.utils.VersionUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class UploadConnectionBuilder extends ConnectionBuilder {
	
	private boolean customTrust;
	
	public UploadConnectionBuilder(String url, boolean customTrust) {
		super(url);
		this.customTrust = customTrust;
	}
	
	public UploadConnectionBuilder(String url, String userAgent, boolean customTrust) {
		super(url);
		setUserAgent(userAgent);
		this.customTrust = customTrust;
	}

	@Override
	public HttpURLConnection build(UploadCallback callback) throws IOException {
		String serverUrl = mServerUrl;
        if (mParameter.size() > 0) {
            String paramString = getParamString();
            serverUrl = mServerUrl + "?" + paramString;
        }

        URL url = new URL(serverUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// A non-HTTPS URL fails the cast, and a missing NDContextImpl throws once the hostname
		// check is already set. Both are printed, and the upload goes on without the custom socket
		// factory.
		if (customTrust) {
			try {
				HttpsURLConnection c = (HttpsURLConnection) connection;
				c.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession sslSession) {
						return verifyHost(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
					}
				});

				try {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, NDContextImpl.getImpl().getHTTPSTrustManagers(), null);
					c.setSSLSocketFactory(sslContext.getSocketFactory());
				} catch (NoSuchAlgorithmException | KeyManagementException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        // Only the connect timeout is set; the read timeout keeps the connection's default.
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        if (VersionUtil.hasIceCreamSandwich()) {
			connection.setRequestProperty("Connection", "close");
        }

        if (mBodyFileData != null) {
        	// Lengths below Integer.MAX_VALUE use the int overload. Larger files get a fixed
        	// length only when hasLollipop() is true; otherwise streaming mode stays unset.
        	if (mBodyFileData.length() < Integer.MAX_VALUE) {
        		connection.setFixedLengthStreamingMode((int) mBodyFileData.length());
        	} else if (VersionUtil.hasLollipop()) {
        		connection.setFixedLengthStreamingMode(mBodyFileData.length());
        	}

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            InputStream in;
            try {
                in = new FileInputStream(mBodyFileData);
            } catch (IOException e) {
                // The connection's output stream is already open, so it is closed before the file
                // error is rethrown.
                out.close();
                throw e;
            }
            
			try {
				final int block_size = FileUtil.getBlockSize();
				byte[] buff = new byte[block_size];
				int readCount = 0;
				int totalLength = 0;

				while ((readCount = in.read(buff)) != -1) {
					// callback must be non-null for file uploads. Cancelling stops the copy; the
					// finally block then disconnects, and the connection is still returned.
					if (callback.isCanceled()) break;
					out.write(buff, 0, readCount);
					// Cumulative bytes sent: reads of 4, 4 and 2 bytes report 4, 8, 10.
					totalLength += readCount;
					callback.onProgress(totalLength);
				}
			} finally {
				if(callback.isCanceled()) {
					connection.disconnect();
				}
				
				in.close();
				out.flush();
				out.close();
			}
		} else if (mBodyData != null) {

			// The byte body gets a fixed length only when hasLollipop() is true.
			if (VersionUtil.hasLollipop()) {
				connection.setFixedLengthStreamingMode(mBodyData.length);
			}

        	DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			try {
				out.write(mBodyData);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Second close; its error is swallowed, so only a write or flush failure reaches
				// the caller.
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		return connection;
	}

	/**
	 * Rejects null or empty hostnames before the default verifier runs.
	 */
	private boolean verifyHost(String hostname){
		return hostname != null && hostname.length() > 0;
	}
}
