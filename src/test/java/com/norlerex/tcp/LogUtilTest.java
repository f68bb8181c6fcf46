/*
 * Checks how LogUtil mirrors log lines into a TextView. It keeps only the newest lines, cuts long
 * lines, and leaves verbose lines out. With a maximum length of 0, it also leaves fatal lines out.
 * The view is updated through the main looper, so each check runs the looper first.
 */
package com.norlerex.tcp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
    @After
    public void tearDown() {
        // Resetting here leaves no view or limits behind for the next test.
        LogUtil.initWithLength(0, null, 0);
    }

    @Test
    public void viewShowsTheNewestLinesOldestFirst() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // With these values, the four lines a, b, c and dddd become the last three, and dddddd is
        // cut to 4 characters.
        LogUtil.initWithLength(3, view, 4);
        LogUtil.logError("t", "a");
        LogUtil.logWarn("t", "b");
        LogUtil.logInfo("t", "c");
        LogUtil.logFatal("t", "dddddd");
        LogUtil.logVerbose("t", "v");
        // The view is written through the main looper, so its text only changes once the queued
        // messages run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b\nc\ndddd\n", view.getText().toString());

        // Without a maximum length fatal lines stay off the view.
        TextView other = new TextView(RuntimeEnvironment.getApplication());
        // The view is attached after init with setTextView, so later lines still reach it.
        LogUtil.initWithLength(2, null, 0);
        LogUtil.setTextView(other);
        LogUtil.logFatal("t", "f");
        LogUtil.logInfo("t", "i");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("i\n", other.getText().toString());
    }
}
