/*
 * Delivers ForegroundTracker's state notifications on the looper it was built with. For message 1
 * it reads the tracker's state at delivery time, not when the message was posted, and passes it to
 * every registered listener while holding the listener set's lock.
 */
package com.nc.foreground;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ForegroundHandler extends Handler {
    private ForegroundTracker tracker;

    private ForegroundHandler(ForegroundTracker tracker, Looper looper) {
        super(looper);
        this.tracker = tracker;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ForegroundTracker.logger.verbose(ForegroundTracker.tag + " App just changed foreground state to: " + tracker.state);
                ForegroundState state = tracker.state;
                try {
                    // A Throwable from one listener ends delivery to the remaining listeners for
                    // this message and is swallowed.
                    synchronized (tracker.listeners) {
                        for (ForegroundListener listener : tracker.listeners) {
                            listener.onForegroundChanged(state);
                        }
                    }
                } catch (Throwable ignored) {

                }
                return;
            default:
                super.handleMessage(msg);
        }
    }

    ForegroundHandler(ForegroundTracker tracker, Looper looper, byte unused) {
        this(tracker, looper);
    }
}
