/*
 * Click listener that asks ActivityAlarm to open its detail view, whichever view was clicked.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class AlarmClickListenerC implements View.OnClickListener {
	final ActivityAlarm alarm;

	
	AlarmClickListenerC(ActivityAlarm alarm) {
		this.alarm = alarm;
	}

	
	@Override
	public void onClick(View v) {
		alarm.openDetail();
	}
}
