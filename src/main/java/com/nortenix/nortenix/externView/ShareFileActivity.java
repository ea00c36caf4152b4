/*
 * Shows two tabs of shared files: tab 0 lists the user's own share folder in selfAdapter, and tab
 * 1 browses other users' shares in otherAdapter, starting from a list of sharing users. Each load
 * sends a "ContentList" SendMessageTask through app.serviceBinder, tagged with an EventType and
 * the SHAREFILE_LIST component. The reply methods decode the task's remark and fill the matching
 * adapter. currentDir, currentShareId and currentSubPath record what was last requested, so a
 * reply can be decoded against it and refresh can repeat it. Uploads start from the system file
 * picker, downloads start from list clicks, and progress messages update the adapters or the
 * upload bar.
 */
package com.nortenix.nortenix.externView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.ShareFileItem;
import com.nortenix.globalData.UriHelper;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.Notice;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.other.MsgDialogs;
import app.protocol.FileTransferProtocol;
import app.protocol.UserContentProtocol;
import app.session.ImageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareFileActivity extends Activity {
	private IMApplication app;
	private ImageManager registry;
	private Context context;

	ImageView backView;
	ProgressBar progressBar;
	ImageButton refreshButton;
	TabHost tabHost;
	private TextView selfPathView;
	ListView selfList;
	ShareFileListAdapter selfAdapter;
	Button uploadButton;
	private ProgressBar uploadProgress;
	
	private TextView otherPathView;
	ListView otherList;
	ShareFileListAdapter otherAdapter;

	private boolean busy = false;
	private boolean loaded = false;
	/**
	 * The own-folder path last requested; null or empty means the root. onSelfFileList decodes
	 * replies against it.
	 */
	private String currentDir = null;
	/**
	 * Together with currentSubPath, this names the other-user folder last requested. 0 with a null
	 * path means the sharing-user list is shown, and refresh relies on that to choose loadRoot.
	 */
	private long currentShareId = 0;
	private String currentSubPath = null;
	/**
	 * Registered with the application under SHAREFILE_LIST in onCreate and unregistered in
	 * onDestroy.
	 */
	Handler handler = new ShareFileHandler(this);
	private OnClickListener clickListener = new ShareFileClickListener(this);
	private OnItemClickListener itemClickListener = new ShareFileItemClickListener(this);
	
	//处理文件选取返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		//此处的用于判断接收的Activity是不是你想要的那个
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
			//根据选中的文件URI获取路径
        	String realPathFromUri = UriHelper.resolvePath(this, data.getData());
			
			//文件上传
			if (realPathFromUri != null  && realPathFromUri.length() > 0)
			{
				// Reached only for request code 1, which openFilePicker uses, with RESULT_OK and a
				// non-empty resolved path. The file goes into the own folder currently shown.
				uploadFile(realPathFromUri);
			}
        }
     }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the delete item is handled. deleteItem looks the entry up by info.position, not by
		// info.id.
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()){
		case R.id.center_del:
			deleteItem(info.id, info.position);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = (IMApplication)getApplication();
		// The handler is registered before any request is sent, so replies to the two loads below
		// have somewhere to go. initViews must run before the loads because they use the adapters
		// and path views.
		app.setHandler(GlobalConfig.ComponentType.SHAREFILE_LIST, handler);
		registry = ImageManager.acquire(app, this.getComponentName().getClassName());
		
        initViews();
        loadSelfPath(null);
        loadRoot();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is inflated only for the own-folder list, so delete is never offered on other
		// users' files.
		if (v == selfList){
			@SuppressWarnings("unused")
			AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_sharefile, menu);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the ImageManager under the same class-name key passed to acquire in onCreate.
		ImageManager.release(this.getComponentName().getClassName());
		app.setHandler(GlobalConfig.ComponentType.SHAREFILE_LIST, null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back closes with the slide animation. Other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	closeActivity();
            return true;
        }
        return false;
    }
	
	/**
	 * Resets the share state to 0 and null, which refresh reads as "at the user list". It then
	 * clears the list and requests the sharing users; onShareUserList decodes the reply.
	 */
	private void loadRoot(){
		currentShareId = 0;
		currentSubPath = null;
		otherAdapter.clear();
		String req = UserContentProtocol.encodeShareUserListReq(app.loginStamp);
        SendMessageTask sendMessage = new SendMessageTask(false, "ContentList", req, EventType.SHAREUSER_LIST, ComponentType.SHAREFILE_LIST);
        app.serviceBinder.sendRequest(false, sendMessage);
        otherPathView.setText("");
        setLoadingState(true, false);
    }
	
	/**
	 * Works only on the own tab. Without read permission it asks for it and returns, so the user
	 * has to tap again after granting.
	 */
	final void openFilePicker(){
		if (tabHost.getCurrentTab() != 0) return;
		if (!Fun.hasPermission(app, "android.permission.READ_EXTERNAL_STORAGE")){
			Fun.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
		try{
			// Request code 1 is the one onActivityResult checks. A device with no picker gets an
			// error toast instead.
			startActivityForResult(intent, 1);
		}catch(ActivityNotFoundException ex){
			showError(R.string.err_noactivity_file);
		}
	}
	
	/**
	 * Called at the start of every reply method, so the spinner set by setLoadingState is hidden
	 * whether the reply succeeded or failed.
	 */
	private void resetLoading(){
		busy = false;
		loaded = false;
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Repeats the last request of the visible tab. The own tab reloads from the root, not from
	 * currentDir.
	 */
	final void refresh(){
		if (tabHost.getCurrentTab() == 0){
			loadSelfPath(null);
		}
		else{
			// A share id with an empty path, such as 0 with "", is a share's root and goes to
			// loadOtherPath. Only a null path means the user list.
			if (currentShareId == 0 && currentSubPath == null){
				loadRoot();
			}
			else{
				loadOtherPath(currentShareId, currentSubPath);
			}
		}
	}
	/**
	 * Hides the upload bar and re-enables the button. After 200 ms it posts SHAREFILE_INIT to this
	 * activity's handler, carrying the own folder's current path, so the list can be reloaded.
	 */
	final void onUploadDone(Message msg){
		if (msg.obj == null){
			return;
		}
		DownloadTask sendFile = (DownloadTask)msg.obj;
		uploadProgress.setVisibility(View.GONE);
		Message reload = handler.obtainMessage(EventType.SHAREFILE_INIT.ordinal(), 0, 0, selfAdapter.currentPath);
		handler.sendMessageDelayed(reload, 200);
		uploadButton.setEnabled(true);
	}
	final void closeActivity(){
		setResult(RESULT_CANCELED, new Intent());
    	finish();
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	/**
	 * Tabs can be added only after tabHost.setup(). app must already be set, which onCreate does,
	 * because both adapters and the upload-button check use it.
	 */
	protected void initViews(){
		setContentView(R.layout.layout_sharefile);
		
		backView = (ImageView)findViewById(R.id.back);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		refreshButton = (ImageButton)findViewById(R.id.refresh);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        
        refreshButton.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		// Tab order matters: index 0 is the own folder and index 1 other users. openFilePicker and
		// refresh test getCurrentTab against 0.
		addTab(this, tabHost, "tab1", R.string.sharefile_self, R.id.view1);
		addTab(this, tabHost, "tab2", R.string.sharefile_other, R.id.view2);
		tabHost.setCurrentTab(0);
    	
    	selfPathView = (TextView)findViewById(R.id.self_path);
    	selfList = (ListView)findViewById(R.id.self_list);
    	selfList.setDivider(getResources().getDrawable(R.color.ListGap));
    	selfList.setDividerHeight(1);
        selfList.setOnItemClickListener(itemClickListener);
        registerForContextMenu(selfList);
        
        selfAdapter = new ShareFileListAdapter(app, registry, this);
        selfList.setAdapter(selfAdapter);
        
        uploadButton = (Button)findViewById(R.id.upload);
        uploadButton.setOnClickListener(clickListener);
        // accounts with attribute flag 0x800 get no upload button
        if ((app.imUid & 0x800) != 0){
        	uploadButton.setVisibility(View.GONE);
        }
        uploadProgress = (ProgressBar)findViewById(R.id.progress_upload);
        
        otherPathView = (TextView)findViewById(R.id.other_path);
    	otherList = (ListView)findViewById(R.id.other_list);
    	otherList.setDivider(getResources().getDrawable(R.color.ListGap));
    	otherList.setDividerHeight(1);
        otherList.setOnItemClickListener(itemClickListener);
        
        otherAdapter = new ShareFileListAdapter(app, registry, this);
        otherList.setAdapter(otherAdapter);
	}

	/**
	 * Progress whose ownerId equals app.loginStamp drives the upload bar. The bar shows while 0 <
	 * done < total and is hidden for any other pair, including done equal to total.
	 */
	final void onFileProgress(Message msg){
		if (msg.obj == null){
			return;
		}
		ProgressInfo result = (ProgressInfo)msg.obj;
		//上传进度
		if (result.ownerId == app.loginStamp){
			if (result.done > 0){
				if (result.done < result.total){
					uploadProgress.setVisibility(View.VISIBLE);
					uploadProgress.setMax(100);
					// done > 0 and done < total ensure total is never 0
					// here. For example, 512 of 2048 gives 25.
					int percent = (int)(result.done * 100 / result.total);
					uploadProgress.setProgress(percent);
				}
				else{
					uploadProgress.setVisibility(View.GONE);
				}
			}
			else{
				uploadProgress.setVisibility(View.GONE);
			}
			return;
		}
		
		// Any other progress goes by key to the own list first, and to the other-user list only if
		// the own list reports no match.
		if (selfAdapter.updateTransferProgress(result.key, result.total, result.done)){
			return;
		}
		otherAdapter.updateTransferProgress(result.key, result.total, result.done);
	}
	
	/**
	 * A nonzero retryCount counts as a failed request and shows a toast. Otherwise the remark
	 * decodes to a list of share ids for the user list.
	 */
	final void onShareUserList(Message msg){
		busy = false;
		resetLoading();
    	SendMessageTask sendMessage = (SendMessageTask)msg.obj;
    	if (sendMessage.retryCount != 0){
    		showError(R.string.err_shareuser_list);
    		return;
    	}
    	ArrayList<Long> folders = UserContentProtocol.decodeShareUserListReply(sendMessage.remark);
    	otherAdapter.setSharedUsers(folders);
	}

	/**
	 * The remote path is the current own path followed by the file name, so that path is expected
	 * to end with '/'. For example, "docs/" plus "a.txt" gives "docs/a.txt", and at the root it is
	 * just "a.txt".
	 */
	private void uploadFile(String filePath)
	{
		//文件上传
		File file = new File(filePath);
		if (!file.exists() || !file.canRead()){
        	showError(R.string.err_file_open);
        	return;
		}
		String fileName = file.getName();
		String remotePath = fileName;
		if (selfAdapter.currentPath != null && selfAdapter.currentPath.length() > 0){
			remotePath = (selfAdapter.currentPath + fileName);
		}
		DownloadTask sendFile = app.pushManager.addMessage(
				20, null, remotePath, filePath, ComponentType.SHAREFILE_LIST, EventType.UPLOAD, true, true);
		// A null task means pushManager did not queue the upload, so nothing is sent.
		if (sendFile == null){
			showError(R.string.err_file_upload);
			return;
		}
		sendFile.endByte = app.loginStamp;

		app.serviceBinder.sendRequest(false, sendFile);
		// The upload button stays disabled until onUploadDone re-enables it.
		uploadProgress.setVisibility(View.VISIBLE);
    	uploadButton.setEnabled(false);
	}

	/**
	 * Decodes against currentShareId and currentSubPath from the latest loadOtherPath. It always
	 * passes true as the first setFolder argument, unlike the own list at its root.
	 */
	void onShareFileList(Message msg){
		resetLoading();
    	SendMessageTask sendMessage = (SendMessageTask)msg.obj;
    	if (sendMessage.retryCount != 0){
    		showError(R.string.err_sharefile_list);
    	}
    	else{
    		ArrayList<ShareFileItem> entries = UserContentProtocol.decodeShareFileListReply(sendMessage.remark, currentSubPath, currentShareId);
    		otherAdapter.setFolder(true, currentShareId, currentSubPath, entries);
    	}
	}
	final void onSelfFileList(Message msg){
		resetLoading();
    	SendMessageTask sendMessage = (SendMessageTask)msg.obj;
    	if (sendMessage.retryCount != 0){
    		showError(R.string.err_sharefile_list);
    	}
    	else{
			ArrayList<ShareFileItem> entries = UserContentProtocol.decodeShareFileListReply(sendMessage.remark, currentDir, app.loginStamp);
    		// Passes true only for a non-empty currentDir. Null or "" at the root passes false.
    		if (currentDir != null && currentDir.length() > 0){
    			selfAdapter.setFolder(true, app.loginStamp, currentDir, entries);
    		}
    		else{
    			selfAdapter.setFolder(false, app.loginStamp, currentDir, entries);
    		}
    	}
	}
	/**
	 * Ignores entries already transferring and entries with no path.
	 */
	private void downloadFile(ShareFileListAdapter.ShareFileEntry entry){
		if (entry.transferring){
			return;
		}
		if (entry.path == null){
			return;
		}
		long folderId = entry.folderId;
		String fileName = entry.fullPath;
		String downloadPath = fileName;
    	// Keeps only the text after the last '\' or '/'. For example, "docs\sub/a.txt" gives
    	// "a.txt", which is saved under getDirPath(3).
    	int pos = Math.max(downloadPath.lastIndexOf("\\"), downloadPath.lastIndexOf("/"));
		if (pos != -1){
			fileName = downloadPath.substring(pos + 1);
		}
		String dirPath = app.getDirPath(3);
		String localPath = dirPath + fileName;
		File file = new File(localPath);
		// An empty name, as from a path ending in '/', is dropped. So is any name that resolves
		// outside the download directory.
		if (fileName.length() == 0 || !isInsideDir(dirPath, file)){
			return;
		}
		//下载文件
		DownloadTask receiveFile = app.pushManager.insertMessage(GlobalConfig.maxConnections, 
				folderId, 20, 
				entry.path, fileName, localPath, 
				ComponentType.SHAREFILE_LIST, EventType.DOWNLOAD, true, true);
		app.serviceBinder.sendRequest(false, receiveFile);
		// Marks the entry so that repeated clicks do not queue the same download again.
		entry.transferring = true;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
	 * Adding the separator stops "/x/dl2/f" from passing for the base "/x/dl". An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(String dirPath, File file){
		try{
			String base = new File(dirPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
	void onPathMessage(Message msg){
		// msg.obj is the own-folder path to show; null loads the root.
		String path = (String)msg.obj;
		loadSelfPath(path);
	}
	
	void onSelfItemClick(ShareFileListAdapter.ShareFileEntry entry){
		//文件下载
		if (entry.size > 0){
			downloadFile(entry);
		}
		else{
			if (!entry.name.equals("..")){
				loadSelfPath(entry.fullPath);
				return;
			}
			// ".." at the root simply reloads the root.
			if (selfAdapter.currentPath == null || selfAdapter.currentPath.length() <= 0){
				loadSelfPath(null);
				return;
			}
			// The path ends with '/', so "a/b/" goes up to "a/", and "a/" goes to the root.
			int pos = selfAdapter.currentPath.lastIndexOf("/");
			// A path with no '/' has no parent folder, so it goes to the root.
			if (pos == -1){
				loadSelfPath(null);
				return;
			}
			String parent = selfAdapter.currentPath.substring(0, pos);
			pos = parent.lastIndexOf("/");
			if (pos == -1){
				loadSelfPath(null);
				return;
			}
			parent = parent.substring(0, pos + 1);
			loadSelfPath(parent);
		}
	}
	//Tab导航设置
	private void addTab(Context context, TabHost tabHost, String tabSpecId, int title, int contentID) {
		// The tab indicator is a layout_tab view showing the title string. Its content is an
		// existing view id in layout_sharefile.
		TabSpec tabSpec = tabHost.newTabSpec(tabSpecId);
		tabSpec.setIndicator(createTabIndicator(tabHost.getContext(), title));
		tabSpec.setContent(contentID);
		tabHost.addTab(tabSpec);
	}

	private View createTabIndicator(Context context, int res) {
		LayoutInflater li = LayoutInflater.from(context);
		View v = li.inflate(R.layout.layout_tab, null);
		TextView tv = (TextView) v.findViewById(R.id.txt);
		tv.setText(res);
		return v;
	}

	private void deleteItem(long id, int pos){
		// Entries with size <= 0, that is folders and "..", cannot be deleted. A null entry is
		// ignored.
		ShareFileListAdapter.ShareFileEntry entry = (ShareFileListAdapter.ShareFileEntry)selfAdapter.getItem(pos);
		if (entry == null || entry.size <= 0){
			return;
		}
		Notice notice = new Notice(app.loginStamp, 20, entry.fullPath, entry.fullPath);
		// The request goes out with no reply routing (UNKNOWN, NONE). The folder is then reloaded
		// at once, without waiting for a reply.
		SendMessageTask req = new SendMessageTask(false, "FileDel", FileTransferProtocol.packFileDelReq(notice), EventType.UNKNOWN, ComponentType.NONE);
		app.serviceBinder.sendRequest(false, req);
		loadSelfPath(selfAdapter.currentPath);
	}
	
	/**
	 * Shows the spinner until a reply method calls resetLoading.
	 */
	private void setLoadingState(boolean requesting, boolean all){
		busy = requesting;
		loaded = all;
		progressBar.setVisibility(View.VISIBLE);
	}
	
    private void loadSelfPath(String dirPath)
    {
    	// currentDir must be set before the request, because onSelfFileList decodes the reply
    	// against it.
    	currentDir = dirPath;
    	selfAdapter.clear();
    	String req = UserContentProtocol.encodeShareFileListReq(app.loginStamp, dirPath);
        SendMessageTask sendMessage = new SendMessageTask(false, "ContentList", req, 
        		EventType.SHAREFILE_LIST_SELF, ComponentType.SHAREFILE_LIST);
        app.serviceBinder.sendRequest(false, sendMessage);
		// The path is shown with backslashes, so "docs/sub/" appears as "docs\sub\". The root is
		// shown as "/".
		if (dirPath != null && dirPath.length() > 0){
			String path = dirPath.replace("/", "\\");
			selfPathView.setText(path);
		}
		else{
			selfPathView.setText("/");
		}
    	setLoadingState(false, true);
    }
	
	/**
	 * dirPath must not be null, because its length is read below; callers in this class pass ""
	 * for a share's root. currentShareId and currentSubPath are set first so the reply is decoded
	 * against them.
	 */
	private void loadOtherPath(long shareId, String dirPath){
		currentShareId = shareId;
		currentSubPath = dirPath;
		otherAdapter.clear();
		String req = UserContentProtocol.encodeShareFileListReq(shareId, dirPath);
        SendMessageTask sendMessage = new SendMessageTask(false, "ContentList", req, 
        		EventType.SHAREFILE_LIST, ComponentType.SHAREFILE_LIST);
        app.serviceBinder.sendRequest(false, sendMessage);
        
        StringBuffer name = new StringBuffer();
        // The header is the public-share string for id 0, otherwise the share owner's display
        // name. If no MessageInfo exists for the id, the header starts with the bare "\".
        if (shareId == 0){
        	name.append(context.getString(R.string.comm_sharepublic));
        }
        else{
        	MessageInfo itemInfo = app.fileTransfer.getMessage(shareId);
        	if (itemInfo != null){
        		name.append(itemInfo.getDisplayName());
        	}
        }
        name.append("\\");
		if (dirPath.length() > 0){
			String path = dirPath.replace("/", "\\");
			name.append(path);
		}
		otherPathView.setText(name.toString());
    	setLoadingState(false, true);
	}
	void onDownloadResult(Message msg){
		if (msg.obj == null){
			return;
		}
		DownloadTask receiveFile = (DownloadTask)msg.obj;
		
		// Marks the file complete by passing fileSize as both total and done. The own list is
		// tried first, then the other-user list.
		if (!selfAdapter.updateFileProgress(receiveFile.remoteName, receiveFile.fileSize, receiveFile.fileSize)){
			otherAdapter.updateFileProgress(receiveFile.remoteName, receiveFile.fileSize, receiveFile.fileSize);
		}
		// A retryCount of zero or more counts as success and offers the downloaded file. A
		// negative count shows the failure dialog.
		if (receiveFile.retryCount >= 0) {
			MsgDialogs.showFileDialog(this, receiveFile.localKey);
		}
		else{
			MsgDialogs.showDownloadFailedDialog(this, receiveFile.localKey);
		}
	}
	
	void onOtherItemClick(ShareFileListAdapter.ShareFileEntry entry){
		//文件下载
		if (entry.size > 0){
			downloadFile(entry);
			return;
		}

    	// When the adapter's folderId is Integer.MAX_VALUE, a click opens the clicked entry's own
    	// folderId at its root.
    	if (otherAdapter.folderId == Integer.MAX_VALUE){
    		// The clicked entry's folderId becomes the share to open, starting at its root.
    		loadOtherPath(entry.folderId, "");
    		return;
    	}
		if (!entry.name.equals("..")){
    		loadOtherPath(otherAdapter.folderId, entry.fullPath);
			return;
		}
		// ".." at a share's root goes back to the user list; deeper paths go up one '/' folder
		// like onSelfItemClick.
		if (otherAdapter.currentPath == null || otherAdapter.currentPath.length() <= 0){
			loadRoot();
			return;
		}
		// Going up uses the ".." entry's own folderId as the share. A path with no usable parent
		// goes to that share's root, "".
		int pos = otherAdapter.currentPath.lastIndexOf("/");
		if (pos == -1){
    		loadOtherPath(entry.folderId, "");
			return;
		}
		String parent = otherAdapter.currentPath.substring(0, pos);
		pos = parent.lastIndexOf("/");
		if (pos == -1){
    		loadOtherPath(entry.folderId, "");
			return;
		}
		parent = parent.substring(0, pos + 1);
		loadOtherPath(entry.folderId, parent);
	}
	/**
	 * Also hides the spinner, so a failed action does not leave it spinning.
	 */
	private void showError(int resId){
		progressBar.setVisibility(View.GONE);
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
