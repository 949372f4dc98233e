/*
 * Runs HTTP requests against a gateway addressed by host and port. GET requests have their XML
 * reply parsed, file uploads are POSTed and their reply parsed into a Boolean, and downloads are
 * streamed to a file or, on Android Q and later, to a MediaStore Downloads entry. API URLs come
 * from buildBaseUrl plus buildQuery, which appends the gateway's auth token. The public fetch,
 * upload and downloadMedia pass https as true, but configureSsl only takes effect when the built
 * URL is https. Two cancel flags are instance state read inside the copy loops, so the setters
 * stop a running transfer on the same instance.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.gateway.manager.GatewayManager;
import app.util.FileUriUtil;
import com.mirilin.lib.parser.xmlparser.XmlParser;

import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParserException;

public final class NetworkUtil {

	public interface ProgressListener {
		void onProgress(long progress);
	}

	public class UnauthorizedException extends Exception {
	}

	private Context context;
	/**
	 * Read once per block in both download loops. Only setDownloadCancelled changes it, so it must
	 * be reset to false before this instance starts another download.
	 */
	private boolean downloadCancelled;
	/**
	 * Read once per block in the upload loop. Only setUploadCancelled changes it, so reset it
	 * before the next upload on this instance.
	 */
	private boolean uploadCancelled;

	public NetworkUtil(Context context) {
		this.context = context;
	}

	private boolean isNonEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * Looks up the gateway registered under id. The result is "&auth_token=" followed by its auth
	 * value as stored, or an empty string when no gateway exists.
	 */
	private String authQuery(String id) {
		String queryString = "";

		NDHttpGateway gateway = (GenericNDGateway) GatewayManager.getInstance(context).getNDGateway(id);
		if (gateway != null) {
			queryString = "&auth_token=" + gateway.auth;
		}

		return queryString;
	}

	public void setUploadCancelled(boolean cancelled) {
		this.uploadCancelled = cancelled;
	}

	/**
	 * Builds "?key=value&..." in the map's iteration order and URL-encodes only the values, then
	 * appends the auth token. Example: {a="1 b", c="x"} gives "?a=1+b&c=x&auth_token=...".
	 */
	private String buildQuery(String id, Map<String, String> params) throws UnsupportedEncodingException {
		String query = "";
		if (params != null) {
			StringBuilder querySb = new StringBuilder();

			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> pair = iterator.next();
				querySb.append(pair.getKey());
				querySb.append('=');
				String value = pair.getValue();
				querySb.append(URLEncoder.encode(value, "UTF-8"));
				if (iterator.hasNext()) {
					querySb.append('&');
				}
			}
			// When params is null no query is added at all, so the auth token is left out too.
			query = "?" + querySb.toString() + authQuery(id);
		}
		return query;
	}

	/**
	 * Issues a GET to host:port/mirilin.api and returns what the parser builds from the reply. The
	 * result is null if reading the status hit end of stream.
	 */
	public <T> T fetch(String id, String host, String port, Map<String, String> params, XmlParser parser) throws XmlPullParserException, UnauthorizedException, IllegalArgumentException, IOException {
		return fetch(id, host, port, params, true, parser);
	}

	@SuppressWarnings("unchecked")
	private <T> T fetch(String id, String host, String port, Map<String, String> params, boolean https, XmlParser parser) throws XmlPullParserException, UnauthorizedException, IllegalArgumentException, IOException {
		String baseUrl = "";
		final URL url;
		try {
			baseUrl = buildBaseUrl(host, port);
			String queryStr = buildQuery(id, params);
			url = new URL(baseUrl + queryStr);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + baseUrl);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("invalid arguments: " + host + ":" + port);
		}
		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "" + url);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (https) {
			configureSsl(connection);
		}
		connection.setConnectTimeout(15 * 1000);
		connection.setReadTimeout(30 * 1000);
		connection.setDoInput(true);
		connection.setUseCaches(false);

		connection.setRequestMethod("GET");
		// Asks the server to close the connection after this exchange on devices that DeviceInfo
		// flags.
		if (DeviceInfo.needsConnectionClose()) {
			connection.setRequestProperty("Connection", "close");
		}
		connection.connect();

		int responseCode;
		try {
			responseCode = connection.getResponseCode();
			AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "The response is: " + responseCode);
		} catch (EOFException e) {
			e.printStackTrace();
			AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "EOFException");
			connection.disconnect();
			return null;
		}

		// Only these two statuses map to UnauthorizedException. Other error statuses surface as
		// IOException from getInputStream below.
		if (responseCode == 401 || responseCode == 403) {
			throw new UnauthorizedException();
		}

		// The cast is unchecked, so a parser result of the wrong type fails only where the caller
		// assigns it.
		T retval = (T) parser.parse(connection.getInputStream());

		connection.disconnect();
		return retval;
	}

	public Uri downloadMedia(String id, String host, String port, String mediaPath, String displayName, File file, ProgressListener listener) throws IOException {
		return downloadMedia(id, host, port, mediaPath, displayName, file, true, listener);
	}

	private Uri downloadMedia(String id, String host, String port, String mediaPath, String displayName, File file, boolean https, ProgressListener listener) throws IOException {
		String baseUrl = "";
		final URL url;
		try {
			baseUrl = buildBaseUrl(host, port, false);
			url = new URL(baseUrl + mediaPath);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + baseUrl);
		}
		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "" + url);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (https) {
			configureSsl(connection);
		}
		connection.setConnectTimeout(15 * 1000);
		connection.setReadTimeout(30 * 1000);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("GET");
		if (DeviceInfo.needsConnectionClose()) {
			connection.setRequestProperty("Connection", "close");
		}
		connection.connect();

		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "The response is: " + connection.getResponseCode());
		/* Stream the file */
		InputStream inputStream = connection.getInputStream();

		// Android Q storage
		OutputStream out = null;
		Uri downloadUrl = null;
		ContentValues values = new ContentValues();
		// On Q and later the bytes go to a new Downloads entry under
		// Download/MiriLin_Ecogenie/Recording through the content resolver, and the file argument
		// is not written.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
			values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "MiriLin_Ecogenie/Recording");
			// Keeps the entry pending while it is written. The update after the loop clears this
			// flag once the download completes.
			values.put(MediaStore.Images.Media.IS_PENDING, 1);
			Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
			downloadUrl = context.getContentResolver().insert(collection, values);
			out = context.getContentResolver().openOutputStream(downloadUrl);

		}else {
			out = new FileOutputStream(file);
		}

		try {
			// The buffer size comes from the target file's parent directory, even on Q and later.
			byte[] buf = new byte[FileUtil.getBlockSize(file.getParentFile())];
			int totalSize = 0;
			int len = 0;

			AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "downloadFile(): Block size:" + FileUtil.getExternalBlockSize());

			while ((len = inputStream.read(buf)) != -1) {
				// The flag is checked after a block has been read, so the block in hand is dropped
				// without being written.
				if (downloadCancelled) {
					break;
				}
				out.write(buf, 0, len);
				totalSize += len;
				listener.onProgress(totalSize);
			}
		} finally {
			if (inputStream != null)
				inputStream.close();
			if (null != out) {
				out.flush();
				out.close();
			}

			// A cancelled download removes its partial output: the MediaStore entry on Q and
			// later, or the file otherwise.
			if (downloadCancelled) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					context.getContentResolver().delete(downloadUrl, null, null);
				} else {
					FileUtil.deleteFile(context, file);
				}
			}
		}
		connection.disconnect();

		if (downloadCancelled) {
			return null;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The same values still hold the display name and path, so the update sets them again
			// along with IS_PENDING 0.
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			context.getContentResolver().update(downloadUrl, values, null, null);
			return  downloadUrl;
		}else {
			// Before Q the caller receives a Uri built from the written file by FileUriUtil.
			return  FileUriUtil.getFileUri(context, file);
		}
	}

	public boolean upload(String id, String host, String port, Map<String, String> params, File file, XmlParser parser, ProgressListener listener) throws IOException, XmlPullParserException, IllegalArgumentException {
		return upload(id, host, port, params, file, true, parser, listener);
	}

	/**
	 * POSTs the file's bytes to the API URL and returns the Boolean that the parser reads from the
	 * reply.
	 */
	private boolean upload(String id, String host, String port, Map<String, String> params, File file, boolean https, XmlParser parser, ProgressListener listener) throws IOException, XmlPullParserException, IllegalArgumentException {
		long fileLength = file.length();

		String baseUrl = "";
		final URL url;
		try {
			baseUrl = buildBaseUrl(host, port);
			String queryStr = buildQuery(id, params);
			url = new URL(baseUrl + queryStr);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + baseUrl);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("invalid arguments: " + host + ":" + port);
		}
		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "" + url);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (https) {
			configureSsl(connection);
		}
		connection.setConnectTimeout(15 * 1000);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		// Fixed-length mode sends a Content-Length header, so the bytes written must equal
		// file.length(). Files of Integer.MAX_VALUE bytes or more need the long overload.
		if (fileLength < Integer.MAX_VALUE) {
			connection.setFixedLengthStreamingMode((int) file.length());
		} else {
			if (DeviceInfo.supportsLongStreamingMode()) {
				connection.setFixedLengthStreamingMode(file.length());
			} else {
				// Returns false before connecting when the file is too large for the int overload
				// and DeviceInfo reports no long streaming mode.
				return false;
			}
		}

		if (DeviceInfo.needsConnectionClose()) {
			connection.setRequestProperty("Connection", "close");
		}
		connection.connect();

		OutputStream out = new BufferedOutputStream(connection.getOutputStream());
		InputStream inputStream = new FileInputStream(file);

		try {
			int blockSize = FileUtil.getBlockSize(file);
			AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "block size:" + blockSize);

			byte[] buf = new byte[blockSize];
			int totalSize = 0;
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				if (uploadCancelled) {
					break;
				}

				out.write(buf, 0, len);
				totalSize += len;
				listener.onProgress(totalSize);
			}
		} finally {
			if (uploadCancelled) {
				connection.disconnect();
			}
			inputStream.close();
			out.flush();
			out.close();
		}

		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "The response is: " + connection.getResponseCode());
		// The parser must return a Boolean here, or the cast throws ClassCastException.
		boolean result = ((Boolean) parser.parse(connection.getInputStream()));

		connection.disconnect();

		return result;
	}

	public void setDownloadCancelled(boolean downloadCancelled) {
		this.downloadCancelled = downloadCancelled;
	}

	/**
	 * Plain-HTTP overload. It returns the destination file, which is deleted if the download was
	 * cancelled.
	 */
	public File download(String uri, File dstFile, ProgressListener listener) throws IOException {
		download(uri, dstFile, false, listener);

		return dstFile;
	}

	/**
	 * Streams any absolute URL into dstFile and reports the running byte count to the listener
	 * after each block.
	 */
	public File download(String uri, File dstFile, boolean https, ProgressListener listener) throws IOException {
		final URL url;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + uri);
		}
		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "" + url);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (https) {
			configureSsl(connection);
		}
		connection.setConnectTimeout(15 * 1000);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("GET");
		if (DeviceInfo.needsConnectionClose()) {
			connection.setRequestProperty("Connection", "close");
		}
		connection.connect();

		AppLog.debugTagged(NetworkUtil.class.getSimpleName(), "The response is: " + connection.getResponseCode());
		/* Stream the file */
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(dstFile);

		try {
			byte[] buf = new byte[FileUtil.getBlockSize(dstFile)];
			int totalSize = 0;
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				if (downloadCancelled) {
					break;
				}
				out.write(buf, 0, len);
				totalSize += len;
				listener.onProgress(totalSize);
			}
		} finally {
			if (in != null)
				in.close();
			out.flush();
			out.close();
			// dstFile is deleted on cancel but still returned, so callers check the cancel state
			// rather than the return value.
			if (downloadCancelled) {
				FileUtil.deleteRecursively(dstFile);
			}
		}

		connection.disconnect();

		return dstFile;
	}

	private String buildBaseUrl(String host, String port) throws IllegalArgumentException {
		return buildBaseUrl(host, port, true);
	}

	private String buildBaseUrl(String host, String port, boolean api) throws IllegalArgumentException {
		// An empty host or port, or a negative port, throws. A non-numeric port throws
		// NumberFormatException from Integer.valueOf.
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port) || Integer.valueOf(port) < 0) {
			throw new IllegalArgumentException();
		}
		String apiPath = api ? "/mirilin.api" : "";

		return port.equals("443") ? "https://(ip):(port)".replace("(ip)", host).replace("(port)", port) + apiPath : "http://(ip):(port)".replace("(ip)", host).replace("(port)", port) + apiPath;
	}

	/**
	 * Replaces the hostname verifier and socket factory on an HTTPS connection. For a plain HTTP
	 * connection the cast throws, the outer catch prints it, and the connection is left as it was.
	 */
	private void configureSsl(HttpURLConnection connection) {
		try {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			httpsConnection.setHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					// Empty hostnames are rejected outright, and all others go to the platform's
					// default verifier.
					return isNonEmpty(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});

			try {
				SSLContext context = SSLContext.getInstance("TLS");

				// Server certificates are checked against the trust managers from NDContextImpl.
				// Key managers and SecureRandom are null, so no client certificate is sent and the
				// default randomness is used.
				context.init(null, NDContextImpl.getImpl().getHTTPSTrustManagers(), null);

				SSLSocketFactory sf = context.getSocketFactory();
				httpsConnection.setSSLSocketFactory(sf);
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
