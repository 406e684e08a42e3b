/*
 * A checked exception with no message, thrown when an invalid session is used.
 */
package com.obdenix.session;

/**
 * 当 session 已无效时对其进行操作所抛出的异常
 *
 */
public class SessionException extends Exception {

    private static final long serialVersionUID = 3105246839154231562L;

    /**
     * 构造一个没有详细信息的异常
     */
    public SessionException() {
        super();
    }
}
