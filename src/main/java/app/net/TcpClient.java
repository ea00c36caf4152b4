/*
 * Runs one background thread that keeps a single non-blocking TCP connection to a primary or
 * fallback server, logs in first, sends queued requests one at a time and passes every parsed
 * reply or push to the UI through a Handler. Each pass of run() reconnects through _connect when
 * needed (which puts the login task at the queue head via _resetLink), waits with _wait on the
 * selector, writes the next task in _Send_Buffer, completes it in _Send_Write, and reads and
 * dispatches packets in _Read_Buffer. Only one request is in flight at a time (_requestPending);
 * transfers and syncs stay in _transmitList and _fsAttachList until chunks, replies or an idle
 * timeout end them. run depends on the hosts, login task and selector that configure sets.
 */
package app.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.protocol.ConfigData;
import app.protocol.FileTransferProtocol;
import app.protocol.GroupEntry;
import app.protocol.GroupProtocol;
import app.protocol.InformProtocol;
import app.protocol.LoginProtocol;
import app.protocol.Message2;
import app.protocol.MessageProtocol;
import app.protocol.ServerPushProtocol;
import app.protocol.SyncProtocol;

import com.nortenix.globalData.AttachTask;
import com.nortenix.globalData.BaseTask;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.FileTransferTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.LoginReply;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.ScheduleTask;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.Slot;
import com.nortenix.globalData.StructModify;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpClient extends Thread
{                     
	/**
	 * _countRetry and _Disconnected drive these two flags together: a failed primary attempt moves
	 * the next try to the fallback, and a failed fallback attempt sets _switchBackupHost so the
	 * next _connect returns to the primary.
	 */
	private boolean               _useBackupHost;      /*!< 是否使用posbupAddr中的地址连接服务器                                           */
	private boolean               _switchBackupHost;   /*!< 下次连接前是否切回主地址                                                       */
	/**
	 * Passed to _connect as maxWaitSec, which bounds the finishConnect polling loop and also sets
	 * the socket's SO_TIMEOUT.
	 */
	private int                   _connRetry;          /*!< 连接服务器的超时秒数（备份地址连接失败后为20秒，断线后恢复为6秒）             */

	/**
	 * Copied into the ConfigData sent on login success, so the UI learns which of the two
	 * addresses answered.
	 */
	private String                _connectedHost;      /*!< 当前连接成功的地址                                                             */
	private int                   _connectedPort;      /*!< 当前连接成功的端口                                                             */
	private String                _useHost;            /*!< 主服务器地址                                                                   */
	private int                   _usePort;            /*!< 主服务器端口                                                                   */
	private String                _posbupAddr;         /*!< posbupAddr：备份地址                                                           */
	private int                   _posbupPort;         /*!< 备份端口                                                                       */
 
	/**
	 * _resetLink puts this same task object at the head of the queue after every successful
	 * connect, so one task is reused for every reconnect.
	 */
	private SendMessageTask       _pendingLogin;       /*!< 连接成功后首先发送的登录请求                                                   */
	private boolean               _needLogin;
 
	private Selector              _selector;           /*!< 网络端口的状态检查器                                                           */
	private SocketChannel         _channel;            /*!< 网络通信                                                                       */
	/**
	 * Drives the idle logic in run: past readTimeoutMs the link is dropped, and past
	 * connectTimeoutMs a heartbeat is queued. _Send_Write and _Read_Buffer update it.
	 */
	private long                  _nChRW;              /*!< 记录最后读或写的时间                                                           */

	/**
	 * Holds one outgoing frame at a time (two for the first upload piece, header plus chunk); it
	 * is cleared before each build in _Send_Buffer and again once the write completes.
	 */
	private ByteBuffer            _sndBuffer;          /*!< 数据网络发送的缓冲区，                                                         */
	/**
	 * read() appends at its position and TcpPacketParser takes packets from it; _resetLink clears
	 * it on each new connection so bytes from an old link are never parsed.
	 */
	private ByteBuffer            _recvBuffer;         /*!< 接收网络数据的缓冲区                                                           */
	/**
	 * Set after channel.write in _Send_Buffer so _wait keeps OP_WRITE registered; the next
	 * writable event lets _Send_Write flush any remainder and clear it.
	 */
	private boolean               _writeBuffer;        /*!< 是否刚写出数据，需要继续监听写事件                                             */
	/**
	 * Sent as arg2 of LOGIN_RET: 1 when a login had already succeeded earlier. Only _Destroy
	 * resets it.
	 */
	private boolean               _loginReport;        /*!< 是否已经登录成功过，用于区分重新登录的通知                                     */
	/**
	 * Reset by configure and _resetLink; notifyLoginFailed sets it so the _Disconnected call that
	 * follows sends no CONNECTION_LOST.
	 */
	private boolean               _disconNotify;       /*!< 防止重复发送断线通知                                                           */

	/**
	 * While non-null, _Send_Buffer sends nothing, and _wait registers read interest only, unless a
	 * write is still open.
	 */
	private BaseTask              _requestPending;     /*!< 正在发送或等待应答的请求                                                       */
	/**
	 * Zero until login; then the startTime of the login reply, cast to int in every frame header.
	 */
	private long                  _sessionId;
	/**
	 * Every result goes out as a Message whose what is a GlobalConfig.EventType ordinal.
	 */
	private Handler               _handler;
	private IMApplication         _iMApp;
	/**
	 * Read by run on every pass; stopRunning and notifyLoginFailed clear it to end the loop.
	 */
	private AtomicBoolean		  running;
	/**
	 * True only between a successful login reply and the next disconnect or _Destroy; while false,
	 * addRequest rejects tasks that are not marked done.
	 */
	private AtomicBoolean		  loginFlag;
	/**
	 * One-shot flag consumed by _connect's wait loop to give up the current attempt; if set while
	 * no connect is running, it stays set and cuts the next attempt short.
	 */
	private AtomicBoolean		  cancelConnnect;
	
	private TcpPacketParser       _rdWr;                              /*!< 负责包数据转换                                                 */
	/**
	 * Zero-length array used only as the lock object for _requestList.
	 */
	private byte[]                _listMutex;                         /*!< 控制同时操作_requestList                                       */
	/**
	 * Send order is FIFO from the head; the login task and resent or continuing tasks are placed
	 * at the head with addFirst/push.
	 */
	private LinkedList<BaseTask>  _requestList;           /*!< 存储要发送的请求队列                                           */
	/**
	 * Each entry's bytesReceived holds its last activity time; _Check_Idle fails entries idle
	 * longer than idleTimeoutMs.
	 */
	private TreeMap<String, DownloadTask>         _transmitList;     /*!< 存储上传下载任务等待(key:remoteName,value:DownloadTask)        */
	/**
	 * Each entry's bytesTotal holds its last activity time, checked by _Check_Idle the same way.
	 */
	private TreeMap<String, FileTransferTask>  _fsAttachList;  /*!< 存储文件同步任务等待(key:guid,value:FileTransferTask)          */

	
	
	/**
	 * Set when the class loads, before any socket exists, so name lookups and connections prefer
	 * IPv4 addresses.
	 */
	static 
	{ 
		System.setProperty("java.net.preferIPv4Stack" , "true"); 
		System.setProperty("java.net.preferIPv6Addresses" , "false"); 
	} 
	//--------------------------------------------------------------------------------
	//构造函数,创建接收和发送缓冲区
	//--------------------------------------------------------------------------------
	public TcpClient(IMApplication iMApp,Handler handler)
	{
		super();
		
		_iMApp=null;
		_handler=null;
		_useBackupHost=false;
		_switchBackupHost=false;
		// Default wait of 6 seconds; _countRetry raises it to 20 after a fallback failure and
		// _Disconnected sets it back to 6.
		_connRetry=6;

		_connectedHost=null;
		_connectedPort=0;
		_useHost=null;
		// Default ports until configure supplies the real ones.
		_usePort=5058;
		_posbupAddr=null;
		_posbupPort=5058;

		_pendingLogin=null;
		_needLogin=false;

		_selector=null;
		_channel=null;
		_nChRW=0;
		_sndBuffer=null;
		_recvBuffer=null;
		_writeBuffer=false;
		_loginReport=false;
		_disconNotify=false;

		_requestPending=null;
		_sessionId=0;

		_rdWr=new TcpPacketParser();
		_listMutex=new byte[0];
		_requestList=new LinkedList<BaseTask>();
		_transmitList=new TreeMap<String, DownloadTask>();
		_fsAttachList=new TreeMap<String, FileTransferTask>();
		
		running = new AtomicBoolean(false);
		loginFlag = new AtomicBoolean(false);
		cancelConnnect = new AtomicBoolean(false);
		
		_iMApp=iMApp;
		_handler=handler;
		
		// 64 KB direct buffers; big-endian order is set explicitly because every multi-byte header
		// field is written or read through them.
		_recvBuffer=ByteBuffer.allocateDirect(1024*64);
		_recvBuffer.order(ByteOrder.BIG_ENDIAN);
		
		_sndBuffer=ByteBuffer.allocateDirect(1024*64);
		_sndBuffer.order(ByteOrder.BIG_ENDIAN);		
	}

	

	//--------------------------------------------------------------------------------
	//停止处理
	//--------------------------------------------------------------------------------
	public void stopRunning() 
	{
		// The selector is woken so that the loop sees the flag at once and closes its channel
		// within the 100 ms sleep.
		running.set(false);
		Selector selector = _selector;
		if (selector != null) selector.wakeup();
		
		try
		{
			// Gives the loop time to see the flag; an interrupt only cuts this wait short and is
			// logged.
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Logger.logDebug(GlobalConfig.appName,"StopRunning");
		}
	}
	
	

	//--------------------------------------------------------------------------------
	//退出链接
	//--------------------------------------------------------------------------------
	public void cancelConnect() 
	{
		// Only read inside _connect's polling loop, which resets it when it acts on it.
		cancelConnnect.set(true);
	}
	

	//--------------------------------------------------------------------------------
	//入口函数
	//--------------------------------------------------------------------------------
	@Override
	public void run() 
	{
		// Cleared by stopRunning or notifyLoginFailed; the loop then falls through to _Destroy.
		running.set(true);
		System.currentTimeMillis();
		
		while (running.get()) 
		{
	        // Reconnects only when no connected channel exists; _connect returns false on no
	        // network, failure or timeout, and the loop just tries again.
	        if ((_channel != null && _channel.isConnected()) || _connect(_connRetry)) 
	        {
	        	try
	        	{
					// Number of ready keys; 0 on timeout, wakeup or a failed register or select.
					int waitResult=_wait();
					
					// No event within the select timeout: the time since the last read or write
					// decides whether to drop the link, send a heartbeat or just wait.
					if( waitResult<=0 )
					{
						long nowTime=System.currentTimeMillis();
						
						// If readTimeoutMs were 60000, 60 s without traffic would close the
						// channel through _Disconnected, and the next pass would reconnect.
						if( (nowTime-_nChRW)>=GlobalConfig.readTimeoutMs )
						{
							_Disconnected();
							continue;
						}
						
						// Between connectTimeoutMs and readTimeoutMs an empty BaseTask is queued
						// as a heartbeat and stale transfers are checked, but only when nothing
						// else is queued.
						if( (nowTime-_nChRW)>=GlobalConfig.connectTimeoutMs )	
						{
							int pending;
							
							synchronized(_listMutex)
							{
								pending = _requestList.size();
							}
							
							if( pending==0 )
							{
								//发送心跳包保持连接
								addRequest(new BaseTask());
								_Check_Idle(nowTime);
							}
						}
						// Nothing selected, so there are no keys to handle in this pass.
						continue;
					}
					
					//遍历已连接的Socket的集合，取出需要进行IO操作的SocketChannel
					Iterator<SelectionKey> keyIterator = _selector.selectedKeys().iterator();
					
					while( keyIterator.hasNext() ) 
					{
						//取出一个Socket，从集合中删除并对其进行处理
						SelectionKey key = keyIterator.next();
						// The selector never clears its selected set on its own, so a key left in
						// it would be reported again on the next select.
						keyIterator.remove();
						
						//从key对象中获取发生网络事件的SocketChannel对象
						if (!key.isValid())continue;
						
						SocketChannel channel = (SocketChannel) key.channel();
						
						//可以写数据
						if (key.isWritable()) 
						{
							// Handled before reading: a transfer reply on a fast link can come in
							// the same select as the writable event, and _Send_Write must first
							// put the transfer into _transmitList for the reply to find it.
							// Finish the previous write first: for requests that expect no reply
							// this frees the in-flight slot, so _Send_Buffer can send the next
							// one.
							_Send_Write(channel);

							// The write branch runs first so that, for requests that need no
							// reply, the in-flight slot is already free when the next one is sent.
							Logger.logVerbose(GlobalConfig.appName,"TcpClient::run Sended send_again");
							
							// False only when channel.write throws; a task that cannot be built is
							// reported to the handler and still returns true.
							if(!_Send_Buffer(channel))
							{
								Logger.logVerbose(GlobalConfig.appName,"TcpClient::run Sended Failed");
								// The key is cancelled to drop the registration of the channel
								// that _Disconnected closes; the next pass reconnects.
								key.cancel();
								_Disconnected();
								continue;
							}
						}
						
						//有数据可读
						if (key.isReadable()==true) 
						{
							//读取数据
							Logger.logVerbose(GlobalConfig.appName,"TcpClient::run reading...");
							
							// False on end of stream, a read error, a rejected login or a parse
							// error; each of these closes the connection.
							if(!_Read_Buffer(channel))
							{
								key.cancel();
								_Disconnected();
								continue;
							}
						}
					}
	        	}
	        	catch (Exception ex)
	        	{
	        		// An exception in one pass is only logged, and the loop carries on with the
	        		// same channel.
	        		Logger.logDebug(GlobalConfig.appName,"TcpClient::run failed:"+ex.toString());
	        	}
	        }
		}
			
		running.set(false);
		// Closes the channel and selector and empties every queue; configure reopens the selector
		// before any reuse.
		_Destroy();
		
		Logger.logDebug(GlobalConfig.appName,"TcpClient::run stoped");
	}
	
	
	
	//--------------------------------------------------------------------------------
	// 构建发送包体内容
	//--------------------------------------------------------------------------------
	private boolean _SendPkg(BaseTask req) 
	{
		boolean bResult=true;
		
		// A rangeEnd at or above requestTimeoutMs selects the raw header path: only flag 0x0A
		// tasks pass and go through _SendReq_PP_Direct with rangeEnd as the Param field; every
		// other flag fails.
		if(req.rangeEnd>=GlobalConfig.requestTimeoutMs)
		{
			if(req.flags==0x0A)
			{
				bResult=_SendReq_PP_Direct((DownloadTask)req);
			}
			else
			{
				bResult=false;
			}
			
			return bResult;
		}
		
		// Otherwise the flag picks the builder, and each builder appends one frame to _sndBuffer;
		// an unknown flag returns false, which makes _Send_Buffer report the task as failed.
		switch(req.flags)
		{
		case 0x01:bResult=_SendReq_Login(req);break;
		case 0x02:
		case 0x04:
		{
			bResult=_SendReq_Json((SendMessageTask)req);
			break;	
		}
		case 0x0A:
		{
			DownloadTask task=(DownloadTask)req;
			
			// isNew true sends only the header frame; false goes through _SendReq_UL, which reads
			// and sends the next piece of the local file.
			if(task.isNew==true)
			{
				//发送传输请求头
				bResult=_SendReq_PP(task);
			}
			else
			{
				//发送上传数据
				bResult=_SendReq_UL(task);
			}
			break;
		}
		case 0x0C:bResult=_SendReq_FS_Sync((FileTransferTask)req);break;
		default:bResult=false;break;
		}
		
		return bResult;
	}
	
	
	
	//--------------------------------------------------------------------------------
	//检查上传是否完成，未完成时报告进度
	//--------------------------------------------------------------------------------
	private boolean _CheckUploadResult(DownloadTask task,long timeNow)
	{
		boolean bResult=false;
		
		// Finished once the bytes sent reach fileSize: the task leaves _transmitList and
		// MSG_TRANS_FINISHED is sent with retryCount 0.
		if( task.downloadedBytes>=task.fileSize )
		{
			_transmitList.remove(task.remoteName);
			task.retryCount=0;

			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_FINISHED.ordinal(), 0,0,task);
			_handler.sendMessage(msgLV);
			bResult=true;
		}
		else if(task.background==true)
		{
			// totalBytes holds the time of the last report here, so background uploads report at
			// most once a second: last report at 10000 ms, now 10600 gives none, 11000 gives one.
			if(timeNow>=task.totalBytes+1000)
			{
				Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Sended_Upload report");
				
				task.totalBytes=timeNow;

				ProgressInfo prog = new ProgressInfo(task);
				Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0,0,prog);
				_handler.sendMessage(msgLV);
			}
		}
		
		// True only when the upload is complete, so _Send_Write does not requeue it.
		return bResult;
	}
	
	//--------------------------------------------------------------------------------
	//连接服务器，返回是否连接成功
	//--------------------------------------------------------------------------------
	private boolean _connect(int maxWaitSec) 
	{	
		// 判断网络是否可用
		if ((_iMApp.appConfig.wifiOnly) ? !Fun.isWifiConnected(_iMApp) : !Fun.isConnected(_iMApp) )
		{
			//网络不可用，提示客户端网络不可用
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.CONNECTING.ordinal());
			// When no usable network is found (Wi-Fi only if wifiOnly is set), CONNECTING goes out
			// without an address, the thread sleeps one second and returns false without touching
			// the fallback state.
			_handler.sendMessage(msgLV);
			
			//等待1秒后，重新判断网络是否可用
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				Logger.logDebug(GlobalConfig.appName,"TcpClient::_Connect sleep failed");
			}
			
			return false;
		}
		 
		// _switchBackupHost, set by _countRetry after a failed fallback attempt, sends this
		// attempt back to the primary address.
		if(_switchBackupHost)
		{
			_useBackupHost=false;
			_switchBackupHost=false;
		}
		
		String useHost=_useBackupHost?_posbupAddr:_useHost;
		int usePort=_useBackupHost?_posbupPort:_usePort;
		
	    // createUnresolved does no name lookup; this address only labels the CONNECTING message.
	    InetSocketAddress serverAddress = InetSocketAddress.createUnresolved(useHost, usePort);
	    
		Logger.logVerbose(GlobalConfig.appName,"TcpClient::run reconnecting..." + useHost+":"+usePort);

		//提示正在连接服务器
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.CONNECTING.ordinal(), 0,0,serverAddress);
		_handler.sendMessage(msgLV);
		
		//记录本次连接的时间
		long timeBegin=System.currentTimeMillis();
		
		//取得服务器端的InetAddress
		InetSocketAddress address=new InetSocketAddress(useHost,usePort);
		
		try 
		{
			//为服务器的端口打开一个客户端通道，准备登录
			if (_channel != null) _channel.close();
			_channel = SocketChannel.open();
			
			//得到通道相关联的套接字对象
			Socket socket = _channel.socket();
            // maxWaitSec in milliseconds, for example 6 gives 6000.
            socket.setSoTimeout(maxWaitSec*1000);
            //将通道设为非阻塞的准备向服务器连接

			_channel.configureBlocking(false);
            // In non-blocking mode connect returns true only if the connection completes at once;
            // otherwise finishConnect is polled below.
            if ( _channel.connect(address) ) 
            {
            	_resetLink(useHost,usePort);
            	return true;
            }
		} 
		catch (Exception ex) 
		{
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Connect failed. address:"+address.toString()+",err:"+ex.toString());
			_countRetry();
			return false;
		}

		//等待连接完成，直到连接成功或超时
		while (running.get() && (System.currentTimeMillis()-timeBegin)<=maxWaitSec*1000 ) 
		{
			if( cancelConnnect.get()==true )
			{
				// Reset here so a cancel ends only this attempt.
				cancelConnnect.set(false);
				break;
			}
            
            try
            {
				Thread.sleep(100);

            	// 如果正在连接，则完成连接
                if (_channel.finishConnect()) 
                {
                	_resetLink(useHost,usePort);
                	return true;
                }
            }
            catch (NoConnectionPendingException ex) 
            {
				Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Connect waiting...");
			}
			catch (Exception ex) 
            {
				Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Connect failed");
            	break;
			}
		}

		// A timeout, a cancel or an error each count as one failed attempt for switching address.
		_countRetry();
		return false;
	}
	

	//--------------------------------------------------------------------------------
	//连接重试的切换
	//--------------------------------------------------------------------------------
	private void _countRetry() 
	{
		// Repeated failures alternate addresses: primary fails, next try uses fallback; fallback
		// fails, _switchBackupHost is set and the wait rises to 20 s, so the next try is the
		// primary with 20 s.
		if(_useBackupHost) 
		{
			_switchBackupHost=true;
			_connRetry = 20;
		}
		else
		{
			_useBackupHost=true;
		}
	}
	
	
	
	//--------------------------------------------------------------------------------
	//构建验证包
	//--------------------------------------------------------------------------------
	private boolean _SendReq_Login(BaseTask req) 
	{
		//发送验证包
		String cmd=null;
		// 14 is added to the command byte count to give the length passed to writeLength; for
		// example a 20-byte tag gives 34.
		int length=14;
		byte[] abuffer=null;
		
		cmd=req.tag;
	
		if(cmd!=null && cmd.length()>0) 
		{
			// getBytes encodes with the default charset, so the length counts encoded bytes, not
			// characters.
			abuffer=cmd.getBytes();		
			length+=abuffer.length;
		}
		
		_rdWr.writeLength(_sndBuffer,length);
		_sndBuffer.put((byte)0x05);										// Flags
		_sndBuffer.put((byte)0x01);										// Command
		// Still 0 for the login frame, since _sessionId is set only from the login reply.
		_sndBuffer.putInt((int)_sessionId);								// SessionId
		_sndBuffer.putInt(GlobalConfig.maxConnections);					// Param
				
		if( abuffer!=null && abuffer.length>0)
		{
			// Both branches write the 16-bit length so the frame layout stays the same with or
			// without a command.
			_sndBuffer.putShort((short)abuffer.length);					// cmd length
			_sndBuffer.put(abuffer);									// cmd 
		}
		else
		{
			_sndBuffer.putShort((short)0);								// cmd length
		}
		return true;
	}
	
	
	
	//--------------------------------------------------------------------------------
	//执行等待动作，准备接收数据
	//--------------------------------------------------------------------------------
	private int _wait() 
	{
		int bHandle = 0;
		SelectionKey key = null;
		
        try 
        {
        	// Interest follows state: read and write while a write is open or when tasks are
        	// queued with nothing in flight; read only while a reply is awaited or nothing is
        	// queued.
        	if( _writeBuffer==true )
        	{	//刚写出数据,继续监听写事件
    			// Registering an already-registered channel with the same selector returns the
    			// existing key with its interest set replaced.
    			key = _channel.register(_selector,SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
        	}
        	else if(_requestPending!=null)
        	{	//等待服务器发回数据
        		key = _channel.register(_selector,SelectionKey.OP_READ, this);
        	}
        	else
        	{
        		//处理请求
        		int pending;
        		
    			synchronized(_listMutex)
				{
    				pending = _requestList.size();
				}
    			
    			if(pending>0)
    			{	//有待发送项
    				key = _channel.register(_selector,SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
    			}
    			else
    			{	//无待发送项
    				key = _channel.register(_selector,SelectionKey.OP_READ, this);
    			}
        	}
			
			// Waits at most batchSize milliseconds; configure sets it to 1000 when
			// GlobalConfig.enabled is true.
			bHandle = _selector.select(GlobalConfig.batchSize);
		} 
        catch (Exception ex) 
        {
        	// A failed register or select cancels the key and returns 0, so run treats it as an
        	// idle pass.
        	if(key!=null)
        		key.cancel();
			Logger.logDebug(GlobalConfig.appName,"TcpClient::_Wait failed:"+ex.toString());
			bHandle = 0;
		}
        
        return bHandle;
	}
	
	
	
	//--------------------------------------------------------------------------------
	//释放连接和所有请求
	//--------------------------------------------------------------------------------
	private void _Destroy( ) 
	{
		// Called from run after its loop ends; it resets session and login state so a later
		// configure and start begin from scratch.
		_sessionId=0;
		_loginReport=false;
		_requestPending = null;
		
		synchronized(_listMutex)
		{
			_requestList.clear();
		}
		
		// Queued and active transfers are dropped without any MSG_TRANS_FINISHED or failure
		// message.
		_transmitList.clear();
		_fsAttachList.clear();
		
		if ( _channel != null ) 
	    {
			try 
			{
				_channel.close();
			} 
			catch (IOException ex) 
			{
				Logger.logDebug(GlobalConfig.appName,"TcpClient::_Destroy error:"+ex.toString());
			}
		
			_channel = null;
	    }
		
		// With loginFlag false, addRequest rejects tasks that are not marked done.
		loginFlag.set(false);

		if ( _selector != null ) 
	    {
			// 关闭选择通道，退出时使用
	        try 
	        {
				_selector.close();
			} 
	        catch (IOException ex) 
	        {
				Logger.logDebug(GlobalConfig.appName,"TcpClient::_Destroy failed:"+ex.toString());
			}
	        
			_selector = null;
	    }
	}
	
	
	
	//--------------------------------------------------------------------------------
	//配置连接服务器的相关信息
	//--------------------------------------------------------------------------------
	public boolean configure(String useHost, int usePort,String posbupAddr,int posbupPort,SendMessageTask loginTask, boolean needLogin )
	{
		boolean result=false;
		
		_needLogin = needLogin;
		_pendingLogin = loginTask;
		// Drops all queued and in-flight work without notifying anyone, before the new server
		// settings take effect.
		_requestPending=null;

		synchronized(_listMutex)
		{
			_requestList.clear();
		}
		
		_transmitList.clear();
		_fsAttachList.clear();
		
		//设置服务器相关信息
		_useHost=new String(useHost);
		_usePort = usePort;
		_posbupAddr = new String(posbupAddr);
		_posbupPort= posbupPort;

		if (GlobalConfig.enabled) 
		{
			GlobalConfig.batchSize=1000;
		}

		_disconNotify=false;
		
		// Hands GlobalConfig.immecKey to the parser before any frame is built.
		_rdWr.setDesKey(GlobalConfig.immecKey);
		
		try 
		{
			// The selector is opened once and kept across calls; the result is false only if
			// opening it fails.
			if (_selector == null) 
			{
				_selector = Selector.open();
			}
			
			result=true;
		} 
		catch (IOException ex) 
		{
		}
		
		return result;
	}
	
	
	
	//--------------------------------------------------------------------------------
	//发送处理缓冲区中的数据
	//--------------------------------------------------------------------------------
	private boolean _Send_Buffer(SocketChannel channel) 
	{
		//已有等待处理的请求时不再发送
		if(_requestPending!=null)
		{
			// One request at a time: a task still waiting for its reply blocks the queue, and
			// returning true keeps the connection open.
			return true;
		}
		
		//从队列中取出一个请求发送
		BaseTask req=null;
		
		synchronized(_listMutex)
		{
			req=_requestList.pollFirst();	
		}
		
		if(req==null)
		{
			Logger.logError(GlobalConfig.appName,"TcpClient::_Send no more pending pkg");
			// An empty queue counts as success for the caller.
			return true;
		}
		
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Send pkg ===============" + req.tag + "==============="+req.flags);

		// Builders append from the start of the buffer, so the last frame is discarded first.
		_sndBuffer.clear();		
		
		// A task that cannot be built is reported through _Send_Failed and dropped; the connection
		// stays open.
		if(_SendPkg(req)==false)
		{
			this._Send_Failed(req);
			return true;
		}

		// From here the task is in flight until _Send_Write or its reply frees the slot, depending
		// on its flag.
		_requestPending=req;
		// A transfer or sync is also listed before the write: its reply can come in the same read
		// as the previous request's, before _Send_Write lists it (it lists it again, unchanged).
		if(req.flags==0x0A)
		{
			((DownloadTask)req).bytesReceived=System.currentTimeMillis();
			// bytesReceived becomes the last-activity time that _Check_Idle compares with
			// idleTimeoutMs.
			_transmitList.put(((DownloadTask)req).remoteName,(DownloadTask)req);
		}
		else if(req.flags==0x0C)
		{
			((FileTransferTask)req).bytesTotal=System.currentTimeMillis();
			// bytesTotal plays the same last-activity role for syncs.
			_fsAttachList.put(((FileTransferTask)req).guid,(FileTransferTask)req);
		}
		_sndBuffer.flip();
		
		try 
		{
			// A non-blocking write may send only part of the frame; _Send_Write sends the rest on
			// the next writable event.
			int writeLength = channel.write(_sndBuffer);
			_writeBuffer=true;

			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Send buff:" + writeLength);
			return true;
			
		} 
		catch (Exception ex) 
		{
			Logger.logError(GlobalConfig.appName,"TcpClient::_Send buff failed:" + ex.toString());
			// On false, run calls _Disconnected, which requeues the in-flight task if it is marked
			// done and fails it otherwise.
			return false;
		}
	}
	
	
	
	//--------------------------------------------------------------------------------
	//构造PP的发送头部
	//--------------------------------------------------------------------------------
	private boolean _SendReq_PP(DownloadTask req) 
	{
		// If packFileHeader returns false, nothing is written; otherwise the task's tag text
		// becomes the command.
		if( FileTransferProtocol.packFileHeader(req)==false )
		{
			return false;
		}
		
		byte[] sbuffer = req.tag.getBytes();
		
		// 先将要发送的信息长度进行描述
		int iAllLen=14 + sbuffer.length;
				
		_rdWr.writeLength(_sndBuffer,iAllLen);					// Length
		_sndBuffer.put((byte)0x05);                             // Flags
		_sndBuffer.put((byte)0x0A);                             // Command
		_sndBuffer.putInt((int)_sessionId);						// SessionId
		// Param is maxConnections here, unlike _SendReq_PP_Direct, which sends rangeEnd.
		_sndBuffer.putInt(GlobalConfig.maxConnections);			// Param
		
		// 发送实际的内容
		_sndBuffer.putShort((short)sbuffer.length);				// cmd length
		_sndBuffer.put(sbuffer);								// cmd 
		
		return true;		
	}
	
	
	
	//--------------------------------------------------------------------------------
	//构造PP的发送头部，Command和Param使用请求自身的值
	//--------------------------------------------------------------------------------
	private boolean _SendReq_PP_Direct(DownloadTask req) 
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_SendReq_PP fullcmd:" + req.tag + ",offset:" + req.downloadedBytes);
		
		FileTransferProtocol.packFileHeader(req);
		
		byte[] sbuffer = req.tag.getBytes();
		int iAllLen=14 + sbuffer.length;
				
		_rdWr.writeLength(_sndBuffer,iAllLen);					// Length
		_sndBuffer.put((byte)0x05);                             // Flags
		// The Command byte is the task's own flag, which _SendPkg has limited to 0x0A, and Param
		// carries rangeEnd, the value that selected this path.
		_sndBuffer.put((byte)req.flags);                        // Command
		_sndBuffer.putInt((int)_sessionId);						// SessionId
		_sndBuffer.putInt(req.rangeEnd);						// Param
		
		_sndBuffer.putShort((short)sbuffer.length);				// cmd length
		_sndBuffer.put(sbuffer);								// cmd 
		
		return true;		
	}
	
	
	
	//--------------------------------------------------------------------------------
	//读取文件内容，构造上传数据包
	//--------------------------------------------------------------------------------
	private boolean _SendReq_UL(DownloadTask req) 
	{
		// A missing file returns false, which _Send_Failed turns into MSG_TRANS_FINISHED with
		// retryCount -1.
		File file = new File(req.localKey);
		
		if( !file.exists() )
		{
			return false;
		}
		
		// At most 4096 bytes per pass; _Send_Write pushes the task back to the queue head until
		// every byte has been sent.
		byte[] data = new byte[4096];
		int readLength;
		
		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				// Skips to the resume offset: with downloadedBytes 8192 the read covers bytes 8192
				// to 12287.
				fis.skip(req.downloadedBytes);
				readLength = fis.read(data, 0, 4096);
			}
			finally
			{
				fis.close();
			}
		}
		catch(Exception ex)
		{
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_SendReq_UL open file failed."+ex.toString());
			return false;
		}
		
		// -1 means no bytes are left at this offset, and the task fails.
		if( readLength<0 )
		{
			return false;
		}
		
		//第一个数据包前先发送传输请求头
		if( req.downloadedBytes==0 )
		{
			// fileSize comes from the file on disk, and elapsedMs is set to the same value before
			// the header is packed.
			req.fileSize=file.length();
			req.elapsedMs=req.fileSize;
			FileTransferProtocol.packFileHeader(req);
			
			byte[] sbuffer = req.tag.getBytes();
			int iAllLen=14 + sbuffer.length;
			
			_rdWr.writeLength(_sndBuffer,iAllLen);				// Length
			_sndBuffer.put((byte)0x05);                         // Flags
			_sndBuffer.put((byte)0x0A);                         // Command
			_sndBuffer.putInt((int)_sessionId);					// SessionId
			_sndBuffer.putInt(GlobalConfig.maxConnections);		// Param
			_sndBuffer.putShort((short)sbuffer.length);			// cmd length
			_sndBuffer.put(sbuffer);							// cmd 
		}
		
		// Describes this piece by remoteName, offset and length for packFileChunk, which fills
		// chunk.tag.
		AttachTask chunk = new AttachTask(req.remoteName, 0, req.downloadedBytes, (long)readLength);
		FileTransferProtocol.packFileChunk(chunk);
		
		byte[] cbuffer = chunk.tag.getBytes();
		// The chunk frame length includes the raw data: a 40-byte chunk tag with 4096 data bytes
		// gives 4150.
		int iAllLen=cbuffer.length + 14 + readLength;
		
		_rdWr.writeLength(_sndBuffer,iAllLen);					// Length
		_sndBuffer.put((byte)0x05);                             // Flags
		_sndBuffer.put((byte)0x0B);                             // Command
		_sndBuffer.putInt((int)_sessionId);						// SessionId
		_sndBuffer.putInt(GlobalConfig.maxConnections);			// Param
		_sndBuffer.putShort((short)cbuffer.length);				// cmd length
		_sndBuffer.put(cbuffer);								// cmd 
		_sndBuffer.put(data, 0, readLength);					// data
		
		// Advanced once the frame is built, before it is written; _CheckUploadResult compares it
		// with fileSize.
		req.downloadedBytes+=readLength;
		
		Logger.logVerbose(GlobalConfig.appName,"TcpClient::_SendReq_UL " + chunk.name + ",offset:" + chunk.offset + ",len:" + readLength);
		return true;
	}
	
	
	
	//--------------------------------------------------------------------------------
	//添加请求到发送队列
	//--------------------------------------------------------------------------------
	public boolean addRequest(BaseTask task)
	{
		boolean result=false;

		// Before login only tasks marked done are accepted; others get false. The login task does
		// not come through here, because _resetLink adds it directly.
		if( task.done==false && loginFlag.get()==false )
		{
			return result;
		}
		
		int size;
		
		synchronized(_listMutex)
		{
			// Appended at the tail; the lock guards the list against the network thread polling
			// it.
			_requestList.add(task);
			size=_requestList.size();
		}

		Logger.logDebug(GlobalConfig.appName,"TcpClient::AddReq (" +task.tag+") queue_size:"+size);
		
		result=true;
		return result;
	}

	
	
	//--------------------------------------------------------------------------------
	//格式化发送数据，准备发送
	//--------------------------------------------------------------------------------
	private boolean _SendReq_Json(SendMessageTask req) 
	{
		int iAllLen,sLen=0;
		
		// json格式的字符串将要发送的信息
		byte[] sendBuffers = req.tag.getBytes();
		byte[] sbuffer=null;
		
		//命令后附加的内容
		if(req.content!=null)
		{
			sbuffer = req.content.getBytes();
		}
		
		sLen=sendBuffers.length + (sbuffer==null?0:sbuffer.length);
		byte[] allBuffers=new byte[sLen];
		System.arraycopy(sendBuffers, 0, allBuffers, 0, sendBuffers.length);
		
		if(sbuffer!=null)
		{
			System.arraycopy(sbuffer, 0, allBuffers, sendBuffers.length, sbuffer.length);
		}
		
		// Flag 0x04 encrypts tag plus content with blowfishEncode; a null result fails the task.
		if( req.flags == 0x04 )//0x04时json需要加密处理
		{
			sbuffer=_rdWr.blowfishEncode(allBuffers);
			
			if(sbuffer==null)return false;
			
			//长度为8的倍数时截去加密后多出的部分
			if( allBuffers.length%8==0 && sbuffer.length>allBuffers.length )
			{
				allBuffers=new byte[allBuffers.length];
				System.arraycopy(sbuffer, 0, allBuffers, 0, allBuffers.length);
			}
			else
			{
				allBuffers=sbuffer;
			}
			
			Logger.logDebug(GlobalConfig.appName,"TcpClient::_SendReq_Json len:" + sLen + ",encode_len:" + allBuffers.length);			
		}
		else
		{
			Logger.logDebug(GlobalConfig.appName,"TcpClient::_SendReq_Json len:" + sLen + ",encode_len:" + sLen);
		}
		
		// The frame length is 14 plus sLen, the unencrypted size.
		iAllLen=14 + sLen;
		_rdWr.writeLength(_sndBuffer,iAllLen);					// Length
		_sndBuffer.put((byte)0x05);                             // Flags
				
		// The Command byte is the task's flag itself, 0x02 or 0x04.
		_sndBuffer.put((byte)(req.flags));                      // Command
		_sndBuffer.putInt((int)_sessionId);						// SessionId
		// Unlike the other builders, the command length below goes through writeLength instead of
		// putShort and counts only the tag bytes, so content can follow them.
		_sndBuffer.putInt(GlobalConfig.maxConnections);			// Param
		
		// 命令字符串的长度
		_rdWr.writeLength(_sndBuffer,sendBuffers.length);		
			
		// 发送实际的内容
		_sndBuffer.put(allBuffers);								//内容包括命令字符串及后面跟的内容信息
		
		return true;
	}
	
	
	
	//--------------------------------------------------------------------------------
	//发送命令：12(Fs_Sync)
	//--------------------------------------------------------------------------------
	private boolean _SendReq_FS_Sync(FileTransferTask req)
	{
		// Same layout as the login frame, with command 0x0C and the sync task's tag as the only
		// payload.
		int iAllLen;
				
		// json格式的字符串将要发送的信息
		byte[] sendBuffers=null;
		sendBuffers = req.tag.getBytes();	
		iAllLen=14+sendBuffers.length;

		_rdWr.writeLength(_sndBuffer,iAllLen);				// Length
		_sndBuffer.put((byte)0x05);                         // Flags
		_sndBuffer.put((byte)0x0C);                         // Command
		_sndBuffer.putInt((int)_sessionId);					// SessionId
		_sndBuffer.putInt(GlobalConfig.maxConnections);		// Param
		
		// json格式的字符串将要发送的信息
		_sndBuffer.putShort((short)sendBuffers.length);		//cmd长度
		_sndBuffer.put(sendBuffers);						//内容包括命令字符串及后面跟的内容信息
		
		return true;
	}

	
	//--------------------------------------------------------------------------------
	//发送登陆成功的消息
	//--------------------------------------------------------------------------------
	private void _Send_LoginSuccess(ConfigData config)
	{
		// Frees the slot held by the login request so queued requests can go out.
		_requestPending=null;
		_sessionId=config.startTime;
		// retry is true when a login had already succeeded before; it is sent as arg2 so the UI
		// can tell a reconnect from a first login.
		boolean retry=_loginReport;
		_loginReport=true;
		loginFlag.set(true);
		
		Logger.logError(GlobalConfig.appName, "TcpClient_Login success! retry=" + retry);
		
		// The connected address and port travel back to the UI in config.remark and config.count.
		config.remark=Fun.copyString(_connectedHost);
		config.count=_connectedPort;
		
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.LOGIN_RET.ordinal(), 1, retry?1:0, config);
		_handler.sendMessage(msgLV);
	}

	
	
	//--------------------------------------------------------------------------------
	// 发送失败时通知上层
	//--------------------------------------------------------------------------------
	private void _Send_Failed(BaseTask req)
	{
		Logger.logError(GlobalConfig.appName,"TcpClient::_SendPkg_Failed !!!!!!!!!!!!!!!!!");
		
		// retryCount -1 is the failure marker every receiver checks.
		req.retryCount = -1;
		
		// The message depends on the flag: 0x0A sends MSG_TRANS_FINISHED, 0x0C the task's own
		// event, 0x02 and 0x04 send REQ_REPLY; other flags, such as heartbeats, send nothing.
		if (req.flags==0x0A)
		{
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_FINISHED.ordinal(),0,0, req);
			_handler.sendMessage(msgLV);					            // 通知操作完成
		}
		else if (req.flags==0x0C)
		{
			Message msgLV = _handler.obtainMessage(req.event.ordinal(), 0,0, req);
			_handler.sendMessage(msgLV);					            // 回传错误结束
		}
		else if ((req.flags==0x02) || (req.flags==0x04))
		{
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.REQ_REPLY.ordinal(), req);
			_handler.sendMessage(msgLV);					            // 回传错误结束
		}
	}

	
	
	//--------------------------------------------------------------------------------
	//数据写出后的处理
	//--------------------------------------------------------------------------------
	private void _Send_Write(SocketChannel channel) 
	{
		// After a short write, the rest of the packet goes out first and write interest is kept.
		if(_writeBuffer && _sndBuffer.hasRemaining())
		{
			try
			{
				// This write may also be partial; returning here keeps _writeBuffer set so _wait
				// keeps asking for write events.
				channel.write(_sndBuffer);
				_nChRW=System.currentTimeMillis();
				return;
			}
			catch(IOException ex)
			{
				// On an IOException the rest of the frame is dropped and processing continues as
				// if the write had finished.
				Logger.logError(GlobalConfig.appName,"TcpClient::_Send_Write failed:" + ex.toString());
			}
		}
		
		_writeBuffer=false;
		
		_nChRW=System.currentTimeMillis(); // 记录写过的时间
		
		_sndBuffer.clear();
		
		// With nothing in flight only the reset above was needed.
		if(_requestPending==null)
		{
			return;
		}
		
		// Transfers and syncs give up the in-flight slot as soon as they are written, so other
		// requests can go out while their data comes back; only JSON requests (0x02, 0x04) keep
		// the slot until a reply.
		if(_requestPending.flags==0x0A)
		{
			DownloadTask task=(DownloadTask)_requestPending;
			_requestPending=null;
			task.bytesReceived=_nChRW;
			
			if(task.cancelled==false)
			{
				task.cancelled=true;
				_transmitList.put(task.remoteName,task);
			}

			_transmitList.put(task.remoteName,task); // 添加到传送列表中,用于确认服务器的返回值
			
			// For an upload each written chunk either completes the task or puts it back in the
			// queue; _CheckUploadResult also sends at most one progress report per second.
			if( task.isNew==false )
			{
				boolean bCompleted=_CheckUploadResult(task,_nChRW);

				if( bCompleted==true ) // 上传完成
				{
					return;
				}
				
				synchronized(_listMutex)
				{
					_requestList.push(task); // 还未完成，将要上传的内容重新加入到队列头部，用于处理下次上传
				}
			}
		}
		else if(_requestPending.flags==0x0C)
		{
			FileTransferTask task=(FileTransferTask)_requestPending;
			_requestPending=null;
			task.bytesTotal=_nChRW;
			_fsAttachList.put(task.guid, task); // 添加到传送列表中,用于确认服务器的返回值
		}
		else if(_requestPending.flags==0x02 || _requestPending.flags==0x04 )
		{
			// 保留等待服务器的应答
		}
		else
		{
			// Any other flag, such as a heartbeat, is done once written.
			_requestPending=null;
		}
	}
	
	
	
	//==========================================================================================================
	//从网络缓冲区解析一个完整的数据包，返回消耗的长度，0表示没有完整的包，负数表示错误
	//==========================================================================================================
	private final int _Read_PkgParser(SocketChannel various)
	{
		// parsePacket returns null when no whole packet is buffered or the data is bad; hasError
		// tells these apart, giving -1 (disconnect) or 0 (wait for more bytes).
		LoginReply login = _rdWr.parsePacket(_recvBuffer);
		
		if (login==null)
		{
			return _rdWr.hasError ? -1 : 0;
		}
			
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_PkgParser -----------------" + login.command + "-----------------" + (int)login.type);
			
		// A param below requestTimeoutMs marks an ordinary packet dispatched by type; at or above
		// it only transfer data, transfer headers and the Inform or Session controls are accepted.
		if (login.param < GlobalConfig.requestTimeoutMs) 
		{
			if ((login.type==0x03) || (login.type==0x05)) 
			{
				this._Read_JsonReply(login);
			}
			else if ((login.type==0x02) || (login.type==0x04)) 
			{
				this._Read_Push(login);
			}
			else if (login.type==0x0b) 
			{
				this._Read_Download_C(login);
			}
			else if (login.type==0x0d) 
			{
				this._Read_Sync_Data(login);
			}
			else if (login.type==0x0A) 
			{
				this._Read_Download(login);
			}
			else if (login.type==0x0C) 
			{
				this._Read_Sync_Rsp(login);
			}
			else if (login.type==0x00) 
			{
				this._Read_Failed(login);
			}
			else 
			{
				// An unknown type returns -2, which _Read_Buffer treats like any negative result
				// and disconnects.
				return -2;
			}
			
			// Returns the bytes consumed; _Read_Buffer keeps parsing while this is positive.
			return login.consumed;
		}
		
		if (login.type==0x0b) 
		{
			this._Read_Download_C(login);
		}
		else if (login.type==0x0A) 
		{
			this._Read_Download(login);
		}
		else if ((login.type==0x02) || (login.type==0x04)) 
		{
			this._Read_Control(login);
		}
		else 
		{
			return -2;
		}
		
		return login.consumed;
	}
	
	

	//============================================================
	//处理接收Json服务器返回内容的处理
	//============================================================
	private void _Read_JsonReply(LoginReply login)
	{
		//如果没有等待处理的发送请求项目
		if (_requestPending==null) 
		{
			// A reply with nothing in flight is dropped.
			return;
		}
		
		// A reply that does not belong to a JSON request leaves _requestPending as it is.
		if ((_requestPending.flags != 0x02) && (_requestPending.flags != 0x04)) 
		{
			Logger.logError(GlobalConfig.appName,"TcpClient::_Read_JsonReply but PENDING is not JSON_REQ:"+_requestPending.flags);
			return; 
		}
		
		// 清空等待请求标志
		SendMessageTask req=(SendMessageTask)_requestPending;
		_requestPending=null;
				
		// Tasks with no component or an UNKNOWN event want no answer: the slot is freed but
		// nothing is sent.
		if (req.component == GlobalConfig.ComponentType.NONE || req.event == GlobalConfig.EventType.UNKNOWN)
			return; // 不接受服务器返回
				
		// The server status becomes retryCount: Success 0, NotModified and NoContent 1, anything
		// else -1, the same codes finishDownload uses.
		if (login.command.equals("Success"))
		{
			req.retryCount = 0;
		}
		else if (login.command.equals("NotModified"))
		{
			req.retryCount = 1;
		}
		else if (login.command.equals("NoContent"))
		{
			req.retryCount = 1;
		}
		else
		{
			req.retryCount = -1;
		}
				
		// SERVICE requests get their own event, all others REQ_REPLY; remark is set after
		// obtainMessage but before sendMessage, so the receiver sees the body.
		if (req.component == GlobalConfig.ComponentType.SERVICE)
		{
			Message msgLV = _handler.obtainMessage(req.event.ordinal(), 0,0,req);
			req.remark=login.body;
			
			_handler.sendMessage(msgLV);
		}
		else
		{
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.REQ_REPLY.ordinal(), req);
			req.remark=login.body;
			
			_handler.sendMessage(msgLV);
		}
	}
	
	
	

	//================================服务器推送的命令分发==================================================
	private void _Read_Push(LoginReply login)
	{
		// Dispatches by command name; unknown names are ignored.
		if (login.command.equals("Msg"))
		{
			_Read_Push_Msg(login.body);
		}
		else if (login.command.equals("UsChg"))
		{
			_Read_Push_UsChg(login.body);
		}
		else if (login.command.equals("Inform"))
		{
			_Read_Push_Inform(login.body,login.param);
		}
		else if (login.command.equals("ContentModify"))
		{
			_Read_Push_ContentModify(login.body);
		}
		else if (login.command.equals("QueryUInfo"))
		{
			_Read_Push_QueryUserInfo(login.body);
		}
		else if (login.command.equals("ComModify"))
		{
			_Read_Push_StructModify(login.body);
		}
		else if (login.command.equals("UInfoChg"))
		{
			_Read_Push_ChgUInfo(login.body);
		}
		else if (login.command.equals("SysMsg"))
		{
			_Read_Push_SysMsg(login.body);
		}
		else if (login.command.equals("Session"))
		{
			_Read_Push_Session(login);
		}
		else if (login.command.equals("Kickoff"))
		{
			_Read_Push_Kickoff(login.body);
		}
		else if (login.command.equals("WebMsg"))
		{
			_Read_Push_WebMessage(login.body);
		}
	}
	
	

	
	//================================Read_StructModify处理==================================================
	private void _Read_Push_StructModify(String body)
	{		
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_StructModify");
		
		StructModify info=ServerPushProtocol.parseStructModify(body);

		// A body that does not parse is dropped without a message.
		if (info==null)
			return;
		
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.PUSH_STRUCT_MODIFY.ordinal(), info);
		_handler.sendMessage(msgLV);		
		
		return;		
	}
	
	

	//================================WebMsg处理==========================================================
	private void _Read_Push_WebMessage(String cmd)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_WebMsg");
		
		FileInfo atInfo=ServerPushProtocol.parseWebMessage(cmd);
				
		// A null result or a localName of "0" drops the message.
		if (atInfo == null || atInfo.localName.equals("0"))
			return;
		
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.WEBMSG_RECV.ordinal(), atInfo);
		msgLV.arg1 = 0;
		_handler.sendMessage(msgLV);				
	}
	
	
	

	//================================Read_Push_QueryUserInfo处理===================================================
	private void _Read_Push_QueryUserInfo(String jCommand)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_QueryUInfo");
		
		MessageInfo info=ServerPushProtocol.parseUserInfo(jCommand);
		
		// Logged and dropped when the body does not parse.
		if( info==null )
		{
			Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_QueryUInfo invalid_pkg");
			return;
		}
		
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_QUERY_UINFO.ordinal(), info);
		_handler.sendMessage(msgLV);		
				
	}
	
	
	

	//================================对上传下载请求的应答处理input:null output:null============================
	private void _Read_Download(LoginReply login)
	{
		// Matches the server's header reply to a waiting task by remoteName; replies for unknown
		// or already finished tasks are dropped.
		DownloadTask task=FileTransferProtocol.unpackFileHeader(login.command);
	
		if ( task==null )
		{
			return;
		}
		
		DownloadTask src = _transmitList.get(task.remoteName); // 从缓冲中找到对应的任务
		
		if (src == null)
		{
			return;
		}
		
		long nowTime = System.currentTimeMillis();
		
		// Any reply refreshes the time _Check_Idle compares against.
		src.bytesReceived = nowTime;
		
		// For an upload only a priority 0 reply matters, and it ends the upload as failed; other
		// replies only keep it alive.
		if( src.isNew==false )
		{
			if(task.priority==0)
			{
				finishUpload(src,false);
			}
						
			return;
		}
		
		// For a download, priority 0 or a server offset that differs from the local one ends it as
		// failed.
		if(task.priority==0 || src.downloadedBytes!=task.downloadedBytes )
		{
			finishDownload(src,false,false);
			return;
		}

		// Before any bytes arrive, a matching lastModified and fileSize finish the task as not
		// modified: retryCount 1 and the temp file is deleted.
		if(src.downloadedBytes==0 && src.lastModified==task.lastModified )
		{
			if(src.fileSize==task.fileSize)
			{
				finishDownload(src,true,true);
				return;
			}
		}
			
		// Otherwise the server's size and time are adopted, and _Read_Download_C fills the temp
		// file until fileSize is reached.
		src.fileSize=task.fileSize;
		src.lastModified=task.lastModified;
			
		// Background progress at most once a second; totalBytes holds the last report time.
		if(src.background==true && nowTime>src.totalBytes+1000 )
		{
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Read_Download report");
			src.totalBytes=nowTime;
					
			ProgressInfo info = new ProgressInfo(src);
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, info);
			_handler.sendMessage(msgLV);
		}
		
		return;
	}
	
	
	

	//================================推送的新消息处理==========================================================
	private void _Read_Push_Msg(String body)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_Msg");
		
		Message2 msg = MessageProtocol.unpackMessage(body);
		
		// A message without a chat id is dropped.
		if(msg==null||msg.chatId.length()<=0)
		{
			return;
		}
		
		// With status bit 2 set the message is only forwarded; otherwise a BaseTask tagged "1|"
		// plus the sender name is queued before forwarding.
		if ((msg.status & 2) != 0)
		{
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_RECV.ordinal(), msg);
			_handler.sendMessage(msgLV);
		}
		else
		{
			BaseTask req=new BaseTask();
			req.tag="1|"+msg.senderName;
			
			//加入到主动签收队列
			this.addRequest(req);
			
			// msgType 2 gets an alarmInfo whose reason text comes from the application's string
			// resources.
			if (msg.msgType == 2)
			{
				msg.alarmInfo=new Message2.AlarmInfo();
				msg.alarmInfo.reason=this._iMApp.getString(R.string.msg_alarm);
			}
				
			// 通知界面新消息到达
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_RECV.ordinal(), 0, 0, msg);
			_handler.sendMessage(msgLV);
		}
	}

	
	
	
	//================================PUSH_Inform事件输出生input:null output:null
	private void _Read_Push_Inform(String jCommand,long iParam)
	{		
		SyncData info=InformProtocol.parseInform(jCommand);

		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_Inform type:" +(int)info.flagShort);
		// The packet's param is stored as version on the parsed data.
		info.version=iParam;

		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.INFORM_RECV.ordinal(), info);
		_handler.sendMessage(msgLV);
		
		return;		
	}
	
	
	
	
	//================================PUSH_UInfoChange处理==================================================
	private void _Read_Push_ChgUInfo(String jCommand)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_ChgUInfo");

		Slot slot=ServerPushProtocol.parseChangedUserInfo(jCommand);
		
		// A time of 0 suppresses the message.
		if( slot.time==0 )
			return;
		
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.PUSH_UINFO_CHG.ordinal(), slot);
		_handler.sendMessage(msgLV);		
				
	}
	
	
	
	

	//================================PUSH_USChg事件输出生input:null output:null
	private void _Read_Push_UsChg(String jCommand)
	{
		MessageInfo info=ServerPushProtocol.parseUserScopeChange(jCommand);

		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_UsChg uid:"+info.sendTime);
		
		// A sendTime of 0 suppresses the message.
		if( info.sendTime==0 )
			return;
	
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.USCHG_RECV.ordinal(), info);
		_handler.sendMessage(msgLV);	
						
	}
	

	
	//================================_Read_ContentModify处理==================================================
	private void _Read_Push_ContentModify(String jCommand)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_ContentModify");
		
		// The body is forwarded as a raw string without parsing.
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.PUSH_CONTENT_MODIFY.ordinal(), jCommand);
		_handler.sendMessage(msgLV);		
	}
	
	

	
	//================================PUSH_SysMsg事件处理========================================================
	private void _Read_Push_SysMsg(String jCommand)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_SysMsg");
		
		Progress info=ServerPushProtocol.parseSysMessage(jCommand);

		// A body that does not parse is dropped.
		if( info==null )
			return;
			
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.PUSH_SYSMSG.ordinal(), info);
		_handler.sendMessage(msgLV);
	}
	
	
	
		
	//================================PUSH_Kickoff事件处理========================================================
	private void _Read_Push_Kickoff(String jCommand)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_Kickoff");
		
		// 通知上层退出
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.QUIT.ordinal(), 0, 1);
		_handler.sendMessage(msgLV);
	}
	
	

	//================================PUSH_Session事件处理========================================================
	private void _Read_Push_Session(LoginReply login)
	{
		Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read_Push_StaticGroup");
		
		GroupEntry group=GroupProtocol.parseSession(login);
		
		// A body that does not parse is dropped.
		if( group==null )
			return;
			
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.PUSH_SESSION.ordinal(), group);
		_handler.sendMessage(msgLV);		
	}

	
	
	//================================ Read_Control 事件处理==================================================
	private void _Read_Control(LoginReply login)
	{
		// Control path for packets whose param reached requestTimeoutMs: only Inform and Session
		// are handled; other commands are dropped.
		if (login.command.equals("Inform"))
		{
			_Read_Push_Inform(login.body,login.param);
		}
		else if (login.command.equals("Session"))
		{
			_Read_Push_Session(login);
		}
	}
	
	
	

	//================================对下载数据包的处理input:null output:null=====
	private void _Read_Download_C(LoginReply login)
	{
		// Each chunk names its task and offset; a chunk whose name matches no waiting task is
		// dropped.
		AttachTask info=FileTransferProtocol.unpackFileChunk(login.command);
		
		if( info==null )
		{
			return;
		}
		
		DownloadTask task=_transmitList.get(info.name);
		
		if( task==null )
			return;
		
		long nowTime=System.currentTimeMillis();
		
		task.bytesReceived=nowTime;

		// Empty data or an offset other than the bytes written so far fails the whole download:
		// expecting 8192 but getting offset 4096 ends it.
		if( login.data==null || login.data.length<=0 || task.downloadedBytes!=info.offset)
		{
			finishDownload(task,false,false);				
			return;
		}
		
		File ftemp = new File(task.tempPath);
			
		try
		{
			// The first chunk (downloadedBytes 0) truncates the temp file; later chunks append.
			FileOutputStream fos = new FileOutputStream(ftemp,task.downloadedBytes!=0);
			try
			{
				fos.write(login.data);
			}
			finally
			{
				fos.close();
			}
		}
		catch(Exception ex)
		{	
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Read_Download open file failed."+ex.toString());
			finishDownload(task,false,false);				
			return;
		}
		
		task.downloadedBytes+=login.data.length;
				
		// Reaching fileSize copies the temp file to localKey and finishes with retryCount 0.
		if( task.downloadedBytes>0 && task.downloadedBytes>=task.fileSize )
		{
			finishDownload(task,true,false);
			return;
		}
					
		// Same once-a-second throttle as in _CheckUploadResult, with totalBytes as the last report
		// time.
		if(task.background==true && nowTime>task.totalBytes+1000 )
		{
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Read_Download report");
			task.totalBytes=nowTime;
							
			ProgressInfo prog = new ProgressInfo(task);
			Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, prog);
			_handler.sendMessage(msgLV);
		}
	}
	
	

	
	//服务器返回失败的处理
	private void _Read_Failed(LoginReply login)
	{
		// A type 0 packet fails whatever request is in flight, sending its own event with
		// retryCount -1; with nothing in flight it is ignored.
		if(_requestPending==null)
		{
			return;
		}
		
		BaseTask task=_requestPending;
		_requestPending=null;
		
		Logger.logError(GlobalConfig.appName,"TcpClient::_Read_Failed !!!!!!!!!!!!!!!!!");
		
		task.retryCount = -1;
		
		Message msgLV = _handler.obtainMessage(task.event.ordinal(), task);
		_handler.sendMessage(msgLV);  // 回传错误结束
	}
	
	
	
	private void finishUpload(DownloadTask task,boolean bResult)
	{
		// Both callers pass false; successful uploads are reported by _CheckUploadResult instead.
		_transmitList.remove(task.remoteName);
		task.retryCount = bResult?0:-1;
		
		Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Read_Trans_UploadFinish ret:"+task.retryCount);
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_FINISHED.ordinal(),0 ,0,task);
		_handler.sendMessage(msgLV);
	}
	
	
	
	//retryCount  -1:失败  1:成功但未修改  0:成功
	private void finishDownload(DownloadTask task,boolean bResult,boolean bNoModify)
	{
		_transmitList.remove(task.remoteName);
		File ftemp = new File(task.tempPath);
		
		if(bResult==false)
		{
			task.retryCount = -1;
			// Failure deletes both the temp file and the local file.
			ftemp.delete();
			new File(task.localKey).delete();
		}
		else if(bNoModify)
		{
			task.retryCount = 1;
			ftemp.delete();
			// lastModified is in seconds and setLastModified takes milliseconds: 1234 becomes
			// 1234000.
			new File(task.localKey).setLastModified(task.lastModified*1000);
		}
		else
		{
			task.retryCount = 0;
			// Success copies the temp file over localKey before stamping its time.
			Fun.copyFile(task.tempPath,task.localKey,true);
			new File(task.localKey).setLastModified(task.lastModified*1000);
		}
		
		Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Trans_DownloadFinish ret:"+task.retryCount);
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_FINISHED.ordinal(), 0,0,task);
		_handler.sendMessage(msgLV);
	}
	
	
	
	/**
	 * Ends a sync: removes it from _fsAttachList, deletes its file and sets retryCount -1 on
	 * failure (0 otherwise), and sends the task's own event.
	 */
	private void finishSync(FileTransferTask task,boolean bResult)
	{
		_fsAttachList.remove(task.guid);
		task.retryCount = 0;
		
		if(bResult==false)
		{
			new File(task.fileName).delete();
			task.retryCount = -1;					
		}
		
		Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Sync_Finish ret:"+task.retryCount);
		Message msgLV = _handler.obtainMessage(task.event.ordinal(), 0,0,task);
		_handler.sendMessage(msgLV);
	}
	
	
	
	//============================================================
	//文件同步请求的应答处理
	//============================================================
	private void _Read_Sync_Rsp(LoginReply login)
	{
		FileTransferTask task=SyncProtocol.parseSyncResponse(login.command);
		
		if( task==null )
			return;
		
		FileTransferTask src=(FileTransferTask)_fsAttachList.get(task.guid);
		
		if( src==null )
			return;
		
		src.bytesTotal=System.currentTimeMillis();
		
		// status -1 fails the sync, status 1 completes it, and any other value starts the data
		// phase below.
		if( task.status==-1 )
		{
			finishSync(src,false);
			return;
		}
		
		if( task.status==1 )
		{
			finishSync(src,true);
			return;
		}
		
		// modifiedTime becomes the first expected offset (bytesDone) and uploadOffset the end;
		// _Read_Sync_Data checks chunks against both.
		src.modifiedTime=task.modifiedTime;
		src.uploadOffset=task.uploadOffset;
		src.bytesDone=src.modifiedTime;
	}
	
	
	
	//============================================================
	//文件同步数据的处理
	//============================================================
	private void _Read_Sync_Data(LoginReply login)
	{
		ScheduleTask task=SyncProtocol.parseSyncOffset(login.command);
		
		if( task==null )
			return;
		
		// Matches the chunk by sessionKey against the waiting syncs.
		FileTransferTask src=(FileTransferTask)_fsAttachList.get(task.sessionKey);
		
		if( src==null )
			return;
		
		src.bytesTotal=System.currentTimeMillis();
		
		// A chunk is accepted only with data, an offset (delay) equal to bytesDone and a declared
		// length (repeat) equal to the data size; anything else fails the sync and deletes its
		// file.
		if( login.data==null || login.data.length<=0 || src.bytesDone!=task.delay || task.repeat!=login.data.length )
		{
			finishSync(src,false);				
			return;
		}
		
		RandomAccessFile fWrite;
		
		try 
		{
			// Mode "rw" creates the file if missing, and seeking to bytesDone writes each chunk in
			// place without truncating.
			fWrite = new RandomAccessFile(src.fileName, "rw");
			try
			{
				fWrite.seek(src.bytesDone);
				fWrite.write(login.data);
			}
			finally
			{
				fWrite.close();
			}
		} 
		catch (Exception ex) 
		{	
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Read_SyncData open file failed."+ex.toString());
			
			finishSync(src,false);				
			return;
		}
		
		src.bytesDone+=login.data.length;
		
		// Done once bytesDone reaches uploadOffset: from 0 to 10000 with chunks of 4096, 4096 and
		// 1808, the third one finishes it.
		if(src.bytesDone>=src.uploadOffset)
		{
			finishSync(src,true);
		}
	}
	
	
	//--------------------------------------------------------------------------------
	//从网络读取数据，未登录时先处理登录应答，然后调用_Read_PkgParser逐个解析数据包
	//返回值：false(需要断开连接)/true(正常结束)
	//--------------------------------------------------------------------------------
	private boolean _Read_Buffer(SocketChannel various) 
	{
		int readLength;
		
		try 
		{
			// read() appends to _recvBuffer; -1 means the server closed the stream.
			readLength = various.read(_recvBuffer);
			
	        if ( readLength < 0) 
	        {
	        	Logger.logDebug(GlobalConfig.appName,"TcpClient::_Read from socket:" + readLength);
	        	return false;
			}
		} 
		catch (Exception ex) 
		{
			Logger.logVerbose(GlobalConfig.appName,"TcpClient::_Read failed:" + ex.toString());
	        return false;
		}

		_nChRW=System.currentTimeMillis();

		Logger.logError(GlobalConfig.appName,"TcpClient::_Read from socket:" + readLength);
		
		// Nothing is parsed until the parser reports a positive packet length.
		int iBuffPos=_rdWr.peekPacketLength(_recvBuffer);
		
		if( iBuffPos<=0 )
		{
			return true;
		}
		
		// Before login the first packet must answer the in-flight Login task; anything else ends
		// the connection as a failed login.
		if( loginFlag.get()==false )
		{
			if( _requestPending==null || _requestPending.tag.equals("Login")==false )
			{
				Logger.logError(GlobalConfig.appName,"TcpClient::_Read first_req_is_not_login");
				
				this.notifyLoginFailed(false,false,true,false,false);
		        return false;
			}			
			
			// Only this one packet is parsed here; after a successful login the loop below handles
			// any packets that followed it in the buffer.
			LoginReply login=_rdWr.parsePacket(_recvBuffer);
			
			if(login==null)
			{
				this.notifyLoginFailed(false,false,true,false,false);
		        return false;
			}
			
			if( login.command.equals("Success") )// 登录成功
			{
				ConfigData config=LoginProtocol.parseLoginReply(login);
				
				if( config==null)
				{
					this.notifyLoginFailed(false,true,false,false,false);
		            return false;
				}
				
				// The login is accepted only when errorPassword is the string "success".
				if( config.errorPassword.equals("success")==false ) // 登录失败
				{
					this.notifyLoginFailed(true,false,false,false,false);
		            return false;
				}
				
				// Values below 3780 are reported with the serverOld flag.
				if(config.loginType<3780)//服务器版本过旧
				{
					this.notifyLoginFailed(false,false,false,false,true);
					return false;
				}
				
				_Send_LoginSuccess(config);
			}
			else if(login.command.equals("VerTooOld")) // 版本不对
			{
				this.notifyLoginFailed(false,false,false,true,false);
		        return false;
			}
			else if( login.command.equals("Failed") ) // 登录错误
			{
				this.notifyLoginFailed(true,false,false,false,false);	
				return false;
			}
			else
			{
				// Any other reply command is reported as a protocol error.
				this.notifyLoginFailed(false,true,false,false,false);
		        return false;
			}
		}

		//循环读取所有的数据
		while( true )
		{
			// Parses until no whole packet remains (0) or an error (negative) asks for a
			// disconnect.
			int nResult=_Read_PkgParser(various);
			
			if( nResult<0 )
			{
		        return false;
			}
			else if(nResult==0)
			{
		        break;
			}
		}
		
		return true;
	}
	
	
	
	//------------------------------
	//登陆失败通知
	//------------------------------
	private void notifyLoginFailed(boolean passwordError,boolean protocolError,boolean autologinFailed,boolean versionTooOld,boolean serverOld)
	{
		// Every login failure stops the thread: running is cleared so run exits after
		// _Disconnected, and _disconNotify keeps CONNECTION_LOST from being sent.
		_requestPending=null;
		Logger.logVerbose(GlobalConfig.appName,"TcpClient_Login failed!");
		_disconNotify=true;
		loginFlag.set(false);
		running.set(false);
		
		// Exactly one of these flags is true in each call, telling the UI which failure happened.
		Bundle bd = new Bundle();
		bd.putBoolean("PwdErr", passwordError);
		bd.putBoolean("ProtocolErr", protocolError);
		bd.putBoolean("NetFailed", autologinFailed);
		bd.putBoolean("VerTooOld", versionTooOld);
		bd.putBoolean("ServerOld", serverOld);

		// arg1 0 marks failure (success sends 1), and arg2 tells whether a login had succeeded
		// before.
		Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.LOGIN_RET.ordinal(), 0,_loginReport?1:0);
		msgLV.setData(bd);
		_handler.sendMessage(msgLV);
	}
	
	
	
	//------------------------------
	//连接成功后重置状态并加入登录请求
	//------------------------------
	private void _resetLink(String useHost,int usePort)
	{
		_connectedHost=useHost;
		_connectedPort=usePort;
		_useBackupHost=false;
		_switchBackupHost=false;
		_disconNotify=false;
		_writeBuffer=false;
		
		_sndBuffer.clear();
		// A limit of 0 leaves nothing remaining, so _Send_Write sees no partial frame left from
		// the old connection.
		_sndBuffer.limit(0);
		_recvBuffer.clear();
		
		synchronized(_listMutex)
		{
			// The login goes to the head, ahead of any tasks kept from before the drop.
			_requestList.addFirst(_pendingLogin);
		}
		
		_requestPending=null;
	}

	
	//--------------------------------------------------------------------------------
	//网络断开处理，清理连接并通知上层
	//--------------------------------------------------------------------------------
	private void _Disconnected() 
	{
		// Resets the address cycle: the next connect tries the primary with the 6-second wait.
		_connRetry=6;
		_useBackupHost=false;
		_switchBackupHost=false;

		Logger.logDebug(GlobalConfig.appName, "++++++++++++TcpClient::_Disconnected++++++++++++");
		
		if (_channel != null) 
		{
			try
			{
				_channel.close();
			}
			catch(IOException ex)
			{
				Logger.logDebug(GlobalConfig.appName,"TcpClient::_Disconnected error:" + ex.toString());
			}
			_channel = null;
		}

		synchronized(_listMutex)
		{
			// An unsent login at the head is removed because _resetLink adds it again on
			// reconnect.
			BaseTask first=_requestList.peek();
			
			if(first!=null && first.tag!=null && first.tag.equals("Login"))
			{
				_requestList.poll();
			}
		}

		// The in-flight request, unless it is the login: tasks marked done go back to the head to
		// be resent after the next login; others are failed to the handler.
		if(_requestPending!=null && _requestPending.tag!=null && !_requestPending.tag.equals("Login"))
		{
			if(_requestPending.done==false)
			{
				this._Send_Failed(_requestPending);
			}
			else
			{
				synchronized(_listMutex)
				{
					_requestList.addFirst(_requestPending); //重新放到队列头部
				}
			}
		}

		_requestPending=null;
		
		// Only the first disconnect after a connect or configure is reported; login failures set
		// _disconNotify first, so they send no CONNECTION_LOST.
		if(_disconNotify==false)
		{
			_disconNotify=true;
			
			// When logged in, the queue is filtered the same way: tasks marked done stay in order,
			// others are failed.
			if( loginFlag.get()==true )
			{
				synchronized(_listMutex)
				{
					LinkedList<BaseTask> failed = new LinkedList<BaseTask>(_requestList);
					_requestList.clear();
				
					while (failed.size()>0)
					{
						BaseTask req=failed.poll();
						
						if (req.done==true)
						{
							_requestList.add(req);//可重发的任务，回加到请求列表中
						}
						else
						{
							this._Send_Failed(req);	
						}
					}
				}
				
				Message msgLV = _handler.obtainMessage(GlobalConfig.EventType.CONNECTION_LOST.ordinal());
				_handler.sendMessage(msgLV);
			}
		}
		
		// With loginFlag false, addRequest refuses tasks not marked done until the next login.
		loginFlag.set(false);
	}
	
	
	
	//--------------------------------------------------------------------------------
	//检测请求的读写超期情况
	//--------------------------------------------------------------------------------
	private void _Check_Idle(long ltime) 
	{
		//监测上传下载指令的等待超时
		ArrayList<DownloadTask> failedNPP=new ArrayList<DownloadTask>();
		
		// Timed-out tasks are collected first and finished afterwards, because finishUpload and
		// finishDownload remove entries from the map being iterated.
		for(Map.Entry<String, DownloadTask> entry:_transmitList.entrySet())
		{
			DownloadTask task=entry.getValue();
			
			// With idleTimeoutMs 30000 and last activity at 100000, a time of 130001 marks the
			// task as timed out.
			if(ltime>task.bytesReceived+GlobalConfig.idleTimeoutMs)
			{
				failedNPP.add(task);
			}
		}
		
		for(int i=0;i<failedNPP.size();i++)
		{
			DownloadTask task=failedNPP.get(i);
			
			// Uploads (isNew false) and downloads each end through their own finish method, both
			// as failures.
			if(task.isNew==false)
			{
				finishUpload(task,false);
			}
			else
			{
				finishDownload(task,false,false);
			}
		}
		
		//监测文件同步指令的超时
		ArrayList<FileTransferTask> failedFS_AT=new ArrayList<FileTransferTask>();
		
		for(Map.Entry<String, FileTransferTask> entry:_fsAttachList.entrySet())
		{
			FileTransferTask task=entry.getValue();
				
			// Same timeout test for syncs, using bytesTotal as the last activity time; each one
			// ends as failed through finishSync.
			if(ltime>task.bytesTotal+GlobalConfig.idleTimeoutMs)
			{
				failedFS_AT.add(task);
			}
		}
			
		for(int i=0;i<failedFS_AT.size();i++)
		{
			FileTransferTask task=failedFS_AT.get(i);	
			this.finishSync(task,false);
		}
	}
}
