/*
 * Keeps live sessions in an in-memory map keyed by random hex ids, tells registered listeners when
 * sessions are created or destroyed, and can mirror idle sessions to a SessionStore. The
 * constructor builds the store and restores stored sessions that have not expired. It then starts
 * a daemon checker thread that, every checkInterval seconds, expires sessions, imports unknown
 * stored ids, deletes invalidated ids from the store and saves idle sessions. Each SessionImpl
 * guards its validity with validLock and its access count and timestamps with accessLock, taking
 * validLock before accessLock wherever it needs both. A session leaves the map only through
 * notifyAndRemove, which fires destruction events, records the id in invalidSessions when a store
 * exists, and clears the session's state.
 */
package com.obdenix.session;

import com.obdenix.util.concurrent.Synchronizable;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Session 管理器实现类
 *
 */
public class SessionManagerImpl implements SessionManager {

    /** Session ID 的算法 */
    private final String sessionIdAlgorithm = "SHA1PRNG";

    /** Session ID 的长度 */
    private final int sessionIdLength = 16;

    /** 用来存放伪随机生成器的缓存 */
    private final Queue<SoftReference<SecureRandom>> randomRefs =
            new ConcurrentLinkedQueue<SoftReference<SecureRandom>>();

    /** Session 缓存存储器 */
    private SessionStore sessionStore;

    /** Session 所需要被保持的最大时间 */
    private volatile int maxInactiveInterval = 30 * 60;

    /** Session 检测间隔，单位为秒 */
    private volatile int checkInterval = 60;

    /** 一个 sessionId 到 SessionImpl 的映射，于是所有活动的 session 就存在此 map 中 */
    private final ConcurrentHashMap<String, SessionImpl> sessions =
            new ConcurrentHashMap<String, SessionImpl>();

    /** 无效的 session 集合 */
    private final HashSet<String> invalidSessions = new HashSet<String>();

    /** session 传送锁，该锁保护 invalidSessions 以及 session 在 sessions 与 invalidSessions 之间的转移 */
    private final ReentrantLock sessionTransferLock = new ReentrantLock();

    /** 存储会话侦听器的地方 */
    private final LinkedList<SessionListener> listeners = new LinkedList<SessionListener>();

    /** 会话侦听器集合锁 */
    private final ReentrantReadWriteLock listenersLock = new ReentrantReadWriteLock();

    /** 构造一个新的会话管理器对象 */
    public SessionManagerImpl() {
        // With no store class, no sessions are restored or backed up, but the checker thread still
        // starts and expires sessions.
        this(null);
    }

    /**
     * 构造一个新的会话管理器对象
     *
     * @param sessionStoreClass
     *            类加载器，用来加载用于 session 缓存的 SessionStore 对象 <br>
     *            如果为 null，则 session 缓存就不可用
     */
    public SessionManagerImpl(Class<? extends SessionStore> sessionStoreClass) {
        if (sessionStoreClass == null) {
            sessionStore = null;
        } else {
            try {
                // The class needs an accessible no-argument constructor; if an exception comes
                // from it or from the check-in below, the manager runs without a store.
                sessionStore = sessionStoreClass.newInstance();
                // Restores stored sessions before the checker starts; no listener can be
                // registered yet, so sessions restored here raise no creation events.
                checkInSessions();
            } catch (Exception e) {
                sessionStore = null;
            }
        }
        // Started only after sessionStore is settled, because the checker reads that field on
        // every cycle to decide whether to touch the store.
        new SessionChecker().start();
    }

    /**
     * 设置新创建的 session 所需要被保持的最大时间
     *
     * @param interval 负数表示该 session 永不过期，零表示立即过期
     */
    public void setMaxInactiveInterval(int interval) {
        // Only sessions created afterwards pick this up, since each new SessionImpl copies it
        // once; the unit is seconds, as isExpired compares it with idle seconds.
        this.maxInactiveInterval = interval;
    }

    /**
     * 返回新创建的 session 所需要被保持的最大时间
     *
     * @return 负数表示该 session 永不过期，零表示立即过期
     */
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    /**
     * 为会话状态变化注册一个侦听器
     */
    public void addListener(SessionListener listener) {
        // Null is ignored and duplicates are kept, so a listener added twice is notified twice,
        // and one removeListener call drops only its first copy.
        if (listener == null) {
            return;
        }
        listenersLock.writeLock().lock();
        try {
            listeners.add(listener);
        } finally {
            listenersLock.writeLock().unlock();
        }
    }

    /**
     * 取消在会话中注册的指定侦听器
     */
    public void removeListener(SessionListener listener) {
        if (listener == null) {
            return;
        }
        listenersLock.writeLock().lock();
        try {
            listeners.remove(listener);
        } finally {
            listenersLock.writeLock().unlock();
        }
    }

    /**
     * 返回已注册的会话侦听器的快照
     */
    public SessionListener[] getListeners() {
        listenersLock.readLock().lock();
        try {
            // Copying under the read lock lets notifications loop without the lock, so a callback
            // may add or remove listeners without disturbing the current loop.
            return listeners.toArray(new SessionListener[0]);
        } finally {
            listenersLock.readLock().unlock();
        }
    }

    /**
     * 创建一个新的 session，它总是处于激活状态的
     *
     * @return 新创建的 session
     */
    public Session createSession() {
        // If the random id collides with a live session, the loop retries with a fresh id;
        // putIfAbsent makes the check and the insert one atomic step.
        while (true) {
            SessionImpl session = new SessionImpl(generateSessionId());
            // The write lock is held while the session is published and listeners run, so another
            // thread that finds it through getSession blocks in any locking method until
            // sessionCreated has returned for every listener.
            session.getWriteLock().lock();
            try {
                if (sessions.putIfAbsent(session.getId(), session) != null) {
                    continue;
                }
                // session 已经加入到缓存中了，可以进行下面的步骤
                notifyCreation(session);
                return session;
            } finally {
                session.getWriteLock().unlock();
            }
        }
    }

    /**
     * 返回指定 id 号的 session 对象
     */
    public Session getSession(String sessionId) {
        // Returns null for an unknown id; an expired session stays in the map until the checker or
        // a caller detects it, so callers should check isValid first.
        return sessions.get(sessionId);
    }

    /**
     * 设置 session 的检测间隔
     *
     * @param interval 检测间隔，不能小于零，单位为秒
     */
    public void setCheckInterval(int interval) {
        // Negative values are clamped to zero; the checker rereads the field before each sleep, so
        // a change applies from the next cycle.
        if (interval < 0) {
            interval = 0;
        }
        checkInterval = interval;
    }

    /**
     * 返回 session 的检测间隔
     *
     * @return 检测间隔，单位为秒
     */
    public int getCheckInterval() {
        return checkInterval;
    }

    /**
     * 从缓存中删除指定 session 并将该 session 加入到 invalidSessions 集合中，这样 session
     * 检测机制下次将确认它们是否该从 sessionStore 中被删除
     *
     * @param session session 对象
     */
    private void removeSession(SessionImpl session) {
        // The lock stops checkInSessions, which rereads invalidSessions under it, from
        // re-importing an id between its removal from the map and its entry into the invalid set.
        sessionTransferLock.lock();
        try {
            sessions.remove(session.getId());
            // Ids are recorded only when a store exists, because the set exists solely to delete
            // those ids from the store later.
            if (sessionStore != null) {
                invalidSessions.add(session.getId());
            }
        } finally {
            sessionTransferLock.unlock();
        }
    }

    /**
     * 返回 session 缓存的快照
     */
    private Map<String, SessionImpl> getSessionsCopy() {
        // ConcurrentHashMap can be copied while it changes, so no lock is needed; iterating the
        // copy lets callers invoke methods that remove sessions from the live map.
        return new HashMap<String, SessionImpl>(sessions);
    }

    /**
     * 返回 invalidSessions 中缓存的一个 HashSet 的快照
     */
    private Set<String> getInvalidSessionsCopy() {
        sessionTransferLock.lock();
        try {
            return new HashSet<String>(invalidSessions);
        } finally {
            sessionTransferLock.unlock();
        }
    }

    /** 将 session 备份中的 session 签入到缓存中 */
    private void checkInSessions() {
        if (sessionStore == null) {
            throw new IllegalStateException("sessionStore not available");
        }
        try {
            // Example: store keys {A, B, C}, with A live in memory and B waiting for deletion,
            // leaves only C to load; if keys() itself fails, the whole check-in is skipped until
            // the next cycle.
            Set<String> sessionIds = sessionStore.keys();
            // Holding the transfer lock keeps invalidSessions stable while it is subtracted.
            sessionTransferLock.lock();
            try {
                sessionIds.removeAll(getSessionsCopy().keySet()); // removes active sessions
                sessionIds.removeAll(invalidSessions);
            } finally {
                sessionTransferLock.unlock();
            }
            for (String sessionId : sessionIds) {
                try {
                    // A failed load skips only this id; the id stays in the store and is tried
                    // again on the next cycle.
                    SessionInfo sessionInfo = sessionStore.load(sessionId);
                    if (sessionInfo == null) {
                        // nothing to do here
                        continue;
                    }
                    // The constructor marks an expired record invalid and drops its attributes;
                    // expiry is checked again below under the transfer lock.
                    SessionImpl session = new SessionImpl(sessionInfo);
                    // Locked before the session is published, so other threads that find it in the
                    // map wait until creation listeners have run.
                    session.getWriteLock().lock();
                    try {
                        boolean created = false;
                        sessionTransferLock.lock();
                        try {
                            // Rechecked under the lock because this id may have been invalidated
                            // since the first filter.
                            if (!invalidSessions.contains(sessionId)) {
                                if (!session.isExpired()) {
                                    // putIfAbsent leaves any session with the same id that was
                                    // created or restored concurrently in place; the loaded copy
                                    // is then dropped without events.
                                    created = sessions.putIfAbsent(sessionId, session) == null;
                                } else {
                                    // Queues the expired record for deletion, so the next store
                                    // clean-up removes it and it is not loaded again on every
                                    // cycle.
                                    invalidSessions.add(sessionId);
                                }
                            }
                        } finally {
                            sessionTransferLock.unlock();
                        }
                        // Listeners run after the transfer lock is released, so session removals
                        // elsewhere are not held up while they work.
                        if (created) {
                            // session has been added to the cache, notify on new session
                            notifyCreation(session);
                        }
                    } finally {
                        session.getWriteLock().unlock();
                    }
                } catch (IOException ioe) {
                    // nothing to do here
                }
            }
        } catch (IOException ioe) {
            // nothing to do here
        }
    }

    /**
     * 触发会话创建事件
     *
     * @param session 新创建的会话
     */
    private void notifyCreation(SessionImpl session) {
        // A snapshot is taken so listeners run without the listeners lock; handleThrowable
        // swallows ordinary exceptions from one listener, so the rest are still notified.
        SessionListener[] listeners = getListeners();
        SessionEvent event = new SessionEvent(session);
        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].sessionCreated(event);
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
    }

    /**
     * 触发会话销毁事件
     *
     * @param session 将要销毁的会话
     */
    private void notifyDestruction(SessionImpl session) {
        SessionListener[] listeners = getListeners();
        SessionEvent event = new SessionEvent(session);
        // Runs in reverse registration order, so the first listener told of a creation is the last
        // one told of the destruction.
        for (int i = listeners.length - 1; i >= 0; i--) {
            try {
                listeners[i].sessionDestroyed(event);
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
    }

    /**
     * 重新抛出无法恢复的错误（ThreadDeath、VirtualMachineError），其余异常被忽略
     *
     * @param t 待处理的异常
     */
    private void handleThrowable(Throwable t) {
        // Only ThreadDeath and VirtualMachineError are rethrown, which ends the notification loop;
        // every other Throwable, including other Errors, is dropped.
        if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        }
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
    }

    /**
     * 产生唯一的会话 ID 号
     */
    private String generateSessionId() {
        // Each of the 16 bytes becomes two uppercase hex digits, high nibble first, so the id is
        // 32 characters long; for example, byte 0x3C gives "3C".
        byte random[] = new byte[sessionIdLength];
        StringBuilder buf = new StringBuilder();
        getRandomBytes(random);
        for (int i = 0; i < sessionIdLength; i++) {
            // The byte is widened to int and masked before the shift, so a negative byte cannot
            // sign-extend and b1 stays between 0 and 15.
            byte b1 = (byte) ((random[i] & 0xF0) >> 4);
            byte b2 = (byte) (random[i] & 0x0F);
            buf.append(b1 < 10 ? (char) ('0' + b1) : (char) ('A' + (b1 - 10)));
            buf.append(b2 < 10 ? (char) ('0' + b2) : (char) ('A' + (b2 - 10)));
        }
        return buf.toString();
    }

    /**
     * 用随机字节填充指定数组
     */
    private void getRandomBytes(byte bytes[]) {
        // Each call borrows one generator from the pool and returns it afterwards, so no two
        // callers use the same SecureRandom at once and the pool grows only with simultaneous
        // callers; a soft reference cleared by the garbage collector is replaced with a new
        // generator.
        SecureRandom random = null;
        SoftReference<SecureRandom> ref = randomRefs.poll();
        if (ref != null) {
            random = ref.get();
        }
        if (random == null) {
            random = createSecureRandom();
            ref = new SoftReference<SecureRandom>(random);
        }
        random.nextBytes(bytes);
        randomRefs.add(ref);
    }

    /**
     * 创建一个安全随机数生成器
     */
    private SecureRandom createSecureRandom() {
        try {
            // Falls back to the default SecureRandom when no installed provider offers the
            // SHA1PRNG algorithm.
            return SecureRandom.getInstance(sessionIdAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            // 算法不可用时使用默认实现
            return new SecureRandom();
        }
    }

    /** Session 检测程序，用来将一个会话备份或从缓存中删除 */
    private class SessionChecker extends Thread {

        /** 构造一个新的会话检测程序 */
        public SessionChecker() {
            // Lowest priority lets the periodic sweep yield CPU to other threads on platforms that
            // honour thread priorities.
            setPriority(Thread.MIN_PRIORITY);
            // No reference to this thread is kept, so it must not keep a finished program running.
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    // Sleeps before the first sweep, so a new manager does no checking for one
                    // full interval; an interrupt ends this thread permanently.
                    Thread.sleep(checkInterval * 1000);
                } catch (InterruptedException ie) {
                    break;
                }
                // The order matters: expiring first moves stale ids into invalidSessions, so the
                // check-in skips them and the store clean-up deletes them before idle sessions are
                // saved.
                removeExpiredSessions();
                if (sessionStore != null) {
                    checkInSessions();
                    removeInvalidSessionsFromStore();
                    backupIdleSessions();
                }
            }
        }

        /** 删除活动会话集合中的过期会话 */
        private void removeExpiredSessions() {
            // Works on a snapshot because each expiring session removes itself from the live map
            // during this loop.
            for (SessionImpl session : getSessionsCopy().values()) {
                // isValid() 会自行将过期的会话删除
                if (!session.isValid()) {
                    // no more work is necessary, session already removed itself from sessions
                }
            }
        }

        /** 从缓存备份及其集合中删除无效的会话 */
        private void removeInvalidSessionsFromStore() {
            if (sessionStore == null) {
                throw new IllegalStateException("sessionStore not available");
            }
            // An id leaves invalidSessions only after the store has deleted it; if remove throws,
            // the id stays and is retried on the next cycle.
            for (String sessionId : getInvalidSessionsCopy()) {
                try {
                    sessionStore.remove(sessionId);
                    sessionTransferLock.lock();
                    try {
                        invalidSessions.remove(sessionId);
                    } finally {
                        sessionTransferLock.unlock();
                    }
                } catch (IOException e) {
                    // nothing to do here
                }
            }
        }

        /** 备份所有闲置的（活动计数为零）在内存中的会话状态对象 */
        private void backupIdleSessions() {
            if (sessionStore == null) {
                throw new IllegalStateException("sessionStore not available");
            }
            for (SessionImpl session : getSessionsCopy().values()) {
                try {
                    // Sessions in use are skipped until a later cycle finds them idle; an idle
                    // session is written on every cycle, changed or not.
                    SessionInfo sessionInfo = session.getSessionInfoIfIdle();
                    if (sessionInfo == null) {
                        // session is not idle, continue
                        continue;
                    }
                    // session is idle, save it
                    try {
                        // A failed save is ignored; the session stays in memory and is saved again
                        // on the next cycle.
                        sessionStore.save(sessionInfo);
                    } catch (IOException ioe) {
                        // nothing to do here
                    }
                } catch (SessionException se) {
                    // nothing to do here, session has automatically removed itself from sessions
                }
            }
        }
    }

    /** Session 的实现 */
    private class SessionImpl implements Session, Synchronizable {

        /** session 的 id 号 */
        private final String id;

        /** session 的创建时间 */
        private final long creationTime;

        /** 该会话的合法性（true 表示该会话为合法会话，false 表示该会话为非法会话） */
        private boolean valid = true;

        /** 合法性锁 */
        private final ReentrantReadWriteLock validLock = new ReentrantReadWriteLock();

        /** 最后一次调用 endAccess() 方法的时间（假设 session 为活动状态） */
        private long lastAccessedTime;

        /** 最后一次调用 beginAccess() 方法的时间（假设 session 为活动状态） */
        private long thisAccessedTime;

        /** session 的活动计数 */
        private int accessCount = 0;

        /** 活动锁 */
        private final ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock();

        /** session 所需要被保持的最大时间，负数表示该 session 永不过期，零表示立即过期 */
        private volatile int maxInactiveInterval;

        /** session 属性存放在 ConcurrentHashMap 去中 */
        private final ConcurrentHashMap<String, Object> attributes =
                new ConcurrentHashMap<String, Object>();

        /**
         * 根据指定 id 号构造一个新会话
         *
         * @param id id 号
         */
        public SessionImpl(String id) {
            // validated by caller
            this.id = id;
            // Expiry is measured from lastAccessedTime, so a new session that is never accessed
            // expires maxInactiveInterval seconds after it was created.
            creationTime = System.currentTimeMillis();
            lastAccessedTime = creationTime;
            thisAccessedTime = creationTime;
            // Copied once; later changes to the manager's default do not affect this session.
            maxInactiveInterval = SessionManagerImpl.this.maxInactiveInterval;
        }

        /**
         * 根据指定会话信息构造一个新会话
         *
         * @param sessionInfo 希望从中创建会话的对象
         */
        public SessionImpl(SessionInfo sessionInfo) {
            // A restored session keeps its stored id, times and interval instead of the manager
            // defaults.
            id = sessionInfo.getId();
            creationTime = sessionInfo.getCreationTime();
            lastAccessedTime = sessionInfo.getLastAccessedTime();
            // No accessed-time value is stored, so this starts at the last access time until
            // beginAccess sets it.
            thisAccessedTime = lastAccessedTime;
            maxInactiveInterval = sessionInfo.getMaxInactiveInterval();
            // Expiry is judged against the current clock; an expired record becomes an invalid
            // session with no attributes, so its accessors throw SessionException.
            valid = !isExpired();
            if (valid) {
                attributes.putAll(sessionInfo.getAttributes());
            }
        }

        /**
         * 返回对应 session 的 id 号
         */
        public String getId() {
            return id;
        }

        /**
         * 返回该 session 创建时的时间毫秒数
         *
         */
        public long getCreationTime() throws SessionException {
            // Every accessor takes the validity read lock so it cannot overlap notifyAndRemove,
            // which runs under the write lock, and it fails with SessionException once the session
            // is invalid.
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                return creationTime;
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回该 session 的 endAccess() 方法最后被调用时的时间毫秒数
         *
         */
        public long getLastAccessedTime() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                // accessLock is nested inside validLock, the same order used wherever both locks
                // are held.
                accessLock.readLock().lock();
                try {
                    return lastAccessedTime;
                } finally {
                    accessLock.readLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回该 session 的 beginAccess() 方法最近一次被调用时的时间毫秒数
         *
         */
        public long getThisAccessedTime() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                accessLock.readLock().lock();
                try {
                    // The value only has meaning between beginAccess and endAccess, so asking for
                    // it while no access is open is a state error, not a session error.
                    if (accessCount <= 0) {
                        throw new IllegalStateException();
                    }
                    return thisAccessedTime;
                } finally {
                    accessLock.readLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回该 session 能保持的最大未操作时间
         *
         * @return 负数表示该 session 永不过期，零表示立即过期
         */
        public int getMaxInactiveInterval() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                return maxInactiveInterval;
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 设置该 session 能保持的最大未操作时间
         *
         * @param interval 负数表示该 session 永不过期，零表示立即过期
         */
        public void setMaxInactiveInterval(int interval) throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                // Zero invalidates the session at once below; a negative value makes isExpired
                // always report false.
                maxInactiveInterval = interval;
                if (interval == 0) {
                    // A read lock cannot be upgraded, so it is released before the write lock is
                    // taken, and valid is rechecked because another thread may have removed the
                    // session in between.
                    validLock.readLock().unlock();
                    validLock.writeLock().lock();
                    try {
                        if (valid) {
                            // Yes, still valid
                            notifyAndRemove();
                        }
                    } finally {
                        // Taking the read lock before releasing the write lock downgrades without
                        // a gap, leaving the single read hold that the outer finally releases.
                        validLock.readLock().lock();
                        validLock.writeLock().unlock();
                    }
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 使当前 session 过期
         */
        public void invalidate() {
            // On an already invalid session this does nothing; because valid is rechecked under
            // the write lock, destruction listeners run only once.
            validLock.readLock().lock();
            try {
                if (valid) {
                    validLock.readLock().unlock();
                    validLock.writeLock().lock();
                    try {
                        if (valid) {
                            // Yes, still valid
                            notifyAndRemove();
                        }
                    } finally {
                        validLock.readLock().lock();
                        validLock.writeLock().unlock();
                    }
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回当前 session 是否处于活动状态
         */
        public boolean isValid() {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    return false;
                }
                accessLock.readLock().lock();
                try {
                    // A session with an open access never expires, however long ago it was last
                    // accessed.
                    if (accessCount > 0) {
                        return true;
                    }
                    // Both read locks are released before the write lock is taken, so accessCount
                    // and expiry must be checked again once it is held.
                    if (isExpired()) {
                        // Expired so upgrade all the locks
                        accessLock.readLock().unlock();
                        validLock.readLock().unlock();
                        validLock.writeLock().lock();
                        try {
                            if (!valid) {
                                // Session has concurrently removed itself
                                return false;
                            }
                            if (accessCount > 0) {
                                // Session is now accessed, not expired
                                return true;
                            }
                            if (isExpired()) {
                                // Yes, still expired
                                notifyAndRemove();
                            }
                        } finally {
                            // Downgrade locks, valid is OK
                            validLock.readLock().lock();
                            accessLock.readLock().lock();
                            validLock.writeLock().unlock();
                        }
                    }
                    // After a removal, notifyAndRemove has set valid to false, so a session that
                    // just expired returns false here.
                    return valid;
                } finally {
                    accessLock.readLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回该 session 中指定属性的值
         *
         * @param name 属性名
         */
        public Object getAttribute(String name) throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                return attributes.get(name);
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回该 session 中可用属性名的集合
         *
         */
        public Set<String> getAttributeNames() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                // The caller gets a copy, so later attribute changes do not show in it and the
                // caller may modify it.
                return new HashSet<String>(attributes.keySet());
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 从该 session 中删除指定属性
         *
         * @param name 属性名
         */
        public void removeAttribute(String name) throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }

                attributes.remove(name);
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 将指定属性和名称放到该 session 中
         *
         * @param name 属性名
         * @param value 属性值
         */
        public void setAttribute(String name, Object value) throws SessionException {
            // value cannot be null
            if (value == null) {
                // ConcurrentHashMap cannot hold null values, so a null value removes the
                // attribute, with the same invalid-session check.
                removeAttribute(name);
            } else {
                validLock.readLock().lock();
                try {
                    if (!valid) {
                        throw new SessionException();
                    }
                    attributes.put(name, value);
                } finally {
                    validLock.readLock().unlock();
                }
            }
        }

        /**
         * 开始使用该 session，增加与之对应的活动计数
         *
         */
        public void beginAccess() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }

                accessLock.writeLock().lock();
                try {
                    // Accesses are counted, so two beginAccess calls need two endAccess calls
                    // before the session can expire or be backed up.
                    thisAccessedTime = System.currentTimeMillis();
                    accessCount++;
                } finally {
                    accessLock.writeLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 该 session 已使用完毕，减少与之对应的活动计数
         *
         */
        public void endAccess() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }

                accessLock.writeLock().lock();
                try {
                    // An unmatched endAccess fails here and leaves the count unchanged.
                    if (accessCount <= 0) {
                        throw new IllegalStateException();
                    }
                    accessCount--;
                    // Records the start of the latest access, not its end. Example: begin at t=0
                    // s, end at t=1200 s, with an interval of 1800 s: the session expires at
                    // t=1800 s, not 3000 s.
                    lastAccessedTime = thisAccessedTime;
                } finally {
                    accessLock.writeLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 返回该 session 的活动计数
         */
        public int getAccessCount() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                accessLock.readLock().lock();
                try {
                    return accessCount;
                } finally {
                    accessLock.readLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 会话使用该方法来获取读锁
         *
         * @return session 的读锁
         */
        public Lock getReadLock() {
            // Both lock accessors expose the validity lock; holding its write lock blocks every
            // locking accessor, which createSession and checkInSessions rely on while creation
            // listeners run.
            return validLock.readLock();
        }

        /**
         * 会话使用该方法来获取写锁
         *
         * @return session 的写锁
         */
        public Lock getWriteLock() {
            return validLock.writeLock();
        }

        /**
         * 当该 session 闲置时返回 session 信息
         *
         * @return 如果该 session 闲置的话则返回 SessionInfo 对象，否则返回 null
         */
        public SessionInfo getSessionInfoIfIdle() throws SessionException {
            validLock.readLock().lock();
            try {
                if (!valid) {
                    throw new SessionException();
                }
                accessLock.readLock().lock();
                try {
                    // Returns null while any access is open, so the checker backs up only sessions
                    // that nobody is using.
                    if (accessCount > 0) {
                        return null;
                    }
                    // Built while both read locks are held, so the id, times and interval come
                    // from one consistent state.
                    return new SessionInfoImpl(
                            id, creationTime, lastAccessedTime,
                            maxInactiveInterval, attributes);
                } finally {
                    accessLock.readLock().unlock();
                }
            } finally {
                validLock.readLock().unlock();
            }
        }

        /**
         * 检查该 session 是否已过期
         */
        private boolean isExpired() {
            // Read once into a local, so the checks below see one value even if another thread
            // changes the volatile field meanwhile.
            int maxInactiveInterval = this.maxInactiveInterval;
            if (maxInactiveInterval < 0) {
                return false;
            }
            if (maxInactiveInterval == 0) {
                return true;
            }
            accessLock.readLock().lock();
            try {
                long now = System.currentTimeMillis();
                // Idle time is truncated to whole seconds. Example: with an interval of 1800,
                // 1,799,999 ms idle gives 1799 and the session is not expired; 1,800,000 ms gives
                // 1800 and it is.
                int timeIdle = (int) ((now - lastAccessedTime) / 1000L);
                return timeIdle >= maxInactiveInterval;
            } finally {
                accessLock.readLock().unlock();
            }
        }

        /**
         *  触发会话清除事件，然后将该会话从会话管理器中删除
         */
        private void notifyAndRemove() {
            // Notify destruction
            notifyDestruction(this);

            // Remove
            removeSession(this);

            // Clean up
            valid = false;
            // Every caller holds the validity write lock, and a thread holding that lock may also
            // take the read lock. Because state is cleared only after the listeners return,
            // destruction listeners running on this thread can still read attributes.
            accessCount = 0;
            attributes.clear();
        }
    }
}
