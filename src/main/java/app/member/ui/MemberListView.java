package app.member.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.data.AppConfig;
import app.session.ImgManager;

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

/**
 * 成员树列表视图
 * 封装 TreeMemberAdapter 的列表展示与项点击交互。
 */
public class MemberListView extends ListView implements AdapterView.OnItemClickListener{

	private IMApplication app;
	private TreeMemberAdapter adapter;
	private ImgManager imageLoader;

	public MemberListView(IMApplication myapp, ImgManager imgMgr, Context ctx) {
		super(ctx);
		adapter = null;
		app = null;
		imageLoader = null;
		app = myapp;
		imageLoader = imgMgr;
		setCacheColorHint(ContextCompat.getColor(ctx, R.color.list_clr_hint));
		// This stops focusable children in the rows from taking focus, so row clicks reach
		// onItemClick.
		setDescendantFocusability( ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		Drawable drawable = ContextCompat.getDrawable(ctx, R.color.ListGap);
		setDivider(drawable);
		setDividerHeight(1);
		setOnItemClickListener(this);
		adapter = new TreeMemberAdapter( app, imgMgr, ctx, false);
		setAdapter(adapter);
		// The adapter is registered on app.group until detach clears it.
		app.group = adapter;
	}

	public void detach() {
		app.group = null;
	}

	public void reload() {
		adapter.rebuild();
	}

	public boolean refreshUnread(long uid) {
		return adapter.updateNewMark(uid);
	}

	@Override
	public void onItemClick( AdapterView uuAdapterView, View uuView, int index, long j) {
		TreeMemberAdapter adapter =  (TreeMemberAdapter) getAdapter();
		if ( adapter == null) return;
		// 优先处理展开节点
		if ( adapter.toggleExpand( index)) return;
		TreeMemberAdapter.Node node = (TreeMemberAdapter.Node) adapter.getItem( index);
		long uid = node.uid;
		// A row whose uid equals app.lastSyncTime opens nothing.
		if (uid == app.lastSyncTime) return;
		// 派发消息
		Handler handler = app.getHandler( AppConfig.PageType.MAIN);
		if (handler == null) return;
		Bundle bundle = new Bundle();
		bundle.putLong( "uid", uid);
		// The event travels as its ordinal, so the receiver must map the integer back to
		// MSG_OPEN_SESSION_MEMBER.
		Message msg = handler.obtainMessage( AppConfig.EventType.MSG_OPEN_SESSION_MEMBER.ordinal());
		msg.setData( bundle);
		handler.sendMessage( msg);
	}

}
