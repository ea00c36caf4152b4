package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.data.ChatMessage;
import app.data.Manifest;
import app.data.AppConfig;
import app.data.TypedRecord;
import app.data.DownloadTask;
import app.data.StyleOptions;
import app.data.Snapshot;
import app.data.AnnounceDetail;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.Common.MemberViewActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImgManager;
import app.session.InformSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import app.protocol.TransProtocol;
import app.protocol.UserContentProtocol;
import dialog.DialogUtils;

public class RemindDetailActivity extends Activity{

	IMApplication app;
	ImgManager imgManager;
	
	private ImageView backButton, menuButton;
	private TextView errorView, titleView, senderView, timeView, memberView, unreadView, contentView, repeatView = null;
	private ImageView memberViewButton, unreadButton;
	
	ArrayList items = null;
	private String guid = null;
	private AnnounceDetail remind = null;
	
	Handler handler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			AppConfig.EventType type = AppConfig.EventType.values()[msg.what];
			
			if(type == AppConfig.EventType.UCJ_DOWNLOADED)
				handleDownloadResult(msg);
			else if(type == AppConfig.EventType.DB_CHK_LOAD)
				handleDetailLoaded(msg);
			else if(type == AppConfig.EventType.UCC_UNREAD)
				handleUnreadResult(msg);
		}
		
	};
	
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
		this.app.setHandler(AppConfig.PageType.REMIND_DETAIL, handler);
		this.imgManager = ImgManager.acquire(this.app, getComponentName().getClassName());
		
		initViews();
		
		this.guid = getIntent().getStringExtra("guid");
		
		Handler dbHandler = this.app.getHandler(AppConfig.PageType.DB);
		if(dbHandler == null){
			return;
		}

		dbHandler.sendMessage(dbHandler.obtainMessage(AppConfig.EventType.DB_CHK_LOAD.ordinal(), AppConfig.PageType.REMIND_DETAIL.ordinal(), 0, new String(guid)));
	}

	@Override
	protected void onDestroy() {
        ImgManager.release(this.getComponentName().getClassName());
        this.app.setHandler(AppConfig.PageType.REMIND_DETAIL, null);
		super.onDestroy();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			showError(0);
			
			if(v == memberView || v == memberViewButton)
				openMembers();
			else if(v == unreadView || v == unreadButton)
				openUnreadMembers();
			else if(v == menuButton)
				showMenu();
			else if(v == backButton)
				closeCancelled();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			closeCancelled();
			return true;
		}
		
		return false;
	}
	
	private void handleDetailLoaded(Message msg){
		Snapshot k = (Snapshot)msg.obj;
		String file_name;
		
		if(k == null)
			return;
		
		if(k.userId == this.app.lastSyncTime)
			menuButton.setVisibility(View.VISIBLE);
		
		titleView.setText(k.title);
		senderView.setText(this.app.contactsLoader.describeUser(k.userId, true));
		
		remind = new AnnounceDetail();
		remind.guid = k.guid;
		remind.userId = k.userId;
		remind.title = k.title;
		remind.flags = k.flags;
		remind.kind = 6;
		remind.group = k.group;
		remind.remindId = k.remindId;
		
		file_name = this.app.getDirPath(5) + this.guid;
		String data = Fun.readTextFile(file_name);
		
		if(data != null){
			if(UserContentProtocol.decodeUcc(data, remind, remind.userId == this.app.lastSyncTime)){
				bindDetail();
				
				if(remind.userId == this.app.lastSyncTime)
					loadUnread();
				return;
			}
			new File(file_name).delete();
		}
		
		//request for content
		DownloadTask req = this.app.historyManager.createMessage(AppConfig.maxThreads, 0, 22, this.guid, this.guid, file_name, AppConfig.PageType.REMIND_DETAIL, AppConfig.EventType.UCJ_DOWNLOADED, false, false);
		this.app.service.send(false, req);
	}
	
	private void loadUnread(){
		if (remind == null || remind.userId != this.app.lastSyncTime)
			return;
		
		findViewById(R.id.unread_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.unread_gap).setVisibility(View.VISIBLE);
		
		String ct = UserContentProtocol.packUccUnreadReq(this.remind);
		if(ct == null)
			return;
		
		TypedRecord req = new TypedRecord(true, "ContentModify", ct, AppConfig.EventType.UCC_UNREAD, AppConfig.PageType.REMIND_DETAIL);
		this.app.service.send(false, req);
	}
	
	private void showError(int resid){
		if(resid == 0)
			errorView.setVisibility(View.GONE);
		else {
			errorView.setText(this.app.getString(resid));
			errorView.setVisibility(View.VISIBLE);
		}
	}
	
	private void closeCancelled(){
		setResult(RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	private void handleDownloadResult(Message msg){
		if(remind == null)
			return;
		
		DownloadTask req = (DownloadTask)msg.obj;
		if(req.resultCode < 0){
			//download failed
			showError(R.string.err_download_failed);
			return;
		}
		
		String file_name = this.app.getDirPath(5) + guid;
		String data = Fun.readTextFile(file_name);
		
		if((data == null) || (! UserContentProtocol.decodeUcc(data, remind, remind.userId == this.app.lastSyncTime))){
			new File(file_name).delete();
			showError(R.string.err_file_invalid);
			return;
		}
		
		bindDetail();
		
		if(remind.userId == app.lastSyncTime)
			loadUnread();
		else
		sendRefreshRequests();
	}
	
	private void bindDetail(){
		titleView.setText(remind.title);
		memberView.setText(this.app.contactsLoader.joinNames(remind.deptId, remind.staffId));
		timeView.setText(Fun.formatDateTime(remind.time));
		
		String have[] = this.getResources().getStringArray(R.array.repeat);
		int index = 0;
		
		if(remind.period == 86400)
			index = 1;
		else if(remind.period == 604800)
			index = 2;
		else if(remind.period == 2592000)
			index = 3;
		else if(remind.period == 31536000)
			index = 4;
		
		repeatView.setText(have[index]);
		contentView.setText(Html.fromHtml(remind.content));
	}
	
	private void sendRefreshRequests(){
		String ct = UserContentProtocol.packUccReadedReq(remind);
		if(ct != null){
			TypedRecord req = new TypedRecord(true, "ContentModify", ct, AppConfig.EventType.UNKNOWN, AppConfig.PageType.NONE);
			this.app.service.send(false, req);
		}
		
		ct = UserContentProtocol.packUccKeyAdd(remind);
		if(ct != null){
			TypedRecord req = new TypedRecord(true, "ContentModify", ct, AppConfig.EventType.UNKNOWN, AppConfig.PageType.NONE);
			this.app.service.send(false, req);
		}
	}
	
	private void openMembers(){
		if(remind == null)
			return;
		
		Intent intent = new Intent(this, MemberViewActivity.class);
		intent.putExtra("dept", remind.deptId);
		intent.putExtra("staff", remind.staffId);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void openUnreadMembers(){
		if(remind == null)
			return;
		
		if(this.app.lastSyncTime != remind.userId)
			return;

		Intent intent = new Intent(this, MemberViewActivity.class);
		intent.putExtra("staff", remind.unreadList);
		intent.putExtra("title", getString(R.string.comm_unread));
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void handleUnreadResult(Message msg){
		if(remind == null || remind.userId != this.app.lastSyncTime)
			return;
		
		TypedRecord req = (TypedRecord)msg.obj;
		if(req.count < 0){
			showError(R.string.err_unread_load);
			return;
		}
		
		String k = req.subtitle;
		if(k == null)
			return;
		
		remind.unreadList = UserContentProtocol.unpackUccUnread(k);
		k = this.app.contactsLoader.describeUsers(remind.unreadList);
		this.unreadView.setText(k);
	}
	
	private void showMenu(){
		if(remind == null)
			return;
		
		PopupMenu popup = new PopupMenu(this, menuButton);
		Menu menu = popup.getMenu();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_remind, menu);
		
		if(remind.userId != this.app.lastSyncTime)
			menu.removeItem(R.id.delete);
		
		// flag 4 marks a disabled remind
		if((remind.flags & 4) != 0)
			menu.removeItem(R.id.disable);
		else
			menu.removeItem(R.id.enable);
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem mi) {
				switch(mi.getItemId()){
				case R.id.enable:
					setRemindEnabled(true);
					break;
				case R.id.disable:
					setRemindEnabled(false);
					break;
				case R.id.delete:
					deleteRemind(true);
					break;
				default:
					deleteRemind(true);
					break;
				}
				
				return false;
			}
		});
		
		popup.show();
	}
	
	private void setRemindEnabled(boolean b){
		if (remind == null)
			return;

		String guid = remind.guid;
		if (guid == null || guid.length() <= 0)
			return;

		if (!b)
			remind.flags |= 4;
		else
			remind.flags &= ~4;

		app.cacheManager.setEnabled(remind.remindId, remind.guid, b);
	}
	
	private void deleteRemind(boolean b){
		if (remind == null)
			return;

		String guid = remind.guid;
		if (guid == null || guid.length() <= 0)
			return;

		String dept = remind.deptId;
		if (dept == null || dept.length() == 0) {
			dept = remind.staffId;
			if (dept == null || dept.length() == 0)
				return;
		}

		if (remind.userId != app.lastSyncTime)
			return;

		if (!this.app.paused) {
			showError(R.string.err_connection_lost);
			return;
		}

		if (b) {
			confirmDelete();
			return;
		}

		removeRemind();
		Handler remindHandler = app.getHandler(AppConfig.PageType.REMIND_LIST);
		if (remindHandler != null)
			remindHandler.sendMessageDelayed(
					remindHandler.obtainMessage(AppConfig.EventType.UPDATE
							.ordinal()), 500);

		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	private void removeRemind(){
		this.app.cacheManager.removeItem(this.remind);

		//remove all files
		sendFileDelete();
		sendContentDelete();
		
		//sync diff
		TreeSet entries = this.app.contactsLoader.collectIds(remind.deptId, remind.staffId);
		sendMemberKeys(entries);
		sendManifest(entries);
		
		showError(R.string.comm_success);
	}
	
	private void sendContentDelete(){
		if (remind.userId != app.lastSyncTime)
			return;

		String ct = UserContentProtocol.packUccDelReq(remind);
		if (ct == null)
			return;

		TypedRecord req = new TypedRecord(false, "ContentModify",
				ct, AppConfig.EventType.UNKNOWN, AppConfig.PageType.NONE);
		this.app.service.send(false, req);
	}
	
	private void sendMemberKeys(TreeSet members){
		TreeSet office = new TreeSet();
		Iterator ite = members.iterator();
		
		while(ite.hasNext()){
			Long ll = (Long)ite.next();
			office.add(ll);
			
			if(office.size() < 100)
				continue;
			
			StyleOptions ann = new StyleOptions();
			ann.lineSpacing = 254;
			ann.label = new String(this.guid);
			
			String ct = UserContentProtocol.packUccKeyAddReq(ann, Fun.joinSet(office));
			if(ct != null){				
				TypedRecord req = new TypedRecord(false, "ContentModify", ct, AppConfig.EventType.UNKNOWN, AppConfig.PageType.NONE);
				this.app.service.send(false, req);
			}
			
			office.clear();
		}
		
		if(office.size() > 0){
			StyleOptions ann = new StyleOptions();
			ann.lineSpacing = 254;
			ann.label = new String(this.guid);
			
			String ct = UserContentProtocol.packUccKeyAddReq(ann, Fun.joinSet(office));
			if(ct != null){				
				TypedRecord req = new TypedRecord(false, "ContentModify", ct, AppConfig.EventType.UNKNOWN, AppConfig.PageType.NONE);
				this.app.service.send(false, req);
			}
		}
	}
	
	private void sendManifest(TreeSet ids){
		Manifest req = new Manifest();
		req.name = Fun.randomUuid();
		req.flags = 15;
		req.footer = new Manifest.Footer();
		req.footer.kind = 8;
		req.entries = ids;
		InformSender.send(this.app, req);
	}
	
	private void sendFileDelete(){
		String guid = new String(remind.guid);

		ChatMessage km = new ChatMessage(this.app.lastSyncTime, 22, guid, guid);
		String ct = TransProtocol.packTransFileDelReq(km);

		TypedRecord req = new TypedRecord(false, "FileDel", ct, AppConfig.EventType.UNKNOWN, AppConfig.PageType.NONE);
		this.app.service.send(false, req);
	}
	
	protected void confirmDelete() {
		
		StringBuffer sb = new StringBuffer(this.getString(R.string.comm_del));
		sb.append(" ?");
		AlertDialog.Builder builder = DialogUtils.buildMessageDialog(this, sb.toString(), remind.title);

		builder.setNegativeButton(R.string.comm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteRemind(false);
			}
		});

		DialogUtils.showDialog(this, builder);
	}
}
