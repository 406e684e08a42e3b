/*
 * Tests how SessionManagerImpl uses a SessionStore: loading stored sessions at construction, the
 * checker's pass that saves live sessions and drops dead ones, and carrying on when no store can
 * be made. MemoryStore keeps serialized snapshots in one static map shared by every instance, so
 * the test and the instance the manager makes from the class see the same data. info builds
 * snapshots whose age is set by idleMillis, which decides whether the manager takes them as live.
 */
package com.obdenix.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * 会话备份和恢复的测试
 *
 */
public class SessionStoreTest {

    /** 内存中的会话备份器，所有实例共用一个映射，会话信息以序列化后的字节保存 */
    public static class MemoryStore implements SessionStore {

        /**
         * Static so all instances share it, and concurrent because the checker thread writes while
         * the test thread reads.
         */
        static final Map<String, byte[]> DATA = new ConcurrentHashMap<String, byte[]>();

        public Set<String> keys() {
            // A copy, so a caller changing the returned set leaves DATA alone.
            return new HashSet<String>(DATA.keySet());
        }

        public SessionInfo load(String sessionId) throws IOException {
            byte[] bytes = DATA.get(sessionId);
            if (bytes == null) {
                return null;
            }
            try {
                // Each load deserializes fresh objects, so the manager never shares a snapshot
                // with the map.
                return (SessionInfo) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }

        public Collection<SessionInfo> loadAll() throws IOException {
            List<SessionInfo> infos = new ArrayList<SessionInfo>();
            for (String sessionId : keys()) {
                infos.add(load(sessionId));
            }
            return infos;
        }

        public void remove(String sessionId) {
            DATA.remove(sessionId);
        }

        public void clear() {
            DATA.clear();
        }

        public void save(SessionInfo sessionInfo) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(sessionInfo);
            out.close();
            DATA.put(sessionInfo.getId(), bytes.toByteArray());
        }

        public void saveAll(Collection<SessionInfo> sessionInfos) throws IOException {
            for (SessionInfo sessionInfo : sessionInfos) {
                save(sessionInfo);
            }
        }
    }

    /** 构造一个带有 user 属性的会话信息，最后访问时间为 idleMillis 毫秒之前 */
    private static SessionInfo info(String id, String user, long idleMillis, int maxInactiveInterval) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("user", user);
        // Both times are set idleMillis back: with 10000 and a limit of 1, the snapshot has sat
        // idle 10 s against a 1 s limit and counts as expired.
        long lastAccessed = System.currentTimeMillis() - idleMillis;
        return new SessionInfoImpl(id, lastAccessed, lastAccessed, maxInactiveInterval, attributes);
    }

    @Test
    public void checksInStoredSessionsAtStart() throws Exception {
        MemoryStore store = new MemoryStore();
        // DATA outlives each test, so it is emptied before the manager reads it.
        store.clear();
        store.save(info("VALID", "alice", 0, 1800));
        store.save(info("EXPIRED", "bob", 10000, 1));

        // Made after the saves, since the manager loads the store when constructed: VALID is
        // restored and EXPIRED is left out.
        SessionManagerImpl manager = new SessionManagerImpl(MemoryStore.class);
        assertEquals("alice", manager.getSession("VALID").getAttribute("user"));
        assertNull(manager.getSession("EXPIRED"));
    }

    @Test
    public void checkerBacksUpAndRestores() throws Exception {
        MemoryStore store = new MemoryStore();
        store.clear();
        store.save(info("EXPIRED", "erin", 10000, 1));
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        long start = System.currentTimeMillis();
        SessionManagerImpl manager = new SessionManagerImpl(MemoryStore.class);
        manager.addListener(new SessionManagerImplTest.Recorder("checker", events));
        manager.setCheckInterval(1);
        Session idle = manager.createSession();
        idle.setAttribute("user", "alice");
        Session invalidated = manager.createSession();
        Session expiring = manager.createSession();
        expiring.setAttribute("user", "carol");
        expiring.setMaxInactiveInterval(1);

        // The first pass comes one check interval (60 s) after the manager was made.
        Thread.sleep(start + 61000 - System.currentTimeMillis());
        // By now the first pass has saved every live session, including invalidated, which is
        // still valid here, and has removed EXPIRED from the store.
        assertEquals("alice", store.load(idle.getId()).getAttributes().get("user"));
        assertNotNull(store.load(invalidated.getId()));
        assertFalse(store.keys().contains("EXPIRED"));
        // No caller touched this session: the checker swept it.
        assertTrue(events.contains("checker destroyed carol"), events.toString());

        // invalidated ends after it was saved, and LATER is written straight to the store; the
        // 2500 ms sleep covers the later passes that remove the ended session and load LATER into
        // the manager.
        invalidated.invalidate();
        store.save(info("LATER", "dave", 0, 1800));
        Thread.sleep(2500);
        assertFalse(store.keys().contains(invalidated.getId()));
        assertEquals("dave", manager.getSession("LATER").getAttribute("user"));
    }

    @Test
    public void worksWithoutAStoreThatCannotBeMade() throws Exception {
        // An interface has no public no-arg constructor to make it with.
        SessionManagerImpl manager = new SessionManagerImpl(SessionStore.class);
        // With no store the manager still creates, finds and ends sessions in memory.
        Session session = manager.createSession();
        session.setAttribute("user", "alice");
        assertEquals("alice", manager.getSession(session.getId()).getAttribute("user"));
        session.invalidate();
        assertNull(manager.getSession(session.getId()));
    }
}
