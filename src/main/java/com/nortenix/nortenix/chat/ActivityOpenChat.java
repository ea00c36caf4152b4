/*
 * Lets the user pick a chat target and hands the choice back to the starting activity as the
 * result. The list shows bookmark rows from BookmarkAdapter: rows at depth 0 expand or collapse,
 * and deeper rows return their type and key at once. A popup menu can start a member picker
 * (request 2) or a group screen (request 1). onActivityResult turns their replies into a result of
 * type 0 (dept and staff) or type 3 (xid). An ImageManager is acquired under this class's name in
 * onCreate and released in onDestroy.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;

public class ActivityOpenChat extends Activity implements AdapterView.OnItemClickListener {
    private IMApplication app;                              // 应用程序信息
    private ImageManager chatSession;                       // 聊天管理
    ImageView backButton;                                   // 返回按钮
    ImageView menuButton;                                   // 菜单按钮
    private ListView bookmarkList;                          // 会话书签列表
    private BookmarkAdapter bookmarkAdapter = null;     // 会话书签适配器
    private View.OnClickListener clickListener = new OpenChatClickListener(this); // 点击事件

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the launchers below: 1 comes from openGroupAdd and carries a
        // "session" extra, and 2 comes from openMemberSelect and carries "dept" and "staff".
        // Replies that are not RESULT_OK leave this screen open.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK)
                    finishWithSession(data.getStringExtra("session"));
            }
            break;

            case 2: {
                if (resultCode == RESULT_OK)
                    finishWithStaff(data.getStringExtra("dept"), data.getStringExtra("staff"));
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        app = (IMApplication)getApplication();
        // Keyed by this activity's class name; onDestroy releases the same key, so the two calls
        // must stay paired.
        chatSession = ImageManager.acquire(app, getComponentName().getClassName());

        // set main content view
        setContentView(R.layout.layout_openchat);

        backButton = (ImageView)findViewById(R.id.back);
        menuButton = (ImageView)findViewById(R.id.menu);
        bookmarkList = (ListView)findViewById(R.id.bookmark);

        // When bit 0x8000 of imUid is set, the menu button is hidden.
        if ((app.imUid & 0x8000) != 0) {
            menuButton.setVisibility(View.GONE);
        }

        menuButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        bookmarkAdapter = new BookmarkAdapter();
        bookmarkAdapter.populate(app, chatSession, this);
        // Blocking descendant focus keeps any focusable views inside a row from taking the tap, so
        // the click reaches onItemClick.
        bookmarkList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        bookmarkList.setOnItemClickListener(this);
        bookmarkList.setAdapter(bookmarkAdapter);
        // The adapter must be filled before it is attached; the notify then makes the list draw
        // the rows that populate added.
        bookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        ImageManager.release(getComponentName().getClassName());
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookmarkAdapter.BookmarkRow bookmarkItem = (BookmarkAdapter.BookmarkRow)bookmarkAdapter.getItem(position);
        // A position with no row yields null and the tap is ignored.
        if (bookmarkItem == null) {
            return;
        }

        // Rows at depth 0 act as headers: a tap expands or collapses them by position and returns
        // nothing to the caller.
        if (bookmarkItem.depth == 0) {
            bookmarkAdapter.toggle(position);
            return;
        }

        // select session
        Intent intent = new Intent();
        // Leaf rows return their own type and key under "xid", unlike finishWithSession, which
        // always returns type 3.
        intent.putExtra("type", bookmarkItem.type);
        intent.putExtra("xid", bookmarkItem.key);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so the caller always gets RESULT_CANCELED with the slide-out
        // animation. Other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCancel();
            return true;
        }
        return false;
    }

    final void finishWithCancel() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    final void showMenu() {
        // The menu is anchored to the menu button and filled from menu_openchat;
        // OpenChatMenuListener handles the item taps.
        PopupMenu popupMenu = new PopupMenu(this, menuButton);
        Menu menu = popupMenu.getMenu();
        getMenuInflater().inflate(R.menu.menu_openchat, menu);
        popupMenu.setOnMenuItemClickListener(new OpenChatMenuListener(this));
        popupMenu.show();
    }

    final void openMemberSelect() {
        // pick a member to chat with
        Intent intent = new Intent(this, MemberSelectActivity.class);
        // The login stamp is passed as "uid"; the reply arrives in onActivityResult under request
        // code 2.
        intent.putExtra("uid", app.loginStamp);
        startActivityForResult(intent, 2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void openGroupAdd() {
        Intent intent = new Intent(this, UserGrpAddActivity.class);
        // The reply arrives in onActivityResult under request code 1, with the chosen "session".
        startActivityForResult(intent, 1);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void finishWithStaff(String dept, String staff) {
        Intent intent = new Intent();
        // Type 0 marks a staff pick and carries department and staff instead of an xid.
        intent.putExtra("type", 0);
        intent.putExtra("dept", dept);
        intent.putExtra("staff", staff);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    protected void finishWithSession(String xid) {
        // A null xid leaves this activity open with no result set.
        if (xid == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("type", 3);
        intent.putExtra("xid", xid);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
