package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.Notice;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.Common.MemberViewActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;
import app.session.InformSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import app.protocol.FileTransferProtocol;
import app.protocol.UserContentProtocol;

public class RemindDetailActivity extends Activity{

	IMApplication app;
	ImageManager imgManager;
	
	ImageView backButton, menuButton;
	private TextView errorView, titleView, senderView, timeView, contentView, repeatView = null;
	TextView memberView, unreadView;
	ImageView memberViewButton, unreadButton;
	
	ArrayList items = null;
	private String guid = null;
	private AnnounceDetail remind = null;
	
	Handler handler = new RemindDetailHandler(this);
	
	private void initViews(){		
		
		this.setContentView(R.layout.layout_remind_detail);
		
		backButton = (ImageView)findViewById(R.id.back);
		menuButton = (ImageView)findViewById(R.id.menu);
		errorView = (TextView)findViewById(R.id.error);
		titleView = (TextView)findViewById(R.id.title);
		senderView = (TextView)findViewById(R.id.sender);
		timeView = (TextView)findViewById(R.id.beginend);
		repeatView = (TextView)findViewById(R.id.repeat);
		memberView = (TextView)findViewById(R.id.member);
		memberViewButton = (ImageView)findViewById(R.id.member_view);
		unreadView = (TextView)findViewById(R.id.unread_v);
		unreadButton = (ImageView)findViewById(R.id.unread_b);
		contentView = (TextView)findViewById(R.id.content);
		
		menuButton.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		findViewById(R.id.unread_ll).setVisibility(View.GONE);
		findViewById(R.id.unread_gap).setVisibility(View.GONE);
		
		//set click listeners
		backButton.setOnClickListener(clickListener);
		menuButton.setOnClickListener(clickListener);
		memberViewButton.setOnClickListener(clickListener);
		memberView.setOnClickListener(clickListener);
		unreadView.setOnClickListener(clickListener);
		unreadButton.setOnClickListener(clickListener);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (IMApplication)getApplication();
		this.app.setHandler(GlobalConfig.ComponentType.REMIND_DETAIL, handler);
		this.imgManager = ImageManager.acquire(this.app, getComponentName().getClassName());
		
		initViews();
		
		this.guid = getIntent().getStringExtra("guid");
		
		Handler dbHandler = this.app.getHandler(GlobalConfig.ComponentType.DB);
		if(dbHandler == null){
			return;
		}

		dbHandler.sendMessage(dbHandler.obtainMessage(GlobalConfig.EventType.DB_CHK_LOAD.ordinal(), GlobalConfig.ComponentType.REMIND_DETAIL.ordinal(), 0, new String(guid)));
	}

	@Override
	protected void onDestroy() {
        ImageManager.release(this.getComponentName().getClassName());
        this.app.setHandler(GlobalConfig.ComponentType.REMIND_DETAIL, null);
		super.onDestroy();
	}
	
	private View.OnClickListener clickListener = new RemindDetailClickListener(this);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			closeWithResult();
			return true;
		}
		
		return false;
	}
	
	final void onRemindLoaded(Message msg){
		RecordData k = (RecordData)msg.obj;
		String file_name;
		
		if(k == null)
			return;
		
		if(k.createdAt == this.app.loginStamp)
			menuButton.setVisibility(View.VISIBLE);
		
		titleView.setText(k.note);
		senderView.setText(this.app.fileTransfer.getMessageName(k.createdAt, true));
		
		remind = new AnnounceDetail();
		remind.label = this.guid;
		remind.createdAt = k.createdAt;
		remind.note = k.note;
		remind.flags = k.flags;
		remind.typeCode = 6;
		remind.level = k.level;
		remind.total = k.total;
		// The time and the repeat period are kept in the record, not in the content file.
		remind.startAt = k.startAt;
		remind.repeatPeriod = k.repeatPeriod;
		
		file_name = this.app.getDirPath(5) + this.guid;
		String data = Fun.readFileByPath(file_name);
		
		if(data != null){
			if(UserContentProtocol.decodeUserContent(data, remind, remind.createdAt == this.app.loginStamp)){
				bindDetail();
				
				if(remind.createdAt == this.app.loginStamp)
					loadUnread();
				return;
			}
			new File(file_name).delete();
		}
		
		//request for content
		DownloadTask req = this.app.pushManager.insertMessage(GlobalConfig.maxConnections, 0, 22, this.guid, this.guid, file_name, GlobalConfig.ComponentType.REMIND_DETAIL, GlobalConfig.EventType.UCJ_DOWNLOADED, false, false);
		this.app.serviceBinder.sendRequest(false, req);
	}
	
	private void loadUnread(){
		if (remind == null || remind.createdAt != this.app.loginStamp)
			return;
		
		findViewById(R.id.unread_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.unread_gap).setVisibility(View.VISIBLE);
		
		String ct = UserContentProtocol.encodeUnreadRequest(this.remind);
		if(ct == null)
			return;
		
		SendMessageTask req = new SendMessageTask(true, "ContentModify", ct, GlobalConfig.EventType.UCC_UNREAD, GlobalConfig.ComponentType.REMIND_DETAIL);
		this.app.serviceBinder.sendRequest(false, req);
	}
	
	void showError(int resid){
		if(resid == 0)
			errorView.setVisibility(View.GONE);
		else {
			errorView.setText(this.app.getString(resid));
			errorView.setVisibility(View.VISIBLE);
		}
	}
	
	final void closeWithResult(){
		setResult(RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	final void onFileDownloaded(Message msg){
		if(remind == null)
			return;
		
		DownloadTask req = (DownloadTask)msg.obj;
		if(req.retryCount < 0){
			//download failed
			showError(R.string.err_download_failed);
			return;
		}
		
		String file_name = this.app.getDirPath(5) + guid;
		String data = Fun.readFileByPath(file_name);
		
		if((data == null) || (! UserContentProtocol.decodeUserContent(data, remind, remind.createdAt == this.app.loginStamp))){
			new File(file_name).delete();
			showError(R.string.err_file_invalid);
			return;
		}
		
		bindDetail();
		
		if(remind.createdAt == app.loginStamp)
			loadUnread();
		else
		sendRefreshRequests();
	}
	
	private void bindDetail(){
		titleView.setText(remind.note);
		memberView.setText(this.app.fileTransfer.joinNames(remind.toDept, remind.toStaff));
		timeView.setText(Fun.formatDateTime(remind.startAt));
		
		String have[] = this.getResources().getStringArray(R.array.repeat);
		int index = 0;
		
		if(remind.repeatPeriod == 86400)
			index = 1;
		else if(remind.repeatPeriod == 604800)
			index = 2;
		else if(remind.repeatPeriod == 2592000)
			index = 3;
		else if(remind.repeatPeriod == 31536000)
			index = 4;
		
		repeatView.setText(have[index]);
		contentView.setText(Html.fromHtml(remind.content));
	}
	
	private void sendRefreshRequests(){
		String ct = UserContentProtocol.encodeReadedReq(remind);
		if(ct != null){
			SendMessageTask req = new SendMessageTask(true, "ContentModify", ct, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
			this.app.serviceBinder.sendRequest(false, req);
		}
		
		ct = UserContentProtocol.encodeChkAddReq(remind);
		if(ct != null){
			SendMessageTask req = new SendMessageTask(true, "ContentModify", ct, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
			this.app.serviceBinder.sendRequest(false, req);
		}
	}
	
	final void openMemberList(){
		if(remind == null)
			return;
		
		Intent intent = new Intent(this, MemberViewActivity.class);
		intent.putExtra("dept", remind.toDept);
		intent.putExtra("staff", remind.toStaff);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void openUnreadMemberList(){
		if(remind == null)
			return;
		
		if(this.app.loginStamp != remind.createdAt)
			return;

		Intent intent = new Intent(this, MemberViewActivity.class);
		intent.putExtra("staff", remind.memo);
		intent.putExtra("title", getString(R.string.comm_unread));
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void onUnreadLoaded(Message msg){
		if(remind == null || remind.createdAt != this.app.loginStamp)
			return;
		
		SendMessageTask req = (SendMessageTask)msg.obj;
		if(req.retryCount < 0){
			showError(R.string.err_unread_load);
			return;
		}
		
		String k = req.remark;
		if(k == null)
			return;
		
		remind.memo = UserContentProtocol.decodeUnreadReply(k);
		k = this.app.fileTransfer.joinMessageNames(remind.memo);
		this.unreadView.setText(k);
	}
	
	void showMenu(){
		if(remind == null)
			return;
		
		PopupMenu popup = new PopupMenu(this, menuButton);
		Menu menu = popup.getMenu();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_remind, menu);
		
		if(remind.createdAt != this.app.loginStamp)
			menu.removeItem(R.id.delete);
		
		// flag 4 marks a disabled remind
		if((remind.flags & 4) != 0)
			menu.removeItem(R.id.disable);
		else
			menu.removeItem(R.id.enable);
		
		popup.setOnMenuItemClickListener(new RemindDetailMenuListener(this));
		
		popup.show();
	}
	
	final void setEnabled(boolean b){
		if (remind == null)
			return;

		String guid = remind.label;
		if (guid == null || guid.length() <= 0)
			return;

		if (!b)
			remind.flags |= 4;
		else
			remind.flags &= ~4;

		app.syncManager.setEntryEnabled(remind.total, remind.label, b);
	}
	
	final void onDeleteChoice(boolean b){
		if (remind == null)
			return;

		String guid = remind.label;
		if (guid == null || guid.length() <= 0)
			return;

		String dept = remind.toDept;
		if (dept == null || dept.length() == 0) {
			dept = remind.toStaff;
			if (dept == null || dept.length() == 0)
				return;
		}

		if (remind.createdAt != app.loginStamp)
			return;

		if (!this.app.dirty) {
			showError(R.string.err_connection_lost);
			return;
		}

		if (b) {
			confirmDelete();
			return;
		}

		removeRemind();
		Handler remindHandler = app.getHandler(GlobalConfig.ComponentType.REMIND_LIST);
		if (remindHandler != null)
			remindHandler.sendMessageDelayed(
					remindHandler.obtainMessage(GlobalConfig.EventType.UPDATE
							.ordinal()), 500);

		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	private void removeRemind(){
		this.app.syncManager.onItemDeleted(this.remind);

		//remove all files
		sendFileDelete();
		sendContentDelete();
		
		//sync diff
		TreeSet entries = this.app.fileTransfer.collectIds(remind.toDept, remind.toStaff);
		sendMemberKeys(entries);
		sendManifest(entries);
		
		showError(R.string.comm_success);
	}
	
	private void sendContentDelete(){
		if (remind.createdAt != app.loginStamp)
			return;

		String ct = UserContentProtocol.packUccDelReq(remind);
		if (ct == null)
			return;

		SendMessageTask req = new SendMessageTask(false, "ContentModify",
				ct, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
		this.app.serviceBinder.sendRequest(false, req);
	}
	
	private void sendMemberKeys(TreeSet members){
		TreeSet office = new TreeSet();
		Iterator ite = members.iterator();
		
		while(ite.hasNext()){
			Long ll = (Long)ite.next();
			office.add(ll);
			
			if(office.size() < 100)
				continue;
			
			ItemInfo ann = new ItemInfo();
			ann.unread = 254;
			ann.title = new String(this.guid);
			
			String ct = UserContentProtocol.encodeChkAddUidsReq(ann, Fun.joinSet(office));
			if(ct != null){				
				SendMessageTask req = new SendMessageTask(false, "ContentModify", ct, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
				this.app.serviceBinder.sendRequest(false, req);
			}
			
			office.clear();
		}
		
		if(office.size() > 0){
			ItemInfo ann = new ItemInfo();
			ann.unread = 254;
			ann.title = new String(this.guid);
			
			String ct = UserContentProtocol.encodeChkAddUidsReq(ann, Fun.joinSet(office));
			if(ct != null){				
				SendMessageTask req = new SendMessageTask(false, "ContentModify", ct, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
				this.app.serviceBinder.sendRequest(false, req);
			}
		}
	}
	
	private void sendManifest(TreeSet ids){
		SyncData req = new SyncData();
		req.token = Fun.randomUuid();
		req.flagShort = 15;
		req.header = new SyncData.Header();
		req.header.type = 6;
		req.ids = ids;
		InformSender.sendInform(this.app, req);
	}
	
	private void sendFileDelete(){
		String guid = new String(remind.label);

		Notice km = new Notice(this.app.loginStamp, 22, guid, guid);
		String ct = FileTransferProtocol.packFileDelReq(km);

		SendMessageTask req = new SendMessageTask(false, "FileDel", ct, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
		this.app.serviceBinder.sendRequest(false, req);
	}
	
	protected void confirmDelete() {
		
		StringBuffer sb = new StringBuffer(this.getString(R.string.comm_del));
		sb.append(" ?");
		AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, sb.toString(), remind.note);

		builder.setNegativeButton(R.string.comm_cancel, new RemindDetailNoOpDialogListener(this));
		builder.setPositiveButton(R.string.comm_confirm, new RemindDetailDisableDialogListener(this));

		DialogHelper.showWideDialog(this, builder);
	}
}
