/*
 * Shows one message that needs a signature and lets the user act on it. onCreate registers this
 * activity's handler with the application and asks the DB handler to load the record for the
 * intent's guid; handleLoadResult then builds detail and fills the view from a cached content file
 * or, failing that, starts a download whose reply handleDownloadResult decodes. The record's
 * createdAt is the sender id, and it chooses the view: when it equals app.loginStamp the delete
 * and unsigned rows are shown, otherwise the confirm row is shown. Replies come back as Messages
 * carrying a task or record in obj, and most actions do nothing until detail is set.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.protocol.FileTransferProtocol;
import app.protocol.UserContentProtocol;
import app.session.ImageManager;
import app.session.InformSender;
import app.session.MessageListManager;
import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.ContentAttachment;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.Notice;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.Common.MemberViewActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.other.MsgDialogs;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

public class MsgSignDetailActivity extends Activity {

    /**
     * Application object holding the shared state used here: the handler registry, loginStamp, the
     * dirty flag, the managers and the service binder.
     */
    IMApplication       app;
    /**
     * Acquired under this class name in onCreate and released under the same name in onDestroy.
     */
    ImageManager        tracker;
    ImageView deleteButton = null;
    TextView memberText;
    ImageView           backButton;
    ImageView memberViewButton;
    TextView unsignedText;
    ImageView unsignedButton;
    Button     confirmButton = null;
    /**
     * Registered with the application under MSGSIGN_DETAIL, so replies addressed to that component
     * reach this activity while it is alive.
     */
    Handler             handler = new MsgSignDetailHandler(this);
    private TextView    errorText;
    private TextView    contentText;
    private TextView    senderText;
    private TextView    attachText = null;
    private ProgressBar attachProgress = null;
    ImageView attachDownloadButton = null;
    private LinearLayout confirmLayout;
    /**
     * Key for the DB load, the name of the cached content file and the download key of that
     * content.
     */
    private String              guid = null;
    /**
     * Stays null until handleLoadResult runs, and most methods return early while it is null.
     */
    private AnnounceDetail      detail = null;
    private View.OnClickListener clickListener = new MsgSignDetailClickListener(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        app = (IMApplication)getApplication();
        // Registered before the DB request is sent, so the load reply can be routed back here.
        app.setHandler(GlobalConfig.ComponentType.MSGSIGN_DETAIL, handler);
        tracker = ImageManager.acquire(app, getComponentName().getClassName());
        initViews();
        guid = getIntent().getStringExtra("guid");
        Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);
        // With no DB handler nothing is loaded and the view keeps every optional row hidden.
        if( dbHandler == null ) return;
        // arg1 carries this component's ordinal, so the DB side knows where to send the loaded
        // record.
        Message msg = dbHandler.obtainMessage(
                GlobalConfig.EventType.DB_CHK_LOAD.ordinal(),
                GlobalConfig.ComponentType.MSGSIGN_DETAIL.ordinal(), 0,
                new String(guid));
        dbHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {

        ImageManager.release(getComponentName().getClassName());
        // Clearing the registration stops later replies from reaching an activity that has been
        // destroyed.
        app.setHandler(GlobalConfig.ComponentType.MSGSIGN_DETAIL, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes with RESULT_CANCELED; any other key returns false, so it is not consumed
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCancel();
            return true;
        }
        return false;
    }

    private void initViews() {
        setContentView(R.layout.layout_msgsign_detail);
        backButton = (ImageView) findViewById(R.id.back);
        deleteButton = (ImageView) findViewById(R.id.delete);
        errorText = (TextView) findViewById(R.id.error);
        senderText = (TextView) findViewById(R.id.sender);
        memberText = (TextView) findViewById(R.id.member);
        memberViewButton = (ImageView) findViewById(R.id.member_view);
        unsignedText = (TextView) findViewById(R.id.unsigned_v);
        unsignedButton = (ImageView) findViewById(R.id.unsigned_b);
        attachText = (TextView) findViewById(R.id.attach);
        attachDownloadButton = (ImageView) findViewById(R.id.attach_dl);
        attachProgress = (ProgressBar) findViewById(R.id.attach_progress);
        contentText = (TextView) findViewById(R.id.content);
        confirmLayout = (LinearLayout) findViewById(R.id.ll_confirm);
        confirmButton = (Button) findViewById(R.id.confirm);
        // Optional rows start hidden, and handleLoadResult or bindDetail reveals the ones that
        // apply to this record.
        deleteButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE);
        findViewById(R.id.unsigned_ll).setVisibility(View.GONE);
        findViewById(R.id.unsigned_gap).setVisibility(View.GONE);
        findViewById(R.id.attach_ll).setVisibility(View.GONE);
        findViewById(R.id.attach_gap).setVisibility(View.GONE);
        attachProgress.setVisibility(View.GONE);
        backButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        memberViewButton.setOnClickListener(clickListener);
        memberText.setOnClickListener(clickListener);
        unsignedText.setOnClickListener(clickListener);
        unsignedButton.setOnClickListener(clickListener);
        attachDownloadButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    private void sendUnreadUpdate() {

        // Only for records whose createdAt matches loginStamp; the reply is tagged UCC_UNREAD for
        // this component and fills the unsigned list.
        if ((detail != null) && (detail.createdAt == app.loginStamp)) {
            String data = UserContentProtocol.encodeUnreadRequest((RecordData) detail);
            if (data == null) return;
            SendMessageTask msgTask = new SendMessageTask(true, "ContentModify",
                    data, GlobalConfig.EventType.UCC_UNREAD, GlobalConfig.ComponentType.MSGSIGN_DETAIL);
            app.serviceBinder.sendRequest(false, msgTask);
        }
    }

    final void deleteAndFinish() {

        if (detail == null) return;
        // When app.dirty is false, the connection-lost error is shown and nothing is sent or
        // closed.
        if (!app.dirty) {
            showError(R.string.err_connection_lost);
            return;
        }
        // Reports detail.total to the sync manager, sends both removal requests, then closes with
        // a slide-out animation.
        app.syncManager.notifySigned(detail.total);
        sendRemovalUpdates();
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    private void bindDetail() {

        if (detail == null) return;
        // Records whose createdAt matches loginStamp have nothing to confirm, so the button is
        // hidden.
        if (detail.createdAt == app.loginStamp) confirmButton.setVisibility(View.GONE);
        memberText.setText(app.fileTransfer.joinNames(detail.toDept, detail.toStaff));
        // Only the first attachment is shown; its folder is set by attachmentPath, which is null
        // when the name resolves outside the attachment directory.
        if ((detail.attachments != null) && (detail.attachments.size() > 0)) {
            ContentAttachment entry = detail.attachments.get(0);
            entry.folder = attachmentPath(entry.name);
            findViewById(R.id.attach_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.attach_gap).setVisibility(View.VISIBLE);
            attachText.setText(entry.toString());
        }
        // The content is stored as HTML and rendered with its markup.
        contentText.setText(Html.fromHtml(detail.content));
    }

    private void sendRemovalUpdates() {

        // Two requests, each skipped when encoding returns null; both use UNKNOWN and NONE, so no
        // reply is routed back here.
        String data = UserContentProtocol.encodeReadedReq((RecordData) detail);
        if (data != null) {
            SendMessageTask msgTask = new SendMessageTask(true, "ContentModify",
                    data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
            app.serviceBinder.sendRequest(false, msgTask);
        }
        data = UserContentProtocol.encodeChkAddReq(detail);
        if (data != null) {
            SendMessageTask msgTask = new SendMessageTask(true, "ContentModify",
                    data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
            app.serviceBinder.sendRequest(false, msgTask);
        }
    }

    final void openMemberView() {

        if (detail == null) return;
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("dept", detail.toDept);
        intent.putExtra("staff", detail.toStaff);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    final void openUnsignedMembers() {

        if (detail == null) return;
        // Only records whose createdAt matches loginStamp have an unsigned list; detail.memo is
        // filled by handleUnreadResult.
        if (app.loginStamp != detail.createdAt) return;
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("staff", detail.memo);
        intent.putExtra("title", getString(R.string.comm_unsigned));
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    final void handleUnreadResult(Message msg) {

        // Ignores replies unless detail exists and its createdAt matches loginStamp, the same case
        // in which the request was sent.
        if ((detail == null) || (detail.createdAt != app.loginStamp)) {
            return;
        }
        SendMessageTask task = (SendMessageTask)msg.obj;
        // A negative retryCount marks a failed request; in that case an error is shown and memo
        // keeps its old value.
        if (task.retryCount < 0) {
            showError(R.string.err_unread_load);
            return;
        }
        String xml = task.remark;
        if (xml == null) return;
        // The reply XML in task.remark is decoded into memo, which openUnsignedMembers also passes
        // on as the staff list.
        detail.memo = UserContentProtocol.decodeUnreadReply(xml);
        String buf = app.fileTransfer.joinMessageNames(detail.memo);
        unsignedText.setText(buf);
    }

    private void sendSignedUpdate() {

        // No null check on detail: it is called only from completeSign, and deleteMessage has
        // already checked detail before that.
        if (detail.createdAt != app.loginStamp) return;
        String xml = UserContentProtocol.packUccDelReq(detail);
        if (xml == null) return;
        SendMessageTask task = new SendMessageTask(false, "ContentModify", xml,
                GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
        app.serviceBinder.sendRequest(false, task);
    }

    final void finishWithCancel() {

        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    void handleLoadResult(Message msg) {

        // A null record means the load found nothing, and the view is left unchanged.
        RecordData data = (RecordData)msg.obj;
        if (data == null) return;
        // The recipient view shows the confirm row; the sender view shows delete and the unsigned
        // rows instead.
        if (data.createdAt != app.loginStamp) confirmLayout.setVisibility(View.VISIBLE);
        else {
            deleteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.unsigned_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.unsigned_gap).setVisibility(View.VISIBLE);
        }
        senderText.setText(
                app.fileTransfer.getMessageName(data.createdAt, true));
        // detail is copied from the loaded record, with guid as its label, before the content is
        // decoded into it.
        detail = new AnnounceDetail();
        detail.label = guid;
        detail.createdAt = data.createdAt;
        detail.note = data.note;
        detail.typeCode = 19;
        detail.modifiedAt = data.modifiedAt;
        detail.total = data.total;
        detail.flags = data.flags;
        // Flag 8 marks a recipient who has already signed
        if ((data.createdAt != app.loginStamp) &&
                ((detail.flags & 8) != 0)) {
            confirmLayout.setBackgroundColor(getResources().getColor(R.color.gray_dark));
            confirmButton.setText(R.string.comm_signed);
            confirmButton.setEnabled(false);
        }
        // Use the cached content if it decodes, otherwise download it again
        String file = app.getDirPath(5) + guid;
        String buf = Fun.readFileByPath(file);
        if (buf != null) {
            if (UserContentProtocol.decodeUserContent(buf, detail,
                    detail.createdAt == app.loginStamp)) {
                bindDetail();
                if (detail.createdAt == app.loginStamp) sendUnreadUpdate();
                return;
            }
            (new File(file)).delete();
        }
        MessageListManager manager = app.pushManager;
        // Content is fetched by guid into the same file, and the reply is tagged UCJ_DOWNLOADED
        // for this component.
        DownloadTask task = manager.insertMessage(GlobalConfig.maxConnections, 0L,
                22, guid, guid, file, GlobalConfig.ComponentType.MSGSIGN_DETAIL,
                GlobalConfig.EventType.UCJ_DOWNLOADED, false, false);
        app.serviceBinder.sendRequest(false, task);
    }

    protected void showDeleteConfirm() {

        // The title is the delete text followed by " ?", and detail.note is the message body;
        // detail must be non-null, which deleteMessage checks.
        StringBuffer buf = new StringBuffer(getString(R.string.comm_del));
        buf.append(" ?");
        AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, buf.toString(), detail.note);
        builder.setNegativeButton(R.string.comm_cancel, new MsgSignDetailCancelListener(this));
        builder.setPositiveButton(R.string.comm_confirm, new MsgSignDetailDeleteConfirmListener(this));
        DialogHelper.showWideDialog(this, builder);
    }

    final void handleProgress(Message msg) {

        // Example: done 300 of total 1200 gives 300*100/1200 = 25 percent; multiplying before
        // dividing keeps the integer result. A total of 0, or done reaching total, hides the bar.
        ProgressInfo info = (ProgressInfo)msg.obj;
        if ((info.total != 0) && (info.done < info.total)) {
            attachProgress.setVisibility(View.VISIBLE);
            attachProgress.setMax(100);
            int progress = (int)((info.done * 100) / info.total);
            attachProgress.setProgress(progress);
        }
        else attachProgress.setVisibility(View.GONE);
    }

    final void handleDownloadResult(Message msg) {

        if (detail == null) return;
        DownloadTask task = (DownloadTask)msg.obj;
        // A negative retryCount means the download failed, and the cached file is not touched.
        if (task.retryCount < 0) {
            showError(R.string.err_download_failed);
            return;
        }
        String file = app.getDirPath(5) + guid;
        String buf = Fun.readFileByPath(file);
        // Same decode path as handleLoadResult, so content read from the cache and content just
        // downloaded are bound the same way.
        if (buf != null) {
            if (UserContentProtocol.decodeUserContent(buf, detail,
                    detail.createdAt == app.loginStamp)) {
                bindDetail();
                if (detail.createdAt == app.loginStamp) sendUnreadUpdate();
                return;
            }
        }
        (new File(file)).delete();
        showError(R.string.err_file_invalid);
    }

    private void requestMessageInfo(TreeSet<Long> uids) {

        SyncData data = new SyncData();
        // Each inform gets a fresh random token; the ids passed in are the recipients collected in
        // completeSign.
        data.token = Fun.randomUuid();
        data.flagShort = 15;
        data.header = new SyncData.Header();
        // Same type value that handleLoadResult puts in detail.typeCode.
        data.header.type = 19;
        data.ids = uids;
        InformSender.sendInform(app, data);
    }

    private void sendFileDelete() {

        String uid = new String(detail.label);
        // The notice uses loginStamp as owner and the label as both of its ids, matching how the
        // content was downloaded with guid twice.
        Notice notice = new Notice(app.loginStamp, 22, uid, uid);
        String data = FileTransferProtocol.packFileDelReq(notice);
        SendMessageTask msgTask = new SendMessageTask(false, "FileDel",
                data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
        app.serviceBinder.sendRequest(false, msgTask);
    }

    protected void showSizeConfirm(long size) {

        StringBuffer buf = new StringBuffer(getString(R.string.comm_size));
        // Example text: the size label, then ": ", then the size formatted by Fun.formatFileSize.
        buf.append(": ").append(Fun.formatFileSize(size));
        AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, getString(R.string.msg_dl_the_file),buf.toString());
        builder.setNegativeButton(R.string.comm_cancel, new MsgSignDetailDismissListener(this));
        builder.setPositiveButton(R.string.comm_confirm, new MsgSignDetailDialogListener(this));
        DialogHelper.showWideDialog(this, builder);
    }

    void startAttachDownload(boolean check) {

        if (detail == null || detail.attachments == null || detail.attachments.size() <= 0)
            return;
        ContentAttachment entry = detail.attachments.get(0);
        // Only files at or above GlobalConfig.maxFileSize prompt first, and only when
        // the device is on a cellular connection. Passing check=false skips the prompt.
        if (check && (entry.size >= GlobalConfig.maxFileSize) && Fun.isCellularConnected(this)) {
            showSizeConfirm(entry.size);
            return;
        }
        // A null path means the name is missing or resolves outside the attachment directory, so
        // it is reported as a failed download.
        String file = attachmentPath(entry.name);
        if (file == null) {
            showError(R.string.err_download_failed);
            return;
        }
        // The download uses the attachment key and name; the reply is tagged ATTACH_DOWNLOAED for
        // this component.
        DownloadTask task = app.pushManager.insertMessage(GlobalConfig.maxConnections,
                0L, 22, entry.key, entry.name, file, GlobalConfig.ComponentType.MSGSIGN_DETAIL,
                GlobalConfig.EventType.ATTACH_DOWNLOAED, true, true);
        app.serviceBinder.sendRequest(false, task);
        // The button stays disabled until handleAttachDownloaded runs, which prevents a second
        // overlapping download.
        attachDownloadButton.setEnabled(false);
        attachProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the path under getDirPath(3) and rejects it unless its canonical form is strictly
     * inside the canonical base folder. Example: a name of "../x" resolves to the base folder's
     * parent, fails the prefix check and returns null. An IOException also returns null.
     */
    private String attachmentPath(String fileName) {

        if (fileName == null) return null;
        String base = app.getDirPath(3);
        String path = base + fileName;
        try {
            String dir = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!target.startsWith(dir + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    /**
     * Guards run in order: detail loaded, label present, at least one recipient, createdAt
     * matching loginStamp, then app.dirty. With confirm true only the dialog is shown; with false
     * the sign is completed and the activity closes.
     */
    void deleteMessage(boolean confirm) {

        if (detail == null) return;
        if (detail.label == null || detail.label.length() <= 0) return;
        if ((detail.toDept == null || detail.toDept.length() == 0) && 
                (detail.toStaff == null || detail.toStaff.length() == 0)) return;
        if (detail.createdAt != app.loginStamp) return;
        if (!app.dirty) {
            showError(R.string.err_connection_lost);
            return;
        }
        if (confirm) showDeleteConfirm();
        else {
            completeSign();
            Handler listHandler = app.getHandler(GlobalConfig.ComponentType.MSGSIGN_LIST);
            if (listHandler != null) {
                // The list is told to update 500 ms later, and only if a list handler is
                // registered.
                Message msg = listHandler.obtainMessage(GlobalConfig.EventType.UPDATE.ordinal());
                listHandler.sendMessageDelayed(msg, 500);
            }
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }
    }

    void handleAttachDownloaded(Message msg) {

        // Re-enabled on every reply, including failures, so the user can retry.
        attachDownloadButton.setEnabled(true);
        attachProgress.setVisibility(View.GONE);
        if (msg.obj == null) return;
        DownloadTask task = (DownloadTask) msg.obj;
        // On success the downloaded file is offered through the file dialog, using the task's
        // localKey.
        if (task.retryCount >= 0) 
            MsgDialogs.showFileDialog(this, task.localKey);
        else {
            showError(R.string.err_download_failed);
        }
    }

    void showError(int code) {

        // Code 0 hides the error row; any other string, including the success text, is shown in
        // that same row.
        if (code == 0) errorText.setVisibility(View.GONE);
        else {
            errorText.setText(app.getString(code));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void completeSign() {

        // Order: the item is removed locally, then the file-delete request, the signed update, the
        // per-recipient updates and the inform are sent, and success is shown.
        app.syncManager.onItemDeleted(detail);
        sendFileDelete();
        sendSignedUpdate();
        // Recipient ids come from both department and staff strings, and the same set feeds the
        // updates and the inform.
        TreeSet<Long> uids = app.fileTransfer.collectIds(detail.toDept, detail.toStaff);
        sendContentUpdates(uids);
        requestMessageInfo(uids);
        showError(R.string.comm_success);
    }

    private void sendContentUpdates(TreeSet<Long> uids) {

        // Send the ids in batches of 100
        TreeSet<Long> tmpIds = new TreeSet<Long>();
        for (Long uid : uids) {
            // Ids are flushed every time 100 accumulate. Example: 250 ids send batches of 100 and
            // 100 inside the loop, then 50 after it. TreeSet iteration puts ids in ascending
            // order.
            tmpIds.add(uid);
            if (tmpIds.size() < 100) continue;
            ItemInfo itemInfo = new ItemInfo();
            // Every batch carries unread 254 and guid as title; a batch whose encoding returns
            // null is dropped without a retry.
            itemInfo.unread = 254;
            itemInfo.title = new String(guid);
            String data = UserContentProtocol.encodeChkAddUidsReq(itemInfo, Fun.joinSet(tmpIds));
            if (data != null) {
                SendMessageTask msgTask = new SendMessageTask(false, "ContentModify",
                        data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
                app.serviceBinder.sendRequest(false, msgTask);
            }
            tmpIds.clear();
        }
        // Sends the remainder below 100, and nothing when the count was an exact multiple of 100
        // or the set was empty.
        if (tmpIds.size() > 0) {
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.unread = 254;
            itemInfo.title = new String(guid);
            String data = UserContentProtocol.encodeChkAddUidsReq(itemInfo, Fun.joinSet(tmpIds));
            if (data != null) {
                SendMessageTask msgTask = new SendMessageTask(false, "ContentModify",
                        data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
                app.serviceBinder.sendRequest(false, msgTask);
            }
        }
    }
}
