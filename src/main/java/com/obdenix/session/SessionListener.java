package com.obdenix.session;

import java.util.EventListener;

/**
 * 会话状态的变化将在事件中通知给该会话。要接收这些事件通知，实现类必须首先在会话中注册它，通过
 * SessionManager.addListener(SessionListener)。
 *
 * <p>The sessionDestroyed() event is only triggered by the session manager
 * under the following conditions:
 * <ol>
 *   <li>会话管理器访问会话并发现该会话已过期（通过应用程序超时设置）
 *   <li>应用程序调用 Session.invalidate()
 * </ol>
 *
 */

public interface SessionListener extends EventListener {

    /**
     * 会话是刚刚创建的，但调用者之前还不了解该会话。在此方法返回之后，才可以知道该会话的 ID 号并且才可以使用它。
     *
     * @param se 事件对象通常包含有创建的那个唯一的会话
     */
    void sessionCreated(SessionEvent se);

    /**
     * 会话即将被清除。在此方法返回之后会话被清除并且不可再被使用。
     *
     * @param se 事件对象通常包含有将要清除的那个唯一的会话
     */
    void sessionDestroyed(SessionEvent se);
}
