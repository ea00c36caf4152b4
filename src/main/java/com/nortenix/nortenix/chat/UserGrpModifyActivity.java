/*
 * Edits an existing chat group by copying the stored session named by the xid extra into a working
 * Session, showing it in the form and letting owners change members, admins, allow and disallow
 * lists and restriction bits. Pickers return through onActivityResult into that copy; saveChanges
 * diffs the copy against the stored session and sends a MODIFY request, and deleteGroup sends a
 * DEL request. Both results arrive through UserGrpModifyHandler and end by uploading bookmarks,
 * whose UPLOAD result finishes the activity with RESULT_OK. The fields state and busy track the
 * pending request between these steps.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.protocol.GroupEntry;
import app.protocol.SessionProtocol;
import app.session.ImageManager;
import app.session.InformSender;
import app.session.Session;
import com.nortenix.globalData.BaseTask;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.Common.MemberViewActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.TreeSet;

/**
 * The user counts as an owner when group.self is set or the login stamp equals group.quota or
 * group.maxMembers; that test recurs in populateViews, showMenu, saveChanges and the pick methods.
 */
public class UserGrpModifyActivity extends Activity
{
	IMApplication app;
	ImageManager sessionRegistry;
	Handler handler;
    
	View.OnClickListener clickListener;
	
	private TextView errorText;
	private TextView admin1Text;
	private TextView admin2Text;
	private TextView memberText;
	private EditText titleEdit;
	private CheckBox disableCheck;
	private CheckBox disableSendCheck;
	private CheckBox disableTransCheck;
	private CheckBox disableShareCheck;
	private CheckBox disableAvCheck;
	private CheckBox disableRcCheck;
	private CheckBox disableWbCheck;
	private CheckBox disableMuteCheck;
	private CheckBox bookmarkCheck;
	private CheckBox muteCheck;
	private ProgressBar progressBar;
	
	ImageView backButton;
	ImageView menuButton;
	ImageView admin1SelButton;
	ImageView admin2SelButton;
	ImageView memberSelButton;
	
	private TextView allowText;
	private TextView disallowText;
	
	ImageView allowSelButton;
	ImageView disallowSelButton;
	
	/**
	 * Request phase: 2 before any request and while a modify is pending, 0 while a delete is
	 * pending, 4 after showError; onDeleteResult acts only in phase 0.
	 */
	private int state = 2;
	/**
	 * Set while a request is in flight so confirmDelete, saveChanges and deleteGroup return early;
	 * showError clears it.
	 */
	private boolean busy = false;
	/**
	 * Working copy filled from the stored session; edits go here and reach the stored session only
	 * through mergeFrom after the server accepts a modify.
	 */
	private Session group = new Session();
	
	private static final int PICK_MEMBERS = 3;
	private static final int PICK_ADMIN1 = 4;
	private static final int PICK_ADMIN2 = 5;
	private static final int PICK_ALLOW = 6;
	private static final int PICK_DISALLOW = 7;
	
	/**
	 * Each branch ignores a cancelled picker, then writes the returned selection into the working
	 * copy and refreshes its label; nothing is sent until saveChanges.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_MEMBERS)
		{
			if (resultCode != RESULT_OK) return;
			this.group.department = data.getStringExtra("dept");
			this.group.staff = data.getStringExtra("staff");
			this.memberText.setText(this.app.fileTransfer.joinNames(this.group.department, this.group.staff));
		}
		else if (requestCode == PICK_ADMIN1)
		{
			if (resultCode != RESULT_OK) return;
			// Only the first entry of the split list becomes the admin and the rest are dropped; a
			// non-numeric first entry makes Long.valueOf throw NumberFormatException.
			String[] staffList = Fun.splitString(data.getStringExtra("staff"), ";");
			if (staffList.length > 0)
			{
				this.group.quota = Long.valueOf(staffList[0]);
				this.admin1Text.setText(this.app.fileTransfer.getMessageName(this.group.quota, true));
			}
			else
			{
				// An empty selection clears the admin, stored as 0 with a blank label.
				this.group.quota = 0;
				this.admin1Text.setText("");
			}
		}
		else if (requestCode == PICK_ADMIN2)
		{
			if (resultCode != RESULT_OK) return;
			String[] staffList = Fun.splitString(data.getStringExtra("staff"), ";");
			if (staffList.length > 0)
			{
				this.group.maxMembers = Long.valueOf(staffList[0]);
				this.admin2Text.setText(this.app.fileTransfer.getMessageName(this.group.maxMembers, true));
			}
			else
			{
				this.group.maxMembers = 0;
				this.admin2Text.setText("");
			}
		}
		else if (requestCode == PICK_ALLOW)
		{
			if (resultCode != RESULT_OK) return;
			this.group.allowList = data.getStringExtra("staff");
			// Allow and disallow lists carry staff only, so null is passed for the department
			// part.
			this.allowText.setText(this.app.fileTransfer.joinNames(null, this.group.allowList));
		}
		else if (requestCode == PICK_DISALLOW)
		{
			if (resultCode != RESULT_OK) return;
			this.group.disallowList = data.getStringExtra("staff");
			this.disallowText.setText(this.app.fileTransfer.joinNames(null, this.group.disallowList));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The handler is registered under USERGRP_MODIFY so results for this component reach
	 * UserGrpModifyHandler; onDestroy removes it again.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.handler = new UserGrpModifyHandler(this);
        this.clickListener = new UserGrpModifyClickListener(this);
        this.app = (IMApplication)this.getApplication();
        this.sessionRegistry = ImageManager.acquire(this.app, this.getComponentName().getClassName());
        this.app.setHandler(ComponentType.USERGRP_MODIFY, this.handler);
        
        setContentView(R.layout.layout_usergrp_modify);
        
        this.backButton = findViewById(R.id.back);
        this.progressBar = findViewById(R.id.progress);
		this.menuButton = findViewById(R.id.menu);
		this.errorText = findViewById(R.id.error);
		this.titleEdit = findViewById(R.id.title);
		this.memberText = findViewById(R.id.member);
		this.memberSelButton = findViewById(R.id.member_sel);
		this.admin1Text = findViewById(R.id.admin1);
		this.admin1SelButton = findViewById(R.id.admin1_sel);
		this.admin2Text = findViewById(R.id.admin2);
		this.admin2SelButton = findViewById(R.id.admin2_sel);
		this.allowText = findViewById(R.id.allow);
		this.allowSelButton = findViewById(R.id.allow_sel);
		this.disallowText = findViewById(R.id.disallow);
		this.disallowSelButton = findViewById(R.id.disallow_sel);
		this.disableCheck = findViewById(R.id.disable);
		this.disableSendCheck = findViewById(R.id.disable_send);
		this.disableTransCheck = findViewById(R.id.disable_trans);
		this.disableShareCheck = findViewById(R.id.disable_share);
		this.disableAvCheck = findViewById(R.id.disable_av);
		this.disableRcCheck = findViewById(R.id.disable_rc);
		this.disableWbCheck = findViewById(R.id.disable_wb);
		this.disableMuteCheck = findViewById(R.id.disable_mute);
		this.bookmarkCheck = findViewById(R.id.bookmark);
		this.muteCheck = findViewById(R.id.mute);
		
		// Progress and error stay hidden until a request or failure; only back, menu and the five
		// picker buttons get the click listener, so saving goes through the menu.
		this.progressBar.setVisibility(View.GONE);
		this.errorText.setVisibility(View.GONE);
		this.backButton.setOnClickListener(this.clickListener);
		this.menuButton.setOnClickListener(this.clickListener);
		this.memberSelButton.setOnClickListener(this.clickListener);
		this.admin1SelButton.setOnClickListener(this.clickListener);
		this.admin2SelButton.setOnClickListener(this.clickListener);
		this.allowSelButton.setOnClickListener(this.clickListener);
		this.disallowSelButton.setOnClickListener(this.clickListener);
		
		this.populateViews();
	}
	
	/**
	 * Releases the ImageManager entry acquired under the same class name and clears the handler
	 * registration made in onCreate.
	 */
	protected void onDestroy()
	{
		ImageManager.release(this.getComponentName().getClassName());
		this.app.setHandler(ComponentType.USERGRP_MODIFY, null);
		super.onDestroy();
	}
	
	/**
	 * Back behaves like the back button, discarding edits and returning RESULT_CANCELED; other
	 * keys return false as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.exitWithoutSaving();
			return true;
		}
		
		return false;
	}
	
	final void toggleBookmark()
	{
		boolean bookmarked = this.app.networkManager.isBookmarked(this.group.guid);
		this.app.networkManager.updateBookmark(this.group.guid, this.group.title, !bookmarked, true);
	}
	
	/**
	 * Finishes with RESULT_CANCELED and an empty intent, so the caller sees no change; saveChanges
	 * also uses it when nothing differs.
	 */
	final void exitWithoutSaving()
	{
		Intent intent = new Intent();
    	this.setResult(RESULT_CANCELED, intent);
		finish();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * If no stored session matches the xid extra it returns early, so the form keeps its layout
	 * defaults and group stays blank.
	 */
	private void populateViews()
	{
		String guid = this.getIntent().getStringExtra("xid");
		Session session = this.app.networkManager.getSession(guid);
		if (session == null) return;
		
		// Copying into the working Session keeps edits away from the stored one until the server
		// confirms.
		this.group.copyFrom(session);
		this.titleEdit.setText(this.group.title);
		
		String names = this.app.fileTransfer.joinNames(this.group.department, this.group.staff); 
		this.memberText.setText(names);
		
		String admin1 = this.app.fileTransfer.getMessageName(this.group.quota, true);
		this.admin1Text.setText(admin1);
		
		String admin2 = this.app.fileTransfer.getMessageName(this.group.maxMembers, true);
		this.admin2Text.setText(admin2);
		
		String allow = this.app.fileTransfer.joinMessageNames(this.group.allowList);
		this.allowText.setText(allow);
		
		String disallow = this.app.fileTransfer.joinMessageNames(this.group.disallowList);
		this.disallowText.setText(disallow);
		
		// each status bit maps to one restriction checkbox
		if ((this.group.status & 1) != 0)
			this.disableCheck.setChecked(true);
		
		// Boxes are only ever set to checked here, so a clear bit leaves the layout default; for
		// example status 5 (1|4) checks disableCheck and disableSendCheck.
		if ((this.group.status & 4) != 0)
			this.disableSendCheck.setChecked(true);
		
		if ((this.group.status & 8) != 0)
			this.disableTransCheck.setChecked(true);
		
		if ((this.group.status & 0x10) != 0)
			this.disableShareCheck.setChecked(true);
		
		if ((this.group.status & 0x20) != 0)
			this.disableAvCheck.setChecked(true);
		
		// 0x80 belongs to disableRcCheck and 0x40 to disableWbCheck; saveChanges uses the same
		// mapping, so change both together.
		if ((this.group.status & 0x80) != 0)
			this.disableRcCheck.setChecked(true);
		
		if ((this.group.status & 0x40) != 0)
			this.disableWbCheck.setChecked(true);
		
		if ((this.group.status & 0x100) != 0)
			this.disableMuteCheck.setChecked(true);
		
		// For example self false with the login stamp equal to maxMembers still counts as owner.
		boolean owner = this.group.self;
    	if (!owner)
    	{
    		if (this.group.quota == this.app.loginStamp || this.group.maxMembers == this.app.loginStamp)
    			owner = true;
    	}
		
		// Non-owners get admin pickers hidden and every restriction box disabled and greyed;
		// member and list pickers stay but open a view-only list.
		if (!owner)
		{
			this.admin1SelButton.setVisibility(View.GONE);
			this.admin2SelButton.setVisibility(View.GONE);
			int color = this.getResources().getColor(R.color.gray_light);
			
			this.disableCheck.setEnabled(false);
			this.disableCheck.setTextColor(color);
			
			this.disableSendCheck.setEnabled(false);
			this.disableSendCheck.setTextColor(color);
			
			this.disableTransCheck.setEnabled(false);
			this.disableTransCheck.setTextColor(color);
			
			this.disableShareCheck.setEnabled(false);
			this.disableShareCheck.setTextColor(color);
			
			this.disableAvCheck.setEnabled(false);
			this.disableAvCheck.setTextColor(color);
			
			this.disableRcCheck.setEnabled(false);
			this.disableRcCheck.setTextColor(color);
			
			this.disableWbCheck.setEnabled(false);
			this.disableWbCheck.setTextColor(color);
			
			this.disableMuteCheck.setEnabled(false);
			this.disableMuteCheck.setTextColor(color);
		}
	}
	
	/**
	 * Builds the popup each time it opens, so checked states and removed items reflect the current
	 * group and bookmark state.
	 */
	final void showMenu()
	{
		PopupMenu pop = new PopupMenu(this, this.menuButton);
		Menu menu = pop.getMenu();
		MenuInflater inflator = this.getMenuInflater();
		inflator.inflate(R.menu.menu_grp_setting, menu);
		
		if (this.app.networkManager.isBookmarked(this.group.guid))
			menu.findItem(R.id.bookmark).setChecked(true);
		
		// Bit 1 of lastSeq is read as the muted flag, the same bit toggleMute reads.
		if ((this.group.lastSeq & 1) != 0)
			menu.findItem(R.id.mute).setChecked(true);
		
		if ((this.group.status & 0x100) != 0)
			menu.removeItem(R.id.mute);
		
		boolean owner = this.group.self;
    	if (!owner)
    	{
    		if (this.group.quota == this.app.loginStamp || this.group.maxMembers == this.app.loginStamp)
    			owner = true;
    	}
    	
		// Non-owners lose modify and delete; admins keep delete, though deleteGroup still returns
		// unless self is set.
		if (!owner)
		{
	    	if (this.group.quota != this.app.loginStamp && this.group.maxMembers != this.app.loginStamp)
	    	{
	    		menu.removeItem(R.id.modify);
				menu.removeItem(R.id.delete);
	    	}
		}
		
		pop.setOnMenuItemClickListener(new UserGrpModifyMenuListener(this));
		pop.show();
	}
	
	/**
	 * Sends the inverse of the current muted bit; group.lastSeq itself is not changed here.
	 */
	final void toggleMute()
	{
		boolean muted = (this.group.lastSeq & 1) != 0;
		this.app.networkManager.updateSetting(this.group.guid, !muted);
	}
	
	/**
	 * Requires self, unlike the list pickers which also accept the two admins; a nonzero current
	 * admin id is passed as the preselection.
	 */
	final void pickAdmin1()
	{
		if (!this.group.self) return;
		
		Intent intent = new Intent(this, MemberSelectActivity.class);
		if (this.group.quota != 0)
		{
			String staff = String.valueOf(this.group.quota);
			intent.putExtra("staff", staff);
		}
		
		this.startActivityForResult(intent, PICK_ADMIN1);
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void pickAdmin2()
	{
		if (!this.group.self) return;
		
		Intent intent = new Intent(this, MemberSelectActivity.class);
		if (this.group.maxMembers != 0)
		{
			String staff = String.valueOf(this.group.maxMembers);
			intent.putExtra("staff", staff);
		}
		
		this.startActivityForResult(intent, PICK_ADMIN2);
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Non-owners get MemberViewActivity started without a result, so they can view but not change
	 * the list; owners get MemberSelectActivity, whose result lands in onActivityResult under
	 * PICK_ALLOW.
	 */
	final void pickAllowed()
	{
		if (!this.group.self && this.group.quota != this.app.loginStamp && this.group.maxMembers != this.app.loginStamp)
		{
			Intent intent = new Intent(this, MemberViewActivity.class);
			if (this.group.allowList != null) intent.putExtra("staff", this.group.allowList);
			this.startActivity(intent);
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return;
		}
		
		Intent intent = new Intent(this, MemberSelectActivity.class);
		
		if (this.group.allowList != null) 
			intent.putExtra("staff", this.group.allowList);
		
		this.startActivityForResult(intent, PICK_ALLOW);
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void pickDisallowed()
	{
		if (!this.group.self && this.group.quota != this.app.loginStamp && this.group.maxMembers != this.app.loginStamp)
		{
			Intent intent = new Intent(this, MemberViewActivity.class);
			if (this.group.disallowList != null) intent.putExtra("staff", this.group.disallowList);
			this.startActivity(intent);
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return;
		}
		
		Intent intent = new Intent(this, MemberSelectActivity.class);
		
		if (this.group.disallowList != null)
			intent.putExtra("staff", this.group.disallowList);
		
		this.startActivityForResult(intent, PICK_DISALLOW);
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Owners get the selector with the login stamp under uid alongside the current departments and
	 * staff; non-owners only view them.
	 */
	final void pickMember()
	{
		if (!this.group.self && this.group.quota != this.app.loginStamp && this.group.maxMembers != this.app.loginStamp)
		{
			Intent intent = new Intent(this, MemberViewActivity.class);
			if (this.group.department != null) intent.putExtra("dept", this.group.department);
			if (this.group.staff != null) intent.putExtra("staff", this.group.staff);
			this.startActivity(intent);
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return;
		}
		
		Intent intent = new Intent(this, MemberSelectActivity.class);
		intent.putExtra("uid", this.app.loginStamp);
		
		if (this.group.department != null)
			intent.putExtra("dept", this.group.department);
		
		if (this.group.staff != null)
			intent.putExtra("staff", this.group.staff);
		
		this.startActivityForResult(intent, PICK_MEMBERS);
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Runs when the MODIFY request returns: a null task or nonzero retryCount counts as failure
	 * and re-enables the form through showError.
	 */
	final void onModifyResult(Message msg)
	{
		if (this.group == null) return;
		
		BaseTask task = (SendMessageTask)msg.obj;
		if (task == null || task.retryCount != 0)
		{
			this.showError(R.string.comm_failed);
			return;
		}
		
		Session orignal = this.app.networkManager.getSession(this.group.guid);
		
		if (orignal != null)
		{
			// Recipients are collected from the stored membership before mergeFrom, so members
			// removed by this edit are still sent the notice with code 2.
			TreeSet<Long> recipients = this.app.fileTransfer.collectIds(orignal.department, orignal.staff);
			InformSender.sendGroupNotice(this.app, recipients, orignal.guid, 2);
			
			orignal.mergeFrom(this.group);
			// Flag 0x10 is set by saveChanges when departments or staff changed, for example flags
			// 0x18 after a title and staff edit, so the key is refreshed before saving.
			if ((this.group.flags & 0x10) != 0)
				orignal.refreshKey(this.app);
			orignal.saveSession(this.app);
		}
		
		// The bookmark upload reports back as UPLOAD, which onUploadResult turns into a finish;
		// busy stays set until then.
		this.app.networkManager.uploadBookmarks(true, ComponentType.USERGRP_MODIFY, EventType.UPLOAD);
	}
	
	/**
	 * Shows a confirmation titled with the group title; the two buttons are handled by the
	 * UserGroupModify listener classes passed here.
	 */
	protected void confirmDelete()
	{
		if (this.busy || this.group == null) return;
        AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, this.getString(R.string.comm_del) + "?", this.group.title);
        builder.setNegativeButton(R.string.comm_cancel, new UserGroupModifyNoopListener(this));
        builder.setPositiveButton(R.string.comm_confirm, new UserGroupModifyConfirmListener(this));
        DialogHelper.showWideDialog(this, builder);
	}
	
	/**
	 * Validates the form, rebuilds status from the checkboxes, diffs the copy against the stored
	 * session into flags, and sends a MODIFY request only if something differs.
	 */
	protected void saveChanges()
	{
		if (this.busy || this.group == null) return;
		
		boolean owner = this.group.self;
    	if (!owner)
    	{
    		if (this.group.quota == this.app.loginStamp || this.group.maxMembers == this.app.loginStamp)
    			owner = true;
    	}
		
		if (!owner) return;
		
		this.group.title = titleEdit.getText().toString();
		// The title is written into the copy before validation, so a failed check still leaves the
		// edited title there.
		if (this.group.title.length() <= 0)
		{
			this.showError(R.string.err_title_empty);
			return;
		}
		
		if ((this.group.department == null || this.group.department.length() == 0) && 
			(this.group.staff == null || this.group.staff.length() == 0))
		{
			this.showError(R.string.err_member_empty);
			return;
		}
		
		// dirty being false is treated as a lost connection and stops the save.
		if (this.app.dirty == false)
		{
			this.showError(R.string.err_connection_lost);
			return;
		}
		
		// Status restarts at zero so unchecked boxes clear their bits, and bits without a checkbox
		// here end up cleared too; for example only disableAv and disableMute checked gives
		// 0x20|0x100 = 0x120.
		this.group.status = 0;
		
		if (this.disableCheck.isChecked())
			this.group.status |= 1;
		
		if (this.disableSendCheck.isChecked())
			this.group.status |= 4;
		
		if (this.disableTransCheck.isChecked())
			this.group.status |= 8;
		
		if (this.disableShareCheck.isChecked())
			this.group.status |= 0x10;
		
		if (this.disableAvCheck.isChecked())
			this.group.status |= 0x20;
		
		if (this.disableRcCheck.isChecked())
			this.group.status |= 0x80;
		
		if (this.disableWbCheck.isChecked())
			this.group.status |= 0x40;
		
		if (this.disableMuteCheck.isChecked())
			this.group.status |= 0x100;
		
		// The stored session is the baseline; if it is gone, the save stops with an error.
		GroupEntry orignal = this.app.networkManager.getSession(this.group.guid);
		if (orignal == null)
		{
			this.showError(R.string.err_session_notexist);
			return;
		}
		
		// flags mark which fields differ from the stored session
		this.group.flags = 0;
		
		if (!this.group.title.equals(orignal.title))
			this.group.flags |= 8;
		
		if (this.group.quota != orignal.quota)
			this.group.flags |= 2;
		
		if (this.group.maxMembers != orignal.maxMembers)
			this.group.flags |= 4;
		
		// Departments and staff share 0x10, allow and disallow lists share 0x20; TextUtils.equals
		// treats two nulls as equal, so an unset value matches an unset value.
		if (!TextUtils.equals(this.group.department, orignal.department))
			this.group.flags |= 0x10;
		
		if (!TextUtils.equals(this.group.staff, orignal.staff))
			this.group.flags |= 0x10;
		
		if (!TextUtils.equals(this.group.allowList, orignal.allowList))
			this.group.flags |= 0x20;
		
		if (!TextUtils.equals(this.group.disallowList, orignal.disallowList))
			this.group.flags |= 0x20;
		
		if (this.group.status != orignal.status)
			this.group.flags |= 0x40;
		
		if (this.group.flags == 0)
		{
			this.exitWithoutSaving();
			return;
		}
		
		// Phase 2 marks a modify as pending and busy holds until a result or error.
		this.showProgress(2);
		
		this.group.level = 2; 
		String sessionJson = SessionProtocol.buildSessionJson(this.group);
		SendMessageTask task = new SendMessageTask(false, "Session", sessionJson, EventType.MODIFY, ComponentType.USERGRP_MODIFY);
		this.app.serviceBinder.sendRequest(false, task);
	}
	
	/**
	 * Only a group with self set can be deleted; the reply payload goes out as a DEL request, then
	 * phase 0 lets onDeleteResult act on the answer.
	 */
	protected void deleteGroup()
	{
		if (this.busy || this.group == null) return;
		if (!this.group.self) return;
		
		if (this.app.dirty == false)
		{
			this.showError(R.string.err_connection_lost);
			return;
		}
		
		String delLstXml = SessionProtocol.buildSessionReply(this.group);
		SendMessageTask uploadTask = new SendMessageTask(false, "Session", delLstXml, EventType.DEL, ComponentType.USERGRP_MODIFY);
		this.app.serviceBinder.sendRequest(false, uploadTask);
		this.showProgress(0);
	}
	
	/**
	 * On success it sets status bit 1 on the stored session, tells the DB handler, drops the
	 * bookmark and its key, uploads bookmarks (whose UPLOAD result finishes the activity) and
	 * notifies the members with code 0.
	 */
	final void onDeleteResult(Message msg)
	{
		if (this.state == 0 && this.group != null)
		{
			BaseTask task = (SendMessageTask)msg.obj;
			if (task == null || task.retryCount != 0)
			{
				this.showError(R.string.comm_failed);
				return;
			}
			
			GroupEntry session = this.app.networkManager.getSession(this.group.guid);
			if (session != null)
				session.status |= 1;
			
			Handler handler = this.app.getHandler(ComponentType.DB);
			// The DB update is skipped when no DB handler is registered or the session is gone;
			// the bookmark and notice steps still run.
			if (handler != null && session != null)
			{
				Bundle data = new Bundle();
				data.putString("xid", new String(session.guid));
				data.putInt("status", session.status);
				Message message = handler.obtainMessage(EventType.DB_SESSION_STATUS.ordinal());
				message.setData(data);
				handler.sendMessage(message);
			}
			
			this.app.networkManager.updateBookmark(group.guid, null, false, false);
			this.app.networkManager.removeBookmarkKey(group.guid, false);
			this.app.networkManager.uploadBookmarks(true, ComponentType.USERGRP_MODIFY, EventType.UPLOAD);
			
			TreeSet<Long> recipients = this.app.fileTransfer.collectIds(this.group.department, this.group.staff);
			InformSender.sendGroupNotice(this.app, recipients, this.group.guid, 0);
		}
	}
	
	/**
	 * Hides the menu, shows progress and sets busy so the methods that check busy ignore repeated
	 * actions.
	 */
	void showProgress(int request)
	{
		this.menuButton.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.state = request;
		this.busy = true;
	}
	
	/**
	 * Returns to idle phase 4 and clears busy; messageId 0 only hides the error text, which is how
	 * every click resets the form.
	 */
	void showError(int messageId)
	{
		this.menuButton.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.GONE);
		this.state = 4;
		this.busy = false;
		
		if (messageId == 0)
		{
			this.errorText.setVisibility(View.GONE);
			return;
		}
		
		this.errorText.setText(messageId);
		this.errorText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A negative retryCount is failure; anything else finishes with RESULT_OK and asks the service
	 * handler, after 200 ms, to upload bookmarks.
	 */
	void onUploadResult(Message msg)
	{
		if (this.group == null) return;
		DownloadTask task = (DownloadTask)msg.obj;
		
		if (task.retryCount < 0)
		{
			this.showError(R.string.err_upload_failed);
			return;
		}
		
		this.returnChangedResult();
		Handler serviceHandler = this.app.getHandler(ComponentType.SERVICE);
		if (serviceHandler != null) 
			serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(EventType.MSG_UPLOAD_BOOKMARK.ordinal()), 200);
	}
	
	/**
	 * busy stays true so nothing else starts while finishing; the caller gets the group guid under
	 * session and changed set to true.
	 */
	private void returnChangedResult()
	{
		this.progressBar.setVisibility(View.GONE);
		this.busy = true;
		
		Intent intent = new Intent();
		intent.putExtra("session", this.group.guid);
		intent.putExtra("changed", true);
		this.setResult(RESULT_OK, intent);
		
		this.finish();
    	this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
