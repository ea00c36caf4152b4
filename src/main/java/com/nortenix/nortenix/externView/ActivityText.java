/*
 * Shows a title and body text passed in through the launching Intent. initViews inflates the
 * layout and records the content view's starting text size. onResume reads the title and content
 * extras each time the screen comes to the front. The chat flag switches the body to HTML
 * rendering, with inline images from an ImageManager acquired in onCreate and released in
 * onDestroy. Back closes the screen with a cancelled result.
 */
package com.nortenix.nortenix.externView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class ActivityText extends Activity {
    IMApplication app;

    private ImageManager imageGetter;

    ImageView backButton;

    private TextView titleView;

    private TextView contentView;

    /**
     * Assigned only in initViews from the layout's size, so the chat enlargement in onResume is
     * always computed from the original size and does not grow on repeated resumes.
     */
    private float baseTextSize;

    View.OnClickListener backListener = new TextClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (IMApplication) getApplication();
        this.imageGetter = ImageManager.acquire(this.app, this.getComponentName().getClassName());

        initViews();
    }

    @Override
    protected void onDestroy() {
        ImageManager.release(this.getComponentName().getClassName());
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        String title = intent.getStringExtra("title");
        // A missing title extra leaves the layout's own title text in place.
        if (title != null)
            titleView.setText(title);

        title = intent.getStringExtra("content");
        // Without a content extra the method stops here, leaving the body as it was.
        if (title == null)
            return;
        if (intent.getBooleanExtra("chat", false)) {
            // Chat content is rendered as HTML in a text size enlarged by half.
            float sized = baseTextSize;
            // The unit is pixels because getTextSize returns pixels; a 32px base gives 32 + 16 =
            // 48px.
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sized + sized / 2);
            // \r\n is replaced first so the carriage return goes with the line feed instead of
            // being left behind as \r before a <br>. The ImageManager's getter supplies drawables
            // for img tags, and no tag handler is given.
            Spanned markup = Html.fromHtml(title.replace("\r\n", "<br>").replace("\n", "<br>"),
                    this.imageGetter.imageGetter, null);
            contentView.setText(markup);
        } else {
            contentView.setText(title);
        }
    }

    /**
     * overridePendingTransition must follow finish for the slide animation to apply to this exit.
     */
    final void goBack() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    protected void initViews() {
        setContentView(R.layout.layout_text);
        backButton = (ImageView) this.findViewById(R.id.back);
        titleView = (TextView) this.findViewById(R.id.title);
        contentView = (TextView) this.findViewById(R.id.content);
        baseTextSize = contentView.getTextSize();

        backButton.setOnClickListener(backListener);
    }
}
