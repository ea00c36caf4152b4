/*
 * Shows one user's profile, first from the cached MessageInfo that
 * app.fileTransfer.getMessage(userId) returns, then refreshed from a server query whose task names
 * USER_INFO as its component; onQueryResult merges the parsed reply into that cached entry and
 * redraws. The handler is registered with the app under USER_INFO in onCreate and cleared in
 * onDestroy, and the ImageManager is acquired and released under the same class-name key. When
 * userId equals app.loginStamp, the head picture, photo and mood become editable and the password
 * button appears. A picked image is scaled to a PNG in getDirPath(4), queued through pushManager,
 * recorded in the cache and announced in a change message with a numeric field code. Tapping a
 * text field copies its text to the clipboard.
 */
package com.nortenix.nortenix.mainView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.protocol.OnlineProtocol;
import app.session.ImageManager;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.UriHelper;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityUseInfo extends Activity {
	private TextView accountView;
	private TextView nameView;
	private TextView nickView;
	private TextView sexView;
	private TextView enoView;
	private TextView deptView;
	private TextView birthView;
	private TextView mobileView;
	private TextView telView;
	private TextView faxView;
	private TextView addrView;
	private TextView introView;
	private TextView moodView;

	IMApplication app;
	ImageManager imageLoader;

	ImageView headPicView;
	ImageView photoView;
	ImageView moodEditButton;
	ImageView backButton;
	Button passwdButton;

	/**
	 * Read from the "uid" extra (0 when absent); every own-profile check compares it with
	 * app.loginStamp.
	 */
	long userId = 0;

	Handler handler = new UserInfoHandler(this);

	private View.OnClickListener passwdClickListener = new PasswdClickListener(this);
	View.OnClickListener backClickListener = new BackClickListener(this);
	private View.OnClickListener copyClickListener = new CopyClickListener(this);
	private View.OnClickListener editClickListener = new EditClickListener(this);

	/**
	 * Passed to startActivityForResult by the two pickers and matched again in onActivityResult to
	 * choose the handler.
	 */
	protected static int REQUEST_HEAD_PIC = 1000;
	protected static int REQUEST_PHOTO = 1001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick is dropped here, so onHeadPicked and onPhotoPicked run only
		// on a successful result.
		if(resultCode != RESULT_OK)
			return;
		if(requestCode == REQUEST_HEAD_PIC) {
			onHeadPicked(data);
		}else if(requestCode == REQUEST_PHOTO){
			onPhotoPicked(data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (IMApplication)getApplication();
		imageLoader = ImageManager.acquire(app, getComponentName().getClassName());
		app.setHandler(GlobalConfig.ComponentType.USER_INFO, handler);
		Intent intent = getIntent();
		userId = intent.getLongExtra("uid", 0);
		// initViews must run before fillUserInfo and bindListeners, because both dereference the
		// view fields it assigns.
		initViews(intent);
		// Passing null shows whatever is cached right away, before the server reply arrives.
		fillUserInfo(null);
		bindListeners();
		queryUserInfo();

		// On any other profile the password button keeps the visibility the layout gives it and
		// gets no listener.
		if(userId == app.loginStamp) {
			passwdButton.setVisibility(View.VISIBLE);
			passwdButton.setOnClickListener(passwdClickListener);
		}
	}

	@Override
	protected void onDestroy() {
		// Released under the same class-name key that onCreate used to acquire it.
		ImageManager.release(getComponentName().getClassName());
		// Clears the registration so the app no longer holds this activity's handler after it is
		// gone.
		app.setHandler(GlobalConfig.ComponentType.USER_INFO, null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through exitPage, so it sets the same result and slide
		// animation as the back button; other keys return false and get no handling here.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
			return true;
		}
		return false;
	}

	final void exitPage() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();

		// Called after finish so the slide animation applies to this exit.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void bindListeners() {
		backButton.setOnClickListener(backClickListener);
		// Only the signed-in user's own images and mood open an editor; on other profiles these
		// views get no click listener.
		if(userId == app.loginStamp) {
			headPicView.setOnClickListener(editClickListener);
			photoView.setOnClickListener(editClickListener);
		}
		moodView.setOnClickListener(copyClickListener);
		if(userId == app.loginStamp)
			moodEditButton.setOnClickListener(editClickListener);
		nameView.setOnClickListener(copyClickListener);
		nickView.setOnClickListener(copyClickListener);
		sexView.setOnClickListener(copyClickListener);
		enoView.setOnClickListener(copyClickListener);
		deptView.setOnClickListener(copyClickListener);
		birthView.setOnClickListener(copyClickListener);
		mobileView.setOnClickListener(copyClickListener);
		telView.setOnClickListener(copyClickListener);
		faxView.setOnClickListener(copyClickListener);
		addrView.setOnClickListener(copyClickListener);
		introView.setOnClickListener(copyClickListener);
	}

	private void queryUserInfo() {
		String msg = OnlineProtocol.buildUserQuery(userId);
		// When no query can be built, nothing is sent and the cached data stays on screen without
		// any message.
		if(msg == null)
			return;
		SendMessageTask sendTask = new SendMessageTask(true, "QueryUInfo", msg, GlobalConfig.EventType.INIT_DATA, GlobalConfig.ComponentType.USER_INFO);
		app.serviceBinder.sendRequest(false, sendTask);
	}

	final void pickHeadPic() {
		// Without read permission this only asks for it; the grant does not open the picker,
		// because the class has no permission-result handler, so the user taps again.
		if(!hasStoragePermission()) {
			requestStoragePermission();
			return;
		}

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		try {
			startActivityForResult(photoPickerIntent, REQUEST_HEAD_PIC);
		} catch (ActivityNotFoundException e) {
			// Shown when no app on the device answers the pick intent.
			Toast.makeText(this, R.string.err_noactivity_pic, Toast.LENGTH_SHORT).show();
		}
		
	}

	final void showMoodDialog() {
		LinearLayout form = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_chg_value, null);

		EditText valueEdit = (EditText)form.findViewById(R.id.value);
		// Prefills the editor with the mood currently shown, so confirming unchanged text resends
		// the same value.
		valueEdit.setText(moodView.getText().toString());
		valueEdit.setHint(R.string.user_mood);

		AlertDialog.Builder builder = DialogHelper.createMessageDialog(this, null, null);
		builder.setView(form);
		// The confirm listener gets valueEdit so it can read the edited text when the button is
		// pressed.
		builder.setPositiveButton(R.string.comm_update, new MoodConfirmListener(this, valueEdit));
		builder.setNegativeButton(R.string.comm_cancel, new MoodCancelListener(this));
		DialogHelper.showWideDialog(this, builder);
	}

	/**
	 * Same flow as pickHeadPic; only the request code differs, which routes the result to
	 * onPhotoPicked.
	 */
	final void pickPhoto() {
		if(!hasStoragePermission()) {
			requestStoragePermission();
			return;
		}

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		try {
			startActivityForResult(photoPickerIntent, REQUEST_PHOTO);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.err_noactivity_pic, Toast.LENGTH_SHORT).show();
		}
	}

	final void openChangePassword() {
		Intent intent = new Intent(this, ActivityChgPwd.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void onPhotoPicked(Intent data) {
		if(data == null)
			return;
		Uri uri = data.getData();
		String path = UriHelper.resolvePath(this, uri);
		File file = new File(path);
		// A path that does not resolve to an existing file ends the pick silently.
		if(!file.exists())
			return;
		Bitmap bmp = ImageManager.decodeFile(path);
		if(bmp == null)
			return;

		// The preview is set before saving, so it stays on screen even if saving fails and nothing
		// is sent.
		photoView.setImageBitmap(bmp);

		String filename = Fun.randomUuid();
		// Fits the image into a 128x88 box; on a write failure neither the cache nor the server is
		// updated.
		if(!saveScaledBitmap(filename, 128, 88, bmp))
			return;

		MessageInfo info = app.fileTransfer.getMessage(userId);
		if(info != null) {
			// The cache keeps the photo's file name in organization, which fillUserInfo later uses
			// to load <name>.png.
			info.organization = filename;
		}

		// Field code 256 marks the photo; onHeadPicked uses 128 for the head picture and
		// updateMood uses 512 for the mood.
		String msg = OnlineProtocol.buildUserInfo(app.loginStamp, 256L, filename);
		SendMessageTask sendTask = new SendMessageTask(false, "UInfoChg", msg, GlobalConfig.EventType.UPDATE, GlobalConfig.ComponentType.USER_INFO);
		app.serviceBinder.sendRequest(false, sendTask);
	}

	/**
	 * With null it falls back to the cached entry; if none is cached it returns and the layout's
	 * defaults stay.
	 */
	private void fillUserInfo(MessageInfo info) {
		if(info == null) {
			info = app.fileTransfer.getMessage(userId);
			if(info == null)
				return;
		}

		accountView.setText(info.sender);

		// A non-empty email names the head picture's PNG; otherwise a gender icon is used, man
		// when channel is 1 and woman for any other value. If decoding fails, the view keeps its
		// previous image.
		if(info.email != null && info.email.length() > 0) {
			Bitmap bmp = ImageManager.decodeFile(app.getDirPath(4) + info.email + ".png");
			if (bmp != null) {
				headPicView.setImageBitmap(bmp);
			}
		}else{
			Bitmap bmp = imageLoader.getIcon(info.channel == 1 ? R.mipmap.man : R.mipmap.woman);
			if (bmp != null) {
				headPicView.setImageBitmap(bmp);
			}
		}

		if(info.organization != null && info.organization.length() > 0) {
			Bitmap bmp = ImageManager.decodeFile(app.getDirPath(4) + info.organization + ".png");
			if (bmp != null)
				photoView.setImageBitmap(bmp);
		}

		// An empty or null mood leaves the current text unchanged rather than clearing it.
		if(info.group != null && info.group.length() > 0)
			moodView.setText(info.group);

		// The mood row is always shown on the user's own profile, together with its edit button;
		// on other profiles it appears only when a mood exists, and this method never hides it.
		if(userId == app.loginStamp) {
			moodEditButton.setVisibility(View.VISIBLE);
			ConstraintLayout moodLayout = (ConstraintLayout)findViewById(R.id.mood_layout);
			moodLayout.setVisibility(View.VISIBLE);
		}else if(info.group != null && info.group.length() > 0){
			ConstraintLayout moodLayout = (ConstraintLayout)findViewById(R.id.mood_layout);
			moodLayout.setVisibility(View.VISIBLE);
		}
		
		nameView.setText(info.nickname);
		
		nickView.setText(info.remark);
		
		sexView.setText(getString(info.channel == 1 ? R.string.comm_man : R.string.comm_woman));
		
		enoView.setText(info.address);
		
		// The department comes from joinPathsForId for this user, not from a field of info.
		deptView.setText(app.fileTransfer.joinPathsForId(userId));
		
		birthView.setText(info.signature);
		
		mobileView.setText(info.memo);
		
		telView.setText(info.phone);
		
		faxView.setText(info.avatarUrl);
		
		addrView.setText(info.tag);
		
		introView.setText(info.source);
	}

	private void initViews(Intent intent) {
		// Must come first, since findViewById finds nothing until the layout is set.
		setContentView(R.layout.layout_user_info);

		accountView = (TextView)findViewById(R.id.account);
		headPicView = (ImageView)findViewById(R.id.headpic_v);
		photoView = (ImageView)findViewById(R.id.photo);
		backButton = (ImageView)findViewById(R.id.back);
		moodView = (TextView)findViewById(R.id.mood_v);
		moodEditButton = (ImageView)findViewById(R.id.mood_m);
		nameView = (TextView)findViewById(R.id.name_v);
		nickView = (TextView)findViewById(R.id.nick_v);
		sexView = (TextView)findViewById(R.id.sex_v);
		enoView = (TextView)findViewById(R.id.eno_v);
		deptView = (TextView)findViewById(R.id.dept_v);
		birthView = (TextView)findViewById(R.id.birth_v);
		mobileView = (TextView)findViewById(R.id.mobile_v);
		telView = (TextView)findViewById(R.id.tel_v);
		faxView = (TextView)findViewById(R.id.fax_v);
		addrView = (TextView)findViewById(R.id.addr_v);
		introView = (TextView)findViewById(R.id.intro_v);

		passwdButton = (Button)findViewById(R.id.passwd);
	}

	protected void requestStoragePermission() {
		// Request code 0 is not checked anywhere in this class.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	void onQueryResult(Message msg) {
		SendMessageTask task = (SendMessageTask)msg.obj;
		// A negative retryCount marks a failed request; the user sees a network error toast and
		// the view keeps its cached data.
		if(task.retryCount < 0) {
			showToast(getString(R.string.err_net_failed));
			return;
		}
		
		// remark carries the raw reply; a missing or unparsable reply ends here without any
		// message.
		if(task.remark == null)
			return;
		MessageInfo info = OnlineProtocol.parseUserInfo(task.remark);
		if(info == null)
			return;
		// When nothing is cached for this user, the parsed reply is dropped and the view is not
		// refreshed.
		MessageInfo local = app.fileTransfer.getMessage(userId);
		if (local != null){
			local.copyFrom(info);
			// group is set explicitly after copyFrom, so a reply without a mood clears the cached
			// mood and a present one is stored as a new String.
			if (info.group == null)
				local.group = null;
			else
				local.group = new String(info.group);
			
			fillUserInfo(local);
		}
	}

	void copyText(TextView view) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the text exactly as displayed, under the clip label "Copied Message".
		ClipData clip = ClipData.newPlainText("Copied Message", view.getText());
		clipboard.setPrimaryClip(clip);
		showToast(getString(R.string.comm_copied));
	}

	void updateMood(String mood) {
		// Sent with UNKNOWN and NONE, so no component is named for the reply; the view and cache
		// change immediately, without waiting for the server.
		String msg = OnlineProtocol.buildUserInfo(app.loginStamp, 512L, mood);
		SendMessageTask sendTask = new SendMessageTask(false, "UInfoChg", msg, GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
		app.serviceBinder.sendRequest(false, sendTask);
		moodView.setText(mood);
		MessageInfo info = app.fileTransfer.getMessage(userId);
		if(info != null) {
			info.group = mood;
		}
	}

	protected void onHeadPicked(Intent data) {
		if(data == null)
			return;
		Uri uri = data.getData();
		String path = UriHelper.resolvePath(this, uri);
		File file = new File(path);
		if(!file.exists())
			return;
		Bitmap bmp = ImageManager.decodeFile(path);
		if(bmp == null)
			return;

		headPicView.setImageBitmap(bmp);

		String filename = Fun.randomUuid();
		// Fits the image into a 40x40 box, then stores the file name in email, the field
		// fillUserInfo reads for the head picture.
		if(!saveScaledBitmap(filename, 40, 40, bmp))
			return;

		MessageInfo info = app.fileTransfer.getMessage(userId);
		if(info != null) {
			info.email = filename;
		}

		String msg = OnlineProtocol.buildUserInfo(app.loginStamp, 128L, filename);
		SendMessageTask sendTask = new SendMessageTask(false, "UInfoChg", msg, GlobalConfig.EventType.UPDATE, GlobalConfig.ComponentType.USER_INFO);
		app.serviceBinder.sendRequest(false, sendTask);
	}

	/**
	 * Writes a scaled PNG to getDirPath(4) as <filename>.png, then hands it to pushManager for
	 * transfer. Any write error returns false before that handoff.
	 */
	protected boolean saveScaledBitmap(String filename, int width, int height, Bitmap srcBmp) {
		String path = app.getDirPath(4) + filename + ".png";

		int srcWidth = srcBmp.getWidth();
		int srcHeight = srcBmp.getHeight();
		// Height that keeps the source ratio at the full target width; a 1000x500 source in a
		// 128x88 box gives 128/2.0 = 64.
		int thumbHeight = (int)((width * 1.0) / ((srcWidth * 1.0) / srcHeight));

		// Keep the aspect ratio: portrait images and images too tall for the box keep the height, others keep the width
		if(srcWidth < srcHeight || thumbHeight > height) {
			// Examples for a 128x88 box: 500x1000 (portrait) gives width 88/2.0 = 44 and height
			// 88; 1000x900 gives thumbHeight 115 > 88, so width becomes 88/0.9 = 97 and height
			// stays 88; 1000x500 falls to the else branch, giving 128x64.
			width = (int)((height * 1.0) / ((srcHeight * 1.0) / srcWidth));
		}else{
			height = thumbHeight;
		}

		FileOutputStream out = null;
		try{

			out = new FileOutputStream(path);

			Bitmap scaledBmp = Bitmap.createScaledBitmap(srcBmp, width, height, false);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

		}catch(Exception e) {
			// Removes any partly written file so no broken PNG is left under that name.
			new File(path).delete();
			return false;
		}finally {
			if(out != null) {
				try { out.close(); } catch(Exception ignored) { }
			}
		}

		// Runs only after the file is fully written; the file name serves as both of the first two
		// arguments, and the full path is passed as the source.
		DownloadTask dlTask = app.pushManager.addMessage(21, filename, filename, path, GlobalConfig.ComponentType.NONE, GlobalConfig.EventType.UNKNOWN, false, false);
		app.serviceBinder.sendRequest(true, dlTask);
		return true;
	}

	protected boolean hasStoragePermission() {
		// Checked against the application context, giving the same answer as the activity would.
		return ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
