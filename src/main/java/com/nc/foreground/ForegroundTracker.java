/*
 * Derives a foreground state from the most recently resumed activity name and posts changes to
 * listeners through a ForegroundHandler on the main looper. Entering the foreground is posted at
 * once and leaving it 30 seconds later. A flip back while a notification is still pending cancels
 * that notification, so brief pauses are never reported. The single instance comes from
 * SingletonHolder.
 */
package com.nc.foreground;

import android.os.Looper;

import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ForegroundTracker {


    static final String tag = ForegroundTracker.class.getSimpleName();
    static final Logger logger = LoggerFactory.getLogger();

    /**
     * Guarded by its own monitor, which ForegroundHandler also takes while iterating; as a set it
     * ignores duplicate registrations.
     */
    Set<ForegroundListener> listeners = new HashSet<>();
    ForegroundState state = ForegroundState.NOT_IN_FOREGROUND;

    /**
     * Held weakly, so the app counts as in the foreground only while the referenced name string is
     * still reachable.
     */
    private Reference<String> activityRef; // 用来存储当前处于前端的 Activity 名称
    private ForegroundHandler handler;

    public static ForegroundTracker getInstance() {
        return SingletonHolder.instance;
    }

    private ForegroundTracker() {
        this.handler = new ForegroundHandler(this, Looper.getMainLooper(), (byte) 0);
    }

    ForegroundTracker(byte unused) {
        this();
    }

    public final void activityResumed(String activityName) {
        if (this.activityRef != null) {
            this.activityRef.clear();
        }

        this.activityRef = new WeakReference<>(activityName);
        this.updateState();
    }

    public final void activityPaused(String activityName) {
        if (this.activityRef != null) {
            String pausedActivity = this.activityRef.get();
            // Only a pause for the name resumed last clears the reference; pausing any other name
            // leaves the state unchanged.
            if (activityName.equals(pausedActivity)) {
                this.activityRef.clear();
                this.activityRef = null;
            }
        }
        updateState();
    }

    private void updateState() {
        ForegroundState oldState = this.state;
        // 获取 当前可见 activity
        this.state = (this.activityRef != null && this.activityRef.get() != null) ? ForegroundState.IN_FOREGROUND : ForegroundState.NOT_IN_FOREGROUND;
        if (this.state != oldState) {
            // Example: a pause at 0 s posts a message delayed to 30 s. A resume at 10 s flips the
            // state back, finds that message pending and removes it, so listeners hear nothing.
            if (this.handler.hasMessages(1)) { // 消息已存在
                logger.verbose(tag + " Validation Failed: Throwing out app foreground state change notification");
                this.handler.removeMessages(1);
            } else { // 消息不存在
                if (this.state == ForegroundState.IN_FOREGROUND) { // 进入前端
                    handler.sendEmptyMessage(1);
                } else { // 退到后端 等待 30s
                    this.handler.sendEmptyMessageDelayed(1, 30000L);
                }
            }
        }
    }

    public final void addListener(ForegroundListener listener) {
        try {
            synchronized (this.listeners) {
                if (listener != null) {
                    this.listeners.add(listener);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void removeListener(ForegroundListener listener) {
        try {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        } catch (Throwable ignored) {
        }
    }
}
