/*
 * Keeps the most recent log lines in a fixed-size ring buffer and shows them in an optional
 * TextView. Log calls from any thread post their text to a LogHandler on the main looper, which
 * appends to the buffer and redraws the view. Nothing reaches the buffer until init has been
 * called with a positive capacity. Each method also echoes to logcat when debugEnabled is set.
 */
package com.norlerex.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

public class LogUtil {
    /**
     * Ring buffer of lines, sized by init; bufferIndex is the next slot to write.
     */
    private static String[] lines;
    private static int bufferIndex = 0, pendingIndex = -2, bufferSize = 0;
    /**
     * Set once the buffer has filled at least once, so refreshView knows the slots from
     * bufferIndex onward hold older lines.
     */
    private static boolean wrapped = false;
    private static Handler handler = null;
    public static TextView textView = null;
    public static boolean debugEnabled = false;
    public static int maxLength = 0;

    /**
     * A capacity of 0 leaves handler null, so every later message is dropped; a negative capacity
     * throws when the array is created.
     */
    public static void init(int bufferCapacity, TextView view) {
        handler = null;
        bufferIndex = 0;
        wrapped = false;
        lines = new String[bufferCapacity];
        textView = view;
        bufferSize = bufferCapacity;
        if (bufferSize > 0) {
            handler = new LogHandler(Looper.getMainLooper());
        }
    }

    /**
     * maxLength is set before init, so logFatal truncates from the first message after setup.
     */
    public static void initWithLength(int bufferCapacity, TextView view, int maxLen) {
        maxLength = maxLen;
        init(bufferCapacity, view);
    }

    public static void setTextView(TextView view) {
        textView = view;
    }

    /**
     * Rebuilds the whole text in oldest-first order. With capacity 3 and lines a, b, c, d
     * appended, the slots hold d, b, c with bufferIndex 1 and wrapped true, so the view shows
     * "b\nc\nd\n".
     */
    static void refreshView() {
        if (textView != null) {
            String text = "";
            int i;

            if (wrapped) {
                for (i = bufferIndex; i < bufferSize; i++) {
                    text += lines[i] + "\n";
                }
            }

            for (i = 0; i < bufferIndex; i++) {
                text += lines[i] + "\n";
            }

            textView.setText(text);
        }
    }

    static void appendLine(String text) {
        // Overwrites the oldest line once full; must run on the handler thread, because the index
        // and array are not guarded.
        lines[bufferIndex++] = text;
        if (bufferIndex >= bufferSize) {
            wrapped = true;
            bufferIndex = 0;
        }
    }

    /**
     * The handler sits on the main looper, so this can be called from any thread; before init, or
     * after init with capacity 0, the text is discarded.
     */
    private static void postMessage(String text) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = text;
            handler.sendMessage(msg);
        }
    }

    /**
     * Reaches the view only when maxLength is positive, cut to that many characters; with
     * maxLength 5, "REV_DATA==x" is shown as "REV_D". Logcat gets the full text at debug level
     * with a "fatal " prefix.
     */
    public static void logFatal(String tag, String msg) {
        if (maxLength > 0) {
            if (maxLength < msg.length()) {
                postMessage(msg.substring(0, maxLength));
            } else {
                postMessage(msg);
            }
        }

        if (debugEnabled) {
            Log.d(tag, "fatal " + msg);
        }
    }

    public static void logError(String tag, String msg) {
        postMessage(msg);
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }

    // XXX: Just for debug log
    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        postMessage(msg);
        if (debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        postMessage(msg);
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }
}
