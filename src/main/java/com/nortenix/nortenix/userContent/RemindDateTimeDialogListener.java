/*
 * Handles the OK button of the date and time dialog built by RemindNewActivity.showDateTimePicker.
 * It copies the picked date and time into the Calendar shared with that method and converts the
 * result to whole seconds. Depending on isBegin, it writes either beginTime and beginText or
 * endTime and endText, then cancels the dialog.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.nortenix.globalData.Fun;

import java.util.Calendar;

class RemindDateTimeDialogListener implements DialogInterface.OnClickListener {
	final RemindNewActivity outer;
	final Calendar calendar;
	final DatePicker picker;
	final TimePicker timePicker;
	final boolean isBegin;

	

	RemindDateTimeDialogListener(RemindNewActivity outer, Calendar calendar, DatePicker picker, 
			TimePicker timePicker, boolean isBegin) {
		this.outer = outer;
		this.calendar = calendar;
		this.picker = picker;
		this.timePicker = timePicker;
		this.isBegin = isBegin;
	}

	

	@Override
	public void onClick(DialogInterface dialog, int which) {			
		// DatePicker months and Calendar.MONTH are both zero-based, so the values pass straight
		// through without adjustment.
		calendar.set(Calendar.YEAR, picker.getYear());
		calendar.set(Calendar.MONTH, picker.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		// Zeroing seconds and milliseconds makes the stored value an exact minute; for example,
		// picking 09:30 gives 09:30:00.000 before the division by 1000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (isBegin) {
			outer.beginTime = calendar.getTimeInMillis() / 1000;
			String str = Fun.formatDate(outer.beginTime);
			outer.beginText.setText(str);
		}
		else {
			outer.endTime = calendar.getTimeInMillis() / 1000;
			String str = Fun.formatDate(outer.endTime);
			outer.endText.setText(str);
		}
		dialog.cancel();
	}
}
