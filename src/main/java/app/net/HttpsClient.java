/*
 * Builds HttpURLConnection objects for GET and POST, over plain HTTP or HTTPS. For HTTPS it first
 * builds an SSL socket factory from a PKCS12 bundle in the app's raw resources and sets the
 * AllowAllHostnameVerifier on each connection. openPost sends the whole body before it returns, so
 * the caller only reads the response. openGet returns a configured request that connects when the
 * caller first reads from it. Both methods log and return null when setup fails, and the caller
 * owns any connection returned and disconnects it.
 */
package app.net;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpsClient {

	private SSLSocketFactory sslSocketFactory = null;
	TrustManager[] trustManagers = {new ClientTrustManager(this)};
	HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier(this);
	
	/**
	 * Milliseconds (10 s to connect, 30 s per read); static, so every instance shares them.
	 */
	private static int connectTimeout = 10000;
	private static int readTimeout = 30000;
	
	private IMApplication app;
	public HttpsClient(IMApplication theApp){
		app = theApp;
	}
	
	/**
	 * reqData is encoded as UTF-8, and Content-Length counts bytes, not characters: "é" adds 2.
	 * sessionId is sent as the raw Cookie header value. Any exception, including a null reqData or
	 * a malformed URL, disconnects and returns null.
	 */
	public HttpURLConnection openPost(
			String reqUrl, String reqData, String sessionId, boolean useSsl) {
		if (useSsl) {
			// SSL setup runs on the first HTTPS request. If it fails, the factory stays null, so
			// the next HTTPS call tries again.
			if ( sslSocketFactory == null ) {
				if ( !initSsl() ) {
					return null;
				}
			}
			HttpsURLConnection conn = null;
			try {
				byte[] PostData = reqData.getBytes("UTF-8");
				URL url = new URL(reqUrl );
				conn = (HttpsURLConnection)url.openConnection();
				conn.setHostnameVerifier( hostnameVerifier );
				conn.setSSLSocketFactory( sslSocketFactory );

				conn.setRequestMethod("POST");
				conn.setConnectTimeout(connectTimeout );
				conn.setReadTimeout(readTimeout);
				// Asks the server not to compress the body, so the bytes read back are the body
				// itself and can be saved to a file as they are.
				conn.setRequestProperty("Accept-Encoding", "identity");
				if ( sessionId != null ) {
					conn.setRequestProperty( "Cookie", sessionId );
				}
				conn.setRequestProperty("Content-Length", String.valueOf(PostData.length));
				conn.setRequestProperty("Host", url.getHost() );

				conn.setDoOutput(true);
				conn.setUseCaches( false );
				conn.setDoInput(true);

				// Times getOutputStream in whole seconds, because that call opens the connection,
				// including the TLS handshake.
				long begin = System.currentTimeMillis() / 1000;
				Logger.logDebug(GlobalConfig.appName, "ssl getOutputStream begin:" + begin );

				OutputStream os = conn.getOutputStream();

				long now =  System.currentTimeMillis() / 1000;
				Logger.logDebug(GlobalConfig.appName, "ssl getOutputStream end:" + now + ", used:" + ( now - begin));
				
				os.write( PostData );

				os.flush();
				os.close();

				// The response has not been read yet; the caller's getResponseCode waits for it.
				return conn;
			} catch (Exception e) {
				Logger.logDebug(GlobalConfig.appName, "ImHttpsClient::Post failed:" + e.toString() );
				if ( conn != null ) {
					conn.disconnect();
				}
			}
		} else {
			HttpURLConnection conn = null;
			try {
				byte[] PostData = reqData.getBytes("UTF-8");
				URL url = new URL( reqUrl );
				conn = (HttpURLConnection)url.openConnection();
				conn.setRequestProperty("Accept-Encoding", "identity");
				if ( sessionId != null ) {
					conn.setRequestProperty( "Cookie", sessionId );
				}
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(connectTimeout );
				conn.setReadTimeout(readTimeout);

				conn.setRequestProperty("Content-Length", String.valueOf(PostData.length));
				conn.setRequestProperty("Host", url.getHost() );

				conn.setDoOutput(true);
				conn.setUseCaches( false );
				conn.setDoInput(true);

				OutputStream os = conn.getOutputStream();
				os.write( PostData );
				os.flush();
				os.close();
				return conn;
			} catch (Exception e) {
				Logger.logDebug(GlobalConfig.appName, "ImHttpsClient::Post failed:" + e.toString() );
				if ( conn != null ) {
					conn.disconnect();
				}
			}
		}

		return null;
	}
	
	/**
	 * Nothing is sent here; the request goes out when the caller reads the response code. A
	 * timestamp of 0 or less omits If-Modified-Since, so the server cannot answer 304.
	 */
	public HttpURLConnection openGet(
			String reqUrl, long timestamp, String sessionId, boolean useSsl ) {
		if ( useSsl ) {
			if ( sslSocketFactory == null ) {
				if ( !initSsl() ) {
					return null;
				}
			}
			
			try {
				URL url = new URL( reqUrl );
				HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				conn.setHostnameVerifier( hostnameVerifier );
				conn.setSSLSocketFactory(sslSocketFactory);

				conn.setConnectTimeout(connectTimeout );
				conn.setReadTimeout(readTimeout);

				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Encoding", "identity");
				if ( sessionId != null ) {
					conn.setRequestProperty( "Cookie", sessionId );
				}
	            conn.setRequestProperty("Content-Length", "0");
	            conn.setRequestProperty("Host", url.getHost());
	            if ( timestamp > 0 ) {
	                Date modify = new Date(timestamp);
	                // Locale.US keeps day and month names in English whatever the device locale
	                // is, and the GMT zone gives the HTTP date form the header expects.
	                SimpleDateFormat format = new SimpleDateFormat(
	                        "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	                format.setTimeZone(TimeZone.getTimeZone("GMT"));
	                conn.setRequestProperty("If-Modified-Since", format.format(modify));
	            }

				conn.setUseCaches( false );
				conn.setDoInput(true);

				return conn;
			} catch (Exception e) {
				Logger.logDebug(GlobalConfig.appName, "ImHttpsClient::Get failed:" + e.toString() );
			}
		} else {
			try {
				URL url = new URL( reqUrl );
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();

				conn.setConnectTimeout(connectTimeout );
				conn.setReadTimeout(readTimeout);

				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Encoding", "identity");
				if ( sessionId != null ) {
					conn.setRequestProperty( "Cookie", sessionId );
				}
	            conn.setRequestProperty("Content-Length", "0");
	            conn.setRequestProperty("Host", url.getHost());
	            if ( timestamp > 0 ) {
	                Date modify = new Date(timestamp);
	                SimpleDateFormat format = new SimpleDateFormat(
	                        "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	                format.setTimeZone(TimeZone.getTimeZone("GMT"));
	                conn.setRequestProperty("If-Modified-Since", format.format(modify));
	            }
				conn.setUseCaches( false );
				conn.setDoInput(true);

				return conn;
			} catch (Exception e) {
				Logger.logDebug(GlobalConfig.appName, "ImHttpsClient::Get failed:" + e.toString() );
			}
		}
		
		return null;
	}
	
	/**
	 * One PKCS12 store, opened with one password, supplies both the client key material and the
	 * trust anchors. It also replaces the process-wide HttpsURLConnection defaults, so other HTTPS
	 * connections in the process use the same socket factory and verifier. Returns false on any
	 * exception.
	 */
	public boolean initSsl() {
		
		try {
			InputStream is = app.getApplicationContext().getResources().openRawResource( R.raw.mycert );

			KeyStore tks;
			char[] passwd = "mycert".toCharArray();
			try {
				tks = KeyStore.getInstance( "PKCS12" );
				tks.load( is, passwd );
			} finally {
				// Closes the resource stream even when the keystore fails to load.
				is.close();
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			kmf.init( tks, passwd );
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			tmf.init( tks );

			SSLContext sslContext = SSLContext.getInstance( "SSL" );
			sslContext.init( kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom() );
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier( hostnameVerifier );

			// Assigned last, so the field is non-null only after every step above has succeeded.
			sslSocketFactory = sslContext.getSocketFactory();
			
		} catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "ImHttpsClient::_SslInit failed:" + e.toString() );
			return false;
		}
		
		return true;
	}

}
