package app.member.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.session.ImgManager;
import app.session.WebMsgQueue;
import ui.adapter.CenterItemAdapter;

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class MenuListView extends ListView implements AdapterView.OnItemClickListener {

    private IMApplication app;
    private CenterItemAdapter listAdapter;
    private boolean pendingFlag;

    private ImgManager imageHelper;


    /**
     *  Constructor
     */
    public MenuListView(IMApplication context, ImgManager aHelper, Context theContext) {
        super(theContext);
        pendingFlag = false;

        app = context;
        imageHelper = aHelper;

        this.setCacheColorHint(ContextCompat.getColor(theContext,R.color.list_clr_hint));

        listAdapter = new CenterItemAdapter(app, imageHelper, theContext);
        setAdapter(listAdapter);

        // The adapter is published on app.fileManager while this view is live. clearPendingList
        // resets it to null.
        app.fileManager = listAdapter;

        setOnItemClickListener(this);
        setDivider(ContextCompat.getDrawable(theContext,R.color.ListGap));
        // setDivider resets the divider height from the drawable, so the explicit 1px height must
        // come after it.
        setDividerHeight(1);
    }

    public void clearPendingList(){
        app.fileManager = null;
    }


    /**
     * 列表项事件
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // 获取消息类型
        WebMsgQueue item = (WebMsgQueue)listAdapter.getItem(pos);
    }

}
