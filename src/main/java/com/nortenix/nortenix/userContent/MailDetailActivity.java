/*
 * Shows a single mail identified by the "guid" intent extra. onCreate asks the DB handler for the
 * record. onMailLoaded fills the header, copies the record into mailDetail, then decodes the body
 * from a cached file or queues a download to that file. onAttachmentReady later re-reads the same
 * path. After decoding, populateViews shows recipients, attachments and body. If the mail's
 * createdAt equals the login stamp (the user's own mail), the send button is hidden, bcc is shown
 * and the unread list is requested; otherwise a freshly downloaded body triggers
 * notifyContentChanged. downloadAttachment fetches the selected attachment, and onDownloadProgress
 * and onAttachmentResult update the progress bar, button and error line from download messages.
 */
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.protocol.UserContentProtocol;
import app.session.MessageListManager;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.ContentAttachment;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.Common.MemberViewActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.other.MsgDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MailDetailActivity extends Activity {

    ImageView backButton;
    ImageView sendButton;
	private IMApplication application = null;
    private TextView errorText;
    private TextView titleText;
    private TextView senderText;
    private TextView sentTimeText;
	private ProgressBar downloadProgress = null;

    TextView toText;
    ImageView toViewButton;
    TextView ccText;
    ImageView ccViewButton;
    TextView bccText;
    ImageView bccViewButton;
    TextView unreadText;
    ImageView unreadButton;
    private Spinner attachSpinner;
    ImageView attachDownloadButton;
    private TextView contentText;

	/**
	 * True when the logged-in user sent the mail. It is set in onMailLoaded and gates the bcc row
	 * in populateViews.
	 */
	private boolean fromSelf = false;

	private String guid = null;
	/**
	 * Null until onMailLoaded runs. The recipient, unread and download actions check it before
	 * doing anything.
	 */
	private AnnounceDetail mailDetail = null;

    Handler messageHandler = new MailDetailHandler(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        this.application = (IMApplication)this.getApplication();
        // Replies addressed to MAIL_DETAIL reach messageHandler only while this registration
        // holds; onDestroy clears it.
        this.application.setHandler(ComponentType.MAIL_DETAIL, this.messageHandler);

        this.initViews();

        this.guid = this.getIntent().getStringExtra("guid");
        // Without a DB handler no load is requested, and the screen stays empty with its optional
        // rows hidden.
        Handler handler = this.application.getHandler(ComponentType.DB);
        if (handler == null) {
            return;
        }
        // arg1 names MAIL_DETAIL as the requester, and obj carries a copy of the guid to load.
        Message message = handler.obtainMessage(EventType.DB_CHK_LOAD.ordinal(),
                ComponentType.MAIL_DETAIL.ordinal(), 0, new String(this.guid));
        handler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        this.application.setHandler(ComponentType.MAIL_DETAIL, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBack();
            return true;
        }
        return false;
    }

    private void notifyContentChanged() {
        // Each request is sent only when its encoder returns non-null. Both use EventType.UNKNOWN
        // and ComponentType.NONE, so no reply is directed back to this screen.
        String request = UserContentProtocol.encodeReadedReq((RecordData)this.mailDetail);
        if (request != null) {
            SendMessageTask task = new SendMessageTask(true, "ContentModify",
                    request, EventType.UNKNOWN, ComponentType.NONE);
            this.application.serviceBinder.sendRequest(false, task);
        }

        request = UserContentProtocol.encodeChkAddReq(this.mailDetail);
        if (request != null) {
            SendMessageTask task = new SendMessageTask(true, "ContentModify",
                    request, EventType.UNKNOWN, ComponentType.NONE);
            this.application.serviceBinder.sendRequest(false, task);
        }
    }

    final void openBccMember() {
        if (this.mailDetail == null) {
            return;
        }
        // createdAt holds the sender, as onMailLoaded shows through getMessageName. Only the user
        // who sent the mail can open its bcc members.
        if (this.application.loginStamp != this.mailDetail.createdAt) {
            return;
        }
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("dept", this.mailDetail.bccDept);
        intent.putExtra("staff", this.mailDetail.bccStaff);

        this.startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    final void openCcMember() {
        if (this.mailDetail == null) {
            return;
        }
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("dept", this.mailDetail.ccDept);
        intent.putExtra("staff", this.mailDetail.ccStaff);

        this.startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    final void openToMember() {
        if (this.mailDetail == null) {
            return;
        }
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("dept", this.mailDetail.toDept);
        intent.putExtra("staff", this.mailDetail.toStaff);

        this.startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    final void showUnreadMembers() {
        if (this.mailDetail == null) {
            return;
        }
        // memo holds the unread list decoded in onUnreadLoaded and is shown only to the sender.
        if (this.application.loginStamp != this.mailDetail.createdAt) {
            return;
        }
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("staff", this.mailDetail.memo);
        intent.putExtra("title", this.getString(R.string.comm_unread));

        this.startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initViews() {
        this.setContentView(R.layout.layout_mail_detail);

        this.backButton = (ImageView)this.findViewById(R.id.back);
        this.downloadProgress = (ProgressBar)this.findViewById(R.id.progressBar);

        this.sendButton = (ImageView)this.findViewById(R.id.send);
        this.errorText = (TextView)this.findViewById(R.id.error);
        this.titleText = (TextView)this.findViewById(R.id.title);
        this.senderText = (TextView)this.findViewById(R.id.sender);
        this.sentTimeText = (TextView)this.findViewById(R.id.sendt);
        this.toText = (TextView)this.findViewById(R.id.to);
        this.toViewButton = (ImageView)this.findViewById(R.id.to_view);
        this.ccText = (TextView)this.findViewById(R.id.cc);
        this.ccViewButton = (ImageView)this.findViewById(R.id.cc_view);
        this.bccText = (TextView)this.findViewById(R.id.bcc);
        this.bccViewButton = (ImageView)this.findViewById(R.id.bcc_view);
        this.unreadText = (TextView)this.findViewById(R.id.unread_v);
        this.unreadButton = (ImageView)this.findViewById(R.id.unread_b);
        this.attachSpinner = (Spinner)this.findViewById(R.id.attach);
        this.attachDownloadButton = (ImageView)this.findViewById(R.id.attach_dl);
        this.contentText = (TextView)this.findViewById(R.id.content);

        // Every optional row starts hidden (8 is View.GONE); populateViews and loadUnreadCount
        // show the ones that apply.
        this.findViewById(R.id.cc_ll).setVisibility(8);
        this.findViewById(R.id.cc_gap).setVisibility(8);
        this.findViewById(R.id.bcc_ll).setVisibility(8);
        this.findViewById(R.id.bcc_gap).setVisibility(8);
        this.findViewById(R.id.unread_ll).setVisibility(8);
        this.findViewById(R.id.unread_gap).setVisibility(8);
        this.findViewById(R.id.attach_ll).setVisibility(8);
        this.findViewById(R.id.attach_gap).setVisibility(8);

        this.backButton.setOnClickListener(this.clickListener);
        this.sendButton.setOnClickListener(this.clickListener);
        this.toText.setOnClickListener(this.clickListener);
        this.toViewButton.setOnClickListener(this.clickListener);
        this.ccText.setOnClickListener(this.clickListener);
        this.ccViewButton.setOnClickListener(this.clickListener);
        this.bccText.setOnClickListener(this.clickListener);
        this.bccViewButton.setOnClickListener(this.clickListener);
        this.unreadText.setOnClickListener(this.clickListener);
        this.unreadButton.setOnClickListener(this.clickListener);
        this.attachDownloadButton.setOnClickListener(this.clickListener);

        this.sendButton.setOnClickListener(this.clickListener);
    }

    private void loadUnreadCount() {
        // Unread tracking applies only to mail the logged-in user sent.
        if ((this.mailDetail == null) || (this.mailDetail.createdAt != this.application.loginStamp)) {
            return;
        }
        // The row is shown before the request, so it stays visible even if encoding fails or the
        // reply reports an error.
        this.findViewById(R.id.unread_ll).setVisibility(View.VISIBLE);
        this.findViewById(R.id.unread_gap).setVisibility(View.VISIBLE);

        String request = UserContentProtocol.encodeUnreadRequest(this.mailDetail);
        if (request == null) {
            return;
        }
        // Tagged UCC_UNREAD for MAIL_DETAIL, carrying the SendMessageTask whose retryCount and
        // remark onUnreadLoaded reads.
        SendMessageTask task = new SendMessageTask(true, "ContentModify",
                request, EventType.UCC_UNREAD, ComponentType.MAIL_DETAIL);
        this.application.serviceBinder.sendRequest(false, task);
    }

    View.OnClickListener clickListener = new MailDetailClickListener(this);

    private void populateViews() {
        if (this.mailDetail == null) {
            return;
        }

        this.titleText.setText(this.mailDetail.note);

        // toText is always set. The cc and bcc rows are reset to GONE first, so a repeated call
        // hides rows that no longer apply.
        this.toText.setText(this.application.fileTransfer.joinNames(this.mailDetail.toDept,
                this.mailDetail.toStaff));

        LinearLayout layout = (LinearLayout)this.findViewById(R.id.cc_ll);
        View gapView = this.findViewById(R.id.cc_gap);
        layout.setVisibility(View.GONE);
        gapView.setVisibility(View.GONE);
        // Either a department list or a staff list is enough to show the row; both fields must be
        // non-null strings here.
        if ((this.mailDetail.ccDept.length() > 0) || (this.mailDetail.ccStaff.length() > 0)) {
            layout.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);
            this.ccText.setText(this.application.fileTransfer.joinNames(this.mailDetail.ccDept,
                    this.mailDetail.ccStaff));
        }

        layout = (LinearLayout)this.findViewById(R.id.bcc_ll);
        gapView = this.findViewById(R.id.bcc_gap);
        layout.setVisibility(View.GONE);
        gapView.setVisibility(View.GONE);
        // Bcc is shown only to the sender, even when the decoded mail carries bcc entries.
        if (this.fromSelf && ((this.mailDetail.bccDept.length() > 0) || (this.mailDetail.bccStaff.length() > 0))) {
            layout.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);
            this.bccText.setText(this.application.fileTransfer.joinNames(this.mailDetail.bccDept,
                    this.mailDetail.bccStaff));
        }

        ArrayList<ContentAttachment> attachments = this.mailDetail.attachments;
        // This method only shows the attachment row and never hides it; it depends on initViews
        // having hidden it.
        if ((attachments != null) && (attachments.size() > 0)) {
            layout = (LinearLayout)this.findViewById(R.id.attach_ll);
            gapView = this.findViewById(R.id.attach_gap);
            layout.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);

            // The spinner labels each ContentAttachment with its toString, and downloadAttachment
            // reads the selected entry back.
            ArrayAdapter<ContentAttachment> spinnerAdapter = new ArrayAdapter<ContentAttachment>(this,
                    android.R.layout.simple_spinner_item, this.mailDetail.attachments);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.attachSpinner.setAdapter(spinnerAdapter);
        }

        // The body is HTML and is converted to styled text. A null or empty body leaves the
        // previous text in place.
        if ((this.mailDetail.content != null) && (this.mailDetail.content.length() > 0)) {
            this.contentText.setText(Html.fromHtml(this.mailDetail.content));
        }

    }

    void showError(int stringId) {
        // A stringId of 0 clears the error line instead of looking up a string.
        if (stringId == 0) {
            this.errorText.setVisibility(View.GONE);
            return;
        }
        String error = this.application.getString(stringId);
        this.errorText.setText(error);
        this.errorText.setVisibility(View.VISIBLE);
    }

	void downloadAttachment(boolean showdialog) {
        if ((this.mailDetail != null) && (this.mailDetail.attachments != null)) {
            ContentAttachment entry = (ContentAttachment)this.attachSpinner.getSelectedItem();
            if (entry == null) {
                return;
            }

            // The size dialog appears only when showdialog is true, the entry is at least
            // maxFileSize and the device is on a cellular connection. If any of these is false,
            // the download starts at once, so passing false skips the size check.
            if (!showdialog || (entry.size < GlobalConfig.maxFileSize) || !Fun.isCellularConnected(this)) {
                String dirPath = this.application.getDirPath(3);
                String filePath = dirPath + entry.name;
                // The attachment name comes from the mail, so the joined path must stay inside the
                // download directory. A name such as "../x" resolves outside it and is rejected
                // with an error.
                if (!isInsideDir(dirPath, filePath)) {
                    this.showError(R.string.err_file_invalid);
                    return;
                }
                // The download reports progress and its result to MAIL_DETAIL under
                // ATTACH_DOWNLOAED.
                DownloadTask task = this.application.pushManager.insertMessage(GlobalConfig.maxConnections,
                        0L, 22, entry.key, entry.name,
                        filePath, ComponentType.MAIL_DETAIL, EventType.ATTACH_DOWNLOAED, true, true);

                this.application.serviceBinder.sendRequest(false, task);

                // The button stays disabled until onAttachmentResult re-enables it, so the same
                // entry cannot be queued twice in the meantime.
                this.attachDownloadButton.setEnabled(false);
                this.downloadProgress.setVisibility(View.VISIBLE);
                return;
            }
            this.showSizeConfirm(entry.size);
        }
    }

    /**
     * Both paths are made canonical, resolving ".." and symbolic links, before they are compared.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator stops a sibling directory with the same prefix from passing:
            // with base /a/dl, /a/dl/f passes but /a/dl2/f fails.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    protected void showSizeConfirm(long size) {
        // Builds the dialog text as "<size label>: <formatted size>".
        StringBuffer sizeMessage = new StringBuffer(this.getString(R.string.comm_size));
        sizeMessage.append(": ").append(Fun.formatFileSize(size));
        AlertDialog.Builder builder = DialogHelper.createMessageDialog(this,
                this.getString(R.string.msg_dl_the_file), sizeMessage.toString());
        builder.setNegativeButton(R.string.comm_cancel, new MailDetailDismissListener(this));
        builder.setPositiveButton(R.string.comm_confirm, new MailDetailConfirmListener(this));
        DialogHelper.showWideDialog(this, builder);
    }

    final void openReply() {
        Intent intent = new Intent(this, MailNewActivity.class);
        // Replies to the sender with the same title, using the body as displayed plain text rather
        // than the original HTML.
        intent.putExtra("recver", this.mailDetail.createdAt);
        intent.putExtra("title", this.mailDetail.note);
        intent.putExtra("content", this.contentText.getText().toString());
        this.startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	void onAttachmentResult(Message message) {
        // The button and progress bar are reset before the null check, so an empty reply still
        // unlocks the UI.
        this.attachDownloadButton.setEnabled(true);
        this.downloadProgress.setVisibility(8);
        if (message.obj == null) {
            return;
        }

        DownloadTask task = (DownloadTask)message.obj;
        // A non-negative retryCount means success and opens the saved file by its localKey; a
        // negative value shows the download error.
        if (task.retryCount >= 0) {
            MsgDialogs.showFileDialog(this, task.localKey);
        } else {
            this.showError(R.string.err_download_failed);
        }
    }

	final void onDownloadProgress(Message message) {
        ProgressInfo status = (ProgressInfo)message.obj;
        // The bar is shown only for a known, unfinished total; a total of 0 or done >= total hides
        // it. The 100L forces long arithmetic, so done 512 of total 2048 gives 51200 / 2048 = 25
        // percent.
        if ((status.total != 0) && (status.done < status.total)) {
            this.downloadProgress.setVisibility(View.VISIBLE);
            this.downloadProgress.setMax(100);
            int percent = (int)((status.done * 100L) / status.total);
            this.downloadProgress.setProgress(percent);
            return;
        }
        this.downloadProgress.setVisibility(8);
    }

    final void onUnreadLoaded(Message message) {
        // Replies for mail not sent by the logged-in user are ignored.
        if ((this.mailDetail == null) || (this.mailDetail.createdAt != this.application.loginStamp)) {
            return;
        }

        SendMessageTask task = (SendMessageTask)message.obj;
        // A negative retryCount marks a failed request; a successful reply carries its text in
        // remark.
        if (task.retryCount < 0) {
            this.showError(R.string.err_unread_load);
            return;
        }

        String response = task.remark;
        if (response == null) {
            return;
        }

        // The decoded list is kept in memo so that showUnreadMembers can pass it on.
        this.mailDetail.memo = UserContentProtocol.decodeUnreadReply(response);
        response = this.application.fileTransfer.joinMessageNames(this.mailDetail.memo);
        this.unreadText.setText(response);
    }

    final void goBack() {
        this.setResult(0, new Intent());
        this.finish();
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    final void onMailLoaded(Message message) {
        RecordData record = (RecordData)message.obj;
        // A missing record leaves the screen blank.
        if (record == null) {
            return;
        }

        this.titleText.setText(record.note);

        String name = this.application.fileTransfer.getMessageName(record.createdAt, false);
        this.senderText.setText(name);
        this.sentTimeText.setText(Fun.formatTime(record.modifiedAt));

        // mailDetail is rebuilt from the DB record; decodeUserContent fills in the body fields
        // afterwards.
        this.mailDetail = new AnnounceDetail();
        this.mailDetail.label = this.guid;
        this.mailDetail.note = record.note;
        this.mailDetail.typeCode = record.typeCode;
        this.mailDetail.createdAt = record.createdAt;
        this.mailDetail.level = record.level;
        this.mailDetail.modifiedAt = record.modifiedAt;
        this.mailDetail.total = record.total;
        this.mailDetail.createdAt = record.createdAt;

        if (this.mailDetail.createdAt == this.application.loginStamp) {
            this.sendButton.setVisibility(View.GONE);
        }

        this.fromSelf = (this.mailDetail.createdAt == this.application.loginStamp);

        // The body cache file is named by the guid, and onAttachmentReady reads the same path.
        String filePath = this.application.getDirPath(5) + this.mailDetail.label;
        String content = Fun.readFileByPath(filePath);
        if (content != null) {
            // The flag passed to decodeUserContent is true exactly for mail the logged-in user
            // sent.
            boolean fromServer = (this.mailDetail.createdAt == this.application.loginStamp);
            boolean decoded = UserContentProtocol.decodeUserContent(content, this.mailDetail, fromServer);
            if (decoded) {
                this.populateViews();
                if (this.mailDetail.createdAt == this.application.loginStamp) {
                    this.loadUnreadCount();
                }
                return;
            }
            // A cache file that fails to decode is deleted, and control falls through to a fresh
            // download.
            new File(filePath).delete();
        }

        MessageListManager pushManager = this.application.pushManager;

        // Downloads the body into filePath, using the guid as both key and name, tagged
        // UCJ_DOWNLOADED for MAIL_DETAIL.
        DownloadTask task = pushManager.insertMessage(GlobalConfig.maxConnections,
                0L, 22,
                this.guid, this.guid, filePath, ComponentType.MAIL_DETAIL,
                EventType.UCJ_DOWNLOADED, false, false);

        this.application.serviceBinder.sendRequest(false, task);
    }

    final void onAttachmentReady(Message message) {
        // Ignored until onMailLoaded has built mailDetail.
        if (this.mailDetail == null) {
            return;
        }

        DownloadTask message1 = (DownloadTask)message.obj;
        if (message1.retryCount < 0) {
            this.showError(R.string.err_download_failed);
            return;
        }

        // Reads the same path onMailLoaded downloads to. A missing or undecodable file is deleted
        // and an error is shown.
        String filePath = this.application.getDirPath(5) + this.guid;
        String content = Fun.readFileByPath(filePath);
        if (content != null) {
            boolean fromServer = (this.mailDetail.createdAt == this.application.loginStamp);
            boolean decoded = UserContentProtocol.decodeUserContent(content, this.mailDetail, fromServer);
            if (decoded) {
                this.populateViews();
                if (this.mailDetail.createdAt == this.application.loginStamp) {
                    this.loadUnreadCount();
                } else {
                    // Only mail from others whose body was just downloaded sends the read and add
                    // notices; the cached path in onMailLoaded sends none.
                    this.notifyContentChanged();
                }
                return;
            }
        }

        new File(filePath).delete();
        this.showError(R.string.err_file_invalid);
    }
}
