/*
 * Builds and shows dialogs that share the app's AlertDialog style. Two factory methods return
 * builders that have not been shown yet: one with a plain title and message, and one reporting a
 * finished download with a file name and its Uri. Callers can therefore add buttons before they
 * create the dialog. showWideDialog then creates and shows a builder and stretches the window to
 * nine tenths of the screen width.
 */
package com.nortenix.nortenix.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortenix.nortenix.R;

// 对话框帮助类
public class DialogHelper{

	// 创建文字提示对话框
	public static AlertDialog.Builder createMessageDialog(Context context, String title, String text){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
		dialog.setTitle(title);
		dialog.setMessage(text);
		return dialog;
	}

	// 创建下载完成后的提示对话框
	public static AlertDialog.Builder createFileDialog(Context context, String filename, Uri filepath){
		// The layout is inflated without a parent because it becomes the dialog's whole custom
		// view through setView below.
		LinearLayout boxContent = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_dl_finish, null);
		TextView name = (TextView) boxContent.findViewById(R.id.filename);
		TextView path = (TextView) boxContent.findViewById(R.id.filepath);
		name.setText(filename);
		path.setText(filepath.toString());
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
		dialog.setView(boxContent);
		dialog.setTitle(context.getString(R.string.dlg_dl_title));
		return dialog;
	}

	// 显示宽度为屏幕九成的对话框
	public static void showWideDialog(Activity activity, AlertDialog.Builder dialog){
		int width = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		// widthPixels is the width of the default display in pixels, read from the activity's
		// window manager.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		AlertDialog dl = dialog.create();
		dl.show();
		WindowManager.LayoutParams params = dl.getWindow().getAttributes();
		// The multiplication runs before the integer division, so 1080 px gives 1080 * 9 / 10 =
		// 972; writing 9 / 10 first would give 0.
		params.width = width * 9 / 10;
		dl.getWindow().setAttributes(params);
	}
}
