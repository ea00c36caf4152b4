/*
 * Lists entries of kind 19 one page at a time, and opens one in MsgSignDetailActivity when tapped.
 * loadNextPage asks the DB handler for entries older than the adapter's last sequence, and
 * onListLoaded appends the reply. loadingMore allows only one request in flight, and allLoaded
 * stops paging after a short page. onReload clears the list and counts a pending reply in
 * stalePages, so onListLoaded drops it. The add button is shown only when bit 0x10 of app.imUid is
 * set.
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

public class MsgSignActivity extends Activity {
	private IMApplication app;
	/**
	 * Image tracker acquired under this class name and released with the same name in onDestroy.
	 */
	private ImageManager tracker;
	
	private ImageView backButton;
	
	private TextView titleText;
	private ImageView headerImage;
	private ImageView addButton;
	
	private ListView listView;
	MessageListAdapter adapter;
	
	private LinearLayout bottomBar;
	
	private boolean allLoaded = false;
	private boolean loadingMore = false;
	// Page replies still to come for requests made before the last reload.
	private int stalePages = 0;
	
	int pageStart = 0;
	int pageLength = 0;
	
	Handler handler = new MsgSignHandler(this);
	private AdapterView.OnItemClickListener itemClickListener = new MsgSignItemClickListener(this);
	private AbsListView.OnScrollListener scrollListener = new MsgSignScrollListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (IMApplication) getApplication();
		app.setHandler(GlobalConfig.ComponentType.MSGSIGN_LIST, handler);
		tracker = ImageManager.acquire(app, getComponentName().getClassName());
		
		allLoaded = false;
		loadingMore = false;
		
		initViews();
		// Loads the first page right away. adapter must already exist, so initViews has to run
		// first.
		loadNextPage();
	}
	
	@Override
	protected void onDestroy() {
		ImageManager.release(getComponentName().getClassName());
		app.setHandler(GlobalConfig.ComponentType.MSGSIGN_LIST, null);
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
	
	final void goBack() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	// asks the DB handler for the next page of entries older than the last one shown
	final void loadNextPage() {
		if (loadingMore || allLoaded) {
			return;
		}
		
		// The adapter's last sequence is the upper bound. min 0 and cnt listPageSize ask for up to
		// one page below it.
		long start = adapter.getLastSeq();
		Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
		// With no DB handler this returns without setting loadingMore, so a later scroll can try
		// again.
		if (handler == null) {
			return;
		}
		
		Bundle data = new Bundle();
		data.putInt("type", 19);
		data.putLong("max", start);
		data.putLong("min", 0);
		data.putInt("cnt", GlobalConfig.listPageSize);
		
		Message msg = handler.obtainMessage(GlobalConfig.EventType.DB_CHK_LIST.ordinal(),
				GlobalConfig.ComponentType.MSGSIGN_LIST.ordinal(), 0);
		msg.setData(data);
		handler.sendMessage(msg);
		
		// Stays set until onListLoaded or onReload clears it. This blocks further requests from
		// scrolling.
		loadingMore = true;
		bottomBar.setVisibility(View.VISIBLE);
	}
	
	protected void openNewSign() {
		Intent intent = new Intent(this, MsgSignNewActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	protected void initViews() {
		setContentView(R.layout.layout_remind);
		
		backButton = (ImageView) findViewById(R.id.back);
		
		titleText = (TextView) findViewById(R.id.title_txt);
		headerImage = (ImageView) findViewById(R.id.title_img);
		addButton = (ImageView) findViewById(R.id.add);
		listView = (ListView) findViewById(R.id.list);
		bottomBar = (LinearLayout) findViewById(R.id.btm);
		
		bottomBar.setVisibility(View.GONE);
		
		titleText.setText(getText(R.string.extend_msgsign));
		Bitmap bm = ((BitmapDrawable) getResources().getDrawable(R.mipmap.msgsign_gray)).getBitmap();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(app.getResources(), bm);
        headerImage.setImageDrawable(bitmapDrawable);
        
		backButton.setOnClickListener(new MsgSignBackClickListener(this));
		// The add button is hidden unless bit 0x10 of app.imUid is set.
		if ((app.imUid & 0x00000010) == 0) {
			addButton.setVisibility(View.GONE);
		} else {
			addButton.setOnClickListener(new MsgSignAddClickListener(this));
		}

		listView.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
		listView.setDivider(getResources().getDrawable(R.color.ListGap));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(itemClickListener);
		
		adapter = new MessageListAdapter(this, app, tracker, 19);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
	}
	
	protected void onReload(Message msg) {
		// A page still pending is counted as stale and skipped when it arrives, and a new request
		// is made.
		if (loadingMore) {
			stalePages++;
			loadingMore = false;
		}
		adapter.clear();
		allLoaded = false;
		
		loadNextPage();
	}
	
	void openDetail(RecordData record) {
		if (record == null) {
			return;
		}
		
		// An unpinned record is pinned at once and the list is redrawn. The DB handler is then
		// told with the record's total value as the id.
		if (record.isPinned() == false) {
			record.setPinned(true);
			adapter.notifyDataSetChanged();

			Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(GlobalConfig.EventType.DB_CHK_READED.ordinal(), Long.valueOf(record.total)));
			}
		}
		
		Intent intent = new Intent(this, MsgSignDetailActivity.class);
		intent.putExtra("guid", record.label);
		intent.putExtra("title", record.note);
		intent.putExtra("type", record.typeCode);
		intent.putExtra("sender", record.createdAt);
		intent.putExtra("sendt", record.modifiedAt);
		intent.putExtra("chkid", record.total);
		intent.putExtra("tag", record.flags);
		
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void onListLoaded(Message msg) {
		// Drops replies to requests made before the last reload, one per stale page, without
		// touching loadingMore.
		if (stalePages > 0) {
			stalePages--;
			return;
		}
		loadingMore = false;
		this.bottomBar.setVisibility(View.GONE);
		
		ArrayList<RecordData> list = (ArrayList<RecordData>) msg.obj;
		// A page shorter than listPageSize ends paging. For example, with a page size of 20, a
		// reply of 7 sets allLoaded.
		if (list.size() < GlobalConfig.listPageSize) {
			allLoaded = true;
		}
		
		adapter.addItems(list);
		
		Bundle data = msg.getData();
		@SuppressWarnings("unused") int boxType = data.getInt("type");
		@SuppressWarnings("unused") long start = data.getLong("max");
		@SuppressWarnings("unused") long end = data.getLong("min");
		@SuppressWarnings("unused") int length = data.getInt("cnt");
	}
}
