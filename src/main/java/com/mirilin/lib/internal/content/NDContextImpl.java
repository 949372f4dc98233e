/*
 * Holds one process-wide library context, created by getImpl(Context) and later returned by
 * getImpl(). At construction it loads trust managers and a PKCS12 key store from assets and serves
 * them to the connection builders. The key store password is an MD5 of the package name, combined
 * for release builds with sorted hashes of the signing certificates. getSignature() must run
 * before the key store asset is chosen, because it is what detects a debug-signed build and sets
 * envDbg.
 */
package com.mirilin.lib.internal.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.gateway.GatewayManagerFactory;
import com.mirilin.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NDContextImpl extends NDContext {
    /**
     * Null until getImpl(Context) first runs, then kept for the process.
     */
    protected static NDContextImpl mImpl;
    protected NDGatewayManager gatewayManager;

    private Context mContext;
    private TrustManager[] mqttTmgrs;
    private TrustManager[] httpsTmgrs;
    private KeyStore keyStore = null;
    private boolean envDbg = false;
    private String mPackageName;
    /**
     * Subject and issuer of a self-signed certificate that marks a debug-signed build.
     */
    private static final String DEFAULT_DEV_ENV = "C=US,O=Android,CN=Android Debug";
    
	protected NDContextImpl(Context context) {
        mContext = context.getApplicationContext();
        mPackageName = context.getApplicationContext().getPackageName();

        // A failure here leaves keyStore null without stopping the trust managers below.
        keyStore = genKeyStore();

        // Both loads share one try: if the HTTPS certificate fails, the MQTT one is never read.
        try {
            httpsTmgrs = _getTrustManager("cert/https");
            mqttTmgrs = _getTrustManager("cert/MQTT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every new instance starts with debug off; setDebugEnabled changes it later.
        NDConfig.DBG = false;
    }
	
	/**
	 * Reads one X.509 certificate from the asset and stores it as the only entry, under alias ca,
	 * of an empty in-memory key store. Default-algorithm trust managers built from that store
	 * accept server chains leading to that certificate.
	 */
	private TrustManager[] _getTrustManager(String path) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
        BufferedInputStream bis = new BufferedInputStream(mContext.getAssets().open(path));
        Certificate ca;
        try {
            ca = cf.generateCertificate(bis);
        } finally {
            bis.close();
        }
        
        KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        localKeyStore.load(null, null);
        localKeyStore.setCertificateEntry("ca", ca);

        String algorithm = TrustManagerFactory
				.getDefaultAlgorithm();

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
		tmf.init(localKeyStore);
        
        return tmf.getTrustManagers();
	}

    private KeyStore genKeyStore() {
        KeyStore key;
        String signature = getSignature();
        if (signature == null)
            return null;

        try {
            key = KeyStore.getInstance("PKCS12");
            InputStream in;
            // Debug-signed builds read config.dev, all others config.
            if (envDbg) {
                in = mContext.getAssets().open("config.dev");
            } else {
                in = mContext.getAssets().open("config");
            }
            try {
                key.load(in, signature.toCharArray());
            } finally {
                in.close();
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            // Any load failure, including a wrong password, is logged and yields null.
            LogUtil.LOGE("init", "fail to load config, please make sure config is under your assets");
            return null;
        }
        return key;
    }

	/**
	 * Only the first call's context is used; later calls return the same instance.
	 */
	public static NDContextImpl getImpl(Context context) {
		if (mImpl == null) {
			mImpl = new NDContextImpl(context.getApplicationContext());
		}

		return mImpl;
	}
    
    /**
     * Returns lowercase hex, 32 characters, of the MD5 of the default-charset bytes, or an empty
     * string if MD5 is unavailable.
     */
    private String getMD5(String input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            // Generate the MD5 Hash
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();

            // Adding 0x100 keeps leading zeros: byte 0x0A becomes 10a and substring(1, 3) gives
            // 0a; byte -1 masks to ff, giving 1ff, then ff.
            for (int i = 0; i < digest.length; i++) {

                // Take the byte to check, make it positive, then convert to Hexadecimal String
                sb.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
            }

            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

	private String getSignature() {
		try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES);
            // A package manager that reports no signatures is a lookup failure like the ones below.
            if (packageInfo.signatures == null) {
                return null;
            }

            // A single self-signed certificate with the debug subject counts as a debug build, and
            // the password is the MD5 of the package name alone.
            if (packageInfo.signatures.length == 1) {
                byte raw[] = packageInfo.signatures[0].toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                CertificateFactory cf;

                cf = CertificateFactory.getInstance("X509");
                X509Certificate cert;

                cert = (X509Certificate) cf.generateCertificate(bais);
                String subject = cert.getSubjectDN().getName();
                String issureDN = cert.getIssuerDN().getName();

                if (subject.equals(issureDN) && subject.equals(DEFAULT_DEV_ENV)) {
                    envDbg = true;
                    return getMD5(mPackageName);
                }
            }

            // Otherwise each signature is SHA-1 hashed and Base64 encoded with default flags. That
            // trailing newline becomes part of the hashed text, so changing the flags changes the
            // password.
            StringBuilder sb = new StringBuilder();
            List<String> list = new ArrayList<String>(packageInfo.signatures.length);
            for (Signature sig : packageInfo.signatures) {
                MessageDigest md;

                md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                list.add(Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

            sb.append(mPackageName);
            // Sorting makes the result independent of the order in which the package manager lists
            // signatures.
            Collections.sort(list);
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
            }

            return getMD5(sb.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        // Lookup and certificate errors end here with null, which makes genKeyStore return null.
        return null;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Created by GatewayManagerFactory on first request, then cached.
     */
    @Override
	public NDGatewayManager getGatewayManager() {
		if (gatewayManager == null) {
			gatewayManager = GatewayManagerFactory.createManager(this);
		}
		
		return gatewayManager;
	}

    public TrustManager[] getHTTPSTrustManagers() {
        return httpsTmgrs;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public TrustManager[] getMQTTTrustManagers() {
        return mqttTmgrs;
    }

	public void setDebugEnabled(boolean enable) {
		NDConfig.DBG = enable;
	}


    /**
     * Null until getImpl(Context) has run; SecurityConnectionBuilder picks its trust setup based
     * on this.
     */
    public static NDContextImpl getImpl() {
        return mImpl;
    }
}
