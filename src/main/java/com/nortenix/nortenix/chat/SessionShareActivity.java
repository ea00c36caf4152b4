/*
 * Shows and manages the files shared in one chat session. onCreate reads the session id from the
 * "xid" extra, registers a handler for SESSIONFILE_LIST events and requests the file list.
 * Requests go out through app.serviceBinder.sendRequest, and the handle* methods take the Messages
 * that report list, upload, download and progress results and turn them into list, progress-bar
 * and dialog updates. Row taps and context-menu choices look entries up by position in the shared
 * adapter. Uploads start from a content picker, and finished uploads and deletions are announced
 * in the chat.
 */
package com.nortenix.nortenix.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.FileEntry;
import com.nortenix.globalData.FileOpener;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SessionContentReply;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.other.MsgDialogs;
import app.protocol.Message2;
import app.protocol.SessionProtocol;
import app.session.ImageManager;
import app.session.Session;

import java.io.File;
import java.io.IOException;

public class SessionShareActivity extends Activity{
	/**
	 * Set while a list request is outstanding so that repeated reloads don't stack up. It is
	 * cleared in handleFileListMessage, or at once when no request can be built.
	 */
	private boolean loading = false;
	private ImageView backButton 		   ;//上一个界面
	private ImageView addButton 		   ;//增加 
	private TextView errorView             ;//错误
	private ProgressBar reloadProgress     ;//列表重新加载
	private ProgressBar uploadProgress     ;//上传进度
	private ListView fileList     ;//列表
	ShareFileAdapter adapter;
	/**
	 * Menu ids run 1 to 4 (download, delete, reload, copy path) and must match the ids used when
	 * the context menu is built.
	 */
	static int menuDownload = 1;
	static int menuDelete = menuDownload + 1;
	static int menuReload = menuDelete + 1;
	static int menuCopyPath = menuReload + 1;
	IMApplication app           ;
	private Context context;
	Handler handler = new ShareHandler(this);
    View.OnCreateContextMenuListener contextMenuListener = new ShareContextMenuListener(this);
    private AdapterView.OnItemClickListener itemClickListener =new FileItemClickListener(this);
	private String sessionId;
	private ImageManager sessionHelper;

	/**
	 * Reports RESULT_CANCELED to the caller and slides the screen out to the right.
	 */
	final void closeActivity(){
		Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	private void requestFileSelection(){
		// Without read permission, this call only asks for it and returns without opening the
		// picker.
		if(Fun.hasPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
			Fun.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
        	// Request code 1 is the one onActivityResult checks for the picked file.
        	startActivityForResult(intent, 1);
        }catch (ActivityNotFoundException e) {
        	showError(R.string.err_noactivity_file);
        }
	}

	//请求最新的文件列表情况
	private void reloadFileList() {
		if(loading == true)
			return;
		loading = true;
		reloadProgress.setVisibility(View.VISIBLE);
		// A null request means nothing can be sent, so the loading flag and spinner are reset at
		// once; otherwise no reply would ever clear them.
		String notify = SessionProtocol.buildSessionContentRequest(sessionId);
		if(notify == null){
			loading = false;
			reloadProgress.setVisibility(View.GONE);
			return;
		}
		if(notify != null){
			SendMessageTask uiMessage = new SendMessageTask (false, "SessionContent", notify, GlobalConfig.EventType.RELOAD, ComponentType.SESSIONFILE_LIST);
			app.serviceBinder.sendRequest(false, uiMessage);
		}    	
	}
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				String path = UriHelper.resolvePath(this, data.getData());
				if(path != null && path.length() > 0)
					uploadFile (path);
			}
		}
	}
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The row id can stand in for the position because ShareFileAdapter.getItemId returns the
		// position itself.
		int position = (int) cmi.id;  //当前被点中的item
		int menuId = item.getItemId();
		if (menuId == menuCopyPath) {
			copyItemPath (position);
		}
		else if(menuId == menuDownload){
			downloadItem(position);
		}
		else if(menuId == menuDelete){
			deleteItem(position);
		}
		else if(menuId == menuReload){
			reloadFileList();
		}
       return super.onContextItemSelected(item);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
        app = (IMApplication) this.getApplication();
        // The handler is registered before reloadFileList so the list reply can reach this screen;
        // onDestroy clears it again.
        app.setHandler(ComponentType.SESSIONFILE_LIST, handler);
        sessionHelper = ImageManager.acquire(app, this.getComponentName().getClassName());
        // sessionId has to be set before initViews and reloadFileList, which both use it.
        sessionId = getIntent().getStringExtra("xid");
		this.loading = false;
		initViews();
		reloadFileList();
	}
	@Override
	protected void onDestroy() {
		// Released under the same class-name key that onCreate used to acquire it.
		ImageManager.release(this.getComponentName().getClassName());
		app.setHandler(ComponentType.SESSIONFILE_LIST, null);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the screen closes through closeActivity with its result and
		// animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.closeActivity();
			return true;
		} 
		return false;
	}
	/**
	 * Hides the upload bar, posts a note naming the uploaded file's urlKey to the chat, then
	 * refreshes the list so the new file shows.
	 */
	void handleUploadMessage(Message msg){			
		if(msg.obj == null)
			return;
		DownloadTask request = (DownloadTask)msg.obj;
		uploadProgress.setVisibility(View.GONE);
		String message = getString(R.string.comm_upload) + getString(R.string.comm_sharefile)+": "+request.urlKey;
		sendMessageToChat (message);
		reloadFileList();
	}
	protected void downloadItem(int position){
		FileEntry item = (FileEntry) adapter.getItem(position);
		if(item == null)
			return;
		downloadFile(item);
	}
	protected void initViews(){
		setContentView(R.layout.layout_session_file);
		backButton = (ImageView) findViewById(R.id.back);
		reloadProgress = (ProgressBar) findViewById(R.id.reload);
		addButton = (ImageView) findViewById(R.id.add);
		errorView = (TextView) findViewById(R.id.error);
		uploadProgress = (ProgressBar) findViewById(R.id.upload);
		fileList = (ListView) findViewById(R.id.list);

		reloadProgress.setVisibility(View.GONE);
		uploadProgress.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		backButton.setOnClickListener(new ShareBackClickListener(this));
		// The add button stays visible only when getUnreadCount returns exactly 1 for this session
		// and login.
		if(app.networkManager.getUnreadCount(sessionId, app.loginStamp)!= 1)
			addButton.setVisibility(View.GONE);
		addButton.setOnClickListener(new ShareCancelClickListener(this));
		fileList.setCacheColorHint(this.getResources().getColor(R.color.list_clr_hint));
		fileList.setDivider(this.getResources().getDrawable(R.color.ListGap));
		fileList.setDividerHeight(1);
		fileList.setOnItemClickListener(itemClickListener);
		fileList.setOnCreateContextMenuListener(contextMenuListener);
		// The adapter is created last, after the list view is configured, and is shared with the
		// click and context-menu listeners.
		adapter = new ShareFileAdapter(app, sessionHelper, context) ;
		fileList.setAdapter(adapter);
	}
	protected void copyItemPath (int position){
		FileEntry item = (FileEntry) adapter.getItem(position);
		if(item == null)
			return;
		// The entry's name is appended to download directory 3 and the result is handed to
		// FileOpener, but only if it stays inside that directory.
		final String downloadDir = app.getDirPath(3);
		String fullPath = downloadDir + item.name;	
		if(!isInsideDir(downloadDir, fullPath))
			return;
		FileOpener.openFile(context, fullPath);
	}
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
	 * is appended to the base so that a directory "/d/dl" does not accept "/d/dlx/f". A name such
	 * as "../f" canonicalises to a path outside the directory and yields false. Any IOException
	 * also yields false.
	 */
	private static boolean isInsideDir(String dir, String fullPath){
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	protected void onAddClicked(){
		requestFileSelection ();
	}
	/**
	 * Builds the local target path, fills in a missing digest from that path, queues a download
	 * task, and sends it tagged with the session id in url.
	 */
	void downloadFile(FileEntry fileItem){
		final String downloadDir = app.getDirPath(3);
		String fullPath = downloadDir + fileItem.name;	
		if(!isInsideDir(downloadDir, fullPath))
			return;
		File localFile = new File(fullPath);
		// The digest is kept on the FileEntry so that later progress reports, keyed by digest in
		// ShareFileAdapter.updateProgress, can find this row.
		if(fileItem.digest == null)
			fileItem.digest = FileDigest.computeDigest(fullPath, true);
		DownloadTask res = app.pushManager.insertMessage(
				GlobalConfig.maxConnections,
				0L,
				26, 
				fileItem.digest,
				fileItem.name,
				fullPath,
				ComponentType.SESSIONFILE_LIST,
				GlobalConfig.EventType.DOWNLOAD,
				true,
				true);
		res.url = sessionId;
		app.serviceBinder.sendRequest(false, res);
	}
	/**
	 * Progress whose ownerId equals the login stamp drives the upload bar; any other progress is
	 * routed to the matching row by key. The bar shows only while 0 < done < total, so a zero
	 * total is never divided by here. Example: done 512 of total 2048 gives (512 * 100) / 2048 =
	 * 25 percent.
	 */
	void handleProgressMessage(Message msg){
		if(msg.obj == null)
			return;
		ProgressInfo info = (ProgressInfo)msg.obj;
		if(info.ownerId == app.loginStamp){
			if(info.done > 0 && info.done < info.total){
				uploadProgress.setVisibility(View.VISIBLE);
				uploadProgress.setMax(100);
				int value = (int)((info.done * 100) / info.total);
				uploadProgress.setProgress(value);				
			}
			else{
				// Reaching or passing the total, or having nothing done, hides the bar.
				uploadProgress.setVisibility(View.GONE);
			}
		}
		else{
			adapter.updateProgress(info.key, info.total, info.done);
		}
	}
	private void showError(int msg){	
		uploadProgress.setVisibility(View.GONE);
		reloadProgress.setVisibility(View.GONE);
		uploadProgress.setVisibility(View.GONE);
		
		// A message id of 0 hides the error text instead of showing it.
		if(msg == 0){
			errorView.setVisibility(View.GONE);
		}
		else{
			errorView.setText(msg);
			errorView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Passes fileSize as both total and done so that the row counts as finished. A retryCount of 0
	 * or more opens the file dialog; a negative count shows the failure dialog.
	 */
	void handleDownloadMessage(Message msg){			
		if(msg.obj == null)
			return;
		DownloadTask info =(DownloadTask) msg.obj;
		adapter.updateProgress(info.remoteName, info.fileSize, info.fileSize);
		if(info.retryCount >= 0)
			MsgDialogs.showFileDialog(this, info.localKey);
		else
			MsgDialogs.showDownloadFailedDialog(this, info.localKey);
	}
	/**
	 * Rejects missing or unreadable files, then queues an upload task with the file's digest and
	 * base name. A null task means it could not be queued.
	 */
	private void uploadFile(String fullPath){	
		File localFile = new File(fullPath);
		if(localFile.exists()==false || localFile.canRead() == false){
			showError(R.string.err_file_open);
			return;
		}
		String srvName = localFile.getName();
		String digest = FileDigest.computeDigest(fullPath, true);
		DownloadTask item =  app.pushManager.addMessage(26, 
				digest,
				srvName,
				fullPath,
				ComponentType.SESSIONFILE_LIST,
				GlobalConfig.EventType.UPLOAD,
				true,
				true
				);
		if(item==null){
			this.showError(R.string.err_file_upload);
			return;
		}
		item.url = sessionId;
		app.serviceBinder.sendRequest(false, item);
		// The bar is shown straight away; handleProgressMessage updates it and hides it at the
		// end.
		uploadProgress.setVisibility(View.VISIBLE);
	}

	protected void deleteItem(int position){
		FileEntry deletedItem = (FileEntry) adapter.getItem(position);
		if(deletedItem == null)
			return;
		deleteFile(deletedItem);
	}
	/**
	 * The loading flag is cleared first, so a later reload can be sent whatever this reply holds.
	 */
	public void handleFileListMessage(Message msg){
		this.loading = false;
		reloadProgress.setVisibility(View.GONE);
		SendMessageTask request = (SendMessageTask)msg.obj;
		// Any non-zero retryCount is treated as a failed request.
		if(request.retryCount != 0){
			showError(R.string.err_sharefile_list);
			return;
		}
		//解析获取文件列表
		SessionContentReply reply = SessionProtocol.parseSessionContentReply(request.remark);
		if(reply == null){
			showError(R.string.err_sharefile_list);
			return;
		}
		// Only a reply of type 2 with a file list replaces the rows; other replies leave the
		// current list as it is.
		if(reply.type == 2 && reply.files != null)
			adapter.setItems(reply.files);
	}
	private void deleteFile(FileEntry fileItem){
		// The delete request carries the session id and the file name. After it is sent, the
		// deletion is announced in the chat and the list is reloaded; that reload is skipped if a
		// list request is still outstanding.
		String notify = SessionProtocol.buildFileListRequest(sessionId, fileItem.name);
		if(notify != null){
			SendMessageTask uiMessage = new SendMessageTask (false, "SessionContent", notify, GlobalConfig.EventType.UNKNOWN, ComponentType.NONE);
			app.serviceBinder.sendRequest(false, uiMessage);
		}	
		
		String message = getString(R.string.comm_del) + getString(R.string.comm_sharefile)+": "+fileItem.name;
		sendMessageToChat (message);
		reloadFileList();
	}
	private void sendMessageToChat (String message){
		// If the chat screen has registered a handler, the text is passed to it as a MSG_SEND_MSG
		// message. Otherwise a Message2 is built here and queued on the session directly. If the
		// session is unknown, the text is dropped.
		Handler chatHandler = app.getHandler(ComponentType.CHAT);
		if(chatHandler != null){
			chatHandler.sendMessage(chatHandler.obtainMessage(GlobalConfig.EventType.MSG_SEND_MSG.ordinal(), 0,0, message));
		}
		else{//如果对话界面不存在，直接插入消息处理
			Session s = app.networkManager.getSession(sessionId);//根据ID获取SESSION信息
			if (s == null) 
				return;
			Message2 msg = new Message2(); 
			msg.chatId = sessionId;
			// Holds the current Unix time in seconds; clientTime below reuses the same value.
			msg.receiverId = System.currentTimeMillis() / 1000;
			msg.senderName = Fun.randomUuid();
			msg.msgType = 1;
			msg.status = 1;
			msg.senderId = app.loginStamp;
			msg.receiverName=s.key;
			msg.displayName =app.fileTransfer.getCurrentTitle();
			msg.visible = true;
			msg.isSelf = true;//发出
			msg.clientTime = msg.receiverId;//时间戳
			
			msg.textInfo = new  Message2.TextInfo(); 
			msg.textInfo.plainText =message;
			s.enqueue(app, msg);
		}
	}

}
