/*
 * Composes and sends a mail from a title, a body, To/Cc/Bcc selections made in
 * MemberSelectActivity and an optional attachment from the system file chooser. send checks the
 * form, builds an AnnounceDetail draft, saves its encoded form to a local file and starts the
 * uploads, attachment first. Results come back through the MAIL_NEW handler in turn:
 * onAttachUploaded starts the mail-file upload, onUploadDone sends a ContentModify add request,
 * and onContentModified registers the users, sends an inform and closes the screen. draft and
 * uploadGuid mark a send in progress, and showError clears both.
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

import app.protocol.UserContentProtocol;
import app.session.InformSender;
import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.ContentAttachment;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class MailNewActivity extends Activity {
	private IMApplication app;
	
	ImageView backButton;
	private ProgressBar progressBar;
	
	ImageView sendButton;
	private TextView errorText;
	
	private EditText titleEdit;
	
	TextView toText;
	ImageView toSelectButton;
	
	TextView ccText;
	ImageView ccSelectButton;
	
	TextView bccText;
	ImageView bccSelectButton;
	
	TextView attachText;
	ImageView attachDeleteButton;
	ImageView attachSelectButton;
	private ProgressBar attachProgress;
	
	private EditText contentEdit;
	
	/**
	 * Random id made once in onCreate. It becomes the draft label, the local file name and the
	 * upload name, so a retry after a failed send reuses the same id.
	 */
	private String mailGuid = null;
	/**
	 * Non-null only while a send is running. showError resets it, and the result handlers then
	 * ignore late messages.
	 */
	private AnnounceDetail draft = null;
	/**
	 * Set only once the mail file itself is queued. onUploadDone matches it against the finished
	 * task's remote name, so attachment uploads never pass that check.
	 */
	private String uploadGuid = null;
	
	/**
	 * Selection strings returned by MemberSelectActivity, one dept/staff pair per field. They are
	 * sent back to the picker so it reopens with the current choice.
	 */
	private String toDept = null;
	private String toStaff = null;
	private String ccDept = null;
	private String ccStaff = null;
	private String bccDept = null;
	private String bccStaff = null;
	
	Handler handler = new MailNewHandler(this);
	View.OnClickListener clickListener = new MailNewClickListener(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		
		if (requestCode == 2) {
			toDept = data.getStringExtra("dept");
			toStaff = data.getStringExtra("staff");
			
			String label = app.fileTransfer.joinNames(toDept, toStaff);
			toText.setText(label);
		} else if (requestCode == 3) {
			ccDept = data.getStringExtra("dept");
			ccStaff = data.getStringExtra("staff");
			
			String label = app.fileTransfer.joinNames(ccDept, ccStaff);
			ccText.setText(label);
		} else if (requestCode == 4) {
			bccDept = data.getStringExtra("dept");
			bccStaff = data.getStringExtra("staff");
			
			String label = app.fileTransfer.joinNames(bccDept, bccStaff);
			bccText.setText(label);
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			// The resolved local path is kept as the label's text, and send later reads it back
			// from there as the file to attach.
			String str = UriHelper.resolvePath(this, data.getData());
			attachText.setText(str);
			attachDeleteButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (IMApplication) getApplication();
		// Registers this screen's handler so the app can route upload and request events to it.
		// onDestroy removes it again.
		app.setHandler(GlobalConfig.ComponentType.MAIL_NEW, handler);
		mailGuid = Fun.randomUuid();
		
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		app.setHandler(GlobalConfig.ComponentType.MAIL_NEW, null);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(GlobalConfig.appName, "MailNewActivity onResume");
		
		// Each extra is removed after it is read, so a later resume, for example after returning
		// from a picker, does not overwrite what the user has changed since.
		Intent intent = this.getIntent();
		long recver = intent.getLongExtra("recver", 0);
		intent.removeExtra("recver");
		
		String title = intent.getStringExtra("title");
		intent.removeExtra("title");
		
		String content = intent.getStringExtra("content");
		intent.removeExtra("content");
		
		// A sender id turns this into a reply: if getMessageName finds a name, that id becomes the
		// only To staff entry.
		if (recver != 0) {
			String label = app.fileTransfer.getMessageName(recver, true);
			if (label != null) {
				toStaff = String.valueOf(recver);
				toText.setText(label);
			}
		}
		
		if (title != null && title.length() > 0) {
			// For example, a title "Hi" becomes the reply string followed by ":Hi".
			title = getString(R.string.mail_reply) + ":" + title;
			titleEdit.setText(title);
		}
		
		if (content != null && content.length() > 0) {
			content = "\r\n\r\n-------------" + getString(R.string.mail_org) + "-------------\r\n" + content;
			contentEdit.setText(content);
		}
	}
	
	final void pickAttachment() {
		// Without read permission this only asks for it and returns, so the user has to tap again
		// after granting it.
		if (! Fun.hasPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Fun.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			// If no app handles ACTION_GET_CONTENT, the error is shown instead.
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException ex) {
			showError(R.string.err_noactivity_file);
		}
	}
	
	final void selectBcc() {
		// Passes the current Bcc selection so the picker starts from it. The result comes back as
		// request 4 in onActivityResult.
		Intent intent = new Intent(this, MemberSelectActivity.class);
		
		String param = bccDept;
		if (param != null) intent.putExtra("dept", param);
		param = bccStaff;
		if (param != null) intent.putExtra("staff", param);
		startActivityForResult(intent, 4);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void selectCc() {
		Intent intent = new Intent(this, MemberSelectActivity.class);
		
		String param = ccDept;
		if (param != null) intent.putExtra("dept", param);
		param = ccStaff;
		if (param != null) intent.putExtra("staff", param);
		startActivityForResult(intent, 3);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void selectTo() {
		Intent intent = new Intent(this, MemberSelectActivity.class);
		
		String param = toDept;
		if (param != null) intent.putExtra("dept", param);
		param = toStaff;
		if (param != null) intent.putExtra("staff", param);
		startActivityForResult(intent, 2);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	final void send() {
		// When app.dirty is false, the send is refused with the lost-connection message.
		if (app.dirty == false) {
			showError(R.string.err_connection_lost);
			return;
		}
		
		String temp = titleEdit.getText().toString().trim();
		// Line breaks are removed from the title only. The body keeps its own and is just trimmed.
		temp = temp.replaceAll("\r|\n", "");
		if (temp.length() <= 0) {
			showError(R.string.err_title_empty);
			return;
		}
		String title = temp;
		
		temp = contentEdit.getText().toString().trim();
		if (temp.length() <= 0) {
			showError(R.string.err_content_empty);
			return;
		}
		String content = temp;
		
		// At least one To dept or staff entry is needed. Cc and Bcc alone are not enough.
		if ((toDept == null || toDept.length() <= 0) && (toStaff == null || toStaff.length() <= 0)) {
			showError(R.string.err_recver_empty);
			return;
		}
		
		
		draft = new AnnounceDetail();
		
		draft.note = title;
		draft.content = content;
		
		// The form is locked from here on, and every failure path below unlocks it again through
		// showError.
		sendButton.setEnabled(false);
		titleEdit.setEnabled(false);
		contentEdit.setEnabled(false);
		
		toText.setClickable(false);
		toSelectButton.setEnabled(false);
		ccText.setClickable(false);
		ccSelectButton.setEnabled(false);
		bccText.setClickable(false);
		bccSelectButton.setEnabled(false);
		
		attachText.setClickable(false);
		attachSelectButton.setEnabled(false);
		
		// the attachment text holds the local file path
		temp = attachText.getText().toString();
		int cnt = temp.length();
		long size = 0;
		String name = null, digest = null;
		// An empty label means no attachment. A path that is gone or unreadable aborts the send.
		if (cnt > 0) {
			File fp = new File(temp);
			if (!fp.exists() || !fp.canRead()) {
				showError(R.string.err_attach_open);
				return;
			}
			// The digest is the attachment's key. If it comes back null, no attachment entry is
			// added even though the file was read.
			digest = FileDigest.computeDigest(temp, true);
			
			name = fp.getName();
			size = fp.length();
		}
		
		draft.typeCode = 16;
		draft.label = mailGuid;
		draft.createdAt = app.loginStamp;
		draft.modifiedAt = System.currentTimeMillis() / 1000;
		draft.modifyTime = draft.modifiedAt;
		String dept = draft.toDept = toDept;
		String str = draft.toStaff = toStaff;
		draft.ccDept = ccDept;
		draft.ccStaff = ccStaff;
		draft.bccDept = bccDept;
		draft.bccStaff = bccStaff;
		
		// all recipients except the sender
		TreeSet<Long> toUids, ccUids, bccUids;
		toUids = app.fileTransfer.collectIds(dept, str);
		ccUids = app.fileTransfer.collectIds(ccDept, ccStaff);
		bccUids = app.fileTransfer.collectIds(bccDept, bccStaff);
		toUids.addAll(ccUids);
		toUids.addAll(bccUids);
		toUids.remove(draft.createdAt);
		draft.recipients = Fun.joinSet(toUids);
		
		if (digest != null) {
			ContentAttachment entry = new ContentAttachment();
			entry.key = digest;
			entry.name = name;
			entry.size = size;
			// folder holds the full local path, and uploadAttachment uploads from it.
			entry.folder = temp;
			
			draft.attachments = new ArrayList<ContentAttachment>();
			draft.attachments.add(entry);
		}
		String content2 = UserContentProtocol.encodeUserContent(draft);
		
		// The encoded draft is written under the label in app directory 5. startUpload later
		// uploads this same path.
		String path = app.getDirPath(5) + draft.label;
		if (!Fun.saveFile(path, content2)) {
			showError(R.string.err_file_not_found);
			return;
		}
		
		// the attachment is uploaded first, the mail itself afterwards
		if (draft.attachments == null || draft.attachments.size() <= 0) {
			startUpload();
		} else {
			uploadAttachment(draft.attachments.get(0));
		}
	}
	
	final void goBack() {
		setResult(RESULT_CANCELED, new Intent());
		
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	private void initViews() {
		setContentView(R.layout.layout_mail_new);
		
		backButton = (ImageView) findViewById(R.id.back);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		
		sendButton = (ImageView) findViewById(R.id.send);
		errorText = (TextView) findViewById(R.id.error);
		
		titleEdit = (EditText) findViewById(R.id.title);
		
		toText = (TextView) findViewById(R.id.to);
		toSelectButton = (ImageView) findViewById(R.id.to_sel);
		ccText = (TextView) findViewById(R.id.cc);
		ccSelectButton = (ImageView) findViewById(R.id.cc_sel);
		bccText = (TextView) findViewById(R.id.bcc);
		bccSelectButton = (ImageView) findViewById(R.id.bcc_sel);
		
		
		attachText = (TextView) findViewById(R.id.attach);
		attachDeleteButton = (ImageView) findViewById(R.id.attach_del);
		attachSelectButton = (ImageView) findViewById(R.id.attach_sel);
		attachProgress = (ProgressBar) findViewById(R.id.attach_progress);
		
		contentEdit = (EditText) findViewById(R.id.content);
		
		errorText.setVisibility(View.GONE);
		attachDeleteButton.setVisibility(View.GONE);
		attachProgress.setVisibility(View.GONE);

		backButton.setOnClickListener(clickListener);
		
		sendButton.setOnClickListener(clickListener);
		toText.setOnClickListener(clickListener);
		toSelectButton.setOnClickListener(clickListener);
		ccText.setOnClickListener(clickListener);
		ccSelectButton.setOnClickListener(clickListener);
		bccText.setOnClickListener(clickListener);
		bccSelectButton.setOnClickListener(clickListener);

		attachText.setOnClickListener(clickListener);
		attachDeleteButton.setOnClickListener(clickListener);
		attachSelectButton.setOnClickListener(clickListener);
	}
	
	private void startUpload() {
		// Reached either directly from send or after the attachment upload, so the attachment bar
		// is hidden here.
		attachProgress.setVisibility(View.GONE);
		
		String path = app.getDirPath(5) + draft.label;
		DownloadTask task = app.pushManager.addMessage
				(22, draft.label, draft.label, path,
						GlobalConfig.ComponentType.MAIL_NEW, GlobalConfig.EventType.UPLOAD, false, false);
		
		if (task == null) {
			showError(R.string.err_build_failed);
			return;
		}
		
		// uploadGuid is set only after the request is handed to the service, so onUploadDone
		// ignores results until this point.
		app.serviceBinder.sendRequest(false, task);
		
		uploadGuid = draft.label;
		progressBar.setVisibility(View.VISIBLE);
	}
	
	final void clearAttachment() {
		attachText.setText(R.string.empty);
		attachDeleteButton.setVisibility(View.GONE);
	}
	
	/**
	 * Queues the attachment under its digest key and name. The result arrives in onAttachUploaded,
	 * which goes on to startUpload.
	 */
	private void uploadAttachment(ContentAttachment entry) {
		DownloadTask task = app.pushManager.addMessage
				(22, entry.key, entry.name, entry.folder,
						GlobalConfig.ComponentType.MAIL_NEW, GlobalConfig.EventType.UPLOAD_ATTACH, false, true);
		
		if (task == null) {
			showError(R.string.err_attach_upload);
			return;
		}
		
		app.serviceBinder.sendRequest(false, task);
		attachProgress.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	final void onUploadDone(Message msg) {
		// Ignores results when no send is running, results for other uploads and stale results
		// from a send that has already failed.
		if (draft == null || uploadGuid == null) {
			return;
		}
		
		DownloadTask task = (DownloadTask) msg.obj;
		if (!uploadGuid.equals(task.remoteName)) {
			return;
		}
		
		if (task.retryCount < 0) {
			showError(R.string.err_upload_failed);
			return;
		}
		
		RecordData r = new RecordData();
		r.copyFrom(draft);
		
		// Unlike draft.recipients, this set is not stripped of the createdAt value, so memo may
		// include it.
		TreeSet<Long> uids;
		uids = app.fileTransfer.collectIds(draft.toDept, draft.toStaff);
		TreeSet<Long> ccUids = app.fileTransfer.collectIds(draft.ccDept, draft.ccStaff);
		TreeSet<Long> bccUids = app.fileTransfer.collectIds(draft.bccDept, draft.bccStaff);
		uids.addAll(ccUids);
		uids.addAll(bccUids);
		r.memo = Fun.joinSet(uids);
		
		String content = UserContentProtocol.encodeAddReq(r);
		// Sends the add request as ContentModify. Its result comes back as UCC_ADD to
		// onContentModified, with the record attached as payload.
		SendMessageTask task2 = new SendMessageTask(true,
				"ContentModify", content, GlobalConfig.EventType.UCC_ADD, GlobalConfig.ComponentType.MAIL_NEW);
		task2.payload = r;
		app.serviceBinder.sendRequest(false, task2);
	}
	
	final void onContentModified(Message msg) {
		if (draft == null || uploadGuid == null) {
			return;
		}
		
		SendMessageTask task = (SendMessageTask) msg.obj;
		if (task == null) {
			return;
		}
		
		// Any non-zero retry count counts as failure here, while the upload callbacks treat only
		// negative counts as failure.
		if (task.retryCount != 0) {
			showError(R.string.comm_failed);
			return;
		}
		
		// register the sender first, then the recipients
		String uids = ";" + draft.createdAt + ";";
		ItemInfo info = new ItemInfo();
		info.unread = draft.typeCode;
		info.level = 1;
		info.title = new String(draft.label);
		
		String content = UserContentProtocol.encodeChkAddUidsReq(info, uids);
		task = new SendMessageTask(true, "ContentModify", content, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
		task.payload = info;
		app.serviceBinder.sendRequest(false, task);
		
		info = new ItemInfo();
		info.unread = draft.typeCode;
		info.level = 2;
		info.title = new String(draft.label);
		
		content = UserContentProtocol.encodeChkAddUidsReq(info, draft.recipients);
		task = new SendMessageTask(true, "ContentModify", content, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
		task.payload = info;
		app.serviceBinder.sendRequest(false, task);
		
		// inform everyone involved, including the sender
		TreeSet<Long> targetUids = Fun.splitToLongSet(draft.recipients);
		targetUids.add(draft.createdAt);
		SyncData sd = new SyncData();
		sd.token = Fun.randomUuid();
		sd.flagShort = 15;
		sd.header = new SyncData.Header();
		sd.header.type = 16;
		sd.ids = targetUids;
		InformSender.sendInform(app, sd);
		
		// Asks the service handler to begin its content check after 500 ms, if that handler is
		// registered.
		Handler handler = app.getHandler(GlobalConfig.ComponentType.SERVICE);
		if (handler != null) {
			handler.sendMessageDelayed
			(handler.obtainMessage(GlobalConfig.EventType.USER_CONTET_CHK_BEGIN.ordinal()), 500);
		}
		
		// Called with the success message because it also clears draft and uploadGuid before the
		// screen closes.
		showError(R.string.comm_success);
		
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	void onAttachUploaded(Message msg) {
		// A negative retry count means the attachment upload failed, and the mail file is then
		// never uploaded.
		DownloadTask task = (DownloadTask) msg.obj;
		if (task.retryCount < 0) {
			showError(R.string.err_attach_upload);
			return;
		}
		
		startUpload();
	}
	
	// re-enables the form and shows the given message (0 hides it)
	void showError(int resId) {
		sendButton.setEnabled(true);
		titleEdit.setEnabled(true);
		contentEdit.setEnabled(true);
		
		toText.setClickable(true);
		toSelectButton.setEnabled(true);
		ccText.setClickable(true);
		ccSelectButton.setEnabled(true);
		bccText.setClickable(true);
		bccSelectButton.setEnabled(true);
		
		attachText.setClickable(true);
		attachSelectButton.setEnabled(true);
		
		// Clearing these makes onUploadDone and onContentModified ignore any results that still
		// arrive.
		uploadGuid = null;
		draft = null;
		progressBar.setVisibility(View.GONE);
		
		if (resId == 0) {
			errorText.setVisibility(View.GONE);
		} else {
			errorText.setText(resId);
			errorText.setVisibility(View.VISIBLE);
		}
	}

	final void onUploadProgress(Message msg) {
		Object obj = msg.obj;
		if (obj == null) {
			return;
		}
		
		ProgressInfo info = (ProgressInfo) obj;
		// Both 0 and complete hide the bar. This also keeps total above done above 0 for
		// the division below.
		if (info.done <= 0 || info.done >= info.total) {
			attachProgress.setVisibility(View.GONE);
			return;
		}
		
		attachProgress.setVisibility(View.VISIBLE);
		attachProgress.setMax(100);
		// For example, done 250 of total 1000 gives 25.
		int progress = (int) (info.done * 100 / info.total);
		attachProgress.setProgress(progress);
	}
}
