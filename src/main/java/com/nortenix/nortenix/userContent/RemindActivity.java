/*
 * Shows reminders as a list that is loaded page by page from the DB component. loadReminders sends
 * a DB_CHK_LIST request that continues from the adapter's last sequence. The reply returns through
 * RemindHandler to onRemindersLoaded, which appends the page and sets allLoaded when the page is
 * short. An UPDATE event clears the list and starts over, and stalePages discards replies that are
 * still owed from before. Tapping an item marks it read and opens RemindDetailActivity.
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

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.RecordData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;

import java.util.ArrayList;

/**
 * 提醒列表屏幕
 */
public class RemindActivity extends Activity
{
	private IMApplication imApp;
	private ImageManager reminderHelper;
	private TextView titleText;
	private ImageView titleImage;
	private ImageView backButton;
	private ImageView addButton;
	private ListView listView;
	private LinearLayout bottomBar;
	
	/**
	 * loading blocks a second page request while one is pending, and allLoaded stops further
	 * requests after a short page.
	 */
	private boolean allLoaded = false;
	private boolean loading = false;
	// Page replies still to come for requests made before the last reload.
	private int stalePages = 0;
	MessageListAdapter adapter;
	int pageIndex = 0;
	int pageSize = 0;
	
	////////////////////////////////////////////////////////////////////////
	//事件响应句柄
	Handler handler = new RemindHandler(this);
	//点按事件响应
	private AdapterView.OnItemClickListener itemClickListener = new RemindItemClickListener(this);
	//滚动条事件句柄
	private AbsListView.OnScrollListener scrollListener = new RemindScrollListener(this);

	////////////////// Activity implements ///////////////////////////
	//当前屏幕第一次被创建
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//注册本屏幕句柄
		imApp = (IMApplication)getApplication();
		imApp.setHandler(ComponentType.REMIND_LIST, handler);
		// Acquired under the class name; onDestroy releases it under the same name.
		reminderHelper = ImageManager.acquire(imApp, this.getComponentName().getClassName());
		//标识当前未加载完所有消息
		allLoaded = false;
		// initViews must run before loadReminders, because loadReminders reads the adapter created
		// there.
		loading = false;
		//构建界面
		initViews();
		//加载消息列表
		loadReminders();
	}
	
	//当前屏幕关闭
	@Override
	protected void onDestroy()
	{
		String instName = getComponentName().getClassName();
		ImageManager.release(instName);
		imApp.setHandler(ComponentType.REMIND_LIST, null);  //注销
		super.onDestroy();
	}
	
	//物理按键点按事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			closeScreen();
			return true;
		}
		return false;
	}

	
	////////////////// private functions //////////////////////////
	//返回按钮事件
	final void closeScreen()
	{
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	//加载下一页提醒
	final void loadReminders()  //按需请求记录列表
	{
		if(loading || allLoaded) return;
		//发送消息请求
		long nextId = adapter.getLastSeq();
		Handler dbHandler = imApp.getHandler(ComponentType.DB);
		// With no DB handler, loading stays false, so a later call can try again.
		if(dbHandler == null) return;
		Bundle data = new Bundle();
		data.putInt("type", 6);
		data.putLong("max", nextId);
		data.putLong("min", 0);
		data.putInt("cnt", GlobalConfig.listPageSize);
		// arg1 carries the REMIND_LIST ordinal; the reply arrives as DB_CHK_LIST through
		// RemindHandler.
		Message msg = dbHandler.obtainMessage(EventType.DB_CHK_LIST.ordinal(),
			ComponentType.REMIND_LIST.ordinal(), 0);
		msg.setData(data);
		dbHandler.sendMessage(msg);
		loading = true;
		bottomBar.setVisibility(View.VISIBLE);
	}
	
	//重新加载列表
	protected void reloadReminders()  //全部重新加载
	{
		// A page still pending is counted as stale and skipped when it arrives, and a new request
		// is made.
		if(loading) {
			// For example, with one page pending, stalePages becomes 1 and the cleared adapter
			// gets a fresh request. The next reply is then dropped and the one after it is shown.
			// Replies are counted, not matched to their requests.
			stalePages++;
			loading = false;
		}
		adapter.clear();
		allLoaded = false;
		this.loadReminders();
	}
	
	//编辑新提醒
	protected void openNewReminder()
	{
		Intent intent = new Intent(this, RemindNewActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	//初始化界面
	protected void initViews()
	{
		setContentView(R.layout.layout_remind);
		//取得本屏幕上的各按钮
		backButton = (ImageView)findViewById(R.id.back);
		titleText = (TextView)findViewById(R.id.title_txt);
		titleImage = (ImageView)findViewById(R.id.title_img);
		addButton = (ImageView)findViewById(R.id.add);
		listView = (ListView)findViewById(R.id.list);
		//设置按钮属性及监听器
		bottomBar = (LinearLayout)findViewById(R.id.btm);
		bottomBar.setVisibility(View.GONE);
		titleText.setText(this.getText(R.string.extend_remind));
		//设置标题图标
		java.lang.Object drawable = getResources().getDrawable(R.mipmap.remind_gray);
		Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
		BitmapDrawable db = new BitmapDrawable(imApp.getResources(), bmp);
		titleImage.setImageDrawable(db);
		//设置各按钮属性及事件
		//返回按钮
		RemindActivityClickD backListener = new RemindActivityClickD(this);
		backButton.setOnClickListener(backListener);
		//新建提醒按钮
		RemindActivityClickB addListener = new RemindActivityClickB(this);
		addButton.setOnClickListener(addListener);
		//消息列表及加载更多按钮
		listView.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
		listView.setDivider(getResources().getDrawable(R.color.ListGap));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this.itemClickListener);  //设置监听器
		//设置适配器
		adapter = new MessageListAdapter(this,
			imApp, reminderHelper,
			6);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this.scrollListener);
	}
	
	//打开提醒的详细信息屏幕
	void openReminderDetail(RecordData msg)
	{
		if(msg == null)  return;  //无消息
		//若当前消息未读，设置为已读
		if(!msg.isPinned()) {
			msg.setPinned(true);
			adapter.notifyDataSetChanged();
			//通知数据库将本条消息设置为已读
			Handler serviceHandler = imApp.getHandler(ComponentType.DB);
			if(serviceHandler != null) {
				serviceHandler.sendMessage(serviceHandler.obtainMessage(EventType.DB_CHK_READED.ordinal(),
					Long.valueOf(msg.total)));
			}
		}
		//启动对应的提醒信息浏览屏幕
		Intent intent = new Intent(this, RemindDetailActivity.class);
		intent.putExtra("guid", msg.label);
		intent.putExtra("title", msg.note);
		intent.putExtra("type", msg.typeCode);
		intent.putExtra("sender", msg.createdAt);
		intent.putExtra("sendt", msg.modifiedAt);
		intent.putExtra("chkid", msg.total);
		intent.putExtra("tag", msg.flags);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	//提醒列表查询结果
	public void onRemindersLoaded(Message msg)
	{
		// Drops replies owed to requests made before reloadReminders cleared the list; loading
		// stays true for the newer request.
		if(stalePages > 0) {
			stalePages--;
			return;
		}
		loading = false;
		this.bottomBar.setVisibility(View.GONE);
		ArrayList<RecordData> list = (ArrayList<RecordData>)msg.obj;
		// For example, if listPageSize were 20, a page of 7 rows would set allLoaded. A page of
		// exactly 20 leaves it false, so the next request may return an empty page, and that sets
		// it.
		if(list.size() < GlobalConfig.listPageSize) {
			this.allLoaded = true;
		}
		this.adapter.addItems(list);
		//读取请求参数
		Bundle data = msg.getData();
		int msgType = data.getInt("type");
		long max = data.getLong("max");
		long min = data.getLong("min");
		int count = data.getInt("cnt");
	}
}
