/*
 * Volley HTTP stack that pins HTTPS connections to the certificate bundled as res/raw/server. Each
 * createConnection builds a fresh SSLSocketFactory whose trust store holds only that certificate.
 * Its trust manager is wrapped to also check the leaf certificate's validity dates, and the
 * hostname verifier defers to the platform default.
 */
package booth.com.lvluo;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHurlStack extends HurlStack {
    private Context context = null;

    public SslHurlStack(Context context) {
        this.context = context;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // Every URL handled here must be https, since the connection is cast to
        // HttpsURLConnection.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
        try {
            httpsURLConnection.setSSLSocketFactory(getSSLSocketFactory());    // 设置SSL
            httpsURLConnection.setHostnameVerifier(getHostnameVerifier());    // 设置域名规则
        } catch (Exception e) {
            //to do nothing
        }
        return httpsURLConnection;
    }

    private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        // Only the first trust manager from the factory is used, and it is expected to be an
        // X509TrustManager.
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[] { new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return originalTrustManager.getAcceptedIssuers();
            }
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                try {
                    if (certs != null && certs.length > 0){
                        certs[0].checkValidity();
                    } else {
                        originalTrustManager.checkClientTrusted(certs, authType);
                    }
                } catch (CertificateException e) {
                }
            }
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // checkValidity throws CertificateExpiredException or
                // CertificateNotYetValidException, so an expired or not-yet-valid server
                // certificate fails before the chain check even if it chains to the bundled one.
                if (certs != null && certs.length > 0){
                    certs[0].checkValidity();
                }
                // 校验证书链是否由内置证书签发
                originalTrustManager.checkServerTrusted(certs, authType);
            }
        } };
    }
    /**
     * 重写验证方式
     */
    private HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Host name matching is left to the platform default; the pinning changes only
                // which certificates are trusted.
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(hostname, session);
            }
        };
    }
    /**
     * 获取带有证书验证的SSLSocketFactory
     */
    private SSLSocketFactory getSSLSocketFactory() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        //加载证书
        InputStream caInput = context.getResources().openRawResource(R.raw.server);// 证书放在项目中的res/raw/server
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
        // Loading with null creates an empty in-memory store, so the single entry under alias ca
        // becomes the only trust anchor.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        // Wrap it in a Trust Manager that also checks the validity of the server certificate
        TrustManager[] wrappedTrustManagers = getWrappedTrustManagers(tmf.getTrustManagers());
        // Create an SSLContext that uses the Trust Manager
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is offered; null randomness uses the
        // default source.
        sslcontext.init(null, wrappedTrustManagers, null);

        return sslcontext.getSocketFactory();
    }
}
