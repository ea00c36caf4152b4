package com.nortenix.nortenix.mainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortenix.nortenix.TestHost.confirm;
import static com.nortenix.nortenix.TestHost.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SearchHistory;
import com.nortenix.globalData.SearchResult;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.IMService;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.chat.ActivityWebChat;
import com.nortenix.nortenix.chat.ChatActivity;
import com.nortenix.nortenix.externView.ActivitySetting;
import com.nortenix.nortenix.externView.ExtendAdapter;
import com.nortenix.nortenix.externView.ShareFileActivity;
import com.nortenix.nortenix.externView.TransActivity;
import com.nortenix.nortenix.userContent.AnnounceActivity;
import com.nortenix.nortenix.userContent.MailActivity;
import com.nortenix.nortenix.userContent.MsgSignActivity;
import com.nortenix.nortenix.userContent.RemindActivity;

import app.net.TcpClient;
import app.protocol.Message2;

import imserver.ImServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** The jobs of the start, the login and the main screen, run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends ServerJobTest {
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** A loopback port that nothing listens on. */
    private static int deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The settings screen edits servers, JSON mode, the chained boxes and the language; leaving keeps them in setting.json. */
    @Test
    public void serverSettingsAreKeptInSettingJson() {
        LoginActivity login = TestHost.openLogin();
        login.findViewById(R.id.setting).performClick();
        Intent open = shadowOf(login).peekNextStartedActivityForResult().intent;
        LoginSettingActivity settings = TestHost.started(login, LoginSettingActivity.class);
        type(settings, R.id.login_ip_1, "127.0.0.1");
        type(settings, R.id.login_port_1, "" + server.getTcpPort());
        type(settings, R.id.login_ip_2, "127.0.0.1");
        type(settings, R.id.login_port_2, "5999");
        settings.findViewById(R.id.login_json_nortenix).performClick();
        assertTrue(((CheckBox) settings.findViewById(R.id.login_json_chk)).isChecked());
        ((CheckBox) settings.findViewById(R.id.login_json_chk)).setChecked(false);
        settings.autoLoginCheck.setChecked(true);
        assertTrue(settings.saveAccountCheck.isChecked() && settings.savePwdCheck.isChecked());
        settings.saveAccountCheck.setChecked(false);
        assertFalse(settings.savePwdCheck.isChecked() || settings.autoLoginCheck.isChecked());
        settings.savePwdCheck.setChecked(true);
        assertTrue(settings.saveAccountCheck.isChecked());
        settings.languageSpinner.setSelection(3);
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(login).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        AppSettings kept = new AppSettings();
        assertTrue(kept.load(TestHost.app().getFilePath(1)));
        assertEquals("127.0.0.1", kept.serverIp);
        assertEquals(server.getTcpPort(), kept.serverPort);
        assertEquals(5999, kept.serverPort2);
        assertEquals("http://www.login.example/public_login_test.json", kept.loginJson);
        assertFalse(kept.loginJsonChecked || kept.autoLogin);
        assertTrue(kept.saveEmail && kept.savePassword);
        assertEquals("de", kept.language);
    }

    /** The scan button starts the scanner; its `ip:port|ip:port` fills both servers, and the login uses them. */
    @Test
    public void scannedServerCodeFillsServers() throws Exception {
        IMApplication app = TestHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = TestHost.openLogin();
        login.findViewById(R.id.setting).performClick();
        LoginSettingActivity settings = TestHost.started(login, LoginSettingActivity.class);
        settings.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        CaptureActivity capture = TestHost.started(settings, CaptureActivity.class);
        String code = "127.0.0.1:" + server.getTcpPort() + "|127.0.0.1:" + deadPort();
        ViewGroup box = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText(code);
        box.getChildAt(1).performClick();
        shadowOf(settings).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("" + server.getTcpPort(), text(settings, R.id.login_port_1));
        assertEquals("127.0.0.1", text(settings, R.id.login_ip_2));
        settings.findViewById(R.id.back).performClick();
        assertEquals(server.getTcpPort(), app.appConfig.serverPort);

        TestHost.typeLogin(login, "bob", "bob123");
        TestHost.waitFor("login through the scanned server", login::isFinishing);
    }

    /** Account, password and status log in; MainActivity shows the own name and status. */
    @Test
    public void loginOpensMainWithOwnNameAndStatus() {
        TestHost.useServer(server);
        LoginActivity login = TestHost.openLogin();
        Spinner status = login.findViewById(R.id.us);
        status.setSelection(1);
        String away = status.getSelectedItem().toString();
        TestHost.typeLogin(login, "alice", "alice123");
        TestHost.waitFor("login of alice", login::isFinishing);
        MainActivity main = TestHost.started(login, MainActivity.class);
        TestHost.waitFor("own profile", () -> text(main, R.id.name).contains("Alice Chen"));
        assertTrue(text(main, R.id.name), text(main, R.id.name).contains(away));
    }

    /** Login refusals: an empty field sends nothing, a wrong password shows its error, no server shows the connecting state. */
    @Test
    public void loginRefusalsAndFailures() throws Exception {
        TestHost.useServer(server);
        LoginActivity login = TestHost.openLogin();
        TestHost.typeLogin(login, "alice", "");
        assertFalse(login.loggingIn);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.lasterr).getVisibility());

        TestHost.typeLogin(login, "alice", "wrong");
        TestHost.waitFor("wrong password", () -> !login.loggingIn);
        assertEquals(login.getString(R.string.err_pwd_err), text(login, R.id.lasterr));
        assertFalse(login.isFinishing());

        TestHost.app().appConfig.serverPort = deadPort();
        TestHost.typeLogin(login, "alice", "alice123");
        TestHost.waitFor("connecting", () -> text(login, R.id.lasterr).startsWith(login.getString(R.string.err_connecting)));
        assertTrue(login.loggingIn);
    }

    /** With the primary server refusing, TcpClient switches to the backup and logs in there. */
    @Test
    public void backupServerWhenPrimaryIsDown() throws Exception {
        TestHost.useServer(server);
        IMApplication app = TestHost.app();
        app.appConfig.serverIp2 = "127.0.0.1";
        app.appConfig.serverPort2 = server.getTcpPort();
        app.appConfig.serverPort = deadPort();
        LoginActivity login = TestHost.openLogin();
        TestHost.typeLogin(login, "carol", "carol123");
        TestHost.waitFor("login through the backup", login::isFinishing);
    }

    /** In login-JSON mode the server address comes from login_server.json over HTTP. */
    @Test
    public void loginThroughLoginJsonUrl() {
        TestHost.useServer(server);
        IMApplication app = TestHost.app();
        app.appConfig.serverIp = "";
        app.appConfig.loginJsonChecked = true;
        app.appConfig.loginJson = "http://127.0.0.1:" + server.getHttpPort() + "/login_server.json";
        LoginActivity login = TestHost.openLogin();
        TestHost.typeLogin(login, "bob", "bob123");
        TestHost.waitFor("login through the JSON URL", login::isFinishing);
        assertEquals(server.getTcpPort(), app.appConfig.serverPort);
    }

    /** The settings a previous run kept: account, password digest, save password and auto-login. */
    private void savedLogin(String account, String password) {
        TestHost.useServer(server);
        IMApplication app = TestHost.app();
        app.appConfig.savePassword = true;
        app.appConfig.autoLogin = true;
        app.appConfig.user = account;
        app.appConfig.password = FileDigest.computeDigest(password, true);
        app.loadSettings();
        app.appConfig = new AppSettings();
        app.appConfig.load(app.getFilePath(1));
    }

    /** With save password and auto-login kept, the start logs in by itself with the saved password. */
    @Test
    public void autoLoginWithSavedPassword() {
        savedLogin("carol", "carol123");
        LoginActivity login = TestHost.openLogin();
        assertEquals("carol", text(login, R.id.login_account));
        TestHost.waitFor("auto-login", login::isFinishing);
        assertNotNull(TestHost.started(login, MainActivity.class));
    }

    /** BOOT_COMPLETED starts IMService with `boot`, which logs in with the saved settings. */
    @Test
    public void bootStartLogsIn() {
        savedLogin("bob", "bob123");
        IMApplication app = TestHost.app();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("boot", false));
        ServiceController<IMService> service = Robolectric.buildService(IMService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IMService.class), service.get().onBind(start));
        service.startCommand(0, 1);
        TestHost.waitFor("boot login", () -> app.serviceBinder != null && app.serviceBinder.isLoggedIn());
    }

    /** The row of the organisation tree whose title starts with the text, or -1. */
    private static int row(ContactListView tree, String title) {
        for (int i = 0; i < tree.getAdapter().getCount(); i++)
            if (((ContactTreeAdapter.TreeItem) tree.getAdapter().getItem(i)).title.startsWith(title)) return i;
        return -1;
    }

    private static String folder(ContactListView tree, String title) {
        ContactTreeAdapter.TreeItem t = (ContactTreeAdapter.TreeItem) tree.getAdapter().getItem(row(tree, title));
        return t.onlineCount + "/" + t.memberCount;
    }

    /** The tree counts members and who is online, follows another account's login and logout, and a member opens the chat. */
    @Test
    public void organisationTreeFollowsPresence() {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ContactListView tree = main.getWindow().getDecorView().findViewWithTag("vCom");
        TestHost.waitFor("the tree with alice online", () -> row(tree, "Nortenix") >= 0 && folder(tree, "Nortenix").equals("1/3"));
        tree.performItemClick(null, row(tree, "Nortenix"), 0);
        tree.performItemClick(null, row(tree, "Sales"), 0);
        assertEquals("0/1", folder(tree, "Sales"));

        TcpClient bob = TestHost.otherClient(server, "bob", "bob123");
        TestHost.waitFor("bob online", () -> folder(tree, "Sales").equals("1/1") && folder(tree, "Nortenix").equals("2/3"));
        bob.stopRunning();
        TestHost.waitFor("bob offline", () -> folder(tree, "Sales").equals("0/1"));

        tree.performItemClick(null, row(tree, "Bob"), 0);
        TestHost.waitFor("the chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The long-press menu choice on a row of the recent list. */
    private static void menu(MainActivity main, ListView list, int id, int position) {
        main.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), position, position);
            }
        });
    }

    private static ChatItem item(ListView list, int type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ChatItem) list.getAdapter().getItem(i)).maxCount == type) return (ChatItem) list.getAdapter().getItem(i);
        return null;
    }

    /** Logs out from the Apps tab and in again as alice; returns the new main screen. */
    private static MainActivity loginAgain(MainActivity main) throws Exception {
        tapApp(main, main.getString(R.string.extend_logout));
        confirm();
        LoginActivity login = TestHost.started(main, LoginActivity.class);
        TestHost.typeLogin(login, "alice", "alice123");
        TestHost.waitFor("login again", login::isFinishing);
        MainActivity next = TestHost.started(login, MainActivity.class);
        TestHost.waitFor("own profile", () -> text(next, R.id.name).contains("Alice Chen"));
        return next;
    }

    /** A chat and a system message show in the recent list as they arrive; tap opens, pin / unpin, delete, all kept over a new login. */
    @Test
    public void recentListItems() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ListView list = ((CenterListView) main.getWindow().getDecorView().findViewWithTag("vCenter")).listView;
        TcpClient bob = TestHost.otherClient(server, "bob", "bob123");
        TestHost.sendText(bob, 10002, 10001, "hello alice");
        TestHost.sendText(bob, 10002, 10001, "are you there?");
        TestHost.waitFor("two unread", () -> item(list, 20) != null && item(list, 20).pinned == 2);
        TestHost.post(server, "/sysmsg", "title=Maintenance&content=Tonight&to=10001");
        TestHost.waitFor("the system item", () -> item(list, 40) != null);
        assertTrue(TestHost.screenText(list), TestHost.screenText(list).contains("are you there?"));
        ChatItem second = (ChatItem) list.getAdapter().getItem(1);
        menu(main, list, R.id.center_top, 1);
        assertEquals(second, list.getAdapter().getItem(0));
        assertEquals(1, second.unread & 1);
        menu(main, list, R.id.center_top, 0);
        assertEquals(0, second.unread & 1);
        menu(main, list, R.id.center_top, ((CenterListAdapter) list.getAdapter()).items.indexOf(item(list, 20)));

        // pin, unpin and the unread count are as they were after a new login
        MainActivity next = loginAgain(main);
        ListView again = ((CenterListView) next.getWindow().getDecorView().findViewWithTag("vCenter")).listView;
        TestHost.waitFor("the stored rows", () -> again.getAdapter().getCount() == 2);
        assertEquals(item(again, 20), again.getAdapter().getItem(0));
        assertEquals(1, item(again, 20).unread & 1);
        assertEquals(2, item(again, 20).pinned);
        assertEquals(0, item(again, 40).unread & 1);
        menu(next, again, R.id.center_top, 0);

        int chat = ((CenterListAdapter) again.getAdapter()).items.indexOf(item(again, 20));
        again.performItemClick(null, chat, chat);
        TestHost.waitFor("the chat opens", () -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(ChatActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        menu(next, again, R.id.center_del, 1 - chat);
        assertNull(item(again, 40));
        ListView last = ((CenterListView) loginAgain(next).getWindow().getDecorView().findViewWithTag("vCenter")).listView;
        TestHost.waitFor("the stored chat row", () -> item(last, 20) != null);
        assertEquals(0, item(last, 20).unread & 1);
        assertEquals(0, item(last, 20).pinned);
        assertNull(item(last, 40));
        bob.stopRunning();
    }

    /** Taps the Apps entry with the given label; returns the intent of the activity it starts (null if none). */
    private static Intent tapApp(MainActivity main, String label) {
        ExtendMenuView apps = main.getWindow().getDecorView().findViewWithTag("vExtend");
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (((ExtendAdapter.ExtendItem) apps.getAdapter().getItem(i)).title.equals(label)) apps.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The Apps entries open their screens, the company links from comurl.xml open ActivityPanel; logout, then quit. */
    @Test
    public void appsTabEntriesLogoutAndQuit() throws Exception {
        TestHost.useServer(server);
        IMService service = TestHost.startService().get();
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.typeLogin(first, "alice", "alice123");
        TestHost.waitFor("login", first::isFinishing);
        MainActivity main = TestHost.started(first, MainActivity.class);
        Class<?>[] screens = {AnnounceActivity.class, RemindActivity.class, MsgSignActivity.class, MailActivity.class,
                ShareFileActivity.class, TransActivity.class, ActivitySetting.class};
        int[] labels = {R.string.extend_announce, R.string.extend_remind, R.string.extend_msgsign, R.string.extend_immail,
                R.string.extend_share, R.string.extend_trans, R.string.extend_setting};
        for (int i = 0; i < labels.length; i++)
            assertEquals(screens[i].getName(), tapApp(main, main.getString(labels[i])).getComponent().getClassName());
        TestHost.waitFor("the company links", () -> TestHost.app().sessionList.size() == 3);
        ((ExtendMenuView) main.getWindow().getDecorView().findViewWithTag("vExtend")).reloadMenu();
        Intent panel = tapApp(main, "HR portal");
        assertEquals(ActivityPanel.class.getName(), panel.getComponent().getClassName());
        assertTrue(panel.getStringExtra("url").endsWith("/panel/hr.html"));
        assertEquals("oa_uid=501&key=", panel.getStringExtra("param").substring(0, 15));
        assertTrue(panel.getStringExtra("cookie"), panel.getStringExtra("cookie").contains("im_uid=10001"));
        Intent browser = tapApp(main, "Company website");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/panel/site.html"));

        tapApp(main, main.getString(R.string.extend_logout));
        confirm();
        assertTrue(main.isFinishing());
        LoginActivity login = TestHost.started(main, LoginActivity.class);
        assertFalse(TestHost.app().serviceBinder.isLoggedIn());
        TestHost.typeLogin(login, "alice", "alice123");
        TestHost.waitFor("login again", login::isFinishing);
        MainActivity again = TestHost.started(login, MainActivity.class);
        tapApp(again, again.getString(R.string.extend_quit));
        confirm();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TestHost.app().serviceBinder.isLoggedIn());
    }

    /** An account with panel flags gets the company-panel tab (local page, then the remote one) and the web-message page, where a visitor's message shows and opens its web chat. */
    @Test
    public void companyPanelTabAndWebMessagePage() throws Exception {
        MainActivity main = TestHost.openMain(server, "carol", "carol123");
        View root = main.getWindow().getDecorView();
        assertTrue(TestHost.screenText(main.findViewById(R.id.menu)).contains(main.getString(R.string.menu_impanel)));
        GridView tabs = main.findViewById(R.id.menu);
        tabs.performItemClick(null, 2, 2);
        PanelPage panel = root.findViewWithTag("vPanel");
        assertEquals(GlobalConfig.localPanelEn, shadowOf(panel).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(GlobalConfig.panelUrlEn, shadowOf(panel).getLastLoadedUrl());

        WebMsgPage visitors = (WebMsgPage) main.pageViews.get(4);
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        TestHost.post(server, "/webmsg", "title=Visitor&content=Do+you+ship+abroad%3F&to=10003");
        TestHost.waitFor("the visitor's row", () -> visitors.getAdapter().getCount() == 1);
        View row = visitors.getAdapter().getView(0, null, visitors);
        assertTrue(TestHost.screenText(row), TestHost.screenText(row).contains("Do you ship abroad?"));
        visitors.performItemClick(row, 0, 0);
        TestHost.waitFor("the web chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityWebChat.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A company link opens ActivityPanel with its parameters and cookies; reload, home, share; a download finishes and opens. */
    @Test
    public void webPanelMenuAndDownload() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        TestHost.waitFor("the company links", () -> TestHost.app().sessionList.size() == 3);
        ((ExtendMenuView) main.getWindow().getDecorView().findViewWithTag("vExtend")).reloadMenu();
        ActivityPanel panel = Robolectric.buildActivity(ActivityPanel.class, tapApp(main, "HR portal")).setup().get();
        WebView web = panel.findViewById(R.id.webview);
        String home = shadowOf(web).getLastLoadedUrl();
        String page = home.substring(0, home.indexOf('?'));
        assertTrue(home, page.endsWith("/panel/hr.html") && home.contains("?oa_uid=501&key="));
        assertTrue(CookieManager.getInstance().getCookie(page).contains("im_uid=10001"));

        panel.findViewById(R.id.menu).performClick();
        PopupMenu.OnMenuItemClickListener menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
        menu.onMenuItemClick(new RoboMenuItem(R.id.reload));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        String link = page.replace("hr.html", "site.html");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        menu.onMenuItemClick(new RoboMenuItem(R.id.share));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
        menu.onMenuItemClick(new RoboMenuItem(R.id.home));
        assertEquals(home, shadowOf(web).getLastLoadedUrl());

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public Download folder lies in the external storage root (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        shadowOf(web).getDownloadListener().onDownloadStart(page, "", "attachment; filename=hr.html", "text/html", 0);
        // The system's download manager (a host): fetches the file with the request's headers, names it, reports completion.
        DownloadManager downloads = (DownloadManager) panel.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        for (Pair<String, String> h : shadowOf(request).getRequestHeaders()) get.setRequestProperty(h.first, h.second);
        File file = new File(shadowOf(request).getDestination().getPath());
        Files.write(file.toPath(), get.getInputStream().readAllBytes());
        request.setTitle(file.getName());
        TestHost.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Alice Chen"));

        TestHost.installViewer();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hr.html", ((TextView) done.findViewById(R.id.filename)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/html", open.getType());
    }

    /** A profile screen for uid, once its QueryUInfo reply has filled the name. */
    private static ActivityUseInfo profile(MainActivity main, long uid) {
        ActivityUseInfo info = Robolectric.buildActivity(ActivityUseInfo.class,
                new Intent(main, ActivityUseInfo.class).putExtra("uid", uid)).setup().get();
        TestHost.waitFor("the profile", () -> text(info, R.id.name_v).length() > 0 && TestHost.app().pushManager.getMessageCount() == 0);
        return info;
    }

    /** Another user's profile; the own head picture (picked, scaled, uploaded, UInfoChg) and mood are kept by the server; a tap copies a field. */
    @Test
    public void profileShowsEditsAndCopies() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ActivityUseInfo bob = profile(main, 10002);
        assertEquals("Bob Li", text(bob, R.id.name_v));
        assertEquals("555-0102", text(bob, R.id.mobile_v));
        assertEquals(View.GONE, bob.findViewById(R.id.passwd).getVisibility());

        main.findViewById(R.id.name).performClick();
        ActivityUseInfo own = TestHost.started(main, ActivityUseInfo.class);
        TestHost.waitFor("the mood from QueryUInfo", () -> text(own, R.id.mood_v).equals("In the office today"));
        own.findViewById(R.id.name_v).performClick();
        ClipboardManager clip = (ClipboardManager) own.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Alice Chen", clip.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        own.headPicView.performClick();
        Intent pick = shadowOf(own).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(own.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(own).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String head = TestHost.app().fileTransfer.getMessage(10001).email;

        own.moodEditButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText("Out until noon");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityUseInfo again = profile(main, 10001);
        TestHost.waitFor("the mood kept by the server", () -> text(again, R.id.mood_v).equals("Out until noon"));
        assertEquals(head, TestHost.app().fileTransfer.getMessage(10001).email);
        assertEquals(40, BitmapFactory.decodeFile(TestHost.app().getDirPath(4) + head + ".png").getWidth());
    }

    private static void changePassword(ActivityChgPwd screen, String old, String pwd, String again) {
        type(screen, R.id.pwd_old, old);
        type(screen, R.id.pwd_new, pwd);
        type(screen, R.id.pwd_new2, again);
        screen.findViewById(R.id.result).setVisibility(View.GONE);
        screen.findViewById(R.id.update).performClick();
    }

    /** A short or unmatched new password is refused on the screen, a wrong old one by the server; ChgPwd succeeds and the new password logs in. */
    @Test
    public void changePasswordThenLogInWithIt() {
        MainActivity main = TestHost.openMain(server, "bob", "bob123");
        main.findViewById(R.id.name).performClick();
        ActivityUseInfo own = TestHost.started(main, ActivityUseInfo.class);
        own.findViewById(R.id.passwd).performClick();
        ActivityChgPwd screen = TestHost.started(own, ActivityChgPwd.class);
        String failed = screen.getString(R.string.comm_failed);

        changePassword(screen, "bob123", "short", "short");
        assertEquals(failed, text(screen, R.id.result));
        changePassword(screen, "bob123", "newsecret", "newsecreT");
        assertEquals(failed, text(screen, R.id.result));
        assertTrue(screen.updateButton.isEnabled());
        changePassword(screen, "notmine", "newsecret", "newsecret");
        TestHost.waitFor("the server's refusal", () -> screen.findViewById(R.id.result).getVisibility() == View.VISIBLE);
        assertEquals(failed, text(screen, R.id.result));
        changePassword(screen, "bob123", "newsecret", "newsecret");
        TestHost.waitFor("the change", () -> screen.findViewById(R.id.result).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.comm_success), text(screen, R.id.result));

        // log out, the old password is refused, the new one logs in at once
        tapApp(main, main.getString(R.string.extend_logout));
        confirm();
        LoginActivity login = TestHost.started(main, LoginActivity.class);
        TestHost.typeLogin(login, "bob", "bob123");
        TestHost.waitFor("the refusal", () -> !login.loggingIn);
        assertEquals(login.getString(R.string.err_pwd_err), text(login, R.id.lasterr));
        TestHost.typeLogin(login, "bob", "newsecret");
        TestHost.waitFor("login with the new password", login::isFinishing);
        MainActivity next = TestHost.started(login, MainActivity.class);
        TestHost.waitFor("own profile", () -> text(next, R.id.name).contains("Bob Li"));
    }

    /** Types into the search box and returns the result rows once the DB search has answered. */
    private static List<Object> search(SearchActivity search, String word) {
        search.searchEdit.setText(word);
        TestHost.waitFor("the search of " + word, () -> !search.searching);
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < search.adapter.getCount(); i++) rows.add(search.adapter.getItem(i));
        return rows;
    }

    private static SearchResult hit(List<Object> rows, int type, String title) {
        for (Object o : rows)
            if (o instanceof SearchResult && ((SearchResult) o).type == type
                    && (title.equals(((SearchResult) o).title) || title.equals(((SearchResult) o).content))) return (SearchResult) o;
        return null;
    }

    /** Search finds contacts, departments and stored messages; a picked result opens its chat from MainActivity and the word joins the history. */
    @Test
    public void searchFindsAndOpens() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ListView recent = ((CenterListView) main.getWindow().getDecorView().findViewWithTag("vCenter")).listView;
        TcpClient bob = TestHost.otherClient(server, "bob", "bob123");
        TestHost.sendText(bob, 10002, 10001, "quarterly figures");
        TestHost.waitFor("the message", () -> item(recent, 20) != null);
        main.findViewById(R.id.search).performClick();
        Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
        SearchActivity search = TestHost.started(main, SearchActivity.class);
        TestHost.waitFor("the history", () -> search.searchEdit.isEnabled());

        assertNotNull(hit(search(search, "sales"), 2, "Sales"));
        assertNotNull(hit(search(search, "quarterly"), 4, "quarterly figures"));
        List<Object> rows = search(search, "bob");
        int at = rows.indexOf(hit(rows, 1, "Bob Li"));
        ((ListView) search.findViewById(R.id.list)).performItemClick(null, at, at);
        shadowOf(main).receiveResult(open, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Fun.PairUtil.makePairKey(10001, 10002), chat.getStringExtra("xid"));

        main.findViewById(R.id.search).performClick();
        SearchActivity next = TestHost.started(main, SearchActivity.class);
        TestHost.waitFor("the history", () -> next.searchEdit.isEnabled());
        assertEquals("bob", ((SearchHistory) next.adapter.getItem(0)).title);
        ((ListView) next.findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertEquals("bob", next.searchEdit.getText().toString());
        bob.stopRunning();
    }

    /**
     * Another app's SEND of text, then of a file as a content:// Uri without a _data column (as FileProvider
     * hands it over): pick the recent session; ChatActivity sends each, shows it as a row once, and it reaches bob.
     */
    @Test
    public void shareTextIntoAChat() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ListView recent = ((CenterListView) main.getWindow().getDecorView().findViewWithTag("vCenter")).listView;
        List<Object> pushes = new ArrayList<>();
        TcpClient bob = TestHost.otherClient(server, "bob", "bob123", pushes);
        TestHost.sendText(bob, 10002, 10001, "send me the link");
        TestHost.waitFor("the chat item", () -> item(recent, 20) != null);
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);

        File plan = new File(TestHost.app().getFilesDir(), "plan.txt");
        Files.write(plan.toPath(), "the plan".getBytes());
        Intent[] sends = {new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://nortenix.test/q3"),
                new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM,
                        androidx.core.content.FileProvider.getUriForFile(TestHost.app(), "com.nortenix.nortenix.fileprovider", plan))};
        for (int i = 0; i < sends.length; i++) {
            IntentSendActivity share = Robolectric.buildActivity(IntentSendActivity.class, sends[i]).setup().get();
            TestHost.waitFor("the recent sessions", () -> share.searchBox.isEnabled() && share.resultAdapter.getCount() > 0);
            ((ListView) share.findViewById(R.id.list)).performItemClick(null, 0, 0);
            Intent open = shadowOf(share).getNextStartedActivity();
            assertEquals(Fun.PairUtil.makePairKey(10001, 10002), open.getStringExtra("xid"));
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
            int n = i + 2; // bob's message, the text, the file
            TestHost.waitFor("the shared item shown once and sent", 30, () -> TestHost.rows(chat) == n && TestHost.row(chat, n - 1).duration > 0);
        }
        TestHost.waitFor("both at bob", () -> pushes.stream().anyMatch(p -> p instanceof Message2 && ((Message2) p).textInfo != null
                && "https://nortenix.test/q3".equals(((Message2) p).textInfo.plainText))
                && pushes.stream().anyMatch(p -> p instanceof Message2 && ((Message2) p).fileInfo != null && "plan.txt".equals(((Message2) p).fileInfo.name)));
        bob.stopRunning();
    }

    /** Logs in through the login screen, which then ends as the system ends a finished activity; returns the main screen's controller. */
    private ActivityController<MainActivity> mainScreen(String account, String password) {
        TestHost.useServer(server);
        TestHost.startService();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        TestHost.typeLogin(login.get(), account, password);
        TestHost.waitFor("login of " + account, login.get()::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        login.pause().stop().destroy();
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        return main;
    }

    /** The server goes away: the service notices and the main screen shows it; once the server is back it logs in again by itself. */
    @Test
    public void connectionLostAndReconnect() throws Exception {
        MainActivity main = mainScreen("alice", "alice123").get();
        String online = text(main, R.id.name);
        ChatActivity chat = TestHost.openChat(main, 10002);
        int port = server.getTcpPort();
        server.stop();
        TestHost.waitFor("the loss shown", () -> text(main, R.id.name).equals("Alice Chen - Offline"));
        TestHost.type(chat, "typed offline");
        TestHost.type(chat, "and another");
        server = new ImServer(TestHost.SEED);
        server.start(port, 0);
        TestHost.waitFor("the login again", 60, () -> TestHost.app().dirty);
        assertEquals(online, text(main, R.id.name));
        // The head typed meanwhile is sent twice (the link's kept queue, the sessions' refresh), before the login
        // chain's sync of the own messages; the second ack is not the next line's.
        TestHost.waitFor("the acks", () -> TestHost.row(chat, 1).duration > 0);
        assertEquals(2, TestHost.rows(chat));
        assertNotEquals(TestHost.row(chat, 0).duration, TestHost.row(chat, 1).duration);
        chat.finish();
        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the history", 60, () -> TestHost.rows(bob) > 0);
        assertEquals(2, TestHost.rows(bob));
        assertEquals("typed offline", TestHost.row(bob, 0).textInfo.plainText);
        assertEquals("and another", TestHost.row(bob, 1).textInfo.plainText);
    }

    /** A message for a chat that isn't open posts a notification; its PendingIntent brings MainActivity back, which opens that chat. */
    @Test
    public void messageNotificationOpensItsChat() throws Exception {
        ActivityController<MainActivity> main = mainScreen("alice", "alice123");
        TcpClient bob = TestHost.otherClient(server, "bob", "bob123");
        TestHost.sendText(bob, 10002, 10001, "are you there?");
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor("the notification", () -> nm.getActiveNotifications().length > 0
                && String.valueOf(nm.getActiveNotifications()[0].getNotification().extras.get(Notification.EXTRA_TEXT)).contains("are you there?"));
        Intent launch = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The system hands the SINGLE_TOP intent to the running MainActivity.
        main.pause().newIntent(launch).resume();
        TestHost.waitFor("the chat opens", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Fun.PairUtil.makePairKey(10001, 10002), chat.getStringExtra("xid"));
        bob.stopRunning();
    }

    /** The same account logging in elsewhere kicks this one off, back to the login screen. */
    @Test
    public void kickOffReturnsToLogin() {
        MainActivity main = TestHost.openMain(server, "carol", "carol123");
        TcpClient elsewhere = TestHost.otherClient(server, "carol", "carol123");
        TestHost.waitFor("the kick-off", main::isFinishing);
        LoginActivity login = TestHost.started(main, LoginActivity.class);
        assertNotNull(login);
        assertFalse(login.autoLogin);
        assertFalse(TestHost.app().serviceBinder.isLoggedIn());
        elsewhere.stopRunning();
    }
}
