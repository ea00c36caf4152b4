/*
 * Shows an alarm popup built from the launching Intent's title, content, id and type extras, with
 * three buttons wired to listener objects that each receive this activity. The protected actions
 * differ only in what follows stopping the ringtone: markReadAndFinish also flags the matching
 * recurring record, dismissAlarm just closes, and openDetail forwards id, content and type to
 * RemindDetailActivity.
 */
package com.nortenix.nortenix.userContent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.RecurringRecord;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

/**
 * Alarm popup. Every button, and the back action, stops the ringtone before it closes the
 * screen.
 */
public class ActivityAlarm extends Activity {
    private TextView titleView;
    private TextView contentView;
    private Button okButton;
    private Button noMoreButton;
    private Button openButton;

    private IMApplication app = null;
    private String guid = "";
    private String content = "";
    /**
     * Defaults to 6, the same fallback onCreate uses when the Intent has no type extra.
     */
    private int type = 6;

    protected void markReadAndFinish() {
        app.ringPlayer.stopRingtone();

        // The record is looked up by the alarm's id. If none is found, the screen still closes.
        RecurringRecord oneRec = app.syncManager.findEntry(guid);
        if(oneRec != null){
            oneRec.wasDisabled = true;
        }

        finish();
    }

    protected void dismissAlarm() {
        app.ringPlayer.stopRingtone();
        finish();
    }

    protected void openDetail() {
        app.ringPlayer.stopRingtone();

        Intent intent = new Intent(this, RemindDetailActivity.class);
        intent.putExtra("guid", guid);
        intent.putExtra("title", content);
        // type is converted to its decimal String form before it goes into the Intent; for
        // example, 6 becomes "6".
        intent.putExtra("type", String.valueOf(type));
        startActivity(intent);
        // Fade animations replace the default transition. The call has to follow startActivity to
        // apply to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (IMApplication) getApplication();
        setContentView(R.layout.layout_alarm);

        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        okButton = (Button) findViewById(R.id.ok);
        noMoreButton = (Button) findViewById(R.id.nomore);
        openButton = (Button) findViewById(R.id.open);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        // getStringExtra gives null for a missing extra, which replaces the empty-string defaults
        // of content and guid.
        guid = intent.getStringExtra("id");
        type = intent.getIntExtra("type", 6);

        boolean shouldShowNoMore = intent.getBooleanExtra("nomore", false);
        // The no-more button is shown only when the Intent sets nomore to true.
        if (!shouldShowNoMore) {
            noMoreButton.setVisibility(View.GONE);
        }

        titleView.setText(title);
        contentView.setText(content);

        okButton.setOnClickListener(new AlarmClickListenerB(this));
        noMoreButton.setOnClickListener(new AlarmClickListenerA(this));
        openButton.setOnClickListener(new AlarmClickListenerC(this));
    }

    /**
     * The back action dismisses the alarm like the OK button.
     */
    @Override
    public void onBackPressed() {
        dismissAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.logDebug(GlobalConfig.appName, "ActivityAlarm::onDestroy");
    }
}
