/*
 * Main screen shown after login. It holds a profile header (avatar, name and signature), a bottom
 * tab grid, and a ViewPager whose page views repeat in a loop. Application events arrive as
 * Messages on a MainMessageHandler that is registered with the app under ComponentType.MAIN in
 * onCreate and onResume and unregistered in onDestroy. The methods that take a Message read their
 * input from arg1, arg2, obj or the data Bundle; they start chat, panel, system-message and detail
 * activities and update tab badges. The tab list and the page list are both built from
 * app.isNotHidden(), so tab indices and page indices stay aligned.
 */
package com.nortenix.nortenix.mainView;

import static com.nortenix.globalData.GlobalConfig.appName;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.protocol.Message2;
import app.session.ImageManager;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.chat.ActivityWebChat;
import com.nortenix.nortenix.chat.ChatActivity;
import com.nortenix.nortenix.externView.ActivitySysMsg;
import com.nortenix.nortenix.userContent.AnnounceDetailActivity;
import com.nortenix.nortenix.userContent.MailDetailActivity;
import com.nortenix.nortenix.userContent.MsgSignDetailActivity;
import com.nortenix.nortenix.userContent.RemindDetailActivity;
import com.nortenix.other.MsgDialogs;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Set true only by onLoginStateChanged on the exit path. onDestroy then clears it and calls
     * System.exit(0), so the process ends only after every page has been released.
     */
    private boolean exitOnDestroy = false;
    IMApplication app = null;
    private ImageManager bitmapHelper = null;

    private GridView menuGrid;
    private ViewPager bodyPager;

    /**
     * Distinct page views in tab order. CenterPagerAdapter and MenuItemClickListener map a pager
     * position to this list with position % size(), so the order must match the tab order built in
     * setupMenuGrid.
     */
    List<View> pageViews = new ArrayList<View>();

    private CenterListView centerPage = null;
    private ContactListView commPage = null;
    private PanelPage panelPage = null;
    private ExtendMenuView extendPage = null;
    private WebMsgPage webMsgPage = null;

    private Ringtone ringtone = null;
    MainMenuAdapter menuAdapter;

    private ImageView avatarView;
    private TextView nameView;
    private TextView signView;
    private ImageView searchButton;
    private ImageView sessionButton;

    // 底部Tab
    int[] menuTitlesFull = { R.string.comm_msg, R.string.menu_org,
            R.string.menu_impanel, R.string.menu_app};
    /**
     * The full arrays include the panel tab at index 2. The reduced arrays below drop it, which
     * moves the apps tab from index 3 to index 2.
     */
    int[] menuIconsFull = { R.mipmap.menu_msg, R.mipmap.menu_org,
            R.mipmap.menu_impanel, R.mipmap.menu_app };
    int[] menuTitlesReduced = { R.string.comm_msg, R.string.menu_org,
            R.string.menu_app};
    int[] menuIconsReduced = { R.mipmap.menu_msg, R.mipmap.menu_org,
            R.mipmap.menu_app };

    /**
     * The listeners are built with this activity during field initialisation and attached to views
     * in onCreate.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new MainPageChangeListener(
            this);

    private View.OnClickListener profileClickListener = new MainUseInfoClickListener(this);
    private View.OnClickListener searchClickListener = new SearchButtonListener(this);
    private View.OnClickListener sessionClickListener = new OpenChatClickListener(this);

    /**
     * Registered with the application as the MAIN handler; handleLaunchIntent and onResume also
     * post EventType.OPEN to it.
     */
    Handler handler = new MainMessageHandler(this);

    final void onIgnored(Message msg) {

    }

    /**
     * Logs out without exiting and reopens LoginActivity with auto_login true. exitOnDestroy is
     * cleared so that the following onDestroy does not end the process.
     */
    void onForcedRelogin(Message msg) {
        app.logout(false);
        exitOnDestroy = false;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("auto_login", true);
        startActivity(intent);
        finish();
    }

    /**
     * arg1 == 1 selects the exit path: logout(true), finish, and the process is ended in
     * onDestroy. Any other value goes back to LoginActivity with auto_login false and a fade
     * transition.
     */
    void onLoginStateChanged(Message msg) {
        boolean exit = (msg.arg1 == 1);
        int reason = msg.arg2;
        app.logout(exit);
        if (exit) {
            // 退出程序，在onDestroy中结束进程
            exitOnDestroy = true;
            finish();
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("auto_login", false);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        finish();
    }

    /**
     * msg.obj is a DownloadTask; a null task is ignored. A negative retryCount shows the failure
     * dialog with the task's displayName, and zero or more shows the file dialog.
     */
    protected void onTaskResult(Message msg) {
        DownloadTask task = (DownloadTask) msg.obj;
        if (task == null) {
            return;
        }
        if (task.retryCount < 0) {
            MsgDialogs.showDownloadFailedDialog(this, task.displayName);
            return;
        }
        MsgDialogs.showMessageFileDialog(this, task);
    }

    final void onMsgRefresh(Message msg) {
        setTabBadge(0, true);
    }

    /**
     * Every call refreshes the header. Only arg1 == 1 also reloads the panel page, which is null
     * when the layout has no panel tab.
     */
    final void onStatusChanged(Message msg) {
        int param = msg.arg1;
        boolean force = (param == 1);

        refreshProfile();

        // 面板显示
        if (force) {
            //首页重载
            if (panelPage != null) {
                panelPage.refresh();
            }
        }
    }

    /**
     * arg1 is the number passed to the extend page. arg2 == 1 sets the badge on tabs 0 and 3, and
     * any other value clears both. setTabBadge clamps index 3 to the last tab, so with three tabs
     * it lands on index 2.
     */
    protected void onExtendCountChanged(Message msg) {
        // 更新扩展项目上的提示数字
        extendPage.updateBadge(msg.arg1);
        setTabBadge(0, msg.arg2 == 1);
        setTabBadge(3, msg.arg2 == 1);
    }

    /**
     * msg.obj must be a Uri; it is handed to whichever activity handles ACTION_VIEW for it.
     */
    protected void openUri(Message msg) {
        Uri uri = (Uri) msg.obj;
        Intent actIntent = new Intent(Intent.ACTION_VIEW);
        actIntent.setData(uri);
        startActivity(actIntent);
    }

    /**
     * Copies the four string entries from the data Bundle into the ActivityPanel intent; a missing
     * key is passed on as null.
     */
    protected void openPanel(Message msg) {
        // 分型面板Web组件
        Bundle bundle = msg.getData();
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        String cookie = bundle.getString("cookie");
        String param = bundle.getString("param");
        Intent intent = new Intent(this, ActivityPanel.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("cookie", cookie);
        intent.putExtra("param", param);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Has two input forms. With "xid", a non-empty pair is parsed into the other party's uid
     * relative to app.loginStamp, that uid's selected flag is cleared in the database, and the
     * contact page is told; the center item is then matched with type 20. Without "xid", the pair
     * key is built from loginStamp and the "uid" long, which getLong reads as 0 when it is absent.
     */
    protected void openChatFromMessage(Message msg) {
        // 从消息打开聊天
        Bundle bundle = msg.getData();
        String xidString = bundle.getString("xid");
        if (xidString != null) {
            if (!Fun.PairUtil.isEmptyPair(xidString)) {
                long uid = Fun.PairUtil.parseOtherValue(xidString,
                        app.loginStamp);
                // Set Click Read
                app.databaseHelper.setSelected(uid, false);
                commPage.isSelectedUid(uid);
            }

            // Open chat
            boolean refresh = centerPage.isItemMatch(
                    20, xidString);

            setTabBadge(0, refresh);

            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("xid", xidString);
            startActivity(intent);

            String resume = bundle.getString("resume");
            if (resume != null) {
                resume.equals("1");
            }

        } else {
            // 从消息打开中反打开聊天
            long uid = bundle.getLong("uid");
            xidString = Fun.PairUtil.makePairKey(app.loginStamp, uid);

            // Open chat
            // Set Click Read
            boolean refresh = centerPage.isItemMatch(
                    20, xidString);
            setTabBadge(0, refresh);

            app.databaseHelper.setSelected(uid, false);
            commPage.isSelectedUid(uid);

            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("xid", xidString);
            startActivity(intent);

        }
    }

    /**
     * "guid" and "type" are used only to match the center list item for the badge; ActivitySysMsg
     * is started with no extras.
     */
    protected void openSysMsgFromMessage(Message msg) {
        // open system message
        Bundle bundle = msg.getData();
        String sguid = bundle.getString("guid");
        int uct = bundle.getInt("type");

        // Start Activity
        Intent intent = new Intent(this, ActivitySysMsg.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        // Set Click Read
        boolean refresh = centerPage.isItemMatch(uct, sguid);
        setTabBadge(0, refresh);
    }

    /**
     * Types 100, 110, 120 and 130 open the matching extend-page section; any other type only
     * updates badges. Tab 3's badge follows syncManager.hasAnyFlag(). handleLaunchIntent also
     * calls this directly with a Message it builds itself.
     */
    protected void openUserContent(Message msg) {
        // 从消息打开UserContent
        Bundle bundle = msg.getData();
        String sguid = bundle.getString("guid");
        int uct = bundle.getInt("type");

        // Set Click Read
        boolean refresh = centerPage.isItemMatch(uct, sguid);
        setTabBadge(0, refresh);

        if (uct == 100) {
            extendPage.openAnnounce();
        } else if (uct == 110) {
            extendPage.openRemind();
        } else if (uct == 120) {
            extendPage.openMsgSign();
        } else if (uct == 130) {
            extendPage.openMail();
        }

        // Refresh badge
        setTabBadge(3, app.syncManager.hasAnyFlag());
    }

    /**
     * The "wxid" value is both the extra for ActivityWebChat and the key matched in the center
     * list with type 30.
     */
    protected void openWebChat(Message msg) {
        // 官网留言
        Bundle bundle = msg.getData();
        String wxid = bundle.getString("wxid");

        Intent intent = new Intent(this, ActivityWebChat.class);
        intent.putExtra("wxid", wxid);
        startActivity(intent);
        boolean refresh = centerPage.isItemMatch(30, wxid);
        setTabBadge(0, refresh);
    }
    /**
     * The four detail openers below all pass "guid" and "sender" extras and fade in. They are
     * reached from onActivityResult request code 5, types 5 to 8.
     */
    protected void openMsgSignDetail(String guid, long sender) {
        // Open message sign detail
        Intent intent = new Intent(this, MsgSignDetailActivity.class);
        intent.putExtra("guid", guid);
        intent.putExtra("sender", sender);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    protected void openRemindDetail(String guid, long sender) {
        // Open remind detail
        Intent intent = new Intent(this, RemindDetailActivity.class);
        intent.putExtra("guid", guid);
        intent.putExtra("sender", sender);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    protected void openAnnounceDetail(String guid, long sender) {
        // Open announce detail
        Intent intent = new Intent(this, AnnounceDetailActivity.class);
        intent.putExtra("guid", guid);
        intent.putExtra("sender", sender);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    protected void openMailDetail(String guid, long sender) {
        // Open mail detail
        Intent intent = new Intent(this, MailDetailActivity.class);
        intent.putExtra("guid", guid);
        intent.putExtra("sender", sender);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Request 1 returns a chat choice: cancelled results are ignored; type 0, which is also the
     * default, opens a dept/staff chat and any other type opens the given xid. Request 5 acts only
     * on RESULT_OK and branches on type 1 to 8.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            int type = data.getIntExtra("type", 0);
            String dept = data.getStringExtra("dept");
            String staff = data.getStringExtra("staff");
            String xid = data.getStringExtra("xid");
            if (type == 0) {
                openDeptStaffChat(dept, staff);
            } else {
                openChat(xid);
            }
        }
        if (requestCode == 5) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            int ct = data.getIntExtra("type", 0);
            String guid = data.getStringExtra("guid");
            long sender = data.getLongExtra("sender", 0);
            if (ct == 1) {
                // For type 1 the guid is a uid and Long.valueOf throws NumberFormatException if it
                // is not numeric. The user's own uid (loginStamp) opens nothing; any other uid is
                // paired with loginStamp into a chat id.
                long uid = Long.valueOf(guid);
                if (uid == app.loginStamp) {
                    return;
                } else {
                    long oppid = app.loginStamp;
                    String xid = Fun.PairUtil.makePairKey(oppid, uid);
                    openChat(xid);
                }
            } else if (ct == 2) {
                String struc = guid;
                // Type 2 treats the guid as a department with an empty staff list.
                // openDeptStaffChat then proceeds only if normalisation leaves a non-empty
                // department.
                openDeptStaffChat(struc, "");
            } else if (ct == 3) {
                openChat(guid);
            } else if (ct == 4) {
                openChat(guid);
            } else if (ct == 5) {
                openAnnounceDetail(guid, sender);
            } else if (ct == 6) {
                openRemindDetail(guid, sender);
            } else if (ct == 7) {
                openMsgSignDetail(guid, sender);
            } else if (ct == 8) {
                openMailDetail(guid, sender);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 浮动菜单回调
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info comes from centerPage.listView, the only view given a context menu in
        // onCreateContextMenu. Handled items return true and any other item goes to super.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.center_top: {
                centerPage.findItem(info.id, info.position);
            }
                break;
            case R.id.center_del: {
                centerPage.updateItem(info.id, info.position);
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Order matters here. The handler is registered before the pages exist, the ImageManager
        // is acquired under the class name that onDestroy later releases, and setupMenuGrid must
        // run before setupPages because page setup and badge updates write into menuAdapter.
        setContentView(R.layout.layout_main);

        app = (IMApplication) getApplication();
        app.setHandler(ComponentType.MAIN, this.handler);

        bitmapHelper = ImageManager.acquire(this.app, getComponentName()
                .getClassName());

        this.exitOnDestroy = false;
        avatarView = (ImageView) findViewById(R.id.pic);
        nameView = (TextView) findViewById(R.id.name);
        signView = (TextView) findViewById(R.id.sign);
        searchButton = (ImageView) findViewById(R.id.search);
        sessionButton = (ImageView) findViewById(R.id.session);
        bodyPager = (ViewPager) findViewById(R.id.body);
        menuGrid = (GridView) findViewById(R.id.menu);

        // 更新事件监听
        nameView.setOnClickListener(profileClickListener);
        signView.setOnClickListener(profileClickListener);
        searchButton.setOnClickListener(searchClickListener);
        sessionButton.setOnClickListener(sessionClickListener);
        setupMenuGrid();// 底部导航
        setupPages();

        Intent intent = getIntent();
        boolean fromLogin = intent.getBooleanExtra("FromLogin", false);
        // The extra is removed after it is read, so ACTIVITY_MAIN_CREATED is sent at most once per
        // intent and only if a SERVICE handler is registered at this moment.
        intent.removeExtra("FromLogin");

        if (fromLogin) {
            Handler service = app
                    .getHandler(ComponentType.SERVICE);
            if (service != null) {
                service.sendMessage(service
                        .obtainMessage(EventType.ACTIVITY_MAIN_CREATED.ordinal()));
            }
        }
    }

    // 创建浮动菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the center list gets a menu. Bit 0 of the item's unread field chooses the layout:
        // menu_center when the bit is clear, menu_center_notop when it is set.
        if (v == centerPage.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ChatItem item = centerPage.getItem(info.position);

            MenuInflater inflater = getMenuInflater();
            if ((item.unread & 1) == 0) {
                inflater.inflate(R.menu.menu_center, menu);
            } else {
                inflater.inflate(R.menu.menu_center_notop, menu);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pages are released before the ImageManager key they share is released. The MAIN handler
        // is unregistered so the app stops posting to this instance, and System.exit runs last,
        // after all teardown.
        super.onDestroy();
        Logger.logDebug(appName, "AcitivtyMain onDestroy");
        centerPage.detach();
        centerPage = null;

        commPage.clearAdapter();
        commPage = null;

        if (panelPage != null) {
            panelPage.release();
            panelPage = null;
        }

        extendPage.resetCache();
        extendPage = null;
        if (webMsgPage != null) {
            webMsgPage.release();
        }
        webMsgPage = null;
        ImageManager.release(getComponentName().getClassName());
        bitmapHelper = null;

        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
        ringtone = null;

        app.setHandler(ComponentType.MAIN, null);

        if (exitOnDestroy) {
            exitOnDestroy = false;
            System.exit(0);
        }
    }

    /**
     * Replacing the held intent lets the next onResume pass the new extras to handleLaunchIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The handler is re-registered on every resume. Launch extras are handled right away only once
     * the center list has loaded; otherwise EventType.OPEN is posted to the handler 10 ms later.
     */
    @Override
    public void onResume() {
        Logger.logDebug(appName, "MainActivity onResume");
        super.onResume();
        app.setHandler(ComponentType.MAIN, this.handler);
        app.ringPlayer.setActive(true);
        refreshProfile();

        boolean loaded = centerPage.loaded;
        if (loaded) {
            handleLaunchIntent();
        } else {
            Message msg = handler.obtainMessage(EventType.OPEN.ordinal());
            if (msg != null) {
                handler.sendMessageDelayed(msg, 10);
            }
        }
    }

    /**
     * Maps a virtual page count onto a few shared View instances. Example with 4 pages: getCount
     * is 80 and position 41 maps to index 41 % 4 = 1, the contact page.
     */
    public class CenterPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private int currentPosition = 0;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A negative position is mirrored to a positive one before the modulo, so the index is
            // never negative.
            if (position < 0) {
                position = -position;
            }
            int i = position % pageViews.size();
            View v = pageViews.get(i);
            // Removing the view and then re-adding it keeps each shared view attached to the
            // container exactly once, even when two nearby positions map to the same index.
            container.removeView(v);
            container.addView(v, -1);

            Logger.logDebug(appName, "remove_view pos:" + position + ",tag:"
                    + (String) v.getTag());
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Stored as a page index rather than a pager position; in this class it is used only
            // in the log line.
            currentPosition = position % pageViews.size();
            super.setPrimaryItem(container, position, object);
        }

        // 页数取页面数的倍数，实现循环翻页
        @Override
        public int getCount() {
            // setupPages starts at size × 10, the middle of this range. With 4 pages the start is
            // position 40 of 0 to 79, which leaves about ten full cycles of swiping in each
            // direction.
            return pageViews.size() * 20;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position < 0) {
                position = -position;
            }

            int i = position % pageViews.size();
            View v = pageViews.get(i);
            container.removeView(v);
            container.addView(v, -1);

            Logger.logDebug(appName, "add_view pos:" + position + ",tag:"
                    + (String) v.getTag() + " cur_pos:" + currentPosition);
            return v;
        }
    }

    /**
     * Moves to the clicked tab inside the current cycle. Example with 4 pages: current item 42
     * gives base 40, and tab 3 gives 43. Because of this the pager never jumps back to the middle
     * of its range.
     */
    class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position,
                                long arg3) {
            menuAdapter.setSelected(position);

            int current_page = bodyPager.getCurrentItem();
            int basePage = current_page - (current_page % pageViews.size());
            int offPage = basePage + position;
            Logger.logDebug(appName, "AcitivtyMain ShowViewIndex:" + offPage);
            bodyPager.setCurrentItem(offPage, false);
        }
    }

    protected void dispatchCenterMessage(Message msg) {
        centerPage.onListLoaded(msg);
    }

    protected void setTabBadge(int menuIndex, boolean refresh) {
        // The icon is rebuilt from the base icon on every call and the new_msg overlay is added
        // only when refresh is true, so passing false clears the badge.
        // Index 3 is the Apps tab, which is the last tab when the panel tab is hidden.
        int[] icons = app.isNotHidden() ? menuIconsReduced : menuIconsFull;
        // Clamps an out-of-range index to the last tab. With three icons, index 3 becomes 2; index
        // 0 is unchanged.
        menuIndex = Math.min(menuIndex, icons.length - 1);
        Bitmap bitmap = bitmapHelper.getIcon(icons[menuIndex]);
        if (refresh == true) {
            bitmap = bitmapHelper.overlay(bitmap,
                    bitmapHelper.getIcon(R.mipmap.new_msg));
        }
        menuAdapter.setIcon(menuIndex, bitmap);
    }

    protected void onNewMsgBadge(Message msg) {
        setTabBadge(0, true);
    }

    /**
     * Cell height is the pixel height of the decoded menu_msg bitmap, and cell width is the
     * display width divided by the tab count (for example 1080 px over 4 tabs gives 270). The tab
     * arrays are picked by the same isNotHidden() test that setupPages uses.
     */
    protected void setupMenuGrid() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.menu_msg);
        int menuHeight = bitmap.getHeight();
        int[] menuIconLargeArr = menuIconsFull;
        int[] menuTitleIdArr = menuTitlesFull;

        if (app.isNotHidden() != false) {
            menuIconLargeArr = menuIconsReduced;
            menuTitleIdArr = menuTitlesReduced;
        }

        // Update grid
        menuGrid.setNumColumns(menuIconLargeArr.length);
        // A ColorDrawable of 0 is fully transparent, so the grid draws no default selection
        // highlight and the adapter's selected state is what shows.
        menuGrid.setSelector(new ColorDrawable(0));
        int menuWidth = this.getWindowManager().getDefaultDisplay().getWidth()
                / menuIconLargeArr.length;

        Drawable d = getResources().getDrawable(R.drawable.view_menu_bkg_sel);
        // 菜单数据
        String[] menuTitleArr = new String[menuTitleIdArr.length];

        for (int i = 0; i < menuTitleIdArr.length; i++) {
            menuTitleArr[i] = this.getString(menuTitleIdArr[i]);
        }

        menuAdapter = new MainMenuAdapter(this, menuIconLargeArr, menuTitleArr,
                menuWidth, menuHeight, d);

        menuGrid.setAdapter(menuAdapter);
        menuGrid.setOnItemClickListener(new MenuItemClickListener());
        // sync selected at last
        menuAdapter.setSelected(0);
    }

    /**
     * The null check covers a delayed OPEN message that arrives after onDestroy. While the center
     * list is still loading, the method re-posts itself every 10 ms and returns without touching
     * the intent.
     */
    protected void handleLaunchIntent() {
        if (centerPage == null) {
            return;
        }
        boolean loaded = centerPage.loaded;
        if (!loaded) {
            Message msg = handler.obtainMessage(EventType.OPEN.ordinal());
            if (msg != null) {
                handler.sendMessageDelayed(msg, 10);
            }
            return;
        }
        Intent intent = this.getIntent();


        // Each launch extra is removed as soon as it is read, so a later resume with the same
        // intent does not act on it again. Only the first matching branch runs, in this order:
        // xid, wxid, uct with guid, aid, sysmsg.
        String openSession = intent.getStringExtra("xid");
        intent.removeExtra("xid");

        String openWebChat = intent.getStringExtra("wxid");
        intent.removeExtra("wxid");

        String openSystem = intent.getStringExtra("sysmsg");
        intent.removeExtra("sysmsg");

        String openAlarm = intent.getStringExtra("aid");
        intent.removeExtra("aid");

        int openAppType = intent.getIntExtra("uct", 0);
        intent.removeExtra("uct");
        String openAppGuid = intent.getStringExtra("guid");
        intent.removeExtra("guid");

        if (openSession != null && openSession.length() > 0) {
            Logger.logVerbose(appName, "MainActivity try to start chat xid:"
                    + openSession);
            Bundle bundle = new Bundle();
            bundle.putString("xid", openSession);
            bundle.putString("resume", "1");

            // The session is not opened directly; it is posted to the handler with resume "1".
            Message msg = handler.obtainMessage(EventType.MSG_OPEN_SESSION_XID.ordinal());
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else if (openWebChat != null && openWebChat.length() > 0) {
            Logger.logVerbose(appName, "MainActivity try to start webchat wxid:"
                    + openWebChat);
            Bundle bundle = new Bundle();
            bundle.putString("wxid", openWebChat);
            bundle.putString("resume", "1");

            Message msg = handler.obtainMessage(EventType.MSG_OPEN_WEBCHAT.ordinal());
            msg.setData(bundle);
            handler.sendMessage(msg);
            boolean refresh = centerPage.isItemMatch(30,
                    openWebChat);
            setTabBadge(0, refresh);
        } else if (openAppType != 0 && openAppGuid != null && openAppGuid.length() > 0) {
            Logger.logVerbose(appName,
                    "MainActivity try to open UserContentType:" + openAppType);

            int uct = 0;
            String guid = null;
            // Launch types 8, 6, 19 and 16 map to user-content types 100, 110, 120 and 130, each
            // with a fixed guid. Any other launch type returns without doing anything.
            if (openAppType == 8) {
                uct = 100;
                guid = "a03ea6be3e594fc886fa958267cf31bc";
            } else if (openAppType == 6) {
                uct = 110;
                guid = "05325427338140179aac84b9f36897fa";
            } else if (openAppType == 19) {
                uct = 120;
                guid = "410dc11e7e0b4c409798c490c05789e9";
            } else if (openAppType == 16) {
                uct = 130;
                guid = "f96a6c7fdee34c5390500ed7f9a66150";
            }
            if (uct == 0) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("guid", guid);
            bundle.putInt("type", uct);

            Message msg = new Message();
            msg.setData(bundle);
            openUserContent(msg);
        } else if (openAlarm != null && openAlarm.length() > 0) {
            Logger.logVerbose(appName,
                    "MainActivity try to alarm remind rid:" + openAlarm);
            // The "type" extra defaults to 6. A prefix string is added only for types 6 and 19,
            // and the title follows it.
            String title = intent.getStringExtra("title");
            int type = intent.getIntExtra("type", 6);

            StringBuilder text = new StringBuilder();
            if (type == 6) {
                text.append(getString(R.string.msg_remind));
            } else if (type == 19) {
                text.append(getString(R.string.msg_msgsign));
            }
            text.append(title);

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage(text.toString());
            dlgAlert.setNegativeButton(R.string.comm_close,
                    new CancelDialogListener(this));
            dlgAlert.create().show();
        } else if (openSystem != null) {
            Logger.logVerbose(appName, "MainActivity try to open sysmsg list");
            Intent inner = new Intent(this, ActivitySysMsg.class);
            startActivity(inner);

            boolean refresh = centerPage.isItemMatch(
                    40,
                    "208c56cc5dc34dcaa864f51b4a5428f0");
            setTabBadge(0, refresh);
        }
    }

    protected void refreshProfile() {
        // When no current MessageInfo exists, the avatar comes from the presence state, the name
        // view shows the status text, and the signature view is left as it was.
        MessageInfo settingUser = app.fileTransfer.currentMessage;
        String descStatus = "";
        if (settingUser == null) {
            Bitmap avatar = bitmapHelper.getPresenceIcon(app.userSettings.state);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(
                    app.getResources(), avatar);
            avatarView.setImageDrawable(bitmapDrawable);

            descStatus = app.getUserStatusText();
            nameView.setText(descStatus);
            return;
        }
        String[] array = this.getResources().getStringArray(R.array.user_status);

        // 个人头像
        Bitmap avatar = bitmapHelper.getPresenceAvatar(settingUser);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(app.getResources(),
                avatar);
        avatarView.setImageDrawable(bitmapDrawable);

        // 显示昵称
        nameView.setText(settingUser.describe(array[app.userSettings.state]));

        // 显示签名
        signView.setText(settingUser.signature);
    }

    /**
     * Pages are added in tab order: center, contacts, the panel only when isNotHidden() is false,
     * extend, and the web message page only when bit 0x40 of imUid is set. That last page has no
     * tab in the grid, so it adds a pager page beyond the tab count. Each page is created only if
     * its field is null.
     */
    protected void setupPages() {
        // Comp center page
        if (centerPage == null) {

            centerPage = new CenterListView(app, this, bitmapHelper);

            centerPage.setTag(new String("vCenter"));
            registerForContextMenu(centerPage.listView);
        }
        pageViews.add(centerPage);

        // Comp contact page
        if (commPage == null) {
            commPage = new ContactListView(this.app, this.bitmapHelper,
                    this);
            commPage.setTag(new String("vCom"));
        }

        pageViews.add(commPage);

        // Comp panel page
        if (app.isNotHidden() == false) {
            if (panelPage == null) {
                panelPage = new PanelPage(this.app, this.bitmapHelper, this);
                panelPage.setTag(new String("vPanel"));
            }

            pageViews.add(panelPage);
        }

        // Comp extend page
        if (extendPage == null) {
            extendPage = new ExtendMenuView(this.app, this.bitmapHelper,
                    this);
            extendPage.setTag(new String("vExtend"));
            extendPage.setPadding(0, 30, 0, 30);
        }

        pageViews.add(extendPage);

        if ((app.imUid & 0x40) != 0) {
            if (webMsgPage == null) {
                webMsgPage = new WebMsgPage(app, bitmapHelper, this);
                webMsgPage.setTag(new String("vWebMsg"));
            }

            pageViews.add(webMsgPage);
        } else {
            webMsgPage = null;
        }

        // The pager starts at size × 10, which is index 0 of a middle cycle, so the center page
        // shows first and the user can swipe in either direction.
        bodyPager.setOffscreenPageLimit(1);
        bodyPager.setOnPageChangeListener(pageChangeListener);
        bodyPager.setAdapter(new CenterPagerAdapter());
        bodyPager.setCurrentItem(pageViews.size() * 10, false);

        // 更新所有列表
        centerPage.refresh();
        commPage.reloadContacts();
        if (panelPage != null) {
            panelPage.refresh();
        }

        extendPage.reloadMenu();
    }

    /**
     * The message tab badge follows whether the center list reports any unread item.
     */
    protected void showMessageList() {
        boolean showNewMsg = centerPage.hasUnread();
        setTabBadge(0, showNewMsg);
    }

    protected void refreshCenterBadge(Message msg) {
        // Only arg2 is read: 1 shows the badge on the message tab and any other value clears it.
        boolean display = msg.arg2 == 1;
        setTabBadge(0, display);
    }

    /**
     * A notification is raised only for a message that is not visible and was not sent by the
     * logged-in user. For a non-empty pair chat id the sender is passed to the contact page. This
     * method can set the badge but never clears it.
     */
    protected void onIncomingMessage(Message msg) {
        Message2 wrapper = (Message2) msg.obj;

        // Set unread badge
        int flag = wrapper.status & 2;
        boolean notify = wrapper.visible == false
                && wrapper.senderId != app.loginStamp;

        if (notify) {
            if (Fun.PairUtil.isEmptyPair(wrapper.chatId) == false) {
                // Single chat
                commPage.isSelectedUid(wrapper.senderId);
            }
            setTabBadge(0, true);
        }
    }

    protected void onExtendRefresh(Message msg) {
        extendPage.reloadMenu();
    }

    /**
     * The chat is started before the center item is matched with type 20, and the badge is set
     * from that match.
     */
    protected void openChat(String chatId) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("xid", chatId);
        startActivity(intent);

        boolean refresh = centerPage.isItemMatch(
                20, chatId);
        setTabBadge(0, refresh);
    }

    /**
     * normalizeSelection rewrites both buffers in place. The method returns when both results are
     * empty, or when there is no department and the staff string has fewer than two ";"-separated
     * parts. For example, "a;b" continues but "a" returns. It also returns if makeXid yields an
     * empty id.
     */
    protected void openDeptStaffChat(String dept, String staff) {
        if (dept == null || staff == null) {
            return;
        }

        StringBuffer groupName = new StringBuffer(dept);
        StringBuffer staffName = new StringBuffer(staff);

        app.fileTransfer.normalizeSelection(groupName, staffName);

        String normalname = groupName.toString();
        String normalperson = staffName.toString();

        if (normalname.length() <= 0 && normalperson.length() <= 0) {
            return;
        }

        if (normalname.length() <= 0) {
            String[] array = Fun.splitString(normalperson, ";");
            if (array.length <= 1) {
                return;
            }
        }
        String chatId = Fun.PairUtil.makeXid(normalname, normalperson);
        if (chatId.length() <= 0) {
            return;
        }

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("xid", chatId);
        intent.putExtra("dept", normalname);
        intent.putExtra("member", normalperson);
        startActivity(intent);

        boolean refresh = centerPage.isItemMatch(
                20, chatId);
        setTabBadge(0, refresh);
    }

    /**
     * Redraws the header from the current MessageInfo and user state.
     */
    void onProfileChanged(Message msg) {
        refreshProfile();
    }
}
