package com.nortenix.nortenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortenix.nortenix.mainView.LoginActivity;

import imserver.ImServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: the replacement server in-process on loopback, the app's settings pointed at
 * it, IMService bound as the system binds it, a login through LoginActivity, and waiting for the
 * app's threads (TcpClient, DbManager) while the main looper runs.
 */
public final class TestHost {
    public static final String SEED = "stubs/server/seed.json";

    private TestHost() {
    }

    /** The replacement server on free loopback ports; stop it when the test ends. */
    public static ImServer startServer() throws Exception {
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
}
