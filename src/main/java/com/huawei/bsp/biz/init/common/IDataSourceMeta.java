package com.huawei.bsp.biz.init.common;

/**
 *数据源描述抽象接口
 *
 */
public interface IDataSourceMeta {
}
