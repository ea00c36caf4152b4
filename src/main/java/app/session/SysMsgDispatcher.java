/*
 * Fans a system message out to the update manager, the proxy manager and the DB page's Handler as
 * PUSH_SYSMSG. For a batch, only the last message reaches the two managers, while the whole list
 * goes to the DB Handler.
 */
package app.session;

import android.os.Handler;

import app.data.AppConfig;
import app.data.TransferState2;

import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;

public abstract class SysMsgDispatcher {

    public static void dispatchSysMsg( IMApplication app, TransferState2 sysMsg ) {

        app.updateManager.save( sysMsg );
        app.proxyManager.dispatch( sysMsg );

        Handler handler = app.getHandler( AppConfig.PageType.DB );
        if( handler != null )
            handler.sendMessage( handler.obtainMessage(AppConfig.EventType.PUSH_SYSMSG.ordinal(), 1, 0, sysMsg ) );
    }

    public static void dispatchSysMsgs( IMApplication app, ArrayList processQueue ) {

        if( processQueue.size() <= 0 ) return;
        if( processQueue.size() == 1 ) {
            dispatchSysMsg( app, (TransferState2) processQueue.get( 0 ) );
            return;
        }

        // arg1 tells the DB Handler what obj holds: 1 means a single TransferState2, and 2 or more
        // means the whole ArrayList. For example, three queued messages post arg1 3 with the list.
        TransferState2 last = (TransferState2) processQueue.get( processQueue.size() - 1 );

        app.updateManager.save( last );
        app.proxyManager.dispatch( last );

        Handler handler = app.getHandler( AppConfig.PageType.DB );
        if( handler != null )
            handler.sendMessage( handler.obtainMessage(AppConfig.EventType.PUSH_SYSMSG.ordinal(), processQueue.size(), 0, processQueue ) );
    }
}
