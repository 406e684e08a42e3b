package com.obdenix.session;

import java.util.Set;

/**
 * Session 对象，用来存储 session 属性
 *
 */
public interface Session {

    /**
     * 返回 session 的 id 号
     */
    public String getId();

    /**
     * 返回该 session 创建时的时间毫秒数
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public long getCreationTime() throws SessionException;

    /**
     * 返回该 session 的 endAccess() 方法最后被调用时的时间毫秒数
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public long getLastAccessedTime() throws SessionException;

    /**
     * 返回该 session 的 beginAccess() 方法最近一次被调用时的时间毫秒数
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     * @throws IllegalStateException 该 session 并非是活动的情况下被调用时
     */
    public long getThisAccessedTime() throws SessionException;

    /**
     * 返回该 session 能保持的最大未操作时间
     *
     * @return 负数表示该 session 永不过期，零表示立即过期
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public int getMaxInactiveInterval() throws SessionException;

    /**
     * 设置该 session 能保持的最大未操作时间
     *
     * @param interval 负数表示该 session 永不过期，零表示立即过期
     * @throws SessionException 如果 session 不合法则抛出此异常
     */
    public void setMaxInactiveInterval(int interval) throws SessionException;

    /**
     * 使当前 session 过期
     */
    public void invalidate();

    /**
     * 返回当前 session 是否处于活动状态
     */
    public boolean isValid();

    /**
     * 返回该 session 中指定属性的值
     *
     * @param name 属性名
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public Object getAttribute(String name) throws SessionException;

    /**
     * 返回该 session 中可用属性名的集合
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public Set<String> getAttributeNames() throws SessionException;

    /**
     * 从该 session 中删除指定属性
     *
     * @param name 属性名
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public void removeAttribute(String name) throws SessionException;

    /**
     * 将指定属性和名称放到该 session 中
     *
     * @param name 属性名
     * @param value 属性值
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public void setAttribute(String name, Object value) throws SessionException;

    /**
     * 开始使用该 session，增加与之对应的活动计数
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public void beginAccess() throws SessionException;

    /**
     * 该 session 已使用完毕，减少与之对应的活动计数
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     * @throws IllegalStateException 当(endAccess()-beginAccess()<0)时被抛出
     */
    public void endAccess() throws SessionException;

    /**
     * 返回该 session 的活动计数
     *
     * @throws SessionException 如果该 session 已无效的话则抛出此异常
     */
    public int getAccessCount() throws SessionException;
}
