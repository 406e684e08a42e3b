/*
 * Runs a SessionManagerImpl through a session's life and backs sessions up through FileStore,
 * which serializes each SessionInfo into a file named by its session id under one temp directory.
 * main clears that directory, builds a manager from the FileStore class and exercises three
 * sessions. It then waits for the manager's checker to write the store and reads the store back
 * with a second manager. FileStore instances hold no state, so all of them share the directory.
 */
import com.obdenix.session.Session;
import com.obdenix.session.SessionEvent;
import com.obdenix.session.SessionException;
import com.obdenix.session.SessionInfo;
import com.obdenix.session.SessionListener;
import com.obdenix.session.SessionManagerImpl;
import com.obdenix.session.SessionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 会话管理器的调用示例：创建会话、使用属性和访问计数、结束会话，并通过调用者自己的 SessionStore 备份和恢复会话
 *
 */
public class SessionExample {

    /** 备份文件所在的目录 */
    private static final File STORE_DIR =
            new File(System.getProperty("java.io.tmpdir"), "obdenix-session-example");

    /**
     * 调用者的会话备份器，每个会话信息以其 id 号为文件名序列化到一个文件中
     *
     */
    public static class FileStore implements SessionStore {

        /** 返回在该仓库中所有 session 的 id 号集合 */
        public Set<String> keys() throws IOException {
            // A new mutable set: the manager calls removeAll on it.
            Set<String> keys = new HashSet<String>();
            // File.list gives null when the directory is missing or unreadable, so both cases
            // yield an empty set; every file in the directory counts as a session id.
            String[] names = STORE_DIR.list();
            if (names != null) {
                for (String name : names) {
                    keys.add(name);
                }
            }
            return keys;
        }

        /** 返回在该仓库中的指定 id 号的会话信息，找不到则返回 null */
        public SessionInfo load(String sessionId) throws IOException {
            File file = new File(STORE_DIR, sessionId);
            if (!file.exists()) {
                return null;
            }
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return (SessionInfo) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /** 返回在该仓库中的所有会话信息的集合 */
        public Collection<SessionInfo> loadAll() throws IOException {
            Collection<SessionInfo> infos = new ArrayList<SessionInfo>();
            for (String sessionId : keys()) {
                SessionInfo info = load(sessionId);
                if (info != null) {
                    infos.add(info);
                }
            }
            return infos;
        }

        /** 从该仓库中删除指定 id 号的会话信息 */
        public void remove(String sessionId) throws IOException {
            Files.deleteIfExists(new File(STORE_DIR, sessionId).toPath());
        }

        /** 从该仓库中清除所有会话信息 */
        public void clear() throws IOException {
            for (String sessionId : keys()) {
                remove(sessionId);
            }
        }

        /** 存储指定会话信息到该仓库中 */
        public void save(SessionInfo sessionInfo) throws IOException {
            // Only save makes the directory, so before the first save keys and clear find nothing;
            // mkdirs on an existing directory just returns false, which is ignored.
            STORE_DIR.mkdirs();
            // FileOutputStream truncates an existing file, so saving an id again replaces its
            // earlier snapshot.
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(STORE_DIR, sessionInfo.getId())));
            try {
                out.writeObject(sessionInfo);
            } finally {
                out.close();
            }
        }

        /** 存储指定的会话信息集合到该仓库中 */
        public void saveAll(Collection<SessionInfo> sessionInfos) throws IOException {
            for (SessionInfo sessionInfo : sessionInfos) {
                save(sessionInfo);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The manager loads stored sessions when it is made, so files from an earlier run are
        // deleted first.
        new FileStore().clear();
        // Taken before the manager exists because the checker's first pass is timed from
        // construction; step 4 sleeps until 61 s past this.
        long start = System.currentTimeMillis();
        // The manager is given the class and makes its own instance, which relies on FileStore's
        // public no-argument constructor.
        SessionManagerImpl manager = new SessionManagerImpl(FileStore.class);
        manager.addListener(new SessionListener() {
            public void sessionCreated(SessionEvent se) {
                System.out.println("created   " + se.getSession().getId());
            }

            public void sessionDestroyed(SessionEvent se) {
                System.out.println("destroyed " + se.getSession().getId());
            }
        });
        System.out.println("1. manager made with FileStore in " + STORE_DIR);

        Session alice = manager.createSession();
        alice.setAttribute("user", "alice");
        Session bob = manager.createSession();
        bob.setAttribute("user", "bob");
        Session carol = manager.createSession();
        carol.setAttribute("user", "carol");
        alice.beginAccess();
        alice.endAccess();
        System.out.println("2. alice: access count " + alice.getAccessCount()
                + ", last accessed " + alice.getLastAccessedTime());

        try {
            bob.endAccess();
        } catch (IllegalStateException e) {
            System.out.println("3. bob.endAccess() with no open access: " + e);
        }
        // A limit of 0 ends carol at once, so reading an attribute afterwards throws
        // SessionException.
        carol.setMaxInactiveInterval(0);
        try {
            carol.getAttribute("user");
        } catch (SessionException e) {
            System.out.println("3. carol after setMaxInactiveInterval(0): " + e);
        }

        manager.setCheckInterval(1);
        System.out.println("4. waiting for the checker's first pass, 60 s after the manager was made");
        // Thread.sleep rejects negative times, so the wait is clamped at 0 when 61 s have already
        // passed.
        Thread.sleep(Math.max(0, start + 61000 - System.currentTimeMillis()));
        // bob is invalidated after the first pass saved him, so his file stays until a later pass
        // removes it, which the 2 s sleep waits for.
        bob.invalidate();
        Thread.sleep(2000);
        System.out.println("4. ids in the store: " + new FileStore().keys()
                + " (alice is " + alice.getId() + ")");

        // A second manager on the same directory restores alice from her file; bob and carol are
        // expected to come back as null, having no file.
        SessionManagerImpl restored = new SessionManagerImpl(FileStore.class);
        System.out.println("5. restored alice's user: "
                + restored.getSession(alice.getId()).getAttribute("user"));
        System.out.println("5. restored bob's: " + restored.getSession(bob.getId())
                + ", carol's: " + restored.getSession(carol.getId()));
    }
}
