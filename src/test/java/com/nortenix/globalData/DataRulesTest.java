package com.nortenix.globalData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the data model that the jobs rest on: Fun's helpers, reminder deadlines, setting.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataRulesTest {

    private static long nowMinute() {
        long now = System.currentTimeMillis() / 1000;
        return now - now % 60;
    }

    /** Chat keys, id lists and the sizes and times the lists show. */
    @Test
    public void funHelpersKeepTheFormsTheJobsStoreAndShow() {
        assertEquals("10001;10002", Fun.PairUtil.makePairKey(10002, 10001));
        assertEquals("10001;10002", Fun.PairUtil.makePairKey(10001, 10002));
        assertEquals("", Fun.PairUtil.makePairKey(7, 7));
        assertEquals(10002, Fun.PairUtil.parseOtherValue("10001;10002", 10001));
        assertEquals(10001, Fun.PairUtil.parseOtherValue("10001;10002", 10002));
        assertEquals(0, Fun.PairUtil.parseOtherValue(Fun.PairUtil.makeXid(";1;", ""), 10001));

        assertArrayEquals(new String[] {"1", "2"}, Fun.splitString(";1;2;", ";"));
        assertArrayEquals(new String[] {"a", "b"}, Fun.splitString("a|b", "|"));
        assertEquals(0, Fun.splitString(null, ";").length);
        TreeSet ids = Fun.splitToLongSet(";30;4;10001;4;");
        assertEquals(";4;30;10001;", Fun.joinSet(ids));
        assertEquals("", Fun.joinSet(new TreeSet()));

        assertEquals("1023B", Fun.formatFileSize(1023));
        assertEquals("1KB", Fun.formatFileSize(1536));
        assertEquals("1MB", Fun.formatFileSize(1048576));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Fun.formatSmartTime(now).matches("\\d\\d:\\d\\d"));
        assertTrue(Fun.formatSmartTime(now - 3 * 86400).matches("\\d\\d-\\d\\d"));
    }

    private static RecurringRecord remind(long deadline, long repeat, long warn) {
        RecurringRecord r = new RecurringRecord();
        r.deadline = deadline;
        r.repeatPeriod = repeat;
        r.warnWindow = warn;
        return r;
    }

    /** The first of the calendar steps (months or years) from start that is not before now. */
    private static long nextOf(Calendar start, int field, long now) {
        Calendar c = (Calendar) start.clone();
        while (c.getTimeInMillis() / 1000 < now) c.add(field, 1);
        return c.getTimeInMillis() / 1000;
    }

    /** Repeat none/day/week/month/year: a passed deadline moves to its next time; disable and enable. */
    @Test
    public void remindersRepeatDisableAndEnable() {
        long now = nowMinute();
        Context context = RuntimeEnvironment.getApplication();

        RecurringRecord once = remind(now - 3600, 0, 0);
        once.refreshState();
        assertEquals(RecurringRecord.stateExpired, once.state);
        assertEquals(now - 3600, once.deadline);

        long old = now - 3 * 86400 - 3600;
        RecurringRecord daily = remind(old, RecurringRecord.secondsPerDay, 0);
        daily.refreshState();
        assertEquals(old + 4 * 86400, daily.deadline);
        assertEquals(RecurringRecord.stateNormal, daily.state);
        RecurringRecord weekly = remind(now - 3600, RecurringRecord.secondsPerWeek, 2 * 86400);
        weekly.refreshState();
        assertEquals(now - 3600 + 7 * 86400, weekly.deadline);
        assertEquals(RecurringRecord.stateNormal, weekly.state);
        RecurringRecord near = remind(old, RecurringRecord.secondsPerDay, 2 * 86400);
        near.refreshState();
        assertEquals(RecurringRecord.stateNear, near.state);

        // Months step by the calendar, over the turn of the year (November of last year onwards).
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now * 1000);
        start.set(start.get(Calendar.YEAR) - 1, Calendar.NOVEMBER, 10, 9, 0, 0);
        RecurringRecord monthly = remind(start.getTimeInMillis() / 1000, RecurringRecord.secondsPerMonth, 0);
        monthly.refreshState();
        assertEquals(nextOf(start, Calendar.MONTH, now), monthly.deadline);
        assertEquals(RecurringRecord.stateNormal, monthly.state);
        start.set(start.get(Calendar.YEAR) - 1, Calendar.MARCH, 10, 9, 0, 0);
        RecurringRecord yearly = remind(start.getTimeInMillis() / 1000, RecurringRecord.secondsPerYear, 0);
        yearly.refreshState();
        assertEquals(nextOf(start, Calendar.YEAR, now), yearly.deadline);

        // Disabled, the timer sees it expired; enabled again, it is due in an hour as before.
        RecurringRecord r = remind(now + 3600, 0, 600);
        r.setPinned(true);
        r.refreshState();
        assertEquals(RecurringRecord.stateNormal, r.state);
        r.setEnabled(false);
        assertFalse(r.isEnabled());
        assertTrue(r.wasDisabled);
        assertEquals(RecurringRecord.stateExpired, r.computeState());
        r.applyState(r.computeState());
        r.setEnabled(true);
        assertTrue(r.isEnabled() && r.isPinned());
        assertFalse(r.wasDisabled);
        assertEquals(RecurringRecord.stateNormal, r.state);
        assertEquals(RecurringRecord.stateNormal, r.computeState());

        r.formatRemaining(context, 5400);
        assertEquals("01:30", r.remainingText);
        r.formatRemaining(context, -(2 * 86400 + 5));
        assertEquals("Expired 2 day(s)", r.remainingText);
    }

    /** setting.json: the save flags decide what is kept, and only a complete file allows auto-login. */
    @Test
    public void settingsKeepWhatTheSaveFlagsAllow() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String path = new File(dir, "setting.json").getPath();

        AppSettings s = new AppSettings();
        s.user = "carol";
        s.password = "DIGEST";
        s.serverIp = "127.0.0.1";
        s.saveEmail = false;
        s.autoLogin = true;
        assertTrue(s.save(path));
        AppSettings kept = new AppSettings();
        assertTrue(kept.load(path));
        assertTrue(kept.saveEmail && kept.autoLogin);
        assertEquals("carol", kept.user);
        assertEquals("", kept.password);
        assertFalse(kept.isLoginReady());

        s.savePassword = true;
        s.serverPort = 6000;
        assertTrue(s.save(path));
        kept = new AppSettings();
        assertTrue(kept.load(path));
        assertEquals("DIGEST", kept.password);
        assertEquals(6000, kept.serverPort);
        assertTrue(kept.isLoginReady());

        s.saveEmail = false;
        s.autoLogin = false;
        assertTrue(s.save(path));
        kept = new AppSettings();
        assertTrue(kept.load(path));
        assertEquals("", kept.user);
        assertFalse(kept.isLoginReady());

        AppSettings none = new AppSettings();
        assertFalse(none.load(new File(dir, "missing.json").getPath()));
        assertFalse(none.isLoginReady());
        assertTrue(Fun.saveFile(path, "{\"user\":\"carol\",\"pwd\":\"DIGEST\",\"auto_login\":true}"));
        AppSettings noType = new AppSettings();
        assertFalse(noType.load(path));
        assertFalse(noType.isLoginReady());
    }
}
