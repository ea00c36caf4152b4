/*
 * Builds the three-column extension menu grid and turns taps on it into actions. reloadMenu fills
 * the ExtendAdapter with fixed items, then one item per entry of app.sessionList, then the
 * setting, logout and quit items. onItemClick dispatches on each item's own position value, so a
 * session resolves by counting past quitId. Actions post a message to the application's MAIN
 * handler, start an activity with a fade transition, or show a confirm dialog. Badge state comes
 * from app.syncManager flags and is drawn by overlaying a new-message icon on the item's base
 * icon.
 */
package com.nortenix.nortenix.mainView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.session.ImageManager;

import com.nortenix.globalData.ChatSession;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.externView.ActivitySetting;
import com.nortenix.nortenix.externView.ExtendAdapter;
import com.nortenix.nortenix.externView.ShareFileActivity;
import com.nortenix.nortenix.externView.TransActivity;
import com.nortenix.nortenix.userContent.AnnounceActivity;
import com.nortenix.nortenix.userContent.MailActivity;
import com.nortenix.nortenix.userContent.MsgSignActivity;
import com.nortenix.nortenix.userContent.RemindActivity;

import java.util.ArrayList;

public class ExtendMenuView extends GridView implements AdapterView.OnItemClickListener {
    /**
     * Item index constants used by iconIds/labelIds, the adapter and onItemClick; values 0–8 index
     * both arrays, and session items are numbered from quitId + 1 upward.
     */
    private static int announceId = 0;
    private static int remindId = 1;
    private static int msgSignId = 2;
    private static int mailId = 3;
    private static int shareId = 4;
    private static int transId = 5;
    private static int settingId = 6;
    private static int logoutId = 7;
    private static int quitId = 8;

    /**
     * Entry i is the icon for item index i, so this array and labelIds must keep the same order as
     * the index constants.
     */
    private int[] iconIds = new int[]{
        R.mipmap.announce,
        R.mipmap.remind,
        R.mipmap.msgsign,
        R.mipmap.immail,
        R.mipmap.sharefile,
        R.mipmap.trans,
        R.mipmap.config,
        R.mipmap.logout,
        R.mipmap.quit};
    private int[] labelIds = new int[]{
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

    private IMApplication app;
    private ImageManager bitmapLoader;
    private Context context;
    private ExtendAdapter menuAdapter;

    /**
     * The context is cast to Activity in several methods, so it must be an Activity rather than an
     * application context.
     */
    public ExtendMenuView(IMApplication app, ImageManager loader, Context context){
        super(context);
        this.app = app;
        this.context = context;
        this.bitmapLoader = loader;
        this.setOnItemClickListener(this);

        // Spacing is in pixels; with three columns the nine fixed items fill three rows when there
        // are no sessions.
        this.setVerticalSpacing(60);
        this.setNumColumns(3);
        // The constructor adds no items; they appear only after reloadMenu is called.
        menuAdapter =  new ExtendAdapter(app, loader, context);
        this.setAdapter(menuAdapter);

        // Clears the application's externView reference, the same reset that resetCache performs.
        this.app.externView = null;
    }

    /**
     * Posts MSG_OPEN_UCC with a fixed guid and type 100 to the main handler for the announce item.
     * If no main handler is registered, the tap does nothing.
     */
    private void openUccType100(){
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("guid", "a03ea6be3e594fc886fa958267cf31bc");
        bundle.putInt("type", 100);
        Message message = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_UCC.ordinal());
        message.setData(bundle);
        handler.sendMessage(message);

    }

    /**
     * Same as openUccType100 but with type 130, used by the mail item.
     */
    private void openUccType130(){
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("guid", "f96a6c7fdee34c5390500ed7f9a66150");
        bundle.putInt("type", 130);
        Message message = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_UCC.ordinal());
        message.setData(bundle);
        handler.sendMessage(message);

    }
    /**
     * Same as openUccType100 but with type 120, used by the message sign item.
     */
    private void openUccType120(){
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("guid", "410dc11e7e0b4c409798c490c05789e9");
        bundle.putInt("type", 120);
        Message message = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_UCC.ordinal());
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Same as openUccType100 but with type 110, used by the remind item.
     */
    private void openUccType110(){
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("guid", "05325427338140179aac84b9f36897fa");
        bundle.putInt("type", 110);
        Message message = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_UCC.ordinal());
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Shows the confirm dialog with isQuit false, so its confirm listener is built for the logout
     * path.
     */
    private void confirmRelogin(){
        showConfirmDialog(context.getString(R.string.comm_warning),
                context.getString(R.string.comm_str_relogin_confirm), false);
    }

    /**
     * Posts QUIT with arg1 0. Only arg1 tells this message apart from sendQuit's, which carries 1.
     */
    final void sendLogout(){
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Message message = handler.obtainMessage(GlobalConfig.EventType.QUIT.ordinal(), 0, 0);
        handler.sendMessage(message);
    }

    /**
     * Shows the confirm dialog with isQuit true, so its confirm listener is built for the quit
     * path.
     */
    private void confirmQuit(){
        showConfirmDialog(context.getString(R.string.comm_warning),
                context.getString(R.string.comm_str_quit_confirm), true);
    }

    final void sendQuit(){
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Message message = handler.obtainMessage(GlobalConfig.EventType.QUIT.ordinal(), 1, 0);
        handler.sendMessage(message);
    }

    /**
     * Every activity helper casts context to Activity for overridePendingTransition, which swaps
     * the default animation for this start only.
     */
    private void openSetting(){
        Intent intent = new Intent(context, ActivitySetting.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openShareFile(){
        Intent intent = new Intent(context, ShareFileActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openTrans(){
        Intent intent = new Intent(context, TransActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Opens the mail screen, then clears flag 16 and the mail badge. It returns hasAnyFlag() read
     * after the clear, so it is true only if some other notification flag is still set.
     */
    public boolean openMail(){
        Intent intent = new Intent(context, MailActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // 16: mail notification type
        app.syncManager.setFlag(16, false);
        this.setBadge(mailId, false);
        return app.syncManager.hasAnyFlag();
    }

    /**
     * Same pattern as openMail for flag 19 and the message sign badge. onItemClick does not call
     * this; the grid item goes through openUccType120 instead.
     */
    public boolean openMsgSign(){
        Intent intent = new Intent(context, MsgSignActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // 19: message sign notification type
        app.syncManager.setFlag(19, false);
        this.setBadge(msgSignId, false);
        return app.syncManager.hasAnyFlag();
    }

    /**
     * Same pattern as openMail for flag 6 and the remind badge. The grid tap for remind goes
     * through openUccType110 instead.
     */
    public boolean openRemind(){
        Intent intent = new Intent(context, RemindActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // 6: remind notification type
        app.syncManager.setFlag(6, false);
        this.setBadge(remindId, false);
        return app.syncManager.hasAnyFlag();
    }

    /**
     * Same pattern as openMail for flag 8 and the announce badge. The grid tap for announce goes
     * through openUccType100 instead.
     */
    public boolean openAnnounce(){
        Intent intent = new Intent(context, AnnounceActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // 8: announce notification type
        app.syncManager.setFlag(8, false);
        this.setBadge(announceId, false);
        return app.syncManager.hasAnyFlag();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses the item's position field, not the grid slot, because reloadMenu places
        // session items between trans and setting but numbers them above quitId.
        ExtendAdapter.ExtendItem item = (ExtendAdapter.ExtendItem) menuAdapter.getItem(position);
        int index = item.position;
        // Example: index 10 gives linkIndex 2; the first session decrements it to 1 and is
        // skipped, and the second decrements it to 0 and is opened. Index 9 opens the first
        // session. If the list is shorter than linkIndex, nothing opens.
        if(index > quitId){
            int linkIndex = index - quitId;
            for(ChatSession session : app.sessionList){
                if(--linkIndex <= 0) {
                    openExtraLink(session);
                    break;
                }
            }
            return;
        }

        // Indices 0–3 open UCC views through the main handler, 4–6 start activities, and 7 and 8
        // ask for confirmation first.
        if (index == announceId) {
            openUccType100();
        }else if(index == remindId){
            openUccType110();
        }else if(index == msgSignId){
            openUccType120();
        }else if(index == mailId){
            openUccType130();
        }else if(index == shareId){
            openShareFile();
        }else if(index == transId){
            openTrans();
        }else if(index == settingId){
            openSetting();
        }else if(index == logoutId){
            confirmRelogin();
        }else if(index == quitId){
            confirmQuit();
        }

    }


    /**
     * Any notify type other than 255, 8, 6, 19 or 16 changes no badge.
     */
    public void updateBadge(int notifyType){

        // 255 refreshes all badges; 8 announce, 6 remind, 19 message sign, 16 mail
        if(notifyType == 255){
            setBadge(announceId, app.syncManager.getFlag(8));
            setBadge(remindId, app.syncManager.getFlag(6));
            setBadge(msgSignId, app.syncManager.getFlag(19));
            setBadge(mailId, app.syncManager.getFlag(16));
            return;
        }

        if(notifyType == 8)
            setBadge(announceId, app.syncManager.getFlag(8));
        else if(notifyType == 6)
            setBadge(remindId, app.syncManager.getFlag(6));
        else if(notifyType == 19)
            setBadge(msgSignId, app.syncManager.getFlag(19));
        else if(notifyType == 16)
            setBadge(mailId, app.syncManager.getFlag(16));

    }

    /**
     * Rebuilds the grid in display order: items 0–5 (announce through trans), then sessions
     * numbered from quitId + 1, then items 6–8. With two sessions the indices run
     * 0,1,2,3,4,5,9,10,6,7,8.
     */
    public void reloadMenu(){
        menuAdapter.clear();
        for(int i = 0; i <= transId; ++ i){
            int id = iconIds[i];
            int label = labelIds[i];
            menuAdapter.addResourceItem(i, id, context.getString(label), 0);
        }

        // A null sessionList leaves only the nine fixed items.
        ArrayList<ChatSession> sessions = app.sessionList;
        if(sessions != null) {
            int index = quitId + 1;
            for (ChatSession session: sessions) {
                menuAdapter.addFileItem(index++, session.icon, session.title, 0);
            }
        }

        for(int i = settingId; i <= quitId; ++i){
            int id = iconIds[i];
            int label = labelIds[i];
            menuAdapter.addResourceItem(i, id, context.getString(label), 0);
        }

        menuAdapter.notifyDataSetChanged();
    }

    public void resetCache(){
        app.externView = null;
    }

    /**
     * index selects both the base icon in iconIds and the adapter item. It is only called with
     * 0–3, which reloadMenu adds first, so the icon index and the slot coincide. With show false
     * the plain icon is set back, removing an earlier overlay.
     */
    protected  void setBadge(int index, boolean show){
        Bitmap icon = bitmapLoader.getIcon(iconIds[index]);
        if(show){
            Bitmap newMsg = bitmapLoader.getIcon(R.mipmap.new_msg);
            icon = bitmapLoader.overlay(icon, newMsg);
        }

        menuAdapter.setItemBitmap(index, icon);
    }


    /**
     * sysOpen sessions go out as MSG_OPEN_ACTIVITY carrying only the parsed Uri. All other
     * sessions go out as MSG_OPEN_COMPANEL with url, title, login params and, only when emailPwd
     * is set, a cookie string.
     */
    public void openExtraLink(ChatSession session){
        // Returns silently when no main handler is registered; the parsed Uri travels as msg.obj
        // on both paths.
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if(handler == null) return;
        Uri url = Uri.parse(session.url);
        if(session.sysOpen) {
            Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_ACTIVITY.ordinal(),
                    url);
            handler.sendMessage(msg);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", session.url);
        bundle.putString("title", session.title);
        // Without emailPwd the cookie key is left out of the bundle entirely.
        if(session.emailPwd) bundle.putString("cookie", app.getUidQuery(true, false));
        bundle.putString("param", app.getOaLoginParams());
        Message message = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_COMPANEL.ordinal(), url);
        message.setData(bundle);
        handler.sendMessage(message);

    }

    /**
     * The dialog is shown on the host Activity through DialogHelper. The confirm listener receives
     * this view and isQuit, the cancel listener only this view.
     */
    protected void showConfirmDialog(String title, String message, boolean isQuit){
        AlertDialog.Builder builder = DialogHelper.createMessageDialog(context, title, message);
        builder.setPositiveButton(R.string.comm_ok, new ConfirmClickListener(this, isQuit));
        builder.setNegativeButton(R.string.comm_cancel, new CancelClickListener(this));
        DialogHelper.showWideDialog((Activity)context, builder);
    }
}
