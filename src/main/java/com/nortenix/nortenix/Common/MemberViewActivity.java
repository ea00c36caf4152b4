/*
 * A read-only list of the departments and staff named in the "dept" and "staff" extras, with the
 * heading taken from the "title" extra. The ids are normalised in place and split into sorted
 * sets. Each id is then looked up through fileTransfer, and ids with no matching label or message
 * are left out. Departments are listed before staff. The adapter is created non-selectable, so its
 * checkboxes stay hidden. Back, by key or by button, finishes with RESULT_CANCELED.
 */
package com.nortenix.nortenix.Common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MemberItem;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class MemberViewActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private IMApplication app;
	private ImageManager imageLoader;
	private StringBuffer deptIds = new StringBuffer(); // 被选部门列表
	private StringBuffer staffIds = new StringBuffer(); // 被选个人列表
	private TextView titleView;
	ImageView backButton;
	private ListView listView;
	private MemberAdapter adapter;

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

		setContentView(R.layout.layout_member_view);
		backButton = (ImageView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.title);

		listView = (ListView) findViewById(R.id.list);
		listView.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
		listView.setDivider(getResources().getDrawable(R.color.ListGap));
		listView.setDividerHeight(1);
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.setOnItemClickListener(this);
		// The adapter is given this activity as its context, which is not a MemberSelectActivity,
		// so any change it makes only redraws the list.
		adapter = new MemberAdapter(this.app, this.imageLoader, this, false);
		listView.setAdapter(this.adapter);
		// This runs before the extras are read, so the selection sets are loaded from empty
		// buffers.
		adapter.restoreSelection(deptIds.toString(), staffIds.toString());
		adapter.notifyDataSetChanged();

		backButton.setOnClickListener(backClickListener);

		// 获取传递参数
		Intent data = getIntent();
		String t = data.getStringExtra("dept");
		// Unlike the picker, a null extra is skipped but an empty one is still appended.
		if (t != null) {
			this.deptIds.append(t);
		}
		t = data.getStringExtra("staff");
		if (t != null)
			this.staffIds.append(t);
		t = data.getStringExtra("title");
		if (t != null)
			this.titleView.setText(t);

		// The buffers are normalised before loadMembers splits them.
		this.app.fileTransfer.normalizeSelection(deptIds, staffIds);
		
		loadMembers();
	}

	// 点击列表
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {

	}

	private void loadMembers() {
		// Department ids are split on ';' and staff ids go through Fun.splitToLongSet. The TreeSets
		// keep them unique and sorted.
		TreeSet<String> dpids = Fun.splitToSet(this.deptIds.toString(), ";");
		TreeSet<Long> sids = Fun.splitToLongSet(this.staffIds.toString());
		ArrayList<MemberItem> items = new ArrayList<MemberItem>();
		// 添加部门
		Iterator<String> iter ;
		for (iter = dpids.iterator(); iter.hasNext();) {
			String dpid = iter.next();
			// A department id with no label from getLabel is skipped, not shown as a blank row.
			ContactInfo ci = this.app.fileTransfer.getLabel(dpid);
			if (ci == null)
				continue;
			MemberItem dItem = new MemberItem();
			dItem.staffId = 0;
			dItem.deptId = ci.key;
			dItem.title = ci.name;
			items.add(dItem);
		}
		// 添加员工
		for (Iterator<Long> sidIter = sids.iterator(); sidIter.hasNext();) {
			long sid = sidIter.next();
			// Only staff ids that getMessage knows are listed; the row title comes from
			// getMessageName.
			MessageInfo mi = this.app.fileTransfer.getMessage(sid);
			if (mi == null)
				continue;
			MemberItem sItem = new MemberItem();
			sItem.staffId = sid;
			sItem.deptId = null;
			sItem.title = this.app.fileTransfer.getMessageName(sid, false);
			items.add(sItem);
		}
		// The rows are added without an immediate refresh, and the list is redrawn once on the
		// next line.
		adapter.addItems(items, false);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		ImageManager.release(getComponentName().getClassName());
		super.onDestroy();
	}

	// 退出查看窗口
	final void goBack() {
	    Intent data = new Intent();
	    // The viewer returns no data, so the result is always cancelled.
	    setResult(Activity.RESULT_CANCELED, data);
		// 关闭窗口
		this.finish();
		// 动画提示
		super.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	// 按下返回键处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;
		}
		return false;
	}

	View.OnClickListener backClickListener = new MemberViewBackListener(this);
}
