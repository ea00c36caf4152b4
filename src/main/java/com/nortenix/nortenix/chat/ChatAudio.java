/*
 * Incoming audio call screen. onCreate acquires an image helper, builds the layout with its accept
 * and deny buttons, then reads the peer uid from the launching intent. Accepting starts
 * AudioEngine playback only if the engine can be ensured, and denying or destroying the activity
 * tears the engines down.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import app.data.AudioEngine;
import app.session.ImageManager;

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class ChatAudio extends Activity {
	private IMApplication app;
	private		ImageManager			helper;
	private		long				peerUid;
	
	private		ImageView			photoView;
	private Button acceptButton;
	private Button denyButton;
	
	/**
	 * One listener serves both buttons by comparing view references, so clicks from any other view
	 * do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == acceptButton) ChatAudio.this.acceptCall();
				else if (v == denyButton) ChatAudio.this.denyCall();
			return;
		}
	}; 
	
	private void initViews() {
		this.setContentView(R.layout.layout_audio_call);
		
    	// Clear FLAG_NEEDS_MENU_KEY where the platform has it
		try {
			// The field is static, so getInt(null) reads it; any reflection failure is swallowed
			// and the window flags stay as they are.
			int m = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
			this.getWindow().clearFlags(m);
		}
		catch(Exception e) {
		}
   		
   		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
   		photoView = (ImageView)findViewById(R.id.photo);
   		acceptButton = (Button) findViewById(R.id.accept);
   		denyButton = (Button) findViewById(R.id.deny);
   		
   		acceptButton.setOnClickListener(clickListener);
   		denyButton.setOnClickListener(clickListener);
    }

	private void prepareCall() {

	}
	
	/**
	 * accept a call
	 */
	protected void acceptCall() {
		// If ensureEngine returns false, the click leaves playback stopped.
		if (AudioEngine.ensureEngine(this)) {
			AudioEngine.startPlayEngine();
		}
		return;
	}
	
	/**
	 * deny a call
	 */
	protected void denyCall() {
		AudioEngine.destroyPlayEngine();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.app = (IMApplication)this.getApplication();

        this.helper = ImageManager.acquire(this.app, this.getComponentName().getClassName());
		this.initViews();
		
		Intent intent = this.getIntent();
		// Without an intent the layout is still shown, but peerUid keeps its default of 0 and
		// prepareCall is skipped.
		if(intent == null) return;
		
		// A missing "uid" extra yields 10.
		this.peerUid = intent.getLongExtra("uid", 10);
		this.prepareCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Both play and record engines are released, whether or not the call was accepted.
		AudioEngine.destroyPlayEngine();
		AudioEngine.destroyRecordEngine();
    }
}
