package com.nc.foreground;

/**
 * Whether the app is in the foreground. 应用程序在前台
 */
public enum ForegroundState {
    // 两个状态
    IN_FOREGROUND, // The app is in the foreground.
    /**
     * ForegroundTracker starts in this state until an activity resumes.
     */
    NOT_IN_FOREGROUND // The app is not in the foreground.
}
