/*
 * Search screen that looks up typed text first in the application's in-memory messages and
 * contacts and then through the DB component, returning the chosen hit to the caller. onCreate
 * registers the handler under SEARCH_LIST, acquires an image manager and asks the DB for search
 * history; the edit field stays disabled until onHistoryLoaded receives it. The searching flag
 * allows one DB request at a time: requestHistory and search set it when they send, and
 * onHistoryLoaded and onSearchResult clear it. keyword holds the lowercased current text, so DB
 * replies for older text can be dropped.
 */
package com.nortenix.nortenix.mainView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.SearchHistory;
import com.nortenix.globalData.SearchResult;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;

import java.util.ArrayList;
import java.util.Map;

public class SearchActivity extends Activity {

    private IMApplication app;
    private Context context;
    private ImageManager imageLoader;

    EditText searchEdit;
    ImageView backButton;
    ImageView searchButton;

    private ListView resultList;

    SearchResultAdapter adapter;
    private String keyword = null;

    ArrayList<SearchHistory> results = null;
    boolean searching = false;
    private View.OnClickListener clickListener = new SearchClickListener(this);

    // Handler for handling messages from application
    Handler handler = new SearchHandler(this);

    // Item clicked in search list
    private AdapterView.OnItemClickListener itemClickListener = new SearchItemClickListener(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        this.app = (IMApplication)getApplication();
        // Cleared again in onDestroy, so the application can reach this handler only while the
        // activity exists.
        this.app.setHandler(ComponentType.SEARCH_LIST, handler);

        // Acquired and released under the same class name, pairing with the release in onDestroy.
        this.imageLoader = ImageManager.acquire(this.app, getComponentName().getClassName());
        this.searching = false;
        initViews();
        requestHistory();
    }

    @Override
    protected void onDestroy() {
        ImageManager.release(getComponentName().getClassName());
        this.app.setHandler(ComponentType.SEARCH_LIST, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and finishes with RESULT_CANCELED, the same path the back button
        // can take.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCancel();
            return true;
        }
        return false;
    }

    final void finishWithCancel(){
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void requestHistory() {
        // Keeps a second request from going out while one is outstanding; without a DB handler
        // nothing is sent and the flag stays false.
        if (searching) {
            return;
        };

        Handler dbCaller = app.getHandler(ComponentType.DB);
        if (dbCaller == null) {
            return;
        }

        // arg1 carries the SEARCH_LIST ordinal to identify the requesting component.
        dbCaller.sendMessage(dbCaller.obtainMessage(EventType.DB_SEARCH_HISTORY.ordinal(), ComponentType.SEARCH_LIST.ordinal(), 0));
        this.searching = true;
    }

    final void clearSearch(){
        this.keyword = null;
        // Clearing the keyword also makes onSearchResult ignore any DB reply still on its way.
        this.adapter.clearItems();
        this.adapter.setHistory(this.results);
    }

    final void onSearchResult(Message msg){

        // Cleared before the checks, so an empty or outdated reply still lets the next search go
        // out.
        searching = false;
        if (keyword == null || keyword.length() <= 0) {
            return;
        }

        ArrayList<SearchResult> result = (ArrayList<SearchResult>) msg.obj;
        if (result.size() <= 0) {
            return;
        }
        // Only the first entry's keyword is compared, on the view that one reply holds results for
        // a single keyword.
        SearchResult sample = result.get(0);
        // ignore results of an older keyword
        if (!sample.keyword.equals(this.keyword)) {
            return;
        }
        this.adapter.addResults(result);
    }

    protected void initViews() {
        setContentView(R.layout.layout_search);
        backButton = (ImageView) findViewById(R.id.back);
        searchEdit = (EditText) findViewById(R.id.ed);
        searchButton = (ImageView) findViewById(R.id.bt);
        resultList = (ListView) findViewById(R.id.list);

        backButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);

        // Enabled in onHistoryLoaded, so typing cannot begin while the history request is still
        // outstanding.
        searchEdit.setEnabled(false);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        resultList.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
        resultList.setDivider(getResources().getDrawable(R.color.ListGap));
        resultList.setDividerHeight(1);
        resultList.setOnItemClickListener( this.itemClickListener);

        this.adapter = new SearchResultAdapter(app, this.imageLoader, this.context);
        resultList.setAdapter( this.adapter );
    }

    public void onHistoryLoaded(Message msg) {
        this.searching = false;
        this.searchEdit.setEnabled( true );
        // Kept so clearSearch can show the history again after the text is emptied.
        this.results = (ArrayList<SearchHistory>) msg.obj;
        adapter.setHistory(results);
    }

    /**
     * Matching is case-insensitive on the normalized keyword. Local messages are matched on name,
     * remark or department, then contacts on name, with up to 5 hits from each. Those are shown at
     * once, then a DB search follows. While a DB search is outstanding, any new text is ignored.
     * Empty text restores the history.
     */
    void search(String kw) {

        if (searching) return;

        if (kw != null && kw.length() > 0) {

            // Example: "Ann" becomes "ann", which matches a nickname "Joanna" through indexOf on
            // its lowercased form.
            this.keyword = Fun.copyString(kw).toLowerCase();
            this.adapter.clearItems();

            ArrayList<SearchResult> result = new ArrayList<SearchResult>();
            for ( Map.Entry<Long, MessageInfo> item : app.fileTransfer.messages.entrySet()) {

                boolean found = false;
                MessageInfo xItem = item.getValue();

                if (xItem.nickname.toLowerCase().indexOf(keyword) != -1) {
                    found = true;
                }

                if (!found && xItem.remark != null) {
                    if (xItem.remark.toLowerCase().indexOf(keyword) != -1) {
                        found = true;
                    }
                }

                if (!found && xItem.department != null) {
                    if (xItem.department.toLowerCase().indexOf(keyword) != -1) {
                        found = true;
                    }
                }

                if (!found) continue;

                SearchResult sRec = new SearchResult();
                // Message hits are type 1 with targetId from sendTime; contact hits below are type
                // 2 with targetId from the contact key; both reach the caller as the type and guid
                // extras.
                sRec.type = 1;
                sRec.targetId = String.valueOf(xItem.sendTime);
                sRec.title = xItem.nickname;
                result.add( sRec );
                // Which five hits are kept depends on the map's iteration order.
                if (result.size() >= 5) break;
            }

            if (result.size() > 0) {
                this.adapter.addResults(result);
                // A fresh list is started so contact hits are not added to the list just handed to
                // the adapter.
                result = new ArrayList<SearchResult>();
            }

            for (Map.Entry<String, ContactInfo> citem : app.fileTransfer.labels.entrySet()) {
                ContactInfo contact = citem.getValue();
                if (contact.name.toLowerCase().indexOf(keyword) == -1) continue;
                SearchResult sRec = new SearchResult();
                sRec.type = 2;
                sRec.targetId = String.valueOf(contact.key);
                sRec.title = contact.name;
                result.add( sRec );
                if (result.size() >= 5) break;
            }

            if (result.size() > 0) {
                this.adapter.addResults(result);
            }

            Handler dbCaller = app.getHandler(ComponentType.DB);
            // Without a DB handler only the local hits are shown and searching stays false, so the
            // next text change searches again.
            if (dbCaller == null) return;

            // A copy of the keyword travels with the request; onSearchResult compares it against
            // the current keyword to drop replies for older text.
            dbCaller.sendMessage(dbCaller.obtainMessage(EventType.DB_SEARCH.ordinal(), ComponentType.SEARCH_LIST.ordinal(), 0, Fun.copyString(this.keyword)));
            searching = true;
            return;
        }

        // Null or empty text brings back the history and reopens searching.
        this.clearSearch();
        searching = false;
    }

    void fillSearchText(SearchHistory history) {
        // Setting the text fires the watcher added in initViews, just as typing does.
        searchEdit.setText(history.title);
    }

    void finishWithResult(SearchResult item) {

        Handler dbCaller = app.getHandler(ComponentType.DB);
        if (dbCaller != null) {
            // The current keyword is sent for saving into history before finishing; without a DB
            // handler it is not saved but the result is still returned.
            dbCaller.sendMessage(dbCaller.obtainMessage(EventType.DB_SEARCH_SAVE.ordinal(),0, 0, Fun.copyString(this.keyword)));
        }

        Intent result = new Intent();
        // type and guid identify the picked hit; sender is passed on as the result carries it.
        result.putExtra("type", item.type);
        result.putExtra("guid", item.targetId);
        result.putExtra("sender", item.sender);

        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
