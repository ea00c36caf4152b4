package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.protocol.FileTransferProtocol;
import app.protocol.UserContentProtocol;
import app.session.InformSender;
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

/**
 * Detail screen for one announcement named by the "guid" extra. The record comes from the DB
 * handler, its content from the cached file or a fresh download. The sender (createdAt ==
 * app.loginStamp) sees the delete button and the unread row; a recipient sends the read receipt
 * after the content is downloaded.
 */
public class AnnounceDetailActivity extends Activity {

    IMApplication app;
    ImageView backButton;
    ImageView deleteButton;
    ImageView memberViewButton;
    ImageView unreadButton;
    ImageView attachDownloadButton;
    TextView memberText;
    TextView unreadText;
    Handler handler = new AnnounceDetailHandler(this);
    private TextView errorText;
    private TextView titleText;
    private TextView senderText;
    private TextView sentTimeText;
    private TextView attachText;
    private ProgressBar attachProgress;
    private TextView contentText;
    private String guid = null;
    private AnnounceDetail detail = null;
    private View.OnClickListener clickListener = new AnnounceDetailClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (IMApplication)getApplication();
        app.setHandler(GlobalConfig.ComponentType.ANNOUNCE_DETAIL, handler);
        initViews();
        guid = getIntent().getStringExtra("guid");
        Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);
        if (dbHandler == null) return;
        dbHandler.sendMessage(dbHandler.obtainMessage(GlobalConfig.EventType.DB_CHK_LOAD.ordinal(),
                GlobalConfig.ComponentType.ANNOUNCE_DETAIL.ordinal(), 0, new String(guid)));
    }

    @Override
    protected void onDestroy() {
        app.setHandler(GlobalConfig.ComponentType.ANNOUNCE_DETAIL, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen();
            return true;
        }
        return false;
    }

    private void initViews() {
        setContentView(R.layout.layout_announce_detail);
        backButton = (ImageView) findViewById(R.id.back);
        deleteButton = (ImageView) findViewById(R.id.delete);
        errorText = (TextView) findViewById(R.id.error);
        titleText = (TextView) findViewById(R.id.title);
        senderText = (TextView) findViewById(R.id.sender);
        sentTimeText = (TextView) findViewById(R.id.sendt);
        memberText = (TextView) findViewById(R.id.member);
        memberViewButton = (ImageView) findViewById(R.id.member_view);
        unreadText = (TextView) findViewById(R.id.unread_v);
        unreadButton = (ImageView) findViewById(R.id.unread_b);
        attachText = (TextView) findViewById(R.id.attach);
        attachDownloadButton = (ImageView) findViewById(R.id.attach_dl);
        attachProgress = (ProgressBar) findViewById(R.id.attach_progress);
        contentText = (TextView) findViewById(R.id.content);
        // Optional sections start hidden; processMailDetail and bindDetail reveal them.
        deleteButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        findViewById(R.id.unread_ll).setVisibility(View.GONE);
        findViewById(R.id.unread_gap).setVisibility(View.GONE);
        findViewById(R.id.attach_ll).setVisibility(View.GONE);
        findViewById(R.id.attach_gap).setVisibility(View.GONE);
        attachProgress.setVisibility(View.GONE);
        backButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        memberText.setOnClickListener(clickListener);
        memberViewButton.setOnClickListener(clickListener);
        unreadText.setOnClickListener(clickListener);
        unreadButton.setOnClickListener(clickListener);
        attachDownloadButton.setOnClickListener(clickListener);
    }

    /** A code of 0 hides the message; any other code is shown as a string resource. */
    final void showProgressWhenDB(int code) {
        if (code == 0) errorText.setVisibility(View.GONE);
        else {
            errorText.setText(app.getString(code));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    final void closeScreen() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    final void openMemberView() {
        if (detail == null) return;
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("dept", detail.toDept);
        intent.putExtra("staff", detail.toStaff);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    final void openUnreadMembers() {
        if (detail == null || detail.createdAt != app.loginStamp) return;
        Intent intent = new Intent(this, MemberViewActivity.class);
        intent.putExtra("staff", detail.memo);
        intent.putExtra("title", getString(R.string.comm_unread));
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** DB_CHK_LOAD reply: shows the record, then the cached content or downloads it. */
    final void processMailDetail(Message msg) {
        RecordData data = (RecordData) msg.obj;
        if (data == null) return;
        if (data.createdAt == app.loginStamp) {
            deleteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.unread_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.unread_gap).setVisibility(View.VISIBLE);
        }
        titleText.setText(data.note);
        senderText.setText(app.fileTransfer.getMessageName(data.createdAt, true));
        sentTimeText.setText(Fun.formatTime(data.modifiedAt));
        detail = new AnnounceDetail();
        detail.label = guid;
        detail.note = data.note;
        detail.typeCode = 8;
        detail.createdAt = data.createdAt;
        detail.modifiedAt = data.modifiedAt;
        detail.total = data.total;
        detail.level = data.level;
        detail.flags = data.flags;
        String file = app.getDirPath(5) + guid;
        String buf = Fun.readFileByPath(file);
        if (buf != null) {
            if (UserContentProtocol.decodeUserContent(buf, detail, detail.createdAt == app.loginStamp)) {
                bindDetail();
                if (detail.createdAt == app.loginStamp) loadUnread();
                return;
            }
            (new File(file)).delete();
        }
        DownloadTask task = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0L, 22, guid, guid, file,
                GlobalConfig.ComponentType.ANNOUNCE_DETAIL, GlobalConfig.EventType.UCJ_DOWNLOADED, false, false);
        app.serviceBinder.sendRequest(false, task);
    }

    /** UCJ_DOWNLOADED: the content file arrived; a recipient then sends the read receipt. */
    final void handleDownloadDone(Message msg) {
        if (detail == null) return;
        DownloadTask task = (DownloadTask) msg.obj;
        if (task.retryCount < 0) {
            showProgressWhenDB(R.string.err_download_failed);
            return;
        }
        String file = app.getDirPath(5) + guid;
        String buf = Fun.readFileByPath(file);
        if (buf != null && UserContentProtocol.decodeUserContent(buf, detail, detail.createdAt == app.loginStamp)) {
            bindDetail();
            if (detail.createdAt == app.loginStamp) loadUnread();
            else sendReadReceipt();
            return;
        }
        (new File(file)).delete();
        showProgressWhenDB(R.string.err_file_invalid);
    }

    private void bindDetail() {
        memberText.setText(app.fileTransfer.joinNames(detail.toDept, detail.toStaff));
        if (detail.attachments != null && detail.attachments.size() > 0) {
            findViewById(R.id.attach_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.attach_gap).setVisibility(View.VISIBLE);
            attachText.setText(detail.attachments.get(0).toString());
        }
        if (detail.content != null) contentText.setText(Html.fromHtml(detail.content));
    }

    private void sendReadReceipt() {
        String data = UserContentProtocol.encodeReadedReq((RecordData) detail);
        if (data != null) app.serviceBinder.sendRequest(false, new SendMessageTask(true, "ContentModify",
                data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE));
        data = UserContentProtocol.encodeChkAddReq(detail);
        if (data != null) app.serviceBinder.sendRequest(false, new SendMessageTask(true, "ContentModify",
                data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE));
    }

    private void loadUnread() {
        String data = UserContentProtocol.encodeUnreadRequest((RecordData) detail);
        if (data == null) return;
        app.serviceBinder.sendRequest(false, new SendMessageTask(true, "ContentModify",
                data, GlobalConfig.EventType.UCC_UNREAD, GlobalConfig.ComponentType.ANNOUNCE_DETAIL));
    }

    /** UCC_UNREAD: the sender's list of recipients who have not read the announcement yet. */
    final void handleUnreadLoaded(Message msg) {
        if (detail == null || detail.createdAt != app.loginStamp) return;
        SendMessageTask task = (SendMessageTask) msg.obj;
        if (task.retryCount < 0) {
            showProgressWhenDB(R.string.err_unread_load);
            return;
        }
        if (task.remark == null) return;
        detail.memo = UserContentProtocol.decodeUnreadReply(task.remark);
        unreadText.setText(app.fileTransfer.joinMessageNames(detail.memo));
    }

    /** check true asks first when the file is large and the device is on a cellular connection. */
    final void askDownloadAttach(boolean check) {
        if (detail == null || detail.attachments == null || detail.attachments.size() <= 0) return;
        ContentAttachment entry = detail.attachments.get(0);
        if (check && (entry.size >= GlobalConfig.maxFileSize) && Fun.isCellularConnected(this)) {
            StringBuffer buf = new StringBuffer(getString(R.string.comm_size));
            buf.append(": ").append(Fun.formatFileSize(entry.size));
            AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, getString(R.string.msg_dl_the_file), buf.toString());
            builder.setNegativeButton(R.string.comm_cancel, new AnnounceDetailDismissListener(this));
            builder.setPositiveButton(R.string.comm_confirm, new AnnounceDetailNegativeListener(this));
            DialogHelper.showWideDialog(this, builder);
            return;
        }
        String file = attachmentPath(entry.name);
        if (file == null) {
            showProgressWhenDB(R.string.err_download_failed);
            return;
        }
        DownloadTask task = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0L, 22, entry.key, entry.name, file,
                GlobalConfig.ComponentType.ANNOUNCE_DETAIL, GlobalConfig.EventType.ATTACH_DOWNLOAED, true, true);
        app.serviceBinder.sendRequest(false, task);
        attachDownloadButton.setEnabled(false);
        attachProgress.setVisibility(View.VISIBLE);
    }

    /** base + fileName, or null when the name is missing or resolves outside the download directory. */
    private String attachmentPath(String fileName) {
        if (fileName == null) return null;
        String base = app.getDirPath(3);
        String path = base + fileName;
        try {
            String dir = new File(base).getCanonicalPath();
            if (!new File(path).getCanonicalPath().startsWith(dir + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    final void handleDownloadProgress(Message msg) {
        ProgressInfo info = (ProgressInfo) msg.obj;
        if ((info.total != 0) && (info.done < info.total)) {
            attachProgress.setVisibility(View.VISIBLE);
            attachProgress.setMax(100);
            attachProgress.setProgress((int) ((info.done * 100) / info.total));
        }
        else attachProgress.setVisibility(View.GONE);
    }

    final void handleAttachDownloaded(Message msg) {
        attachDownloadButton.setEnabled(true);
        attachProgress.setVisibility(View.GONE);
        if (msg.obj == null) return;
        DownloadTask task = (DownloadTask) msg.obj;
        if (task.retryCount >= 0) MsgDialogs.showFileDialog(this, task.localKey);
        else showProgressWhenDB(R.string.err_download_failed);
    }

    /**
     * Only the sender may delete, and only while connected. With confirm true this only opens the
     * dialog; its confirm button calls back with false.
     */
    final void askForDelete(boolean confirm) {
        if (detail == null || detail.label == null || detail.label.length() <= 0) return;
        if ((detail.toDept == null || detail.toDept.length() == 0) &&
                (detail.toStaff == null || detail.toStaff.length() == 0)) return;
        if (detail.createdAt != app.loginStamp) return;
        if (!app.dirty) {
            showProgressWhenDB(R.string.err_connection_lost);
            return;
        }
        if (confirm) {
            AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, getString(R.string.comm_del) + " ?", detail.note);
            builder.setNegativeButton(R.string.comm_cancel, new AnnounceDetailCancelListener(this));
            builder.setPositiveButton(R.string.comm_confirm, new AnnounceDetailPositiveListener(this));
            DialogHelper.showWideDialog(this, builder);
            return;
        }
        app.syncManager.onItemDeleted(detail);
        Notice notice = new Notice(app.loginStamp, 22, new String(detail.label), new String(detail.label));
        app.serviceBinder.sendRequest(false, new SendMessageTask(false, "FileDel",
                FileTransferProtocol.packFileDelReq(notice), GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE));
        String data = UserContentProtocol.packUccDelReq(detail);
        if (data != null) app.serviceBinder.sendRequest(false, new SendMessageTask(false, "ContentModify",
                data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE));
        // Every member gets the "deleted" marker (254), in batches of 100 ids.
        TreeSet<Long> uids = app.fileTransfer.collectIds(detail.toDept, detail.toStaff);
        TreeSet<Long> batch = new TreeSet<Long>();
        for (Long uid : uids) {
            batch.add(uid);
            if (batch.size() >= 100) sendDeletedMarker(batch);
        }
        if (batch.size() > 0) sendDeletedMarker(batch);
        SyncData inform = new SyncData();
        inform.token = Fun.randomUuid();
        inform.flagShort = 15;
        inform.header = new SyncData.Header();
        inform.header.type = 8;
        inform.ids = uids;
        InformSender.sendInform(app, inform);
        showProgressWhenDB(R.string.comm_success);
        Handler listHandler = app.getHandler(GlobalConfig.ComponentType.ANNOUNCE_LIST);
        if (listHandler != null)
            listHandler.sendMessageDelayed(listHandler.obtainMessage(GlobalConfig.EventType.UPDATE.ordinal()), 500);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void sendDeletedMarker(TreeSet<Long> batch) {
        ItemInfo item = new ItemInfo();
        item.unread = 254;
        item.title = new String(detail.label);
        String data = UserContentProtocol.encodeChkAddUidsReq(item, Fun.joinSet(batch));
        if (data != null) app.serviceBinder.sendRequest(false, new SendMessageTask(false, "ContentModify",
                data, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE));
        batch.clear();
    }
}
