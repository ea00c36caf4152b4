/*
 * Composes a titled message with recipients and an optional single file attachment, then sends it
 * through a chain of asynchronous steps. sendMessage validates the input, writes the encoded
 * message to a local file named by msgGuid, and uploads the attachment first when there is one.
 * onAttachUploaded then starts the upload of that file, onUploadResult sends the add request, and
 * onUccAddResult records the recipients, informs them and closes the screen. Results come back
 * through MsgSignNewHandler, registered under MSGSIGN_NEW, and each step reads the shared msgData
 * and uploadGuid. Every failure path calls showError, which re-enables the controls and clears
 * that state, so any later results are ignored.
 */
package com.nortenix.nortenix.userContent;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.ContentAttachment;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.protocol.UserContentProtocol;
import app.session.InformSender;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 留痕消息编辑器
 */
public class MsgSignNewActivity extends Activity
{
	private IMApplication imApp;
	private String deptCode = null;
	private String staffCode = null;
	/**
	 * Set to msgData.label only after the content-file upload request is sent. While it is null,
	 * onUploadResult and onUccAddResult ignore incoming results.
	 */
	private String uploadGuid = null;  //正在上传的文件的标识
	/**
	 * Generated once in onCreate, so every send attempt from this screen reuses it as the message
	 * label and as the saved file name.
	 */
	private String msgGuid = null;     //留痕消息的标识
	/**
	 * Built by sendMessage and cleared by showError; it is non-null only while a send is in
	 * progress.
	 */
	private AnnounceDetail msgData = null;
	private ProgressBar progressBar;
	ImageView backButton;
	ImageView sendButton;
	private TextView errorText;
	private EditText titleEdit;
	TextView memberText;
	ImageView memberSelButton;
	private ProgressBar attachProgress;
	/**
	 * Holds the chosen attachment path as its text; sendMessage reads it back as the file to
	 * attach, and an empty text means no attachment.
	 */
	TextView attachText;
	ImageView attachDelButton;
	ImageView attachSelButton;
	private EditText contentEdit;
	
	////////////////////////////// handles ////////////////////////////////
	//事件处理
	Handler handler = new MsgSignNewHandler(this);
	//控件点击事件监听器
	View.OnClickListener clickListener = new MsgSignNewClickListener(this);
	
	////////////////// Activity implements ///////////////////////////
	//选择接收者或文件后返回的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		String fileName;
		// Request code 2 comes from selectMember and 1 from pickAttachment; a cancelled member
		// pick keeps the earlier dept and staff selection.
		if(requestCode == 2) {
			//选择接收者
			if(resultCode == RESULT_CANCELED)  return;
			deptCode = intent.getStringExtra("dept");
			staffCode = intent.getStringExtra("staff");
			memberText.setText(imApp.fileTransfer.joinNames(deptCode, staffCode));
		} else if(requestCode == 1) {
			//选择文件
			if(resultCode == RESULT_OK) {
				// A cancelled or failed file pick leaves the current attachment text unchanged.
				fileName = UriHelper.resolvePath(this, intent.getData());
				attachText.setText(fileName);  //显示路径
				attachDelButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//当前屏幕方向改变
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//当前屏幕第一次被创建
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		///////////////////////////////////////////////////////
		//注册本屏幕句柄
		imApp = (IMApplication)getApplication();
		// The registration made here is cleared with null in onDestroy.
		imApp.setHandler(ComponentType.MSGSIGN_NEW, handler);
		msgGuid = Fun.randomUuid();
		initViews();
	}
	
	//当前屏幕关闭
	@Override
	protected void onDestroy()
	{
		imApp.setHandler(ComponentType.MSGSIGN_NEW, null);  //注销
		super.onDestroy();
	}
	
	//物理按键点按事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			closeScreen();
			return true;
		}
		return false;
	}

	
	////////////////// private functions //////////////////////////
	//选择附件
	final void pickAttachment()
	{
		// Without the permission only the request is made, so the user has to tap again after
		// granting it to open the picker.
		if(!Fun.hasPermission(imApp, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Fun.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// ActivityNotFoundException is thrown when no installed app handles ACTION_GET_CONTENT for
		// openable files.
		try {
			startActivityForResult(intent, 1);
		} catch(ActivityNotFoundException ex) {
			showError(R.string.err_noactivity_file);
		}
	}
	
	//选择接收者
	final void selectMember()
	{
		Intent intent = new Intent(this, MemberSelectActivity.class);
		intent.putExtra("uid", imApp.loginStamp);
		// The current selection is passed only when set; the result comes back in onActivityResult
		// with request code 2.
		if(deptCode != null)  intent.putExtra("dept", deptCode);
		if(staffCode != null)  intent.putExtra("staff", staffCode);
		startActivityForResult(intent, 2);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	//发送留痕消息
	final void sendMessage()
	{
		// Stops before any validation when imApp.dirty is false.
		if(!imApp.dirty) {
			showError(R.string.err_connection_lost);
			return;
		}
		//取得标题字符串
		String title = this.titleEdit.getText().toString().trim();
		// Line breaks are removed after trimming, so a title made only of spaces and line breaks
		// is rejected as empty; the content keeps its inner line breaks.
		title = title.replaceAll("\r|\n", "");
		if(title.length() <= 0) {
			showError(R.string.err_title_empty);
			return;
		}
		//取得内容字符串
		String content = this.contentEdit.getText().toString().trim();
		if(content.length() <= 0) {
			showError(R.string.err_content_empty);
			return;
		}
		//检测接收者是否为空
		if((deptCode == null || deptCode.length() <= 0) && (staffCode == null || staffCode.length() <= 0)) {
			showError(R.string.err_recver_empty);
			return;
		}
		//生成留痕消息
		msgData = new AnnounceDetail();
		msgData.note = title;
		msgData.content = content;
		//禁用各按钮
		sendButton.setEnabled(false);
		titleEdit.setEnabled(false);
		contentEdit.setEnabled(false);
		memberText.setClickable(false);
		memberSelButton.setEnabled(false);
		attachText.setClickable(false);
		attachSelButton.setEnabled(false);
		//解析附件
		String fileKey = null;
		String fileSpec = this.attachText.getText().toString();
		String fileName = null;
		long fileLen = 0;
		// An empty attachment text skips the file checks and leaves fileKey null, so no attachment
		// is added below.
		if(fileSpec.length() > 0) {
			File f = new File(fileSpec);
			if(!f.exists() || !f.canRead()) {
				showError(R.string.err_attach_open);
				return;
			}
			//计算附件摘要
			fileKey = FileDigest.computeDigest(fileSpec, true);
			fileName = f.getName();
			fileLen = f.length();
		}
		//设置其它属性
		msgData.typeCode = 19;
		msgData.label = msgGuid;
		msgData.createdAt = imApp.loginStamp;
		// Seconds since the epoch; modifyTime starts equal to the send time (modifiedAt).
		msgData.modifiedAt = System.currentTimeMillis() / 1000;
		msgData.modifyTime = msgData.modifiedAt;
		this.msgData.toDept = this.deptCode;
		this.msgData.toStaff = this.staffCode;
		// recipients is built with 0 as the last argument, while onUploadResult builds the memo
		// list from the same dept and staff codes with imApp.loginStamp instead.
		msgData.recipients = imApp.fileTransfer.buildIdsExcluding(this.deptCode, this.staffCode, 0);
		//设置附件
		if(fileKey != null) {
			ContentAttachment af = new ContentAttachment();
			af.key = fileKey;
			af.name = fileName;
			af.size = fileLen;
			af.folder = fileSpec;
			msgData.attachments = new ArrayList<ContentAttachment>();
			msgData.attachments.add(af);
		}
		//生成伪报文
		String content2 = UserContentProtocol.encodeUserContent(msgData);
		String filePath;
		filePath = imApp.getDirPath(5);
		filePath += msgData.label;
		if(!Fun.saveFile(filePath, content2)) {
			showError(R.string.err_file_not_found);
			return;
		}
		//启动发送过程
		if(msgData.attachments != null && msgData.attachments.size() > 0) {
			//先发送附件
			uploadAttachment(msgData.attachments.get(0));
		} else {
			//直接发送留痕消息请求
			startUpload();
		}
	}
	
	//关闭本屏幕
	final void closeScreen()
	{
		Intent intent = new Intent();
		// Reports RESULT_CANCELED to the caller with an empty intent.
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	//初始化界面
	private void initViews()
	{
		setContentView(R.layout.layout_msgsign_new);
		//取得本屏幕上的各按钮
		backButton = (ImageView)findViewById(R.id.back);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		sendButton = (ImageView)findViewById(R.id.send);
		errorText = (TextView)findViewById(R.id.error);
		titleEdit = (EditText)findViewById(R.id.title);
		memberText = (TextView)findViewById(R.id.member);
		memberSelButton = (ImageView)findViewById(R.id.member_sel);
		attachText = (TextView)findViewById(R.id.attach);
		attachDelButton = (ImageView)findViewById(R.id.attach_del);
		attachSelButton = (ImageView)findViewById(R.id.attach_sel);
		attachProgress = (ProgressBar)findViewById(R.id.attach_progress);
		contentEdit = (EditText)findViewById(R.id.content);
		//设置按钮属性及监听器
		errorText.setVisibility(View.GONE);
		attachProgress.setVisibility(View.GONE);
		attachDelButton.setVisibility(View.GONE);
		//无发送权限时只响应返回按钮
		backButton.setOnClickListener(clickListener);  //返回按钮
		// Tests bit 0x10 of imApp.imUid; the listeners below are attached only when that bit is
		// set.
		if((imApp.imUid & 0x10) == 0) return;
		sendButton.setOnClickListener(clickListener);
		this.memberText.setOnClickListener(clickListener);
		this.memberSelButton.setOnClickListener(clickListener);
		this.attachDelButton.setOnClickListener(clickListener);
		this.attachText.setOnClickListener(clickListener);
		this.attachSelButton.setOnClickListener(clickListener);
	}
	
	//开始上传消息内容文件
	private void startUpload()
	{
		attachProgress.setVisibility(View.GONE);
		String filePath;
		filePath = imApp.getDirPath(5);
		filePath += msgData.label;
		//发送文件上传任务
		DownloadTask task;
		// Uploads the saved message file, using the label as both of its names; the result arrives
		// as an UPLOAD event, which goes to onUploadResult.
		task = imApp.pushManager.addMessage(22,
			msgData.label, this.msgData.label,
			filePath, ComponentType.MSGSIGN_NEW,
			EventType.UPLOAD, false, false);
		if(task == null) {
			showError(R.string.err_build_failed);
			return;
		}
		imApp.serviceBinder.sendRequest(false, task);
		// onUploadResult matches this value against the finished task's remoteName.
		this.uploadGuid = msgData.label;  //标识正在上传
		progressBar.setVisibility(View.VISIBLE);
	}

	//清除已选择的附件
	final void clearAttachment()
	{
		// Clearing the text makes sendMessage treat the message as having no attachment.
		attachText.setText(R.string.empty);
		attachDelButton.setVisibility(View.GONE);
	}
	
	//上传消息附件
	private void uploadAttachment(ContentAttachment attach)
	{
		DownloadTask task;
		// Uploads from folder, which holds the full local path chosen by the user; the result
		// arrives as UPLOAD_ATTACH, which goes to onAttachUploaded.
		task = imApp.pushManager.addMessage(22,
			attach.key, attach.name, attach.folder,
			ComponentType.MSGSIGN_NEW, EventType.UPLOAD_ATTACH,
			false, true);
		if(task == null) {
			showError(R.string.err_attach_upload);
			return;
		}
		imApp.serviceBinder.sendRequest(false, task);
		attachProgress.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	//留痕消息内容文件上传结果
	final void onUploadResult(Message msg)  //文件上传结果
	{
		// Ignores results that arrive after showError or before startUpload, when msgData or
		// uploadGuid is null. Results for other uploads are filtered out by remoteName.
		if(msgData == null || uploadGuid == null)  return;
		DownloadTask task;
		task = (DownloadTask)msg.obj;
		if(!uploadGuid.equals(task.remoteName))  return;
		// A negative retryCount means the upload failed.
		if(task.retryCount < 0) {
			showError(R.string.err_upload_failed);
			return;
		}
		//准备发送留痕消息添加请求
		RecordData msgItem = new RecordData();
		// The add request is built from a RecordData copy of msgData, with memo carrying the
		// recipient list.
		msgItem.copyFrom(msgData);
		//设置已知的接收者列表
		String uidList = imApp.fileTransfer.buildIdsExcluding(this.msgData.toDept, this.msgData.toStaff,
			imApp.loginStamp);
		msgItem.memo = uidList;
		String xmlTxt = UserContentProtocol.encodeAddReq(msgItem);
		//构造留痕消息的发送任务
		SendMessageTask sendTask;
		// The reply comes back as a UCC_ADD event and is handled by onUccAddResult.
		sendTask = new SendMessageTask(true, "ContentModify", xmlTxt,
			EventType.UCC_ADD, ComponentType.MSGSIGN_NEW);
		sendTask.payload = msgItem;
		//提交发送任务
		imApp.serviceBinder.sendRequest(false, sendTask);
	}
	
	//附件上传进度
	final void onTransferProgress(Message msg)  //文件传输进度通知
	{
		if(msg.obj == null)  return;
		ProgressInfo info = (ProgressInfo)msg.obj;
		// Hides the bar when nothing or everything is done. Otherwise it shows a percentage: for
		// example, done 250 of total 1000 gives (250*100)/1000 = 25.
		if(info.done <= 0 || info.done >= info.total) {
			this.attachProgress.setVisibility(View.GONE);
			return;
		}
		this.attachProgress.setVisibility(View.VISIBLE);
		int max = 100;
		this.attachProgress.setMax(max);
		int pos = (int)((info.done * 100) / info.total);
		this.attachProgress.setProgress(pos);
	}
	
	//留痕消息添加请求结果
	final void onUccAddResult(Message msg)
	{
		if(msgData == null || uploadGuid == null)  return;
		SendMessageTask task;
		task = (SendMessageTask)msg.obj;
		if(task == null)  return;
		// Any non-zero retryCount counts as failure here, whereas the upload results treat only
		// negative values as failure.
		if(task.retryCount != 0) {
			showError(R.string.comm_failed);  //添加留痕消息发送失败
			return;
		}
		//保存已知的接收者列表
		ItemInfo item = new ItemInfo();
		// The item carries the message type, level and label for the recipient-record request,
		// whose reply goes to no screen (EventType.UNKNOWN, ComponentType.NONE).
		item.unread = this.msgData.typeCode;
		item.level = this.msgData.level;
		item.title = new String(this.msgData.label);
		String body = UserContentProtocol.encodeChkAddUidsReq(item,
			this.msgData.recipients);
		SendMessageTask ack;
		ack = new SendMessageTask(true, "ContentModify",
			body, EventType.UNKNOWN, ComponentType.NONE);
		ack.payload = item;
		imApp.serviceBinder.sendRequest(false, ack);
		//通知各接收者
		TreeSet<Long> ids = Fun.splitToLongSet(this.msgData.recipients);
		SyncData sync = new SyncData();
		sync.token = Fun.randomUuid();
		sync.flagShort = 0x0f;
		sync.header = new SyncData.Header();
		sync.header.type = 19;
		sync.ids = ids;
		InformSender.sendInform(imApp, sync);
		//显示发送成功，关闭本界面
		showError(R.string.comm_success);  //添加留痕消息消息成功
		//触发用户消息检查
		Handler serverHandler;
		// Calling showError with the success string has already re-enabled the controls and
		// cleared msgData. The service handler is then asked to start a user-content check 500 ms
		// later.
		serverHandler = imApp.getHandler(ComponentType.SERVICE);
		if(serverHandler != null) {
			serverHandler.sendMessageDelayed(
				serverHandler.obtainMessage(EventType.USER_CONTET_CHK_BEGIN.ordinal()), 500L);
		}
		//关闭本屏幕
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	//附件上传结果
	void onAttachUploaded(Message msg)
	{
		DownloadTask task;
		task = (DownloadTask)msg.obj;
		// Only a negative retryCount is a failure; any other result starts the content-file
		// upload.
		if(task.retryCount < 0) {
			showError(R.string.err_attach_upload);
			return;
		}
		//启动发送内容文件
		startUpload();
	}
	
	//恢复各控件并显示错误信息，参数为0时隐藏错误信息
	void showError(int req)
	{
		// Besides the controls, this resets uploadGuid, msgData and the progress bar, so the
		// guards in onUploadResult and onUccAddResult drop any result still pending.
		sendButton.setEnabled(true);
		titleEdit.setEnabled(true);
		contentEdit.setEnabled(true);
		memberText.setClickable(true);
		memberSelButton.setEnabled(true);
		attachText.setClickable(true);
		attachSelButton.setEnabled(true);
		this.uploadGuid = null;
		this.msgData = null;
		this.progressBar.setVisibility(View.GONE);
		if(req == 0) {
			errorText.setVisibility(View.GONE);
			return;
		}
		errorText.setText(req);
		errorText.setVisibility(View.VISIBLE);
	}
}
