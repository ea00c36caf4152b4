/*
 * Host name verifier whose verify returns true for every host name and session; HttpsClient
 * installs it on its HTTPS connections.
 */
package app.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AllowAllHostnameVerifier implements HostnameVerifier {

    AllowAllHostnameVerifier(HttpsClient client) {
    	 this.client = client;
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }
    
    final HttpsClient client;
}
