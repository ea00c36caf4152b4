/*
 * Static helpers that build styled AlertDialog builders, one with a plain title and message and
 * one showing a finished download's file name and URI. A display helper then creates and shows a
 * builder's dialog and widens it to nine tenths of the screen width. Callers build first, may
 * adjust the builder, then pass it to showDialog.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortenix.nortenix.R;

public abstract class DialogUtils {
    public static AlertDialog.Builder buildMessageDialog(Context context, String strTitle, String message){
        AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.AlertDialog);
        builder.setTitle(strTitle);

        builder.setMessage(message);
        return builder;
    }

    public static AlertDialog.Builder buildFinishDialog(Context context, String fileName, Uri uri){
        LinearLayout view= (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_dl_finish,null);
        TextView tv_name= (TextView) view.findViewById(R.id.filename);
        TextView tv_path= (TextView) view.findViewById(R.id.filepath);

        tv_name.setText(fileName);
        tv_path.setText(uri.toString());

        AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.AlertDialog);
        builder.setView(view);
        builder.setTitle(context.getString(R.string.dlg_dl_title));

        return builder;
    }

    public static void showDialog(Activity parent, AlertDialog.Builder builder){
        DisplayMetrics dm = new DisplayMetrics();
        parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
       Dialog dialog= builder.create();
        dialog.show();
        WindowManager.LayoutParams lp= dialog.getWindow().getAttributes();
        // The width is changed only after show(), once the dialog's window exists. Multiplying
        // before dividing keeps integer precision, so a 1080-pixel display gives 1080*9/10 = 972
        // pixels.
        int dialogWidth=dm.widthPixels*9/10;
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);

    }

}
