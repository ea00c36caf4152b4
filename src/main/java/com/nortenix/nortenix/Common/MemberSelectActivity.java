/*
 * A member picker that lists the department tree, or staff and department search results, and
 * returns the chosen ids to the activity that started it. The chosen ids live in two ';'-separated
 * buffers that the activity owns. Each time the list mode changes, those buffers are pushed into
 * whichever adapter is showing. Checkbox changes come back through updateSelection. Confirming
 * appends the current user, passes the buffers to normalizeSelection and returns them as the
 * "dept" and "staff" extras with RESULT_OK. Cancelling returns RESULT_CANCELED.
 */
package com.nortenix.nortenix.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MemberItem;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.mainView.ContactTreeAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

public class MemberSelectActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private IMApplication app;
	private ImageManager imageLoader;
	private ContactTreeAdapter deptAdapter = null; // 部门适配器
	private MemberAdapter staffAdapter = null;
	private long currentUserId = 0; // 当前用户ID
	/**
	 * These two buffers are the only selection state shared between the tree view and the search
	 * view.
	 */
	private StringBuffer deptIds = new StringBuffer(); // 被选部门列表
	private StringBuffer staffIds = new StringBuffer(); // 被选个人列表
	private ImageView okButton; // 确定按钮
	private TextView titleView;
	private ImageView backButton;
	private Button selectAllButton;
	private Button clearAllButton;
	private ListView listView;
	/**
	 * True while the department tree is shown and false while search results are shown; selectAll,
	 * updateSelection and onItemClick branch on it.
	 */
	private boolean deptMode = true;

	EditText searchInput;

	private TextView.OnEditorActionListener editorActionListener = new SearchEditorListener(this);

	// 按下返回键处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled as a cancel. Other keys return false without calling super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			cancelSelection();
			return true;
		}
		return false;
	}

	final void hideKeyboard() {
		// 隐藏键盘
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	}

	// 显示部门列表
	private void showDeptList() {
		// The tree adapter is built once and then reused, but the current selection strings are
		// reapplied on every return to the tree.
		deptMode = true;
		// 创建部门适配器
		if (deptAdapter == null) {
			deptAdapter = new ContactTreeAdapter(this.app, this.imageLoader,
					this, true);
			// 创建联系人树
			deptAdapter.rebuild();
		}
		// 恢复被选列表
		deptAdapter.setSelection(deptIds.toString(), staffIds.toString());
		deptAdapter.refreshChecked();
		listView.setAdapter(deptAdapter);
		deptAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (IMApplication) getApplication();
		this.imageLoader = ImageManager.acquire(this.app,
				getComponentName().getClassName());

		setContentView(R.layout.layout_member_sel);
		backButton = (ImageView) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		okButton = (ImageView) findViewById(R.id.ok);
		searchInput = (EditText)findViewById(R.id.search);
		// The keyboard is hidden as soon as the view is set up, before any search listeners are
		// attached.
		hideKeyboard();
		searchInput.setOnEditorActionListener(editorActionListener);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));

		selectAllButton = (Button) findViewById(R.id.SelectAll);
		clearAllButton = (Button) findViewById(R.id.ClearAll);
		
		backButton.setOnClickListener(new CancelClickListener(this));
		okButton.setOnClickListener(new ConfirmClickListener(this));
		selectAllButton.setOnClickListener(new SelectAllClickListener(this));
		clearAllButton.setOnClickListener(new ClearAllClickListener(this));

		listView = (ListView) findViewById(R.id.list);
		listView.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
		listView.setDivider(getResources().getDrawable(R.color.ListGap));
		listView.setDividerHeight(1);
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.setOnItemClickListener(this);

		// 获取传递参数
		Intent data = getIntent();
		// With the default uid of 0, confirmSelection adds no current user.
		this.currentUserId = data.getLongExtra("uid", 0);
		String t = data.getStringExtra("dept");
		// The incoming lists replace the buffers only when they are non-empty.
		if (t != null && t.length() > 0) {
			this.deptIds.setLength(0);
			this.deptIds.append(t);
		}
		t = data.getStringExtra("staff");
		if (t != null && t.length() > 0) {
			this.staffIds.setLength(0);
			this.staffIds.append(t);
		}

		// 初始显示
		showDeptList();
	}

	// 确认选择，当前用户也加入个人列表
	protected void confirmSelection() {
		// Example: with uid 42, an empty staff buffer becomes ";42;" and ";7;" becomes ";7;42;",
		// which keeps the leading and trailing ';' format.
		if (currentUserId != 0) {
			if (staffIds.length() > 0) {
				staffIds.append(String.valueOf(currentUserId) + ";");
			} else {
				staffIds.append(";" + String.valueOf(currentUserId) + ";");
			}
		}
		// The buffers are normalised in place before they are copied into the result extras.
		app.fileTransfer.normalizeSelection(deptIds, staffIds);
		Intent data = new Intent();
		data.putExtra("dept", deptIds.toString());
		data.putExtra("staff", staffIds.toString());
		setResult(Activity.RESULT_OK, data);
		// 关闭窗口
		this.finish();
		// 动画提示
		super.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	protected void cancelSelection() {
		// The result carries no extras, so the caller's previous selection stays unchanged.
		Intent data = new Intent();
		setResult(Activity.RESULT_CANCELED, data);
		// 关闭窗口
		this.finish();
		// 动画提示
		super.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	

	// 搜索成员
	final void applySearch(String key) {
		// Emptying the search box returns to the department tree and reapplies the current
		// selection.
		if (key.length() <= 0) {
			showDeptList();
			return;
		}
		// 搜索员工
		searchMembers(key);
	}

	// 搜索员工
	private void searchMembers(String what) {
		deptMode = false;
		if (staffAdapter == null) {
			staffAdapter = new MemberAdapter(this.app, this.imageLoader, this,
					true);
		}
		// The first restore loads the selection sets while the list is still empty. The second
		// restore, after the results are added, sets the checked flags on the new rows.
		staffAdapter.clear();
		listView.setAdapter(staffAdapter);
		// 恢复已选列表
		staffAdapter.restoreSelection(deptIds.toString(), staffIds.toString());
		staffAdapter.notifyDataSetChanged();
		ArrayList<MemberItem> items = new ArrayList<MemberItem>();
		// Matching is a case-insensitive substring test on name, alias (remark) or account (sender).
		// Alias and account may be null.
		what = what.toLowerCase();
		// 搜索员工，最多10项
		        for (Map.Entry<Long, MessageInfo> entry : this.app.fileTransfer.messages.entrySet()) {
		            MessageInfo msg = entry.getValue();
		            boolean matched = false;
		            // Using do { } while (false) lets each break skip the remaining field tests
		            // once one of them matches.
		            do {
		                if ((msg.getDisplayName().toLowerCase().indexOf(what) != -1)) {
		                    matched = true;
		                    break;
		                }
		                if ((msg.remark != null) && (msg.remark.toLowerCase().indexOf(what) != -1)) {
		                    matched = true;
		                    break;
		                }
		                if ((msg.sender != null) && (msg.sender.toLowerCase().indexOf(what) != -1)) {
		                    matched = true;
		                    break;
		                }
		            } while(false);
		            if (!matched)
		                continue;
		            MemberItem mi = new MemberItem();
		            mi.staffId = msg.sendTime;
		            mi.title = msg.getDisplayName();
		            items.add(mi);
		            // At most 10 message matches and 10 label matches are listed, so a search
		            // shows no more than 20 rows.
		            if (items.size() >= 10)
		                break;
		        }
		if (items.size() > 0) {
			staffAdapter.addItems(items, false);
			// A fresh list is needed because the next addItems call adds every element of the list
			// it is given; reusing this one would add the staff matches a second time.
			items = new ArrayList<MemberItem>();
		}
		        // 搜索部门，最多10项
        for (Map.Entry<String, ContactInfo> entry : this.app.fileTransfer.labels.entrySet()) {
            ContactInfo ci = entry.getValue();
			// Labels match on their name only, with the same lowercase substring test used for
			// messages.
			if (ci.name.toLowerCase().indexOf(what) == -1)
				continue;
			MemberItem mi = new MemberItem();
			mi.deptId = ci.key;
			mi.title = ci.name;
			items.add(mi);
			if (items.size() >= 10)
				break;
		}
		if (items.size() > 0) {
			staffAdapter.addItems(items, false);
		}
		// 更新选中项
		staffAdapter.restoreSelection(deptIds.toString(), staffIds.toString());
		staffAdapter.notifyDataSetChanged();
	}

	// 清空选择
	protected void clearSelection() {
		// The staff adapter exists only after the first search, so each adapter is unchecked only
		// if it has been created.
		deptIds.setLength(0);
		staffIds.setLength(0);
		if (deptAdapter != null) {
			deptAdapter.selectAll(false);
		}
		if (staffAdapter != null) {
			staffAdapter.setAllChecked(false);
		}
	}

	// 全部选择
	protected void selectAll() {
		// In tree mode the buffers are rebuilt from scratch out of the tree's selection. In search
		// mode the checked rows are appended to the buffers as they already stand.
		if (deptMode) {
			deptAdapter.selectAll(true);
			deptIds.setLength(0);
			staffIds.setLength(0);
			deptAdapter.collectSelected(deptIds, staffIds);
			app.fileTransfer.normalizeSelection(deptIds, staffIds);
		} else {
			staffAdapter.setAllChecked(true);
			staffAdapter.collectSelection(deptIds, staffIds);
		}
	}

	// 更新用户选择列表（部门列表、个人列表）
	public void updateSelection(TreeSet<String> depts, TreeSet<Long> staffs) {
		// Called by MemberAdapter.setItemChecked. The buffers are rebuilt from the adapter's sets
		// with Fun.joinSet and then normalised.
		deptIds.setLength(0);
		staffIds.setLength(0);
		String deptText = Fun.joinSet(depts);
		String staffText = Fun.joinSet(staffs);
		deptIds.append(deptText);
		staffIds.append(staffText);
		app.fileTransfer.normalizeSelection(deptIds, staffIds);
		if (deptMode) {
			deptAdapter.notifyDataSetChanged();
		} else {
			staffAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// This releases the ImageManager acquired in onCreate under the same class-name key.
		ImageManager.release(getComponentName().getClassName());
		super.onDestroy();
	}

	// 点击列表
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// Row clicks open or close a folder of the department tree; the search rows are checked
		// through their boxes only.
		if (deptMode)
			deptAdapter.toggleFolder(position);
	}
}
