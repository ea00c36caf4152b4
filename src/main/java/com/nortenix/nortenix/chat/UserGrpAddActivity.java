/*
 * Runs the screen that creates a new chat group. Each select button opens MemberSelectActivity
 * with its own request code, and onActivityResult copies the returned ids into the shared
 * groupForm and shows the matching names. submitForm checks that the title is filled in, packs the
 * checkboxes into a status bitmask and sends a session-create request tagged USERGRP_ADD.
 * handleCreateResult then records the group and starts a bookmark upload. handleUploadResult
 * finishes the screen with RESULT_OK and the new group's guid. On any failure, showError puts the
 * OK button back so the user can try again.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.protocol.GroupEntry;
import app.protocol.SessionProtocol;
import app.session.ImageManager;
import com.nortenix.globalData.BaseTask;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

/**
 * @ClassName: UserGrpAddActivity 
 * @Description: 创建新群组  
 */
public class UserGrpAddActivity extends Activity {
    private IMApplication app;
    
    // View references
    ImageView backButton;
    private ProgressBar progressBar;
    ImageView okButton;
    private TextView errorText;
    private EditText titleInput;
    private TextView memberText;
    ImageView memberSelButton;
    private TextView admin1Text;
    ImageView admin1SelButton;
    private TextView admin2Text;
    ImageView admin2SelButton;
    private TextView allowText;
    ImageView allowSelButton;
    private TextView disallowText;
    ImageView disallowSelButton;
    private CheckBox disableCheck;
    private CheckBox disableSendCheck;
    private CheckBox disableTransCheck;
    private CheckBox disableShareCheck;
    private CheckBox disableAvCheck;
    private CheckBox disableRcCheck;
    private CheckBox disableWbCheck;
    private CheckBox disableMuteCheck;
    
    /**
     * Acquired in onCreate and released in onDestroy under the same key, this activity's class
     * name.
     */
    private ImageManager tracker;
    
    // event handling 
    private GroupEntry groupForm = new GroupEntry();
    private View.OnClickListener clickListener = new UserGrpAddClickListener(this);
    /**
     * Registered with the application under USERGRP_ADD in onCreate and unregistered in onDestroy,
     * so it only receives replies while this screen exists.
     */
    Handler messageHandler = new UserGrpAddHandler(this);
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The request codes match the select methods: 3 members, 4 first admin, 5 second admin, 6
    	// allow list, 7 disallow list. A cancelled picker keeps whatever was chosen before.
    	if ( requestCode == 3 ) { // Group member
    		if ( resultCode != RESULT_OK ) {
    			return;
    		}
    		groupForm.department = data.getStringExtra("dept");
    		groupForm.staff = data.getStringExtra("staff");  	
    		memberText.setText(app.fileTransfer.joinNames(groupForm.department, groupForm.staff));
    	} else if ( requestCode == 4 ) { // first admin
    		if ( resultCode != RESULT_OK ) {
    			return;
    		}
    		// The picker returns ids joined by ";" and only the first is kept. For example,
    		// "12;34" stores 12 in quota. A non-numeric first entry makes Long.valueOf throw. An
    		// empty result clears the label but leaves the earlier quota value in place.
    		String quotaStr = data.getStringExtra("staff");
    		String[] adminList = Fun.splitString(quotaStr, ";");
    		
    		if ( adminList.length > 0 ) {
    			groupForm.quota = Long.valueOf(adminList[0]);
    			admin1Text.setText(app.fileTransfer.getMessageName(groupForm.quota, true));
    		} else {
    			admin1Text.setText("");
    		}  	
    	} else if ( requestCode == 5 ) { // second admin
    		if ( resultCode != RESULT_OK ) {
    			return;
    		}
    		String admin2Str = data.getStringExtra("staff");
    		String[] adminList = Fun.splitString(admin2Str, ";");
    		
    		if ( adminList.length > 0 ) {
    			// Works the same way as the first admin, but the id is stored in maxMembers.
    			groupForm.maxMembers = Long.valueOf(adminList[0]);
    			admin2Text.setText(app.fileTransfer.getMessageName(groupForm.maxMembers, true));
    		} else {
    			admin2Text.setText("");
    		}  	
    	} else if ( requestCode == 6 ) { // allow
    		if ( resultCode != RESULT_OK ) {
    			return;
    		}
    		// The allow list is kept as the raw ";"-joined string so it can be passed back to the
    		// picker unchanged. A null department makes joinNames show staff names only.
    		groupForm.allowList = data.getStringExtra("staff");  
    		allowText.setText(app.fileTransfer.joinNames(null, groupForm.allowList));
    	} else if ( requestCode == 7 ) { // disallow
    		if ( resultCode != RESULT_OK ) {
    			return;
    		}
    		groupForm.disallowList = data.getStringExtra("staff");  
    		disallowText.setText(app.fileTransfer.joinNames(null, groupForm.disallowList));	
    	}
    }
 
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	app = (IMApplication)this.getApplication();
		tracker = ImageManager.acquire(app, this.getComponentName().getClassName());
		
    	// load global objects and self handler
    	app.setHandler(GlobalConfig.ComponentType.USERGRP_ADD, messageHandler);

		// layout initialization
        setContentView(R.layout.layout_usergrp_add);                

        // The guid is the random UUID string written twice in a row. It later serves as the
        // bookmark key and as the "session" extra returned to the caller.
        String guid = Fun.randomUuid();
        groupForm.guid = guid + guid;
        // The new group's limit is the current login stamp, the same value sent to the picker as
        // "uid" and passed to buildSessionCreate.
        groupForm.limit = app.loginStamp;
        backButton = (ImageView)findViewById(R.id.back);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        okButton = (ImageView)findViewById(R.id.ok);
        errorText = (TextView)findViewById(R.id.error);
        titleInput = (EditText)findViewById(R.id.title);
        memberText = (TextView)findViewById(R.id.member);
        memberSelButton = (ImageView)findViewById(R.id.member_sel);
        admin1Text = (TextView)findViewById(R.id.admin1);
        admin1SelButton = (ImageView)findViewById(R.id.admin1_sel);
        admin2Text = (TextView)findViewById(R.id.admin2);
        admin2SelButton = (ImageView)findViewById(R.id.admin2_sel);
        allowText = (TextView)findViewById(R.id.allow);
        allowSelButton = (ImageView)findViewById(R.id.allow_sel);
        disallowText = (TextView)findViewById(R.id.disallow);
        disallowSelButton = (ImageView)findViewById(R.id.disallow_sel);
        disableCheck = (CheckBox)findViewById(R.id.disable);
        disableSendCheck = (CheckBox)findViewById(R.id.disable_send);
        disableTransCheck = (CheckBox)findViewById(R.id.disable_trans);
        disableShareCheck = (CheckBox)findViewById(R.id.disable_share);
        disableAvCheck = (CheckBox)findViewById(R.id.disable_av);
        disableRcCheck = (CheckBox)findViewById(R.id.disable_rc);
        disableWbCheck = (CheckBox)findViewById(R.id.disable_wb);
        disableMuteCheck = (CheckBox)findViewById(R.id.disable_mute);

        // event listener
        errorText.setVisibility(View.GONE);
		// Only these seven views get the listener. The checkboxes need none because submitForm
		// reads their state directly.
		backButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		memberSelButton.setOnClickListener(clickListener);
		admin1SelButton.setOnClickListener(clickListener);
		admin2SelButton.setOnClickListener(clickListener);
		allowSelButton.setOnClickListener(clickListener);
		disallowSelButton.setOnClickListener(clickListener);
    }
      
    @Override
    protected void onDestroy()
    {
    	// Unregistering the handler stops the application from keeping a reference to this
    	// finished activity and sending messages to it.
    	ImageManager.release(this.getComponentName().getClassName());
    	app.setHandler(GlobalConfig.ComponentType.USERGRP_ADD, null);
       	
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
       // The back key goes through cancel, so the caller gets RESULT_CANCELED and the same slide
       // animation as the back button. All other keys return false.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
    	   cancel();
    	   return true;
       }
       return false;
    }
    
    final void selectAdmin1() {
		Intent i = new Intent(this, MemberSelectActivity.class);
		// The current admin is preselected only when it is nonzero, because 0 means none has been
		// chosen yet.
		if ( groupForm.quota != 0L )
			i.putExtra("staff", String.valueOf(groupForm.quota));
		startActivityForResult(i, 4);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
    }
    
    final void selectAdmin2() {
 		Intent i = new Intent(this, MemberSelectActivity.class);
		if ( groupForm.maxMembers != 0L )
			i.putExtra("staff", String.valueOf(groupForm.maxMembers));
 		startActivityForResult(i, 5);
 		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
     }
    
    final void selectAllow() {
		Intent i = new Intent(this, MemberSelectActivity.class);
		if ( groupForm.allowList != null )
			i.putExtra("staff", groupForm.allowList);
		startActivityForResult(i, 6);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
    }
    
    final void selectDisallow() {
		Intent i = new Intent(this, MemberSelectActivity.class);
		if ( groupForm.disallowList != null )
			i.putExtra("staff", groupForm.disallowList);
		startActivityForResult(i, 7);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
    }
    
	final void selectMember() {
		Intent i = new Intent(this, MemberSelectActivity.class);
		// The login stamp and any earlier department and staff picks are passed so the picker can
		// open with the current selection.
		i.putExtra("uid", app.loginStamp);
		if ( groupForm.department != null )
			i.putExtra("dept", groupForm.department);
		if ( groupForm.staff != null )
			i.putExtra("staff", groupForm.staff);
		startActivityForResult(i, 3);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
	}  
	
	/**
	 * Returns an empty intent with RESULT_CANCELED, so nothing typed here reaches the caller.
	 */
	final void cancel()
	{
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);			
	}
	
	protected void submitForm() {
		// Nothing is sent unless app.dirty is set. Otherwise the connection-lost error is shown
		// and the form stays editable.
		if ( !app.dirty ) {
			this.showError(R.string.err_connection_lost);
			return;
		} 
		
		// 获取当前输入文本框内容
		String content = "";
		String title =titleInput.getText().toString();
		title = title.trim();
		content = title;
		// The title is trimmed first, so a title made only of spaces is rejected as empty.
		if ( content.length() <= 0 ) { // 校验输入信息
			this.showError(R.string.err_title_empty);
			return;
		}
		// OK is hidden and the spinner shown while the request is in flight. showError and
		// handleUploadResult reverse this.
		okButton.setVisibility(View.GONE);
   		progressBar.setVisibility(View.VISIBLE);

		groupForm.title = title;
		// Status is rebuilt from zero on each submit, so a box unchecked after a failed attempt
		// clears its bit. For example, "disable send" plus "disable mute" gives 4 | 0x100 = 0x104.
		// No checkbox sets the value 2.
		groupForm.status = 0;
		if ( disableCheck.isChecked() )
			groupForm.status |= 1;
		if ( disableSendCheck.isChecked() )
			groupForm.status |= 4;
		if ( disableTransCheck.isChecked() )
			groupForm.status |= 8;
		if ( disableShareCheck.isChecked() )
			groupForm.status |= 0x10;
		if ( disableAvCheck.isChecked() )
			groupForm.status |= 0x20;
		if ( disableRcCheck.isChecked() )
			groupForm.status |= 0x80;
		if ( disableWbCheck.isChecked() )
			groupForm.status |= 0x40;
		if ( disableMuteCheck.isChecked() )
			groupForm.status |= 0x100;
		 
		
		String msg = SessionProtocol.buildSessionCreate(groupForm, app.loginStamp);
		 
		// The task is labelled "Session" with event ADD and component USERGRP_ADD, so its reply is
		// tagged for this screen.
		SendMessageTask tt = new SendMessageTask(false, "Session", msg, GlobalConfig.EventType.ADD, GlobalConfig.ComponentType.USERGRP_ADD);
		app.serviceBinder.sendRequest(false, tt);	
	}	
	
   final void handleCreateResult(Message msg) {
        if ( groupForm == null )
        	return;
        
        BaseTask tt = (SendMessageTask) msg.obj;
        // A missing task or a nonzero retryCount counts as a failed send, and the user can submit
        // again.
        if (tt == null || tt.retryCount != 0) {
			this.showError(R.string.comm_failed);
			return;
        }
        
        // On success the group is passed to onSyncEvent, its guid is added as a bookmark key, and
        // an upload tagged USERGRP_ADD/UPLOAD starts. If uploadBookmarks returns false, a
        // file-create error is shown.
        app.networkManager.onSyncEvent(groupForm);
        app.networkManager.addBookmarkKey(groupForm.guid, false);
   	
        if (! app.networkManager.uploadBookmarks(true, GlobalConfig.ComponentType.USERGRP_ADD, GlobalConfig.EventType.UPLOAD) ) {
        	this.showError(R.string.err_file_create);
        }
    }
	

    void handleUploadResult(Message msg) {
        if ( groupForm == null )
        	return;

        DownloadTask tt = (DownloadTask) msg.obj;
        // Only a negative retryCount counts as a failed upload, and the task is read without a
        // null check.
        if ( tt.retryCount < 0) {
			this.showError(R.string.err_upload_failed);
			return;
        }
		   
        okButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
		
		// The caller receives the new group's guid under the "session" extra.
		Intent intent = new Intent();
		intent.putExtra("session", groupForm.guid);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);				
		
		// After finishing, the service handler, if one is registered, is sent MSG_UPLOAD_BOOKMARK
		// 200 ms later.
		Handler h = app.getHandler(GlobalConfig.ComponentType.SERVICE);
		if ( h != null )
			h.sendMessageDelayed(h.obtainMessage(GlobalConfig.EventType.MSG_UPLOAD_BOOKMARK.ordinal()), 200);
    }    


     void showError(int resId)
     { 
    	 okButton.setVisibility(View.VISIBLE);
    	 progressBar.setVisibility(View.GONE);

    	 // A resId of 0 hides the error line and only restores the OK button and spinner.
    	 if (resId == 0) {
    		 errorText.setVisibility(View.GONE);
    	 }
    	 else {
    		 errorText.setText(resId);
    		 errorText.setVisibility(View.VISIBLE);
    	 }
     }   
}
