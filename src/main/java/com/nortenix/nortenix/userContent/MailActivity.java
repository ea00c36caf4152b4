/*
 * Lists the mail records of one folder, page by page, using the app's DB handler. refreshMailList
 * posts a DB_CHK_LIST request, and the reply comes back through the MAIL_LIST handler to
 * onMailListLoaded, which appends the page. The flags loading, endReached and stalePages are
 * shared by these two methods and onRefresh. Together they decide whether a new request is sent
 * and whether an incoming reply is kept. Tab, item, scroll and button listeners drive folder
 * switches, further pages and openDetails, which marks a mail read and opens MailDetailActivity.
 */
package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.session.ImageManager;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.RecordData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class MailActivity extends Activity {
	private IMApplication application;
	private ImageManager pageTracker;

	private ImageView backButton;
	private ProgressBar progressBar;
	private ImageView addButton;
	private ListView listView;

	CheckedTextView inboxTab;
	CheckedTextView sentTab;
	CheckedTextView deletedTab;
	private LinearLayout bottomBar;

	/**
	 * Current folder code. It starts at 0, so the refreshMailList(2) call in onCreate takes the
	 * folder-switch branch and clears the adapter.
	 */
	int folder = 0;
	int selectedIndex = 0;
	private boolean dirty = false;
	/**
	 * True while a page request is outstanding, so refreshMailList sends at most one request per
	 * folder at a time.
	 */
	private boolean loading = false;
	/**
	 * Set once a reply is shorter than a full page. It blocks further requests until a reload or a
	 * folder switch clears it.
	 */
	private boolean endReached = false;
	// Page replies still to come for requests made before the last reload or folder switch.
	private int stalePages = 0;
	MailAdapter mailAdapter = null;

	Handler messageHandler = new MailHandler(this);

	// ////////////////////
	// Life cycle functions
	// ////////////////////
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.application = (IMApplication) this.getApplication();
		// Registering under MAIL_LIST is how DB replies addressed to that component reach
		// messageHandler; onDestroy removes the entry by setting null.
		this.application.setHandler(ComponentType.MAIL_LIST, this.messageHandler);
		// Acquired under this class name and released with the same key in onDestroy.
		this.pageTracker = ImageManager.acquire(this.application, this.getComponentName().getClassName());
		this.endReached = false;
		this.loading = false;
		this.initViews();
		this.refreshMailList(2);
	}

	@Override
	protected void onDestroy() {
		ImageManager.release(this.getComponentName().getClassName());
		this.application.setHandler(ComponentType.MAIL_LIST, null);
		super.onDestroy();
	}

	@Override
	// //////////Key Listeners //////////
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back key returns to the parent view
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			return true;
		}
		return false;
	}

	final void goBack() {
		// Result code 0 is Activity.RESULT_CANCELED; calling overridePendingTransition after
		// finish makes the exit slide out to the right.
		this.setResult(0, new Intent());
		this.finish();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	protected void openNewMail() {
		this.startActivity(new Intent(this, MailNewActivity.class));
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// Initialize views
	protected void initViews() {

		this.setContentView(R.layout.layout_mail);
		this.backButton = (ImageView) this.findViewById(R.id.back);
		this.progressBar = (ProgressBar) this.findViewById(R.id.progress);
		this.progressBar.setIndeterminate(true);
		this.addButton = (ImageView) this.findViewById(R.id.add);
		this.listView = (ListView) this.findViewById(R.id.list);

		this.inboxTab = (CheckedTextView) this.findViewById(R.id.chk_inbox);
		this.inboxTab.setOnClickListener(this.tabClickListener);
		this.inboxTab.setHighlightColor(this.getResources().getColor(R.color.white));

		this.sentTab = (CheckedTextView) this.findViewById(R.id.chk_sended);
		this.sentTab.setOnClickListener(this.tabClickListener);

		this.deletedTab = (CheckedTextView) this.findViewById(R.id.chk_del);
		this.deletedTab.setOnClickListener(this.tabClickListener);

		this.bottomBar = (LinearLayout) this.findViewById(R.id.btm);
		this.bottomBar.setVisibility(8);

		this.backButton.setOnClickListener(new MailBackClickListener(this));
		this.addButton.setOnClickListener(new MailClickListener(this));

		this.listView.setCacheColorHint(this.getResources().getColor(R.color.list_clr_hint));
		this.listView.setDivider(this.getResources().getDrawable(R.color.ListGap));
		this.listView.setDividerHeight(1);
		this.listView.setOnItemClickListener(this.itemClickListener);
		this.mailAdapter = new MailAdapter(this, this.application, this.pageTracker);
		this.listView.setAdapter(this.mailAdapter);
		this.listView.setOnScrollListener(this.scrollListener);
	}

	protected void onRefresh(Message message) {
		// Abandons an outstanding request. Its reply is counted as stale so onMailListLoaded drops
		// it, and loading is cleared so the reload below is not skipped as a duplicate.
		if (this.loading) {
			this.stalePages++;
			this.loading = false;
		}
		this.mailAdapter.clearMails();
		this.endReached = false;
		// The folder is unchanged, so refreshMailList skips the switch branch and requests from
		// the adapter's last id after clearMails.
		this.refreshMailList(this.folder);
	}

	// ///////////Event handlers //////////

	private View.OnClickListener tabClickListener = new MailFilterClickListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new MailItemClickListener(this);
	private AbsListView.OnScrollListener scrollListener = new MailScrollListener(this);

	void openDetails(RecordData item) {
		if (item == null) {
			return;
		}

		// Only the first open of an unpinned item redraws the list and asks the DB handler to mark
		// it read, keyed by item.total.
		if (!item.isPinned()) {
			item.setPinned(true);
			this.mailAdapter.notifyDataSetChanged();
			Handler handler = this.application.getHandler(ComponentType.DB);
			if (handler != null) {

				Message message = handler.obtainMessage(EventType.DB_CHK_READED.ordinal(), Long.valueOf(item.total));
				handler.sendMessage(message);
			}
		}

		Intent intent = new Intent(this, MailDetailActivity.class);
		intent.putExtra("guid", item.label);
		intent.putExtra("title", item.note);
		intent.putExtra("type", item.typeCode);
		intent.putExtra("sender", item.createdAt);
		intent.putExtra("folder", item.level);
		intent.putExtra("sendt", item.modifiedAt);
		intent.putExtra("chkid", item.total);
		intent.putExtra("tag", item.flags);
		this.startActivity(intent);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	void refreshMailList(int folder) {
		// For the same folder, the pending request already covers this page, so the call returns.
		// For a different folder, the pending request is abandoned as stale.
		if (this.loading) {
			if (this.folder == folder) {
				return;
			}
			this.stalePages++;
			this.loading = false;
		}

		Logger.logDebug(GlobalConfig.appName, "ActiviyMail check mail...");

		if (this.folder != folder) {
			this.mailAdapter.clearMails();
			this.mailAdapter.notifyDataSetChanged();
			this.folder = folder;
			this.endReached = false;
		}

		// Reached with endReached still set only when no folder switch happened, because a switch
		// resets it.
		if (this.endReached) {

			return;
		}

		// The adapter's last id is the upper bound, so each request continues after the rows
		// already shown.
		long maxStamp = this.mailAdapter.getLastId();
		Handler handler = this.application.getHandler(ComponentType.DB);
		// With no DB handler nothing is sent and loading stays false, so a later call can retry.
		if (handler == null) {

			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("type", 16);
		bundle.putLong("max", maxStamp);
		bundle.putLong("min", 0L);
		bundle.putInt("cnt", GlobalConfig.listPageSize);
		bundle.putInt("folder", folder);

		Message message = handler.obtainMessage(EventType.DB_CHK_LIST.ordinal(),
				ComponentType.MAIL_LIST.ordinal(), 0);
		message.setData(bundle);
		handler.sendMessage(message);

		// Show progress
		this.loading = true;
		this.progressBar.setVisibility(View.VISIBLE);
	}

	public void onMailListLoaded(Message message) {
		// Replies are not matched to requests: the first stalePages replies to arrive are dropped,
		// one per abandoned request. For example, switching folders twice while loading sets
		// stalePages to 2, so of the three replies the first two are discarded and the third is
		// kept.
		if (this.stalePages > 0) {
			this.stalePages--;
			return;
		}
		this.progressBar.setVisibility(8);
		this.loading = false;
		this.bottomBar.setVisibility(8);

		@SuppressWarnings("unchecked")
		ArrayList<RecordData> itemList = (ArrayList<RecordData>) message.obj;
		// A short page ends paging. With a page size of 20, a 12-row reply sets endReached, while
		// exactly 20 rows leaves it clear, so one more request may come back empty.
		if (itemList.size() < GlobalConfig.listPageSize) {
			this.endReached = true;
		}
		this.mailAdapter.appendMails(itemList);
	}

}
