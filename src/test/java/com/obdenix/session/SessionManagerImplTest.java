/*
 * Tests SessionManagerImpl one feature per method: ids and lookup, attributes, access counting,
 * the ways a session ends, listener registration and the per-session lock. Recorder logs each
 * event as text into a shared list, so one list shows the order in which several listeners ran.
 * The expiry test sleeps only briefly, because expiry is detected when a session is used, well
 * before the checker's first pass.
 */
package com.obdenix.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.util.concurrent.Synchronizable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * 会话管理器的测试，每个测试对应一项功能
 *
 */
public class SessionManagerImplTest {

    /** 把收到的事件记录到列表中的侦听器 */
    static class Recorder implements SessionListener {

        private final String name;

        private final List<String> events;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        public void sessionCreated(SessionEvent se) {
            events.add(name + " created " + se.getSession().getId());
        }

        /**
         * Reads the user attribute, so it records the name only if listeners run while the session
         * can still be read; otherwise it logs the SessionException case.
         */
        public void sessionDestroyed(SessionEvent se) {
            try {
                events.add(name + " destroyed " + se.getSession().getAttribute("user"));
            } catch (SessionException e) {
                events.add(name + " destroyed an invalid session");
            }
        }
    }

    @Test
    public void createsAndFindsSessions() {
        List<String> events = new ArrayList<String>();
        SessionManagerImpl manager = new SessionManagerImpl();
        manager.addListener(new Recorder("first", events));
        manager.addListener(new Recorder("second", events));
        Session one = manager.createSession();
        Session two = manager.createSession();

        assertTrue(one.getId().matches("[0-9A-F]{32}"), one.getId());
        assertTrue(two.getId().matches("[0-9A-F]{32}"), two.getId());
        assertNotEquals(one.getId(), two.getId());
        // getSession hands back the same object, not a copy, and an id no session has gives null.
        assertSame(one, manager.getSession(one.getId()));
        assertNull(manager.getSession("00000000000000000000000000000000"));
        // Each creation notifies the listeners in the order they were added.
        assertEquals(Arrays.asList("first created " + one.getId(), "second created " + one.getId(),
                "first created " + two.getId(), "second created " + two.getId()), events);
    }

    @Test
    public void keepsAttributes() throws Exception {
        Session session = new SessionManagerImpl().createSession();
        session.setAttribute("user", "alice");
        session.setAttribute("role", "admin");
        assertEquals("alice", session.getAttribute("user"));
        Set<String> names = session.getAttributeNames();
        assertEquals(new HashSet<String>(Arrays.asList("user", "role")), names);

        // Setting null removes the name just as removeAttribute does, as the empty name set
        // checked below shows.
        session.setAttribute("user", null);
        session.removeAttribute("role");
        assertNull(session.getAttribute("user"));
        assertNull(session.getAttribute("role"));
        assertTrue(session.getAttributeNames().isEmpty());
        // The set handed out earlier is a copy.
        assertEquals(2, names.size());
    }

    @Test
    public void countsAccesses() throws Exception {
        Session session = new SessionManagerImpl().createSession();
        // Before any beginAccess there is no current access, so both calls throw and the last
        // accessed time still equals the creation time.
        assertThrows(IllegalStateException.class, session::getThisAccessedTime);
        assertThrows(IllegalStateException.class, session::endAccess);
        assertEquals(0, session.getAccessCount());
        assertEquals(session.getCreationTime(), session.getLastAccessedTime());

        Thread.sleep(20);
        session.beginAccess();
        // Accesses nest: two begins give a count of 2, and each endAccess takes one off.
        session.beginAccess();
        long thisAccessed = session.getThisAccessedTime();
        assertTrue(thisAccessed > session.getCreationTime());
        assertEquals(2, session.getAccessCount());
        // Sleeping before the ends makes an end time differ from thisAccessed, so the final assert
        // can tell begin time from end time.
        Thread.sleep(20);
        session.endAccess();
        assertEquals(1, session.getAccessCount());
        session.endAccess();
        assertEquals(0, session.getAccessCount());
        // The last accessed time is when the last access began, not when it ended.
        assertEquals(thisAccessed, session.getLastAccessedTime());
    }

    @Test
    public void endsSessions() throws Exception {
        List<String> events = new ArrayList<String>();
        // Threads alive before the manager is made; any thread found afterwards that is not in
        // this set must be a daemon.
        Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        SessionManagerImpl manager = new SessionManagerImpl();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The manager's checker must not keep a finished program running.
            assertTrue(threads.contains(thread) || thread.isDaemon(), thread.getName());
        }
        manager.addListener(new Recorder("first", events));
        // Throws from both callbacks; the expected lists show the third listener still runs, so
        // one failing listener does not stop the rest.
        manager.addListener(new SessionListener() {
            public void sessionCreated(SessionEvent se) {
                throw new RuntimeException("created");
            }

            public void sessionDestroyed(SessionEvent se) {
                throw new RuntimeException("destroyed");
            }
        });
        manager.addListener(new Recorder("third", events));

        Session invalidated = manager.createSession();
        invalidated.setAttribute("user", "alice");
        assertEquals(Arrays.asList("first created " + invalidated.getId(),
                "third created " + invalidated.getId()), events);
        events.clear();
        invalidated.invalidate();
        // Destruction notifies listeners in reverse order of adding, third before first, and each
        // can still read the user attribute.
        assertEquals(Arrays.asList("third destroyed alice", "first destroyed alice"), events);
        assertFalse(invalidated.isValid());
        assertThrows(SessionException.class, () -> invalidated.getAttribute("user"));
        assertNull(manager.getSession(invalidated.getId()));

        Session zero = manager.createSession();
        zero.setMaxInactiveInterval(0);
        assertFalse(zero.isValid());
        assertNull(manager.getSession(zero.getId()));

        // The manager's default limit applies to sessions made after it is set: idle and accessed
        // get 1 second, and never gets -1, which the test expects never to expire.
        manager.setMaxInactiveInterval(1);
        Session idle = manager.createSession();
        Session accessed = manager.createSession();
        accessed.beginAccess();
        manager.setMaxInactiveInterval(-1);
        Session never = manager.createSession();
        // 1100 ms passes idle's one-second limit with no checker pass yet, so isValid and
        // getSession detect the expiry themselves, while accessed survives because its access is
        // still open.
        Thread.sleep(1100);
        assertFalse(idle.isValid());
        assertNull(manager.getSession(idle.getId()));
        assertTrue(accessed.isValid());
        assertTrue(never.isValid());
    }

    @Test
    public void registersListeners() {
        List<String> events = new ArrayList<String>();
        SessionManagerImpl manager = new SessionManagerImpl();
        SessionListener listener = new Recorder("removed", events);
        manager.addListener(listener);
        // A null listener is ignored, so getListeners holds only the one real listener.
        manager.addListener(null);
        assertEquals(Arrays.asList(listener), Arrays.asList(manager.getListeners()));

        manager.removeListener(listener);
        manager.createSession();
        assertEquals(0, manager.getListeners().length);
        assertTrue(events.isEmpty());
    }

    @Test
    public void locksASession() throws Exception {
        final Synchronizable session = (Synchronizable) new SessionManagerImpl().createSession();
        final boolean[] readLocked = new boolean[1];
        session.getWriteLock().lock();
        try {
            // tryLock from a second thread must fail while this thread holds the write lock; join
            // makes its result visible to this thread before the assert.
            Thread reader = new Thread(() -> readLocked[0] = session.getReadLock().tryLock());
            reader.start();
            reader.join();
        } finally {
            session.getWriteLock().unlock();
        }
        assertFalse(readLocked[0]);
    }
}
