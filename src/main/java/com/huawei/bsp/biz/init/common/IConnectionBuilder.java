package com.huawei.bsp.biz.init.common;

/**
 * 获取数据源连接
 *
 */
public interface IConnectionBuilder {
}
