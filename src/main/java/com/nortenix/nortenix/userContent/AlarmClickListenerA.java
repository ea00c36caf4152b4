/*
 * Click listener that asks ActivityAlarm to mark its alarm read and then finish.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class AlarmClickListenerA implements View.OnClickListener {
	final ActivityAlarm alarm;

	
	AlarmClickListenerA(ActivityAlarm alarm) {
		this.alarm = alarm;
	}

	
	@Override
	public void onClick(View v) {
		alarm.markReadAndFinish();
	}
}
