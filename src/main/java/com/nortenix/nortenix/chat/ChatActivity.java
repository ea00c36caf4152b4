/*
 * Drives a single chat conversation screen. It resolves a session from the launching Intent's xid,
 * dept and member extras and pages the session's history in from the database component through
 * Handler messages. It also sends text, alarm, picture, location, voice and file messages. Each
 * outgoing message is built with session.newMessage and shown at once through ChatLogAdapter, then
 * either queued on the session or handed to the background service as a DownloadTask. The input
 * area switches among five modes through setMode, which decides which panels and buttons are
 * visible. selectedMsg is shared state: showMsgMenu or selectMessage must set it before dialog
 * actions such as deleteMsg, copyMsg or downloadMessage can act on it.
 */
package com.nortenix.nortenix.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileOpener;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.externView.ActivityText;
import com.nortenix.nortenix.mainView.ActivityUseInfo;
import com.nortenix.other.MsgDialogs;
import app.protocol.GroupEntry;
import app.protocol.Message2;
import app.protocol.Message2.FileTransferInfo;
import app.protocol.Message2.PicInfo;
import app.protocol.Message2.SoundInfo;
import app.protocol.Message2.TextInfo;
import app.session.ImageManager;
import app.session.MessageCenter;
import app.session.Session;
import app.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 聊天消息界面
 */
public class ChatActivity extends Activity 
{	
	//请求界面                  
	protected static int REQUEST_CAMERA = 1000;   //拍照请求
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the group-edit screen
	 * opened by openGroupModify uses the literal 1 instead, which is not one of these codes.
	 */
	protected static int REQUEST_FILE = 1001;     //文件选择请求
	protected static int REQUEST_PICTURE = 1002;  //图片选择请求
	protected static int REQUEST_MAP = 1003;      //地图选取请求	
	
	//输入模式           
	protected static int MODE_NONE = 0;           //收起输入法，收起工具条
	/**
	 * Input modes stored in mode and applied by setMode; onCreate seeds mode with -1 so that the
	 * first setMode(MODE_NONE) is not skipped as a repeat.
	 */
	protected static int MODE_TEXT = 1;           //显示表情按钮和输入框
	protected static int MODE_FACE = 2;           //显示表情面板
	protected static int MODE_SOUND = 3;          //显示录音面板，收起输入法
	protected static int MODE_EXT = 4;            //显示工具面板，收起输入法
                                               
	//输入区域	
	private LinearLayout txtPanel;    //文本模式主面板
	Button btnExt;                    //功能按钮
	Button btnFace;                   //表情按钮
	Button btnSound;                  //语音按钮
	EditText inputText;               //聊天文本输入框
	Button btnSend;                   //发送消息按钮
	
	//录音区域 	
	private LinearLayout soundPanel;  //录音主面板
	Button btnSoundCancel;            //取消录音
	Button btnSoundTime;              //录音倒计时
	Button btnSoundSend;              //发送语音
	
	//工具按钮面板	
	private LinearLayout extPanel;    //功能按钮面板	
	Button btnFile;                   //文件发送	
	TextView tvFile;
	Button btnPic;                    //选择图片发送	
	TextView tvPic;
	Button btnShot;                   //拍照发送	
	TextView tvShot;
	Button btnShake;                  //震动	
	TextView tvShake;
	Button btnMap;                    //地理位置发送	
	TextView tvMap;
	
	//表情面板	
	private HorizontalScrollView facePanel;   //表情面板	
	GridView gridFaces;               //表情图标
		
	private IMApplication app;	
	private ImageView headView;      //用户头像
	private TextView nameView;       //用户昵称
	private TextView signView;       //用户签名	
	
	ImageView settingButton;         //菜单按钮	
	private LinearLayout loadingView;//正在加载消息进度条	
	private ListView msgList;        //消息列表	
	
	/**
	 * Set when a page request is posted to the database handler and cleared in onLoadLogs, so
	 * scrolling cannot post a second page request while one is still pending.
	 */
	private boolean loadingMsgs = false;       //是否正在加载消息记录
	private ChatLogAdapter adapter = null;                 //消息列表适配器	
	int lastPos = 0;
	int minPos = Integer.MAX_VALUE;
	private String emptyText = "";
	/**
	 * Row the user last tapped or long-pressed, set by selectMessage and showMsgMenu and read
	 * later by dialog callbacks, so those actions act on whichever row was chosen most recently.
	 */
	private Message2 selectedMsg = null;   //当前操作的记录
	/**
	 * Guards loadLatestLogs so the first page is requested once per activity; it stays false when
	 * the database handler was missing, which lets a later call retry.
	 */
	private boolean logsRequested = false;         //是否已经请求加载首页消息记录	
	private boolean sessionLoaded = false;         //会话是否已经加载	
	
	ImageManager chatUtil;            //图片管理工具	
	private MediaRecorder recorder = null;           //录音对象
	private MediaPlayer player = null;               //语音播放对象
	private String recordPath = null;                //录音保存文件路径
	private String playingPath = null;               //正在播放的语音标识	
	/**
	 * Remaining recording time in milliseconds; the sound-time button shows it divided by 1000, so
	 * 30000 displays as 30.
	 */
	protected int recordCountdown = 30000;          //录音计时，单位为毫秒	
	protected boolean facesLoaded = false;         //表情面板是否已经加载
                                               
	public String xid = null;              //会话标识
	public String dept = null;             //部门标识
	public String member = null;           //用户标识
	public String filePath = null;         //需要发送的文件路径
	public String textToSend = null;       //需要发送的消息
	Session session = null;             //会话状态
                                               
	/**
	 * Cached result of networkManager.getUnreadCount used by canSend; onUserInfoChanged and
	 * onSessionUpdated reset it to 0 so the next send checks again.
	 */
	protected int sendState = 0;           //发送状态：0表示需要重新检查，负数表示会话已关闭	
	
	private Point screenSize = new Point(0, 0);
		
	/**
	 * Receives this screen's events such as RELOAD, SYNC_SESSION and TIMER; onCreate registers it
	 * with the application under ComponentType.CHAT and onDestroy removes it.
	 */
	Handler handler = new ChatMessageHandler(this);
	
	private AbsListView.OnScrollListener scrollListener = new ChatListScrollListener(this);
	
	private View.OnTouchListener touchListener = new ChatTouchListener(this);
	
	AdapterView.OnItemLongClickListener itemLongClickListener = new ChatItemLongClickListener(this);
	
	AdapterView.OnItemClickListener itemClickListener = new ChatItemClickListener(this);
	
	private TextView.OnEditorActionListener editorActionListener = new ChatEditorActionListener(this);
	
	private View.OnClickListener clickListener = new ChatClickDispatcher(this);
	
	//点击功能名称时，同时点击功能图标按钮
	private View.OnClickListener labelClickListener = new ChatToolbarClickListener(this);
			
	private View.OnClickListener inputClickListener = new ChatButtonClickListener(this);
		
	private AdapterView.OnItemClickListener faceClickListener = new ChatFaceClickListener(this);
		
	protected int mode = MODE_NONE;             //输入模式	
	
	MediaPlayer.OnErrorListener errorListener = new ChatMediaErrorListener(this);
	
	MediaPlayer.OnCompletionListener completionListener = new ChatMediaCompletionListener(this);
	
	MediaPlayer.OnInfoListener infoListener = new ChatMediaInfoListener(this);
	
	/**
	 * Locates the copy of selectedMsg's file in directory 3 by its name and hands it to
	 * FileOpener.shareFile; openFileDirect follows the same steps with FileOpener.openFile.
	 */
	final void openFile()
	{  
		if (selectedMsg == null)  //当前操作的消息记录
			return;
			
		FileTransferInfo fi = selectedMsg.fileInfo;
		
		FileOpener.shareFile(this, localPath(3, fi.name));
	}
	
	//消息中的文件名只取名称部分，保存在对应目录下
	private String localPath(int dir, String name)
	{
		// Only the last path element of the name is kept, so a message naming "docs/a/report.pdf"
		// maps to app.getDirPath(dir) + "report.pdf".
		return app.getDirPath(dir) + new File(name).getName();
	}
	
	private void markSessionLoaded()
	{
		if (sessionLoaded)
			return;
		
		sessionLoaded = true;
	}
	
	/**
	 * With no session, shows a red error and disables sending. Otherwise it shows the title and,
	 * for a non-empty pair id, parses the other party's id from xid with the login stamp. If
	 * app.fileTransfer has an entry for that id, it shows the avatar from chatUtil and puts
	 * ui.group under the name.
	 */
	private void
	refreshHeader()
	{
		Session session = this.session;
		if (session == null) {
			nameView.setText(getString(R.string.err_session_failed));
			nameView.setTextColor(Color.RED);	
	    	btnSend.setEnabled(false);
			return;
		}
		
		nameView.setText(session.title);
		
		// When isEmptyPair(xid) is true, only the title is shown and the avatar and signature are
		// left unchanged.
		if (Fun.PairUtil.isEmptyPair(xid))
			return;
		
		long id = Fun.PairUtil.parseOtherValue(xid, app.loginStamp);
		MessageInfo ui = app.fileTransfer.getMessage(id);
		if (ui != null) {  //更新头像
			Bitmap bm = chatUtil.getPresenceAvatar(ui);
			BitmapDrawable bd = new BitmapDrawable(app.getResources(), bm);			
			headView.setImageDrawable(bd);
			signView.setText(ui.group);
			signView.setVisibility(View.VISIBLE);
		}
	}
	
	//获得请求执行的结果
	@Override
	protected void 
	onActivityResult(int request, int result, Intent data)
	{
		// Cancelled or failed results are ignored for every request.
		if (result != Activity.RESULT_OK)  //请求执行结果
			return;
		
		// The camera case is handled before the null check on data because the photo is written to
		// photoPath chosen in takePhoto, and a camera app given EXTRA_OUTPUT may return no Intent.
		if (request == REQUEST_CAMERA) {   //拍照	
			sendImage();
			return;
		}
		
		if (data == null)
			return;
		
		if (request == REQUEST_FILE) { //选择发送文件	
			sendFileFromIntent(data);
			return;
		}
		
		if (request == REQUEST_PICTURE) {  //选择发送图片
			sendPhotoFromIntent(data);
			return;
		}
			
		if (request == REQUEST_MAP) {  //选择地图
			sendMapFromIntent(data);
			return;
		}
		
		if (request == 1) { //讨论组修改已完成
			onUserInfoChanged(data);
			return;
		}
	}
		
	@Override
	public void 
	onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);		
	}
	
	/**
	 * With remote true the session is fetched or loaded through networkManager; otherwise it is
	 * only looked up. If none is found, a RELOAD event is posted 200 ms later and the send button
	 * stays disabled. On success the session's guid, department and staff replace the Intent
	 * values, the adapter gets the session id, the header is redrawn and the first history page is
	 * requested.
	 */
	void loadSession(boolean remote)
	{	
		// Skips all work once finish() has been called, so a delayed retry does not touch a
		// closing screen.
		if (isFinishing())
			return;
				
		//创建或查找会话
		if (remote)
			session = app.networkManager.getOrLoadSession(xid, dept, member);
		else
			session = app.networkManager.getSession(xid);
		
		if (session == null) {
			Message msg = handler.obtainMessage(EventType.RELOAD.ordinal());
			handler.sendMessageDelayed(msg, 200);
			return;
		}
		
		btnSend.setEnabled(true);	
		xid = session.guid;		
		adapter.setSessionId(xid);
		dept = session.department;
		member = session.staff;		
		refreshHeader();
		
		this.loadLatestLogs();
		//可以开始加载消息列表了，设置会话加载状态
		markSessionLoaded();
	}
	
	//----- onCreate ------------------------------------------------------
	
	@Override
	protected void 
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		app = (IMApplication)getApplication();				
		app.setHandler(ComponentType.CHAT, handler);
				
		// The image manager is acquired under this class name; onDestroy releases it under the
		// same key.
		chatUtil = ImageManager.acquire(app, getComponentName().getClassName());
		
		Display d = getWindowManager().getDefaultDisplay();
		d.getSize(screenSize);  //获取屏幕大小
		
		// The adapter must exist before initViews, which attaches it to the message list;
		// app.chatPanel points at it until onDestroy clears it.
		adapter = new ChatLogAdapter(app, chatUtil, this);	    
		app.chatPanel = adapter;  //记录当前与用户对话的面板
		
		Intent intent = getIntent();
		xid = intent.getStringExtra("xid");    //会话标识
		dept = intent.getStringExtra("dept");  //部门标识
		member = intent.getStringExtra("member");  //用户标识		
		filePath = intent.getStringExtra("file");    //将要发送的文件
		textToSend = intent.getStringExtra("text");  //将要发送的内容
		
		// When no xid is passed, one is built from dept and member; if that gives an empty string,
		// the method returns before any view is set up.
		if (xid == null || xid.length() <= 0) {   //未指定会话标识
			xid = Fun.PairUtil.makeXid(dept, member); //构建会话标识
		
			if (xid.length() <= 0)
				return; //无效会话标识
		}
		
		facesLoaded = false;
		initViews(savedInstanceState);
		
		mode = -1;
		setMode(MODE_NONE);		
    	// Sending stays disabled until loadSession finds a session and enables the button again.
    	btnSend.setEnabled(false);  //禁用发送按钮
    	
    	// A name built from dept and member is shown at once, so the header is not blank while the
    	// session loads.
    	String name = app.fileTransfer.buildNames(dept, member);
		if (name.length() > 0)
			nameView.setText(name);
		    
	    loadSession(true);  //加载会话聊天记录
	}
	
	@Override
	protected void 
	onDestroy() 
	{
		ImageManager.release(getComponentName().getClassName());
		
		app.chatPanel = null;
		app.setHandler(ComponentType.CHAT, null);
			
		super.onDestroy();		
	}
	
	@Override
	public boolean
	onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key toggles the tool panel. The back key first closes an open tool or face
		// panel and falls through to the default handling only otherwise.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mode == MODE_EXT)
				setMode(MODE_NONE);
			else
				setMode(MODE_EXT);
			
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == MODE_EXT) {
				setMode(MODE_NONE);
				
				return true;
			}
			
			if (mode == MODE_FACE) {
				setMode(MODE_NONE);
				
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Leaving the foreground stops and releases an active recorder, stops any playback and
		// clears the row highlighted as playing.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		
		adapter.selectedIndex = GlobalConfig.maxInt;		
		playingPath = null;
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	final void deleteMsg()
	{
		if (session == null)
			return;
		
		if (selectedMsg == null)
			return;
	
		// The row text is changed and redrawn locally before the delete is handed to the session
		// with a copy of the record.
		selectedMsg.displayText = getString(R.string.comm_deleted);
		adapter.notifyDataSetChanged();
					
		session.deleteMsg(app, selectedMsg.copy(false, false, false, false));
	}
	
	final void withdrawMsg()
	{
		Message2 msg = selectedMsg;
		if (msg == null)
	       	return;		
		
		// Marks the row as withdrawn locally, then queues a type-12 recall record through sendCard
		// carrying the record's senderName and duration.
		msg.displayText = getString(R.string.comm_withdrawn);
		adapter.notifyDataSetChanged();
		
		this.sendCard(msg.senderName, msg.duration);
	}
	
	final void hideKeyboard()
	{
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		manager.hideSoftInputFromWindow(inputText.getWindowToken(),0);
	}
	
	/**
	 * Posts an MSGLOG_LOAD request to the database handler for the newest page, with arg1 set to
	 * the CHAT component ordinal. maxmid Long.MAX_VALUE means no upper bound and pagecnt is the
	 * page size; onLoadLogs uses the same Long.MAX_VALUE to recognise the first page.
	 */
	private void loadLatestLogs()
	{	
		if (logsRequested)   //已经请求加载过
			return;
	
		// If the database component has no registered handler, nothing is marked as requested, so
		// a later call can try again.
		Handler handler = app.getHandler(ComponentType.DB);
		if (handler == null)      //数据库服务不可用
			return;

		Bundle data = new Bundle();
		data.putLong("maxmid", Long.MAX_VALUE);  //首页记录
		data.putInt("pagecnt", GlobalConfig.listPageSize);   //消息记录首页数
		data.putString("xid", new String(xid));  //消息记录归属会话	
	       
		Message msg = handler.obtainMessage(EventType.MSGLOG_LOAD.ordinal(), ComponentType.CHAT.ordinal(), 0);
		msg.setData(data);
		handler.sendMessage(msg);
	       
		logsRequested = true;   //设置为请求加载状态
		loadingMsgs = true;
	}	
	
	/**
	 * Requests the page before the oldest row on screen, using that row's duration as maxmid. An
	 * empty list falls back to the first-page request. The loading bar shown here is hidden again
	 * in onLoadLogs.
	 */
	final void loadOlderLogs()
	{
		if (loadingMsgs)    //如果正在加载中
			return;
			
		if (adapter.getCount() <= 0) {
			loadLatestLogs();
			return;
		}
				
		Message2 msg = (Message2)adapter.getItem(0);
		Handler handler = app.getHandler(ComponentType.DB);
		if (handler == null)      //数据库服务不可用
			return;	
		
		Bundle data = new Bundle();
		data.putLong("maxmid", msg.duration);  //最小记录
		data.putInt("pagecnt", GlobalConfig.listPageSize);   //消息记录首页数
		data.putString("xid", new String(xid));  //消息记录归属会话	
		   
		Message nsg = handler.obtainMessage(EventType.MSGLOG_LOAD.ordinal(), ComponentType.CHAT.ordinal(), 0);	
		nsg.setData(data);
		handler.sendMessage(nsg);
		
		loadingMsgs = true;
		loadingView.setVisibility(View.VISIBLE);
	}
	
	final void toggleMute()
	{
		// Bit 0 of lastSeq is read as the muted flag, the same bit showMoreMenu checks for the
		// mute item; the stored setting becomes its inverse.
		boolean muted = (session.lastSeq & 1) != 0;		
		app.networkManager.updateSetting(session.guid, !muted);
	}
	
	final void syncOrShowSession()
	{
		// Until syncState reaches 3, the check is repeated by a SYNC_SESSION event posted 200 ms
		// later.
		if (session.syncState < 3) {  //尚未加载最近会话
			Message msg = handler.obtainMessage(EventType.SYNC_SESSION.ordinal());
			handler.sendMessageDelayed(msg, 200);
			return;
		}
		
		//打开面板后需要立即发送文件
		if (filePath != null) {
			// The pending file is sent before the pending text; clearing each field keeps a later
			// call from sending it twice.
			sendFilePath(filePath);
			filePath = null;
		}
		
		if (textToSend != null) {
			sendTextMessage(textToSend);
			textToSend = null;
		}	
	}
	
	final void openFileDirect()
	{
		if (selectedMsg == null)  //当前操作的消息记录
			return;
				
		FileTransferInfo fi = selectedMsg.fileInfo;
		
		FileOpener.openFile(this, localPath(3, fi.name));
	}
	
	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();  
	}
	
	/**
	 * Handles the database reply, where msg.obj holds the page of records and the Bundle echoes
	 * the request. A non-empty page is added with session.peerReadPos, and the selection moves to
	 * index logs.size() so the rows already on screen stay in view once older rows go above them.
	 * For example, after a 20-row page the previous first row sits at index 20.
	 */
	final void onLoadLogs(Message msg)
	{  
		loadingMsgs = false;
		loadingView.setVisibility(View.GONE);
		
		Bundle data = msg.getData();
		long maxid = data.getLong("maxmid");
		int pageCount = data.getInt("pagecnt");
		String xid = data.getString("xid");		
		ArrayList<Message2> logs = (ArrayList<Message2>)msg.obj;
		
		if (logs != null && logs.size() > 0) {
			long mid = ((Message2)logs.get(0)).duration;		
			boolean last = (maxid == Long.MAX_VALUE);
			adapter.addMessages(session.peerReadPos, logs, last);
			msgList.setSelection(logs.size());
		}	
		
		if (maxid == Long.MAX_VALUE) { //首页消息记录加载完毕
			// The read receipt is sent only after the first page, using the newest read time the
			// adapter found.
			session.sendReadReceipt(app, adapter.maxReadTime);
			// Pending file or text from the launching Intent goes out after the first page, whose
			// addMessages clears the list, once syncState reaches 3.
			syncOrShowSession();
		}
	}
		
	final void toggleBookmark()
	{
		// Flips the stored bookmark state for this session and passes the title along.
		boolean b = app.networkManager.isBookmarked(session.guid);
		
		SessionManager dm = app.networkManager;		
		dm.updateBookmark(session.guid, session.title, !b, true);
	}
	
	/**
	 * When the file already exists in directory 3, the dialog offers share, open and download
	 * again; otherwise it offers only cancel and download. The text shows the file name and its
	 * formatted size.
	 */
	private void showDownloadDialog()
	{
		if (selectedMsg == null)  //当前操作的消息记录
			return;
			
		FileTransferInfo fi = selectedMsg.fileInfo;		
		String filePath = localPath(3, fi.name);		
		Uri uri = Uri.parse(filePath);
		File f = new File(filePath);
		boolean fileExists = f.exists();
			
        AlertDialog.Builder msgDlg = DialogHelper.createMessageDialog(this, getString(R.string.comm_download) + " ?", 
        														fi.name + " [" + Fun.formatFileSize(fi.size) + "]");
    	if (fileExists) {
    		msgDlg.setNegativeButton(R.string.comm_share, new ChatActionDialogListener(this));
			msgDlg.setPositiveButton(R.string.comm_open, new ChatAltDialogListener(this));
			msgDlg.setNeutralButton(R.string.comm_download_again, new ChatOptionsConfirmListener(this));
    	}
    	else {
	    	msgDlg.setNegativeButton(R.string.comm_cancel, new DialogDismissListener(this));
			msgDlg.setPositiveButton(R.string.comm_download, new ChatOptionsFlagListener(this));
		}
		
		DialogHelper.showWideDialog(this, msgDlg);
	}
	
	final void copyMsg()
	{
		if (selectedMsg == null)
			return;
		ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the readable plainText; displayText is the HTML of the row.
		ClipData clip = ClipData.newPlainText("Copied Message", selectedMsg.plainText);
		clipboard.setPrimaryClip(clip);
		
		showToast(getString(R.string.comm_copied));
	}
	
	//----- showMsgMenu ---------------------------------------------------
	
	protected void
	showMsgMenu(int index)
	{
		selectedMsg = (Message2)adapter.getItem(index);
		
		if (selectedMsg == null)  //当前操作的消息记录
			return;
		
		// Times are compared in seconds, and the withdraw button appears only while now is below
		// clientTime + 60. For example, a message stamped 1000 can be withdrawn at 1059 but not at
		// 1060.
		long nowTime = System.currentTimeMillis() / 1000, serverTime = selectedMsg.clientTime;
		String actionString = getString(R.string.comm_choose_method);
		AlertDialog.Builder actionDlg = new AlertDialog.Builder(this);
		actionDlg.setMessage(actionString);
		actionDlg.setNegativeButton(R.string.comm_copy, new ChatPositiveListener(this));
		actionDlg.setPositiveButton(R.string.comm_del, new ChatConfirmListener(this));
		
		if (nowTime < serverTime + 60)  //超过1分钟后失效
			actionDlg.setNeutralButton(R.string.comm_withdrawn, new ChatCancelListener(this));

		actionDlg.create().show();
	}
	
	protected void 
	pickFile()
	{		
		// Without read permission a request is started and the method returns, so the user must
		// tap again once permission is granted.
		if (!Fun.hasPermission(this.app, Manifest.permission.READ_EXTERNAL_STORAGE)){
			Fun.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		
		setMode(MODE_NONE);
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);		
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		try {  
			startActivityForResult(intent, REQUEST_FILE);
		} catch (android.content.ActivityNotFoundException ex) {  
			Toast.makeText(this, R.string.err_noactivity_file, Toast.LENGTH_SHORT).show();  
		}
	}
	
	protected void 
	pickImage()
	{		
		if (!Fun.hasPermission(this.app, Manifest.permission.READ_EXTERNAL_STORAGE)){
			Fun.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		
		setMode(MODE_NONE);		
		
		// Picks from external images; sendPhotoFromIntent later resolves the returned Uri to a
		// path.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);		
		intent.setType("image/*");
			
		try {  
			startActivityForResult(intent, REQUEST_PICTURE);
		} catch (android.content.ActivityNotFoundException ex) {  
			Toast.makeText(this, R.string.err_noactivity_pic, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void
	showMoreMenu()
	{
		if (this.session == null)
			return;
		
		PopupMenu popup = new PopupMenu(this, settingButton);
	    Menu menu = popup.getMenu();
	    
	    getMenuInflater().inflate(R.menu.menu_chat, menu);
	    
		// For one-to-one sessions the bookmark and mute items are checked from the current state,
		// mute is removed when status bit 0x100 is set, and setting and share are removed. For
		// groups, bookmark, mute and uinfo are removed, and share is also removed when status bit
		// 0x10 is set.
		if (!this.session.isGroup()) {
			if (app.networkManager.isBookmarked(this.session.guid))
				menu.findItem(R.id.bookmark).setChecked(true);	    		
		    
		    if ((this.session.lastSeq & 1) != 0)
		    	menu.findItem(R.id.mute).setChecked(true);	
		    
		    if ((session.status & 0x100) != 0)
		    	menu.removeItem(R.id.mute);
	    	
	    	menu.removeItem(R.id.setting);
	    	menu.removeItem(R.id.share);
	    }
	    else {
	    	menu.removeItem(R.id.bookmark);	    	
	    	menu.removeItem(R.id.mute);	
	    	menu.removeItem(R.id.uinfo);
	    	
	    	if ((this.session.status & 0x10) != 0)
	    		menu.removeItem(R.id.share);
	    }
	    
	    popup.setOnMenuItemClickListener(new ChatMenuListener(this));
	    popup.show();
	}
	
	protected void
	takePhoto()
	{
		// Camera, write and read permissions are checked one at a time; each missing one starts a
		// request and ends the call, so several taps may be needed before the camera opens.
		if (!Fun.hasPermission(this.app, Manifest.permission.CAMERA)){
			Fun.requestPermission(this, Manifest.permission.CAMERA);
			return;
		}
		if (!Fun.hasPermission(this.app, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			Fun.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}
		if (!Fun.hasPermission(this.app, Manifest.permission.READ_EXTERNAL_STORAGE)){
			Fun.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		
		setMode(MODE_NONE);
		
		// The random name and path are kept in fields because onActivityResult gets no path back;
		// sendImage reads both.
		photoName = Fun.randomUuid();
		photoPath = app.getDirPath(4);
		photoPath += photoName + ".jpg";
		
		File f = new File(photoPath);
		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//如果在Android7.0以上,使用FileProvider获取Uri
			Uri imageUri = FileProvider.getUriForFile(this, "com.nortenix.nortenix.fileprovider", f);  
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); 
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		}
		
		try {  
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (android.content.ActivityNotFoundException ex) {  
			Toast.makeText(this, R.string.err_noactivity_camera, Toast.LENGTH_SHORT).show();
		}
        
        inputText.setText("");
	}
	
	protected void
	startRecord()
	{
		if (!Fun.hasPermission(this.app, Manifest.permission.RECORD_AUDIO)){
			Fun.requestPermission(this, Manifest.permission.RECORD_AUDIO);
			return;
		}
		// A recorder left from an earlier attempt is released before a new one is created.
		if (recorder != null)
			recorder.release();
		
		String name = Fun.randomUuid();		
		recordPath = app.getDirPath(5);		
		recordPath += name + ".3gp";

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(recordPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		
		// If prepare fails, recorder and recordPath are both cleared, so onRecordTimer and
		// stopRecordAndSend see no recording.
		try {
			recorder.prepare();
		} catch (IOException ex) {
			recorder = null;	
			recordPath = null;			
			return;
		}		
		
		recorder.start();
		recordCountdown = 30000;
		btnSoundTime.setText(String.valueOf(recordCountdown / 1000));	
		btnSoundTime.setEnabled(true);
		// Each TIMER event carries the remaining milliseconds in arg1. The next event is posted
		// one second later; a tick still pending from an earlier recording is dropped.
		handler.removeMessages(EventType.TIMER.ordinal());
		Message msg = handler.obtainMessage(EventType.TIMER.ordinal(), recordCountdown, 0);
		handler.sendMessageDelayed(msg, 1000);	
	}
	
	protected void
	sendText()
	{
		if (!this.canSend())
			return;
		
		String text = inputText.getText().toString().trim();    //trim()会去掉不必要的符号
		
		// U+FFFC is the object replacement character; its presence in the text is taken to mean
		// face images are embedded.
		String object = "\uFFFC";
		if (text.indexOf(object) != -1) {  //有表情
		    // Each placeholder is replaced, in order, by a tag taken from the HTML form of the
		    // text. toHtml writes an image span as <img src="face/x">, which is rewritten to <face
		    // id="x">. The loop then cuts each tag from its start to the next '>' (searching 10
		    // characters on, past <face id=") and puts it in place of the next U+FFFC. For example
		    // "hi" plus U+FFFC with <img src="face/7"> becomes hi<face id="7">.
		    String htmlText = Html.toHtml(inputText.getText()).replaceAll("<img src=\"face/", "<face id=\"");
			int htmlPos = 0, facePos = 0;
		    for (; ; ) {
		    	facePos = htmlText.indexOf("<face id=\"", htmlPos);
		    	if (facePos == -1)
		    			break;

		    	htmlPos = htmlText.indexOf(">", facePos + 10);
		    	if (htmlPos == -1)
		    			break;

		    	++htmlPos;
		    	String html = htmlText.substring(facePos, htmlPos);
		    	text = text.replaceFirst(object, html);
		    }
		}
		
		// Text that is empty after trimming sends nothing and leaves the input field untouched.
		if (text.length() <= 0)
			return;
		
		inputText.setText("");		
		text = text.replace("\n", "\r\n");  //处理换行
		
		Message2 msg = this.session.newMessage(this.app, 1);
		msg.textInfo = new TextInfo();
		msg.textInfo.plainText = text;

		adapter.addMessage(msg);

		msgList.smoothScrollByOffset(msgList.getCount());
		
		// The adapter keeps the original record for display while the session queue receives a
		// copy.
		session.enqueue(app, msg.copy(true, true, false, false));
	}
	
	//开启讨论组修改选项
	protected void
	openGroupModify()
	{
		if (session == null)
			return;
		
		Intent grpNameActivity = new Intent(this, UserGrpModifyActivity.class);
		grpNameActivity.putExtra("xid", session.guid);
		// Request code 1 routes the returned Intent to onUserInfoChanged.
		startActivityForResult(grpNameActivity, 1);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	protected void 
	confirmClear()
	{
		AlertDialog.Builder msgDlg = DialogHelper.createMessageDialog(this, getString(R.string.msg_confirm_clear), "");
		msgDlg.setNegativeButton(R.string.comm_cancel, new DialogCancelListener(this));
		msgDlg.setPositiveButton(R.string.menu_clear_all, new ChatOkDialogListener(this));
			
		DialogHelper.showWideDialog(this, msgDlg);
	}
	
	protected void 
	shareSession()
	{
		// Sharing applies only to group sessions whose status bit 0x10 is clear.
		if ((this.session.status & 0x10) != 0)
			return;
		
	    if (!this.session.isGroup())
	    	return;
	    
		Intent intent = new Intent(this, SessionShareActivity.class);  //启动会话分享界面
		intent.putExtra("xid", xid);
		intent.putExtra("title", nameView.getText());  
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	protected void
	cancelRecord()
	{
		// Returns to MODE_NONE and resets the countdown display. It then drops the recorder
		// without sending, stops any playback and deletes the partial recording file.
		setMode(MODE_NONE);
		
		recordCountdown = 30000;  //30秒，单位为毫秒
		btnSoundTime.setText(String.valueOf(recordCountdown / 1000));
		
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}						
		
		adapter.selectedIndex = GlobalConfig.maxInt;
		playingPath = null;
		if (player != null) {
			player.stop();
			player.release();
			player = null;			
			adapter.notifyDataSetChanged();
		}
		
		if (recordPath != null) {
			File f = new File(recordPath);
			f.delete();
			recordPath = null;
		}
	}
	
	protected void
	stopRecordAndSend()
	{
		// The timer display and mode are reset first, so the panel closes even when nothing was
		// recorded. With a recording, it releases the recorder, stops playback and passes the file
		// to sendAudio. onRecordTimer calls it when the countdown reaches zero.
		recordCountdown = 30000;  //30秒，单位为毫秒
		btnSoundTime.setText(String.valueOf(recordCountdown / 1000));
		btnSoundTime.setEnabled(false);
		
		setMode(MODE_NONE);
		
		if (recordPath == null)
			return;	
		
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		
		adapter.selectedIndex = GlobalConfig.maxInt;
		playingPath = null;
		if (player != null) {
			player.stop();
			player.release();
			player = null;		
			adapter.notifyDataSetChanged();
		}
		
		sendAudio(recordPath);
	
		recordPath = null;
	}
	
	protected void
	extendRecord() 
	{
		// Adds time only while recording. For example, with 12000 ms left the countdown becomes
		// 42000, and the next tick shows 41.
		if (recorder == null)
			return;
		
		recordCountdown += 30000;  //延长30秒
	}
	
	protected void 
	openUserInfo()
	{
		// Skipped for an empty pair id; otherwise the other party's id, parsed with the login
		// stamp, is passed as uid.
		if (session == null)
			return;
		
		if (Fun.PairUtil.isEmptyPair(session.guid))
			return;
		
		long id = Fun.PairUtil.parseOtherValue(session.guid, app.loginStamp);
		Intent uinfoActivity = new Intent(this, ActivityUseInfo.class);
		uinfoActivity.putExtra("uid", id);
		startActivity(uinfoActivity);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	protected void
	stopPlayback()
	{
		// Clears the playing marker and highlight even when no player exists; only a live player
		// is released and triggers a redraw.
		playingPath = null;
		adapter.selectedIndex = GlobalConfig.maxInt;
		if (player == null)
			return;
		
		player.release();
		player = null;
		adapter.notifyDataSetChanged();
	}
	
	protected void
	sendAlarm()
	{
		// Builds a type-2 record whose reason is the alarm string, shows it and queues a copy.
		if (!this.canSend())
			return;
		
		Message2 msg = this.session.newMessage(this.app, 2);
		msg.alarmInfo = new Message2.AlarmInfo();
		msg.alarmInfo.reason = getString(R.string.msg_alarm);
		adapter.addMessage(msg);

		msgList.smoothScrollByOffset(msgList.getCount());
		
		//加入待发送队列
		session.enqueue(app, msg.copy(true, true, false, false));
	}
	
	protected void
	sendImage()
	{		
		// Uses the photo the camera left at photoPath, and sends nothing if it cannot be decoded.
		// A thumbnail is made and uploaded first. The full picture is then shown with pinned set
		// and given to the push manager as an upload task whose callback is a copy of the record.
		if (!this.canSend())
			return;
		
		Bitmap bm = ImageManager.decodeFile(photoPath);
		if (bm == null)
			return;
		
		createThumbnail(photoName, photoPath);
		File pf = new File(photoPath);
		Message2 msg = this.session.newMessage(this.app, 4);
		msg.senderName = photoName;
		msg.picInfo = new Message2.PicInfo();
		msg.picInfo.localPath = pf.getAbsolutePath();
		msg.picInfo.url = pf.getName();
		msg.picInfo.picSize = pf.length();
		msg.picInfo.height = bm.getWidth();
		msg.picInfo.quality = bm.getHeight();
		msg.pinned = true;
		adapter.addMessage(msg);
		
		msgList.smoothScrollByOffset(msgList.getCount());
		
		DownloadTask dt = app.pushManager.addMessage(23, msg.senderName, pf.getName(), pf.getAbsolutePath(), 
					ComponentType.CHAT, EventType.UPLOAD, false, true);
		dt.setErrorInfo(msg.chatId, 4, msg.senderName);
		dt.setCallback(msg.copy(true, true, false, false));
		app.serviceBinder.sendRequest(true, dt);
	}
	
	protected void 
	showSessionClosed()
	{
		AlertDialog.Builder msgDlg = DialogHelper.createMessageDialog(this, getString(R.string.comm_warning), getString(R.string.msg_session_closed));
		msgDlg.setNegativeButton(R.string.comm_close, new ChatDialogCancelListener(this));
		
		DialogHelper.showWideDialog(this, msgDlg);
	}
	
	protected void
	finishActivity()
	{
		finish();
	}
	
	protected void
	onSessionClear()
	{
		// Empties the visible list, then clears the stored log for this session.
		adapter.clear();
		
		app.networkManager.clearLog(session.guid);
	}
	
	protected void 
	pickLocation()
	{		
		if (!Fun.hasPermission(this.app, Manifest.permission.ACCESS_FINE_LOCATION)){
			Fun.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			return;
		}
		setMode(MODE_NONE);		
		
		//开启地图向用户对话发送地理位置
	    Intent intent = new Intent(this, ActivityMapSel.class);			
		try {  
			startActivityForResult(intent, REQUEST_MAP);
		} catch (android.content.ActivityNotFoundException ex) {  
			Toast.makeText(this, R.string.err_noactivity_map, Toast.LENGTH_SHORT).show();
		}
	}
	
	//设置输入模式	
	protected  void
	setMode(int mode)
	{
		// Calls with the current mode do nothing, so MODE_SOUND starts recording only on entry and
		// MODE_FACE builds the face grid only on entry. MODE_NONE, MODE_SOUND and MODE_EXT hide
		// the keyboard, while MODE_TEXT and MODE_FACE leave it as it is.
		if (this.mode == mode)
			return;
		
		this.mode = mode;
				
		if (mode == MODE_NONE) {
			hideKeyboard();
			txtPanel.setVisibility(View.VISIBLE);
			soundPanel.setVisibility(View.GONE);
			extPanel.setVisibility(View.GONE);
			facePanel.setVisibility(View.GONE);
			
			btnExt.setBackgroundResource(R.mipmap.plus);
			btnExt.setVisibility(View.VISIBLE);
			btnFace.setVisibility(View.GONE);
			btnSound.setVisibility(View.VISIBLE);
			inputText.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
		}
		else if (mode == MODE_TEXT) {
			txtPanel.setVisibility(View.VISIBLE);
			soundPanel.setVisibility(View.GONE);
			extPanel.setVisibility(View.GONE);
			facePanel.setVisibility(View.GONE);
			
			btnExt.setBackgroundResource(R.mipmap.plus);
			btnExt.setVisibility(View.GONE);
			btnFace.setVisibility(View.VISIBLE);
			btnSound.setVisibility(View.GONE);
			inputText.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
		}
		else if (mode == MODE_FACE) {
			loadFaces();
			
			txtPanel.setVisibility(View.VISIBLE);
			soundPanel.setVisibility(View.GONE);
			extPanel.setVisibility(View.GONE);
			facePanel.setVisibility(View.VISIBLE);
			
			btnExt.setBackgroundResource(R.mipmap.plus);
			btnExt.setVisibility(View.GONE);
			btnFace.setVisibility(View.VISIBLE);
			btnSound.setVisibility(View.GONE);
			inputText.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
		}
		else if (mode == MODE_SOUND) {
			hideKeyboard();
			
			txtPanel.setVisibility(View.GONE);
			soundPanel.setVisibility(View.VISIBLE);
			extPanel.setVisibility(View.GONE);
			facePanel.setVisibility(View.GONE);
			
			btnExt.setBackgroundResource(R.mipmap.plus);
			btnExt.setVisibility(View.VISIBLE);
			btnFace.setVisibility(View.GONE);
			inputText.setVisibility(View.GONE);
			btnSend.setVisibility(View.GONE);
			btnSound.setVisibility(View.VISIBLE);
			
			// Entering sound mode starts recording at once.
			startRecord();
		}
		else if (mode == MODE_EXT) {
			hideKeyboard();
			
			txtPanel.setVisibility(View.VISIBLE);
			soundPanel.setVisibility(View.GONE);
			extPanel.setVisibility(View.VISIBLE);
			facePanel.setVisibility(View.GONE);
			
			// In tool mode the extension button shows the down icon; every other mode restores the
			// plus icon.
			btnExt.setBackgroundResource(R.mipmap.down);
			btnExt.setVisibility(View.VISIBLE);
			btnFace.setVisibility(View.GONE);
			btnSound.setVisibility(View.GONE);
			inputText.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
		}
	}
	
	//----- selectMessage -------------------------------------------------	
	protected void
	selectMessage(int index)
	{
		// Taps act by message type. Type 4 opens the picture or downloads it, and 11 plays the
		// voice clip or downloads it. Types 3 and 9 open the download dialog, 10 shows the
		// unsupported dialog, and 1 either opens an embedded image or shows the full text.
		selectedMsg = (Message2)adapter.getItem(index);
		
		if (selectedMsg == null)  //当前操作的消息记录
			return;
		
		int msgType = selectedMsg.msgType;
		
		if (msgType == 4) {
			PicInfo pi = selectedMsg.picInfo;
			String picPath = pi.localPath;
		     	
			// When localPath is null, the name part of url in directory 4 is used.
			if (picPath == null) {
				picPath = localPath(4, pi.url);
			}
		     	
			File f = new File(picPath);
				
			if (f.exists())
				openImage(picPath);
			else
				downloadMessage(false, false);
		}
		else if (msgType == 11) {  //语音
			SoundInfo si = selectedMsg.soundInfo;
			String path = localPath(5, si.codec);		     
		     
			File f = new File(path);
			if (f.exists())
				playAudio(index, selectedMsg.senderName, path);
			else
				downloadMessage(false, false);
		}
		else if (msgType == 9 || msgType == 3) {
			this.showDownloadDialog();
		}
		else if (msgType == 10) {
			MsgDialogs.showUnsupportedDialog(this);
		}
		else if (msgType == 1) {
			TextInfo ti = selectedMsg.textInfo;			
			// `<img id="` is 9 characters long, so start + 9 is the first character of the id. For
			// <img id="abc"> the id is abc and the file is abc.png in directory 4.
			int start = ti.plainText.indexOf("<img id=\"");
			
			if (start != -1) { //显示图片内容
				int end = ti.plainText.indexOf("\"", start + 9);	
				
		        if (end != -1) {
			        String cid = ti.plainText.substring(start + 9, end);
			        String path = localPath(4, cid + ".png");
			        
					File f = new File(path);			        
					if (f.exists())
						openImage(path);
					else
						downloadMessage(false, false);
				}
			}
			else { //显示文本，用于长内容
				Intent intent = new Intent(this, ActivityText.class);				
				intent.putExtra("chat", true);
				intent.putExtra("content", selectedMsg.displayText);
				
				startActivity(intent);  //启动完整消息界面
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}
	
	//----- onMsgUpdated --------------------------------------------------	
	protected void
	onMsgUpdated(Message msg)
	{
		Message2 recallMsg = (Message2)msg.obj;
		
		adapter.updateSendTime(recallMsg.chatId, recallMsg.senderName, recallMsg.duration);
	}
	
	//----- onRecordTimer -------------------------------------------------
	
	protected void
	onRecordTimer(Message msg)
	{
		// Each tick subtracts 1000 ms, and ticks stop once the recorder is gone. Starting from
		// 30000, the first tick shows 29; the thirtieth reaches 0 and sends the clip through
		// stopRecordAndSend, which posts no further tick.
		if (recorder == null)
			return;
		
		recordCountdown -= 1000;
		
		if (recordCountdown <= 0) {
			stopRecordAndSend();
			
			return;
		}
		
		btnSoundTime.setText(String.valueOf(recordCountdown / 1000));
		Message nsg = handler.obtainMessage(EventType.TIMER.ordinal(), recordCountdown, 0);
		handler.sendMessageDelayed(nsg, 1000);	
	}
	
	//----- onIgnored -----------------------------------------------------	
	protected void
	onIgnored(Message msg)
	{}
	
	//----- onUserInfoChanged ---------------------------------------------
	
	protected void
	onUserInfoChanged(Intent intent)
	{		
		// Acts only when the returned Intent reports a change. It then rechecks the send state,
		// redraws the title and passes the new title to app.timerManager with 20 and the session
		// guid.
		boolean changed = intent.getBooleanExtra("changed", false);
		if (!changed)
			return;
		
		sendState = 0;    //重新检查状态
		
		//重新显示会话名称
		nameView.setText(session.title);
		
		MessageCenter cc = app.timerManager;
		cc.updateCenterItem(20, session.guid, session.title);
	}
	
	//----- loadFaces -----------------------------------------------------	
	//加载表情面板
	protected void
	loadFaces()
	{
		// Built once per activity. Faces fill three rows, so the column count is count / 3 rounded
		// up. For example, 100 faces give 34 columns and a grid 34 * cellSize wide inside the
		// horizontal scroll view.
		if (facesLoaded)       //标志为不需重新加载
			return;
		
		facesLoaded = true;
		
		FaceGridAdapter fa = new FaceGridAdapter();
		
		int width = 0;		
		int count = fa.loadFaces(app, chatUtil, this);
		int columns = count / 3;
		
		if (count % 3 != 0)
			++columns;
		
		width = fa.cellSize;
		
	    LinearLayout.LayoutParams grid = new LinearLayout.LayoutParams(width * columns, LinearLayout.LayoutParams.MATCH_PARENT);
		
	    gridFaces.setLayoutParams(grid);
		gridFaces.setColumnWidth(width);
		gridFaces.setHorizontalSpacing(2);
		gridFaces.setVerticalSpacing(2);
		gridFaces.setStretchMode(GridView.NO_STRETCH);
		gridFaces.setNumColumns(columns);
		gridFaces.setOnItemClickListener(faceClickListener);
		gridFaces.setAdapter(fa);	
	}

	//----- sendTextFromMessage -------------------------------------------
	
	protected void 
	sendTextFromMessage(Message message) 
	{ //发送消息
		// Text from message.obj is sent without trimming or an empty check; only line breaks are
		// converted before it is shown and queued.
		if (!canSend())
			return;
		
		//发送内容
		String text = (String)message.obj;		
		text = text.replace("\n", "\r\n");       //处理换行

		Message2 btMsg = session.newMessage(app, 1);
		btMsg.textInfo = new TextInfo();
		btMsg.textInfo.plainText = text;

		adapter.addMessage(btMsg);
		
		msgList.smoothScrollByOffset(msgList.getCount());
		
		//加入待发送队列
		session.enqueue(app, btMsg.copy(true, true, false, false));
	}
	
	protected void
	startRecordAndShowSound()
	{
		setMode(MODE_NONE);
		
		sendAlarm();
	}
	
	protected void
	openImage(String path)
	{
		Intent intent = new Intent();
		intent.setClass(this, ImgViewActivity.class);
		intent.putExtra("path", new String(path));
		startActivity(intent);
	}
	
	protected void
	sendTextMessage(String text)
	{
		if (!canSend())
			return;
		
		// Used by syncOrShowSession for text from the launching Intent; it is trimmed and dropped
		// when empty.
		text = text.trim();
		
		if (text.length() <= 0)
			return;
		
		text = text.replace("\n", "\r\n");  //处理换行

		Message2 btMsg = session.newMessage(app, 1);
		btMsg.textInfo = new TextInfo();
		btMsg.textInfo.plainText = text;

		adapter.addMessage(btMsg);
		
		msgList.smoothScrollByOffset(msgList.getCount());
		
		//加入待发送队列
		session.enqueue(app, btMsg.copy(true, true, false, false));
	}

	protected void
	initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.layout_chat);
		// The soft keyboard starts hidden; setMode later decides when to hide it again.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		headView = (ImageView)findViewById(R.id.head);    //头像
		nameView = (TextView)findViewById(R.id.name);     //显示名称
		signView = (TextView)findViewById(R.id.sign);     //显示签名
		settingButton = (ImageView)findViewById(R.id.fun_setting);  //扩展操作菜单
		loadingView = (LinearLayout)findViewById(R.id.loading);
		settingButton.setOnClickListener(clickListener);
		signView.setVisibility(View.GONE);
					
		msgList = (ListView)findViewById(R.id.msglogs);    //聊天内容
		msgList.setDivider(null);
		msgList.setAdapter(adapter);
	    msgList.setOnTouchListener(touchListener);
	    msgList.setOnItemClickListener(itemClickListener);
	    msgList.setOnScrollListener(scrollListener);	   
	    msgList.setLongClickable(true);
	    msgList.setOnItemLongClickListener(itemLongClickListener);
	    
	    txtPanel = (LinearLayout)findViewById(R.id.fun_txt);  //文本输入面板
	    btnExt = (Button)findViewById(R.id.fun_txt_ext);      //功能扩展按钮
	    btnFace = (Button)findViewById(R.id.fun_txt_face);    //表情输入按钮
	    btnSound = (Button)findViewById(R.id.fun_txt_sound);  //语音按钮
	    inputText = (EditText)findViewById(R.id.fun_txt_msg); //文本输入框
	    btnSend = (Button)findViewById(R.id.fun_txt_send);  //文本发送按钮
	    btnExt.setOnClickListener(clickListener);
	    btnFace.setOnClickListener(clickListener);
	    btnSend.setOnClickListener(clickListener);
	    btnSound.setOnClickListener(clickListener);
	    inputText.setOnClickListener(inputClickListener);
	    inputText.setOnEditorActionListener(editorActionListener);	   
	    
	    soundPanel = (LinearLayout)findViewById(R.id.fun_sound);  //录音操作面板
	    btnSoundCancel = (Button)findViewById(R.id.fun_sound_cancel);
	    btnSoundTime = (Button)findViewById(R.id.fun_sound_time);
	    btnSoundSend = (Button)findViewById(R.id.fun_sound_send);
	    btnSoundCancel.setOnClickListener(clickListener);	    
	    // The time button stays disabled until startRecord enables it.
	    btnSoundTime.setEnabled(false);
	    btnSoundTime.setOnClickListener(clickListener);
	    btnSoundTime.setText(String.valueOf(recordCountdown / 1000));
	    btnSoundSend.setOnClickListener(clickListener);	    
	    
	    extPanel = (LinearLayout)findViewById(R.id.fun_ext);  //功能扩展面板
	    btnShake = (Button)findViewById(R.id.fun_shake_img);  //震动
	    tvShake = (TextView)findViewById(R.id.fun_shake_txt);
	    btnShake.setOnClickListener(clickListener);	   
	    // Each tool's text label also gets labelClickListener, next to the icon's own
	    // clickListener.
	    tvShake.setOnClickListener(labelClickListener);
	    btnPic = (Button)findViewById(R.id.fun_pic_img);      //选择图片
	    tvPic = (TextView)findViewById(R.id.fun_pic_txt);
	    btnPic.setOnClickListener(clickListener);
	    tvPic.setOnClickListener(labelClickListener);
	    btnMap = (Button)findViewById(R.id.fun_map_img);        //选择位置
	    tvMap = (TextView)findViewById(R.id.fun_map_txt);
	    btnMap.setOnClickListener(clickListener);
	    tvMap.setOnClickListener(labelClickListener);        
	    btnShot = (Button)findViewById(R.id.fun_shot_img);      //拍照
	    tvShot = (TextView)findViewById(R.id.fun_shot_txt);
	    btnShot.setOnClickListener(clickListener);
	    tvShot.setOnClickListener(labelClickListener);
	    btnFile = (Button)findViewById(R.id.fun_file_img);  //选择文件
	    tvFile = (TextView)findViewById(R.id.fun_file_txt);
	    btnFile.setOnClickListener(clickListener);	    
	    tvFile.setOnClickListener(labelClickListener);
	    
	    facePanel = (HorizontalScrollView)findViewById(R.id.fun_face);  //表情选取面板
	    gridFaces = (GridView)findViewById(R.id.faces);
	}
	
	protected void
	sendPhotoFromIntent(Intent data)
	{
		if (data == null)
			return;
		
		if (!canSend())
			return;
		
		// The picked Uri is resolved to a file path, and a missing or undecodable file sends
		// nothing. A fresh random name identifies both the thumbnail and the record. Unlike
		// sendImage, the upload's remote name is that random name, not the file's own name.
		String picPath = UriHelper.resolvePath(this, data.getData());
		File pf = new File(picPath);
		
		if (!pf.exists())
			return;
		
		Bitmap bm = ImageManager.decodeFile(picPath);
		if (bm == null)
			return;
				
		String name = Fun.randomUuid();
		createThumbnail(name, picPath);		
		
		Message2 msg = this.session.newMessage(this.app, 4);
		msg.senderName = name;
		msg.picInfo = new Message2.PicInfo();
		msg.picInfo.localPath = pf.getAbsolutePath();
		msg.picInfo.url = pf.getName();
		msg.picInfo.picSize = pf.length();
		msg.picInfo.height = bm.getWidth();
		msg.picInfo.quality = bm.getHeight();
		msg.pinned = true;

		adapter.addMessage(msg);
		msgList.smoothScrollByOffset(msgList.getCount());
		
		DownloadTask dt = app.pushManager.addMessage(23, msg.senderName, msg.senderName, pf.getAbsolutePath(), ComponentType.CHAT, EventType.UPLOAD, false, true);
		dt.setErrorInfo(msg.chatId, 4, msg.senderName);
		dt.setCallback(msg.copy(true, true, false, false));
		app.serviceBinder.sendRequest(true, dt);
	}
	
	protected void
	onUserInfoUpdated(Message msg)
	{
		// Redraws the header only for a one-to-one session whose other party's id equals
		// ui.sendTime.
		MessageInfo ui = (MessageInfo)msg.obj;
		
		if (session == null || session.isGroup())
			return;
		
		long uid = Fun.PairUtil.parseOtherValue(session.guid, app.loginStamp);
		if (uid != ui.sendTime)
			return;
		
		refreshHeader();
	}
	
	protected void
	sendAudio(String path)
	{
		if (!canSend())
			return;
		
		// The clip length is read by preparing a throwaway MediaPlayer. If the file cannot be
		// prepared nothing is sent, and the player is released in either case.
		int dur = 0;
		MediaPlayer mp = new MediaPlayer();		
		try {
			mp.setDataSource(path);
			mp.prepare();
			dur = mp.getDuration();
		}
		catch (Exception ex) {			
			return;
		}
		finally {
			mp.release();
		}
		
		File pf = new File(path);
		Message2 msg = this.session.newMessage(this.app, 11);
		msg.soundInfo = new Message2.SoundInfo();
		msg.soundInfo.extra = pf.getAbsolutePath();
		msg.soundInfo.codec = pf.getName();
		msg.soundInfo.durationMs = pf.length();
		msg.soundInfo.sampleRate = dur;  //录音时长，单位为毫秒
		msg.soundInfo.path = "AAC-LC";   //语音编码
		msg.soundInfo.url = "3gp"; //语音文件格式		
		msg.pinned = true;

		adapter.addMessage(msg);
		msgList.smoothScrollByOffset(msgList.getCount());
		
		DownloadTask dt = app.pushManager.addMessage(23, msg.senderName, pf.getName(), pf.getAbsolutePath(), ComponentType.CHAT, EventType.UPLOAD, false, true);
		dt.setErrorInfo(msg.chatId, 11, msg.senderName);
		dt.setCallback(msg.copy(true, true, false, false));
		app.serviceBinder.sendRequest(true, dt);
	}
	
	protected void
	sendMapFromIntent(Intent data)
	{
		if (!canSend())
			return;
		
		if (data == null)
			return;
						
		// The map screen returns the image path, a guid used as the message and thumbnail name,
		// and the image size; any missing value cancels the send. Width and height come from the
		// extras instead of from decoding the file.
		String picPath = data.getStringExtra("map");
		String name = data.getStringExtra("guid");
		int width = data.getIntExtra("width", 0);
		int height = data.getIntExtra("height", 0);
		
		if (picPath == null || width == 0 || height == 0 || name == null)
			return;
		
		File pf = new File(picPath);
		if (!pf.exists())
			return;
		
		createThumbnail(name, picPath);
				
		Message2 msg = this.session.newMessage(this.app, 4);
		msg.senderName = name;
		msg.picInfo = new Message2.PicInfo();
		msg.picInfo.localPath = pf.getAbsolutePath();
		msg.picInfo.url = pf.getName();
		msg.picInfo.picSize = pf.length();
		msg.picInfo.height = width;
		msg.picInfo.quality = height;
		msg.pinned = true;

		adapter.addMessage(msg);
		msgList.smoothScrollByOffset(msgList.getCount());
		
		DownloadTask dt = app.pushManager.addMessage(23, msg.senderName, pf.getName(), pf.getAbsolutePath(), ComponentType.CHAT, EventType.UPLOAD, false, true);
		dt.setErrorInfo(msg.chatId, 4, msg.senderName);
		dt.setCallback(msg.copy(true, true, false, false));
		app.serviceBinder.sendRequest(true, dt);		
	}

	protected void
	onSessionUpdated(Message msg)
	{
		if (session == null)  //当前面板已经无效
			return;
		
		GroupEntry entry = (GroupEntry)msg.obj;
		
		if (!entry.guid.equals(session.guid))  //不是当前会话的修改
			return;
		
		// Updates for other sessions are ignored. Level 2 merges the entry into the session, level
		// 0 sets status bits 1 and 2, and any other level only resets the send state and redraws
		// the title.
		int level = entry.level;
		if (level == 2) {
			session.mergeFrom(entry);
		}
		else if (level == 0) {
			session.status |= (2 | 1);
		}
			
		sendState = 0;    //重置发送状态
		nameView.setText(session.title);
	}
	
	private void showFileSizeDialog(long fileSize)
	{
		// Asks before a large download, showing the formatted size after the download text;
		// confirming goes to ChatOptionsResetListener.
		StringBuffer msg = new StringBuffer(getString(R.string.msg_dl_the_file));		
    			msg.append(getString(R.string.comm_size) ).append(":").append(Fun.formatFileSize(fileSize));
    			
    	AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
		altDialog.setMessage(msg.toString());		
		altDialog.setNegativeButton(R.string.comm_cancel, new NoOpDialogListener(this));
		altDialog.setPositiveButton(R.string.comm_confirm, new ChatOptionsResetListener(this));			
		altDialog.create().show();
	}
	
	/**
	 * Queues a download for selectedMsg with insertMessage according to its type: pictures into
	 * directory 4, voice into 5, and files of type 3 and 9 into 3. After each queued task the
	 * record gets pinned true, serverTime 100 and deliverTime 0, and the list is redrawn.
	 * checkSize turns on the cellular large-file prompt, and force deletes an existing local copy
	 * first.
	 */
	void downloadMessage(boolean checkSize, boolean force)
	{		
		if (selectedMsg == null)
			return;
		
		if (selectedMsg.msgType == 4) {
			PicInfo pi = selectedMsg.picInfo;
			String picPath = localPath(4, pi.url);			
		     	
			DownloadTask dt = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0, 23, selectedMsg.senderName, pi.url, picPath, 
					ComponentType.CHAT, EventType.DOWNLOAD, false, true);
			dt.setErrorInfo(session.guid, 4, selectedMsg.senderName);
			app.serviceBinder.sendRequest(true, dt);
			selectedMsg.pinned = true;			
			selectedMsg.serverTime = 100;
			selectedMsg.deliverTime = 0;
			adapter.notifyDataSetChanged();
		}
		else if (selectedMsg.msgType == 3) { //如果是文件下载
			FileTransferInfo fi = selectedMsg.fileInfo;			
			
			// Large files (at least maxFileSize) trigger a confirmation dialog first when
			// isCellularConnected returns true. The download then waits for that choice.
			if (checkSize) { //检查消息文件大小
				Long fs = Long.valueOf(fi.size);		     	
			     	
				if (fs >= GlobalConfig.maxFileSize && Fun.isCellularConnected(this)) {
					showFileSizeDialog(fs);
					
					return;
				}				
			}
			
			String path = localPath(3, fi.name);
			if (force) { //删除已存在的文件
				File f = new File(path);
				f.delete();  //删除原文件
			}
			
			DownloadTask dt = app.pushManager.insertMessage(selectedMsg.senderId, 0, 129, selectedMsg.senderName, fi.name, path, 
					ComponentType.CHAT, EventType.DOWNLOAD, true, true);
			dt.expectedSize = Long.valueOf(fi.size);
			dt.fileSize = dt.expectedSize;
			dt.setErrorInfo(selectedMsg.chatId, 3, selectedMsg.senderName);			
			// Only type 3 passes senderId as the first insertMessage argument and calls setRange
			// with the login stamp and senderId.
			dt.setRange(app.loginStamp, selectedMsg.senderId);
			app.serviceBinder.sendRequest(true, dt);
			selectedMsg.pinned = true;
			selectedMsg.serverTime = 100;
			selectedMsg.deliverTime = 0;
			adapter.notifyDataSetChanged();
		}
		else if (selectedMsg.msgType == 9) {
			FileTransferInfo fi = selectedMsg.fileInfo;			
			
			if (checkSize) { //检查消息文件大小
				Long fs = Long.valueOf(fi.size);		     	
			     	
				if (fs >= GlobalConfig.maxFileSize && Fun.isCellularConnected(this)) {
					showFileSizeDialog(fs);
					
					return;
				}				
			}
			
			String path = localPath(3, fi.name);
			if (force) { //删除已存在的文件
				File f = new File(path);
				f.delete();  //删除原文件
			}			
			
			DownloadTask dt = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0, 23, selectedMsg.senderName, fi.name, path, 
					ComponentType.CHAT, EventType.DOWNLOAD, true, true);
			dt.expectedSize = Long.valueOf(fi.size);
			dt.fileSize = dt.expectedSize;
			dt.setErrorInfo(session.guid, 9, selectedMsg.senderName);			
			app.serviceBinder.sendRequest(true, dt);
			selectedMsg.pinned = true;
			selectedMsg.serverTime = 100;
			selectedMsg.deliverTime = 0;
			adapter.notifyDataSetChanged();
		}
		else if (selectedMsg.msgType == 11) {
			SoundInfo si = selectedMsg.soundInfo;
			String path = localPath(5, si.codec);
					     
			DownloadTask dt = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0, 23, selectedMsg.senderName, si.codec, path, 
									ComponentType.CHAT, EventType.DOWNLOAD, false, true);
			dt.setErrorInfo(session.guid, 11, selectedMsg.senderName);
			app.serviceBinder.sendRequest(true, dt);
			selectedMsg.pinned = true;			
			selectedMsg.serverTime = 100;
			selectedMsg.deliverTime = 0;
			adapter.notifyDataSetChanged();
		}
		
		// This check is separate from the typed branches above. A text record with an embedded
		// <img id="..."> queues that image into directory 4 as id + .png, without changing the
		// record's fields.
		if (selectedMsg.msgType == 1) {
			TextInfo ti = selectedMsg.textInfo;
			int start = ti.plainText.indexOf("<img id=\"");
			
			if (start != -1) {
				int end = ti.plainText.indexOf("\"", start + 9);
				if (end != -1) {
			        String cid = ti.plainText.substring(start + 9, end);
			        String path = localPath(4, cid + ".png");
			        
			        DownloadTask dt = app.pushManager.insertMessage(23, 0, 
			        			23, cid, cid, path, ComponentType.CHAT, EventType.DOWNLOAD, false, false);
					dt.setErrorInfo(session.guid, 4, selectedMsg.senderName);
					app.serviceBinder.sendRequest(true, dt);
				}
			}
		}
	}
	
	//发送撤回消息
	protected void
	sendCard(String sender, long time)
	{	
		// Queues a type-12 recall record naming the sender and time; unlike the other sends, it is
		// not added to the list.
		if (!canSend())
			return;
		
		Message2 msg = this.session.newMessage(this.app, 12);
		msg.recallInfo = new Message2.RecallInfo();
		msg.recallInfo.operator = sender;
		msg.recallInfo.recallTime = time;
		session.enqueue(app, msg.copy(true, true, false, false));
	}
	
	//----- sendFileFromIntent --------------------------------------------
	
	protected void
	sendFileFromIntent(Intent data)
	{
		// Nothing is sent when status bit 8 is set. If addMessage returns no task, the record
		// stays in the list but no upload is requested.
		if ((session.status & 8) != 0)
			return;
		
		if (!canSend())
			return;
		
		String filePath = UriHelper.resolvePath(this, data.getData());
		File pf = new File(filePath);
		if (!pf.exists())
			return;
		
		Message2 msg = this.session.newMessage(this.app, 9);
		msg.fileInfo = new Message2.FileTransferInfo();
		msg.fileInfo.path = pf.getAbsolutePath();
		msg.fileInfo.name = pf.getName();
		msg.fileInfo.size = pf.length();
		msg.pinned = true;
		adapter.addMessage(msg);
		
		msgList.smoothScrollByOffset(msgList.getCount());		
		
		DownloadTask dt = app.pushManager.addMessage(23, msg.senderName, pf.getName(), pf.getAbsolutePath(), ComponentType.CHAT, EventType.UPLOAD, true, true);
		if (dt != null) {
			dt.setErrorInfo(msg.chatId, 9, msg.senderName);		
			dt.setCallback(msg.copy(true, true, false, false));
			app.serviceBinder.sendRequest(true, dt);
		}		
	}
	
	//----- sendFilePath --------------------------------------------------
	
	protected void
	sendFilePath(String path)
	{		
		// Follows the same steps as sendFileFromIntent for a path given directly, such as the file
		// extra of the launching Intent.
		if ((session.status & 8) != 0)
			return;
		
		if (!canSend())
			return;
		
		File pf = new File(path);
		if (!pf.exists())
			return;
		
		Message2 msg = this.session.newMessage(this.app, 9);
		msg.fileInfo = new Message2.FileTransferInfo();
		msg.fileInfo.path = pf.getAbsolutePath();
		msg.fileInfo.name = pf.getName();
		msg.fileInfo.size = pf.length();
		msg.pinned = true;
		adapter.addMessage(msg);
		
		msgList.smoothScrollByOffset(msgList.getCount());		
		
		DownloadTask dt = app.pushManager.
			addMessage(23, msg.senderName, pf.getName(), pf.getAbsolutePath(), ComponentType.CHAT, EventType.UPLOAD, true, true);
		if (dt != null) {
			dt.setErrorInfo(msg.chatId, 9, msg.senderName);		
			dt.setCallback(msg.copy(true, true, false, false));
			app.serviceBinder.sendRequest(true, dt);
		}
	}
	
	//----- createThumbnail -----------------------------------------------	
	protected void
	createThumbnail(String name, String path)
	{
		// The thumbnail is name + "s.png" in directory 6 and is reused if it already exists. The
		// long side is scaled to GlobalConfig.maxRecentItems (call it M) with the aspect kept:
		// 800x600 becomes M by 0.75M, and 600x800 becomes 0.75M by M. The thumbnail is then
		// uploaded under name + "s".
		String thumbPath = app.getDirPath(6) + name + "s.png";		
		File f = new File(thumbPath);
		
		if (!f.exists()) {
			Bitmap bm = ImageManager.decodeFile(path);
			if (bm == null)
				return;

			int width = bm.getWidth(), height = bm.getHeight();
			int maxWidth = GlobalConfig.maxRecentItems;
			int shortWidth = (int)(maxWidth * 1.0 / (width * 1.0 / height));
			
			if (width < height) {
				maxWidth = (int)(GlobalConfig.maxRecentItems * 1.0 / (height * 1.0 / width));
				shortWidth = GlobalConfig.maxRecentItems;
			}
			
			FileOutputStream fs = null;
			try {			
				fs = new FileOutputStream(thumbPath);
				Bitmap tm = Bitmap.createScaledBitmap(bm, maxWidth, shortWidth, false);
				
				tm.compress(Bitmap.CompressFormat.PNG, 100, fs);
				fs.flush();
				fs.close();
			}
			catch (Exception ex) {
				// A failed write removes the partial file so a later call does not reuse it, and
				// no upload is queued.
				f.delete();
				return;
			}
			finally {
				if (fs != null) {
					try { fs.close(); } catch (Exception ignored) { }
				}
			}
		}
		
		name += "s";  //名字添加后缀
		DownloadTask dt = app.pushManager.addMessage(23, name, name, f.getAbsolutePath(), ComponentType.CHAT, EventType.UPLOAD, false, false);
		dt.setErrorInfo(null, 0, null);
		app.serviceBinder.sendRequest(true, dt);
	}
	
	/**
	 * Tapping the clip that is playing stops it. Tapping another clip stops the current one and
	 * starts the new one, highlighting row index. On a playback error all playing state is reset.
	 */
	protected void
	playAudio(int index, String remoteName, String path)
	{
		if (player != null) {
			adapter.selectedIndex = GlobalConfig.maxInt;
			player.stop();
			player.release();
			player = null;
			
			if (TextUtils.equals(this.playingPath, remoteName)) { //再次点击，停止播放
				playingPath = null;
			    adapter.notifyDataSetChanged();
			    return;
			}
		}
		
		adapter.selectedIndex = index;
		playingPath = remoteName;
			
		if (player == null)
			player = new MediaPlayer();
		
		try {
		    player.setOnInfoListener(infoListener);		    
		    player.setOnCompletionListener(completionListener);
		    player.setOnErrorListener(errorListener);		    
		    player.setDataSource(path);
		    player.prepare();
		    player.start();
		}
		catch (Exception ex) { //播放错误
			ex.printStackTrace();
			player.release();
			player = null;
			playingPath = null;
			adapter.selectedIndex = GlobalConfig.maxInt;
			return;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	//----- onUploadDone --------------------------------------------------
	
	protected void
	onUploadDone(Message msg)
	{		
		DownloadTask dt = (DownloadTask)msg.obj;
		
		// Tasks whose url differs from this session's guid are ignored.
		if (dt == null || !dt.url.equals(session.guid))
			return;
		
		// A non-silent task acts only when it is a background one that succeeded. A finished
		// picture is opened and a finished voice clip is played.
		if (!dt.silent) {

			if (!dt.background || dt.retryCount < 0)
				return;
			
			if (dt.errorCode == 4) {
				openImage(dt.localKey);
			}
			else if (dt.errorCode == 11) {
				int pos = adapter.indexOfMessage(dt.remoteName);
				playAudio(pos, dt.remoteName, dt.localKey);
			}
			
			return;
		}
		
		// Silent tasks report to the user: a failure dialog when retryCount is negative, otherwise
		// the file dialog for the task.
		if (dt.retryCount < 0)
			MsgDialogs.showDownloadFailedDialog(this, dt.localKey);
		else			
			MsgDialogs.showMessageFileDialog(this, dt);
	}
	
	//----- canSend -------------------------------------------------------
	
	protected boolean 
	canSend()
	{
		// A session is required. A sendState of 0 is refreshed from getUnreadCount, and if it is 0
		// again sending is blocked without a message. A negative value shows the closed dialog on
		// each attempt, and a positive value allows sending until something resets it to 0.
		if (session == null)
			return false;
		
		if (sendState == 0) {
			sendState = app.networkManager.getUnreadCount(xid, app.loginStamp);
		
			if (sendState == 0)	    	//无法确定会话状态时禁止发送消息
				return false;
		}
		
		if (sendState < 0)   //会话已结束，无法继续发送消息
		{
			showSessionClosed();
			return false;
		}
		
		return true;
	}
			
	/**
	 * Set by takePhoto and read by sendImage after the camera returns.
	 */
	private String photoName;
	private String photoPath;
}
