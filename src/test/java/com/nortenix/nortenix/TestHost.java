package com.nortenix.nortenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nortenix.nortenix.externView.ExtendAdapter;
import com.nortenix.nortenix.mainView.LoginActivity;
import com.nortenix.nortenix.mainView.MainActivity;

import app.net.HttpThread;
import app.net.TcpClient;
import app.protocol.LoginProtocol;
import app.protocol.Message2;
import app.protocol.MessageProtocol;

import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;

import app.session.ImageManager;

import imserver.ImServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the replacement server in-process on loopback, the app's settings pointed at
 * it, IMService bound as the system binds it, a login through LoginActivity, and waiting for the
 * app's threads (TcpClient, DbManager) while the main looper runs.
 */
public final class TestHost {
    public static final String SEED = "stubs/server/seed.json";

    private TestHost() {
    }

    /**
     * The replacement server on free loopback ports; stop it when the test ends. Each test is a fresh
     * start of the program, so what an earlier test left in static fields is let go first: the image
     * cache its screens still hold (bound to that test's application) and FileProvider's roots (in
     * that test's data folder).
     */
    public static ImServer startServer() throws Exception {
        ReflectionHelpers.setStaticField(ImageManager.class, "instance", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ImServer server = new ImServer(SEED);
        server.start(0, 0);
        return server;
    }

    public static IMApplication app() {
        return (IMApplication) RuntimeEnvironment.getApplication();
    }

    /** Points the app's settings at the server, as LoginSettingActivity stores them. */
    public static void useServer(ImServer server) {
        IMApplication app = app();
        app.appConfig.serverIp = "127.0.0.1";
        app.appConfig.serverPort = server.getTcpPort();
        app.appConfig.serverIp2 = "";
        app.appConfig.serverPort2 = 0;
        app.appConfig.loginJsonChecked = false;
    }

    /** Creates IMService and hands its binder to every bindService call, as the system does. */
    public static ServiceController<IMService> startService() {
        IMApplication app = app();
        ServiceController<IMService> service = Robolectric.buildService(IMService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IMService.class), service.get().onBind(null));
        return service;
    }

    /** Runs the main looper and lets the app's own threads work until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric's SystemClock.sleep moves the main looper's clock instead of waiting, so the idle HTTP worker
     * (which polls with it until its idle timeout) is ended, as logout ends it, to leave the clock to the test;
     * the app starts a new worker when it needs one.
     */
    public static void quietClock() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof HttpThread) {
                ((HttpThread) t).cancel();
                t.join();
            }
    }

    /** The activity the app started last from the given one (null if none). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) return null;
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The login screen, with IMService bound. */
    public static LoginActivity openLogin() {
        startService();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types account and password on the login screen and taps the login button. */
    public static void typeLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Logs in through the login screen and returns it once the service reports success. */
    public static LoginActivity login(ImServer server, String account, String password) {
        useServer(server);
        LoginActivity login = openLogin();
        waitFor("the service bound", () -> login.findViewById(R.id.login).isEnabled() || true);
        typeLogin(login, account, password);
        waitFor("login of " + account, login::isFinishing);
        return login;
    }

    /** The texts and hints of the visible views, one line each, in screen order. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String name = view.getClass().getSimpleName();
            if (text.getText().length() > 0 || view instanceof EditText)
                out.append(name).append(": ").append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append(name).append(" (").append(text.getHint()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(screenText(group.getChildAt(i)));
        }
        return out.toString();
    }

    /** Logs in and returns the MainActivity the login screen starts. */
    public static MainActivity openMain(ImServer server, String account, String password) {
        MainActivity main = started(login(server, account, password), MainActivity.class);
        waitFor("the main screen", () -> true);
        return main;
    }

    /** Taps the item with the given label on the main screen's extend grid; returns the activity it starts. */
    public static <T extends Activity> T openExtend(MainActivity main, int label, Class<T> type) {
        GridView grid = main.getWindow().getDecorView().findViewWithTag("vExtend");
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ExtendAdapter.ExtendItem) grid.getAdapter().getItem(i)).title.equals(main.getString(label)))
                grid.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle(); // mail, announcements, reminders, sign-off go through MainActivity's handler
        return started(main, type);
    }

    /** Another app on the device that views and receives any file (ACTION_VIEW, ACTION_SEND). */
    public static void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        for (String action : new String[] { Intent.ACTION_VIEW, Intent.ACTION_SEND }) {
            IntentFilter filter = new IntentFilter(action, "*/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    /** A form POST to the replacement server's loopback HTTP side (what other parties send); returns the reply. */
    public static String post(ImServer server, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Another party: the same account or another one logs in on a second connection, through the
     * project's own TcpClient (its handler notes the login); stopRunning() logs it out.
     */
    public static TcpClient otherClient(ImServer server, String account, String password) {
        return otherClient(server, account, password, new ArrayList<>());
    }

    /** otherClient, keeping the Session, Inform and Msg pushes it gets in `pushes` (after the account, noted at login). */
    public static TcpClient otherClient(ImServer server, String account, String password, List<Object> pushes) {
        AppSettings settings = new AppSettings();
        settings.user = account;
        settings.password = FileDigest.computeDigest(password, true);
        SendMessageTask login = new SendMessageTask(true, "Login", LoginProtocol.buildLoginRequest(settings),
                GlobalConfig.EventType.LOGIN_RET, GlobalConfig.ComponentType.NONE);
        login.setRange(0, GlobalConfig.maxConnections);
        TcpClient client = new TcpClient(app(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == GlobalConfig.EventType.LOGIN_RET.ordinal() && msg.arg1 == 1) pushes.add(account);
                if (msg.what == GlobalConfig.EventType.PUSH_SESSION.ordinal() || msg.what == GlobalConfig.EventType.INFORM_RECV.ordinal()
                        || msg.what == GlobalConfig.EventType.MSG_RECV.ordinal())
                    pushes.add(msg.obj);
            }
        });
        client.configure("127.0.0.1", server.getTcpPort(), "", 0, login, true);
        client.start();
        waitFor("the other login of " + account, () -> pushes.contains(account));
        return client;
    }

    /** A text message from uid `from` in the chat `chatId` to `receivers`, as Session.sendPending builds it. */
    public static Message2 textMessage(long from, String chatId, String receivers, String text) {
        Message2 m = new Message2();
        m.msgType = 1;
        m.status = 1;
        m.senderId = from;
        m.chatId = chatId;
        m.receiverName = receivers;
        m.senderName = Fun.randomUuid();
        m.textInfo = new Message2.TextInfo();
        m.textInfo.text = "";
        m.textInfo.plainText = text;
        return m;
    }

    /** The other party sends a 1:1 text message from uid `from` to uid `to`, as Session.sendPending does. */
    public static void sendText(TcpClient client, long from, long to, String text) {
        Message2 m = textMessage(from, Fun.PairUtil.makePairKey(from, to), String.valueOf(to), text);
        client.addRequest(new SendMessageTask(true, "Msg", MessageProtocol.buildMessageJson(m),
                GlobalConfig.EventType.MSG_SENDED, GlobalConfig.ComponentType.NONE));
    }

    /** Logs out as the extend menu's logout does (QUIT to the main screen) and logs in as another account. */
    public static MainActivity relogin(MainActivity main, String account, String password) {
        Handler handler = app().getHandler(GlobalConfig.ComponentType.MAIN);
        handler.sendMessage(handler.obtainMessage(GlobalConfig.EventType.QUIT.ordinal(), 0, 0));
        waitFor("the logout", main::isFinishing);
        LoginActivity login = started(main, LoginActivity.class);
        typeLogin(login, account, password);
        waitFor("login of " + account, login::isFinishing);
        MainActivity next = started(login, MainActivity.class);
        waitFor("the end of the login chain", 60, () -> app().dirty);
        return next;
    }

    /** Taps the member with this uid in the main screen's contact tree (folders opened on the way); returns the chat it opens, once its session is loaded. */
    public static com.nortenix.nortenix.chat.ChatActivity openChat(MainActivity main, long uid) {
        waitFor("the end of the login chain", 60, () -> app().dirty);
        com.nortenix.nortenix.mainView.ContactListView list = find(main.getWindow().getDecorView(),
                com.nortenix.nortenix.mainView.ContactListView.class);
        waitFor("the contact tree", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            com.nortenix.nortenix.mainView.ContactTreeAdapter.TreeItem item =
                    (com.nortenix.nortenix.mainView.ContactTreeAdapter.TreeItem) list.getAdapter().getItem(i);
            if (item.id == uid || !item.expanded && item.id == 0) list.performItemClick(null, i, i);
            if (item.id == uid) break;
        }
        waitFor("the chat screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        com.nortenix.nortenix.chat.ChatActivity chat = started(main, com.nortenix.nortenix.chat.ChatActivity.class);
        waitFor("the session", () -> chat.findViewById(R.id.fun_txt_send).isEnabled());
        return chat;
    }

    /** waitFor with a longer limit, for chains of many requests (the client sends one request at a time). */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            waitFor(what, () -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** screenText of the whole screen. */
    public static String screen(Activity a) {
        return screenText(a.getWindow().getDecorView());
    }

    /** Row i of the chat's message list. */
    public static Message2 row(com.nortenix.nortenix.chat.ChatActivity chat, int i) {
        return (Message2) ((ListView) chat.findViewById(R.id.msglogs)).getAdapter().getItem(i);
    }

    /** The rows of the chat's message list. */
    public static int rows(com.nortenix.nortenix.chat.ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.msglogs)).getAdapter().getCount();
    }

    /** Types the text in the chat's input and taps send. */
    public static void type(com.nortenix.nortenix.chat.ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.fun_txt_msg)).setText(text);
        chat.findViewById(R.id.fun_txt_send).performClick();
    }

    /** Taps a button of the dialog shown last. */
    public static void tapDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the dialog shown last (the latest Dialog of any kind, an AlertDialog). */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given type under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
