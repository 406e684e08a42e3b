package com.obdenix.session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * session 的备份器，用来备份和加载 session 的属性信息
 *
 */
public interface SessionStore {

    /**
     * 返回在该仓库中所有 session 的 id 号集合
     *
     * @throws IOException 如果在返回集合的过程中发生 I/O 错误
     */
    public Set<String> keys() throws IOException;

    /**
     * 返回在该仓库中的指定 id 号的会话信息
     *
     * @return 如果能找到的话则返回 SessionInfo 对象，或者如果找不到的话则返回 null
     * @throws IOException 如果在返回该会话信息的过程中发生 I/O 错误
     */
    public SessionInfo load(String sessionId) throws IOException;

    /**
     * 返回在该仓库中的所有会话信息的集合
     *
     * @throws IOException 如果在返回集合的过程中发生 I/O 错误
     */
    public Collection<SessionInfo> loadAll() throws IOException;

    /**
     * 从该仓库中删除指定 id 号的会话信息
     *
     * @throws IOException 如果在删除该会话信息的过程中发生 I/O 错误
     */
    public void remove(String sessionId) throws IOException;

    /**
     * 从该仓库中清除所有会话信息
     *
     * @throws IOException 如果在清除所有会话信息的过程中发生 I/O 错误
     */
    public void clear() throws IOException;

    /**
     * 存储指定会话信息到该仓库中
     *
     * @throws IOException 如果在备份会话信息的过程中发生 I/O 错误
     */
    public void save(SessionInfo sessionInfo) throws IOException;

    /**
     * 存储指定的会话信息集合到该仓库中
     *
     * @throws IOException 如果在备份会话信息集合的过程中发生 I/O 错误
     */
    public void saveAll(Collection<SessionInfo> sessionInfos) throws IOException;
}
