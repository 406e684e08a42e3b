package com.obdenix.util.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * 可同步的对象，调用者可以通过它取得该对象的读锁和写锁来完成复合操作
 *
 */
public interface Synchronizable {

    /**
     * 返回该对象的读锁
     */
    public Lock getReadLock();

    /**
     * 返回该对象的写锁
     */
    public Lock getWriteLock();
}
