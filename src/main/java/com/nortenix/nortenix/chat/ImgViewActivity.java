/*
 * Full-screen image viewer for the file path passed as the "path" intent extra. onCreate builds
 * the layout, decodes that file with ImageManager and shows it in an ImgViewEx. The share and
 * download buttons share one click listener, and the activity exposes saveImage and shareImage for
 * those actions; saveImage copies the file into app directory 8 and shows the new path, while
 * shareImage hands the path to FileOpener.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.nortenix.globalData.FileOpener;
import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.other.ImgViewEx;

import app.session.ImageManager;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 图片查看器
 */
public class ImgViewActivity extends Activity {
    private IMApplication app;          // 全局信息
    private ImageManager chatSession;   // 会话管理
    private String imagePath;           // 图片路径
    private ImgViewEx imageView;        // 图片
    Button shareButton;                 // 分享按钮
    Button downloadButton;              // 下载按钮
    // 事件监听
    View.OnClickListener clickListener = new ImgViewClickListener(this);

    /**
     * 初始化界面
     */
    private void initViews() {
        // layout
        setContentView(R.layout.layout_imageview);
        try {
            // FLAG_NEEDS_MENU_KEY is looked up by name. If the field is missing or cannot be read,
            // the exception is ignored and the window keeps its flags.
            Field field = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            getWindow().clearFlags(field.getInt(null));
        } catch (Exception e) {
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        imageView = (ImgViewEx)findViewById(R.id.bmp);
        shareButton = (Button)findViewById(R.id.share);
        downloadButton = (Button)findViewById(R.id.download);
        shareButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
    }

    /**
     * 创建活动
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (IMApplication)getApplication();
        chatSession = ImageManager.acquire(app, getComponentName().getClassName());
        initViews();

        // get image path.
        Intent intent = getIntent();
        // With no intent or an undecodable file, the activity stays open with an empty image view.
        if (intent == null) {
            return;
        }
        imagePath = intent.getStringExtra("path");
        Bitmap bitMap = ImageManager.decodeFile(imagePath);
        if (bitMap == null) {
            return;
        }
        imageView.setBitmap(bitMap);
    }

    /**
     * 销毁活动
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 保存图片
     */
    protected void saveImage() {
        File file = new File(imagePath);
        // Keeps the source file name, so saving the same image twice targets the same path in
        // directory 8. The toast shows that destination path.
        String outFile = this.app.getDirPath(8) + file.getName();
        Fun.copyFile(imagePath, outFile, false);
        Toast.makeText(this, outFile, Toast.LENGTH_LONG).show();
    }

    /**
     * 分享图片
     */
    protected void shareImage() {
        FileOpener.shareFile(this, imagePath);
    }
}
