/*
 * Shows a list of WebMsgQueue sessions through a GroupListAdapter and opens a session's web chat
 * on tap. The constructor builds the adapter, exposes it as app.chatView and calls rebuild once;
 * release clears that reference again. A tap reads the WebMsgQueue at that position and posts
 * MSG_OPEN_WEBCHAT with its sessionId to the main component's handler.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.session.ImageManager;
import app.session.WebMsgQueue;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.chat.GroupListAdapter;

public class WebMsgPage extends ListView implements AdapterView.OnItemClickListener {

    private IMApplication app;
    private GroupListAdapter listAdapter;
    private boolean pendingFlag;

    private ImageManager imageHelper;


    /**
     *  Constructor
     */
    public WebMsgPage(IMApplication context, ImageManager aHelper, Context theContext) {
        super(theContext);
        pendingFlag = false;

        app = context;
        imageHelper = aHelper;

        // The cache colour hint comes from list_clr_hint and is used while the list scrolls.
        this.setCacheColorHint(ContextCompat.getColor(theContext,R.color.list_clr_hint));

        listAdapter = new GroupListAdapter(app, imageHelper, theContext);
        setAdapter(listAdapter);

        // The adapter is published on app.chatView while this view is live. release resets it to
        // null.
        app.chatView = listAdapter;
        listAdapter.rebuild();

        setOnItemClickListener(this);
        // A colour resource serves as the divider drawable, with its height fixed at 1 pixel.
        setDivider(ContextCompat.getDrawable(theContext,R.color.ListGap));
        setDividerHeight(1);
    }

    /**
     * Only the app.chatView reference is dropped; the adapter stays set on this list.
     */
    public void release(){
        app.chatView = null;
    }


    /**
     * 列表项事件
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // 获取消息类型
        WebMsgQueue item = (WebMsgQueue)listAdapter.getItem(pos);
        // The main screen opens the web chat of this session (MainActivity.openWebChat reads wxid).
        Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
        // With no main handler registered the tap is ignored.
        if (handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("wxid", item.sessionId);
        Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_WEBCHAT.ordinal());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

}
