/*
 * Runs on the main looper; each message carries one log line that is added to LogUtil's ring
 * buffer before the text view is redrawn, so both happen on the main thread.
 */
package com.norlerex.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

///////////////////////////////////////////////////////////////////////////////////////////////
class LogHandler extends Handler {
    LogHandler(Looper mainLooper) {
        super(mainLooper);
    }

    @Override
    public void handleMessage(Message msg) {
        LogUtil.appendLine((String) msg.obj);
        LogUtil.refreshView();
    }
}
