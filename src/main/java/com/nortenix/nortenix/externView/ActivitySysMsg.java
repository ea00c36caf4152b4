/*
 * Lists system messages page by page. onCreate registers this screen's handler with the
 * application under SYSMSG_LIST, acquires an image manager keyed by the class name, builds the
 * list and requests the first page; onDestroy releases both. loadMore posts a page request to the
 * DB handler and marks a request as pending. onSysMsgLoaded takes a reply message, clears that
 * mark, appends its rows and decides whether more pages exist. openPanel and openText show one
 * message's fields in another screen.
 */
package com.nortenix.nortenix.externView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.session.ImageManager;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Progress;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.mainView.ActivityPanel;
import com.nortenix.other.SysMsgAdapter;

import java.util.List;

public class ActivitySysMsg extends Activity {
    private IMApplication app;
    private Context context;

    ImageView backButton;

    ImageManager imageGetter;

    private LinearLayout bottomBar;
    private ListView listView;

    SysMsgAdapter adapter;

    /**
     * Set once a page arrives shorter than listPageSize; after that loadMore returns without
     * sending any request.
     */
    private boolean allLoaded = false;

    /**
     * True while a page request is outstanding, so repeated loadMore calls do not queue duplicate
     * requests.
     */
    private boolean loading = false;

    int pageOffset = 0;

    int pageCount = 0;

    /**
     * Registered with the application in onCreate and cleared in onDestroy.
     */
    Handler handler = new SysMsgHandler(this);

    private AdapterView.OnItemClickListener itemClickListener = new SysMsgItemClickListener(this);

    View.OnClickListener backClickListener = new SysMsgClickListener(this);

    private AbsListView.OnScrollListener scrollListener = new SysMsgScrollListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        app = (IMApplication) getApplication();
        app.setHandler(GlobalConfig.ComponentType.SYSMSG_LIST, handler);

        // The image manager is acquired under this activity's class name, and onDestroy releases
        // it under the same name, so the two keys must match.
        imageGetter = ImageManager.acquire(app, this.getComponentName().getClassName());

        allLoaded = false;
        loading = false;

        // initViews must run before loadMore, because loadMore reads the adapter and shows
        // bottomBar, and both are created there.
        initViews();
        loadMore();
    }

    @Override
    protected void onDestroy() {
        ImageManager.release(this.getComponentName().getClassName());
        app.setHandler(GlobalConfig.ComponentType.SYSMSG_LIST, null);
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

    // Asks the DB thread for the next page of system messages, older than the last one shown.
    final void loadMore() {
        if (loading || allLoaded)
            return;
        // The adapter's last id marks where the next page starts; it is sent as sid, with the page
        // size as cnt.
        int sid = adapter.getLastId();
        Bundle data = new Bundle();
        data.putInt("sid", sid);
        data.putInt("cnt", GlobalConfig.listPageSize);
        Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);
        // The event ordinal goes in what and the SYSMSG_LIST component ordinal in arg1.
        Message msg = dbHandler.obtainMessage(GlobalConfig.EventType.DB_SYSMSG_LIST.ordinal(),
                GlobalConfig.ComponentType.SYSMSG_LIST.ordinal(), 0);
        msg.setData(data);
        dbHandler.sendMessage(msg);
        loading = true;
        // The bottom bar serves as the loading indicator until onSysMsgLoaded hides it.
        bottomBar.setVisibility(View.VISIBLE);
    }

    final void goBack() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    protected void initViews() {
        setContentView(R.layout.layout_sysmsg);
        backButton = (ImageView) this.findViewById(R.id.back);
        listView = (ListView) this.findViewById(R.id.list);
        bottomBar = (LinearLayout) this.findViewById(R.id.btm);
        bottomBar.setVisibility(View.GONE);
        listView.setCacheColorHint(this.getResources().getColor(R.color.list_clr_hint));
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setDivider(this.getResources().getDrawable(R.color.ListGap));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(itemClickListener);
        adapter = new SysMsgAdapter(app, imageGetter, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);

        backButton.setOnClickListener(backClickListener);
    }

    /**
     * Progress fields carry message data here: error holds the url and path the title. A percent
     * value of 2 adds the uid query as a cookie extra.
     */
    protected void openPanel(Progress info) {
        Intent intent = new Intent(this, ActivityPanel.class);
        intent.putExtra("url", info.error);
        intent.putExtra("title", info.path);
        if (info.percent == 2)
            intent.putExtra("cookie", app.getUidQuery(true, false));
        intent.putExtra("param", app.getOaLoginParams());
        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    protected void onSysMsgLoaded(Message msg) {
        loading = false;
        bottomBar.setVisibility(View.GONE);
        List<Progress> bodies = (List<Progress>) msg.obj;
        // A short page ends paging. If listPageSize were 20, a reply of 7 rows would set
        // allLoaded. A full reply of 20 allows one more request, which may come back empty and
        // then sets it.
        if (bodies.size() < GlobalConfig.listPageSize)
            allLoaded = true;
        adapter.addItems(bodies);
    }

    /**
     * Opens the text viewer with path as the title and error as the content. No chat extra is set,
     * so ActivityText shows the content as plain text rather than HTML.
     */
    protected void openText(Progress msg) {
        Intent intent = new Intent(this, ActivityText.class);
        intent.putExtra("title", msg.path);
        intent.putExtra("content", msg.error);
        startActivity(intent);
    }
}
