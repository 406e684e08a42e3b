/*
 * Carries a serializable snapshot of one session's id, creation and last access times, timeout and
 * attributes. The constructor fixes these values and the getters read them back. Stores save this
 * snapshot, and managers rebuild sessions from it.
 */
package com.obdenix.session;

import java.util.HashMap;
import java.util.Map;

/**
 * session 属性信息的快照，用于备份到 SessionStore 或从中恢复
 *
 */
public class SessionInfoImpl implements SessionInfo {

    /**
     * Fixed so that snapshots serialized into a store stay readable while the class keeps this id.
     */
    private static final long serialVersionUID = -2719358134522409187L;

    /** session 的 id 号 */
    private final String id;

    /** session 的创建时间 */
    private final long creationTime;

    /** session 最后一次被访问时的时间 */
    private final long lastAccessedTime;

    /** session 能保持的最大未操作时间 */
    private final int maxInactiveInterval;

    /** session 属性的副本 */
    private final HashMap<String, Object> attributes;

    /**
     * 根据 session 的状态构造一个会话信息
     *
     * @param id session 的 id 号
     * @param creationTime session 创建时的时间毫秒数
     * @param lastAccessedTime session 最后一次被访问时的时间毫秒数
     * @param maxInactiveInterval session 能保持的最大未操作时间
     * @param attributes session 的属性，将被复制
     */
    public SessionInfoImpl(String id, long creationTime, long lastAccessedTime,
            int maxInactiveInterval, Map<String, Object> attributes) {
        this.id = id;
        this.creationTime = creationTime;
        this.lastAccessedTime = lastAccessedTime;
        this.maxInactiveInterval = maxInactiveInterval;
        // A copy, so later changes to the session do not show in this snapshot.
        this.attributes = new HashMap<String, Object>(attributes);
    }

    /** 返回对应 session 的 id 号 */
    public String getId() {
        return id;
    }

    /** 返回 session 创建时的时间毫秒数 */
    public long getCreationTime() {
        return creationTime;
    }

    /** 返回 session 最后一次被访问时的时间毫秒数 */
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /** 返回 session 能保持的最大未操作时间 */
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    /**
     * 返回该 session 中属性名和属性值的映射
     *
     * @return 一个 Map 映射，从不为 null
     */
    public Map<String, Object> getAttributes() {
        // Returns the held copy itself, which is never null because the constructor always builds
        // one; a caller changing this map changes the snapshot.
        return attributes;
    }
}
