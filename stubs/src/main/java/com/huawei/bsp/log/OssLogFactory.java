/*
 * Stand-in for the maker's OssLogFactory (com.huawei.bsp.log), which is not served:
 * only the members this project calls, handed on to slf4j.
 */
package com.huawei.bsp.log;

import org.slf4j.LoggerFactory;

/**
 * 日志工厂的替身
 */
public final class OssLogFactory {
    private OssLogFactory() {
    }

    /**
     * 获取日志
     *
     * @param clazz 记录日志的类
     * @return OssLog
     */
    public static OssLog getLogger(Class<?> clazz) {
        return new OssLog(LoggerFactory.getLogger(clazz));
    }
}
