/*
 * Composes and sends an announcement. The user enters a title and body, picks departments or staff
 * in a member picker, and may pick one file. sendAnnouncement checks this input, saves the
 * announcement as JSON under app.getDirPath(5), and starts a chain of steps: attachment upload,
 * content-file upload, an add request, then a recipient-ids request and a push broadcast before
 * the screen finishes. Each step after the first starts in a method that receives the previous
 * step's result as a Message. The fields draft and pendingUploadKey hold the send in progress, and
 * showErrorAndReset clears both and unfreezes the input.
 */
package com.nortenix.nortenix.userContent;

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
import com.nortenix.globalData.BaseTask;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.ContentAttachment;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import app.session.InformSender;
import app.protocol.UserContentProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class AnnounceNewActivity extends Activity {
    private IMApplication app;

    /**
     * Department and staff selections returned by the member picker. At least one must be
     * non-empty for sendAnnouncement to go on.
     */
    private String deptId = null;
    private String staffId = null;
    /**
     * Random id made once in onCreate. It becomes draft.label, so it names both the saved JSON
     * file and the upload that onUploadResult waits for. Repeated sends from one screen reuse it.
     */
    private String userId = null;
    /**
     * The announcement being sent. It is null while idle, and showErrorAndReset sets it back to
     * null, which makes the result callbacks drop late messages.
     */
    private AnnounceDetail draft = null;
    /**
     * Set only once the content upload has been requested, so onUploadResult and onContentModified
     * ignore any result that arrives during the attachment phase.
     */
    private String pendingUploadKey = null;

    private EditText titleInput;
    private EditText contentInput;
    TextView memberText;
    TextView attachText;

    ImageView backButton;
    ImageView sendButton;
    ImageView memberSelectButton;
    ImageView attachDeleteButton;
    ImageView attachSelectButton;

    private TextView errorText;
    private ProgressBar progressBar;
    private ProgressBar attachProgress;

    Handler handler = new AnnounceNewHandler(this);
    View.OnClickListener clickListener = new AnnounceNewClickListener(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the member picker started in selectMembers. Any result other than
        // RESULT_CANCELED is accepted, and the label shows the names joined from both ids.
        if (requestCode == 2) {
            if (resultCode != RESULT_CANCELED) {
                deptId = data.getStringExtra("dept");
                staffId = data.getStringExtra("staff");
                memberText.setText(app.fileTransfer.joinNames(deptId, staffId));
            } else {
                return;
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final String file = UriHelper.resolvePath(this, data.getData());
                attachText.setText(file);
                attachDeleteButton.setVisibility(View.VISIBLE);
            } else {
                return;
            }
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
        // Registers this screen's handler under ANNOUNCE_NEW, the component type that the upload
        // and request tasks below are tagged with. onDestroy clears the registration.
        app.setHandler(ComponentType.ANNOUNCE_NEW, handler);
        this.userId = Fun.randomUuid();
        initViews();
    }

    @Override
    protected void onDestroy() {
        app.setHandler(ComponentType.ANNOUNCE_NEW, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent through closeScreen, so the screen leaves with
        // RESULT_CANCELED. Other keys are reported as unhandled without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen();
            return true;
        }

        return false;
    }

    final void pickAttachment() {
        // Without read permission this only requests it and returns. The chooser opens on a later
        // call once the permission is held.
        if (!Fun.hasPermission(app, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Fun.requestPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }

        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(it, 1);
        } catch (android.content.ActivityNotFoundException ex) {
            showErrorAndReset(R.string.err_noactivity_file);
        }
    }

    final void selectMembers() {
        Intent it = new Intent(AnnounceNewActivity.this, MemberSelectActivity.class);
        it.putExtra("uid", app.loginStamp);

        // Only non-null ids are passed, so the picker receives the current selection when there is
        // one.
        if (deptId != null) {
            it.putExtra("dept", deptId);
        }
        if (staffId != null) {
            it.putExtra("staff", staffId);
        }

        startActivityForResult(it, 2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    final void sendAnnouncement() {
        // app.dirty must be true here. False is reported as a lost connection before any input is
        // read.
        if (!app.dirty) {
            showErrorAndReset(R.string.err_connection_lost);
            return;
        }

        // GET THE USER INPUT
        String title = titleInput.getText().toString().trim();
        // Line breaks are stripped after trimming, e.g. " Hi\nthere " becomes "Hithere". The
        // content below is only trimmed and keeps its line breaks.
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

        if ((deptId == null || deptId.length() <= 0)
                && (staffId == null || staffId.length() <= 0)) {
            showErrorAndReset(R.string.err_recver_empty);
            return;
        }

        // CREATE THE ANNOUNCE
        draft = new AnnounceDetail();
        draft.note = title;
        draft.content = content;

        // FREEZE THE INPUT
        sendButton.setEnabled(false);
        titleInput.setEnabled(false);
        contentInput.setEnabled(false);
        memberText.setClickable(false);
        memberSelectButton.setEnabled(false);
        attachText.setClickable(false);
        attachSelectButton.setEnabled(false);

        // GET THE ATTACHMENT
        String attach = attachText.getText().toString();
        String attachKey = null;
        String attachName = null;
        long attachSize = 0;
        // The input is already frozen at this point, so every failure from here on goes through
        // showErrorAndReset, which re-enables it. A non-empty path means a file was picked, and
        // its digest becomes the upload key.
        if (attach.length() > 0) {
            File f = new File(attach);
            if (!f.exists() || !f.canRead()) {
                showErrorAndReset(R.string.err_attach_open);
                return;
            }
            attachKey = FileDigest.computeDigest(attach, true);
            attachName = f.getName();
            attachSize = f.length();
        }

       // BUILD MESSAGE
        draft.typeCode = 8;
        draft.label = userId;
        draft.createdAt = app.loginStamp;
        // Seconds, not milliseconds, e.g. 12345 ms becomes 12.
        draft.modifiedAt = System.currentTimeMillis() / 1000;
        draft.modifyTime = draft.modifiedAt;
        draft.toDept = deptId;
        draft.toStaff = staffId;
        // Recipient ids are built with 0L as the last argument. The add request in onUploadResult
        // builds its memo from the same ids with app.loginStamp instead.
        draft.recipients = app.fileTransfer.buildIdsExcluding(draft.toDept, draft.toStaff, 0L);
        if (attachKey != null) {
            ContentAttachment fe = new ContentAttachment();
            fe.key = attachKey;
            fe.name = attachName;
            fe.size = attachSize;
            // folder holds the full local path, which uploadAttachment passes as the source file.
            fe.folder = attach;
            draft.attachments = new ArrayList<>();
            draft.attachments.add(fe);
        }

        // SAVE THE CONTENT TO FILE
        String json = UserContentProtocol.encodeUserContent(draft);
        // The JSON must be on disk before uploadContent runs, since that method uploads this same
        // path. The attachment entry is already inside it.
        if (!Fun.saveFile(app.getDirPath(5) + draft.label, json)) {
            showErrorAndReset(R.string.err_file_not_found);
            return;
        }

        // START SEQUENCE
        if (draft.attachments != null && draft.attachments.size() > 0) {
            uploadAttachment(draft.attachments.get(0));
        } else {
            uploadContent();
        }
    }

    final void closeScreen() {
        Intent it = new Intent();
        setResult(RESULT_CANCELED, it);
        this.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    final void clearAttachment() {
        // Hides the delete button along with the path, mirroring onActivityResult, which shows it
        // when a file is chosen.
        attachText.setText(R.string.empty);
        attachDeleteButton.setVisibility(View.GONE);
    }

    final void onUploadResult(Message msg) {
        // Both guards must pass. draft is null after a reset, and pendingUploadKey stays null
        // until uploadContent has sent the content file.
        if (draft == null || pendingUploadKey == null) {
            return;
        }

        DownloadTask dt = (DownloadTask) msg.obj;
        // Results whose remoteName differs from the content file's key are dropped.
        if (!pendingUploadKey.equals(dt.remoteName)) {
            return;
        }

        // A negative retryCount marks a failed upload.
        if (dt.retryCount < 0) {
            showErrorAndReset(R.string.err_upload_failed);
            return;
        }

        RecordData p = new RecordData();
        p.copyFrom(draft);
        // memo passes app.loginStamp as the last argument, where draft.recipients used 0L.
        p.memo = app.fileTransfer.buildIdsExcluding(draft.toDept, draft.toStaff, app.loginStamp);

        String jsonParam = UserContentProtocol.encodeAddReq(p);
        // The ANNOUNCE_NEW tag matches the handler registration in onCreate. onContentModified
        // takes the next step.
        SendMessageTask tm = new SendMessageTask(true, "ContentModify",
                jsonParam, EventType.UCC_ADD, ComponentType.ANNOUNCE_NEW);
        tm.payload = p;
        app.serviceBinder.sendRequest(false, tm);
    }

    final void onContentModified(Message msg) {
        if (draft == null || pendingUploadKey == null) {
            return;
        }

        BaseTask smt = (SendMessageTask) msg.obj;
        if (smt == null) {
            return;
        }

        // Any nonzero retryCount counts as failure here, unlike the negative-only test on upload
        // results.
        if (smt.retryCount != 0) {
            showErrorAndReset(R.string.comm_failed);
            return;
        }

        // ADD THE RECEIVER IDS
        ItemInfo ecp = new ItemInfo();
        // The ids request reuses ItemInfo fields: unread carries the type and title
        // carries the guid.
        ecp.unread = draft.typeCode;
        ecp.level = draft.level;
        ecp.title = new String(draft.label);
        String p2 = UserContentProtocol.encodeChkAddUidsReq(ecp, draft.recipients);

        // Tagged with UNKNOWN and NONE. Nothing here waits for its reply, since the screen
        // finishes below.
        SendMessageTask smt2 = new SendMessageTask(true, "ContentModify",
                p2, EventType.UNKNOWN, ComponentType.NONE);
        smt2.payload = ecp;
        app.serviceBinder.sendRequest(false, smt2);

        // BROADCAST THE ANNOUNCE PUSH
        TreeSet<Long> ids = Fun.splitToLongSet(draft.recipients);
        SyncData sync = new SyncData();
        sync.token = Fun.randomUuid();
        sync.flagShort = 15;
        sync.header = new SyncData.Header();
        // Type 8 matches draft.typeCode set in sendAnnouncement.
        sync.header.type = 8;
        sync.ids = ids;
        InformSender.sendInform(app, sync);

        // FINISH THE ACTIVITY
        showErrorAndReset(R.string.comm_success);
        final Handler sh = app.getHandler(ComponentType.SERVICE);
        if (sh != null) {
            // The service handler gets USER_CONTET_CHK_BEGIN after 2 * 250 = 500 ms. The message
            // is skipped if no service handler is registered.
            sh.sendMessageDelayed(sh.obtainMessage(
                    EventType.USER_CONTET_CHK_BEGIN.ordinal()),
                    2 * 250);
        }

        this.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    final void onProgress(Message msg) {
        if (msg.obj == null) {
            return;
        }

        ProgressInfo pi = (ProgressInfo) msg.obj;
        // The bar is hidden before any bytes move and once done is at least total. This guard also
        // means total > 0 at the division. For example, 250 of 1000 bytes shows 25.
        if (pi.done <= 0 || pi.done >= pi.total) {
            attachProgress.setVisibility(View.GONE);
            return;
        }

        attachProgress.setVisibility(View.VISIBLE);
        attachProgress.setMax(100);
        int percent = (int)(pi.done * 100 / pi.total);
        attachProgress.setProgress(percent);
    }

    private void initViews() {
        setContentView(R.layout.layout_announce_new);

        backButton = (ImageView) findViewById(R.id.back);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        sendButton = (ImageView) findViewById(R.id.send);
        errorText = (TextView) findViewById(R.id.error);
        titleInput = (EditText) findViewById(R.id.title);

        memberText = (TextView) findViewById(R.id.member);
        memberSelectButton = (ImageView) findViewById(R.id.member_sel);
        attachText = (TextView) findViewById(R.id.attach);
        attachDeleteButton = (ImageView) findViewById(R.id.attach_del);
        attachSelectButton = (ImageView) findViewById(R.id.attach_sel);

        attachProgress = (ProgressBar) findViewById(R.id.attach_progress);
        contentInput = (EditText) findViewById(R.id.content);

        // Attachment progress and the delete button start hidden. uploadAttachment and
        // onActivityResult show them.
        attachProgress.setVisibility(View.GONE);
        attachDeleteButton.setVisibility(View.GONE);

        backButton.setOnClickListener(clickListener);
        // the editing controls only react when flag 2 is set
        if ((app.imUid & 2) != 0) {
            sendButton.setOnClickListener(clickListener);
            memberText.setOnClickListener(clickListener);
            memberSelectButton.setOnClickListener(clickListener);
            attachDeleteButton.setOnClickListener(clickListener);
            attachText.setOnClickListener(clickListener);
            attachSelectButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Shared exit for every failure and for success. resId 0 hides the message, and any other id
     * is shown. It always unfreezes the input and drops the send state, so onUploadResult and
     * onContentModified ignore results that arrive later.
     */
    void showErrorAndReset(int resId) {
        sendButton.setEnabled(true);
        titleInput.setEnabled(true);
        contentInput.setEnabled(true);
        memberText.setClickable(true);
        memberSelectButton.setEnabled(true);
        attachText.setClickable(true);
        attachSelectButton.setEnabled(true);
        pendingUploadKey = null;
        draft = null;
        progressBar.setVisibility(View.GONE);

        if (resId == 0) {
            errorText.setVisibility(View.GONE);
        } else {
            errorText.setText(resId);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void uploadContent() {
        attachProgress.setVisibility(View.GONE);

        // Uploads the JSON file that sendAnnouncement saved under the same label.
        String src = app.getDirPath(5) + draft.label;
        DownloadTask dt = app.pushManager.addMessage(22, draft.label,
                draft.label, src, ComponentType.ANNOUNCE_NEW, EventType.UPLOAD,
                false, false);
        // A null task is reported, and nothing is sent.
        if (dt == null) {
            showErrorAndReset(R.string.err_build_failed);
            return;
        }

        app.serviceBinder.sendRequest(false, dt);
        // pendingUploadKey is set only after the request goes out, which arms the guards in
        // onUploadResult and onContentModified.
        pendingUploadKey = draft.label;
        progressBar.setVisibility(View.VISIBLE);
    }

    private void uploadAttachment(ContentAttachment entry) {
        // Unlike uploadContent, this passes the digest, the file's own name and its full path, and
        // true as the last flag.
        DownloadTask dt = app.pushManager.addMessage(22, entry.key, entry.name,
                entry.folder, ComponentType.ANNOUNCE_NEW,EventType.UPLOAD_ATTACH,
                false, true);
        if (dt == null) {
            showErrorAndReset(R.string.err_attach_upload);
            return;
        }

        // pendingUploadKey stays null during this phase.
        app.serviceBinder.sendRequest(false, dt);
        attachProgress.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    void onAttachUploaded(Message msg) {
        DownloadTask dt = (DownloadTask) msg.obj;
        // A negative retryCount stops the chain. Any other value starts the content-file upload.
        if (dt.retryCount < 0) {
            showErrorAndReset(R.string.err_attach_upload);
            return;
        }

        uploadContent();
    }
}
