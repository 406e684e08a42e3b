package com.obdenix.session;

import java.io.Serializable;
import java.util.Map;

/**
 * 用于存储 session 的属性信息
 *
 */
public interface SessionInfo extends Serializable {

    /** 返回对应 session 的 id 号 */
    public String getId();

    /** 返回 session 创建时的时间毫秒数 */
    public long getCreationTime();

    /** 返回 session 最后一次被访问时的时间毫秒数 */
    public long getLastAccessedTime();

    /** 返回 session 能保持的最大未操作时间 */
    public int getMaxInactiveInterval();

    /**
     * 返回该 session 中属性名和属性值的映射
     *
     * @return 一个 Map 映射
     */
    public Map<String, Object> getAttributes();
}
