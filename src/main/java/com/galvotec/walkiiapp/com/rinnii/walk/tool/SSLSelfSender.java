/*
 * Posts form-encoded JSON to one fixed HTTPS host while trusting only a certificate bundled as an
 * app asset. prepareSelfSiugn must run first: it fills the static trustStore and returns the TLS
 * context. send does nothing and returns null unless that store and the passed context are both
 * non-null. send appends the service path to the host and writes the parameter as a single
 * jsonString field. It returns the trimmed UTF-8 response body, or null on any I/O failure.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * @Title:  SSL SELF SIGN
 */
public class SSLSelfSender {
    /**
     * Shared by both methods. prepareSelfSiugn sets it even when later setup fails, so send also
     * checks its SSLContext argument.
     */
    static KeyStore trustStore;
    private final static String head = "https://api.stepapp.example/service";

    public static String send(SSLContext sslContext, String service, String param) {
        String rel = null;
        if (trustStore != null && sslContext != null) {
            HttpsURLConnection conn = null;
            InputStream inputStream = null;
            try {
                String url = head + service;
                URL myFileUrl = new URL(url);
                conn = (HttpsURLConnection) myFileUrl.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Charsert", "UTF-8");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // set SSL CERT
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                StringBuffer data = new StringBuffer();
                // The whole JSON text becomes one URL-encoded form field named jsonString.
                data.append("jsonString=").append(URLEncoder.encode(param,"UTF-8"));
                byte[] bypes = data.toString().getBytes();
                // Replaces the JSON content type set above, so the request goes out as a form post
                // that matches the body.
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // URL encoding leaves only ASCII characters, so the byte count equals the
                // character count.
                conn.setRequestProperty("Content-Length", ""+bypes.length);
                conn.connect();
                // Write data
                OutputStream outStream = conn.getOutputStream();
                try {
                    outStream.write(bypes);
                } finally {
                    outStream.close();
                }
                // HttpsURLConnection throws IOException here for error statuses, and the catch
                // below turns that into a null result.
                inputStream = conn.getInputStream();
                if (inputStream != null) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Reads in 256-byte chunks until end of stream, then decodes all collected
                    // bytes at once as UTF-8, so a multibyte character split across chunks still
                    // decodes correctly.
                    byte[] data2 = new byte[256];
                    int count = -1;
                    while ((count = inputStream.read(data2)) != -1) {
                        outputStream.write(data2, 0, count);
                    }
                    inputStream.close();
                    outputStream.close();
                    byte[] da = outputStream.toByteArray();
                    String strResult = new String(da, "UTF-8");
                    String strFinal = strResult.trim();
                    rel = strFinal;
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // closing failure is ignored
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return rel;
    }

    /**
     * Builds a TLS context that trusts the bundled certificate.
     * Returns null if the key store cannot be created or setup fails.
     *
     * @param context used to open the certificate asset
     */
    public static SSLContext prepareSelfSiugn(Context context) {
        SSLContext sslContext = null;
        InputStream keyInput = null;
        try {
            // If this throws, trustStore keeps its earlier value, which is null unless a previous
            // call succeeded.
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if (trustStore == null) {
            return null;
        }
        try {
            keyInput = context.getAssets().open("www.galvotec4life.com.cer");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(new BufferedInputStream(keyInput));
            // Loading with nulls initializes an empty store, which setCertificateEntry requires.
            trustStore.load(null, null);
            // The bundled certificate becomes the only trust anchor, so a server presenting any
            // other chain fails the handshake.
            trustStore.setCertificateEntry("ca", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trustStore);
            sslContext = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is sent, and a null random source
            // selects the default one.
            sslContext.init(null, tmf.getTrustManagers(), null);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            try {
                if (keyInput != null)
                    keyInput.close();
            } catch (IOException e) {
                // closing failure is ignored
            }
        }

        return sslContext;
    }


}
