/*
 * Contract for an initialization step that reports its outcome as an int.
 */
package com.huawei.bsp.biz.init.common;

/**
 * 初始化接口
 *
 */
public interface Initializer{
    int init();
}
