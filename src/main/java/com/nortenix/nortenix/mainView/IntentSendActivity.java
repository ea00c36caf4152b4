/*
 * Receives content shared from another app through ACTION_SEND and lets the user choose a
 * conversation to forward it to. onCreate keeps either the shared text or a file path, registers
 * this activity's handler with the application and binds IMService. The session list and database
 * search replies arrive later as messages and are passed to onSessionsReceived and onSearchResult.
 * Typing runs search, which first matches in-memory users and groups and then asks the DB
 * component for more results. Picking an entry builds an xid, starts ChatActivity with the shared
 * file or text as extras, and finishes this screen.
 */
package com.nortenix.nortenix.mainView;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.session.ImageManager;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.SearchResult;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.IMService;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.chat.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class IntentSendActivity extends Activity {
    private IMApplication app;
    private Context context;
    EditText searchBox;
    private ListView resultList;
    private ImageManager sessionManager;
    /**
     * Keyword of the search in progress, or null when none is active; onSearchResult compares
     * replies against it.
     */
    private String searchKeyword = null;
    /**
     * Last list delivered by onSessionsReceived; resetSearch puts it back into the adapter.
     */
    ArrayList <ChatItem>sessions = null;
    /**
     * True while a DB session-list request is pending, so requestSessionList sends at most one at
     * a time.
     */
    private boolean loading = false;
    /**
     * Set for any shared MIME type other than text/plain; forwarded to ChatActivity as the "file"
     * extra.
     */
    String filePath = null;
    /**
     * Set only for text/plain shares; forwarded to ChatActivity as the "text" extra.
     */
    String sharedText = null;
    IMService.ServiceBinder serviceBinder = null;
    private ImageView sendButton;
    SearchAdapter resultAdapter;

    private ServiceConnection serviceConnection = new IntentServiceConnection(this);
    private View.OnClickListener sendClickListener = new SessionClickListener(this);
    Handler handler = new SendHandler(this);
    private AdapterView.OnItemClickListener itemClickListener = new IntentSendItemClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        app = (IMApplication) getApplication();
        // Registered under INTENT_SEND so other components can post to this activity; onDestroy
        // clears the same slot.
        app.setHandler(GlobalConfig.ComponentType.INTENT_SEND, handler);

        // Acquired with the class name as key, and onDestroy releases it with that same key.
        sessionManager = ImageManager.acquire(app, getComponentName().getClassName());

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A share with no MIME type, or any action other than ACTION_SEND, leaves both filePath
        // and sharedText null.
        if ((Intent.ACTION_SEND.equals(action)) && (type != null)) {
            if (type.equals("text/plain")) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    filePath = UriHelper.resolvePath(this, uri);
                    // When the Uri cannot be mapped to a path, saveSharedImage makes a local copy;
                    // it can also return null, so filePath may stay null.
                    if (filePath == null) {
                        filePath = saveSharedImage(uri);
                    }
                }
            }
        }
        loading = false;

        initViews();
        bindIMService();
    }

    @Override
    protected void onDestroy() {
        // serviceConnection is set to null after unbinding so a second unbind is never attempted.
        ImageManager.release(getComponentName().getClassName());
        app.setHandler(GlobalConfig.ComponentType.INTENT_SEND, null);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Returns early when a request is already pending or no DB handler is registered. arg1 carries
     * the INTENT_SEND ordinal so the reply can be routed back to this activity.
     */
    final void requestSessionList() {
        if (loading) {
            return;
        }
        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        h.sendMessage(h.obtainMessage(GlobalConfig.EventType.DB_CENTER_LIST_SESSION.ordinal(), GlobalConfig.ComponentType.INTENT_SEND.ordinal(), 100, null));
        // loading is set only after a message was actually sent, so a missing DB handler leaves
        // later requests free to try again.
        loading = true;
    }

    /**
     * Clearing the keyword also makes onSearchResult ignore replies that arrive late.
     */
    final void resetSearch()
    {
        searchKeyword = null;
        resultAdapter.clearResults();
        resultAdapter.setMessageList(sessions);
    }

    protected void initViews() {
        setContentView(R.layout.layout_intent_send);
        searchBox = (EditText) findViewById(R.id.ed);
        sendButton = (ImageView) findViewById(R.id.bt);
        resultList = (ListView) findViewById(R.id.list);

        // Disabled until onSessionsReceived delivers a list, and re-enabled there.
        searchBox.setEnabled(false);
        searchBox.addTextChangedListener(new IntentSendSearchTextWatcher(this));
        sendButton.setOnClickListener(sendClickListener);

        resultList.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));

        resultList.setDivider(getResources().getDrawable(R.color.ListGap));
        resultList.setDividerHeight(1);
        resultList.setOnItemClickListener(itemClickListener);

        resultAdapter = new SearchAdapter(app, sessionManager, context);
        resultList.setAdapter(resultAdapter);
    }

    protected void bindIMService() {
        if(getIntent()==null){
            return;
        }
        Logger.logVerbose(GlobalConfig.appName, "IntentSendActivity: BindService");
        Intent mIntent = new Intent(this, IMService.class);
        bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onSessionsReceived(Message msg) {
        loading = false;
        searchBox.setEnabled(true);
        // msg.obj must be an ArrayList of ChatItem; the adapter receives the same list object that
        // is kept in sessions.
        sessions = (ArrayList <ChatItem>)msg.obj;
        resultAdapter.setMessageList(sessions);
    }

    /**
     * An empty keyword restores the full list. Otherwise matching is a case-sensitive substring
     * test. Users match on nickname, remark or sender, and groups match on name. Each kind is
     * capped at 5 results, taken in the map's iteration order. For example, with 8 matching users
     * only the first 5 are appended. The keyword is then sent to the DB component, and its reply
     * goes through onSearchResult.
     */
    void search(String keyword) {

        if (keyword.length() <= 0) {
            resetSearch();
            return;
        }

        searchKeyword = Fun.copyString(keyword);
        resultAdapter.clearResults();
        ArrayList<SearchResult> searchResults = new ArrayList();
        for (Map.Entry <Long,MessageInfo>item : app.fileTransfer.messages.entrySet()) {
            MessageInfo session = item.getValue();

            // Skip the logged-in user's own entry
            if(session.sendTime==app.loginStamp) {
                continue;
            }

            boolean matched = session.nickname.indexOf(keyword)!=-1;
            if (!matched) matched = (session.remark.indexOf(keyword)!=-1);
            if (!matched) matched = (session.sender.indexOf(keyword)!=-1);
            if (!matched) continue;

            SearchResult item2 = new SearchResult();
            // Type 1 marks a user; the user's sendTime is stored as targetId, and openResult turns
            // it into a pair key.
            item2.type = 1;
            item2.targetId = String.valueOf(session.sendTime);
            item2.title = session.nickname;

            searchResults.add(item2);

            if (searchResults.size() >= 5) {
                break;
            }
        }

        if (searchResults.size() > 0) {
            resultAdapter.appendUsers(searchResults);
            // A fresh list keeps the first five users from being appended again and restarts the
            // count for the group cap.
            searchResults = new ArrayList();
        }

        for (Map.Entry <String,ContactInfo>item : app.fileTransfer.labels.entrySet()) {
            ContactInfo session = item.getValue();

            boolean matched = session.name.indexOf(keyword)!=-1;
            if (!matched) continue;

            SearchResult item2 = new SearchResult();
            // Type 2 marks a group; openResult converts its key into an xid.
            item2.type = 2;
            item2.targetId = String.valueOf(session.key);
            item2.title = session.name;

            searchResults.add(item2);

            if (searchResults.size() >= 5) {
                break;
            }
        }

        if (searchResults.size() > 0) {
            resultAdapter.appendUsers(searchResults);
        }

        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        // A copy of the keyword travels with the request so the reply can be checked against the
        // current search.
        h.sendMessage(h.obtainMessage(GlobalConfig.EventType.DB_SESSION_LIST.ordinal(), GlobalConfig.ComponentType.INTENT_SEND.ordinal(), 0, Fun.copyString(searchKeyword)));
    }

    /**
     * Replies are dropped when the search has been cleared, when they are empty, or when their
     * first element's keyword differs. For example, if the user types "ab" and then "abc", a late
     * reply for "ab" is discarded. Only the first element is checked.
     */
    final void onSearchResult(Message msg) {
        if ((searchKeyword == null) || (searchKeyword.length() <= 0)) {
            return;
        }
        ArrayList <SearchResult>results = (ArrayList<SearchResult>) msg.obj;
        if (results.size() <= 0) {
            return;
        }
        if (!results.get(0).keyword.equals(searchKeyword)) {
            return;
        }
        resultAdapter.appendUsers(results);
    }

    void openSession(ChatItem listInfo) {
        Intent intent = new Intent(this, ChatActivity.class);
        // The ChatItem's title is used directly as the chat xid.
        intent.putExtra("xid",listInfo.title);

        if(filePath!=null){
            intent.putExtra("file",filePath);
        }
        if(sharedText!=null){
            intent.putExtra("text",sharedText);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Kind 1 is a user whose id is a sendTime; the own loginStamp is ignored, and the id must
     * parse as a long. Kind 2 is a group id turned into an xid. Kind 3 passes its id through
     * unchanged. Any other kind opens nothing.
     */
    void openResult(SearchResult item) {
        if (item.type == 1) {
            if(item.targetId.equals(String.valueOf(app.loginStamp))){
                return;
            }
            // targetId is overwritten in place with the pair key built from the own loginStamp and
            // the user's id.
            item.targetId = Fun.PairUtil.makePairKey(app.loginStamp,Long.valueOf(item.targetId));
        }
        else if (item.type == 2) {
            item.targetId = Fun.PairUtil.makeXid(item.targetId,String.valueOf(app.loginStamp));
        }
        else if (item.type == 3) {

        }
        else {
            return;
        }

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("xid", item.targetId);

        if(filePath!=null){
            intent.putExtra("file",filePath);
        }
        if(sharedText!=null){
            intent.putExtra("text",sharedText);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Copies a Google Photos share into the app directory as a uniquely named JPEG at quality
     * 100. Any exception, or a null stream, returns null.
     */
    public String saveSharedImage(Uri uri) {

        // Only images from the Google Photos provider are copied into a local JPEG file
        if (!"com.google.android.apps.photos.contentprovider".equals(uri.getAuthority())) {
            return  null;
        }

        String authority = uri.getAuthority();
        if (authority == null) {
            return null;
        }

        // A random UUID name means every share gets its own file, and earlier copies are not
        // overwritten.
        String path = app.getDirPath(5);
        String filename = Fun.randomUuid() + ".jpg";
        String filePath = path + filename;

        try {
            ContentResolver resolver = getContentResolver();
            InputStream is = resolver.openInputStream(uri);
            if (is != null) {
                FileOutputStream fos = null;
                boolean saved = false;
                try {
                    fos = new FileOutputStream(filePath);
                    // decodeStream returns null for data it cannot decode. The compress call then
                    // throws, so saved stays false, finally deletes the partial file, and the
                    // outer catch returns null.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    saved = true;
                } finally {
                    if (fos != null) {
                        // A failed close counts as a failed save, so the file is deleted rather
                        // than left possibly incomplete.
                        try { fos.close(); } catch (Exception ce) { saved = false; }
                    }
                    try { is.close(); } catch (Exception ce) { }
                    if (!saved) {
                        new File(filePath).delete();
                    }
                }
                return saved ? filePath : null;
            }
        } catch (Exception e) {
        }

        return null;
    }
}
