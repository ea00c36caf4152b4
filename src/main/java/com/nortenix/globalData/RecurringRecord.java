/*
 * Tracks a deadline record through four states (normal, near, due and expired) using whole-minute
 * times in seconds. refreshState moves a passed deadline forward by its repeat period and stores
 * the new state. computeState only reports a state without storing it. applyState and setEnabled
 * call refreshState where the stored state must be worked out again.
 */
package com.nortenix.globalData;

import android.content.Context;

import com.nortenix.nortenix.R;

import java.util.Calendar;
import java.util.Date;

/*
 * 带截止时间的记录。
 * 通过状态流转来表达临近到期、已到期与已过期。
 */
public class RecurringRecord extends RecordData {
	/** 状态：正常 */
	public static int stateNormal = 0;
	
	/** 状态：即将到期 */
	public static int stateNear = 1;
	
	/** 状态：到期 */
	public static int stateDue = 2;
	
	/** 状态：已过期 */
	public static int stateExpired = 3;
	
	/** 每天秒数 */
	public static int secondsPerDay = 24 * 60 * 60;
	
	/** 每周秒数 */
	public static int secondsPerWeek = 7 * secondsPerDay;
	
	/** 每月秒数 */
	public static int secondsPerMonth = 30 * secondsPerDay;
	
	/** 每年秒数 */
	public static int secondsPerYear = 365 * secondsPerDay;
	
	/** 是否已禁用 */
	public boolean wasDisabled = false;
	
	/** 当前状态：0=正常，1=即将到期，2=到期，3=已过期 */
	public int state = 0;
	
	/** 剩余秒数 */
	public long remainingSeconds = 0;
	
	/** 剩余时间文本表示 */
	public String remainingText = "";
	
	/**
	 * 设置状态，已过期且重复的记录会重新计算
	 * @param newState - 新状态
	 */
	public void applyState(int newState) {
		// Storing expired on a repeating record triggers refreshState, which advances the deadline
		// and overwrites the state just set; non-repeating records keep it.
		state = newState;
		if(state == RecurringRecord.stateExpired && repeatPeriod > 0) {
			refreshState();
		}
	}
	
	/**
	 * 设置启用/禁用状态
	 * @param isEnabled - 是否启用
	 */
	public void setEnabled(boolean isEnabled) {
		// Disabling only sets bit 0x04 and the marker; state and deadline stay as they are.
		if(!isEnabled) {
			flags |= 0x04;
			wasDisabled = true;
		} else {
			flags &= ~0x04;
			wasDisabled = false;
			// While disabled, the timer's computeState set the state to expired; it is worked out
			// again, or an enabled reminder would never ring.
			refreshState();
		}
	}
	
	/**
	 * 获取距离截止时间的剩余秒数（当前时间按分钟取整）
	 * @return 剩余秒数，负数表示已过期
	 */
	public long secondsUntilDeadline() {
		// Both sides are in whole minutes: a clock at 1000000 s floors to 999960, so deadline
		// 1000020 gives 60 and deadline 999900 gives -60.
		long now = System.currentTimeMillis() / 1000;
		now = now - now % 60;
		if(now > deadline) {
			return -(now - deadline);
		}
		return deadline - now;
	}
	
	/**
	 * 检查是否启用
	 * @return 是否启用
	 */
	public boolean isEnabled() {
		return (flags & 0x4) == 0;
	}
	
	/**
	 * 刷新状态
	 * 
	 * 根据当前时间和截止时间计算状态，如果已过期则计算下一个时间点。
	 */
	public void refreshState() {
		wasDisabled = false;
		if((flags & 0x4) != 0) {
			wasDisabled = true;
		}
		
		long now = System.currentTimeMillis() / 1000;
		now = now - now % 60;
		int newState = stateNormal;
		if(now > deadline) {
			if(repeatPeriod == 0) {
				// 永不重复的记录，过期后不再变化
				state = stateExpired;
				return;
			}
			
			// Daily and weekly repeats jump ahead by whole periods in one step: deadline 1000, now
			// 3600 and a daily period give (2600/86400 + 1) * 86400 added, so the deadline becomes
			// 87400, past now.
			if(repeatPeriod == secondsPerDay || repeatPeriod == secondsPerWeek) {
				deadline += ((now - deadline) / repeatPeriod + 1) * repeatPeriod;
				newState = stateExpired;
				if(now > deadline) {
					state = newState;
					return;
				}
				if(warnWindow > 0) {
					if(now < (deadline - warnWindow)) {
						newState = stateNormal;
					} else if(now < deadline) {
						newState = stateNear;
					} else if(now == deadline) {
						newState = stateDue;
					} else {
						newState = stateExpired;
					}
				} else if(now < deadline) {
					newState = stateNormal;
				} else if(now == deadline) {
					newState = stateDue;
				} else {
					newState = stateExpired;
				}
				state = newState;
				return;
			}
			
			if(repeatPeriod == secondsPerMonth) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(deadline * 1000));
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				do {
					if(++month > 12) {
						year += 1;
						month = 1;
					}
					// The loop stops once the year reaches 2038, which can leave the deadline
					// behind now.
					if(year >= 2038) {
						break;
					}
					// Day 1 is set first so changing month and year cannot spill into a later
					// month. The original day is then clamped to that month's length, so day 31
					// becomes 30 in a 30-day month.
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, month);
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
					deadline = cal.getTime().getTime() / 1000;
				} while(deadline < now);
			} else if(repeatPeriod == secondsPerYear) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(deadline * 1000));
				int year = cal.get(Calendar.YEAR);
				// Yearly repeats keep month, day and time and add one year per pass until the
				// deadline is no longer before now or the year reaches 2038.
				do {
					if(++year >= 2038) {
						break;
					}
					cal.set(Calendar.YEAR, year);
					deadline = cal.getTime().getTime() / 1000;
				} while(deadline < now);
			}
			// A repeatPeriod other than a day, week, month or year leaves the deadline unchanged,
			// so such a record stays expired here, as does one whose loop stopped before passing
			// now.
			state = stateExpired;
			if(now > deadline) {
				return;
			}
			
			if(warnWindow > 0) {
				if(now < (deadline - warnWindow)) {
					newState = stateNormal;
				} else if(now < deadline) {
					newState = stateNear;
				} else if(now == deadline) {
					newState = stateDue;
				} else {
					newState = stateExpired;
				}
			} else if(now < deadline) {
				newState = stateNormal;
			} else if(now == deadline) {
				newState = stateDue;
			} else {
				newState = stateExpired;
			}
			state = newState;
			
			return;
		}
		
		// The deadline has not yet passed. Here now == deadline gives stateDue, as
		// computeState does.
		if(warnWindow > 0) {
			if(now < (deadline - warnWindow)) {
				newState = stateNormal;
			} else if(now < deadline) {
				newState = stateNear;
			} else {
				newState = stateDue;
			}
		} else if(now < deadline) {
			newState = stateNormal;
		} else {
			newState = stateDue;
		}
		state = newState;
	}
	
	/**
	 * 计算当前状态
	 * @return 计算后的状态
	 */
	public int computeState() {
		// Disabled records, and ones already stored as expired, report expired without checking
		// the clock.
		if((flags & 0x4) != 0) {
			return stateExpired;
		}
		if(state == stateExpired) {
			return stateExpired;
		}
		
		long now = System.currentTimeMillis() / 1000;
		now = now - now % 60;
		// Expired is the default, so a deadline earlier than the current minute reports expired.
		int newState = stateExpired;
		if(warnWindow > 0) {
			if(now < (deadline - warnWindow)) {
				newState = stateNormal;
			} else if(now < deadline) {
				newState = stateNear;
			} else if(now == deadline) {
				newState = stateDue;
			}
		} else if(now < deadline) {
			newState = stateNormal;
		} else if(now == deadline) {
			newState = stateDue;
		}
		return newState;
	}
	
	/**
	 * 格式化剩余时间
	 * @param context - 上下文
	 * @param secondsLeft - 剩余秒数
	 */
	public void formatRemaining(Context context, long secondsLeft) {
		// remainingSeconds keeps the signed input; the text uses the magnitude, prefixed by the
		// expire string when negative.
		remainingSeconds = secondsLeft;
		StringBuilder sb = new StringBuilder();
		if(secondsLeft < 0) {
			sb.append(context.getString(R.string.comm_expire));
			secondsLeft = -secondsLeft;
		}
		// Only the largest unit is shown, using 365-day years and 30-day months: 90000 s shows as
		// 1 with the day string, and 5400 s shows as 01:30.
		if(secondsLeft > 31536000) {
			sb.append(secondsLeft / 31536000);
			sb.append(context.getString(R.string.comm_year));
		} else if(secondsLeft > 2592000) {
			sb.append(secondsLeft / 2592000);
			sb.append(context.getString(R.string.comm_month));
		} else if(secondsLeft > 604800) {
			sb.append(secondsLeft / 604800);
			sb.append(context.getString(R.string.comm_week));
		} else if(secondsLeft > 86400) {
			sb.append(secondsLeft / 86400);
			sb.append(context.getString(R.string.comm_day));
		} else if(secondsLeft > 3600) {
			sb.append(String.format("%02d:%02d", secondsLeft / 3600, secondsLeft % 3600 / 60));
		}  else if(secondsLeft > 60) {
			sb.append(secondsLeft / 60);
			sb.append(context.getString(R.string.comm_min));
		} else if(secondsLeft > 0) {
			// Exactly 60 s lands here, while 0 appends nothing, leaving empty text unless the
			// record is disabled.
			sb.append(context.getString(R.string.msg_within_one_min));
		}
		
		// The disable string follows any time text, so a disabled record still shows its remaining
		// time.
		if((flags & 0x4) != 0) {
			sb.append(context.getString(R.string.comm_disable));
		} 
		remainingText = sb.toString();
	}
}
