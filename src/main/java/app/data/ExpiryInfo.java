/*
 * Classifies a time entry as active, warning, expiring or expired against the current time in
 * seconds, rounded down to the whole minute, using inherited fields: start is the due time,
 * position a warning window before it, length a repeat interval, and mask 4 of flags the disabled
 * mark. computeState only reads these; refreshState also moves a repeating start forward and
 * stores the result in state.
 */
package app.data;

import android.content.Context;

import com.nortenix.nortenix.R;

import java.util.Calendar;
import java.util.Date;

/*
 * Time entry with an expiry state and an optional repeat interval.
 * Bit 4 of the flags marks the entry as disabled.
 */
public class ExpiryInfo extends Snapshot {
    /**
     * Thirty-day month and 365-day year; refreshState treats a length exactly equal to one of
     * these as a calendar monthly or yearly repeat.
     */
    public static int MONTH_SECONDS = 30 * 24 * 60 * 60;
    public static int YEAR_SECONDS = 365 * 24 * 60 * 60;
    public static int STATE_ACTIVE = 0;
    public static int STATE_WARNING = 1;
    public static int STATE_EXPIRING = 2;
    public static int STATE_EXPIRED = 3;
    public static int Day_SECONDS = 24 * 60 * 60;
    public static int WEEK_SECONDS = (7 * Day_SECONDS);
    public boolean disabled = false;

    public int state = 0;
    public long remainingSeconds = 0;
    public String remainingText = "";

    public int computeState() {
        // A disabled entry reports expired whatever the time, and a stored expired state is kept
        // below.
        if ((flags & 4) != 0) {
            return STATE_EXPIRED;
        }
        if (state == STATE_EXPIRED) {
            return STATE_EXPIRED;
        }
        long currentTime = (System.currentTimeMillis() / 1000);
        // 1000000 becomes 999960, so equality with start, meaning expiring, can only hold when
        // start is itself a whole minute.
        currentTime -= (currentTime % 60);
        int s = STATE_ACTIVE;
        // With start 36000 and position 600: before 35400 active, from 35400 to 35999 warning, at
        // 36000 expiring, afterwards expired.
        if (position > 0) {
            if (currentTime < (start - position)) {
                s = STATE_ACTIVE;
            } else if (currentTime < start) {
                s = STATE_WARNING;
            } else if (currentTime == start) {
                s = STATE_EXPIRING;
            } else {
                s = STATE_EXPIRED;
            }
        } else {
            if (currentTime < start) {
                s = STATE_ACTIVE;
            } else if (currentTime == start) {
                s = STATE_EXPIRING;
            } else {
                s = STATE_EXPIRED;
            }
        }
        return s;
    }

    public void setEnabled(boolean value) {
        if (!value) {
            disabled = true;
            flags |= 4;
        } else {
            disabled = false;
            flags &= ~4;
        }
    }

    public boolean isEnabled() {
        return ((flags & 4) != 0 ? false : true);
    }

    // Moves a repeating entry past the current time and recomputes the state
    public void refreshState() {
        disabled = false;
        if ((flags & 4) != 0) {
            disabled = true;
        }
        long currentTime = (System.currentTimeMillis() / 1000);
        currentTime -= (currentTime % 60);
        // Start not yet passed: the state is set without moving start, and being exactly at start
        // counts as expiring.
        if (currentTime <= start) {
            if (position > 0) {
                if (currentTime < (start - position)) {
                    state = STATE_ACTIVE;
                } else if (currentTime < start) {
                    state = STATE_WARNING;
                } else {
                    state = STATE_EXPIRING;
                }
            } else if (currentTime < start) {
                state = STATE_ACTIVE;
            } else {
                state = STATE_EXPIRING;
            }
            return;
        }
        // Length 0 means no repeat, so a past start is simply expired.
        if (length == 0) {
            state = STATE_EXPIRED;
            return;
        }

        if (length == Day_SECONDS || length == WEEK_SECONDS) {
            // Jumps to the first multiple of length after now: start 0, length 86400, now 200000
            // gives 200000/86400 = 2, plus 1, so start becomes 259200.
            start = start + ((long) ((currentTime - start) / length) + 1) * length;
        } else if (length == MONTH_SECONDS) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(start * 1000));
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR);
            while (true) {
                month += 1;
                if (month > 12) {
                    month = 1;
                    year += 1;
                }
                // The year bound ends the loop even if start never reaches now; the state then
                // stays expired below.
                if (year > 2037) {
                    break;
                }
                // Setting day 1 before changing month stops lenient rollover into the following
                // month, and the next line clamps the original day, so a 31st lands on the 30th in
                // a 30-day month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                start = (long) (calendar.getTime().getTime() / 1000);
                if (start >= currentTime) {
                    break;
                }
            }
        } else if (length == YEAR_SECONDS) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(start * 1000));
            int year = calendar.get(Calendar.YEAR);
            while (true) {
                year += 1;
                if (year > 2037) {
                    break;
                }
                calendar.set(Calendar.YEAR, year);
                start = (long) (calendar.getTime().getTime() / 1000);
                if (start >= currentTime) {
                    break;
                }
            }
        }
        // Also reached with start unchanged when length is none of the four recognised intervals,
        // so such an entry stays expired.
        state = STATE_EXPIRED;
        if (currentTime > start) {
            return;
        }
        if (position > 0) {
            if (currentTime < (start - position)) {
                state = STATE_ACTIVE;
            } else if (currentTime < start) {
                state = STATE_WARNING;
            } else if (currentTime == start) {
                state = STATE_EXPIRING;
            } else {
                state = STATE_EXPIRED;
            }
        } else {
            if (currentTime < start) {
                state = STATE_ACTIVE;
            } else if (currentTime == start) {
                state = STATE_EXPIRING;
            } else {
                state = STATE_EXPIRED;
            }
        }
    }

    public long getSecondsUntilExpiry() {
        long currentTime = (System.currentTimeMillis() / 1000);
        currentTime -= (currentTime % 60);
        if (currentTime > start) {
            // Negative once start has passed: start 36000, now 36120 gives -120.
            return -(currentTime - start);
        }
        return (start - currentTime);
    }

    public void setState(int st) {
        state = st;
        // Setting expired on a repeating entry reschedules it at once, so state may end up active
        // or warning.
        if (state == STATE_EXPIRED && length > 0) {
            refreshState();
        }
    }

    /**
     * Thresholds are strict and divisions truncate: 86400 shows as 24:00, 5400 as 01:30, 8640000
     * as 3 months, and 0 adds no time text; negatives get the expire prefix.
     */
    public void buildRemainingText(Context ctx, long value) {
        remainingSeconds = value;
        StringBuilder buf = new StringBuilder();
        if (value < 0) {
            buf.append(ctx.getString(R.string.comm_expire));
            value = -value;
        }
        if (value > 365 * 24 * 60 * 60) {
            buf.append(value / (365 * 24 * 60 * 60));
            buf.append(ctx.getString(R.string.comm_year));
        } else if (value > 30 * 24 * 60 * 60) {
            buf.append((value / (30 * 24 * 60 * 60)));
            buf.append(ctx.getString(R.string.comm_month));
        } else if (value > 7 * 24 * 60 * 60) {
            buf.append((value / (7 * 24 * 60 * 60)));
            buf.append(ctx.getString(R.string.comm_week));
        } else if (value > 24 * 60 * 60) {
            buf.append((value / (24 * 60 * 60)));
            buf.append(ctx.getString(R.string.comm_day));
        } else if (value > 60 * 60) {
            buf.append(String.format("%02d:%02d", (value / (60 * 60)), (value % (60 * 60) / 60)));
        } else if (value > 60) {
            buf.append((value / 60));
            buf.append(ctx.getString(R.string.comm_min));
        } else if (value > 0) {
            buf.append(ctx.getString(R.string.msg_within_one_min));
        }
        if ((flags & 4) != 0) {
            buf.append(ctx.getString(R.string.comm_disable));
        }
        remainingText = buf.toString();
    }
}
