/*
 * Chat screen for one web session, chosen by the "wxid" intent extra. onCreate registers this
 * activity's handler as the WEBCHAT component, builds the views, then refreshHeader looks up the
 * session in the network manager. It retries every 200 ms through a RELOAD message while no
 * session is found; once found, it asks the DB component's handler for up to 50 stored messages.
 * Replies and new messages come back as handler messages and are fed to handleHistory,
 * appendMessage or appendMessages, which fill WebChatLogAdapter. sendMessage builds a message,
 * queues it on the session and shows it at once.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.protocol.SessionInfo;
import app.session.ImageManager;
import app.session.WebMsgQueue;

import java.util.ArrayList;

/**
 * 开放聊天界面
 */
public class ActivityWebChat extends Activity {
    /**
     * Set from the intent at the end of initViews and used as the key for every session lookup and
     * database request.
     */
    private String wxid                        = null;     // 当前联系人ID
    private IMApplication app                  = null;     // 应用程序信息
    private ImageManager chatSession           = null;     // 当前会话信息
    /**
     * Stays null until getWebSession finds the session; appendMessage and appendMessages drop
     * incoming messages while it is null.
     */
    private WebMsgQueue chatTarget              = null;     // 当前联系人信息
    private TextView nameView;                             // 当前联系人名称
    private ListView msgList;                              // 消息列表
    private WebChatLogAdapter msgAdapter;                    // 消息适配器
    private EditText inputEdit;                            // 消息输入框
    Button sendButton;                                     // 消息发送按钮

    // 加载控制
    private boolean loading                    = false;    // 载入标志
    private boolean loaded                     = false;    // 是否载入标志

    // 事件处理
    private View.OnTouchListener touchListener = new WebChatTouchListener(this);
    private TextView.OnEditorActionListener editorListener = new WebChatEditorListener(this);
    private View.OnClickListener clickListener = new WebChatClickListener(this);
    Handler handler                            = new WebChatHandler(this);      // 事件处理器

    /**
     * 屏幕方向发生变化时处理
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 界面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 应用程序信息
        app = (IMApplication) getApplication();
        // Registering under WEBCHAT lets other components send messages to this screen; onDestroy
        // unregisters it before the activity goes away.
        app.setHandler(GlobalConfig.ComponentType.WEBCHAT, handler);
        chatSession = ImageManager.acquire(app, getComponentName().getClassName());

        // 初始化界面
        initViews(savedInstanceState);

        // 刷新界面
        refreshHeader(true);
    }

    /**
     * 界面销毁
     */
    @Override
    protected void onDestroy() {
        ImageManager.release(getComponentName().getClassName());
        app.setHandler(GlobalConfig.ComponentType.WEBCHAT, null);
        super.onDestroy();
    }

    /**
     * 加载会话历史消息
     */
    private void loadHistory() {
        // The flag is set before the handler lookup and cleared again if no DB handler exists.
        if (loading) return;

        // The flag is only ever cleared on the no-handler path, so after one request has been
        // sent, later calls return at once for the life of this activity.
        loading = true;

        // req database handler
        Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);
        if (dbHandler == null) {
            loading = false;
            return;
        }

        // Asks for the newest page: offset 0 with at most 50 messages. handleHistory reads the
        // same three keys back from the reply.
        Bundle bundle = new Bundle();
        bundle.putInt("offset", 0);
        bundle.putInt("max", 50);
        bundle.putString("wxid", new String(wxid));
        // The event type is sent as what and again as arg2, with WEBCHAT as arg1, so the DB side
        // can tell which component to answer.
        Message msg = dbHandler.obtainMessage(GlobalConfig.EventType.MSG_DB_WEBMSG_LOAD.ordinal(),
                GlobalConfig.ComponentType.WEBCHAT.ordinal(), GlobalConfig.EventType.MSG_DB_WEBMSG_LOAD.ordinal());
        msg.setData(bundle);
        dbHandler.sendMessage(msg);
    }

    /**
     * 隐藏键盘输入
     */
    final void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    /**
     * 应用程序界面初始化
     */
    protected void initViews(Bundle savedInstanceState) {
        // layout
        setContentView(R.layout.layout_chat_web);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // 查找UI
        nameView = (TextView)findViewById(R.id.name);
        inputEdit = (EditText)findViewById(R.id.msg);
        sendButton = (Button)findViewById(R.id.send);
        msgList = (ListView)findViewById(R.id.msglogs);

        // 聊天记录
        msgList.setDivider(null);
        msgAdapter = new WebChatLogAdapter(app, this, this.chatSession);
        msgList.setAdapter(msgAdapter);

        // 设置事件监听
        sendButton.setOnClickListener(clickListener);
        msgList.setOnTouchListener(touchListener);

        // 绑定输入事件
        inputEdit.setOnEditorActionListener(editorListener);

        // 隐藏头像和签名
        ((ImageView) findViewById(R.id.pic)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.sign)).setVisibility(View.GONE);

        nameView.setText(getString(R.string.comm_msg));
        sendButton.setEnabled(true);

        // Read last in initViews, which onCreate calls before refreshHeader, so the lookup there
        // already has the id.
        wxid = getIntent().getStringExtra("wxid");
    }

    /**
     * 添加接收到的消息
     */
    final void appendMessage(Message msg) {
        FileInfo msgInfo = (FileInfo) msg.obj;
        // Messages for other sessions are dropped. The match is the message's localName against
        // the current session's sessionId.
        if (chatTarget != null && msgInfo.localName.equals(chatTarget.sessionId)) {
            msgAdapter.addMessage(msgInfo);
        }
    }

    /**
     * 追加消息
     */
    final void appendMessages(Message msg) {
        // An empty list is ignored. Only the first message's localName is checked, and the whole
        // list is added when it matches.
        ArrayList<FileInfo> messages = (ArrayList<FileInfo>) msg.obj;
        if (messages.size() <= 0)
            return;

        if (chatTarget != null && messages.get(0).localName.equals(chatTarget.sessionId)) {
            for (FileInfo message : messages)
                msgAdapter.addMessage(message);
        }
    }

    /**
     * 刷新UI
     */
    protected void refreshHeader(boolean reloadHistory) {
        // Each call looks the session up again, so a session that appears later is picked up on a
        // retry.
        chatTarget = app.networkManager.getWebSession(wxid);
        SessionInfo target = chatTarget;
        if (target == null) {
            // Only the first attempt, with reloadHistory true, disables sending and shows the raw
            // id as the name; retries leave the header as it is.
            if (reloadHistory) {
                sendButton.setEnabled(false);
                nameView.setText(wxid);
            }

            // 重新加载
            Message msg = handler.obtainMessage(GlobalConfig.EventType.RELOAD.ordinal());
            handler.sendMessageDelayed(msg, 200L);
            return;
        }

        nameView.setText(target.name);
        sendButton.setEnabled(true);

        // 装载历史记录
        loadHistory();
    }

    /**
     * 处理历史会话
     */
    void handleHistory(Message reply) {
        // Handles the DB reply to loadHistory's request; offset, max and wxid echo the values that
        // were sent.
        Bundle bundle = reply.getData();
        int offset = bundle.getInt("offset");
        int max = bundle.getInt("max");
        String wxid = bundle.getString("wxid");

        ArrayList<FileInfo> messages = (ArrayList<FileInfo>)reply.obj;
        if (messages.size() < 0)
            return;

        // Only the first page updates the session time, taken from the fileSize field of the first
        // message in the list.
        if (offset == 0 && messages.size() > 0) {
            FileInfo msg = messages.get(0);
            app.networkManager.setWebSessionTime(wxid, msg.fileSize);
        }

        // Loading history marks the session read, even when the list is empty.
        app.networkManager.markWebSessionRead(wxid);
        // The list is tagged with the field wxid, not the local wxid read from the reply.
        msgAdapter.setMessages(this.wxid, messages);
    }

    /**
     * 发送消息
     */
    protected void sendMessage() {
        // Returns without change when no id is known or the input is empty; otherwise the input is
        // cleared after sending.
        if (wxid == null) {
            return;
        }
        String msgString = inputEdit.getText().toString();
        if (msgString.length() <= 0) {
            return;
        }
        FileInfo msg = new FileInfo();
        msg.localName = wxid;
        msg.createTime = app.loginStamp;
        msg.hidden = false;
        // Stored in whole seconds: 12345 ms since the epoch becomes 12.
        msg.modifyTime = System.currentTimeMillis() / 1000;
        msg.mimeType = app.fileTransfer.getCurrentTitle();
        msg.extra = inputEdit.getText().toString();
        // Queued through the session and added to the adapter right away, so it shows before any
        // reply from the network.
        chatTarget.enqueue(app, msg);
        msgAdapter.addMessage(msg);

        inputEdit.setText("");
    }
}
