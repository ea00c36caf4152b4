/*
 * Lets the user compose a reminder (title, content, begin and end times, repeat choice and
 * recipients) and sends it in two network steps. submit validates the form, encodes the reminder
 * as XML, saves it to a file and uploads it. The UPLOAD result, routed back through
 * RemindNewHandler, triggers an add request; the UCC_ADD result then triggers a recipient request
 * and an inform before the screen closes. pendingContent and pendingUploadTag carry the reminder
 * between these steps, and showErrorAndReset clears them, after which late results are ignored.
 * The handler is registered under REMIND_NEW in onCreate and removed in onDestroy.
 */
package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.BaseTask;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.protocol.UserContentProtocol;
import app.session.InformSender;
import app.session.MessageListManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

public class RemindNewActivity extends Activity {
	private IMApplication app;
	private ProgressBar progressBar;
	private TextView errorText;
	private EditText titleInput;
	private Spinner repeatSpinner = null;
	private ArrayList<RepeatOption> repeatOptions = null;
	/**
	 * Begin and end times in whole seconds since the epoch; they are package-visible so
	 * RemindDateTimeDialogListener can store picked values here.
	 */
	long beginTime = 0;
	long endTime = 0;
	private LinearLayout memberLayout;
	private EditText contentInput;
	
	ImageView backButton; 
	ImageView sendButton;
	private String deptCode = null;
	private String staffCode = null;
	TextView beginText;
	TextView endText;
	TextView memberText;
	ImageView memberSelectButton;
	/**
	 * Label of the reminder whose upload is in flight. It is non-null only from uploadContent
	 * until the next showErrorAndReset, and both result handlers return early while it is null.
	 */
	private String pendingUploadTag = null;
	/**
	 * Random UUID made once per screen in onCreate. It becomes the reminder's label, the saved
	 * file's name and the upload name, so a resubmit after an error reuses the same name.
	 */
	private String token = null;
	/**
	 * Reminder built by submit and kept until the add result or an error; handleAddResult reads
	 * its recipients, type, level and label.
	 */
	private AnnounceDetail pendingContent = null;

	/**
	 * Registered in onCreate so that upload and add results addressed to REMIND_NEW reach
	 * handleUploadResult and handleAddResult.
	 */
	Handler handler = new RemindNewHandler(this);
	
	
	/**
	 * One listener serves the back, send, begin, end and member views, and tells them apart by
	 * identity.
	 */
	View.OnClickListener clickListener = new RemindNewClickListener(this);

	
	/**
	 * The back key closes the screen exactly as the back button does, returning result 0; every
	 * other key is reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeScreen();
			return true;
		}		
		return false;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (IMApplication)this.getApplication();	
		
		// Registering before any request is sent means results addressed to REMIND_NEW can find
		// this activity's handler.
		app.setHandler(ComponentType.REMIND_NEW, handler);
		
		token = Fun.randomUuid();
		initViews();
		// The default window runs from one day ahead (86400 s) to seven days after that (604800
		// s); for example, now = 1000 gives beginTime 87400 and endTime 691800.
		beginTime = System.currentTimeMillis() / 1000 + 86400;
		endTime = beginTime + 604800;
		// These texts can only be set after initViews, which assigns beginText and endText.
		String str = Fun.formatDate(beginTime);
		beginText.setText(str);
		str = Fun.formatDate(endTime);
		endText.setText(str);
	}

	
	@Override
	protected void onDestroy() {
		// Clears the registration made in onCreate.
		app.setHandler(ComponentType.REMIND_NEW, null);
		super.onDestroy();
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Handle the result returned from another activity.
	 * 
	 * @param requestCode it's 2 representing request selecting members,
	 * 						other values are irrelevant. 
	 * @param resultCode it's 0 representing failed operation or cancelled,
	 * 						other values are irrelevant.
	 * @param data an Intent containing the selected items.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the one chooseMember uses. Result code 0 means the selection was
		// cancelled, and the current recipients stay as they were.
		if (requestCode == 2) {
			if (resultCode == 0) {
				return;
			}
			deptCode = data.getStringExtra("dept");
			staffCode = data.getStringExtra("staff");
			// The display text comes from joinNames; the raw dept and staff codes are what submit
			// checks and sends.
			String sName = app.fileTransfer.joinNames(deptCode, staffCode);
			memberText.setText(sName);
		}
	}
	
	
	final void showBeginPicker() {
		showDateTimePicker(true, beginTime);
	}
	
	
	final void showEndPicker() {
		showDateTimePicker(false, endTime);
	}
	
	
	/**
	 * Passes the current dept and staff codes, when set, to the member screen. The answer comes
	 * back to onActivityResult under request code 2.
	 */
	final void chooseMember() {
		Intent intent = new Intent(this, MemberSelectActivity.class);
		intent.putExtra("uid", app.loginStamp);
		if (deptCode != null) {
			intent.putExtra("dept", deptCode);
		}		
		if (staffCode != null) {
			intent.putExtra("staff", staffCode);
		}		
		startActivityForResult(intent, 2);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	
	/**
	 * Checks run in order, and the first failure shows its message and stops: app.dirty being
	 * false, then an empty title, then empty content, then neither a dept code nor a staff code.
	 * When all checks pass, the inputs are locked, the reminder is written to a file and handed to
	 * uploadContent.
	 */
	final void submit() {
		if (app.dirty == false) {
			showErrorAndReset(R.string.err_connection_lost);
			return;
		}
		String title = titleInput.getText().toString().trim();
		// trim only strips the ends, so inner CR and LF characters are removed here to keep the
		// title on one line.
		title = title.replaceAll("\r|\n", "");
		if (title.length() <= 0) {
			showErrorAndReset(R.string.err_title_empty);
			return;
		}
		String content = contentInput.getText().toString().trim();
		if (content.length() <= 0) {
			showErrorAndReset(R.string.err_content_empty);
			return;
		}
		// Either code being non-empty is enough to pass; initViews presets staffCode for users who
		// cannot pick members.
		if ((deptCode == null || deptCode.length() <= 0) && (staffCode == null || staffCode.length() <= 0)) {
			showErrorAndReset(R.string.err_recver_empty);
			return;
		}
		pendingContent = new AnnounceDetail();
		pendingContent.note = title;		
		pendingContent.content = content;
		
		// The inputs stay disabled while the upload and add are in flight; the error and
		// completion paths call showErrorAndReset, which enables them again.
		sendButton.setEnabled(false);
		titleInput.setEnabled(false);
		contentInput.setEnabled(false);
		memberText.setClickable(false);
		memberSelectButton.setEnabled(false);
		beginText.setEnabled(false);
		endText.setEnabled(false);
		repeatSpinner.setEnabled(false);
		
		// Type 6 also appears as the header type of the inform sent in handleAddResult.
		pendingContent.typeCode = 6;
		pendingContent.label = token;
		pendingContent.createdAt = app.loginStamp;
		pendingContent.modifiedAt = System.currentTimeMillis() / 1000;
		pendingContent.startAt = beginTime;
		pendingContent.deadline = endTime;
		pendingContent.toDept = deptCode;
		pendingContent.toStaff = staffCode;
		// Recipients are built from both codes with 0L as the excluded id, whereas
		// handleUploadResult builds the memo excluding the user's own loginStamp.
		pendingContent.recipients = app.fileTransfer.buildIdsExcluding(pendingContent.toDept, pendingContent.toStaff, 0L); 
		// Maps the spinner position to a repeat period in seconds: 0 = no repeat, 604800 = 7 days, 2592000 = 30
		// days, 31536000 = 365 days. Positions beyond 4 leave repeatPeriod unassigned here.
		int selRepeat = repeatSpinner.getSelectedItemPosition();
		if (selRepeat == 0) {
			pendingContent.repeatPeriod = 0L;
		}
		else if (selRepeat == 1) {
			pendingContent.repeatPeriod = 86400L;
		}
		else if (selRepeat == 2) {
			pendingContent.repeatPeriod = 604800L;
		}
		else if (selRepeat == 3) {
			pendingContent.repeatPeriod = 2592000L;
		}
		else if (selRepeat == 4) {
			pendingContent.repeatPeriod = 31536000L;
		}
		String xml = UserContentProtocol.encodeUserContent(pendingContent);
		// The file is named by the label, so every submit from this screen writes the same path; a
		// failed save ends with err_file_not_found.
		String strPath = app.getDirPath(5) + pendingContent.label;
		boolean ok = Fun.saveFile(strPath, xml);
		if (ok == true) {
			uploadContent(strPath);
		}
		else {
			showErrorAndReset(R.string.err_file_not_found);
		}
	}

	
	/**
	 * Binds the views, fills the repeat spinner from the repeat string array and attaches
	 * clickListener. It must run before anything touches the view fields.
	 */
	private void initViews() {		
		setContentView(R.layout.layout_remind_new);
		backButton = (ImageView)findViewById(R.id.back);
		sendButton = (ImageView)findViewById(R.id.send);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		errorText = (TextView)findViewById(R.id.error);
		titleInput = (EditText)findViewById(R.id.title);
		beginText = (TextView)findViewById(R.id.begin);
		endText = (TextView)findViewById(R.id.end);
		
		repeatSpinner = (Spinner)findViewById(R.id.repeat);
		repeatOptions = new ArrayList<RepeatOption>();
		String[] values = getResources().getStringArray(R.array.repeat);
		int i = 0;
		// Each RepeatOption keeps its array position as its index, so the spinner position that
		// submit reads matches the array order.
		while (i < values.length) {
			repeatOptions.add(new RepeatOption(i, values[i]));
			i++;
		}
		ArrayAdapter<RepeatOption> arrBqAdapter = new ArrayAdapter<RepeatOption>(this, android.R.layout.simple_spinner_item, repeatOptions);
		arrBqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatSpinner.setAdapter(arrBqAdapter);
		
		memberLayout = (LinearLayout)findViewById(R.id.member_ll);
		memberText = (TextView)findViewById(R.id.member);
		memberSelectButton = (ImageView)findViewById(R.id.member_sel);
		contentInput = (EditText)findViewById(R.id.content);		
		// Without flag bit 3 the member choice is hidden and the reminder goes to the user only
		if ((app.imUid & (1 << 3)) == 0) {
			memberLayout.setVisibility(View.GONE);
			findViewById(R.id.member_gap).setVisibility(View.GONE);			
			// Setting staffCode here makes submit's recipient check pass and addresses the
			// reminder to app.loginStamp.
			staffCode = String.valueOf(app.loginStamp);
		}
		
		backButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);
		beginText.setOnClickListener(clickListener);
		endText.setOnClickListener(clickListener);
		memberText.setOnClickListener(clickListener);
		memberSelectButton.setOnClickListener(clickListener);
	}
	
	
	/**
	 * Returns result 0 with an empty Intent and finishes with a slide animation. Both the back key
	 * and the back button use it.
	 */
	final void closeScreen() {
		setResult(0, new Intent());
		this.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	/**
	 * Shows a date picker and a 24-hour time picker seeded from the given seconds, with a title
	 * chosen by isBegin and only an OK button. The same Calendar goes to
	 * RemindDateTimeDialogListener, which overwrites its fields when OK is pressed.
	 */
	private void showDateTimePicker(boolean isBegin, long seconds) {
		AlertDialog.Builder builder = new AlertDialog.Builder(RemindNewActivity.this);  
        View view = View.inflate(RemindNewActivity.this, R.layout.layout_datetime_sel, null);  
        final DatePicker picker = (DatePicker)view.findViewById(R.id.date_picker);  
        final TimePicker timePicker = (TimePicker)view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        builder.setView(view);  
        Calendar cal = Calendar.getInstance(); 
        // Seconds are multiplied by 1000 because Calendar works in milliseconds. The pickers take
        // the local year, month, day, hour and minute, so seconds do not appear in the shown
        // value.
        cal.setTimeInMillis(seconds * 1000);
        picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        Resources res = getResources();
        if (isBegin) {
        	builder.setTitle(res.getString(R.string.dlg_choose_datetime_begin));
        }
        else {
        	builder.setTitle(res.getString(R.string.dlg_choose_datetime_end));
        }
        builder.setPositiveButton(R.string.comm_ok, new RemindDateTimeDialogListener(this, cal, picker, timePicker, isBegin));
        builder.create().show();  
	}
	
	
	/**
	 * Queues the saved file through pushManager with type 22 and the label as both names, asking
	 * for the result as a REMIND_NEW UPLOAD event. A null task means nothing was queued, and the
	 * form is unlocked with err_build_failed. pendingUploadTag is set only after a task is sent,
	 * and the progress bar stays visible until showErrorAndReset hides it.
	 */
	private void uploadContent(String strPath) {
		MessageListManager manger = app.pushManager;
		DownloadTask task = manger.addMessage(22, pendingContent.label, pendingContent.label, strPath, 
				ComponentType.REMIND_NEW, EventType.UPLOAD, false, false);
		if (task == null) {
			showErrorAndReset(R.string.err_build_failed);
			return;
		}
		app.serviceBinder.sendRequest(false, task);
		pendingUploadTag = pendingContent.label;
		progressBar.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Ignores the result when nothing is pending or when the task's remoteName differs from
	 * pendingUploadTag, so unrelated uploads do not advance this form. A negative retryCount
	 * counts as failure. Otherwise the reminder is copied into a RecordData, whose memo lists the
	 * recipients excluding the user's loginStamp, and sent as a ContentModify add request; its
	 * answer arrives as UCC_ADD.
	 */
	void handleUploadResult(Message msg) {
		if (pendingContent == null || pendingUploadTag == null) {
			return;
		}
		DownloadTask task = (DownloadTask)msg.obj;
		if (pendingUploadTag.equals(task.remoteName) == false) {
			return;
		}
		if (task.retryCount < 0) {
			showErrorAndReset(R.string.err_upload_failed);
		}
		else {
			RecordData data = new RecordData();
			data.copyFrom(pendingContent);
			data.memo = app.fileTransfer.buildIdsExcluding(pendingContent.toDept, pendingContent.toStaff, app.loginStamp); 
			String xml = UserContentProtocol.encodeAddReq(data);
			SendMessageTask sTask = new SendMessageTask(true, "ContentModify", xml, EventType.UCC_ADD, ComponentType.REMIND_NEW);
			sTask.payload = data;
			app.serviceBinder.sendRequest(false, sTask);
		}
	}
	
	
	/**
	 * Acts only while a reminder is pending and the task is non-null. A retryCount of 0 means the
	 * add succeeded; any other value shows comm_failed.
	 */
	final void handleAddResult(Message msg) {
		if (pendingContent == null || pendingUploadTag == null) {
			return;
		}
		BaseTask task = (SendMessageTask)msg.obj;
		if (task == null) {
			return;
		}
		if (task.retryCount == 0) {
			// After success, three things follow: a ContentModify request carrying the recipient
			// ids for the label, an inform of type 6 to the same ids split into a set, and a
			// delayed check message to the service handler.
			ItemInfo info = new ItemInfo();
			info.unread = pendingContent.typeCode;
			info.level = pendingContent.level;
			info.title = new String(pendingContent.label);
			String xml = UserContentProtocol.encodeChkAddUidsReq(info, pendingContent.recipients);
			SendMessageTask sTask = new SendMessageTask(true, "ContentModify", xml, EventType.UNKNOWN, ComponentType.NONE);
			sTask.payload = info;
			app.serviceBinder.sendRequest(false, sTask);			
			TreeSet<Long> members = Fun.splitToLongSet(pendingContent.recipients);
			SyncData data = new SyncData();
			data.token = Fun.randomUuid();
			data.flagShort = 15;
			data.header = new SyncData.Header();
			data.header.type = 6;
			data.ids = members;
			InformSender.sendInform(app, data);
			// comm_success is shown through the same reset, which also clears the pending fields
			// so that a repeated UCC_ADD is ignored. The screen then finishes without setting a
			// result.
			showErrorAndReset(R.string.comm_success);
			Handler handler = app.getHandler(ComponentType.SERVICE);
			if (handler != null) {
				// The 500 ms delay lets USER_CONTET_CHK_BEGIN reach the service handler after this
				// screen has closed; when no service handler is registered, nothing is posted.
				Message refreshMsg = handler.obtainMessage(EventType.USER_CONTET_CHK_BEGIN.ordinal());
				handler.sendMessageDelayed(refreshMsg, 500);
			}
			this.finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		else {
			showErrorAndReset(R.string.comm_failed);
		}
	}

	
	/**
	 * Returns the form to its editable state and drops the pending state, so it serves both as
	 * error display and as reset. A resId of 0 hides the error text; any other id is shown,
	 * including success messages.
	 */
	void showErrorAndReset(int resId) {
		sendButton.setEnabled(true);
		titleInput.setEnabled(true);
		contentInput.setEnabled(true);
		beginText.setEnabled(true);
		endText.setEnabled(true);
		repeatSpinner.setEnabled(true);
		memberText.setClickable(true);
		memberSelectButton.setEnabled(true);
		pendingUploadTag = null;
		pendingContent = null;

		progressBar.setVisibility(View.GONE);
		if (resId == 0) {
			errorText.setVisibility(View.GONE);
		}
		else {
			errorText.setText(resId);
			errorText.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Spinner entry whose toString supplies the label that ArrayAdapter shows; index is its
	 * position in the repeat array.
	 */
	protected class RepeatOption {
		public int index;
		public String label;

		
		public RepeatOption(int index, String label) {			
			this.index = index;
			this.label = label;
		}
		

		@Override
		public String toString() {
			return label;
		}
	}
}
