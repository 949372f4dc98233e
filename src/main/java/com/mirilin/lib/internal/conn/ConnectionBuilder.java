/*
 * Collects request settings (method, URL, headers, query parameters and body), then build() opens
 * an HttpURLConnection, applies them, sends any body and returns the connection for reading the
 * response. The body is chosen in this order: a byte array first, then a file written in buffers
 * with progress and cancel checks, then form parameters for a POST with no body; otherwise the
 * connection simply connects. Setters must be called before build(), and build() does not clear
 * them, so the same builder can rebuild the same request. On IOException, build() disconnects
 * before rethrowing; otherwise the caller owns the returned connection.
 */
package com.mirilin.lib.internal.conn;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.mirilin.lib.utils.VersionUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ConnectionBuilder {
    /**
     * HTTP method GET
     */
    public static final String METHOD_GET = "GET";

    /**
     * HTTP method POST
     */
    public static final String METHOD_POST = "POST";

    /**
     * HTTP method PUT
     */
    public static final String METHOD_PUT = "PUT";

    /**
     * HTTP method DELETE
     */
    public static final String METHOD_DELETE = "DELETE";

    protected static final int READ_TIMEOUT = 30 * 1000;

    protected static final int CONNECT_TIMEOUT = 15 * 1000;

    /**
     * This is static, so it is shared by all instances, and every constructor overwrites it. It is
     * used both as the chunk length and as the file read buffer size.
     */
    protected static int CHUNKED_SIZE;

    protected String mMethod;

    protected String mServerUrl;
    protected String mUserAgent;
    protected String mContentType;
    protected byte[] mBodyData = null;
    protected File mBodyFileData = null;
    protected boolean mChunked = false;
    /**
     * The connect timeout can be set per instance, while the read timeout is always 30 seconds.
     */
    protected int mConnectTimeout = CONNECT_TIMEOUT;

    protected HashMap<String, String> mHeaders = new HashMap<String, String>();
    /**
     * Parameters go into the query string for every method. For a POST with no body, they are also
     * written as the body.
     */
    protected HashMap<String, String> mParameter = new HashMap<String, String>();

    public ConnectionBuilder(String serverUrl) {
        this(METHOD_GET, serverUrl);
    }

    public ConnectionBuilder(String method, String serverUrl) {
        this.mMethod = method;
        this.mServerUrl = serverUrl;
        try {
            // Uses the external storage block size; any failure, such as missing storage, falls
            // back to 1024 bytes.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            CHUNKED_SIZE = stat.getBlockSize();
        } catch (Exception ex) {
            CHUNKED_SIZE = 1024;
        }
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    /**
     * setRequestProperty replaces earlier values, and these headers are applied after User-agent
     * and Content-Type. A custom header with the same key therefore overrides those two.
     */
    protected void addHeaders(HttpURLConnection conn, HashMap<String, String> headers) {
        if (headers.size() == 0) {
            return;
        }
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }
    }

    public void addParam(String key, String value) {
        mParameter.put(key, value);
    }

    public HttpURLConnection build(final UploadCallback callback) throws IOException {
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        String urlStr = mServerUrl;

        try {
            if (mParameter.size() > 0) {
                String param = getParamString();
                urlStr = mServerUrl + "?" + param;
            }
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(mMethod);
            if (VersionUtil.hasIceCreamSandwich()) {
                conn.setRequestProperty("Connection", "close");
            }
            if (mUserAgent != null) {
                conn.setRequestProperty("User-agent", mUserAgent);
            }
            if (mContentType != null) {
                conn.setRequestProperty("Content-Type", mContentType);
            }
            addHeaders(conn, mHeaders);
            // Chunked mode uses CHUNKED_SIZE as the chunk length. Fixed-length mode is skipped
            // below when chunked, because HttpURLConnection rejects setting both.
            if (mChunked) {
                conn.setRequestProperty("Transfer-Encoding", "chunked");
                conn.setChunkedStreamingMode(CHUNKED_SIZE);
            }
            // If both a byte body and a file body are set, the byte body wins and the file is
            // ignored.
            if (mBodyData != null) {
                conn.setRequestProperty("Content-Length", String.valueOf(mBodyData.length));
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming lets the body be sent without being buffered whole first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !mChunked) {
                    conn.setFixedLengthStreamingMode(mBodyData.length);
                }
                out = new DataOutputStream(conn.getOutputStream());
                out.write(mBodyData);
                out.flush();
            } else if (mBodyFileData != null) {
                conn.setRequestProperty("Content-Length", String.valueOf(mBodyFileData.length()));
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !mChunked) {
                    conn.setFixedLengthStreamingMode(mBodyFileData.length());
                }
                byte[] uploadBuff = new byte[CHUNKED_SIZE];
                int len = 0;
                long progress = 0;
                FileInputStream ins = null;
                try {
                    ins = new FileInputStream(mBodyFileData);
                    out = new DataOutputStream(conn.getOutputStream());
                    // The cancel check runs before each buffer is written. The thrown IOException
                    // is caught below, which disconnects and rethrows. Progress is cumulative:
                    // with a 1024-byte buffer and a 2500-byte file, it reports 1024, 2048 and then
                    // 2500.
                    while ((len = ins.read(uploadBuff)) > 0) {
                        if ((callback != null) && (callback.isCanceled())) {
                            throw new IOException("User cancel this request");
                        }
                        out.write(uploadBuff, 0, len);
                        progress += len;
                        if (callback != null) {
                            callback.onProgress(progress);
                        }
                    }
                    out.flush();
                } finally {
                    if (ins != null) {
                        ins.close();
                    }
                }
            } else {
                // Content-Length is taken from the byte count of the encoded parameter string.
                if (mMethod.equals(METHOD_POST) && mParameter.size() > 0) {
                    conn.setDoOutput(true);
                    String param = getParamString();
                    conn.setRequestProperty("Content-Length", String.valueOf(param.getBytes().length));
                    out = new DataOutputStream(conn.getOutputStream());
                    out.writeBytes(param);
                    out.flush();
                } else {
                    // Requests without a body connect explicitly here, so connection errors
                    // surface inside build().
                    conn.connect();
                }
            }

        } catch (IOException ex) {
            // Only IOException causes a disconnect; runtime exceptions propagate with the
            // connection left as it is.
            if (conn != null) {
                conn.disconnect();
            }
            throw ex;
        } finally {
            // A failure to close the output stream is printed and ignored, so the connection is
            // still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return conn;
    }

    /**
     * Entries with null values are skipped. Values are encoded with Uri.encode but keys are not,
     * and the order follows HashMap iteration. For example, {a="x y"} gives "a=x%20y".
     */
    protected String getParamString() {
        StringBuilder builder = new StringBuilder(mParameter.size() * 30);
        for (String key : mParameter.keySet()) {
            if (mParameter.get(key) == null) {
                continue;
            }
            String value = Uri.encode(mParameter.get(key));
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key).append("=").append(value);
        }
        return builder.toString();
    }

    public void setBody(byte[] body) {
        this.mBodyData = body;
    }

    public void setBody(File body) {
        this.mBodyFileData = body;
    }

    public void setChunked(boolean flag) {
        mChunked = flag;
    }

    public void setConnectTimeout(int timeout) {
        this.mConnectTimeout = timeout;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public void setMethod(String method) {
        this.mMethod = method;
    }

    public void setUserAgent(String userAgent) {
        this.mUserAgent = userAgent;
    }

    /**
     * Used only for file bodies. onProgress receives the total bytes written so far, and
     * isCanceled is polled before each buffer write.
     */
    public static abstract class UploadCallback {
        public abstract void onProgress(long readSize);

        public abstract boolean isCanceled();
    }

}
