/*
 * Click listener that asks ActivityAlarm to dismiss its alarm, whichever view was clicked.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class AlarmClickListenerB implements View.OnClickListener {
	final ActivityAlarm alarm;

	
	AlarmClickListenerB(ActivityAlarm alarm) {
		this.alarm = alarm;
	}

	
	@Override
	public void onClick(View v) {
		alarm.dismissAlarm();
	}
}
