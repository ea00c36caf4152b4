package com.nortenix.nortenix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import app.net.HttpThread;
import app.net.TcpClient;
import app.parser.ComContentXmlParser;
import app.protocol.ConfigData;
import app.protocol.GroupEntry;
import app.protocol.LoginProtocol;
import app.protocol.MessageProtocol;
import app.protocol.Message2;
import app.protocol.OfflineProtocol;
import app.protocol.OnlineProtocol;
import app.protocol.LoginAddress;
import app.protocol.SessionProtocol;
import app.protocol.SyncProtocol;
import app.protocol.SyncState;
import app.protocol.UserContentProtocol;
import app.session.DbManager;
import app.session.MessageFileReader;
import app.session.Session;
import app.session.SysMessageStore;
import app.session.WebMsgQueue;

import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.BaseTask;
import com.nortenix.globalData.ChatSession;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.FileTransferTask;
import com.nortenix.globalData.GroupInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.OfflineMessage;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.RecurringRecord;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.Slot;
import com.nortenix.globalData.StructModify;
import com.nortenix.globalData.SyncData;
import com.nortenix.globalData.TransferInfo;
import com.nortenix.nortenix.chat.GroupListAdapter;
import com.nortenix.nortenix.mainView.ContactTreeAdapter;
import com.nortenix.nortenix.userContent.ActivityAlarm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * This service owns the login connection, the download thread and the database task. It runs the
 * login sequence as a chain of handler events.
 */
public class IMService extends Service
{
	IMApplication app = null;
	
	private boolean loggedin_ = false;	// whether already logged in
	private boolean runBoot_ = false;
	
	/**
	 * A nonzero tagOffset means that table's download is still outstanding. The matching vt_key
	 * holds the downloaded key until all four are done. A server version of 0 is never requested.
	 */
	private long tagOffsetA = 0;	// user table version still to be loaded
	private String vt_keyA = null;
	private long tagOffsetB = 0;	// detail table version still to be loaded
	private String vt_keyB = null;
	private long tagOffsetC = 0;	// department table version still to be loaded
	private String vt_keyC = null;
	private long tagOffsetD = 0;	// staff table version still to be loaded
	private String vt_keyD = null;

	private PowerManager.WakeLock wakeLock_ = null;

	public DbManager syncTask = null;	// this task shared between different objects, use with caution
	private TcpClient loginTask = null;
	private HttpThread downloadTask = null;

	private ServiceBinder binder = new ServiceBinder();

	protected Handler handler = new ServiceHandler( this );
	
	
	final void _RecvSyncUserPre( Message message )
	{
		FileTransferTask task = (FileTransferTask)message.obj;
		if( task != null )
		{
			ArrayList<Message2> items = new ArrayList<Message2>();
			boolean bRead = MessageFileReader.readMessagesFromFile( items, task );
			app.networkManager.assignMessages( items, null );
			if( !bRead )
			{	// not finished yet, post the same message again
				// The same task is posted again until readMessages reports the file fully read.
				// Messages read on each pass are saved before re-posting.
				Message retry = handler.obtainMessage( message.what, message.arg1, message.arg2, task );
				handler.sendMessage( retry );
				return;
			}
		}
		Calendar dateObj = Calendar.getInstance();
		dateObj.setTimeInMillis( System.currentTimeMillis() );
		// Once the previous month is done, the current month is requested from time 0.
		sendSyncRequest( 0, dateObj.get( Calendar.YEAR ), dateObj.get( Calendar.MONTH ), EventType.SYNC_USER );
	}
	
	
	final void _RecvSyncUser( Message message )
	{
		FileTransferTask task = (FileTransferTask)message.obj;
		if( task != null )
		{
			ArrayList<Message2> items = new ArrayList<Message2>();
			boolean bRead = MessageFileReader.readMessagesFromFile( items, task );
			app.networkManager.assignMessages( items, null );
			if( !bRead )
			{	// not finished yet, post the same message again
				Message retry = handler.obtainMessage( message.what, message.arg1, message.arg2, task );
				handler.sendMessage( retry );
				return;
			}
		}
		_BeginOfflineMsg();
	}
	
	
	final void _HandleNetMessage( Message message )
	{
		app.networkManager.onSessionSynced( message );
	}
	
	
	final void _HandleNetReply( Message message )
	{
		app.networkManager.onMessageLoaded( message );
	}
	
	
	private void _ReleaseWakeLock()
	{
		if( wakeLock_ != null )
		{
			wakeLock_.release();
			
			wakeLock_ = null;
		}
	}
	
	
	
	private void _GetWakeLock()
	{
		// This is a no-op if the lock is already held, so it is acquired only once.
		if( wakeLock_ == null )
		{
			PowerManager powerMgr = (PowerManager) getSystemService( POWER_SERVICE );
			
			// A partial wake lock keeps the CPU running with the screen off. It is held from
			// onCreate until onDestroy.
			wakeLock_ = powerMgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, GlobalConfig.appName );
			
			if( wakeLock_ != null )
				wakeLock_.acquire();
		}
	}
	
	
	private void _ReStart()
	{
		// The timer is removed first so no tick runs while the tasks below are torn down.
		handler.removeMessages( EventType.TIMER.ordinal() );

		if( downloadTask != null )
		{
			downloadTask.cancel();
			
			downloadTask = null;
		}
		
		if( loginTask != null )
		{
			loginTask.stopRunning();
			
			loginTask = null;
		}

		
		if( syncTask != null )
		{
			syncTask.shutdown();
			
			syncTask = null;
		}
		
		// Clearing all login and table state makes the next login start from nothing.
		loggedin_ = false;
		runBoot_ = false;
		tagOffsetA = 0;
		vt_keyA = null;
		tagOffsetB = 0;
		vt_keyB = null;
		tagOffsetC = 0;
		vt_keyC = null;
		tagOffsetD = 0;
		vt_keyD = null;
	} // _ReStart
	
	
	private void _CancelDownload()
	{
		if( loginTask == null )
			return;
		loginTask.cancelConnect();
	}

	protected void _RecvCheck( Message message )
	{
		SendMessageTask task = (SendMessageTask)message.obj;
		if( task.retryCount != 0 )
			return;
		
		GroupEntry session = SessionProtocol.parseSession( task.remark );
		if( session == null )
		{
			return;
		}
		
		app.networkManager.dispatchSession( session );
	}

	
	protected void _RecvStatus( Message message )
	{
		StructModify xmCmd = (StructModify)message.obj;
		
		if( !app.fileTransfer.applyChange( xmCmd ) )
		{
			return;
		}
		
		ContactTreeAdapter contactAdapter = app.mainView;
		if( contactAdapter != null )
			contactAdapter.rebuild();
	}

	
	protected void _RecvNotice( Message message )
	{
		Progress xmCmd = (Progress)message.obj;
		if( xmCmd == null ) return;
		SysMessageStore.saveSysMessage( app, xmCmd );
	}
	
	
	protected void _TimerTick( Message message )
	{
		// The tick re-arms itself before doing any work. _ReStart and a login reply remove it.
		handler.sendEmptyMessageDelayed( EventType.TIMER.ordinal(), GlobalConfig.retryIntervalMs );
		ArrayList<RecurringRecord> alarms = app.syncManager.getPendingEntries();
		if( alarms != null )
		{
			_ShowAlarms( alarms );
		}
	}
	

	
	protected void _RecvMsgItem( Message message )
	{
		if( message.obj == null )
			return;
		
		DownloadTask task = (DownloadTask)message.obj;
		
		if( task.retryCount >= 0 )
		{
			Message2 m = task.callback;
			if( m != null )
			{
				app.networkManager.addMessage( m );
				task.callback = null;
			}
		}
		
		app.pushManager.onMessageSent( task );
	}
	
	
	protected void _RecvK( Message message )
	{
		if( message.obj == null )
			return;
		
		ProgressInfo progress = (ProgressInfo)message.obj;
		app.pushManager.onTransReport( progress );
	}
	
	
	protected void _RecvU( Message message )
	{
		Slot pos = (Slot)message.obj;
		
		app.fileTransfer.applyMessageUpdate( pos );
	}

	
	protected void _RecvO( Message message )
	{
		app.fileTransfer.putMessage( (MessageInfo)message.obj );
	}
	
	
	protected void _RecvChat( Message message )
	{
		MessageInfo info = (MessageInfo)message.obj;
		// Status changes for the logged-in user are not shown in the lists.
		if( info.sendTime == app.loginStamp )
		{
		// own state, nothing to update
			return;
		}
		
		app.fileTransfer.setCounters( info.sendTime, info.primaryLevel, info.fallbackLevel );
		
		ContactTreeAdapter contactAdapter = app.mainView;
		if( contactAdapter != null )
		{
			contactAdapter.updateMemberState( info.sendTime, info.primaryLevel, info.fallbackLevel );
		}

		app.timerManager.updateView( info.sendTime, info.primaryLevel, info.fallbackLevel );

		Handler chatHandler = app.getHandler( ComponentType.CHAT );
		if( chatHandler != null )
		{
			// The chat screen receives the same event and object.
			Message msg = chatHandler.obtainMessage( message.what, message.obj );
			chatHandler.sendMessage( msg );
		}
	}

	protected void _RecvQ( Message message )
	{
		FileInfo file = (FileInfo)message.obj;
		
		app.networkManager.receiveWebMessage( file );
		GroupListAdapter webAdapter = app.chatView;
		if( webAdapter != null )
			webAdapter.rebuild();
	}
	
	protected void _RecvD( Message message )
	{
		app.networkManager.onWebRead( message );
	}
	
	
	protected void _RecvF( Message message )
	{
		WebMsgQueue info = (WebMsgQueue)message.obj;
		if( info == null )
			return;
		
		app.networkManager.addWebSession( info );
		GroupListAdapter webAdapter = app.chatView;
		if( webAdapter != null )
			webAdapter.rebuild();
	}

	
	protected void _FinishLogin()
	{
		app.networkManager.init();
		app.markPendingSave();

		sendToHandler( ComponentType.MAIN, EventType.LOGIN_FINISHED.ordinal(), 0, 0, null, null );
		
		handler.sendEmptyMessageDelayed( EventType.TIMER.ordinal(), GlobalConfig.retryIntervalMs );
		fetchComUrls();	
		Logger.logError( GlobalConfig.appName, "LoginFinished" );
		if( app.messageStore.isOutdated() )
		{
			// Mood queries run only when the stored mood date is outdated. Otherwise the account
			// settings are not saved from here.
			queryNextUser( 0 );
		}
	}
	
	
	protected void _RequestContent()
	{
		queryContent( true );
	}
	
	
	protected void _RecvAccountConfig( Message message )
	{
		// Group admin is requested first, whatever this result was, so the login chain keeps
		// moving.
		_RequestGroupAdmin( true );
		DownloadTask task = (DownloadTask)message.obj;
		if( task.retryCount >= 0 )
		{
			SyncState state = new SyncState();
			if( state.parse( task.localKey ) )
			{
				app.networkManager.setLatestTime( state.maxMsgId );
				app.syncManager.updatePending( state.maxChkId );
			}
		}		
	} // _RecvAccountConfig
	
	
	protected void _RecvLoginLoad( Message message )
	{
		DownloadTask task = (DownloadTask)message.obj;

		tagOffsetC = 0;
		vt_keyC = new String( task.localKey );
		
		// The tables are applied only after every pending download has replied. Each of the four
		// receivers clears its own offset and then runs this same check, so the last reply to
		// arrive triggers _ApplyTables.
		if( tagOffsetA == 0 && tagOffsetB == 0 && tagOffsetC == 0 && tagOffsetD == 0 )
			_ApplyTables();
	}
	
	
	protected void _RecvLoginCommand( Message message )
	{
		DownloadTask task = (DownloadTask)message.obj;

		tagOffsetB = 0;
		vt_keyB = new String( task.localKey );
		
		if( tagOffsetA == 0 && tagOffsetB == 0 && tagOffsetC == 0 && tagOffsetD == 0 )
			_ApplyTables();
	}
	
	
	protected void _RecvLoginStaff( Message message )
	{
		DownloadTask task = (DownloadTask)message.obj;

		tagOffsetD = 0;
		vt_keyD = new String( task.localKey );
		
		if( tagOffsetA == 0 && tagOffsetB == 0 && tagOffsetC == 0 && tagOffsetD == 0 )
			_ApplyTables();
	}
	
	
	protected void _RecvLoginUser( Message message )
	{
		DownloadTask task = (DownloadTask)message.obj;

		tagOffsetA = 0;
		vt_keyA = new String( task.localKey );
		
		if( tagOffsetA == 0 && tagOffsetB == 0 && tagOffsetC == 0 && tagOffsetD == 0 )
			_ApplyTables();
	}
	
	
	protected void _RecvSyncData( Message message )
	{
		app.syncManager.handleListMessage( message );
	}
	
	
	@Override
	public IBinder onBind( Intent intent )
	{
		Logger.logVerbose( GlobalConfig.appName, "Service onBind" );
		return binder;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.logVerbose( GlobalConfig.appName, "IMService::onCreate" );

		app = (IMApplication)getApplication();		
		
		// Registering the handler lets other components post to the SERVICE component.
		app.setHandler( ComponentType.SERVICE, this.handler );

		syncTask = new DbManager( app );
		
		_GetWakeLock();
		
		app.ringPlayer.startForegroundNotification( this );
	}

	@Override
	public void onDestroy()
	{
		Logger.logVerbose( GlobalConfig.appName, "Service onDestroy" );

		// The wake lock goes first, then all tasks. The handler is unregistered before app is
		// cleared, so no component posts to a dead service.
		_ReleaseWakeLock();
		
		_ReStart( );
		
		app.setHandler( ComponentType.SERVICE, null );
		app = null;
		stopForeground( true );
		sendBroadcast( new Intent( "com.nortenix.nortenix.destroy" ) );
		
		super.onDestroy( );
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Logger.logVerbose( GlobalConfig.appName, "IMService::onStartCommand" );
		
		boolean boot = intent.getBooleanExtra( "boot", false );
		// Only a start flagged "boot", with login settings ready, begins a login here.
		if( boot && app.appConfig.isLoginReady() )
		{
			app.startService2( true );
			_BeginLogin( true, false );
		}

		// NOT_STICKY: the system does not recreate the service after killing it.
		return( START_NOT_STICKY );
	}
	
	
	protected void _RecvLoginReply( Message message )
	{
		// A reply arriving after logout has no login task and is ignored.
		if( loginTask == null )
		{
		// normally this comes from logout operation
			return;
		}
		
		// The timer is stopped on every reply. On success, _FinishLogin starts it again.
		handler.removeMessages( EventType.TIMER.ordinal() );		
		
		if( message.arg1 != 1 )
		{	// login failed
			// On failure the login data is cleared, and the reply bundle is passed on to the login
			// screen.
			app.applyLogin( null, false );
			
			loggedin_ = false;
			app.ringPlayer.notifyLoginFailed();
			
			sendToHandler( ComponentType.LOGIN, EventType.LOGIN_RET.ordinal(), 0, 0, null, message.getData() );
			
			return;
		}
		
		if( downloadTask != null )
			downloadTask.cancel();
		downloadTask = new HttpThread( app, handler );
		Logger.logError( GlobalConfig.appName, "LoginBegin" );
		loggedin_ = true;
		runBoot_ = message.arg2 == 1;

		tagOffsetA = 0;
		vt_keyA = null;
		tagOffsetB = 0;
		vt_keyB = null;
		tagOffsetC = 0;
		vt_keyC = null;
		tagOffsetD = 0;
		vt_keyD = null;
		
		ConfigData xLoginData = (ConfigData)message.obj;
		boolean bFresh = app.applyLogin( xLoginData, runBoot_ );
		
		// remember every table whose version differs from the local one
		if( xLoginData.sendTime != app.fileTransfer.messageVersion )
		{
			tagOffsetA = xLoginData.sendTime;
		}
		
		if( xLoginData.recvTime != app.fileTransfer.dataVersion )
		{
			tagOffsetB = xLoginData.recvTime;
		}
		
		if( xLoginData.readTime != app.fileTransfer.labelVersion )
		{
			tagOffsetC = xLoginData.readTime;
		}
		
		if( xLoginData.expireTime != app.fileTransfer.relationVersion )
		{
			tagOffsetD = xLoginData.expireTime;
		}
		
		// A reply with arg2 != 1 always gets a fresh DbManager whose database is opened with this
		// login data. With arg2 == 1, an existing task is kept and login continues at once.
		if( !runBoot_ )
		{
			if( syncTask != null )
			{
				syncTask.shutdown();
				syncTask = null;
			}
		}

		if( syncTask == null )
		{	// the new task handles the tasks
			syncTask = new DbManager( app );
			syncTask.openDatabase( xLoginData, bFresh );
		}
		else
		{
			// arg1 is reused to carry the current sync mode, because _OnLoginOk reads the mode
			// from arg1.
			message.arg1 = app.syncManager.getTotal();
			_OnLoginOk( message );
		}

	}
	
	
	protected void _OnLoginOk( Message message )
	{
		ConfigData xLoginData = (ConfigData)message.obj;
		int confMode = message.arg1;		

		app.syncManager.setTotal( confMode );
		_RequestTables();
		app.networkManager.refreshSessions();
	}
	
	
	protected void _RecvSyncTime( Message message )
	{
		Bundle data = message.getData();
		
		if( data == null )
		{
			_BeginOfflineMsg();
			return;
		}
		
		long lMsgId = data.getLong( "msgid" );
		long dwSyncTime = data.getLong( "sync" );
		Calendar dateObj = Calendar.getInstance();
		// the high dword of the message id is its time in seconds
		dateObj.setTimeInMillis( (( lMsgId >> 32 ) * 1000) );
		int messageYear = dateObj.get( Calendar.YEAR );
		int messageMonth = dateObj.get( Calendar.MONTH );
		dateObj = Calendar.getInstance();
		dateObj.setTimeInMillis( System.currentTimeMillis() );
		int yearNow = dateObj.get( Calendar.YEAR );
		int monthNow = dateObj.get( Calendar.MONTH );
		if( yearNow == messageYear && monthNow == messageMonth )
		{
		// no need to sync previous month
			sendSyncRequest( dwSyncTime, yearNow, monthNow, EventType.SYNC_USER );
		}
		else
		{
			// January (MONTH 0) wraps to December (11) of the year before. Any other month just
			// steps back by one.
			int monthPrevious = monthNow == 0 ? 11 : monthNow - 1;
			int yearPrevious = monthNow == 0 ? yearNow - 1 : yearNow;
			if( yearPrevious != messageYear || monthPrevious != messageMonth )
			{
			// the last message is not in the previous month, sync it from the start
				dwSyncTime = 0;
			}
			// The previous month is synced first. Its reply handler then asks for the current
			// month from time 0 under SYNC_USER.
			sendSyncRequest( dwSyncTime, yearPrevious, monthPrevious, EventType.SYNC_USER_PRE );
		}
	}
	
	
	
	protected void _RecvCommonList( Message message )
	{
		requestAccountCfg();
		
		SendMessageTask task = (SendMessageTask)message.obj;
		// analyze the content, will give the final list of users
	 	if( task.remark != null && task.remark.length() > 0 )
		{
			ArrayList<MessageInfo> items = new ArrayList<MessageInfo>();
			OnlineProtocol.parseUids( items, task.remark );
			app.fileTransfer.applyCounters( items );
			
			ContactTreeAdapter contactAdapter = app.mainView;
			if( contactAdapter != null )
			{
				contactAdapter.refreshData();
			}
		}
	}
	
	
	protected void _RecvSendMsg( Message message )
	{
		Message2 task = (Message2)message.obj;
		
		app.networkManager.routeMessage( task, null, task.senderId != app.loginStamp );
	} // _RecvSendMsg
	
	
	protected void _RecvAf( Message message )
	{
		Session session = app.networkManager.parseSession( message );
		if( session != null )
		{
			session.sendPending( app );
		}
	}
	
	
	protected void _OnCheckUser( Message message )
	{
		SendMessageTask task = (SendMessageTask)message.obj;
	 	if( task.remark != null && task.remark.length() > 0 )
		{
			MessageInfo mgr = OnlineProtocol.parseMoodInfo( task.remark );
			MessageInfo info;
			if( mgr != null )
			{
				if( (info = app.fileTransfer.messages.get( mgr.sendTime )) != null )
					info.group = mgr.group;				
				// The walk continues only from a parsed reply. An empty or unparsable reply stops
				// further mood queries.
				queryNextUser( mgr.sendTime );
			}
		}

	}

	
	protected void _RecvLogout( Message message )
	{
		app.ringPlayer.stopRingtone();
		loggedin_ = false;
		if( loginTask != null )
		{
			loginTask.stopRunning();
			loginTask = null;
		}
		sendToHandler( ComponentType.MAIN, message.what, message.arg1, message.arg2, null, null );		
	} // _RecvLogout
	
	
	protected void _ForwardByHandler( Message message )
	{
		BaseTask task = (SendMessageTask)message.obj;
		Handler handler = app.getHandler( task.component );
		if( handler == null )
		{
			return;
		}
		message = handler.obtainMessage( task.event.ordinal(), 0, 0, task );
		handler.sendMessage( message );
	} // _ForwardByHandler
	
	
	protected void _DispatchRecvMessage( Message message )
	{
		app.networkManager.restoreSession( (Session)message.obj, message.getData() );
	}
	
	
	protected void _DispatchSendResult( Message message )
	{
		app.networkManager.mergeSession( (Session)message.obj );
	}
	
	
	protected void _DispatchFailure( Message message )
	{
		GroupEntry session = (GroupEntry)message.obj;
		app.networkManager.onSyncEvent( session );
	}
	

	final void _RecvSetLoginInfo( Message message, boolean bAutoRun )
	{
		TransferInfo xLogin = (TransferInfo)message.obj;
		// A negative result means the server info download failed, so no login is attempted.
		if( xLogin.position < 0 )
			return;	// this means error
	
		LoginAddress server = LoginProtocol.parseLoginAddress( Fun.readFileByPath( xLogin.path ) );
		if( server == null )
			return;
		AppSettings config = app.appConfig;
		config.serverIp = server.ip;
		config.serverPort = server.port;
		// retry is false so the stored host and port are used directly instead of looping back to
		// the login URL.
		_BeginLogin( false, bAutoRun );
	}
	
	
	private void requestAccountCfg()
	{
		String filename = app.getFilePath( 17 );
		String xUid = new String( "F92AA722E4394F14860E647B422B81B0" );
		DownloadTask xTask = new DownloadTask( 25, GlobalConfig.maxConnections, app.loginStamp, xUid );
		xTask.setStateAndFlags( ComponentType.SERVICE, EventType.MSG_RECV_ACCOUNT_CFG, false, false );
		xTask.initFromFile( xUid, filename );
		xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
		forwardToLogin( xTask );
	}
	
	
	protected void _RecvServerCommand( Message message )
	{
		SyncData cmd = (SyncData)message.obj;
		short type = cmd.flagShort;
		if( type == 15 )
		{
			// Refreshes run only while logged in, and pass false so the login chain is not
			// restarted.
			if( loggedin_ )
				queryContent( false );
		}
		else if( type == 8 )
		{
			app.pushManager.onEvent( cmd.thread );
		}
		else if( type == 16 )
		{
			if( loggedin_ )
				requestBookmark( false );
		}
		else if( type == 17 )
		{
			if( loggedin_ )
				_RequestGroupAdmin( false );
		}
		else if( type == 19 )
		{
			app.networkManager.onSessionEvent( cmd, cmd.tag );
		}
		else if( type == 20 )
		{
			app.networkManager.onAttachmentEvent( cmd.attachment );
		}
		else if( type == 21 )
		{
			app.networkManager.onConnectionEvent( cmd.group );
		}
		else if( type != 4 && type != 14 && type == 18 )
		{
			app.timerManager.notifyServerStatus( cmd.range );
		}
	}

	
	// in any case, this func will call onBind to register
	private void _BeginLogin( boolean retry, boolean bAutoRun )
	{
		if( retry )
		{	// retry for login server url
			// Fetching the login URL comes first. The actual login then starts from the downloaded
			// server info, which calls back with retry false so the URL is not fetched again.
			if( app.appConfig.loginJsonChecked )
			{
				String url = app.appConfig.loginJson;
				if( url != null && url.length() > 0 )
				{
					_GetLoginUrl( app.appConfig.loginJson, bAutoRun );
					return;
				}
			}
		}
		if( app.appConfig.serverIp.length() <= 0 )
		{
			// An empty host aborts only when the port and server id are also 0. Otherwise the
			// login request is still built.
			if( app.appConfig.serverPort == 0 && app.appConfig.serverIp.length() <= 2 && app.appConfig.serverPort2 == 0 )
				return;
		}
		
		String sLoginUrl = LoginProtocol.buildLoginRequest( app.appConfig );
		
		if( sLoginUrl == null )
			return;
		SendMessageTask htp = new SendMessageTask( true, "Login", sLoginUrl, EventType.LOGIN_RET, ComponentType.NONE );
		htp.setRange( 0, GlobalConfig.maxConnections );

		// The old connection is stopped before it is replaced, so only one TcpClient runs at a
		// time.
		if( loginTask != null )
		{
			loginTask.stopRunning();
		}
		loginTask = new TcpClient( app, handler );
		loginTask.configure( app.appConfig.serverIp, app.appConfig.serverPort, app.appConfig.serverIp2, app.appConfig.serverPort2, htp, bAutoRun );
		loginTask.start();
	}
	
	
	protected void _QueryOnline()
	{
		_RequestOnline();
	}
	
	
	protected void _RecvLoginError( Message message )
	{
		app.ringPlayer.notifyLoginNow();
		sendToHandler( ComponentType.LOGIN, message.what, 0, 0, message.obj, null );
	}
	
	
	private void _GetLoginUrl( String url, boolean bAutoRun )
	{
		if( downloadTask != null )
		{
			downloadTask.cancel();
		}
		downloadTask = new HttpThread( app, handler );
		String filename = app.getFilePath( 19 );
		// bAutoRun selects which reply event the downloaded server info comes back under.
		downloadTask.enqueue( url, filename, null, ComponentType.SERVICE, bAutoRun ? EventType.LOGIN_SERVER_JSON : EventType.LOGIN_SERVER_JSON_SERVICE );
		downloadTask.start();
	}
	
	
	protected void _RecvComUrl( Message message )
	{
		TransferInfo xLogin = (TransferInfo)message.obj;
		String urls[] = app.userSettings.members;
		if( xLogin != null && xLogin.position >= 0 )
		{
		// download request finished
			String xmlContent = Fun.readFileByPath( xLogin.path );
			ComContentXmlParser xParser = new ComContentXmlParser();
			if( xParser.parse( app, xmlContent ) == false )
				return;
			try
			{
				// A malformed URL ends the loop, so the remaining panels are not downloaded. The
				// login messages and the panel list are still stored.
				for( ChatSession temp : xParser.panels )
				{
					if( temp.url.length() <= 0 )
						continue;
					URL url = new URL( temp.url );
					String path = url.getFile();
					int pos = path.lastIndexOf( "/" );
					if( pos != -1 )
					{
						// The local file name is the last path segment of the URL. For
						// "/x/y/logo.png" it is "logo.png".
						path = path.substring( pos + 1 );
					}
					temp.localPath = app.getDirPath( 2 ) + path;
					downloadComUrl( temp.url, temp.localPath, null, ComponentType.NONE, EventType.UNKNOWN );
				}
			}
			catch( MalformedURLException e )
			{
				Logger.logDebug( GlobalConfig.appName, "MainActivity::_RecvComUrl failed:" + e.toString() );
			}
			
			if( xParser.loginMessages.size() > 0 )
			{
				SysMessageStore.saveSysMessages( app, xParser.loginMessages );
				xParser.loginMessages = null;
			}
			
			app.sessionList = xParser.panels;
			Handler handler = app.getHandler( ComponentType.MAIN );
			if( handler != null )
			{
				Message msg = handler.obtainMessage( EventType.MSG_RECV_COMURL.ordinal() );
				handler.sendMessage( msg );
			}
			return;
		}

	// download failed for a url, try the next one in the list
		if( urls == null )
			return;
		String xUrl = null;
		boolean bNext = false;
		// Finds the first entry after the failed URL that differs from it. For [a, b, b, c] with b
		// failing, the next try is c. If the failed URL is not in the list, xUrl stays null and
		// the fallback ends.
		for( int index = 0; index < urls.length; ++index )
		{
			if( bNext == false )
			{
				if( xLogin.name.equals( urls[index] ) == false )
					continue;
				bNext = true;
			}
			if( xLogin.name.equals( urls[index] ) == false )
			{
				xUrl = urls[index];
				break;
			}
		}
		if( xUrl == null )
		{
		// no more url to download
			return;
		}
		
		// The query's reboot flag is the inverse of runBoot_.
		boolean reboot = runBoot_ ? false : true;
		String query = app.getUidQuery( app.userSettings.muted, reboot );
		String filename = app.getFilePath( 18 );
		downloadComUrl( xUrl, filename, query, ComponentType.SERVICE, EventType.MSG_RECV_COMURL );
	}
	
	
	protected void _OnConnectionLost()
	{
		app.resetSession();
		
		// Pending table downloads are dropped so a half-finished set is never applied after
		// reconnecting.
		tagOffsetA = 0;
		vt_keyA = null;
		tagOffsetB = 0;
		vt_keyB = null;
		tagOffsetC = 0;
		vt_keyC = null;
		tagOffsetD = 0;
		vt_keyD = null;
		runBoot_ = false;
		
		app.ringPlayer.notifyConnectionLost();
		sendToHandler( ComponentType.MAIN, EventType.CONNECTION_LOST.ordinal(), 0, 0, null, null );
	}
	
	
	
	protected void  _FlushPending( Message message )
	{
		app.networkManager.flushAll(  );
	}
	
	
	protected void _RecvIgnored( Message message )
	{
	}
	
	
	protected void _RecvOfflineItem( Message message )
	{
		SendMessageTask task = (SendMessageTask)message.obj;
	
		if( task.retryCount == 0 && task.remark != null && task.remark.length() > 0 )
		{
			OfflineMessage batch = OfflineProtocol.parseOfflineItem( task.remark );
			// msgId 0 ends the paging. Only type 1 items are saved, but other types still
			// advance to msgId.
			if( batch != null && batch.msgId != 0 )
			{
				if( batch.type == 1 )
				{	// the content of a type 1 item is one packed message
					ArrayList<Message2> items = new ArrayList<Message2>();
					Message2 m = MessageProtocol.unpackMessage( batch.content );
					if( m != null )
						items.add( m );
					app.networkManager.assignMessages( items, null );
				}
				_ReqOfflineItem( batch.msgId );
				return;
			}
		}		
		
		// The content check follows the offline messages whether paging ended normally or the
		// reply was empty, failed or unparsable.
		_RequestContent();
	} // _RecvOfflineItem
	
	
	protected void handleContentLogin( Message message, boolean bLogin )
	{
		SendMessageTask htp = (SendMessageTask)message.obj;
		if( htp.retryCount == 0 && htp.remark != null && htp.remark.length() > 0 )
		{
			GroupInfo reply = UserContentProtocol.decodeContentList( htp.remark );
			app.syncManager.prependItems( reply );
		}
		loadUserContent( bLogin, false );
	} // handleContentLogin
	
	
	protected void _BeginOfflineMsg()
	{
		Logger.logDebug( GlobalConfig.appName, "[==OfflineMsg==]BeginGetOfflineMsg" );
		_ReqOfflineItem( 0 );
	}
	
	
	protected void _RequestOnline()
	{
		app.fileTransfer.resetCounters();
		forwardToLogin( new SendMessageTask( false, "UserOnline", null, EventType.RECV_USERONLINE, ComponentType.SERVICE ) );
	}
	
	
	protected void forwardToLogin( BaseTask task )
	{
		// Requests are silently dropped while not connected.
		if( loginTask == null )
			return;
		loginTask.addRequest( task );
	}
	
	
	// request every table whose version changed
	protected void _RequestTables()
	{
		if( tagOffsetA != 0 )
		{
			String filename = app.getFilePath( 11 );
			String query = GlobalConfig.CacheKeys.userKey( tagOffsetA );
			DownloadTask xTask = new DownloadTask( 1, GlobalConfig.maxConnections, 0, null );
			xTask.setStateAndFlags( ComponentType.SERVICE, EventType.MSG_RECV_USER, false, false );
			xTask.initFromFile( query, filename );
			xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
			forwardToLogin( xTask );
		}
		if( tagOffsetB != 0 )
		{
			String filename = app.getFilePath( 12 );
			String query = GlobalConfig.CacheKeys.detailKey( tagOffsetB );
			DownloadTask xTask = new DownloadTask( 2, GlobalConfig.maxConnections, 0, null );
			xTask.setStateAndFlags( ComponentType.SERVICE, EventType.MSG_RECV_DETAIL, false, false );
			xTask.initFromFile( query, filename );
			xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
			forwardToLogin( xTask );
		}
		if( tagOffsetC != 0 )
		{
			String filename = app.getFilePath( 13 );
			String query = GlobalConfig.CacheKeys.deptKey( tagOffsetC );
			DownloadTask xTask = new DownloadTask( 3, GlobalConfig.maxConnections, 0, null );
			xTask.setStateAndFlags( ComponentType.SERVICE, EventType.MSG_RECV_DEPT, false, false );
			xTask.initFromFile( query, filename );
			xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
			forwardToLogin( xTask );
		}
		if( tagOffsetD != 0 )
		{
			String filename = app.getFilePath( 14 );
			String query = GlobalConfig.CacheKeys.staffKey( tagOffsetD );
			DownloadTask xTask = new DownloadTask( 4, GlobalConfig.maxConnections, 0, null );
			xTask.setStateAndFlags( ComponentType.SERVICE, EventType.MSG_RECV_STAFF, false, false );
			xTask.initFromFile( query, filename );
			xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
			forwardToLogin( xTask );
		}
		// When no table changed, the tables are applied right away.
		if( tagOffsetA == 0 && tagOffsetB == 0 && tagOffsetC == 0 && tagOffsetD == 0 )
			_ApplyTables();
	}
	
	
	protected void downloadComUrl( String url, String filename, String query, ComponentType component, EventType event )
	{
		// Relies on downloadTask having been created by _RecvLoginReply or _GetLoginUrl. Empty
		// URLs or file names are ignored.
		if( url != null && url.length() > 0 && filename != null && filename.length() > 0 && !downloadTask.enqueue( url, filename, query, component, event ) )
		{	// the running task did not take the request, start a new one
			downloadTask = new HttpThread( app, handler );
			downloadTask.enqueue( url, filename, query, component, event );
			downloadTask.start();
		}
	}
	
	
	protected void _ForwardTransfer( Message message )
	{
		TransferInfo info = (TransferInfo)message.obj;
		Handler handler = app.getHandler( info.component );
		if( handler == null )
			return;
		Message msg = handler.obtainMessage( info.event.ordinal(), message.arg1, message.arg2, info );
		// The bundle is copied as well, so the receiver sees the original extras.
		msg.setData( message.getData() );
		handler.sendMessage( msg );
	}
	
	
	protected void loadDbSync()
	{
		Handler dbHandler = app.getHandler( ComponentType.DB );
		if( dbHandler == null )
		{
			// Without a DB component, login skips the database sync and goes straight to offline
			// messages.
			_BeginOfflineMsg();
			return;
		}
		dbHandler.sendMessage( dbHandler.obtainMessage( EventType.DB_SYNC_LOAD.ordinal() ) );
	}
	
	
	// all tables loaded, apply them and report the login result
	protected void _ApplyTables()
	{
		if( vt_keyA != null )
		{
			app.fileTransfer.reloadCurrent( vt_keyA );
			vt_keyA = null;
		}
		if( vt_keyB != null )
		{
			app.fileTransfer.refreshMessages( vt_keyB );
			vt_keyB = null;
		}
		if( vt_keyC != null )
		{
			app.fileTransfer.updateLabels( vt_keyC );
			vt_keyC = null;
		}
		if( vt_keyD != null )
		{
			app.fileTransfer.updateRelations( vt_keyD );
			vt_keyD = null;
		}
		app.ringPlayer.notifyRunning();
		// When a login screen is registered, only it gets the result and nothing more happens
		// here. MAIN is told, and the online list requested, only when no LOGIN handler exists.
		if( sendToHandler( ComponentType.LOGIN, EventType.LOGIN_RET.ordinal(), 1, 0, null, null ) )
			return;
		sendToHandler( ComponentType.MAIN, EventType.LOGIN_RET.ordinal(), 1, 0, null, null );
		_RequestOnline();
	}
	
	
	protected void finishContentSync( boolean bLogin )
	{
		app.syncManager.clearItems();
		if( bLogin )
			_FinishLogin();
	}


	protected void loadUserContent( boolean bLogin, boolean bFinish )
	{
		// At most 16 entries are asked for per request. A null next item ends the sync and, during
		// login, finishes the login.
		final int nContentMax = 16;
		ItemInfo info = app.syncManager.takeNextItem( bFinish );
		if( info == null )
		{
			finishContentSync( bLogin );
			return;
		}
			
		String txt = UserContentProtocol.encodeChkUnreadReq( info, nContentMax );
		EventType msg = bLogin ? EventType.USER_CONTENT_LOAD_LOGIN : EventType.USER_CONTENT_LOAD;
		SendMessageTask htp = new SendMessageTask( false, "ContentModify", txt, msg, ComponentType.SERVICE );
		binder.sendRequest( false, htp );		
	} // loadUserContent
	

	private void _RequestGroupAdmin( boolean bLogin )
	{
		String filename = app.getFilePath( 15 );
		String xUid = new String( "0AAA934A2A664328A91CD1DF0442B523" );
		EventType msg = bLogin ? EventType.MSG_RECV_GROUP_ADMIN_LOGIN : EventType.MSG_RECV_GROUP_ADMIN;
		DownloadTask xTask = new DownloadTask( 5, GlobalConfig.maxConnections, 0, xUid );
		xTask.setStateAndFlags( ComponentType.SERVICE, msg, false, false );
		xTask.initFromFile( xUid, filename );
		xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
		forwardToLogin( xTask );
	}
	
	
	protected void _RecvTimer( Message message )
	{
		app.timerManager.onCenterAdded( message );
	}	
	
	
	public void requestBookmark( boolean bLogin )
	{
		String filename = app.getFilePath( 16 );
		String txt = new String( "2653AE02BD1044968E21ABAAA81863B4" );
		EventType msg = bLogin ? EventType.MSG_RECV_BOOKMARK_LOGIN : EventType.MSG_RECV_BOOKMARK;
		DownloadTask xTask = new DownloadTask( 25, GlobalConfig.maxConnections, 0, txt );
		xTask.setStateAndFlags( ComponentType.SERVICE, msg, false, false );
		xTask.initFromFile( txt, filename );
		xTask.setRange( app.loginStamp, GlobalConfig.maxConnections );
		forwardToLogin( xTask );
	} // requestBookmark
	
	
	protected void _RecvGroupAdminResult( Message message, boolean bLogin )
	{
		// The next login step is chained before the result is checked, so a failed download does
		// not stall the login sequence.
		if( bLogin )
			requestBookmark( true );
		
		DownloadTask xTask = (DownloadTask)message.obj;
		if( xTask.retryCount >= 0 )
		{
			app.networkManager.updateSessions( xTask.localKey );
		}
	}
	
	
	protected void _RecvBookmarkResult( Message message, boolean bLogin )
	{
		// During login the database sync starts next, even when the bookmark download failed.
		if( bLogin )
			loadDbSync();
		
		DownloadTask xTask = (DownloadTask)message.obj;
		if( xTask.retryCount >= 0 )
		{
			app.networkManager.updateFromServer( xTask.localKey );
		}
	} // _RecvBookmarkResult
	
	
	protected void _RecvUserContent( Message message, boolean bLogin )
	{
		SendMessageTask task = (SendMessageTask)message.obj;
		if( task != null && task.retryCount == 0 )
		{
			RecordData obj = UserContentProtocol.decodeChkListReply( task.remark );
			app.syncManager.onItemAdded( obj, false );
		}	
		// The item just loaded is dropped before the next one; handleContentLogin passes false on
		// the first call after the list reply.
		loadUserContent( bLogin, true );
	}
	
	
	private void sendSyncRequest( long timestamp, int dateYear, int dateMonth, EventType msg )
	{
		// add the high dword to the sign-extended low dword of the sync time
		long stamp = (timestamp >>> 32) + ((timestamp << 32) >> 32);
		StringBuilder builder = new StringBuilder();
		builder.append( "syn_" );
		builder.append( dateYear );
		// Calendar.MONTH is 0-based, so it is made 1-based and padded to two digits. MONTH 0 gives
		// "syn_<year>01" and MONTH 10 gives "syn_<year>11". This name is both the request name and
		// the local chat file name.
		builder.append( ++dateMonth < 10 ? "0" + dateMonth : Integer.toString( dateMonth ) );		
		String name = builder.toString();
		String path = app.getChatFilePath( name, null );

		FileTransferTask task = new FileTransferTask( path, name, app.loginStamp, stamp );
		task.setState( ComponentType.SERVICE, msg );
		task.setRange( app.loginStamp, GlobalConfig.maxConnections );
		SyncProtocol.buildSyncRequest( task );
		forwardToLogin( task );
	}
	
	
	protected void _ReqOfflineItem( long offset )
	{
		String txt = OfflineProtocol.buildOfflineAck( offset );
		if( txt == null )
		{
			// Without an ack to send, the offline stage is skipped and login goes straight on to
			// content.
			_RequestContent();
			return;
		}
		SendMessageTask xTask = new SendMessageTask( false, "OfflineItem", txt, EventType.OFFLINE_ITEM_RECV, ComponentType.SERVICE );
		forwardToLogin( xTask );
	}
	
	
	protected void fetchComUrls()
	{
		String[] urls = app.userSettings.members;
		if( urls != null && urls.length > 0 )
		{
			boolean reboot = runBoot_ ? false : true;
			String query = app.getUidQuery( app.userSettings.muted, reboot );
			String filename = app.getFilePath( 18 );
			downloadComUrl( app.userSettings.members[0], filename, query, ComponentType.SERVICE, EventType.MSG_RECV_COMURL );
		}		
	}	
	
	
	protected void queryContent( boolean bLogin )
	{
		String txt = app.syncManager.buildRequest();
		
		// With no content token, login finishes here without any content request.
		if( txt == null )
		{	// nothing to query
			if( bLogin )
				_FinishLogin();
			return;
		}
		EventType msg = bLogin ? EventType.USER_CONTET_CHK_LOGIN : EventType.USER_CONTET_CHK;
		SendMessageTask xTask = new SendMessageTask( false, "ContentList", txt, msg, ComponentType.SERVICE );
		forwardToLogin( xTask );
	}	
	
	
	protected void queryNextUser( long offset )
	{
		if( app.fileTransfer.messages.size() <= 0 )
		{	// no user to query
			app.saveMessages();
			return;
		}
		// Keys are looked up by userId in _OnCheckUser, so passing the last answered userId
		// resumes with the next higher key. Offset 0 starts with the first key above 0.
		Map.Entry<Long, MessageInfo> item = app.fileTransfer.messages.higherEntry( offset );
		if( item == null )
		{
		// this means no more user
			app.messageStore.touch();
			app.saveMessages();
			return;
		}

		String query  = OnlineProtocol.buildMoodQuery( item.getValue().sendTime, 0 );
		SendMessageTask request = new SendMessageTask( false, "QueryUInfo", query, EventType.LOGIN_QUERY_MOOD, ComponentType.SERVICE );
		forwardToLogin( request );
	}
	
	
	
	protected boolean sendToHandler( ComponentType component, int what, int arg1, int arg2, Object obj, Bundle data )
	{
		Handler callback = app.getHandler( component );
		// Returns false when no handler is registered, which lets callers choose a fallback.
		if( callback == null )
			return false;
		Message message = callback.obtainMessage( what, arg1, arg2, obj );
		
		if( data != null )
			message.setData( data );
		callback.sendMessage( message );
		return true;
	}
	
	
	protected void _ShowAlarms( ArrayList<RecurringRecord> alarms )
	{
		if( alarms == null || alarms.size() <= 0 )
			return;
		RecurringRecord record;
		for( int i = 0; i < alarms.size(); ++i )
		{
			// At most three alarm screens are opened per tick.
			if( i >= 3 )
				break;
			record = alarms.get( i );
			Intent intent = new Intent( this, ActivityAlarm.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			intent.putExtra( "title", getString(R.string.extend_remind) );
			intent.putExtra( "content", record.note );
			intent.putExtra( "id", record.label );
			intent.putExtra( "type", (int)record.typeCode );
			intent.putExtra( "nomore", record.repeatPeriod == 0 );
			startActivity( intent );
		}

		app.ringPlayer.startAlarm();
		Message m = handler.obtainMessage();
		m.what = EventType.MSG_STOP_RING.ordinal();
		// The ring is stopped by a later MSG_STOP_RING after heartbeatIntervalMs.
		handler.sendMessageDelayed( m, GlobalConfig.heartbeatIntervalMs );
	}



	/**
	 * This binder gives bound clients control of login state and access to the request queue.
	 */
	public class ServiceBinder extends Binder
	{
		public boolean isLoggedIn()
		{
			return loggedin_;
		}

		public void resetServiceState()
		{
			_ReStart();				
		}

		
		public void stopAndClose()
		{
			// State is reset before stopSelf, so onDestroy's own _ReStart finds nothing left
			// running.
			resetServiceState();
			stopSelf();
		}
		
		public void loginBoot( )
		{
			_BeginLogin( true, true );
		}
		
		public void cancelLogin()
		{
			_CancelDownload();
		}

		public void sendRequest( boolean bLogin, BaseTask task )
		{
			if( task == null )
				return;
			if( loginTask == null )
			{	// not connected, report the failure back to the requester
				// Tasks with no owner or no event have nowhere to report, so they are dropped
				// silently.
				if( task.component == ComponentType.NONE || task.event == EventType.UNKNOWN )
				{
					return;
				}
				
				// retryCount -1 marks a task that was never sent. Receivers use its results only
				// when retryCount is >= 0 or == 0, so they treat it as a failed request.
				task.retryCount = -1;
				Handler handler = app.getHandler( task.component );
				if( handler != null )
				{
					Message message = handler.obtainMessage( task.event.ordinal(), task );
					
					handler.sendMessage( message );
				}
				return;
			}
			// done records whether the request belongs to the login sequence.
			task.done = bLogin;
			loginTask.addRequest( task );
		}
    }
}
