/*
 * Stand-in for the maker's OssLog (com.huawei.bsp.log), which is not served:
 * only the members this project calls, handed on to slf4j.
 */
package com.huawei.bsp.log;

import org.slf4j.Logger;

/**
 * 日志接口的替身, 转交给slf4j
 */
public final class OssLog {
    private final Logger logger;

    OssLog(Logger logger) {
        this.logger = logger;
    }

    /**
     * 记录info日志
     *
     * @param format 带{}占位符的消息
     * @param args   参数, 最后一个可为异常
     */
    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    /**
     * 记录warn日志
     *
     * @param format 带{}占位符的消息
     * @param args   参数, 最后一个可为异常
     */
    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    /**
     * 记录error日志
     *
     * @param format 带{}占位符的消息
     * @param args   参数, 最后一个可为异常
     */
    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
