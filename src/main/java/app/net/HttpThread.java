/*
 * Runs queued HTTP GET and POST downloads on a background thread and reports each outcome to an
 * Android Handler. Callers add requests with enqueue, which returns whether the worker is running.
 * run polls the queue every 100 ms under the shared lock. It stops once cancel clears running, or
 * when the queue is empty after the login timeout has passed since run began. Each request is
 * opened through HttpsClient, and its response code picks the result: 200 saves the body to a
 * file, 304 counts as not modified, and anything else fails. dispatchResult turns that into a
 * position code and posts it to the handler.
 */
package app.net;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.TransferInfo;
import com.nortenix.nortenix.IMApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.Queue;

public class HttpThread extends  Thread {

    private IMApplication app;
    private Handler handler;
    private long startTime = 0;
    /**
     * Zero-length array used only as a monitor; it guards running and requestQueue between the
     * worker thread and callers of enqueue and cancel.
     */
    private byte[] lock = new byte[0];
    private boolean running = false;
    private Queue<TransferInfo> requestQueue = new LinkedList<>();

    HttpsClient client = null;

    public HttpThread( IMApplication theApp, Handler handler ) {
        this.app = theApp;
        this.handler = handler;
        client = new HttpsClient(this.app);
    }
    /**
     * Stops the worker and drops queued requests. Disconnecting the live connection makes a
     * blocked read in processRequest throw, so that request is reported as failed. If a download
     * is in progress, downloadToFile sees running false after its next chunk and deletes the
     * partial file.
     */
    public void cancel() {
        synchronized ( lock ) {
            running = false;
            requestQueue.clear();
            // Copied to a local because the worker thread sets connection to null when it finishes
            // a request.
            HttpURLConnection conn = connection;
            if ( conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Connection of the request being processed, or null between requests; written by the worker
     * thread and read by cancel.
     */
    HttpURLConnection connection = null;

    @Override
    public void run() {
        // Set once, so the idle timeout counts from thread start, not from the last request
        // handled.
        startTime = System.currentTimeMillis() ;
        synchronized (lock) {
            running = true;
        }
        while( true ) {
            TransferInfo info;
            synchronized (lock) {
                if ( !running ) {
                    break;
                }
                info = requestQueue.poll();
                // ending on the idle timeout clears running, so enqueue tells the caller to start a new thread
                if ( info == null && System.currentTimeMillis() > startTime + GlobalConfig.loginTimeoutMs ) {
                    running = false;
                    break;
                }
            }
            if ( info != null  ) {
                processRequest(info);
            } else {
                // Keeps the polling loop from spinning while the queue is empty.
                SystemClock.sleep(100);
            }
        }
    }

    /**
     * Stores url in req.name, post in req.title (a non-empty value makes the request a POST) and
     * cookie in req.alias. A false return means run has not yet set running or the thread has
     * stopped; once it has stopped, nothing on this thread will process the queued request.
     */
    public boolean enqueue(String url, String post, String cookie, GlobalConfig.ComponentType component, GlobalConfig.EventType event) {
        TransferInfo req = new TransferInfo(component, event);
        req.setFile(url, post);
        req.setAlias(cookie);
        synchronized (lock) {
            requestQueue.offer(req);
            return running;
        }
    }


    /**
     * The Wi-Fi-only setting and the connectivity check both fail the request before any socket is
     * opened. HTTPS is chosen only when the URL starts with the exact lowercase prefix "https:".
     * GET passes req.modified so the server can answer 304.
     */
    private void processRequest( TransferInfo req ) {
        if ( app.appConfig.downloadWifiOnly && !Fun.isWifiConnected(app) ) {
            dispatchResult(req, false, false);
            return;
        }
        if ( !Fun.isConnected(app) ) {
            dispatchResult(req, false, false);
            return;
        }

        boolean isSsl = req.name.startsWith("https:");
        try {
            if ( req.title != null && req.title.length() > 0 ) {
                Logger.logDebug(GlobalConfig.appName, "HttpThread::run post " + req.name );
                connection = client.openPost(req.name, req.title, req.alias, isSsl);
            } else {
                Logger.logDebug(GlobalConfig.appName, "HttpThread::run get " + req.name );
                connection = client.openGet(req.name, req.modified, req.alias, isSsl);
            }
            if (connection == null ) {
                dispatchResult(req, false, false);
                return ;
            }

            InputStream is = null;

            // req.retries holds the HTTP status code; 401 is reported the same way as any other
            // failure.
            req.retries = connection.getResponseCode();
            if (req.retries == 401) {
                dispatchResult(req, false, false);
            } else if (req.retries == 200) {
                Logger.logDebug(GlobalConfig.appName, "HttpThread::run reply OK");
                // Last-Modified in epoch milliseconds, or 0 when the header is missing;
                // downloadToFile stamps the saved file with it.
                req.size = connection.getHeaderFieldDate("Last-Modified", 0);
                is = connection.getInputStream();
                dispatchResult(req, this.downloadToFile(req, is), false);
            } else if (req.retries == 304) {
                Logger.logDebug(GlobalConfig.appName, "HttpMain::run reply NotModified");
                dispatchResult(req, true, true);
            } else {
                dispatchResult(req, false, false);
            }
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch( Exception ex ) {
            Logger.logDebug(GlobalConfig.appName, "HttpMain error:" + ex.toString() );
            // Any exception, including a disconnect triggered by cancel, is recorded as status
            // 404.
            req.retries = 404;
            dispatchResult(req, false, false);
            if ( connection != null ) {
                connection.disconnect();
                connection = null;
            }
        }
    }



    /**
     * Replaces any existing file at req.path and copies the stream in 4096-byte chunks. After each
     * chunk it checks running under the lock, so a cancel stops the copy, deletes the partial file
     * and returns false. An IOException also returns false.
     */
    private boolean downloadToFile(TransferInfo req, InputStream is ) {
        File file = new File( req.path );
        FileOutputStream fos = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] buff = new byte[4096];
            int len;
            while ((len = is.read(buff)) != -1) {
                fos.write(buff, 0, len);
                synchronized( lock ) {
                    if ( !running ) {
                        fos.close();
                        file.delete();
                        return false;
                    }
                }
            }
            fos.flush();
            fos.close();
            // With no Last-Modified header req.size is 0, so the file gets the epoch as its
            // modification time.
            file.setLastModified(req.size);
        } catch (IOException ex) {
            Logger.logDebug(GlobalConfig.appName, "HttpMain::_DownloadFile failed:" + ex.toString() );
            if ( fos != null ) {
                try { fos.close(); } catch (IOException e) {}
            }
            return false;
        }
        return true;
    }


    /**
     * Requests queued with component NONE or event UNKNOWN get no message. For example, a 304
     * reply arrives as isOk true and isNotModify true, so position becomes 0.
     */
    private void dispatchResult(TransferInfo req, boolean isOk, boolean isNotModify) {
        Logger.logDebug(GlobalConfig.appName, "HttpThread req failed,req:" + req.name );
        if ( req.component == GlobalConfig.ComponentType.NONE || req.event == GlobalConfig.EventType.UNKNOWN ) {
            return;
        }

        // 1: downloaded, 0: not modified, -1: failed
        if ( isOk ) {
            req.position = 1;
            if ( isNotModify) {
                req.position = 0;
            }
        } else {
            req.position = -1;
        }

        // The message's what is the HTTP_DOWNLOAD ordinal and obj is the request itself; the
        // handler receives it on its own looper thread.
        Message message = this.handler.obtainMessage(GlobalConfig.EventType.HTTP_DOWNLOAD.ordinal(), 0, 0, req);
        this.handler.sendMessage(message);
    }
}
