/*
 * Activity screen for changing the account password. It checks the three input fields locally,
 * then sends digests of the new and old passwords as a "ChgPwd" request through the application's
 * service binder, tagged with the CHG_PWD component type. The handler it registers with the
 * application under CHG_PWD is expected to pass the reply to handleResult. That method shows
 * success or failure and turns the update button back on. The handler registration is set up in
 * onCreate and cleared in onDestroy, so it lasts only as long as this activity.
 */
package com.nortenix.nortenix.mainView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.protocol.OnlineProtocol;
import app.session.ImageManager;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class ActivityChgPwd extends Activity {
    IMApplication app = null;
    ImageManager registry;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private TextView resultText;
    Button updateButton;
    ImageView backButton;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    Handler handler = new ChgPwdHandler(this);
    private View.OnClickListener clickListener = new ChgPwdClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (IMApplication)getApplication();
        // The class name is used as the registry key, and onDestroy releases it with the same key,
        // so acquire and release stay paired.
        registry = ImageManager.acquire(app, getComponentName().getClassName());
        app.setHandler(GlobalConfig.ComponentType.CHG_PWD, handler);
        initViews();
    }

    @Override
    protected void onDestroy() {
        ImageManager.release(getComponentName().getClassName());
        // Clearing the registration means the application no longer holds this destroyed
        // activity's handler for CHG_PWD replies.
        app.setHandler(GlobalConfig.ComponentType.CHG_PWD, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithResult();
            return true;
        }
        return false;
    }

    /**
     * The result is always RESULT_CANCELED with an empty intent, so the caller learns nothing
     * about whether the password changed.
     */
    final void closeWithResult() {
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    private void initViews() {
        setContentView(R.layout.layout_chgpwd);
        backButton = (ImageView)findViewById(R.id.back);
        oldPassword = (EditText)findViewById(R.id.pwd_old);
        newPassword = (EditText)findViewById(R.id.pwd_new);
        confirmPassword = (EditText)findViewById(R.id.pwd_new2);
        resultText = (TextView)findViewById(R.id.result);
        updateButton = (Button)findViewById(R.id.update);

        // The progress bar and result line start hidden and appear only after a submit attempt.
        findViewById(R.id.progress).setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);
        updateButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    final void submitPassword() {
        resultText.setVisibility(View.GONE);
        String newPwd = newPassword.getText().toString();
        String confirmPwd = confirmPassword.getText().toString();
        String oldPwd = oldPassword.getText().toString();

        // Both passwords must be at least 6 characters long and the confirmation must match
        // exactly. For example, "abc12" (5 characters) fails, while "abc123" typed twice passes.
        // No request is sent on failure.
        if (newPwd.length() < 6 || oldPwd.length() < 6 || !newPwd.contentEquals(confirmPwd)) {
            showFailure();
            return;
        }
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // Disabling the button prevents a second request while one is pending. handleResult is the
        // only place here that enables it again.
        updateButton.setEnabled(false);
        // Digests are sent rather than the raw text, with the new password first and the old one
        // second.
        String data = OnlineProtocol.buildChgPwd(FileDigest.computeDigest(newPwd, true),
                FileDigest.computeDigest(oldPwd, true));
        SendMessageTask m = new SendMessageTask(false, "ChgPwd", data,
                GlobalConfig.EventType.UPDATE, GlobalConfig.ComponentType.CHG_PWD);

        app.serviceBinder.sendRequest(false, m);
    }

    final void handleResult(Message msg) {
        SendMessageTask m = (SendMessageTask) msg.obj;
        // A failed send (retryCount -1) carries no remark and shows as a failure. The button is
        // enabled again, so the change can be retried.
        boolean res = m.remark != null && m.remark.length() > 0 && OnlineProtocol.parseOkStatus(m.remark);
        resultText.setText(res ? R.string.comm_success : R.string.comm_failed);
        resultText.setVisibility(View.VISIBLE);
        findViewById(R.id.progress).setVisibility(View.GONE);
        updateButton.setEnabled(true);
    }

    private void showFailure() {
        resultText.setText(R.string.comm_failed);
        resultText.setVisibility(View.VISIBLE);
    }
}
