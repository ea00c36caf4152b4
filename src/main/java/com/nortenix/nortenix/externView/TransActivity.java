/*
 * Lists file-transfer records in pages fetched from the database component. List and search
 * requests are MSG_DB_TRANS_* messages sent to the handler registered under ComponentType.DB, with
 * ComponentType.TRANS in arg1, and onTransListResult appends each returned page to
 * TransListAdapter. requesting keeps one page or search request in flight at a time, and allLoaded
 * stops paging once an empty page arrives. Context-menu actions open, share, remove or delete an
 * entry by adapter position. pushManager holds the adapter from onCreate until onDestroy.
 */
package com.nortenix.nortenix.externView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.nortenix.globalData.FileItem;
import com.nortenix.globalData.FileOpener;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import app.session.ImageManager;

import java.io.File;
import java.util.ArrayList;

public class TransActivity extends Activity {
	private IMApplication app;
	private ImageManager registry;

	ImageView backView;
	ImageView menuView;
	EditText searchInput;
	
	private ListView downloadList;
	private TransListAdapter downloadAdapter;
	private LinearLayout bottomBar;
	
	/**
	 * Set when a page comes back null or empty. Only searchTrans with an empty key resets it.
	 */
	private boolean allLoaded = false;
	/**
	 * True from sending a page or search request until onTransListResult, so loadMore and
	 * searchTrans do nothing in between.
	 */
	private boolean requesting = false;
	int selectedIndex = 0;
	int lastIndex = 0;
	
	private OnClickListener clickListener = new TransClickListener(this);
	private AbsListView.OnScrollListener scrollListener = new TransScrollListener(this);
	AdapterView.OnItemClickListener itemClickListener = new TransItemClickListener(this);

	View.OnCreateContextMenuListener contextMenuListener = new TransContextMenuListener(this);

	Handler handler = new TransHandler(this);

	/**
	 * Compared with the selected menu item's id in onContextItemSelected.
	 */
	static int actionOpen = 1;
	static int actionShare = 2;
	static int actionRemove = 3;
	static int actionDelete = 4;
	
	final void loadMore(){
		if (requesting || allLoaded){
			return;
		}
		// Without a DB handler nothing is sent and requesting stays false, so a later scroll can
		// try again.
		Handler dbHandler = app.getHandler(ComponentType.DB);
		if (dbHandler == null){
			return;
		}
		bottomBar.setVisibility(View.VISIBLE);
		// The cursor "tid" is the last loaded item's state field, or Integer.MAX_VALUE when the
		// list is empty, as in loadFirstPage. deleteFile and removeRecord use the same field as
		// the database row id.
		int state = Integer.MAX_VALUE;
		if (downloadAdapter.getCount() > 0){
			FileItem item = (FileItem)downloadAdapter.getItem(downloadAdapter.getCount() - 1);
			state = item.state;
		}
    	Message msgTrans = dbHandler.obtainMessage(EventType.MSG_DB_TRANS_LIST.ordinal(), ComponentType.TRANS.ordinal(), 0);
    	Bundle data = new Bundle();
	    data.putInt("tid", state);
	    data.putInt("cnt", GlobalConfig.listPageSize);
	    msgTrans.setData(data);
    	dbHandler.sendMessage(msgTrans);
    	requesting = true;
	}
	
	final void showOverflowMenu(){
		PopupMenu popup = new PopupMenu(this, menuView);
		Menu menu = popup.getMenu();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_trans, menu);
		popup.setOnMenuItemClickListener(new TransMenuItemClickListener(this));
		popup.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// minfo.id is used as the adapter position. super is called after any action and its
		// result is returned.
		AdapterView.AdapterContextMenuInfo minfo = (AdapterContextMenuInfo) item.getMenuInfo();
		int selected = (int)minfo.id;
		int oper = item.getItemId();
    	if (oper == actionOpen){
    		openFile(selected);
    	}
		else if (oper == actionShare){
    		shareFile(selected);
    	}
		else if (oper == actionRemove){
    		removeRecord(selected);
    	}
		else if (oper == actionDelete){
    		deleteFile(selected);
    	}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (IMApplication)getApplication();
		registry = ImageManager.acquire(app, this.getComponentName().getClassName());
		
		setContentView(R.layout.layout_trans);
		
		backView = (ImageView)findViewById(R.id.back);
		menuView = (ImageView)findViewById(R.id.menu);
		bottomBar = (LinearLayout)findViewById(R.id.btm);
		searchInput = (EditText)findViewById(R.id.search);
		// The search box stays disabled until the first result arrives, which enables it in
		// onTransListResult.
		searchInput.setEnabled(false);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
        
    	downloadList = (ListView)findViewById(R.id.download_list);
    	downloadList.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
    	downloadList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    	downloadList.setDivider(getResources().getDrawable(R.color.ListGap));
    	downloadList.setDividerHeight(1);
        downloadList.setOnItemClickListener(itemClickListener);
        downloadList.setOnCreateContextMenuListener(contextMenuListener);
        downloadList.setOnScrollListener(scrollListener);
        
        downloadAdapter = new TransListAdapter(app, registry, this);
        downloadList.setAdapter(downloadAdapter);
        // The adapter and handler are registered before loadFirstPage, and onDestroy clears both.
        app.pushManager.setListView(downloadAdapter);
        app.setHandler(ComponentType.TRANS, handler);
        
        backView.setOnClickListener(clickListener);
        menuView.setOnClickListener(clickListener);
        loadFirstPage();
	}
	
	@Override
	protected void onDestroy() {
		ImageManager.release(this.getComponentName().getClassName());
		app.pushManager.setListView((TransListAdapter)null);
		app.setHandler(ComponentType.TRANS, null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	closeActivity();
            return true;
        }
        return false;
    }
	
	final void closeActivity(){
		setResult(RESULT_CANCELED, new Intent());
    	finish();
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * Starts from the Integer.MAX_VALUE cursor. Unlike loadMore, it does not set requesting or
	 * show the bottom bar.
	 */
	private void loadFirstPage(){
		Bundle data = new Bundle();
	    data.putInt("tid", Integer.MAX_VALUE);
	    data.putInt("cnt", GlobalConfig.listPageSize);
    	Handler dbHandler = app.getHandler(ComponentType.DB);
    	if (dbHandler == null){
    		return;
    	}
    	Message msgTrans = dbHandler.obtainMessage(EventType.MSG_DB_TRANS_LIST.ordinal(), ComponentType.TRANS.ordinal(), 0);
    	msgTrans.setData(data);
    	dbHandler.sendMessage(msgTrans);
	}
	
	protected void deleteFile(int pos){
		FileItem dload = (FileItem)downloadAdapter.getItem(pos);
		if (dload == null){
			return;
		}
		// The result of the file delete is ignored. The entry leaves the list either way.
		File f = new File(dload.filePath);
		f.delete();
		int rowid = dload.state;
		downloadAdapter.removeItem(pos);
		// Only a positive state is sent as a row to delete. Entries with 0 or less disappear from
		// the list only.
		if (rowid <= 0){
			return;
		}
    	Handler dbHandler = app.getHandler(ComponentType.DB);
    	if (dbHandler == null){
    		return;
    	}
    	dbHandler.sendMessage(dbHandler.obtainMessage(EventType.MSG_DB_TRANS_DEL.ordinal(), rowid, 0));
	}
	
	protected void openFile(int pos){
		FileItem dload = (FileItem)downloadAdapter.getItem(pos);
		if (dload == null){
			return;
		}
		FileOpener.openFile(this, dload.filePath);
	}
	
	protected void shareFile(int pos){
		FileItem dload = (FileItem)downloadAdapter.getItem(pos);
		if (dload == null){
			return;
		}
		FileOpener.shareFile(this, dload.filePath);
	}
	
	/**
	 * Keeps the file on disk and sends the row delete whatever the state value is.
	 */
	protected void removeRecord(int pos){
		FileItem dload = (FileItem)downloadAdapter.getItem(pos);
		if (dload == null){
			return;
		}
		int rowid = dload.state;
		downloadAdapter.removeItem(pos);

    	Handler dbHandler = app.getHandler(ComponentType.DB);
    	if (dbHandler == null){
    		return;
    	}
    	dbHandler.sendMessage(dbHandler.obtainMessage(EventType.MSG_DB_TRANS_DEL.ordinal(), rowid, 0));
	}
	
	protected void clearAll(){
		// The list is cleared before the handler check, so it empties even if no DB handler is
		// registered. arg1 0 here and 1 in clearCompleted select which records the database
		// clears.
		downloadAdapter.clear();
		
    	Handler dbHandler = app.getHandler(ComponentType.DB);
    	if (dbHandler == null){
    		return;
    	}
    	dbHandler.sendMessage(dbHandler.obtainMessage(EventType.MSG_DB_TRANS_CLEAR.ordinal(), 0, 0));
	}
	protected void clearCompleted(){
		downloadAdapter.clear();
		
    	Handler dbHandler = app.getHandler(ComponentType.DB);
    	if (dbHandler == null){
    		return;
    	}
    	dbHandler.sendMessage(dbHandler.obtainMessage(EventType.MSG_DB_TRANS_CLEAR.ordinal(), 1, 0));
	}

	/**
	 * Ignored while a request is in flight. An empty or null key resets allLoaded and reloads the
	 * first page. Any other key sends a search for one page of matches.
	 */
	void searchTrans(String key){
		if (requesting){
			return;
		}
		downloadAdapter.clear();
		downloadAdapter.notifyDataSetChanged();
		if (key == null || key.length() <= 0){
			allLoaded = false;
			loadFirstPage();
			return;
		}
    	Bundle data = new Bundle();
	    data.putString("key", key);
	    data.putInt("cnt", GlobalConfig.listPageSize);
    	Handler dbHandler = app.getHandler(ComponentType.DB);
    	if (dbHandler == null){
    		return;
    	}
    	Message msgGroup = dbHandler.obtainMessage(EventType.MSG_DB_TRANS_SEARCH.ordinal(), ComponentType.TRANS.ordinal(), 0);
    	msgGroup.setData(data);
    	dbHandler.sendMessage(msgGroup);
    	requesting = true;
	}
	
	protected void onTransListResult(Message msg){
		requesting = true;
		requesting = false;
		// Hides the bottom bar and enables search. A null or empty page sets allLoaded, which
		// stops further loadMore calls.
		bottomBar.setVisibility(View.GONE);
		searchInput.setEnabled(true);
		@SuppressWarnings("unchecked")
		ArrayList<FileItem> result = (ArrayList<FileItem>)msg.obj;
		if (result != null && result.size() > 0){
			downloadAdapter.addTransfers(result);
		}
		else{
			allLoaded = true;
		}
	}
}
