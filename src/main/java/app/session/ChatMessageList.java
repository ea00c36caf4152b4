/*
 * Keeps an in-memory list of FileRecord entries that mirror transfer tasks, and tells an attached
 * ChatListAdapter and the application's message store about changes. createMessage and
 * createLocalMessage build and start a DownloadTask, and add a record only when their resume or
 * hidden flag is set. onSendResult and onTransReport find the matching record by name, update it,
 * and post the task or progress to the Handler of its page. The adapter is attached with
 * setAdapter and dropped again by clear, so notifications stop until it is set once more.
 */
package app.session;

import android.os.Handler;

import app.data.AppConfig;
import app.data.DownloadTask;
import app.data.FileRecord;
import app.data.Manifest;
import app.data.SessionSnapshot;

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.chat.ChatLogAdapter;

import ui.ChatListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatMessageList {
    private IMApplication app;

    private ArrayList items = new ArrayList();
    private ChatListAdapter adapter = null;

    public ChatMessageList( IMApplication app ) {

        this.app = app;
    }

    /**
     * The task is configured by start, prepare and init, in that order, with the application's
     * lastSyncTime and AppConfig.maxThreads. It is then stamped with the current time and returned
     * whether or not a record is added.
     */
    public DownloadTask createMessage(long fileSize, long startPos, int msgType, String baseUrl, String jwt, String localPath, AppConfig.PageType pageType,
                                      AppConfig.EventType event, boolean resume, boolean cache ) {

        DownloadTask task = new DownloadTask( msgType, fileSize, startPos, baseUrl );
        task.start(pageType, event, resume, cache );
        task.prepare( jwt, localPath );
        task.init( this.app.lastSyncTime, AppConfig.maxThreads );
        task.startedAt = System.currentTimeMillis();
        if( resume ) {

            FileRecord item = new FileRecord( task );
            // Index 0 puts the newest resumable message at the top, whereas createLocalMessage
            // appends at the end.
            this.items.add( 0, item );
            if( this.adapter != null ) this.adapter.notifyDataSetChanged();
            ChatLogAdapter chatAdapter = this.app.messageStore;
            if( chatAdapter != null ) chatAdapter.onChatIdChanged( baseUrl );
        }
        return task;
    }

    public FileRecord getItem( int index ) {

        // An index at or past the end yields null, but a negative index still throws from
        // ArrayList.get.
        return index < this.items.size() ? (FileRecord) this.items.get( index ) : null;
    }

    public int getCount() {

        return this.items == null ? 0 : this.items.size();
    }

    public void clear() {

        this.items.clear();
        // Clearing also detaches the adapter, so later inserts notify nothing until setAdapter is
        // called again.
        this.adapter = null;
    }

    public FileRecord removeItem( int index ) {

        // Unlike getItem, an out-of-range index throws here, and the adapter is not notified of
        // the removal.
        return (FileRecord) this.items.remove( index );
    }

    public void setAdapter( ChatListAdapter adapter ) {

        this.adapter = adapter;
    }

    public void onEventUpdate( Manifest.Chunk event ) {
    }

    public void onSendResult(DownloadTask task ) {

        if( task.chatTarget != null ) {
            ChatLogAdapter chatAdapter = this.app.messageStore;
            if( chatAdapter != null ) chatAdapter.onUploadProgress( task );
        }

        // The record whose name equals the taskId is taken out of the list through the iterator
        // and refreshed with the task's path, sizes and timestamps. The adapter then gets
        // updateItem, and the DB page gets a MSG_DB_TRANS_SAVE message with a new FileRecord built
        // from the item. Only the first match is handled.
        if( task.allowResume ) {
            Iterator iter = this.items.iterator();
            while( iter.hasNext() ) {
                FileRecord item = (FileRecord) iter.next();
                if( !item.name.equals(task.taskId) ) continue;

                iter.remove();
                long now = System.currentTimeMillis();
                item.path = task.localPath;
                item.name = task.taskId;
                item.position = now;
                // A negative resultCode marks the record done: -1 gives true, while 0 or 5 gives
                // false.
                if( task.resultCode < 0 )
                    item.done = true;
                else
                    item.done = false;
                item.sizeBytes = task.fileSize;
                item.offset = task.segmentStart;
                item.modifiedTime = now;
                if( this.adapter != null )
                    this.adapter.updateItem( item );

                Handler handler = this.app.getHandler( AppConfig.PageType.DB );
                if( handler != null )
                    handler.sendMessage( handler.obtainMessage( AppConfig.EventType.MSG_DB_TRANS_SAVE.ordinal(), new FileRecord( item ) ) );
                break;
            }

            // This refresh runs for any non-negative result, even when no record matched.
            if( task.resultCode >= 0 ) this.app.proxyManager.refresh();
        }

        // The task is forwarded to its own page only when both a page and a known event were set,
        // and the event's ordinal is used as the message code.
        if (task.page != AppConfig.PageType.NONE && task.event != AppConfig.EventType.UNKNOWN) {
            Handler handler = this.app.getHandler( task.page);
            if( handler != null ) handler.sendMessage( handler.obtainMessage( task.event.ordinal(), 0, 0, task ) );
        }
    }

    public void onTransReport( SessionSnapshot progress ) {

        boolean dataChanged = false;

        if( progress.hidden ) {
            for( Iterator iter = this.items.iterator(); iter.hasNext(); ) {
                FileRecord item = (FileRecord) iter.next();
                // Progress is matched on localPath against the record name, while send results
                // match on taskId.
                if( !item.name.equals( progress.localPath ) ) continue;

                item.position = System.currentTimeMillis();
                item.done = false;
                item.sizeBytes = progress.fileSize;
                item.offset = progress.startPos;
                item.modifiedTime = item.position;
                dataChanged = true;
                break;
            }

            if( dataChanged && this.adapter != null ) this.adapter.notifyDataSetChanged();
        }

        if( progress.fileName != null ) {
            ChatLogAdapter chatAdapter = this.app.messageStore;
            if( chatAdapter != null ) chatAdapter.onDownloadProgress( progress );
        }

        // eventType only gates the post; the message code is always MSG_TRANS_REPORT.
        if( progress.pageType != AppConfig.PageType.NONE && progress.eventType != AppConfig.EventType.UNKNOWN ) {
            Handler handler = this.app.getHandler( progress.pageType );
            if( handler != null ) handler.sendMessage( handler.obtainMessage( AppConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, progress ) );
        }
    }

    public DownloadTask createLocalMessage(int transType, String baseUrl, String relPath, String localPath, AppConfig.PageType pageType,
                                           AppConfig.EventType event, boolean hidden, boolean resumable ) {

        // lastSyncTime takes the file-size slot here and the start position is 0, and resumeFrom
        // sets the paths from offset 0.
        DownloadTask task = new DownloadTask( transType, this.app.lastSyncTime, 0L, baseUrl );
        task.start(pageType, event, hidden, resumable );
        task.resumeFrom( relPath, localPath, 0L );
        task.init( this.app.lastSyncTime, AppConfig.maxThreads );
        task.startedAt = System.currentTimeMillis();

        if( hidden ) {
            FileRecord item = new FileRecord( task );
            this.items.add( item );
            if( this.adapter != null ) this.adapter.notifyDataSetChanged();
            ChatLogAdapter chatAdapter = this.app.messageStore;
            if( chatAdapter != null ) chatAdapter.onChatIdChanged( baseUrl );
        }
        return task;
    }
}
