package com.nc.foreground;

/**
 * 工作原理： 类装载机制
 * 首先，它是一种Lazy Initialization；
 * 其次，实例在 SingletonHolder 类第一次被加载时才创建，
 * 不存在多线程问题。
 */
final class SingletonHolder {
    /**
     * Uses the package-private constructor, as the no-argument one is private.
     */
    public static final ForegroundTracker instance = new ForegroundTracker((byte)0);
}
