/*
 * Builds the long-press menu for one row of the share activity's file list. It looks up the row's
 * FileEntry and checks whether a file with that name exists in the app.getDirPath(3) directory.
 * Only when it does is an open entry offered, ahead of download, delete and reload entries whose
 * ids come from SessionShareActivity.
 */
package com.nortenix.nortenix.chat;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.FileEntry;
import com.nortenix.nortenix.R;

import java.io.File;

class ShareContextMenuListener implements View.OnCreateContextMenuListener {
    final SessionShareActivity activity;

    ShareContextMenuListener(SessionShareActivity fileManagerActivity) {
        activity = fileManagerActivity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view,
                                    ContextMenu.ContextMenuInfo contextmenuinfo) {
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;

        // The cast assumes the menu comes from an AdapterView whose adapter holds FileEntry items.
        FileEntry item = (FileEntry) activity.adapter.getItem(adaptercontextmenuinfo.position);
        // i is each item's order value, so open, when present, is listed first and the rest shift
        // down by one.
        int i = 0;
        boolean exist = false;
        // A null entry skips the file check and simply leaves out the open item.
        if (item != null) {
            StringBuilder path = new StringBuilder(activity.app.getDirPath(3));
            path.append(item.name);
            if (new File(path.toString()).exists()) {
                exist = true;
            }
        }
        // "打开"仅在本地已有该文件时出现
        if (exist) {
            contextmenu.add(0, SessionShareActivity.menuCopyPath, i, activity.getString(R.string.comm_open));
            ++i;
        }
        contextmenu.add(0, SessionShareActivity.menuDownload, i, activity.getString(R.string.comm_download));
        ++i;
        contextmenu.add(0, SessionShareActivity.menuDelete, i, activity.getString(R.string.comm_del));
        ++i;
        contextmenu.add(0, SessionShareActivity.menuReload, i, activity.getString(R.string.comm_update));
    }
}
