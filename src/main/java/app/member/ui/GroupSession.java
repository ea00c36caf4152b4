/*
 * Shows a three-column grid menu whose taps either post messages to the handler registered for
 * PageType.MAIN or start activities directly from the hosting context. Entries carry ids. The
 * fixed ITEM_* constants index the parallel text and icon arrays, and entries built from
 * app.pendingList get ids from ITEM_QUIT + 1 upward; onItemClick maps both ranges back to an
 * action. Badges on four entries mirror pending flags in app.cacheManager: refreshBadges pulls the
 * flags in, and the public open methods clear one flag, redraw its badge and report what is still
 * pending. Logout and quit go through a confirmation dialog before the QUIT message is posted.
 */
package app.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.member.adapter.MenuAdapter;
import app.session.ImgManager;
import dialog.DialogUtils;
import app.data.AppConfig.EventType;
import app.data.AppConfig.PageType;
import app.data.MenuItem2;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.externView.ActivitySetting;
import com.nortenix.nortenix.externView.ShareFileActivity;
import com.nortenix.nortenix.externView.TransActivity;
import com.nortenix.nortenix.userContent.AnnounceActivity;
import com.nortenix.nortenix.userContent.MailActivity;
import com.nortenix.nortenix.userContent.MsgSignActivity;
import com.nortenix.nortenix.userContent.RemindActivity;

import java.util.ArrayList;

public class GroupSession extends GridView implements AdapterView.OnItemClickListener {

    /**
     * Menu ids, used as indexes into menuTextIds and menuIconIds and as the ids given to
     * MenuAdapter, so the values 0 to 8 must stay in step with the order of both arrays.
     */
    private static int ITEM_CARD = 0;
    private static int ITEM_REMIND = 1;
    private static int ITEM_MSGSIGN = 2;
    private static int ITEM_MAIL = 3;
    private static int ITEM_SHARE = 4;
    private static int ITEM_TRANS = 5;
    private static int ITEM_SETTING = 6;
    private static int ITEM_LOGOUT = 7;
    private static int ITEM_QUIT = 8;

    /**
     * Label resources indexed by ITEM_* id: nine entries, one per fixed id, so this array must
     * change together with menuIconIds and the constants.
     */
    private int menuTextIds[] = {
                R.string.extend_announce,
                R.string.extend_remind,
                R.string.extend_msgsign,
                R.string.extend_immail,
                R.string.extend_share,
                R.string.extend_trans,
                R.string.extend_setting,
                R.string.extend_logout,
                R.string.extend_quit
    };

    /**
     * Base icons indexed by ITEM_* id. setBadge reloads the bare icon from here on every call,
     * which is what lets a badge be removed again.
     */
    private int menuIconIds[] = {
                R.mipmap.announce,
                R.mipmap.remind,
                R.mipmap.msgsign,
                R.mipmap.immail,
                R.mipmap.sharefile,
                R.mipmap.trans,
                R.mipmap.config,
                R.mipmap.logout,
                R.mipmap.quit
    };

    private IMApplication app;
    private Context context;
    private ImgManager imageHelper;
    private MenuAdapter menuAdapter;

    // constructor
    public GroupSession(IMApplication context, ImgManager aHelper, Context theContext) {
        super(theContext);

        app = context;
        this.context = theContext;
        this.imageHelper = aHelper;

        // The view handles its own taps, spaces rows by 60 pixels and lays entries out in three
        // columns.
        setOnItemClickListener(this);
        setVerticalSpacing(60);
        setNumColumns(3);

        // menuAdapter holds every menu row; reloadMenu fills it and setBadge swaps a row's bitmap
        // in it.
        menuAdapter = new MenuAdapter(app, imageHelper, theContext);
        setAdapter(menuAdapter);

        app.chatManager = null;
    }

    // 公告消息
    private void openCardPage(){
        // Posts MSG_OPEN_UCC to the main page with a fixed guid and type 100; if no main handler
        // is registered the tap is dropped. The three openGuid methods below repeat this with
        // types 110, 120 and 130, reached from the remind, msgsign and mail entries.
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        Bundle data = new Bundle();
        data.putString("guid", "a03ea6be3e594fc886fa958267cf31bc");
        data.putInt("type", 100);
        Message msg = handler.obtainMessage(EventType.MSG_OPEN_UCC.ordinal());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // 邮件
    private void openGuid130Page(){
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        Bundle data = new Bundle();
        data.putString("guid", "f96a6c7fdee34c5390500ed7f9a66150");
        data.putInt("type", 130);
        Message msg = handler.obtainMessage(EventType.MSG_OPEN_UCC.ordinal());
        msg.setData(data);
        handler.sendMessage(msg);
    }

     // 信息签办
    private void openGuid120Page(){
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        Bundle data = new Bundle();
        data.putString("guid", "410dc11e7e0b4c409798c490c05789e9");
        data.putInt("type", 120);
        Message msg = handler.obtainMessage(EventType.MSG_OPEN_UCC.ordinal());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // 提醒
    private void openGuid110Page(){
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        Bundle data = new Bundle();
        data.putString("guid", "05325427338140179aac84b9f36897fa");
        data.putInt("type", 110);
        Message msg = handler.obtainMessage(EventType.MSG_OPEN_UCC.ordinal());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // 退出重登录
    private void confirmRelogin(){
          // Passes quit = false, so the OK button leads to requestRelogin.
          showConfirmDialog(context.getString(R.string.comm_warning),
                            context.getString(R.string.comm_str_relogin_confirm),false);
    }

    private void requestRelogin(){
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        // QUIT goes out with arg1 0 here and with arg1 1 from requestQuit, so the main handler can
        // tell relogin from a full quit only by arg1.
        handler.sendMessage(handler.obtainMessage(EventType.QUIT.ordinal(), 0, 0));
    }

    private void confirmQuit(){
        // quit = true routes the OK button to requestQuit.
        showConfirmDialog(context.getString(R.string.comm_warning),
                          context.getString(R.string.comm_str_quit_confirm), true);
    }

    private void requestQuit(){
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        handler.sendMessage(handler.obtainMessage(EventType.QUIT.ordinal(), 1, 0));
    }

    // 系统设置
    private void openSetting(){
        // The cast needs theContext from the constructor to be an Activity; otherwise it throws
        // ClassCastException after the activity has already been started. The fade pair replaces
        // the default transition. openShareFile and openTrans follow the same steps.
        Intent i = new Intent(context, ActivitySetting.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

     // 共享文件功能
    private void openShareFile(){
        Intent i = new Intent(context,ShareFileActivity.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // 票据填充
    private void openTrans(){
        Intent i = new Intent(context, TransActivity.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    // 公告管理功能
    public boolean openAnnounce(){
        // Starts AnnounceActivity, then clears pending flag 8 and the badge on ITEM_CARD, the same
        // pair refreshBadges reads for that entry. The return value is hasPending() taken after
        // the clear, so it reflects any other flags still set. onItemClick does not call this; a
        // tap on the card entry goes through openCardPage.
        Intent i = new Intent(context, AnnounceActivity.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        app.cacheManager.setPending(8, false);

        setBadge(ITEM_CARD, false);

        return app.cacheManager.hasPending();
    }

    public void clearPendingItem(){
        app.chatManager = null;
    }



    /*
    *  邮件管理功能
    */
    public boolean openMail(){
        // onItemClick does not call this either: a tap on the mail entry goes to openGuid130Page.
        // Flag 16 pairs with ITEM_MAIL, matching refreshBadges.
        Intent i = new Intent(context, MailActivity.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        app.cacheManager.setPending(16, false);

        setBadge(ITEM_MAIL, false);

        return app.cacheManager.hasPending();
    }

    public void reloadMenu() {
        // Runs before the getString calls below, which read every label.
        Fun.setConfigLocale(context, app.config.language, app.config.languageCode);
        int itemCount = 0;
        // Rows are cleared first so repeated calls rebuild the menu rather than append to it.
        menuAdapter.clearItems();

        // 这些菜单是固定的: ID = 0, 1, ... , n
        for (int j = 0; j <= ITEM_TRANS; j++)
        	menuAdapter.addItem(j, menuIconIds[j], context.getString(menuTextIds[j]), itemCount);

        // 添加扩展功能
        ArrayList<MenuItem2> pendingList = app.pendingList;
        if (pendingList != null) {
            // Extra entries are numbered from ITEM_QUIT + 1 so they never clash with fixed ids.
            // With two pending items the grid order is ids 0 to 5, then 9, 10, then 6, 7, 8. A
            // null list just leaves them out.
            int id = ITEM_QUIT + 1;
            for (MenuItem2 item : pendingList) {
                menuAdapter.addExtraItem(id++, item.iconRes, item.title, itemCount);
            }
        }

        // 结束的功能: 系统设置, 退出重登录, 退出
        for (int j = ITEM_SETTING; j <= ITEM_QUIT; j++)
            menuAdapter.addItem(j, menuIconIds[j], context.getString(menuTextIds[j]), itemCount);

        // A single notify after all adds, so the grid redraws once for the whole rebuild.
        menuAdapter.notifyDataSetChanged();
    }

    public boolean openMsgSign(){
        // Same steps as openMail, with flag 19 paired with ITEM_MSGSIGN; the msgsign tile reaches
        // openGuid120Page instead.
        Intent i = new Intent(context, MsgSignActivity.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        app.cacheManager.setPending(19, false);

        setBadge(ITEM_MSGSIGN, false);

        return app.cacheManager.hasPending();
    }

    public boolean openRemind(){
        // Same steps with flag 6 paired with ITEM_REMIND; the remind tile reaches openGuid110Page
        // instead.
        Intent i = new Intent(context, RemindActivity.class);
        context.startActivity(i);
        Activity activity = (Activity)context;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        app.cacheManager.setPending(6, false);

        setBadge(ITEM_REMIND, false);

        return app.cacheManager.hasPending();
    }


    // ==========================================================
    //
    // 更新各项功能模块
    //
    // ==========================================================
    public void refreshBadges(int type) {
        // Each type code picks one entry and its cacheManager flag: 8 card, 6 remind, 19 msgsign,
        // 16 mail. Any other value than these and 0xFF changes nothing.
        if(type == 8) {
            setBadge(ITEM_CARD, app.cacheManager.isPending(8));
        }
        else if(type == 6) {
            setBadge(ITEM_REMIND, app.cacheManager.isPending(6));
        }
        else if(type == 19) {
            setBadge(ITEM_MSGSIGN, app.cacheManager.isPending(19));
        }
        else if(type == 16) {
            setBadge(ITEM_MAIL, app.cacheManager.isPending(16));
        }
        // A separate if rather than part of the chain, but 0xFF equals none of the single codes,
        // so only one branch runs per call.
        if(type == 0xFF) { // 全部信息
            setBadge(ITEM_CARD, app.cacheManager.isPending(8));
            setBadge(ITEM_REMIND, app.cacheManager.isPending(6));
            setBadge(ITEM_MSGSIGN, app.cacheManager.isPending(19));
            setBadge(ITEM_MAIL, app.cacheManager.isPending(16));
        }
    }


    // 提示警示信息
    //
    protected void showConfirmDialog(String title, String msg, final boolean quit) {
        // Both buttons cancel the dialog first; only OK goes on to post the QUIT message.
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.cancel();
                if (quit) requestQuit();
                         else requestRelogin();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.cancel();
            }
        };

        AlertDialog.Builder builder = DialogUtils.buildMessageDialog(context, title, msg);
        builder.setPositiveButton(R.string.comm_ok, confirmListener);
        builder.setNegativeButton(R.string.comm_cancel, cancelListener);
        // The cast to Activity has the same precondition as in the open methods.
        DialogUtils.showDialog((Activity)this.context, builder);
    }

    public void openExtraPanel(MenuItem2 item){
        // Returns without doing anything when no main handler is registered.
        Handler handler = app.getHandler(PageType.MAIN);
        if(handler == null) return;

        // item.url is parsed once and sent as the message object in both branches.
        Uri uri = Uri.parse(item.url);

        // 扩展功能使用原生Activity页面来打开
        //
        if(item.openActivity) {
            // This branch sends only the Uri, with no title, cookie or auth data.
            Message msg = handler.obtainMessage(EventType.MSG_OPEN_ACTIVITY.ordinal(), uri);
            handler.sendMessage(msg);
            return;
        }

        Bundle data = new Bundle();
        data.putString("url", item.url);
        data.putString("title", item.title);
        // The cookie is added only when item.withCookie is set, while param always carries
        // app.getAuthParams().
        if (item.withCookie) data.putString("cookie", app.buildCookie(true, false));
        data.putString("param", app.getAuthParams());
        Message msg = handler.obtainMessage(EventType.MSG_OPEN_COMPANEL.ordinal(), uri);
        msg.setData(data);
        handler.sendMessage(msg);
    }


    /**
     * 功能项目单击
     */
    @Override
    public void onItemClick(AdapterView arg0, View view, int pos, long id) {
       // 获取item信息
       MenuAdapter.MenuItemData info = (MenuAdapter.MenuItemData)menuAdapter.getItem(pos);
       // type is matched against the ITEM_* ids. Fixed ids dispatch below: card, remind, msgsign
       // and mail by message to the main page; share, trans and setting by starting an activity;
       // logout and quit only through a confirmation. Larger ids are extra entries.
       int index = info.type;
       int id1 = ITEM_QUIT;

       // Ids above ITEM_QUIT select an entry of app.pendingList by offset. Id 9 leaves index 1,
       // which the first --index drops to 0, so the first entry opens; id 10 opens the second.
       // This matches the numbering in reloadMenu, so the list must not change between a reload
       // and a tap.
       if(index > id1) {
           index -= id1;
           for(MenuItem2 item : (ArrayList<MenuItem2>)app.pendingList) {
               if(--index <= 0) {
                   openExtraPanel(item);
                   break;
               }
           }
           // Extra ids never fall through to the fixed dispatch, whether or not an entry matched.
           return;
       }

       // 通用功能
       if (index == ITEM_CARD)  openCardPage();
       else if (index == ITEM_REMIND)  openGuid110Page();
       else if (index == ITEM_MSGSIGN) openGuid120Page();
       else if (index == ITEM_MAIL)  openGuid130Page();
       else if (index == ITEM_SHARE) openShareFile();
       else if (index == ITEM_TRANS) openTrans();
       else if (index == ITEM_SETTING) openSetting();
       else if (index == ITEM_LOGOUT) confirmRelogin();
       else if (index == ITEM_QUIT) confirmQuit();
    }


    /**
     * 设置Menu
     *
     */
    protected void setBadge(int id, boolean pending) {
        // id indexes menuIconIds, so only the fixed ids 0 to 8 are valid. The bare icon is fetched
        // anew each time, and new_msg is overlaid only when pending, so false restores the plain
        // icon.
        Bitmap bmp = imageHelper.getResourceBitmap(menuIconIds[id]);
        if(pending) {
                Bitmap pic = imageHelper.getResourceBitmap(R.mipmap.new_msg);
                bmp = imageHelper.overlay(bmp, pic);
        }

        menuAdapter.setItemBadge(id, bmp);
    }
}
