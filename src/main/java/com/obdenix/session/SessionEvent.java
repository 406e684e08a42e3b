/*
 * Carries the session a listener is told about when it is created or destroyed; the constructor
 * stores it as the EventObject source and getSession casts it back.
 */
package com.obdenix.session;

import java.util.EventObject;

/**
 * 该事件被传送到侦听会话创建和清除事件的任何对象。
 *
 */
public class SessionEvent extends EventObject {

    private static final long serialVersionUID = -4596815086902215080L;

    /**
     * 构造一个对象作为事件源的事件
     *
     * @param source 用来创建事件的对象
     * @throws IllegalArgumentException 如果源对象为null
     */
    public SessionEvent(Session source) {
        super(source);
    }

    /**
     * 返回事件源
     */
    public Session getSession() {
        return (Session) super.getSource();
    }
}
