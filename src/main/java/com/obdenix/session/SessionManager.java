package com.obdenix.session;

/**
 * 提供了 session 的分发和管理工具
 *
 */
public interface SessionManager {

    /**
     * 设置新创建的 session 所需要被保持的最大时间
     *
     * @param interval 负数表示该 session 永不过期，零表示立即过期
     */
    public void setMaxInactiveInterval(int interval);

    /**
     * 返回新创建的 session 所需要被保持的最大时间
     *
     * @return 负数表示该 session 永不过期，零表示立即过期
     */
    public int getMaxInactiveInterval();

    /**
     * 为会话状态变化注册一个侦听器
     */
    public void addListener(SessionListener listener);

    /**
     * 取消在会话中注册的指定侦听器
     */
    public void removeListener(SessionListener listener);

    /**
     * 返回已注册的会话侦听器的快照
     */
    public SessionListener[] getListeners();

    /**
     * 创建一个新的 session，它总是处于激活状态的
     *
     * @return 新创建的 session 并不共享其 token ID
     */
    public Session createSession();

    /**
     * 返回指定 id 号的 session 对象
     *
     * @param sessionId session 的 id 号
     */
    public Session getSession(String sessionId);
}
