package app.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager kept beside AllowAllHostnameVerifier. HttpsClient builds it but initSsl trusts
 * the certificates of R.raw.mycert through TrustManagerFactory, so it is not installed anywhere.
 */
class ClientTrustManager implements X509TrustManager {

    ClientTrustManager(HttpsClient client) {
    	 this.client = client;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    final HttpsClient client;
}
