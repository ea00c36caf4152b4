/*
 * Lists announcements page by page from the database component. onCreate registers messageHandler
 * under the ANNOUNCE_LIST key, builds the views and adapter, and requests the first page.
 * loadNextPage sends a DB_CHK_LIST request, and onDataLoaded appends the reply to the adapter. The
 * loading, endReached and staleReplies fields stop repeated requests while one is pending, and
 * they let onRefresh discard replies to requests it abandoned.
 */
package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.RecordData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class AnnounceActivity extends Activity {
    private IMApplication app;
    private ImageView backButton;
    private ImageView titleImage;
    private TextView titleText;
    private ImageView addButton;
    private ListView listView;
    private LinearLayout bottomBar;

    private ImageManager imageLoader;
    /**
     * Set once a page comes back shorter than GlobalConfig.listPageSize. It blocks loadNextPage
     * until onRefresh clears it.
     */
    private boolean endReached = false;
    /**
     * True from sending a page request until its reply is handled in onDataLoaded.
     */
    private boolean loading = false;
    /**
     * Count of replies still expected from requests that onRefresh abandoned. onDataLoaded drops
     * that many before handling any.
     */
    private int staleReplies = 0;

    MessageListAdapter adapter;
    int listStart = 0;
    int pageSize = 0;

    Handler messageHandler = new AnnounceHandler(this);
    private AdapterView.OnItemClickListener itemClickListener = new AnnounceItemClickListener(this);
    private AbsListView.OnScrollListener scrollListener = new AnnounceScrollListener(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (IMApplication) getApplication();
        // Registered under ANNOUNCE_LIST, the same key placed in arg1 of each page request.
        // onDestroy clears it.
        app.setHandler(GlobalConfig.ComponentType.ANNOUNCE_LIST, messageHandler);
        String className = getComponentName().getClassName();
        this.imageLoader = ImageManager.acquire(app, className);
        this.endReached = false;
        this.loading = false;

        // initViews must run before loadNextPage, which reads the adapter that initViews creates.
        initViews();
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        // Releases the image manager under the same class-name key that onCreate passed to
        // acquire.
        ImageManager.release(getComponentName().getClassName());
        app.setHandler(GlobalConfig.ComponentType.ANNOUNCE_LIST, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Only the back key is consumed, closing with RESULT_CANCELED. All other keys return false
        // without reaching the superclass.
        switch (paramInt) {
            case KeyEvent.KEYCODE_BACK:
                this.closeWithResult();
                return true;
        }
        return false;
    }

    final void closeWithResult() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    final void loadNextPage() {
        // A pending request or a reached end makes this a no-op, so repeated calls cannot queue
        // duplicate requests.
        if(loading || endReached){
            return;
        }
        long maxPos = adapter.getLastSeq();

        Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);
        // Without a database handler nothing is sent and loading stays false, so a later call can
        // try again.
        if (dbHandler == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putInt("type", 8);
        data.putLong("max", maxPos);// 获取比maxId小的消息
        data.putLong("min", 0);
        data.putInt("cnt", GlobalConfig.listPageSize);
        // arg1 names ANNOUNCE_LIST as the requester, and the page size comes from
        // GlobalConfig.listPageSize.
        Message msg = dbHandler.obtainMessage(GlobalConfig.EventType.DB_CHK_LIST.ordinal(),
                GlobalConfig.ComponentType.ANNOUNCE_LIST.ordinal(), 0);
        msg.setData(data);
        dbHandler.sendMessage(msg);
        // Set only after the message is sent. The bottom bar serves as the loading indicator until
        // onDataLoaded hides it.
        loading = true;
        this.bottomBar.setVisibility(View.VISIBLE);
    }

    protected void openNewAnnounce() {
        Intent intent = new Intent(this, AnnounceNewActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void initViews() {
        setContentView(R.layout.layout_remind);

        this.backButton = (ImageView) findViewById(R.id.back);
        this.titleText = (TextView) findViewById(R.id.title_txt);
        this.titleImage = (ImageView) findViewById(R.id.title_img);

        addButton = (ImageView) this.findViewById(R.id.add);

        this.listView = (ListView) this.findViewById(R.id.list);
        this.bottomBar = (LinearLayout) this.findViewById(R.id.btm);
        this.bottomBar.setVisibility(View.GONE);

        this.titleText.setText(this.getText(R.string.extend_announce));

        BitmapDrawable draw = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.announce_gray);
        Bitmap bmp = ((BitmapDrawable) draw).getBitmap();
        BitmapDrawable drawable = new BitmapDrawable(this.app.getResources(), bmp);
        this.titleImage.setImageDrawable(drawable);

        this.backButton.setOnClickListener(new AnnounceClickListener(this));
        // The add button is shown and wired only when bit value 2 of app.imUid is set: imUid 6
        // shows it, and imUid 5 hides it.
        if((this.app.imUid&2)==0) {
            this.addButton.setVisibility(View.GONE);
        }else {
            this.addButton.setOnClickListener(new AnnounceAddClickListener(this));
        }

        this.listView.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
        this.listView.setDivider(getResources().getDrawable(R.color.ListGap));
        this.listView.setDividerHeight(1);
        this.listView.setOnItemClickListener(itemClickListener);
        adapter = new MessageListAdapter(this, app, imageLoader, 8);
        this.listView.setAdapter(adapter);
        this.listView.setOnScrollListener(scrollListener);
    }

    /**
     * Drops all rows and reloads from the top. If a request is still running, its reply is marked
     * stale and dropped when it arrives.
     */
    protected void onRefresh(Message msg) {
        // Example: a request is pending when refresh runs, so staleReplies becomes 1 and a new
        // request is sent. The first reply to arrive is dropped, and the next fills the cleared
        // list.
        if (loading) {
            staleReplies++;
            loading = false;
        }
        adapter.clear();
        endReached = false;
        loadNextPage();
    }

    void openDetails(RecordData item) {
        if (item == null) {
            return;
        }
        // Only an item not yet pinned is marked, redrawn and reported to the database handler,
        // with item.total as the message object. The detail screen opens either way.
        if (!item.isPinned()) {
            item.setPinned(true);
            adapter.notifyDataSetChanged();
            Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);
            if (dbHandler != null) {
                dbHandler.sendMessage(dbHandler.obtainMessage(GlobalConfig.EventType.DB_CHK_READED.ordinal(),
                        Long.valueOf(item.total)));
            }
        }

        Intent intent = new Intent(this, AnnounceDetailActivity.class);
        intent.putExtra("guid", item.label);
        intent.putExtra("title", item.note);
        intent.putExtra("type", item.typeCode);
        intent.putExtra("sender", item.createdAt);
        intent.putExtra("sendt", item.modifiedAt);
        intent.putExtra("chkid", item.total);
        intent.putExtra("tag", item.flags);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onDataLoaded(Message msg) {
        // A reply to an abandoned request only decrements the counter. loading and the bottom bar
        // stay as the newer request left them.
        if (staleReplies > 0) {
            staleReplies--;
            return;
        }
        loading = false;
        this.bottomBar.setVisibility(View.GONE);
        ArrayList<RecordData> items = (ArrayList<RecordData>) msg.obj;
        // A short page ends paging. With a page size of 20, a reply of 7 rows sets endReached,
        // while exactly 20 rows allows another request, which may come back empty.
        if (items.size() < GlobalConfig.listPageSize) {
            endReached = true;
        }
        adapter.addItems(items);
        Bundle data = msg.getData();
        int kind = data.getInt("type");
        long maxId = data.getLong("max");
        long minId = data.getLong("min");
        int cnt = data.getInt("cnt");
    }
}
